package jp.calvedex.modules.db.app.sqlanalyzer;

/**
 * One row's values, in the result's column order.
 */
public class RowBean {
    private Object[] rowData;

    public RowBean(Object[] rowData) {
        this.rowData = rowData;
    }

    public Object[] getRowData() {
        return rowData;
    }
}
