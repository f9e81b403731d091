/*
 * Provides a window that holds a single DatabasePanel, preferring the screen width minus 20 pixels
 * and the full screen height.
 */
package jp.calvedex.modules.db.ide;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import jp.calvedex.modules.db.app.DatabasePanel;
import jp.calvedex.modules.db.app.MainInternalFrame;

import org.openide.windows.TopComponent;

public class MainTopComponent extends TopComponent 
{
	DatabasePanel dbPanel = new DatabasePanel();
	/**
	 * Read once when the class loads, so a later screen change does not affect new instances.
	 */
	static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	MainInternalFrame mainInternalFrame;
	MainContainer mainContainer;
	public MainTopComponent() {
		setPreferredSize(new Dimension(screenSize.width-20, screenSize.height));
		setName("calvedex db");
		// A one-by-one grid stretches the panel over the whole component.
		setLayout(new GridLayout(1,1));
		add(dbPanel);
	}
}
