/*
 * Designs a new table and turns it into SQL. The upper grid edits one column per row through
 * RelationalTableColumnModel; selecting a row points propertyRow at it, and the lower property
 * table reads and writes that row's properties through the same model by property index. Ok
 * commits any open cell editor and sets accepted. After the modal setVisible returns,
 * getCreateTableStatements builds the statements from the model's modified rows.
 */
package jp.calvedex.modules.db.app.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import jp.calvedex.modules.db.app.PostgreSQLDataObject;

/**
 * Modal table designer: the table's name, a grid of its columns, the selected column's properties,
 * and Ok and Cancel. After Ok, getCreateTableStatements gives the statements that create the table.
 */
public class RelationalTableDialog extends JDialog {
    /**
     * A property's index here is the index passed to the column model's property methods: 0 is the
     * default, 1 the comment, and 2 the precision.
     */
    private static final String[] propertyNames = { "Default Value", "Comment", "Numeric Precision" };

    JTextField tableNameInput = new JTextField(20);

    RelationalTableColumnModel columnModel = new RelationalTableColumnModel();

    JTable columnTable = new JTable(columnModel);

    /**
     * The grid row whose properties the property table shows; -1 for none.
     */
    private int propertyRow = -1;

    private AbstractTableModel propertyModel = new AbstractTableModel() {
        // With no grid row selected the table has no rows, so getValueAt is never called with
        // propertyRow -1.
        public int getRowCount() { return propertyRow < 0 ? 0 : propertyNames.length; }
        public int getColumnCount() { return 2; }
        public String getColumnName(int column) { return column == 0 ? "Property" : "Value"; }
        public Object getValueAt(int row, int column) {
            return column == 0 ? propertyNames[row] : columnModel.getPropertyValueAt(propertyRow, row);
        }
        public boolean isCellEditable(int row, int column) {
            // Only the Value column is editable, and the column model decides this for each
            // property.
            return column == 1 && columnModel.isPropertyCellEditable(propertyRow, row);
        }
        public void setValueAt(Object value, int row, int column) {
            columnModel.setPropertyValueAt(value, propertyRow, row);
        }
    };

    JTable propertyTable = new JTable(propertyModel);

    private boolean accepted = false;

    public RelationalTableDialog(Frame owner, String databaseName) {
        super(owner, "Create Table: " + databaseName, true);
        // The combo box edits grid column 2, the type, which getCreateTableStatements reads as
        // getValueAt(2).
        JComboBox dataTypes = new JComboBox(RelationalTableColumnRowDataObject.getSupportedDataTypes());
        // Other type names, such as numeric, can be typed in.
        dataTypes.setEditable(true);
        columnTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(dataTypes));
        columnTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A pending property edit must be committed before propertyRow moves; setValueAt
                // writes to the current propertyRow, so the edit would otherwise land on the newly
                // selected row.
                stopEditing(propertyTable);
                // A cleared selection gives -1, which empties the property table.
                propertyRow = columnTable.getSelectedRow();
                propertyModel.fireTableDataChanged();
            }
        });

        JPanel namePanel = new JPanel();
        namePanel.add(new JLabel("Table Name: "));
        namePanel.add(tableNameInput);
        getContentPane().add(namePanel, BorderLayout.NORTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(columnTable), new JScrollPane(propertyTable));
        splitPane.setDividerLocation(250);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A cell still being typed in is stored in the model here; otherwise its text
                // would be lost from the statements.
                stopEditing(columnTable);
                stopEditing(propertyTable);
                // Only Ok sets accepted; Cancel and closing the window leave it false.
                accepted = true;
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Hiding rather than disposing lets the caller's blocking setVisible return, after which
        // the caller reads the statements.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(600, 450);
    }

    private static void stopEditing(JTable table) {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * CREATE TABLE over the grid's modified rows, then a COMMENT ON COLUMN for each comment; null
     * unless the dialog was closed with Ok.
     */
    public String[] getCreateTableStatements() {
        if (!accepted) {
            return null;
        }
        // The name is quoted as a single identifier, so a dot in it stays part of the name.
        String tableName = PostgreSQLDataObject.quoteIdentifier(tableNameInput.getText());
        // These rows come from the model's modified rows, so i counts within that list, not grid
        // rows.
        Vector rows = columnModel.getModifiedDataRows();
        Vector statements = new Vector();
        String columns = "", primaryKey = "";
        for (int i = 0; i < rows.size(); i++) {
            RelationalTableColumnRowDataObject row = (RelationalTableColumnRowDataObject) rows.get(i);
            String columnName = PostgreSQLDataObject.quoteIdentifier((String) row.getValueAt(1));
            // Row values by index: 0 is the primary key flag, 1 the name, 2 the type, 3 the
            // length, and 4 whether nulls are allowed.
            String column = columnName + " " + row.getValueAt(2);
            if (row.isLengthEditable() && row.getValueAt(3) != null) {
                String precision = (String) row.getPropertyValueAt(2);
                // Example: varchar with length 20 gives varchar(20), and numeric with length 10
                // and precision "2" gives numeric(10,2).
                column += "(" + row.getValueAt(3) + (row.isPropertyCellEditable(2)
                        && precision.length() > 0 ? "," + precision : "") + ")";
            }
            // Only TRUE allows nulls; false or null adds NOT NULL.
            if (!Boolean.TRUE.equals(row.getValueAt(4))) {
                column += " NOT NULL";
            }
            String defaultValue = (String) row.getPropertyValueAt(0);
            if (defaultValue.length() > 0) {
                // The default always goes in as a quoted literal, for example DEFAULT '0', and the
                // server casts it to the column's type.
                column += " DEFAULT " + PostgreSQLDataObject.quoteLiteral(defaultValue);
            }
            columns += (i == 0 ? "" : ", ") + column;
            // Several flagged columns form one composite key, in grid order.
            if (Boolean.TRUE.equals(row.getValueAt(0))) {
                primaryKey += (primaryKey.length() == 0 ? "" : ", ") + columnName;
            }
            String comment = (String) row.getPropertyValueAt(1);
            if (comment.length() > 0) {
                // A comment needs the table to exist. Putting CREATE TABLE at index 0 below makes
                // it run before every comment.
                statements.add("COMMENT ON COLUMN " + tableName + "." + columnName + " IS "
                        + PostgreSQLDataObject.quoteLiteral(comment));
            }
        }
        if (primaryKey.length() > 0) {
            columns += ", PRIMARY KEY (" + primaryKey + ")";
        }
        statements.add(0, "CREATE TABLE " + tableName + " (" + columns + ")");
        return (String[]) statements.toArray(new String[0]);
    }
}
