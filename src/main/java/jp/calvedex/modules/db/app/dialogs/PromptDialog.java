/*
 * Shows a modal question dialog with one text field and Ok/Cancel buttons, built from a
 * JOptionPane used as the content pane, and keeps the typed text once the dialog is dismissed.
 * Enter in the field, both buttons and the window close box all act by setting the option pane's
 * value. A property-change listener reacts to that value: it resets it, keeps the text only for
 * Ok, and hides the dialog. Because the dialog is modal, showing it blocks the caller until it is
 * hidden. The caller then reads the result through getValidatedText, which is null after Cancel or
 * close.
 */
package jp.calvedex.modules.db.app.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class PromptDialog extends JDialog {
    /**
     * The result read after dismissal. It stays null until Ok is chosen, and Cancel or the close
     * box set it back to null.
     */
    private String typedText = null;
    private String theQuestion = null;
    JOptionPane optionPane;
    public String getValidatedText() { return typedText; }

    public PromptDialog(Frame aFrame, String theQuestion) {
        // Passing true makes the dialog modal, so showing it blocks until the listener below calls
        // setVisible(false).
        super(aFrame, true);
        this.theQuestion = theQuestion;
        setTitle("Prompt");
        final JTextField textField = new JTextField(10);
        // The message array places the question above the text field inside the option pane.
        Object[] array = {theQuestion, textField};
        String btnString1 = "Ok";
        String btnString2 = "Cancel";
        // With custom options, the pane's value becomes the chosen label string, which the
        // listener compares with "Ok".
        Object[] options = {btnString1, btnString2};
        // プロンプトに見せるダイアログボックス作成
        optionPane = new JOptionPane(array,
                                       JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.YES_NO_OPTION,
                                       null,
                                       options,
                                       options[0]);
		// イベントリスナーの登録
        setContentPane(optionPane);
        // Closing is left to the window listener so that the close box takes the same value-change
        // path as the buttons.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // CLOSED_OPTION is not equal to "Ok", so closing the window leaves typedText null.
                optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
            }
        });
        // Pressing Enter in the text field acts like the Ok button.
        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                optionPane.setValue(btnString1);
            }
        });

        optionPane.addPropertyChangeListener(
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();
                    // Only value changes from this pane count, and only while the dialog is
                    // showing.
                    if (isVisible()
                        && (e.getSource() == optionPane)
                        && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                            prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
                        Object value = optionPane.getValue();
                        // The reset below fires another value change itself; returning here stops
                        // that nested event from overwriting typedText or hiding the dialog a
                        // second time.
                        if (value == JOptionPane.UNINITIALIZED_VALUE) { return; }
                        // Reset the value so the same button fires a change again next time.
                        optionPane.setValue(
                            JOptionPane.UNINITIALIZED_VALUE);

                        // Ok keeps the typed text; Cancel and the close box leave it null.
                        typedText = btnString1.equals(value) ? textField.getText() : null;
                        setVisible(false);
                    } // End of If
                } // End of Inner Function
            }
        ); // End of Event Handler
    } // End of Constructor
    /**
     * A manual test: it opens a small frame and shows the prompt over it.
     */
    public static void main(String args[]) {
        JFrame jFrame = new JFrame("test");
        jFrame.setBounds(0,0,100,100);
        jFrame.setVisible(true);
        jFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        PromptDialog jDialog = new PromptDialog(jFrame,"test question?");
        jDialog.show();
    }
}
