/*
 * Borderless top-level window subclass that adds no fields or behaviour.
 */
package jp.calvedex.modules.db.app;

import javax.swing.JWindow;

public class SplashWindow extends JWindow {

}
