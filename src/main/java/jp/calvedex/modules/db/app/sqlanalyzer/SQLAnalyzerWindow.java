package jp.calvedex.modules.db.app.sqlanalyzer;

import javax.swing.JWindow;

public class SQLAnalyzerWindow extends JWindow {
    public SQLAnalyzerWindow() {
        // The URL comes from the sqlanalyzer.url system property; the other connection settings
        // are fixed here, and the panel connects once in its constructor.
        String driver = "org.postgresql.Driver";
        String url = System.getProperty("sqlanalyzer.url", "jdbc:postgresql://192.168.168.235:5432/testdb2");
        String user = "postgres";
        String password = "CHANGE_ME";
        String dataTypeMapper = "PostgreSQLDataTypeMapper";

        getContentPane().add(new SQLAnalyzerPanel(driver, url, user, password, dataTypeMapper));
    }
}
