/*
 * Tree user object for a table list, holding only its name.
 */
package jp.calvedex.modules.db.app;

public class TableListNodeObject extends AbstractNodeObject {

    public TableListNodeObject(String objectName) {
        this.objectName = objectName;
    }
}
