package jp.calvedex.modules.db.ide;

/**
 * Held by MainTopComponent, which calls nothing on it.
 */
public class MainContainer {
}
