package jp.calvedex.modules.db.app;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * An SQL query/update and result browser.
 * <p>
 * 
 * @see DatabasePanel
 */

public class ConsoleFrame extends JFrame {
    /** The Frame's desktop pane */
    JDesktopPane desktop;

    /** Constructor */
    public ConsoleFrame() {
        super("Database Browser");

        // The 50-pixel inset leaves that margin on every side; on a 1920x1080 screen the frame is
        // 1820x980 at (50, 50).
        int inset = 50;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(inset, inset, screenSize.width - inset * 2,
                screenSize.height - inset * 2);

        // The close handler below exits the JVM, so closing this frame ends the whole application.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        //Add a window listener for close button.
        addWindowListener(new WindowHandler(this));

        desktop = new JDesktopPane();
        setContentPane(desktop);
        // Outline mode draws only a frame outline while internal frames are dragged.
        desktop.putClientProperty("JDesktopPane.dragMode", "outline");

        MainInternalFrame mainInternalFrame = new MainInternalFrame();
        mainInternalFrame.setVisible(true);
        desktop.add(mainInternalFrame);

        setVisible(true);

        show();
    }

    /**
     * Main method.
     * <p>
     * 
     * @param args
     *                command-line arguments
     */
    public static void main(String args[]) {
        new ConsoleFrame();
    }

    /**
     * Close the window and exit when the close box is clicked.
     * 
     */
    static class WindowHandler extends WindowAdapter {
        private final ConsoleFrame frame;

        WindowHandler(ConsoleFrame frame) {
            this.frame = frame;
        }

        /**
         * Disposes the frame first, then exits with status 0.
         */
        public void windowClosing(WindowEvent e) {
            frame.dispose();
            System.exit(0);
        }
    }
}
