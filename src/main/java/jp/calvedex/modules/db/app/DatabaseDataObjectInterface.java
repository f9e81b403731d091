/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package jp.calvedex.modules.db.app;

public interface DatabaseDataObjectInterface {
}
