/*
 * Tree user object for one table, which the renderer draws with the table icon.
 */
package jp.calvedex.modules.db.app;

public class TableNodeObject extends AbstractNodeObject {
    public TableNodeObject(String objectName) {
        this.objectName = objectName;
    }
}
