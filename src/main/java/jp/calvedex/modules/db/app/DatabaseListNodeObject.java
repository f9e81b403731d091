/*
 * Tree user object for a database list, holding only its name.
 */
package jp.calvedex.modules.db.app;

public class DatabaseListNodeObject extends AbstractNodeObject {

    public DatabaseListNodeObject(String objectName) {
        this.objectName = objectName;
    }
}
