package jp.calvedex.modules.db.app;

/**
 * General database object interface
 * 
 */

public interface NodeObject {
}
