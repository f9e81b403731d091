package jp.calvedex.modules.db.ide;

import javax.swing.SwingUtilities;

import org.openide.util.actions.SystemAction;

/**
 * Does the IDE's part for the module: looks ExplorerAction up as the IDE does and performs it,
 * which opens the "calvedex db" window.
 */
public class ExplorerActionExample {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SystemAction.get(ExplorerAction.class).performAction();
            }
        });
    }
}
