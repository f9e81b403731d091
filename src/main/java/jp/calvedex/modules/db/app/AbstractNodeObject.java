package jp.calvedex.modules.db.app;

/**
 * Common base of the tree's node objects. objectName is the node's text in the tree, and
 * DatabasePanel.getParentRowToExpand matches paths by that text after a reload.
 */
public abstract class AbstractNodeObject implements NodeObject {
    protected String objectName;

    public String toString() {
        return objectName;
    }
}
