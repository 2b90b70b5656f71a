/*
 * Shows a modal dialog with two text fields, a cancel button and an OK button, then lets the
 * caller read back both texts and whether the dialog was confirmed. The caller builds it, may fill
 * the fields with setInput and setName, then calls display. Because the dialog is modal, display
 * blocks until OK, Cancel, Escape or closing the window hides it; afterwards getInput, getName and
 * isConfirmed report the outcome. Inner listener classes route button, window, focus and key
 * events by source to the on... methods, and display shares the confirmed and initialFocusPending
 * flags with those handlers.
 */
package app.dialog;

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

public class InputDialog extends JDialog {

    /**
     * Starts true and is reset to true by each display; only onCancel sets it false, so
     * isConfirmed reports false only after the cancel button.
     */
    boolean confirmed = true;

    /**
     * Set by display and cleared by whichever of onWindowOpened or onWindowActivated runs first,
     * so the input field gets focus once per showing rather than on every reactivation.
     */
    boolean initialFocusPending = true;

    /**
     * Assigned in createRootPane, which the JDialog constructor calls before this class's field
     * initializers run; the field has no initializer, so that early assignment is kept.
     */
    ActionListener escapeListener;


    public InputDialog(Frame parent) {


        // Modal, so the setVisible(true) in display blocks until a handler hides the dialog.
        super(parent, true);


        setVisible(false);


        getContentPane().setLayout(new BorderLayout(0,0));


        // This is the content size before insets; addNotify later grows it by the frame insets,
        // though the pack in display recomputes the size.
        setSize(468,188);


        titlePanel.setLayout(new GridBagLayout());


        // The string argument is the BorderLayout region; its name, like every visible text here,
        // comes from StringTable.
        getContentPane().add(StringTable.INSTANCE.get(417024), titlePanel);


        titleLabel.setText(StringTable.INSTANCE.get(417030));


        try{


            // Any exception while loading the icon resource is caught and ignored, leaving the
            // label with text only.
            titleLabel.setIcon(new ImageIcon(getClass().getResource(StringTable.INSTANCE.get(416972))));


        }catch(Exception e){}


        titlePanel.add(titleLabel,new GridBagConstraints(0,0,1,1,1.0,1.0,10,1,new Insets(16,16,8,16),0,0));


        titleLabel.setFont(new Font(StringTable.INSTANCE.get(391340),Font.BOLD,24));


        fieldsPanel.setLayout(new GridBagLayout());


        getContentPane().add(StringTable.INSTANCE.get(417044), fieldsPanel);


        inputLabel.setText(StringTable.INSTANCE.get(417051));


        // Anchor 13 is EAST and fill 0 is NONE, so labels sit right-aligned against their fields;
        // the fields use fill 2, HORIZONTAL, with weightx 1.0 so they take the spare width.
        fieldsPanel.add(inputLabel,new GridBagConstraints(0,0,1,1,0.0,1.0,13,0,new Insets(0,16,0,8),4,2));


        // display packs against this same default text, so it decides the field's width.
        inputField.setText(StringTable.INSTANCE.get(416984));


        fieldsPanel.add(inputField,new GridBagConstraints(1,0,1,1,1.0,1.0,10,2,new Insets(0,0,0,16),12,4));


        inputField.setFont(new Font(StringTable.INSTANCE.get(417067),Font.PLAIN,12));


        nameLabel.setText(StringTable.INSTANCE.get(417079));


        fieldsPanel.add(nameLabel,new GridBagConstraints(0,1,1,1,0.0,1.0,13,0,new Insets(4,16,0,8),4,2));


        nameField.setText(StringTable.INSTANCE.get(417101));


        fieldsPanel.add(nameField,new GridBagConstraints(1,1,1,1,1.0,1.0,10,2,new Insets(4,0,0,16),12,4));


        nameField.setFont(new Font(StringTable.INSTANCE.get(417067),Font.PLAIN,12));


        buttonPanel.setLayout(new GridBagLayout());


        getContentPane().add(StringTable.INSTANCE.get(417111), buttonPanel);


        cancelButton.setText(StringTable.INSTANCE.get(417117));


        cancelButton.setActionCommand(StringTable.INSTANCE.get(417117));


        buttonPanel.add(cancelButton,new GridBagConstraints(0,0,1,1,1.0,1.0,10,1,new Insets(16,16,16,16),0,0));


        okButton.setText(StringTable.INSTANCE.get(417138));


        okButton.setActionCommand(StringTable.INSTANCE.get(417138));


        buttonPanel.add(okButton,new GridBagConstraints(1,0,1,1,1.0,1.0,10,1,new Insets(16,0,16,16),0,0));


        ActionHandler action = new ActionHandler();


        okButton.addActionListener(action);


        cancelButton.addActionListener(action);


        addWindowListener(new WindowHandler());


        FocusHandler focus = new FocusHandler();


        inputField.addFocusListener(focus);


        nameField.addFocusListener(focus);


        KeyHandler key = new KeyHandler();


        inputField.addKeyListener(key);


        nameField.addKeyListener(key);


        // These bundle texts replace the label and button texts set above; a missing key makes
        // getString throw, and the constructor fails.
        ResourceBundle resourceBundle = TrialState.getBundle();


        titleLabel.setText(resourceBundle.getString(StringTable.INSTANCE.get(417145)));


        inputLabel.setText(resourceBundle.getString(StringTable.INSTANCE.get(417160)));


        nameLabel.setText(resourceBundle.getString(StringTable.INSTANCE.get(417173)));


        cancelButton.setText(resourceBundle.getString(StringTable.INSTANCE.get(417187)));


        okButton.setText(resourceBundle.getString(StringTable.INSTANCE.get(417205)));


    }



