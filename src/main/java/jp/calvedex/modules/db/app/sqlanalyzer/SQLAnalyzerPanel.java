/*
 * Runs SQL typed into a text area over one JDBC connection opened in the constructor and shows any
 * result set in a JTable backed by ResultsModel. For a single-table result the user can edit, add
 * and delete rows. These changes are written back through PreparedStatements built by
 * PostgreSQLDataObject, and the query is then re-run through executeSQL to reload the grid. All
 * four buttons share one SQLBtnAction class that branches on the event source. Status text
 * collects in statusAppendText, which executeSQL writes to the status area and then clears, so
 * actions append their messages before calling it.
 */
package jp.calvedex.modules.db.app.sqlanalyzer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jp.calvedex.modules.db.app.PostgreSQLDataObject;

public class SQLAnalyzerPanel extends JPanel implements TableModelListener {

    // Visual components here, they are default protected to allow the action
    // class to access them.
    JTextArea command = new JTextArea(3, 1);

    /**
     * Read-only area at the bottom; executeSQL replaces its whole text each time, so it only ever
     * shows the messages of the latest operation.
     */
    JTextArea status = new JTextArea(6, 1);

    /**
     * Read-only field beside the buttons, set to "Executed" after each press of the execute
     * button.
     */
    JTextField buttonStatus = new JTextField();

    JScrollPane resultsPane;

    JMenuBar menuBar = new JMenuBar();

    JMenuItem clearQueryItem = new JMenuItem("Clear query"),
            exitItem = new JMenuItem("Exit");

    /**
     * Each action keeps a reference to this panel and tells the buttons apart by comparing the
     * event source with these fields; the name passed in only becomes the button label.
     */
    JButton executeButton = new JButton(new SQLBtnAction(this, "execute")),
            updateButton = new JButton(new SQLBtnAction(this, "update")),
            addButton = new JButton(new SQLBtnAction(this, "add")),
            deleteButton = new JButton(new SQLBtnAction(this, "delete"));

    // Database connection and statement
    Connection connection;

    Statement statement;

    JTable table;

    ResultsModel model;

    /**
     * Set from the text of the last query that returned a result set; update, insert and delete
     * all target this table.
     */
    String tableName = ""; //table name 4 the query executed

    /**
     * Refreshed from the model after each result-set query; the row arrays used by update, add and
     * delete are read in this column order.
     */
    String[] columnNames;

    /**
     * Buffer for status messages: an action appends its own lines, then executeSQL adds the query
     * outcome, shows everything and resets it to an empty string.
     */
    String statusAppendText = ""; //status text to be appended to the status text area
    ChangeListener tableVerticalScrollBarChangeListener; //models 4 the jtable's vertical scrollbar's ChangeListener

    /**
     * Set by tableChanged when the model reports edited data and cleared by every successful
     * executeSQL; delete is refused while it is true.
     */
    boolean hasUpdateData = false;//indicates whether current table data has changed

    /**
     * The controls are built before connecting, so the panel still shows its command area and
     * buttons when the driver or connection fails.
     */
    public SQLAnalyzerPanel(String driver, String url, String user, String password, String dataTypeMapper) {
        super();
        setLayout(new BorderLayout());
        setBounds(0, 0, 400, 300);
        // Create query textfield and add it to the panel
        command.setToolTipText("Key SQL command and press the execute button");
        //JPanel panels 4 layout arrangement
        JPanel commandPanel = new JPanel(),
                buttonPanel;
        commandPanel.setLayout(new BorderLayout());
        commandPanel.add(new JScrollPane(command), BorderLayout.NORTH);

        // Create buttons and status and add them to buttonPanel
        buttonPanel = new JPanel();
        //disable some buttons
        updateButton.setEnabled(false);
        addButton.setEnabled(false);
        deleteButton.setEnabled(false);

        buttonPanel.add(executeButton);
        buttonPanel.add(updateButton);
        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);

        commandPanel.add(buttonPanel, BorderLayout.CENTER);
        buttonStatus.setBackground(new Color(204, 204, 204));
        buttonStatus.setEditable(false);
        buttonStatus.setPreferredSize(new Dimension(200, 21));
        buttonStatus.setBorder(BorderFactory.createEmptyBorder());
        buttonPanel.add(buttonStatus);

        add(commandPanel, BorderLayout.NORTH);

