package jp.calvedex.modules.db.app;

import static jp.calvedex.modules.db.app.DatabaseTestSupport.*;
import static org.junit.Assert.*;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabasePanelTest {
    static final String DB = "calvedex_test_browser";

    @Before
    public void createDatabase() throws Exception {
        // createDatabase drops any leftover copy first, so CREATE DATABASE doesn't fail after an
        // earlier run died before its @After.
        DatabaseTestSupport.createDatabase(DB,
                "CREATE TABLE plants (id int PRIMARY KEY, name varchar(20) DEFAULT 'fern')",
                "CREATE SCHEMA yard", "CREATE TABLE yard.beds (n int)");
    }

    @After
    public void dropDatabase() throws Exception {
        DatabaseTestSupport.dropDatabase(DB);
    }

    /**
     * Package-visible so NodeActionsTest can start from a panel whose tree is already loaded,
     * using the default connection inputs.
     */
    static DatabasePanel connectedPanel() {
        DatabasePanel panel = new DatabasePanel();
        panel.connectButton.doClick();
        return panel;
    }

    /** The path from the server node through the children named, or null. */
    static TreePath path(DatabasePanel panel, String... names) throws Exception {
        JTree tree = field(panel, "dbTree");
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        assertTrue(node.getUserObject() instanceof ServerNodeObject);
        TreePath path = new TreePath(node);
        // Each name picks, among the current node's children, the one whose toString equals it.
        // The loop doesn't break, so with duplicate names the last match wins.
        for (String name : names) {
            DefaultMutableTreeNode next = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                if (child.toString().equals(name)) {
                    next = child;
                }
            }
            // A missing name ends the walk with null; for example, path(panel, "Databases",
            // "template1") is null when template1 isn't listed.
            if (next == null) {
                return null;
            }
            node = next;
            path = path.pathByAddingChild(node);
        }
        return path;
    }

    static String selectAndShow(DatabasePanel panel, TreePath path) throws Exception {
        JTree tree = field(panel, "dbTree");
        // makeVisible expands the ancestors so the path's row exists. The page text is read
        // straight after setSelectionPath, so the test relies on the panel setting it during the
        // selection event.
        tree.makeVisible(path);
        tree.setSelectionPath(path);
        return panel.editorPane.getText();
    }

    @Test
    public void connectShowsTheTreeAndEachNodesPropertyPage() throws Exception {
        DatabasePanel panel = new DatabasePanel();
        // Before any connection, the pane already shows an HTML page that contains an http link.
        assertTrue(panel.editorPane.getText().contains("href=\"http://"));
        panel.connectButton.doClick();

        // template1 must not appear under Databases. A table outside public is listed as
        // schema.table, as "yard.beds" shows.
        assertNull(path(panel, "Databases", "template1"));
        assertNotNull(path(panel, "Databases", DB, "Tables", "yard.beds"));
        String tablePage = selectAndShow(panel, path(panel, "Databases", DB, "Tables", "plants"));
        // The page shows the column type as the server formats it (varchar(20) becomes "character
        // varying(20)") and shows the default 'fern'.
        assertTrue(tablePage, tablePage.contains("character varying(20)"));
        assertTrue(tablePage, tablePage.contains("'fern'"));
        // The editor pane's grandparent must be infoPane.
        assertSame(panel.infoPane, panel.editorPane.getParent().getParent());
        assertTrue(selectAndShow(panel, path(panel, "Databases", DB)).contains("Encoding"));
        // path with no names is just the server node, whose page reports the server version.
        assertTrue(selectAndShow(panel, path(panel)).contains("Server version"));
    }

    @Test
    public void refreshReloadsAndKeepsTheExpandedRows() throws Exception {
        DatabasePanel panel = connectedPanel();
        JTree tree = field(panel, "dbTree");
        tree.expandPath(path(panel, "Databases", DB, "Tables"));
        // The table is created outside the panel, so only a reload can make it appear.
        execute(DB, "CREATE TABLE trees (id int)");

        panel.refreshButton.doClick();

        assertNotNull(path(panel, "Databases", DB, "Tables", "trees"));
        // The path is looked up again after refresh, and the Tables node must still be expanded.
        assertTrue(tree.isExpanded(path(panel, "Databases", DB, "Tables")));
    }

    @Test
    public void connectionMistakesAreReportedInTheStatusArea() throws Exception {
        DatabasePanel panel = new DatabasePanel();
        JTextField server = field(panel, "serverIPInput");
        JTextArea status = field(panel, "status");

        // A blank server field gives exactly this message, trailing space included, instead of a
        // connection attempt.
        server.setText(" ");
        panel.connectButton.doClick();
        assertEquals("Please specify a database URL ", status.getText());

        server.setText("127.0.0.1");
        ((JTextField) field(panel, "serverPortInput")).setText("1");
        panel.connectButton.doClick();
        assertTrue(status.getText(), status.getText().contains("127.0.0.1:1"));
    }
}
