/*
 * Serves a PostgreSQL server in the database browser. buildServerNode fills the tree under the
 * server node, getNodePropertyInHTML renders the selected node as HTML, and performAction runs the
 * action names that getPopupMenuNodeActionList hands out, so the two must use the same strings.
 * Apart from the connection passed to buildServerNode, the work opens short-lived connections of
 * its own, built from the root ServerNodeObject's host, port and login plus a database name taken
 * from the tree path, and closes them when done. parseSQLStatement and the three
 * getPreparedStatementFor methods serve the SQL analyzer: they find the table a query reads and
 * build parameterized UPDATE, INSERT and DELETE statements, sharing getWhereClause and
 * prepareStatement.
 */
package jp.calvedex.modules.db.app;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.calvedex.modules.db.app.dialogs.PromptDialog;
import jp.calvedex.modules.db.app.dialogs.RelationalTableDialog;
import jp.calvedex.modules.db.app.sqlanalyzer.SQLAnalyzerPanel;
import jp.calvedex.modules.db.app.sqlanalyzer.StatementMetaData;

/**
 * PostgreSQL's side of the browser: connections, the tree's nodes, their property pages and
 * actions, and the statements that write the SQL analyzer's row edits back.
 */
public class PostgreSQLDataObject implements DatabaseDataObjectInterface {

