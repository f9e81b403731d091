/*
 * Performs ExplorerAction on the event thread, as the IDE would. It then searches all frames for a
 * showing one that contains a MainTopComponent named "calvedex db" holding exactly one
 * DatabasePanel. The frame is disposed before the checks, so it closes whatever they find.
 */
package jp.calvedex.modules.db.ide;

import static jp.calvedex.modules.db.app.DatabaseTestSupport.findAll;
import static org.junit.Assert.*;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import jp.calvedex.modules.db.app.DatabasePanel;

import org.junit.Test;
import org.openide.util.actions.SystemAction;

public class ExplorerActionTest {
    @Test
    public void performingTheActionOpensTheDatabaseBrowserWindow() throws Exception {
        // invokeAndWait returns only after performAction has run, so the window already exists
        // when the frames are searched.
        SwingUtilities.invokeAndWait(() -> SystemAction.get(ExplorerAction.class).performAction());
        for (Frame frame : Frame.getFrames()) {
            for (MainTopComponent component : findAll(frame, MainTopComponent.class)) {
                if (frame.isShowing()) {
                    frame.dispose();
                    assertEquals("calvedex db", component.getName());
                    assertEquals(1, findAll(component, DatabasePanel.class).size());
                    return;
                }
            }
        }
        fail("no window holds a MainTopComponent");
    }
}
