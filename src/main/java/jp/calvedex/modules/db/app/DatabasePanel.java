/*
 * Builds a panel that connects to a PostgreSQL server and browses its objects. The top holds a
 * connection form and buttons, the bottom a status area, and the centre a split pane with the
 * object tree on the left and an HTML info pane on the right. Pressing Enter in any form field, or
 * clicking Connect, copies the form into url, username and password and calls openConnection,
 * which rebuilds the tree from a fresh connection through PostgreSQLDataObject. Refresh does the
 * same, then re-expands the rows that were open. Selecting a node shows its properties, and a
 * popup trigger on the tree builds a menu of node actions.
 */
package jp.calvedex.modules.db.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The panel is its own ActionListener for the form fields and buttons, and one of two selection
 * listeners on dbTree.
 */
public class DatabasePanel extends JPanel implements ActionListener,
        TreeSelectionListener {

    private ClassLoader urlClassLoader;

    /**
     * These are the defaults shown in the form at start-up; each connect attempt overwrites
     * username and password from the fields.
     */
    private String username = "postgres";

    private String password = "";

    private String serverIP = "127.0.0.1";

    private String serverPort = "5432";

    /**
     * Set from getDefaultDBURL on every attempt; a null or empty result stops the attempt before
     * openConnection runs.
     */
    private String url = "";

    /**
     * Stays false until the first tree build succeeds, so TreeSelectionHandler ignores selections
     * of the placeholder root.
     */
    private boolean isDBTreeLoaded = false;

    private JTextField serverIPInput = new JTextField(serverIP);

    private JTextField serverPortInput = new JTextField(serverPort);

    private JTextField usernameInput = new JTextField(username);

    private JPasswordField passwordInput = new JPasswordField(password);

    private JTextArea status = new JTextArea(3, 30);

    private DefaultMutableTreeNode serverNode;

    private DefaultTreeModel dbTreeModel;

    private JTree dbTree;

    private JScrollPane treePane;

    private JTable table;

    JScrollPane infoPane;

    JEditorPane editorPane;

    private JScrollPane statusPane;

    /**
     * Each class name is loaded in the constructor so that its JDBC driver is registered before
     * the first connection.
     */
    private String[] drivers = { "org.postgresql.Driver" };

    /**
     * Opened by openConnection and closed again once the tree is built; it stays non-null
     * afterwards, so the next connect takes the reset branch.
     */
    Connection conn;

    Statement statement;

    private PopupMenuContainer popupMenuContainer;

    private JPopupMenu defaultPanelPopup = new JPopupMenu("General");

    JButton connectButton = new JButton("Connect");

    JButton refreshButton = new JButton("Refresh");

    /**
     * Passed to every popup action so the action can rebuild the tree through refreshConnection.
     */
    ActionListener refreshListener = new RefreshAction(this);

    public DatabasePanel() {

        urlClassLoader = this.getClass().getClassLoader();

        setLayout(new BorderLayout());
        JLabel serverIPLabel = new JLabel("Server IP: ");
        JLabel serverPortLabel = new JLabel("Port: ");
        JLabel usernameLabel = new JLabel("User ID: ", SwingConstants.RIGHT);
        JLabel passwordLabel = new JLabel("Password: ");

        connectButton.addActionListener(this);
        refreshButton.addActionListener(this);

        Box dbPane = Box.createHorizontalBox();
        dbPane.add(serverIPLabel);
        dbPane.add(serverIPInput);
        dbPane.add(serverPortLabel);
        dbPane.add(serverPortInput);

        Box loginPane = Box.createHorizontalBox();
        loginPane.add(usernameLabel);
        loginPane.add(usernameInput);
        loginPane.add(passwordLabel);
        loginPane.add(passwordInput);

        Box buttonPane = Box.createVerticalBox();
        buttonPane.add(connectButton);
        buttonPane.add(refreshButton);

        Box inputFieldsPane = Box.createVerticalBox();
        inputFieldsPane.add(dbPane);
        inputFieldsPane.add(loginPane);

        Box inputPane = Box.createHorizontalBox();
        inputPane.add(inputFieldsPane);
        inputPane.add(buttonPane);

        add(inputPane, BorderLayout.NORTH);

        //Initialize the status bar.
        status.setText("Enter a database URL and/or press Enter");
        status.setEditable(false);
        status.setLineWrap(true);
        status.setWrapStyleWord(true);
        status.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        statusPane = new JScrollPane(status);
        statusPane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        add(statusPane, BorderLayout.SOUTH);

        // Initialize the JTree and JPanel with the database information

        serverNode = new DefaultMutableTreeNode("No database");

        // The panel keeps this one model for its whole life; later connects swap its root with
        // setRoot instead of creating a new tree.
        dbTreeModel = new DefaultTreeModel(serverNode);

        dbTree = new JTree(dbTreeModel);

        treePane = new JScrollPane(dbTree);
        treePane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        treePane.setPreferredSize(new Dimension(400, 100));

        // Loads the welcome page, choosing the character decoding from the default locale's
        // language code.
        String fileContentsStr = getContentsStringFromFile("jp/calvedex/modules/db/app/html/dbwelcome.html",
                Locale.getDefault().getLanguage());

        editorPane = new JEditorPane();
        editorPane.addHyperlinkListener(new HyperlinkHandler());
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setEditable(false);
        editorPane.setText(fileContentsStr);

        infoPane = new JScrollPane();
        infoPane.setPreferredSize(new Dimension(500, 100));
        infoPane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        infoPane.setViewportView(editorPane);

        JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                true, treePane, infoPane);
        add(splitpane, BorderLayout.CENTER);
        splitpane.setDividerLocation(200);

        //Set up handlers

        serverIPInput.addActionListener(this);
        serverPortInput.addActionListener(this);
        usernameInput.addActionListener(this);
        passwordInput.addActionListener(this);

        dbTree.addTreeSelectionListener(this);
        // Routes popup triggers to treePopupTrigger, and plain clicks on a row to treeSingleClick
        // or treeDoubleClick by click count.
        dbTree.addMouseListener(new TreeMouseHandler(this));
        // This second listener fills the info pane for single selections.
        dbTree.addTreeSelectionListener(new TreeSelectionHandler());

        setVisible(true);
        passwordInput.requestFocus();

        defaultPanelPopup.add(new GenericAction(this, "No action"));

        popupMenuContainer = new PopupMenuContainer();

        // A driver that fails to load is only reported on stderr and in the status area; the panel
        // is still built.
        for (int i = 0; i < drivers.length; i++) {
            try {
                Class.forName(drivers[i]);
            } catch (ClassNotFoundException cnfe) {
                System.err.println(cnfe);
                status
                        .setText("Driver load failed: " + cnfe.getMessage());
            }
        }
    }

    /**
     * Replaces the tree with one built from a new connection, and requires url, username and
     * password to be set first, as actionPerformed and refreshConnection do. When an earlier
     * connection exists, it is closed and the tree is reset to the placeholder root before
     * reconnecting, so a failure while connecting shows the placeholder rather than the old
     * server's nodes.
     */
    public void openConnection() {
        try {
            if (conn != null) {
                // Under JDBC, closing a Connection that is already closed has no effect; that is
                // the usual case here, because the previous successful call closed it at its end.
                conn.close();

                infoPane.setBorder(BorderFactory
                        .createLineBorder(Color.darkGray));

                serverNode = new DefaultMutableTreeNode("No database");
                dbTreeModel.setRoot(serverNode);
                dbTree.setRootVisible(true);
                treePane.setBorder(BorderFactory
                        .createLineBorder(Color.darkGray));

                dbTreeModel.reload();
            }

            conn = PostgreSQLDataObject.getConnection(url, username, password);

            status.setText("Database connection established");

            // The root's user object is a ServerNodeObject, which the renderer draws with the
            // server icon.
            serverNode = new DefaultMutableTreeNode(
                    new ServerNodeObject(serverIP, username, password,
                            serverIP, serverPort));

            dbTreeModel.setRoot(serverNode);

            // The custom renderer is installed only once a real tree exists, so the placeholder
            // root keeps the default renderer until the first connect.
            dbTree.setCellRenderer(new DBTreeCellRenderer());

            // Fills in the server node's children over conn, so it must run before conn is closed
            // below.
            PostgreSQLDataObject.buildServerNode(serverNode, conn);

            treePane.setBorder(BorderFactory.createTitledBorder(BorderFactory
                    .createLineBorder(Color.darkGray), url,
                    TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));

            // The flag is set before the reload, so selection events raised by the reload already
            // see a loaded tree.
            isDBTreeLoaded = true;
            dbTreeModel.reload();
            // Clears either the welcome page or the previous node's properties.
            editorPane.setText("");
            conn.close();
        } catch (SQLException e) {
            SQLException sqle = e;
            status.setText(sqle.getMessage());
            // Walks the chained SQLExceptions so that each one's message, SQLState and vendor code
            // is logged; only the first message reaches the status area.
            do {
                System.err.println("Exception occured:\nMessage: "
                        + sqle.getMessage());
                System.err.println("SQL state: " + sqle.getSQLState());
                System.err.println("Vendor code: " + sqle.getErrorCode()
                        + "\n----------------------------");
            } while ((sqle = sqle.getNextException()) != null);
            // A tree that failed half way still holds its connection open, so close it here too.
            PostgreSQLDataObject.close(conn);
        }
    }

    /**
     * Reconnects like the Connect button but keeps the user's view by recording every visible
     * row's path before the rebuild and expanding the matching parents afterwards. For example, if
     * the visible rows were [server], [server, db1] and [server, db1, tables], then [server] and
     * [server, db1] are found again by their text and expanded, which brings the tables row back
     * into view.
     */
    public void refreshConnection()

    {
        // The paths are captured before openConnection because setRoot discards all expansion
        // state.
        TreePath visibleTreePaths[] = new TreePath[dbTree.getRowCount()];

        for (int i = 0; i < visibleTreePaths.length; i++) {
            visibleTreePaths[i] = dbTree.getPathForRow(i);
        }

        url = PostgreSQLDataObject.getDefaultDBURL(serverIPInput.getText(),
                serverPortInput.getText());
        username = usernameInput.getText();
        char[] pw = passwordInput.getPassword();
        if (pw != null) {
            password = new String(pw);
        }

        if (url == null || url.length() == 0) {
            status.setText("Please specify a database URL ");
            return;
        }
        openConnection();
        // The password field is read again on every attempt, so dropping the string here does not
        // affect later connects.
        password = null;

        // Re-expand the parents of the rows that were visible before the reload
        for (int i = 0; i < visibleTreePaths.length; i++) {
            // The row is looked up again on each pass, because every expandRow inserts rows and
            // shifts the indices below it.
            int row = getParentRowToExpand(visibleTreePaths[i]);
            if (row != -1) {
                if (!dbTree.isExpanded(row)) {
                    dbTree.expandRow(row);
                }
            }
        }
    }

    /**
     * Returns the current row whose path prints the same as the parent of treePath, or -1 for a
     * root path or when no row matches. Paths are compared by toString because the rebuilt tree
     * holds new node objects, and TreePath.equals on the old paths would compare node identity.
     * Each call scans the visible rows once.
     */
    public int getParentRowToExpand(TreePath treePath) {
        TreePath parentPath = treePath.getParentPath();
        if (parentPath == null)
            return -1;
        int parentRow = -1;
        for (int i = 0; i < dbTree.getRowCount(); i++) {
            if (parentPath.toString().equals(
                    dbTree.getPathForRow(i).toString())) {
                parentRow = i;
                break;
            }
        }

        return parentRow;
    }

    /**
     * Enter in any of the four form fields, or the Connect button, reads the form and connects
     * directly; the Refresh button goes through refreshConnection so that open branches are
     * restored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == serverIPInput || source == serverPortInput
                || source == usernameInput || source == passwordInput
                || source == connectButton) {

            url = PostgreSQLDataObject.getDefaultDBURL(
                    serverIPInput.getText(), serverPortInput.getText());
            username = usernameInput.getText();
            char[] pw = passwordInput.getPassword();
            if (pw != null) {
                password = new String(pw);
            }

            if (url == null || url.length() == 0) {
                status.setText("Please specify a database URL ");
                return;
            }
            openConnection();
            password = null;
        } else if (source == refreshButton) {
            refreshConnection();
        }

    }

    public void valueChanged(TreeSelectionEvent e) {
        TreePath[] paths = dbTree.getSelectionPaths();
        if (paths == null) {
            return;
        }

        String message = null;

        if (message != null) {
            status.setText(message);
        }
    }

    /**
     * Returns true when every selected node's user object has the same class as the first one's.
     * treePaths must be non-null and non-empty because element zero is read unconditionally. For
     * example, two TableNodeObject rows give true, while a table and a database give false.
     */
    public boolean isHomogeneousNodeSelection(TreePath treePaths[]) {
        boolean isHomogeneous = true;
        Object firstObject = ((DefaultMutableTreeNode) treePaths[0]
                .getLastPathComponent()).getUserObject().getClass();

        for (int i = 1; i < treePaths.length; i++) {

            if (!firstObject.equals(((DefaultMutableTreeNode) treePaths[i]
                    .getLastPathComponent()).getUserObject().getClass())) {
                isHomogeneous = false;
            }
        }

        return isHomogeneous;
    }

    /**
     * Mouse Handler for JTree.
     */
    static class TreeMouseHandler extends MouseAdapter {
        /**
         * Holds the trigger point only while the popup is being opened, and is reset to null right
         * after.
         */
        private Point start;

        private final DatabasePanel panel;

        TreeMouseHandler(DatabasePanel panel) {
            this.panel = panel;
        }

        /**
         * Popup triggers are checked on both press and release because platforms report the
         * trigger on different events; presses that land off every row are ignored.
         */
        public void mousePressed(MouseEvent e) {
            int selRow = panel.dbTree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = panel.dbTree.getPathForLocation(e.getX(), e
                    .getY());

            if (e.isPopupTrigger()) {
                start = e.getPoint();

                panel.treePopupTrigger(selRow, (Component) e.getSource(),
                        start.x, start.y);

                start = null;

            } else if (selRow != -1) {
                if (e.getClickCount() == 1) {
                    panel.treeSingleClick(selRow, selPath);
                }

                else if (e.getClickCount() == 2) {
                    panel.treeDoubleClick(selRow, selPath);
                }
            }

        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                start = e.getPoint();

                int selRow = panel.dbTree.getRowForLocation(e.getX(), e.getY());

                panel.treePopupTrigger(selRow, (Component) e.getSource(),
                        start.x, start.y);

                start = null;
            }
        }
    }

    public void treeSingleClick(int row, TreePath path) {

    }

    public void treeDoubleClick(int row, TreePath path) {

    }

    /**
     * Asks PostgreSQLDataObject for HTML describing the selection in dbTree; a null result leaves
     * the pane unchanged.
     */
    public void treeSingleSelect(int row, TreePath path) {

        String htmlStr = PostgreSQLDataObject.getNodePropertyInHTML(this,
                dbTree);

        if (htmlStr != null) {
            editorPane.setText(htmlStr);
            // setText leaves the caret at the end; move it back so the scroll pane shows the top.
            editorPane.setCaretPosition(0);
        }

    }

    /**
     * Builds and shows the context menu at (x, y). Right-clicking a row outside the current
     * selection replaces the selection with that row, while right-clicking inside a
     * multi-selection keeps it. Node actions are offered only when all selected nodes share a
     * user-object class and the clicked node is not a String label such as the placeholder.
     * Otherwise, or when the click is off every row, the fixed "No action" menu appears.
     */
    public void treePopupTrigger(int row, Component comp, int x, int y) {
        int selRows[] = dbTree.getSelectionRows();
        boolean rowSelected = false;
        JPopupMenu popup = new JPopupMenu();

        if (row != -1) {
            if (selRows != null) {
                for (int i = 0; i < selRows.length; i++) {

                    if (selRows[i] == row) {
                        rowSelected = true;
                        break;
                    }
                }

                if (!rowSelected) {
                    dbTree.setSelectionRow(row);
                }
            } else {
                dbTree.setSelectionRow(row);
            }

            // The selection cannot be empty here, because the branches above make sure the clicked
            // row is selected.
            if (isHomogeneousNodeSelection(dbTree.getSelectionPaths())) {
                TreePath treePath = dbTree.getPathForRow(row);
                Object userObject = ((DefaultMutableTreeNode) treePath
                        .getLastPathComponent()).getUserObject();

                if (!(userObject instanceof String)) {
                    // Any user object that is not a String must implement NodeObject for this
                    // cast; PostgreSQLDataObject supplies the action names for that node.
                    NodeObject nodeObject = (NodeObject) userObject;

                    String actionList[] = PostgreSQLDataObject
                            .getPopupMenuNodeActionList(nodeObject);

                    for (int i = 0; i < actionList.length; i++) {
                        popup.add(new GenericAction(this, actionList[i]));
                    }

                    popup.show(comp, x, y);
                } else {
                    defaultPanelPopup.show(comp, x, y);
                }
            } else {
                defaultPanelPopup.show(comp, x, y);
            }

        } else {
            defaultPanelPopup.show(comp, x, y);
        }

    }

    /**
     * Menu item whose label is also the action name handed to PostgreSQLDataObject.performAction.
     */
    static class GenericAction extends AbstractAction {

        String name;

        String actionType;

        private final DatabasePanel panel;

        public GenericAction(DatabasePanel panel, String name, String actionType) {
            super(name);
            this.panel = panel;
            this.name = name;
            this.actionType = actionType;

        }

        public GenericAction(DatabasePanel panel, String name) {
            this(panel, name, null);
        }

        public String getName() {
            return name;
        }

        /**
         * refreshListener travels with the action so that the performed operation can rebuild the
         * tree through refreshConnection.
         */
        public void actionPerformed(ActionEvent actionEvent) {

            PostgreSQLDataObject.performAction((Component) actionEvent
                    .getSource(), name, panel.dbTree,
                    panel.refreshListener);

        }
    }

    static class RefreshAction extends AbstractAction {
        private final DatabasePanel panel;

        RefreshAction(DatabasePanel panel) {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            panel.refreshConnection();
        }
    }

    /**
     * Reads a class-path resource line by line into one string, ending each line with a newline.
     * Language "ja" decodes with the JISAutoDetect charset, and every other language uses the
     * platform default. If the reader reports not ready, or an IOException occurs, the text read
     * so far, possibly an empty string, is returned; the reader is closed in the finally block
     * once it has been opened.
     */
    public String getContentsStringFromFile(String url, String language) {
        BufferedReader buffReader = null;
        String fileContentsStr = "";

        try {
            if (language.equals("ja"))
                buffReader = new BufferedReader(new InputStreamReader(
                        urlClassLoader.getResource(url).openStream(),
                        "JISAutoDetect"));
            else
                buffReader = new BufferedReader(new InputStreamReader(
                        urlClassLoader.getResource(url).openStream()));
            String line = "";

            if (buffReader.ready()) {
                while ((line = buffReader.readLine()) != null) {
                    fileContentsStr += line + "\n";

                }

                return fileContentsStr;
            }

        } catch (IOException ioe) {
        } finally {
            try {
                if (buffReader != null) buffReader.close();
            } catch (IOException ioe) {
            }
        }
        return fileContentsStr;
    }

    /**
     * Does nothing before the first tree load or when nothing is selected. One selected row shows
     * that node's properties, and several selected rows clear the pane.
     */
    class TreeSelectionHandler implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            int[] selRows = dbTree.getSelectionRows();
            if (!isDBTreeLoaded || selRows == null) {
                return;
            }

            if (selRows.length == 1) {
                treeSingleSelect(selRows[0], dbTree.getSelectionPath());
            } else {
                editorPane.setText("");
            }
        }
    }

    /**
     * Only activated links whose protocol is exactly "http" are opened in an external browser;
     * events without a URL and other protocols are ignored.
     */
    class HyperlinkHandler implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                if (e.getURL() == null)
                    return;
                if (e.getURL().getProtocol().equals("http")) {

                    try {
                        BrowserLauncher.openURL(e.getURL().toString());
                    } catch (IOException ioe) {
                    }
                }
            }

        }
    }

}