    /**
     * The first table named after FROM, as written, and what follows it.
     */
    private static final Pattern FROM_TABLE = Pattern.compile(
            "\\bfrom\\s+((?:\"[^\"]*\"|[\\w$]+)(?:\\.(?:\"[^\"]*\"|[\\w$]+))?)(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The clauses that end a FROM list.
     */
    private static final Pattern FROM_LIST_END = Pattern.compile(
            "\\b(where|group|having|order|limit|offset|union|intersect|except|for|window)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * A comma or a JOIN inside the FROM list means the query reads more than one table.
     */
    private static final Pattern OTHER_TABLE = Pattern.compile(",|\\bjoin\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * "" when no server is given.
     */
    public static String getDefaultDBURL(String ip, String port) {
        // A null or blank host gives "" before port is touched; port is trimmed without a null
        // check, so it must not be null when a host is given.
        if (ip == null || ip.trim().length() == 0) {
            return "";
        }
        return getDBURL(ip.trim(), port.trim(), "template1");
    }

    static String getDBURL(String ip, String port, String database) {
        return "jdbc:postgresql://" + ip + ":" + port + "/" + database;
    }

    public static Connection getConnection(String url, String user,
            String password) throws SQLException {
        // DriverManager picks the driver registered for the jdbc:postgresql URL.
        return DriverManager.getConnection(url, user, password);
    }

    static Connection getConnection(ServerNodeObject server, String database)
            throws SQLException {
        // Every connection made through this overload uses the root server's login.
        return getConnection(getDBURL(server.getHost(), server.getPort(),
                database), server.getUser(), server.getPassword());
    }

    /**
     * Adds "Databases" with each database that accepts connections, and under each its "Tables".
     * Tables outside the public schema are named schema.table.
     */
    public static void buildServerNode(DefaultMutableTreeNode serverNode,
            Connection conn) throws SQLException {
        // The server node's user object must be a ServerNodeObject, or the cast throws
        // ClassCastException.
        ServerNodeObject server = (ServerNodeObject) serverNode.getUserObject();
        DefaultMutableTreeNode databasesNode = new DefaultMutableTreeNode(
                new DatabaseListNodeObject("Databases"));
        serverNode.add(databasesNode);

        // Databases that refuse connections and template databases are left out. This keeps the
        // per-database connection below from targeting one that cannot be opened.
        ResultSet databases = conn.createStatement().executeQuery(
                "SELECT datname FROM pg_database WHERE datallowconn AND NOT datistemplate ORDER BY datname");
        while (databases.next()) {
            String database = databases.getString(1);
            DefaultMutableTreeNode databaseNode = new DefaultMutableTreeNode(
                    new DatabaseNodeObject(database));
            DefaultMutableTreeNode tablesNode = new DefaultMutableTreeNode(
                    new TableListNodeObject("Tables"));
            databaseNode.add(tablesNode);
            databasesNode.add(databaseNode);

            // A second connection per database is needed because information_schema lists only the
            // tables of the database connected to. If it fails, the exception ends the build, and
            // the database nodes already added stay in the tree.
            Connection databaseConn = getConnection(server, database);
            try {
                // The boolean "table_schema <> 'public'" sorts false first, so public tables come
                // before those of other schemas, which then follow alphabetically.
                ResultSet tables = databaseConn.createStatement().executeQuery(
                        "SELECT table_schema, table_name FROM information_schema.tables"
                                + " WHERE table_type = 'BASE TABLE'"
                                + " AND table_schema NOT IN ('pg_catalog', 'information_schema')"
                                + " ORDER BY table_schema <> 'public', table_schema, table_name");
                while (tables.next()) {
                    String schema = tables.getString(1);
                    String table = tables.getString(2);
                    // quoteTableName splits this form again at its first dot when the table is
                    // used in SQL.
                    tablesNode.add(new DefaultMutableTreeNode(new TableNodeObject(
                            schema.equals("public") ? table : schema + "." + table)));
                }
            } finally {
                databaseConn.close();
            }
        }
    }

    /**
     * The selected node's page: the server, a database or a table; null for the other nodes.
     */
    public static String getNodePropertyInHTML(DatabasePanel panel, JTree tree) {
        // A node must be selected: getSelectionPath gives null otherwise, and the next line would
        // fail.
        TreePath path = tree.getSelectionPath();
        Object nodeObject = ((DefaultMutableTreeNode) path.getLastPathComponent())
                .getUserObject();
        // The server's login comes from the tree root, not from the selected path.
        ServerNodeObject server = getServerNodeObject(tree);
        StringBuffer html = new StringBuffer("<html><body><h2>"
                + escapeHTML(nodeObject.toString()) + "</h2><table border=\"1\">");
        Connection conn = null;
        try {
            if (nodeObject instanceof ServerNodeObject) {
                // Any database serves for the version query, so template1 is used.
                conn = getConnection(server, "template1");
                html.append(tableRow("Host", server.getHost()));
                html.append(tableRow("Port", server.getPort()));
                html.append(tableRow("User", server.getUser()));
                html.append(tableRow("Server version", conn.getMetaData()
                        .getDatabaseProductVersion()));
            } else if (nodeObject instanceof DatabaseNodeObject) {
                conn = getConnection(server, "template1");
                // The name is bound as a parameter, so it needs no quoting. If no row matches, the
                // page shows an empty table.
                PreparedStatement pStatement = conn.prepareStatement(
                        "SELECT pg_get_userbyid(datdba), pg_encoding_to_char(encoding)"
                                + " FROM pg_database WHERE datname = ?");
                pStatement.setString(1, nodeObject.toString());
                ResultSet rs = pStatement.executeQuery();
                while (rs.next()) {
                    html.append(tableRow("Owner", rs.getString(1)));
                    html.append(tableRow("Encoding", rs.getString(2)));
                }
            } else if (nodeObject instanceof TableNodeObject) {
                // A table's columns must be read through a connection to the table's own database,
                // because ::regclass resolves names only there.
                conn = getConnection(server, getDatabaseName(path));
                PreparedStatement pStatement = conn.prepareStatement(
                        "SELECT a.attname, format_type(a.atttypid, a.atttypmod),"
                                + " CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END,"
                                + " pg_get_expr(d.adbin, d.adrelid)"
                                + " FROM pg_attribute a LEFT JOIN pg_attrdef d"
                                + " ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
                                + " WHERE a.attrelid = ?::regclass AND a.attnum > 0"
                                + " AND NOT a.attisdropped ORDER BY a.attnum");
                // Quoting keeps the name as written for the ::regclass cast; for example, node
                // "sales.Order" becomes "sales"."Order", which preserves the capital O.
                pStatement.setString(1, quoteTableName(nodeObject.toString()));
                ResultSet rs = pStatement.executeQuery();
                html.append(tableRow("Column", "Type", "Allow Nulls", "Default"));
                while (rs.next()) {
                    html.append(tableRow(rs.getString(1), rs.getString(2),
                            rs.getString(3), rs.getString(4)));
                }
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            // An SQL error replaces the whole page; the finally block still closes the connection.
            return "<html><body><h2>Error</h2><p>" + escapeHTML(sqle.getMessage())
                    + "</p></body></html>";
        } finally {
            // This also runs after return null; close handles the conn that is still null there.
            close(conn);
        }
        return html.append("</table></body></html>").toString();
    }

    /**
     * Every cell is escaped, and a null cell, such as a column with no default, becomes an empty
     * cell.
     */
    private static String tableRow(String... cells) {
        String row = "<tr>";
        for (int i = 0; i < cells.length; i++) {
            row += "<td>" + escapeHTML(cells[i]) + "</td>";
        }
        return row + "</tr>";
    }

    private static String escapeHTML(String text) {
        if (text == null) {
            return "";
        }
        // & must be replaced first; otherwise the & of "&lt;" would itself become "&amp;lt;". For
        // example, "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * These names are the exact strings performAction compares against. The "Databases" and
     * "Tables" nodes get their create actions here, and any other node object gets no items.
     */
    public static String[] getPopupMenuNodeActionList(NodeObject nodeObject) {
        if (nodeObject instanceof ServerNodeObject) {
            return new String[] { "Refresh" };
        } else if (nodeObject instanceof DatabaseListNodeObject) {
            return new String[] { "Create Database" };
        } else if (nodeObject instanceof DatabaseNodeObject) {
            return new String[] { "SQL Analyzer", "Drop Database" };
        } else if (nodeObject instanceof TableListNodeObject) {
            return new String[] { "Create Table" };
        } else if (nodeObject instanceof TableNodeObject) {
            return new String[] { "SQL Analyzer", "Drop Table" };
        }
        return new String[0];
    }

    /**
     * Acts by the menu item's name on the selected nodes, and calls refreshListener after a change
     * so that the tree reloads. An SQL error is shown in a message dialog.
     */
    public static void performAction(Component source, String name, JTree tree,
            ActionListener refreshListener) {
        // paths is null when nothing is selected; Refresh does not use it, and Create Table and
        // SQL Analyzer read only the first selected path.
        TreePath[] paths = tree.getSelectionPaths();
        ServerNodeObject server = getServerNodeObject(tree);
        Frame frame = JOptionPane.getFrameForComponent(tree);
        // A single event object, whose command is the action name, is reused for each refresh
        // call.
        ActionEvent refreshEvent = new ActionEvent(source,
                ActionEvent.ACTION_PERFORMED, name);
        try {
            if (name.equals("Refresh")) {
                refreshListener.actionPerformed(refreshEvent);
            } else if (name.equals("Create Database")) {
                PromptDialog dialog = new PromptDialog(frame, "Name of the new database:");
                dialog.pack();
                dialog.setLocationRelativeTo(frame);
                dialog.setVisible(true);
                // A null text ends the action with nothing run and no refresh.
                if (dialog.getValidatedText() == null) {
                    return;
                }
                // CREATE DATABASE and DROP DATABASE cannot run inside a transaction block;
                // execute's connection runs in JDBC's default auto-commit mode, which satisfies
                // that. The quoted name keeps its case and spaces.
                execute(server, "template1", new String[] { "CREATE DATABASE "
                        + quoteIdentifier(dialog.getValidatedText()) });
                refreshListener.actionPerformed(refreshEvent);
            } else if (name.equals("Drop Database") || name.equals("Drop Table")) {
                // The prompt counts every selected path, and anything but Yes, including closing
                // the dialog, cancels.
                if (JOptionPane.showConfirmDialog(tree, name + ": drop the "
                        + paths.length + " selected?", name, JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                try {
                    for (int i = 0; i < paths.length; i++) {
                        // The node's text is the database or table name.
                        String objectName = ((DefaultMutableTreeNode) paths[i]
                                .getLastPathComponent()).getUserObject().toString();
                        if (name.equals("Drop Database")) {
                            // A database cannot be dropped while connected to it, so the drop runs
                            // from template1.
                            execute(server, "template1", new String[] { "DROP DATABASE "
                                    + quoteIdentifier(objectName) });
                        } else {
                            // A table is dropped through a connection to its own database, found
                            // from its path.
                            execute(server, getDatabaseName(paths[i]), new String[] {
                                    "DROP TABLE " + quoteTableName(objectName) });
                        }
                    }
                } finally {
                    // Those dropped before an error are gone too.
                    refreshListener.actionPerformed(refreshEvent);
                }
            } else if (name.equals("Create Table")) {
                // Both the "Tables" node and a table node have their database at the same path
                // position, so either one works here.
                String database = getDatabaseName(paths[0]);
                // The dialog is modal, so setVisible blocks until Ok, Cancel or close. Only Ok
                // makes getCreateTableStatements return statements.
                RelationalTableDialog dialog = new RelationalTableDialog(frame, database);
                dialog.setLocationRelativeTo(frame);
                dialog.setVisible(true);
                String[] statements = dialog.getCreateTableStatements();
                if (statements == null) {
                    return;
                }
                // CREATE TABLE runs first, then the comments, each committed on its own. If a
                // comment fails, the table stays created, and the refresh is skipped as the
                // exception jumps to the catch.
                execute(server, database, statements);
                refreshListener.actionPerformed(refreshEvent);
            } else if (name.equals("SQL Analyzer")) {
                String database = getDatabaseName(paths[0]);
                JFrame analyzerFrame = new JFrame("SQL Analyzer: " + database);
                // The panel is handed the driver class, the URL and the login, not an open
                // connection.
                analyzerFrame.getContentPane().add(new SQLAnalyzerPanel(
                        "org.postgresql.Driver", getDBURL(server.getHost(),
                                server.getPort(), database), server.getUser(),
                        server.getPassword(), "PostgreSQLDataTypeMapper"));
                // Closing the analyzer window disposes only that window.
                analyzerFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                analyzerFrame.setSize(800, 600);
                analyzerFrame.setLocationRelativeTo(frame);
                analyzerFrame.setVisible(true);
            }
        } catch (SQLException sqle) {
            // Only SQLException is caught here; its message is shown against the tree.
            JOptionPane.showMessageDialog(tree, sqle.getMessage(), name,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private static ServerNodeObject getServerNodeObject(JTree tree) {
        // This assumes the tree's root node carries the ServerNodeObject.
        return (ServerNodeObject) ((DefaultMutableTreeNode) tree.getModel()
                .getRoot()).getUserObject();
    }

    /**
     * The database that a database, "Tables" or table node lies in: the third node of its path.
     */
    private static String getDatabaseName(TreePath path) {
        // Index 0 is the server, 1 is "Databases", and 2 is the database. For example,
        // server/Databases/shop/Tables/orders gives "shop".
        return ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject()
                .toString();
    }

    /**
     * Runs the statements one by one, each in its own transaction, on a new connection to
     * database.
     */
    private static void execute(ServerNodeObject server, String database,
            String[] statements) throws SQLException {
        // A new connection is opened for each call and closed even when a statement fails;
        // statements after the failing one are not run.
        Connection conn = getConnection(server, database);
        try {
            Statement statement = conn.createStatement();
            for (int i = 0; i < statements.length; i++) {
                // One Statement is reused for every string.
                statement.execute(statements[i]);
            }
        } finally {
            conn.close();
        }
    }

    /**
     * A close error is printed rather than thrown, so calling this in a finally block does not
     * replace the result or exception already on its way out.
     */
    static void close(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException sqle) {
            System.err.println(sqle);
        }
    }

    public static String quoteIdentifier(String identifier) {
        // Embedded double quotes are doubled, so my"db becomes "my""db"; null becomes an empty
        // quoted identifier.
        return "\"" + (identifier == null ? "" : identifier).replace("\"", "\"\"") + "\"";
    }

    public static String quoteLiteral(String literal) {
        // For example, O'Brien becomes 'O''Brien'. literal must not be null.
        return "'" + literal.replace("'", "''") + "'";
    }

    /**
     * A table node's name, schema.table or table, as a quoted identifier.
     */
    static String quoteTableName(String tableName) {
        // Only the first dot splits, so "a.b.c" gives schema "a" and table "b.c".
        int dot = tableName.indexOf('.');
        if (dot < 0) {
            return quoteIdentifier(tableName);
        }
        return quoteIdentifier(tableName.substring(0, dot)) + "."
                + quoteIdentifier(tableName.substring(dot + 1));
    }

    /**
     * The first table after FROM, as written ("" where there is none), and whether it is the only
     * table that the query reads.
     */
    public static StatementMetaData parseSQLStatement(String sql) {
        // find takes the first FROM word in the text. For example, in "SELECT * FROM public.emp e
        // WHERE id = 1", group 1 is "public.emp" and group 2 is " e WHERE id = 1".
        Matcher matcher = FROM_TABLE.matcher(sql);
        if (!matcher.find()) {
            // No FROM gives "" and false.
            return new StatementMetaData("", false);
        }
        String rest = matcher.group(2);
        Matcher end = FROM_LIST_END.matcher(rest);
        // The rest is cut at the first clause keyword. In the example it becomes " e", which has
        // no comma or JOIN, so the result is true; "FROM a, b" would give false.
        if (end.find()) {
            rest = rest.substring(0, end.start());
        }
        // The table name keeps any quotes as written, so it can go back into SQL unchanged.
        return new StatementMetaData(matcher.group(1), !OTHER_TABLE.matcher(rest).find());
    }

    /**
     * UPDATE of the columns that changed, in the row whose every column equals its original value.
     * columnTypes and dataTypeMapper are not needed: text goes in untyped, and the server reads it
     * as the column's type. Null when no column changed.
     */
    public static PreparedStatement getPreparedStatementForUpdate(Connection conn,
            String tableName, String[] columnNames, Object columnTypes,
            Object dataTypeMapper, Object[] originalRowData, Object[] changedRowData)
            throws SQLException {
        // The parameters collect in the order of the ? marks: the SET values first, then the WHERE
        // values that getWhereClause appends.
        Vector values = new Vector();
        String setList = "";
        for (int i = 0; i < columnNames.length; i++) {
            // Objects.equals treats two nulls as equal, and null against a value as a change.
            if (!Objects.equals(originalRowData[i], changedRowData[i])) {
                // Example: for columns a, b, c, original row (5, 1, null) and changed b = 2, this
                // builds UPDATE t SET "b" = ? WHERE "a" = ? AND "b" = ? AND "c" IS NULL, with
                // values [2, 5, 1].
                setList += (values.isEmpty() ? "" : ", ")
                        + quoteIdentifier(columnNames[i]) + " = ?";
                values.add(changedRowData[i]);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        return prepareStatement(conn, "UPDATE " + tableName + " SET " + setList
                + getWhereClause(columnNames, originalRowData, values), values);
    }

    /**
     * INSERT of the columns that have a value; the others take their defaults. Null when no column
     * has one.
     */
    public static PreparedStatement getPreparedStatementForInsert(Connection conn,
            String tableName, String[] columnNames, Object columnTypes,
            Object dataTypeMapper, Object[] originalRowData, Object[] changedRowData)
            throws SQLException {
        Vector values = new Vector();
        String columnList = "", parameterList = "";
        for (int i = 0; i < columnNames.length; i++) {
            // A null cell is left out of the column list, so that column takes its default instead
            // of an explicit NULL.
            if (changedRowData[i] != null) {
                String separator = values.isEmpty() ? "" : ", ";
                columnList += separator + quoteIdentifier(columnNames[i]);
                parameterList += separator + "?";
                values.add(changedRowData[i]);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        // Example: for columns id and name with new values (null, "x"), this builds INSERT INTO t
        // ("name") VALUES (?).
        return prepareStatement(conn, "INSERT INTO " + tableName + " (" + columnList
                + ") VALUES (" + parameterList + ")", values);
    }

    /**
     * DELETE of the rows whose every column equals originalRowData.
     */
    public static PreparedStatement getPreparedStatementForDelete(Connection conn,
            String tableName, String[] columnNames, Object columnTypes,
            Object dataTypeMapper, Object[] originalRowData, Object[] changedRowData)
            throws SQLException {
        Vector values = new Vector();
        // Unlike update and insert, this never returns null. Every row matching all columns goes,
        // so duplicate rows are deleted together.
        return prepareStatement(conn, "DELETE FROM " + tableName
                + getWhereClause(columnNames, originalRowData, values), values);
    }

    /**
     * " WHERE" with a condition on every column; adds the values it compares with to values.
     */
    private static String getWhereClause(String[] columnNames, Object[] rowData,
            Vector values) {
        // A null original is matched with IS NULL, because "= NULL" never matches in SQL.
        String where = " WHERE ";
        for (int i = 0; i < columnNames.length; i++) {
            where += (i == 0 ? "" : " AND ") + quoteIdentifier(columnNames[i]);
            if (rowData[i] == null) {
                where += " IS NULL";
            } else {
                where += " = ?";
                // Values are appended after any already in the vector, which keeps them in line
                // with the ? marks.
                values.add(rowData[i]);
            }
        }
        return where;
    }

    private static PreparedStatement prepareStatement(Connection conn, String sql,
            Vector values) throws SQLException {
        // The statement is returned unexecuted.
        PreparedStatement pStatement = conn.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // The PostgreSQL driver sends a Types.OTHER string untyped, so "42" can fill an
            // integer column. Other values are bound with the type that setObject infers from
            // their class.
            if (value instanceof String) {
                pStatement.setObject(i + 1, value, Types.OTHER);
            } else {
                pStatement.setObject(i + 1, value);
            }
        }
        return pStatement;
    }
}
