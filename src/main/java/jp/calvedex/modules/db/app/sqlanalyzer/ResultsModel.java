/*
 * Holds a result set's rows as Object arrays for a JTable and tracks edits for writing back.
 * setResultSet replaces everything and forgets earlier edits. setValueAt and addNewRow first
 * record the row through addOriginalRow, which creates the OriginalRowsContainer on first use.
 * Rows at or past originalRowsCount were added after the load.
 */
package jp.calvedex.modules.db.app.sqlanalyzer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of the last result set. Every cell is editable; the rows edited or added since the last
 * load are kept, with their values from before the first edit, in an OriginalRowsContainer.
 */
public class ResultsModel extends AbstractTableModel {
    private String[] columnNames = new String[0];

    private Vector rows = new Vector();

    /**
     * Rows with an index at or above this count were added by addNewRow.
     */
    private int originalRowsCount = 0;

    /**
     * Null until a cell is edited or a row added after a load.
     */
    private OriginalRowsContainer originalRows;

    /**
     * Reads every row of resultSet; null empties the model.
     */
    public void setResultSet(ResultSet resultSet) throws SQLException {
        columnNames = new String[0];
        rows = new Vector();
        // Dropping the container means edits to the previous result are not carried over.
        originalRows = null;
        if (resultSet != null) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            columnNames = new String[metaData.getColumnCount()];
            for (int i = 0; i < columnNames.length; i++) {
                columnNames[i] = metaData.getColumnName(i + 1);
            }
            while (resultSet.next()) {
                Object[] rowData = new Object[columnNames.length];
                for (int i = 0; i < rowData.length; i++) {
                    // getObject keeps the Java types the driver gives.
                    rowData[i] = resultSet.getObject(i + 1);
                }
                rows.add(rowData);
            }
            resultSet.close();
        }
        // The count is taken after reading, so a null result set gives 0.
        originalRowsCount = rows.size();
        fireTableStructureChanged();
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return getRowDataAtIndex(row)[column];
    }

    public boolean isCellEditable(int row, int column) {
        return true;
    }

    public void setValueAt(Object value, int row, int column) {
        // The row is recorded before the write, so the saved copy holds the value from before the
        // first edit.
        addOriginalRow(row);
        getRowDataAtIndex(row)[column] = value;
        fireTableCellUpdated(row, column);
    }

    public void addNewRow() {
        // A new row starts all null and is recorded with an all-null original.
        rows.add(new Object[columnNames.length]);
        addOriginalRow(rows.size() - 1);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    private void addOriginalRow(int row) {
        if (originalRows == null) {
            originalRows = new OriginalRowsContainer();
        }
        originalRows.addRow(row, getRowDataAtIndex(row));
    }

    public boolean getDataChanged() {
        // This becomes true after any edit or added row, even an edit that sets a cell to the same
        // value.
        return originalRows != null;
    }

    public OriginalRowsContainer getOriginalRows() {
        return originalRows;
    }

    public int getOriginalRowsCount() {
        return originalRowsCount;
    }

    public int getCurrentRowsCount() {
        return rows.size();
    }

    /**
     * The model's own array is returned, so writing into it changes the model without firing an
     * event.
     */
    public Object[] getRowDataAtIndex(int row) {
        return (Object[]) rows.get(row);
    }
}
