/*
 * Exercises the popup actions of the database tree. It checks which action names each node type
 * offers, and what Create Database, Drop Database, Drop Table, Create Table and SQL Analyzer do on
 * the live server. Each action is run by selecting tree paths and calling
 * PostgreSQLDataObject.performAction with the panel's refreshListener. Beforehand,
 * answerNextDialog is armed with the reply the action's dialog should get. Results are checked
 * both in the server's catalogs and in the reloaded tree. Each test starts from a three-table
 * database and from the absence of the database Create Database makes, and both are dropped
 * afterwards.
 */
package jp.calvedex.modules.db.app;

import static jp.calvedex.modules.db.app.DatabasePanelTest.connectedPanel;
import static jp.calvedex.modules.db.app.DatabasePanelTest.path;
import static jp.calvedex.modules.db.app.DatabaseTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import jp.calvedex.modules.db.app.sqlanalyzer.SQLAnalyzerPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NodeActionsTest {
    static final String DB = "calvedex_test_actions";

    /**
     * The space in the name makes the actions handle a name that needs quoting. databases()
     * matches it by its "calvedex test" prefix.
     */
    static final String CREATED = "calvedex test created";

    /**
     * Boxed, because a confirmation pane's value for Yes is an Integer.
     */
    static final Integer YES = Integer.valueOf(JOptionPane.YES_OPTION);

    DatabasePanel panel;

    JTree tree;

    @Before
    public void connect() throws Exception {
        createDatabase(DB, "CREATE TABLE t1 (id int)", "CREATE TABLE t2 (id int)",
                "CREATE TABLE t3 (id int)");
        // Dropped up front in case an earlier run left it behind.
        dropDatabase(CREATED);
        panel = connectedPanel();
        tree = field(panel, "dbTree");
    }

    @After
    public void dropDatabases() throws Exception {
        dropDatabase(DB);
        dropDatabase(CREATED);
    }

    void perform(String action, TreePath... selected) {
        tree.setSelectionPaths(selected);
        // The selection set here is what the action works on. The panel's refreshListener is
        // passed so the tree is reloaded, which the path checks after each action depend on.
        PostgreSQLDataObject.performAction(tree, action, tree, panel.refreshListener);
    }

    String databases() throws Exception {
        // Returns "" when no such database exists, and the name itself when Create Database made
        // it.
        return query("template1", "SELECT datname FROM pg_database WHERE datname LIKE 'calvedex test%'");
    }

    @Test
    public void eachNodeTypeOffersItsActions() {
        // Each node type offers a fixed list of action names in menu order, and perform must pass
        // exactly these strings.
        assertArrayEquals(new String[] { "Refresh" }, PostgreSQLDataObject
                .getPopupMenuNodeActionList(new ServerNodeObject("s", "u", "p", "h", "1")));
        assertArrayEquals(new String[] { "Create Database" }, PostgreSQLDataObject
                .getPopupMenuNodeActionList(new DatabaseListNodeObject("Databases")));
        assertArrayEquals(new String[] { "SQL Analyzer", "Drop Database" }, PostgreSQLDataObject
                .getPopupMenuNodeActionList(new DatabaseNodeObject("d")));
        assertArrayEquals(new String[] { "Create Table" }, PostgreSQLDataObject
                .getPopupMenuNodeActionList(new TableListNodeObject("Tables")));
        assertArrayEquals(new String[] { "SQL Analyzer", "Drop Table" }, PostgreSQLDataObject
                .getPopupMenuNodeActionList(new TableNodeObject("t")));
    }

    @Test
    public void createDatabaseAsksForTheNameAndDropDatabaseConfirms() throws Exception {
        // Cancel must leave the server unchanged even though a name was typed into the prompt.
        answerNextDialog(option("Cancel", CREATED));
        perform("Create Database", path(panel, "Databases"));
        assertEquals("", databases());

        // "Ok" is an option's label, so the pane's value is that string.
        answerNextDialog(option("Ok", CREATED));
        perform("Create Database", path(panel, "Databases"));
        assertEquals(CREATED, databases());
        assertNotNull(path(panel, "Databases", CREATED));

        // The drop confirmation has no text field, so only the Yes value is given.
        answerNextDialog(option(YES, null));
        perform("Drop Database", path(panel, "Databases", CREATED));
        assertEquals("", databases());
        // The dropped database must also be gone from the reloaded tree.
        assertNull(path(panel, "Databases", CREATED));
    }

    @Test
    public void dropTableDropsEverySelectedTable() throws Exception {
        answerNextDialog(option(YES, null));
        // Two tables are selected, and one confirmation must drop both, leaving t3 as the only
        // public table.
        perform("Drop Table", path(panel, "Databases", DB, "Tables", "t1"),
                path(panel, "Databases", DB, "Tables", "t2"));
        assertEquals("t3", query(DB, "SELECT tablename FROM pg_tables WHERE schemaname = 'public'"));
    }

    @Test
    public void createTableBuildsTheDesignedTable() throws Exception {
        // In the designer dialog, the first text field takes the table name and the first JTable
        // lists the columns. Cells are written only where the model allows editing, so values
        // given for read-only cells are skipped.
        answerNextDialog(dialog -> {
            ((JTextField) findAll(dialog, JTextField.class).get(0)).setText("beds");
            List<JTable> tables = findAll(dialog, JTable.class);
            TableModel columns = tables.get(0).getModel();
            Object[][] rows = { { true, "id", "serial", null, false },
                    { false, "label", "varchar", 40, false },
                    { false, "area", "numeric", 10, true },
                    { false, "seen", "timestamptz", null, true },
                    { true, "done", "bool", null, true } };
            for (int row = 0; row < rows.length; row++) {
                for (int column = 0; column < 5; column++) {
                    if (rows[row][column] != null && columns.isCellEditable(row, column)) {
                        columns.setValueAt(rows[row][column], row, column);
                    }
                }
            }
            // The second table's edits apply to the column selected in the first. For label,
            // property row 0 "none" becomes the default 'none' and row 1 becomes the column
            // comment. For area, property row 2 "2" turns numeric with 10 into numeric(10,2).
            tables.get(0).setRowSelectionInterval(1, 1);
            tables.get(1).setValueAt("none", 0, 1);
            tables.get(1).setValueAt("shown name", 1, 1);
            tables.get(0).setRowSelectionInterval(2, 2);
            tables.get(1).setValueAt("2", 2, 1);
            // Clicking Ok builds the table and closes the dialog, which lets perform return.
            for (JButton button : findAll(dialog, JButton.class)) {
                if (button.getText().equals("Ok")) {
                    button.doClick();
                }
            }
        });
        perform("Create Table", path(panel, "Databases", DB, "Tables"));

        // serial comes back as integer not null with a nextval default on beds_id_seq, and varchar
        // with 40 comes back as character varying(40).
        assertEquals("id integer not null default nextval('beds_id_seq'::regclass),"
                + "label character varying(40) not null default 'none'::character varying,"
                + "area numeric(10,2),seen timestamp with time zone,done boolean",
                query(DB, "SELECT a.attname || ' ' || format_type(a.atttypid, a.atttypmod)"
                        + " || CASE WHEN a.attnotnull THEN ' not null' ELSE '' END"
                        + " || coalesce(' default ' || pg_get_expr(d.adbin, d.adrelid), '')"
                        + " FROM pg_attribute a LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
                        + " WHERE a.attrelid = 'beds'::regclass AND a.attnum > 0 ORDER BY a.attnum"));
        // Column 2 of beds is label, so its comment is the "shown name" typed into property row 1.
        assertEquals("shown name", query(DB, "SELECT col_description('beds'::regclass, 2)"));
        // The primary key must consist of id alone.
        assertEquals("id", query(DB, "SELECT a.attname FROM pg_index i JOIN pg_attribute a "
                + "ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey) WHERE i.indrelid = 'beds'::regclass AND i.indisprimary"));
        assertNotNull(path(panel, "Databases", DB, "Tables", "beds"));
    }

    @Test
    public void sqlAnalyzerOpensOnTheTablesDatabase() throws Exception {
        // The analyzer frame is found by its title, which names the database of the selected
        // table.
        perform("SQL Analyzer", path(panel, "Databases", DB, "Tables", "t1"));
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().equals("SQL Analyzer: " + DB)) {
                SQLAnalyzerPanel analyzer = findAll(frame, SQLAnalyzerPanel.class).get(0);
                // Disposed before the assertion, so the frame closes whatever the check finds.
                frame.dispose();
                assertNotNull(findAll(analyzer, JTable.class).get(0));
                return;
            }
        }
        fail("no SQL Analyzer frame");
    }
}
