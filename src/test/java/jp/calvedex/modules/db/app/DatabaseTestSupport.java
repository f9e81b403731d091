package jp.calvedex.modules.db.app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Databases of the tests' own on the server at 127.0.0.1:5432, and answers to the dialogs that a
 * job shows.
 */
public class DatabaseTestSupport {
    public static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";

    public static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection(SERVER_URL + database, "postgres", "");
    }

    public static void createDatabase(String name, String... statements) throws SQLException {
        dropDatabase(name);
        // Creating and dropping go through template1 because a database can't be dropped while a
        // session is connected to it.
        execute("template1", "CREATE DATABASE " + name);
        execute(name, statements);
    }

    public static void dropDatabase(String name) throws SQLException {
        // The quoted name allows names with spaces such as "calvedex test created". WITH (FORCE)
        // ends sessions still open on the database, such as a panel's connection, so the drop
        // doesn't fail because of them.
        execute("template1", "DROP DATABASE IF EXISTS \"" + name + "\" WITH (FORCE)");
    }

    public static void execute(String database, String... statements) throws SQLException {
        try (Connection conn = connect(database)) {
            for (String statement : statements) {
                // Statements run in order with JDBC's default autocommit. If one throws, those
                // before it stay applied and those after it are skipped.
                conn.createStatement().execute(statement);
            }
        }
    }

    /** The first column of each row, joined by commas. */
    public static String query(String database, String sql) throws SQLException {
        try (Connection conn = connect(database)) {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            // With no rows the result is "", which tests compare against to mean "nothing there".
            return String.join(",", values);
        }
    }

    /** Answers the next modal dialog that shows, on the event thread. */
    public static void answerNextDialog(Consumer<JDialog> answer) {
        Thread thread = new Thread(() -> {
            // Polls every 50 ms for up to 30 s. If no dialog shows in that time, the thread ends
            // without answering.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    // The first showing JDialog found is answered, whether or not it was opened by
                    // the action the caller had in mind.
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> answer.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a watcher still waiting doesn't keep the JVM running after the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    /** An option pane's answer: text typed into its field, where it has one, then value. */
    public static Consumer<JDialog> option(Object value, String text) {
        return dialog -> {
            // Uses the dialog's first option pane and, when text is given, the first text field
            // inside that pane. setValue hands the pane the chosen value, as clicking that option
            // would.
            JOptionPane pane = findAll(dialog, JOptionPane.class).get(0);
            if (text != null) {
                findAll(pane, JTextField.class).get(0).setText(text);
            }
            pane.setValue(value);
        };
    }

    public static <T> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first: each component is added before its descendants, so get(0) is the first
        // match in that order.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones. A wrong T shows up as a ClassCastException at the caller.
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
