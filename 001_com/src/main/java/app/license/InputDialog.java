/*
 * Builds a modal dialog that collects two text values, an input field and a name field, and
 * reports whether the user confirmed. A caller constructs it, calls showCentered, which blocks
 * until the dialog hides, then reads isConfirmed, getInput and getName. Inner listener classes
 * route button, window, focus and key events by source to small handler methods that share the
 * confirmed and focusPending flags. OK, Cancel and Escape all close by hiding, so one instance can
 * be shown again, and showCentered resets both flags each time.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import app.strings.StringTable;

public class InputDialog extends JDialog {
    /**
     * Reset to true by showCentered; only cancel sets it false, so closing through OK or Escape
     * leaves it true.
     */
    boolean confirmed = true;


    //   Construct the dialog
    public InputDialog(Frame parent) {
        // The second argument makes the dialog modal, so setVisible(true) in showCentered blocks
        // until a close path hides it.
        super(parent, true);
        setVisible(false);
        getContentPane().setLayout(new BorderLayout(0, 0));
        // This is the content size; addNotify later enlarges the window by its insets so the
        // content area keeps these dimensions.
        setSize(468, 188);
        mainPanel.setLayout(new GridBagLayout());
        getContentPane().add(StringTable.get(366100), mainPanel);
        titleLabel.setText(StringTable.get(366391));
        // Any exception while loading the icon resource is swallowed, leaving the title shown
        // without an icon.
        try {
            titleLabel.setIcon(new ImageIcon(getClass().getResource(StringTable.get(366088))));
        } catch (Exception e) {
        }
        mainPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(16, 16, 8, 16), 0, 0));
        // Style 1 is Font.BOLD; the text fields below use style 0, Font.PLAIN.
        titleLabel.setFont(new Font(StringTable.get(347976), 1, 24));
        formPanel.setLayout(new GridBagLayout());
        getContentPane().add(StringTable.get(366127), formPanel);
        inputLabel.setText(StringTable.get(366405));
        // Labels use anchor 13 (EAST) with no fill so they sit right-aligned against their fields,
        // which use fill 2 (HORIZONTAL) and weightx 1.0 to take the spare width.
        formPanel.add(inputLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, 13, 0, new Insets(0, 16, 0, 8), 4, 2));
        inputField.setText(StringTable.get(366351));
        formPanel.add(inputField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 10, 2, new Insets(0, 0, 0, 16), 12, 4));
        inputField.setFont(new Font(StringTable.get(366421), 0, 12));
        nameLabel.setText(StringTable.get(366433));
        formPanel.add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, 13, 0, new Insets(4, 16, 0, 8), 4, 2));
        nameField.setText(StringTable.get(366455));
        formPanel.add(nameField, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, 10, 2, new Insets(4, 0, 0, 16), 12, 4));
        nameField.setFont(new Font(StringTable.get(366421), 0, 12));
        buttonPanel.setLayout(new GridBagLayout());
        getContentPane().add(StringTable.get(366144), buttonPanel);
        cancelButton.setText(StringTable.get(366465));
        cancelButton.setActionCommand(StringTable.get(366465));
        buttonPanel.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(16, 16, 16, 16), 0, 0));
        okButton.setText(StringTable.get(366486));
        okButton.setActionCommand(StringTable.get(366486));
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(16, 0, 16, 16), 0, 0));
        // Each listener instance is shared by both components it is added to, and its handler
        // tells them apart by event source rather than by action command.
        SymAction lSymAction = new SymAction();
        okButton.addActionListener(lSymAction);
        cancelButton.addActionListener(lSymAction);
        addWindowListener(new SymWindow());
        SymFocus aSymFocus = new SymFocus();
        inputField.addFocusListener(aSymFocus);
        nameField.addFocusListener(aSymFocus);
        SymKey aSymKey = new SymKey();
        inputField.addKeyListener(aSymKey);
        nameField.addKeyListener(aSymKey);

        // The bundle texts replace the texts set above; the action commands keep their earlier
        // values, which does not matter because SymAction compares sources.
        ResourceBundle bundle = LicenseManager.getBundle();
        titleLabel.setText(bundle.getString(StringTable.get(366493)));
        inputLabel.setText(bundle.getString(StringTable.get(366508)));
        nameLabel.setText(bundle.getString(StringTable.get(366521)));

        cancelButton.setText(bundle.getString(StringTable.get(366535)));
        okButton.setText(bundle.getString(StringTable.get(366553)));

    }


    //   Construct the dialog without a parent
    public InputDialog() {this((Frame) null);}


    public void showCentered() {
        // The field temporarily holds its initial text while pack runs, so the preferred size
        // comes from that text rather than whatever was typed last, then the caller's content is
        // restored.
        String lastContent = getInput();
        setInput(StringTable.get(366351));
        pack();
        setInput(lastContent);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Horizontal centering divides by 2 but vertical by 2.5, placing the dialog above centre;
        // for a 1920x1080 screen and a 500x200 dialog the location is (710, 352) instead of (710,
        // 440).
        setLocation((screenSize.width - getSize().width) / 2, (int) ((screenSize.height - getSize().height) / 2.5));

        confirmed = true;

        // Lets the next windowOpened or windowActivated event put focus in the input field once.
        focusPending = true;

        setVisible(true);
    }

    /**
     * Hides the dialog when ESCAPE is pressed.
     */

    ActionListener escapeListener;

    /**
     * JDialog calls this from its own constructor, before this class's field initializers run;
     * escapeListener has no initializer, so the value assigned here is not overwritten afterwards.
     */
    protected JRootPane createRootPane() {
        escapeListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };

        JRootPane rootPane = new JRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
        rootPane.registerKeyboardAction(escapeListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }


    /**
     * The size is read before super.addNotify creates the native peer, because insets are only
     * meaningful once the peer exists.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        // Guards against adding the insets again when the dialog is hidden and its peer recreated,
        // which would grow it each time.
        if (sizeApplied) {
            return;
        }
        sizeApplied = true;

        // Adjust size of the dialog according to the insets
        Insets insets = getInsets();

        setSize(insets.left + insets.right + size.width,
                insets.top + insets.bottom + size.height);
    }

    boolean sizeApplied = false;


    JPanel mainPanel = new JPanel();
    JLabel titleLabel = new JLabel();
    JPanel formPanel = new JPanel();
    JLabel inputLabel = new JLabel();
    JTextField inputField = new JTextField();
    JLabel nameLabel = new JLabel();
    JTextField nameField = new JTextField();
    JPanel buttonPanel = new JPanel();

    JButton cancelButton = new JButton();
    JButton okButton = new JButton();

    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == okButton)
                accept(event);
            else if (object == cancelButton)
                cancel(event);
        }
    }

    void accept(ActionEvent event) {setVisible(false);}

    void cancel(ActionEvent event) {
        confirmed = false;
        setVisible(false);
    }

    public String getInput() {return inputField.getText();}

    public void setInput(String string) {inputField.setText(string);}

    /**
     * These override Component's name accessors, so the component name reported by getName is the
     * name field's text.
     */
    public String getName() {return nameField.getText();}

    public void setName(String string) {nameField.setText(string);}

    public boolean isConfirmed() {return confirmed;}

    class SymWindow extends WindowAdapter {
        public void windowActivated(WindowEvent event) {
            Object object = event.getSource();
            if (object == InputDialog.this)
                focusOnActivate(event);
        }

        public void windowOpened(WindowEvent event) {
            Object object = event.getSource();
            if (object == InputDialog.this)
                focusOnOpen(event);
        }
    }

    /**
     * Consumed by whichever of focusOnOpen or focusOnActivate fires first, so later activations do
     * not pull focus back to the input field.
     */
    boolean focusPending = true;

    void focusOnOpen(WindowEvent event) {
        if (focusPending) {
            inputField.requestFocus();
            focusPending = false;
        }
    }

    void focusOnActivate(WindowEvent event) {
        if (focusPending) {
            inputField.requestFocus();
            focusPending = false;
        }
    }


    class SymFocus extends FocusAdapter {
        public void focusLost(FocusEvent event) {
            Object object = event.getSource();
            if (object == inputField)
                selectInput(event);
            else if (object == nameField)
                selectName(event);
        }

        public void focusGained(FocusEvent event) {
            Object object = event.getSource();
            if (object == inputField)
                selectAllInput(event);
            else if (object == nameField)
                selectAllName(event);
        }
    }

    /**
     * Losing focus clears the selection and gaining it selects all, so tabbing into a field lets
     * the user overwrite its whole text.
     */
    void selectInput(FocusEvent event) {inputField.select(0, 0);}

    void selectName(FocusEvent event) {nameField.select(0, 0);}

    void selectAllInput(FocusEvent event) {inputField.selectAll();}

    void selectAllName(FocusEvent event) {nameField.selectAll();}

    class SymKey extends KeyAdapter {
        public void keyPressed(KeyEvent event) {
            Object component = event.getSource();
            if (component == inputField)
                advanceFromInput(event);
            else if (component == nameField)
                advanceFromName(event);
        }
    }

    /**
     * Enter moves focus from the input field to the name field, and from the name field on to the
     * Cancel button.
     */
    void advanceFromInput(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
            nameField.requestFocus();
    }

    void advanceFromName(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
            cancelButton.requestFocus();
    }

}
