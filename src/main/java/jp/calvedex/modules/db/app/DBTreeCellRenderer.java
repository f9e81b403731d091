/*
 * Draws each node of the database tree with an icon chosen by the class of the node's user object.
 * Server, database and table objects get their own image from the class path, and anything else,
 * such as a String label or a list node, gets the look-and-feel closed-folder icon. When the tree
 * is disabled, the same image is set as the disabled icon instead. One renderer instance paints
 * every cell, so each call resets the text, colour, enabled state and icon.
 */
package jp.calvedex.modules.db.app;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DBTreeCellRenderer extends DefaultTreeCellRenderer {
    private JTree tree;

    private URL[] urls;

    private ClassLoader urlClassLoader = getClass().getClassLoader();

    private URL serverNodeImageURL = urlClassLoader
            .getResource("jp/calvedex/modules/db/app/images/servernode.gif");

    private URL databaseNodeImageURL = urlClassLoader
            .getResource("jp/calvedex/modules/db/app/images/databasenode.gif");

    private URL tableNodeImageURL = urlClassLoader
            .getResource("jp/calvedex/modules/db/app/images/tablenode.gif");

    private URL viewNodeImageURL = urlClassLoader
            .getResource("jp/calvedex/modules/db/app/images/viewnode.gif");

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // For a DefaultMutableTreeNode this text is the user object's toString, so the label comes
        // from the node object itself.
        String stringValue = tree.convertValueToText(value, sel, expanded,
                leaf, row, hasFocus);
        // The cast requires the tree model to hold DefaultMutableTreeNode values, as the model
        // built in DatabasePanel does.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        Object nodeObject = node.getUserObject();

        this.tree = tree;
        this.hasFocus = hasFocus;
        setText(stringValue);

        if (sel)
            setForeground(getTextSelectionColor());
        else
            setForeground(getTextNonSelectionColor());

        // There needs to be a way to specify disabled icons.
        if (!tree.isEnabled()) {
            // The enabled state must be set on every call because the single renderer instance
            // carries it over from the previously painted cell.
            setEnabled(false);
            if (nodeObject instanceof ServerNodeObject)
                setDisabledIcon(new ImageIcon(serverNodeImageURL));
            else if (nodeObject instanceof DatabaseNodeObject)
                setDisabledIcon(new ImageIcon(databaseNodeImageURL));
            else if (nodeObject instanceof TableNodeObject)
                setDisabledIcon(new ImageIcon(tableNodeImageURL));
            else {
                // The closed-folder icon covers String roots such as the placeholder, and list
                // nodes such as DatabaseListNodeObject and TableListNodeObject.
                setDisabledIcon(getClosedIcon());
            }
        } else {
            setEnabled(true);
            if (nodeObject instanceof ServerNodeObject)
                setIcon(new ImageIcon(serverNodeImageURL));
            else if (nodeObject instanceof DatabaseNodeObject)
                setIcon(new ImageIcon(databaseNodeImageURL));
            else if (nodeObject instanceof TableNodeObject)
                setIcon(new ImageIcon(tableNodeImageURL));
            else {
                setIcon(getClosedIcon());
            }
        }

        setComponentOrientation(tree.getComponentOrientation());

        // The inherited paint code reads selected to decide whether to draw the selection
        // background behind the label.
        selected = sel;

        return this;
    }

}
