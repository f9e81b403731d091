/*
 * Internal frame that holds a single DatabasePanel. It can be resized, closed, maximised and
 * iconified, and it is placed at (10, 10) with a size of the screen less 20 pixels in width and
 * 100 in height.
 */
package jp.calvedex.modules.db.app;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JInternalFrame;

/**
 * An SQL query/update and result browser.
 * <p>
 * 
 * @see DatabasePanel
 */


public class MainInternalFrame extends JInternalFrame {
    static int openFrameCount = 0;

    static final int xOffset = 30, yOffset = 30;

    static final Dimension screenSize = Toolkit.getDefaultToolkit()
            .getScreenSize();

    public MainInternalFrame() {
        super("calvedex", true, true, true, true);
        setSize(screenSize.width - 20, screenSize.height - 100);
        setLocation(10, 10);
        getContentPane().add(new DatabasePanel());
    }
}
