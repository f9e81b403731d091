/*
 * Maps keys to popup menus using two parallel Vectors of equal length, where index i in keys
 * matches index i in menus.
 */
package jp.calvedex.modules.db.app;

import java.util.Vector;

import javax.swing.JPopupMenu;

public class PopupMenuContainer {
    Vector menus;

    Vector keys;

    public PopupMenuContainer() {
        menus = new Vector();
        keys = new Vector();
    }

    public boolean hasMenu(Object key) {
        return keys.contains(key);
    }

    public void addMenu(Object key, Object menu) {
        keys.add(key);
        menus.add(menu);
    }

    /**
     * indexOf finds the first match; for a key that is absent it returns -1, which Vector.remove
     * and get reject with an exception.
     */
    public void removeMenu(Object key) {
        int index = keys.indexOf(key);
        menus.remove(index);
        keys.remove(index);
    }

    public JPopupMenu getPopupMenu(Object key) {
        int index = keys.indexOf(key);
        JPopupMenu po = (JPopupMenu) menus.get(index);
        return po;
    }
}
