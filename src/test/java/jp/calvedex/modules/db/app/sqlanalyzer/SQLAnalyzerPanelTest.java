/*
 * Drives SQLAnalyzerPanel against a freshly created stock table. It executes SQL typed into the
 * command field, edits the result grid, and writes changes back with the update, add and delete
 * buttons. Each step is checked through the status text and the table's contents on the server.
 * The panel gets the PostgreSQL driver class, the test database's URL and a type mapper name. Its
 * connection is closed after each test, before the database is dropped. SQLAnalyzerWindow is also
 * checked to connect to the URL given in the sqlanalyzer.url system property.
 */
package jp.calvedex.modules.db.app.sqlanalyzer;

import static jp.calvedex.modules.db.app.DatabaseTestSupport.*;
import static org.junit.Assert.*;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLAnalyzerPanelTest {
    static final String DB = "calvedex_test_analyzer";

    SQLAnalyzerPanel panel;

    @Before
    public void connect() throws Exception {
        createDatabase(DB, "CREATE TABLE stock (id serial PRIMARY KEY, item text, qty int DEFAULT 7, note text)",
                "INSERT INTO stock (item, qty, note) VALUES ('bolt', 5, NULL), ('nut', 9, 'm4'), ('washer', 1, NULL)");
        panel = new SQLAnalyzerPanel("org.postgresql.Driver", SERVER_URL + DB, "postgres", "",
                "PostgreSQLDataTypeMapper");
    }

    @After
    public void closeAndDropDatabase() throws Exception {
        // Closed before the drop so the panel holds no session on the database being removed.
        panel.connection.close();
        dropDatabase(DB);
    }

    String execute(String sql) {
        panel.command.setText(sql);
        panel.executeButton.doClick();
        return panel.status.getText();
    }

    String stock() throws Exception {
        // concat_ws skips nulls, so bolt with a null note reads "bolt 5". Rows are ordered by id.
        return query(DB, "SELECT concat_ws(' ', item, qty, note) FROM stock ORDER BY id");
    }

    @Test
    public void editedAddedAndDeletedRowsAreWrittenBack() throws Exception {
        assertTrue(execute("SELECT * FROM stock ORDER BY id").startsWith("Resultset has 3 row(s)."));

        // Column 2 is qty (id, item, qty, note). The value is given as the string "42", and update
        // must write it into the int column.
        panel.model.setValueAt("42", 0, 2);
        assertTrue(panel.updateButton.isEnabled());
        panel.updateButton.doClick();
        assertTrue(panel.status.getText().startsWith("Updated 1 row(s)."));
        assertEquals("bolt 42,nut 9 m4,washer 1", stock());

        // Add appends an empty row at index 3, and only item is filled. The server's defaults then
        // supply qty 7 and a serial id, giving "rivet 7".
        panel.addButton.doClick();
        panel.model.setValueAt("rivet", 3, 1);
        panel.updateButton.doClick();
        assertTrue(panel.status.getText().contains("Added 1 row(s)."));
        assertEquals("bolt 42,nut 9 m4,washer 1,rivet 7", stock());

        panel.table.setRowSelectionInterval(0, 1);
        // Delete asks for confirmation, so the answer is armed before the click; the two selected
        // rows are bolt and nut.
        answerNextDialog(option(Integer.valueOf(JOptionPane.YES_OPTION), null));
        panel.deleteButton.doClick();
        assertTrue(panel.status.getText().startsWith("Deleted 2 row(s)."));
        assertEquals("washer 1,rivet 7", stock());
    }

    @Test
    public void statementsReportTheirCountOrTheServersError() throws Exception {
        // A statement that returns no result set reports its update count, 3 for the three stock
        // rows.
        assertEquals("Affected 3 row(s).", execute("UPDATE stock SET qty = qty + 1"));
        String error = execute("SELECT nothing FROM stock");
        // The server's error text follows a fixed prefix in the status area.
        assertTrue(error, error.startsWith("Exception occured:\nMessage: ERROR: column \"nothing\""));

        SQLAnalyzerPanel unconnected = new SQLAnalyzerPanel("org.postgresql.Driver",
                SERVER_URL + DB + "_missing", "postgres", "", "PostgreSQLDataTypeMapper");
        unconnected.command.setText("SELECT 1");
        unconnected.executeButton.doClick();
        // A panel built for a database that doesn't exist leaves the status empty when executing.
        assertEquals("", unconnected.status.getText());
    }

    @Test
    public void windowConnectsToTheURLItIsPointedAt() throws Exception {
        // The property is set before the window is built, and the window's panel must connect to
        // that URL.
        System.setProperty("sqlanalyzer.url", SERVER_URL + DB);
        SQLAnalyzerWindow window = new SQLAnalyzerWindow();
        // The panel from @Before is closed and replaced by the window's, so @After closes the
        // window panel's connection.
        panel.connection.close();
        panel = findAll(window.getContentPane(), SQLAnalyzerPanel.class).get(0);
        panel.setSize(600, 400);
        panel.doLayout();
        // After layout, the status area's grandparent must span the panel's full width.
        assertEquals(600, panel.status.getParent().getParent().getWidth());
        assertTrue(execute("SELECT * FROM stock").startsWith("Resultset has 3 row(s)."));
    }
}
