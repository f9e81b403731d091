/*
 * Tree user object for one database, which the renderer draws with the database icon.
 */
package jp.calvedex.modules.db.app;

public class DatabaseNodeObject extends AbstractNodeObject {
    public DatabaseNodeObject(String objectName) {
        this.objectName = objectName;
    }
}
