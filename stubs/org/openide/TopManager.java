/*
 * Stand-in for org.openide.TopManager, the NetBeans 3 entry point that no served openide artifact
 * holds. It has only the members that ExplorerAction calls and hands on to the served openide's
 * window manager.
 */
package org.openide;

import org.openide.windows.WindowManager;

public class TopManager {
    private static final TopManager DEFAULT = new TopManager();

    public static TopManager getDefault() {
        return DEFAULT;
    }

    public WindowManager getWindowManager() {
        return WindowManager.getDefault();
    }
}
