/*
 * Defines an IDE action which, when invoked, activates the workspace named "tutorial" if the
 * window manager finds one, then opens a new MainTopComponent. The name, help context and icon
 * resource give the action its presentation.
 */
package jp.calvedex.modules.db.ide;

import org.openide.TopManager;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;
import org.openide.windows.Workspace;

public class ExplorerAction extends CallableSystemAction {
    public String getName() {
		return "Pop Explorer Now!";
	}

	/***********************************************************/
	/* method: getHelpCtx                                      */
	/***********************************************************/
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}
    
    protected String iconResource() {
		return "/jp/calvedex/modules/db/ide/images/explore16.gif";
	}

	/***********************************************************/
	/* method: performAction                                   */
	/***********************************************************/
	public void performAction(){
		TopManager tm = TopManager.getDefault();
		WindowManager wm = tm.getWindowManager();
		Workspace tutorial = wm.findWorkspace("tutorial");
		// When no such workspace exists, activation is skipped and the component opens in whatever
		// workspace is current.
		if (tutorial != null) {
			tutorial.activate();
		}
        
         
        // Every invocation builds a fresh instance rather than reusing an earlier one.
        MainTopComponent mainTC = new MainTopComponent();
        mainTC.open();
   	}
    
}
