package jp.calvedex.modules.db.app;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a link in the user's browser: through java.awt.Desktop where it can browse, else through
 * the xdg-open command.
 */
public class BrowserLauncher {
    public static void openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
        } else {
            new ProcessBuilder("xdg-open", url).start();
        }
    }
}