    public InputDialog() {


        // Passes no owner frame.
        this((Frame)null);


    }


    public void display() {


        Dimension dim = null;


        // size the dialog for the default text, then restore the current value
        String oldValue = getInput();


        setInput(StringTable.INSTANCE.get(416984));


        pack();


        setInput(oldValue);


        dim = Toolkit.getDefaultToolkit().getScreenSize();


        // Centres horizontally but divides the vertical slack by 2.5, placing the dialog above
        // centre: on a 1080-pixel screen with a 200-pixel dialog the top is 352 instead of 440.
        setLocation((dim.width - getSize().width)/2, (int)((dim.height - getSize().height)/2.5));


        // Both flags are reset before showing because the same instance can be displayed again
        // after being hidden.
        confirmed = true;


        initialFocusPending = true;


        // Blocks here until onOk, onCancel, Escape or closing the window hides the dialog.
        setVisible(true);


    }


    @Override
    protected JRootPane createRootPane() {


        escapeListener = new ActionListener() {


            @Override
            public void actionPerformed(ActionEvent e) {


                setVisible(false);


            }


        };


        JRootPane ret = new  JRootPane();


        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus; the listener only
        // hides the dialog, as onOk does.
        ret.registerKeyboardAction(escapeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_IN_FOCUSED_WINDOW);


        return ret;


    }



