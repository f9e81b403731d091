package jp.calvedex.modules.db.app.sqlanalyzer;

/**
 * Holds a statement's table name and whether its rows may be modified. Defaults are an empty name
 * and not updatable, and the constructor sets both.
 */
public class StatementMetaData {
    boolean isUpdatable = false;
    String tableName = "";

    public StatementMetaData(String tableName, boolean isUpdatable) {
        this.tableName = tableName;
        this.isUpdatable = isUpdatable;
    }

    /**
     * get statement's table name
     * @return table name
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * get is updatable or not
     * @return is updatable
     */
    public boolean getIsUpdatable() {
        return isUpdatable;
    }


    /**
     * set table name
     * @param tableName table name
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * set is updatable or not
     * @param isUpdatable is updatable
     */
    public void setIsUpdatable(boolean isUpdatable) {
        this.isUpdatable = isUpdatable;
    }
}
