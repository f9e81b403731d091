package jp.calvedex.modules.db.app.sqlanalyzer;

import java.util.Vector;

/**
 * The rows edited or added since the last load, as parallel lists: each row's index, its values
 * before its first edit, and the row itself, which holds its values now.
 */
public class OriginalRowsContainer {
    private Vector rowIndexes = new Vector();

    private Vector originalRows = new Vector();

    private Vector changedRows = new Vector();

    /**
     * Only the first call for a row keeps its values, so later edits keep the first original.
     */
    void addRow(int rowIndex, Object[] rowData) {
        if (!rowIndexes.contains(Integer.valueOf(rowIndex))) {
            rowIndexes.add(Integer.valueOf(rowIndex));
            originalRows.add(new RowBean((Object[]) rowData.clone()));
            changedRows.add(new RowBean(rowData));
        }
    }

    public RowBean[] getOriginalRowsAllArray() {
        return (RowBean[]) originalRows.toArray(new RowBean[0]);
    }

    public RowBean[] getChangedRowsAllArray() {
        return (RowBean[]) changedRows.toArray(new RowBean[0]);
    }

    public int[] getChangedRowsIndexArray() {
        int[] indexes = new int[rowIndexes.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = ((Integer) rowIndexes.get(i)).intValue();
        }
        return indexes;
    }

    public void removeAllElements() {
        rowIndexes.removeAllElements();
        originalRows.removeAllElements();
        changedRows.removeAllElements();
    }
}