        // Add anything here to the status text area at the bottom
        status.setWrapStyleWord(true);
        status.setBackground(new Color(204, 204, 204));
        status.setEditable(false);
        add(new JScrollPane(status), BorderLayout.SOUTH);

        // Connect to database and create statement
        try {
            // Loads the driver class by name so DriverManager can find it; if it is not on the
            // classpath this throws ClassNotFoundException.
            Class.forName(driver);
            connection = DriverManager.getConnection(url, user, password);
            // One Statement is reused for every query typed by the user, so each execute replaces
            // the previous result set.
            statement = connection.createStatement();

            model = new ResultsModel();
            // Registers the panel so that cell edits in the model reach tableChanged and enable
            // the update button.
            model.addTableModelListener(this);
            table = new JTable(model);
            resultsPane = new JScrollPane(table);

            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); //自動調整幅のモード

            // Lets typing into a selected cell start editing and hand keyboard focus to the cell
            // editor.
            table.setSurrendersFocusOnKeystroke(true);

            add(resultsPane, BorderLayout.CENTER);
        }
        catch (ClassNotFoundException cnfe) {
            // Failures are only printed. The panel is still shown, but without the results pane,
            // and execute is disabled because there is no statement to run.
            System.err.println(cnfe);
            executeButton.setEnabled(false);
        }
        catch (SQLException sqle) {
            System.err.println(sqle);
            executeButton.setEnabled(false);
        }

        setVisible(true);
    }

    /**
     *  Executes the query in the command area and shows the outcome in the status area.
     */
    public void executeSQL() {
        String query = command.getText();
        if (query == null) return;

        try {
            // execute returns true when the first result is a ResultSet and false when it is an
            // update count or there is no result.
            if (statement.execute(query)) // true if resultset
            {
                model.setResultSet(statement.getResultSet());
                columnNames = model.getColumnNames();
                tableName = PostgreSQLDataObject.parseSQLStatement(query).getTableName();

                // For example, a query returning 3 rows adds "Resultset has 3 row(s)." followed by
                // the two note lines.
                statusAppendText = statusAppendText + "Resultset has "
                        + model.getRowCount() + " row(s)." + "\n"
                        + "Note: Only data from a single table can be modified.\n"
                        + "Views and data from multiple tables cannot be modified.";
                addButton.setEnabled(true);
                deleteButton.setEnabled(true);
            } else {
                // Some statements don't return anything
                model.setResultSet(null);
                // For example, an UPDATE that changes 4 rows adds "Affected 4 row(s).", and the
                // add and delete buttons are disabled because there are no rows to act on.
                statusAppendText = statusAppendText + "Affected " + statement.getUpdateCount() + " row(s).";
                addButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
            // After any successful execution, pending edits count as discarded, so update is
            // disabled and the flag is cleared; the reload after update and delete relies on this.
            updateButton.setEnabled(false);
            hasUpdateData = false;
        }
        catch (SQLException sqle) {
            // Walks the chain of SQLExceptions until getNextException returns null; do-while makes
            // sure the first one is always reported. On failure the button states are left as they
            // were.
            SQLException temp_exception = sqle;
            String errorInfo = "";
            do {
                errorInfo = errorInfo + "Exception occured:\nMessage: "
                        + temp_exception.getMessage();
            } while ((temp_exception = temp_exception.getNextException()) != null);
            statusAppendText = statusAppendText + errorInfo;
        }
        status.setText(statusAppendText); //Seems as good a place as any to set the message
        statusAppendText = ""; //リセット
    }

    /**
     * TableModel変更時のリスナメソッド
     * @param tableModelEvent 変更時イベントオブジェクト
     */
    public void tableChanged(TableModelEvent tableModelEvent) {
        // Any model event reaches here, but only when the model reports changed data does update
        // become available.
        if (model.getDataChanged()) {
            updateButton.setEnabled(true);
            hasUpdateData = true;
        }
    }

    /**
     *文字列連結用
     */
    public String formatRowDataToString(Object[] rowData, String[] columnNames) {
        // Builds a condition string used in error messages. For example, columns {id, name} with
        // row {1, null} give " id='1' AND name IS NULL" (with a leading space). rowData must have
        // at least as many entries as columnNames.
        String temp_condition = "";
        String formatedString = "";
        for (int i = 0; i < columnNames.length; i++) {
            //nullの場合は例外を発生するので置き換える
            if (rowData[i] == null) {
                temp_condition = columnNames[i] + " IS NULL";
            }
            else {
                temp_condition = columnNames[i] + "='" + rowData[i].toString() + "'";
            }

            if (i == 0) {
                formatedString = formatedString + " " + temp_condition;
            } else {
                formatedString = formatedString + " AND " + temp_condition;
            }
        }
        return formatedString;
    }

    // Here we have an Action class that caters for all the above actions.

    // We pass the current SQLAnalyzerPanel to the constructor as well as the
    // action's 'name'. We use the name to react accordingly in the
    // actionPerformed() method.

    static class SQLBtnAction extends AbstractAction {
        private final SQLAnalyzerPanel panel;

        SQLBtnAction(SQLAnalyzerPanel panel, String name) {
            super(name);
            this.panel = panel;
        }

        /**
         * A null tooltip leaves the action without a short description.
         */
        SQLBtnAction(SQLAnalyzerPanel panel, String name, String tooltip) {
            this(panel, name);
            if (tooltip != null) {
                putValue(Action.SHORT_DESCRIPTION, tooltip);
            }
        }

        public void actionPerformed(ActionEvent actionEvent) {
            Object source = actionEvent.getSource();

            //*execute
            if (source == panel.executeButton) {
                panel.buttonStatus.updateUI();
                panel.executeSQL();
                // Always set after the call because executeSQL catches SQLException itself;
                // success or failure shows only in the status area.
                panel.buttonStatus.setText("Executed");
            }
            //*update
            else if (source == panel.updateButton) {
                // A null container means no edits were recorded; the query is still re-run so the
                // status shows "Updated 0 row(s)." above the reload result.
                OriginalRowsContainer temp_container = panel.model.getOriginalRows();
                if (temp_container == null) {
                    panel.statusAppendText = "Updated 0 row(s).\n";
                    panel.executeSQL(); //再読み込み
                    panel.updateButton.setEnabled(false);
                    return;
                }

                // These three arrays are parallel: position i holds the original data, the edited
                // data and the model row index of the same row.
                Object[] temp_originalRows = temp_container.getOriginalRowsAllArray();
                Object[] temp_changedRows = temp_container.getChangedRowsAllArray();
                int[] temp_changedRowsIndex = temp_container.getChangedRowsIndexArray();

                int temp_changedRowsCount = temp_changedRows.length;
                int updatedCount = 0,
                        addedCount = 0;
                boolean hasAddedRows = false; //if tag to indicate whether has added rows

                for (int i = 0; i < temp_changedRowsCount; i++) {
                    Object[] temp_originalRowData = ((RowBean) temp_originalRows[i]).getRowData();
                    Object[] temp_changedRowData = ((RowBean) temp_changedRows[i]).getRowData();

                    try {
                        //update
                        if (temp_changedRowsIndex[i] < panel.model.getOriginalRowsCount()) {
                            PreparedStatement pStatement = PostgreSQLDataObject.getPreparedStatementForUpdate(
                                    panel.connection,
                                    panel.tableName,
                                    panel.columnNames,
                                    null,
                                    null,
                                    temp_originalRowData,
                                    temp_changedRowData);
                            // A null statement skips the row without counting it. The finally
                            // block closes the statement even when executeUpdate throws, and that
                            // exception then reaches the per-row catch below.
                            if (pStatement != null) {
                                try {
                                    updatedCount = updatedCount + pStatement.executeUpdate();
                                } finally {
                                    pStatement.close();
                                }
                            }
                        }
                        //add
                        else {
                            hasAddedRows = true;
                            PreparedStatement pStatement = PostgreSQLDataObject.getPreparedStatementForInsert(
                                    panel.connection,
                                    panel.tableName,
                                    panel.columnNames,
                                    null,
                                    null,
                                    temp_originalRowData,
                                    temp_changedRowData);
                            if (pStatement != null) {
                                try {
                                    addedCount = addedCount + pStatement.executeUpdate();
                                } finally {
                                    pStatement.close();
                                }
                            }
                        }
                    }
                    catch (SQLException sqle) {
                        // Caught per row, so one failing row does not stop the remaining ones;
                        // each message shows that row's current values from the model.
                        SQLException temp_exception = sqle;
                        String errorInfo = "";
                        do {
                            errorInfo = errorInfo + "Exception occured:at"
                                    + panel.formatRowDataToString(panel.model.getRowDataAtIndex(temp_changedRowsIndex[i]), panel.columnNames) + "\n"
                                    + "Message: "
                                    + temp_exception.getMessage();
                        } while ((temp_exception = temp_exception.getNextException()) != null);
                        panel.statusAppendText = panel.statusAppendText + errorInfo;
                    }
                }
                // For example, with two successful updates and one failed insert, the status shows
                // the insert's error, then "Updated 2 row(s)." and "Added 0 row(s).".
                panel.statusAppendText = panel.statusAppendText + "Updated " + updatedCount + " row(s)." + "\n";
                if (hasAddedRows) {
                    panel.statusAppendText = panel.statusAppendText + "Added " + addedCount + " row(s)." + "\n";
                }
                // The reload runs whatever text is in the command area now, which may differ from
                // the query that loaded the rows if it was edited meanwhile. The recorded edits
                // are cleared afterwards.
                panel.executeSQL(); //再読み込み
                temp_container.removeAllElements();

            }
            //*add row
            else if (source == panel.addButton) {
                // Appends a row to the model and enables update so that it can be saved as an
                // INSERT. Selection then moves to the new last row so the user can start typing
                // there.
                panel.model.addNewRow();
                panel.updateButton.setEnabled(true);
                //選択変更
                int newRowIndex = panel.table.getRowCount() - 1;
                panel.table.changeSelection(newRowIndex, 0, false, false);
            }
            //*delete row
            else if (source == panel.deleteButton) {
                //選択されている行番号
                int rows[] = panel.table.getSelectedRows();
                PreparedStatement pStatement;
                int deleteCount = 0;
                // Deleting is allowed only when nothing is edited and no unsaved added rows exist,
                // i.e. the row count still equals the count loaded by the query.
                if (!panel.hasUpdateData && panel.model.getCurrentRowsCount() == panel.model.getOriginalRowsCount()) { //未更新のデータが存在しない
                    if (rows.length == 0) {
                        // A confirm dialog with DEFAULT_OPTION is used here as a plain warning
                        // box.
                        JOptionPane.showConfirmDialog(panel.table, "Please select row to delete.", "No rows selected", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // Check with user before deleting
                    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(panel.table, "Delete " + rows.length + " row(s)?", "Delete Rows",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE)) {
                        //NO
                        return;
                    }
                    //ここにたどり着くと削除
                    for (int i = 0; i < rows.length; i++) {
                        // The selected row's current values, in columnNames order, are passed to
                        // the delete statement builder, and each row's failure is reported
                        // separately.
                        Object[] temp_rowData = panel.model.getRowDataAtIndex(rows[i]); //選択された行のデータ

                        try {
                            //DELETE
                            pStatement = PostgreSQLDataObject.getPreparedStatementForDelete(
                                    panel.connection,
                                    panel.tableName,
                                    panel.columnNames,
                                    null,
                                    null,
                                    temp_rowData,
                                    null);
                            if (pStatement != null) {
                                try {
                                    deleteCount = deleteCount + pStatement.executeUpdate();
                                } finally {
                                    pStatement.close();
                                }
                            }
                        }
                        catch (SQLException sqle) {
                            SQLException temp_exception = sqle;
                            String errorInfo = "";
                            do {
                                errorInfo = errorInfo + "Exception occured:at"
                                        + panel.formatRowDataToString(panel.model.getRowDataAtIndex(rows[i]), panel.columnNames) + "\n"
                                        + "Message: "
                                        + temp_exception.getMessage();
                            } while ((temp_exception = temp_exception.getNextException()) != null);
                            panel.statusAppendText = panel.statusAppendText + errorInfo;
                        }

                    }
                    // The deleted total is reported before the reload so it appears above the
                    // reloaded query's own status line.
                    panel.statusAppendText = panel.statusAppendText + "Deleted " + deleteCount + " row(s)." + "\n";
                    panel.executeSQL(); //再読み込み
                } //未更新のデータが存在する
                else {
                    // Shown when there are pending edits or added rows; nothing is deleted until
                    // those are saved by update.
                    JOptionPane.showConfirmDialog(panel.table, "Please update any changes made to the table first.", "Data Changed", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                }
            }
        }

    }

}
