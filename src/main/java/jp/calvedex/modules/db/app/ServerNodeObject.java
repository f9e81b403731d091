package jp.calvedex.modules.db.app;

/**
 * The tree's root object: the server connected to, with the login that the later connections of
 * the tree, the property pane and the node actions are made with.
 */
public class ServerNodeObject extends AbstractNodeObject {
    private String user;

    private String password;

    private String host;

    private String port;

    public ServerNodeObject(String objectName, String user, String password,
            String host, String port) {
        this.objectName = objectName;
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