    @Override
    public void addNotify() {


        // The size is read before super.addNotify creates the native peer, because only afterwards
        // does getInsets return the real border sizes.
        Dimension size = getSize();


        super.addNotify();


        // Guarded so the insets are added only once, even if addNotify runs again after the dialog
        // was made undisplayable.
        if (sizeInitialized)


            return;


        sizeInitialized = true;


        Insets insets = getInsets();


        // Example: 468 by 188 with insets of 8 left, 8 right, 30 top and 8 bottom becomes 484 by
        // 226.
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);


    }


    boolean sizeInitialized = false;



    JPanel titlePanel = new JPanel();


    JLabel titleLabel = new JLabel();


    JPanel fieldsPanel = new JPanel();


    JLabel inputLabel = new JLabel();


    JTextField inputField = new JTextField();


    JLabel nameLabel = new JLabel();


    JTextField nameField = new JTextField();


    JPanel buttonPanel = new JPanel();


    JButton cancelButton = new JButton();


    JButton okButton = new JButton();



    /**
     * Routes button clicks by source; both buttons share one instance.
     */
    class ActionHandler implements ActionListener {


        @Override
        public void actionPerformed(ActionEvent event) {


            Object object = event.getSource();


            if (object == okButton)


                onOk(event);


            else if (object == cancelButton)


                onCancel(event);


        }


    }



    void onOk(ActionEvent event) {


        // Leaves confirmed at the true value display set.
        setVisible(false);


    }



    void onCancel(ActionEvent event) {


        // Cleared before hiding so the caller, resuming after display returns, sees false.
        confirmed = false;


        setVisible(false);


    }



    public String getInput() {


        return inputField.getText();


    }



    public void setInput(String newValue) {


        inputField.setText(newValue);


    }



    /**
     * Overrides Component.getName, so anything reading this component's name gets the name field's
     * text instead.
     */
    @Override
    public String getName() {


        return nameField.getText();


    }



    @Override
    public void setName(String newValue) {


        nameField.setText(newValue);


    }



    public boolean isConfirmed() {


        return confirmed;


    }



    class WindowHandler extends WindowAdapter {


        @Override
        public void windowActivated(WindowEvent event) {


            Object object = event.getSource();


            if (object == InputDialog.this)


                onWindowActivated(event);


        }



        @Override
        public void windowOpened(WindowEvent event) {


            Object object = event.getSource();


            if (object == InputDialog.this)


                onWindowOpened(event);


        }


    }



    /**
     * windowOpened fires only on the first showing, so later displays rely on onWindowActivated to
     * give the input field focus.
     */
    void onWindowOpened(WindowEvent event) {


        if (initialFocusPending) {


            inputField.requestFocus();


            initialFocusPending = false;


        }


    }



    void onWindowActivated(WindowEvent event) {


        if (initialFocusPending) {


            inputField.requestFocus();


            initialFocusPending = false;


        }


    }



    class FocusHandler extends FocusAdapter {


        @Override
        public void focusLost(FocusEvent event) {


            Object object = event.getSource();


            if (object == inputField)


                onInputFocusLost(event);


            else if (object == nameField)


                onNameFocusLost(event);


        }



        @Override
        public void focusGained(FocusEvent event) {


            Object object = event.getSource();


            if (object == inputField)


                onInputFocusGained(event);


            else if (object == nameField)


                onNameFocusGained(event);


        }


    }



    void onInputFocusLost(FocusEvent event) {


        // Clears the selection left by selectAll, so a field without focus shows no highlight.
        inputField.select(0,0);


    }



    void onNameFocusLost(FocusEvent event) {


        nameField.select(0,0);


    }



    void onInputFocusGained(FocusEvent event) {


        // Selecting everything lets typing replace the whole value.
        inputField.selectAll();


    }



    void onNameFocusGained(FocusEvent event) {


        nameField.selectAll();


    }



    class KeyHandler extends KeyAdapter {


        @Override
        public void keyPressed(KeyEvent event) {


            Object object = event.getSource();


            if (object == inputField)


                onInputKeyPressed(event);


            else if (object == nameField)


                onNameKeyPressed(event);


        }


    }



    void onInputKeyPressed(KeyEvent event) {


        // Enter moves focus forward instead of confirming: from the input field to the name field,
        // and from there onNameKeyPressed moves it to the cancel button.
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {


            nameField.requestFocus();


        }


    }



    void onNameKeyPressed(KeyEvent event) {


        if (event.getKeyCode() == KeyEvent.VK_ENTER) {


            cancelButton.requestFocus();


        }


    }


}
