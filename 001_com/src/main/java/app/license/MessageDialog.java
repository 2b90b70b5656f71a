/*
 * A Swing dialog that collects text messages in a read-only, word-wrapped scrolling area and
 * serves as a MessageSink. Built without buttons, it is a non-modal log window that addMessage
 * makes visible again on each call. Built with buttons, it is modal and also shows a notice and
 * one or two buttons. showInNewDialog copies the current log into such a modal copy, blocks until
 * the copy is dismissed, then reads back which button ended it through the shared bottom flag.
 * Closing the non-modal window, or pressing Escape, asks for confirmation through ChoiceDialog;
 * choosing the first option runs the LicenseManager callback.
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import app.strings.StringTable;

public class MessageDialog extends JDialog implements MessageSink {

   /**
    * Parent frame, kept so that showInNewDialog can create its modal copy under the same owner.
    */
   Frame owner;

   // Cleared when the dialog is left with the first button
   boolean bottom = true;
   /**
    * Set only by showInNewDialog on the copy it creates. Whichever of onOpened and onActivated
    * runs first moves focus to a button and clears this flag, so focus is moved only once.
    */
   boolean focusOnOpen = false;
   /**
    * True until the first addMessage after display(); it decides whether a separator is appended
    * before the new text.
    */
   boolean firstMessage = true;

   /**
    * Set from LicenseManager.isFeatureEnabled, and only when the dialog is built with buttons; it
    * decides whether aceptarButton is added, wired and given focus.
    */
   boolean hasYesButton = false;

   // Action fired by the Escape key
   ActionListener escapeAction;

   /**
    * Owner-less, non-modal and without buttons: this is the plain log window.
    */
   public MessageDialog() {
      this((Frame)null, false);
   }

   /**
    * withButtons is also passed to JDialog as the modal flag, so only the buttoned variant blocks
    * in setVisible(true).
    */
   public MessageDialog(Frame frame, boolean withButtons) {
      super(frame, withButtons);
      owner = frame;
      contentPanel = new JPanel();
      mensajeLabel = new JLabel();
      textPanel = new JPanel();
      scrollPane = new JScrollPane();
      textArea = new JTextArea();
      buttonPanel = new JPanel();
      avisoArea = new JTextArea();
      aceptarButton = new JButton();
      cerrarButton = new JButton();
      emptyBorder = new EmptyBorder(0, 0, 0, 0);

      setVisible(false);
      // The window's close button does nothing by itself; every close goes through onClosing, so a
      // non-modal dialog is never hidden without the confirmation step.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      getContentPane().setLayout(new BorderLayout(0, 0));
      // The extra 70 pixels in height leave room for the button panel. addNotify later grows both
      // sides by the frame insets.
      setSize(400, withButtons ? 230 : 160);

      contentPanel.setLayout(new GridBagLayout());
      getContentPane().add(StringTable.get(366100), contentPanel);
      mensajeLabel.setText(StringTable.get(366106));
      // A missing icon resource is ignored, and the label is then shown without an icon.
      try {
         mensajeLabel.setIcon(new ImageIcon(getClass().getResource(StringTable.get(366088))));
      } catch (Exception e) {
      }

      contentPanel.add(mensajeLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.BOTH, new Insets(16, 16, 8, 16), 0, 0));
      mensajeLabel.setFont(new Font(StringTable.get(347976), Font.BOLD, 24));

      textPanel.setLayout(new GridBagLayout());
      getContentPane().add(StringTable.get(366127), textPanel);
      // No horizontal bar is needed, because the text area wraps at word boundaries. The vertical
      // bar is kept so the width does not shift as text grows.
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setOpaque(true);
      // ipady 32 adds 32 pixels to the scroll pane's preferred height, so a short log still gets a
      // visible text region.
      textPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH, new Insets(8, 16, 16, 16), 0, 32));
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      scrollPane.getViewport().add(textArea);
      textArea.setFont(new Font(StringTable.get(366134), Font.BOLD | Font.ITALIC, 12));

      if (withButtons) {
         hasYesButton = LicenseManager.isFeatureEnabled();
         buttonPanel.setLayout(new GridBagLayout());
         getContentPane().add(StringTable.get(366144), buttonPanel);
         avisoArea.setRows(2);
         avisoArea.setText(StringTable.get(366150));
         avisoArea.setLineWrap(true);
         avisoArea.setWrapStyleWord(true);
         avisoArea.setOpaque(false);
         avisoArea.setBorder(emptyBorder);
         avisoArea.setEditable(false);
         buttonPanel.add(avisoArea, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH, new Insets(0, 20, 0, 12), 0, 12));
         avisoArea.setFont(new Font(StringTable.get(366134), Font.BOLD, 12));
         // With the feature enabled, two buttons sit side by side, anchored toward the middle.
         // Otherwise the close button alone spans both columns and is centred.
         if (hasYesButton) {
            aceptarButton.setText(StringTable.get(366251));
            aceptarButton.setActionCommand(StringTable.get(366251));
            buttonPanel.add(aceptarButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE, new Insets(8, 0, 8, 2), 12, 0));
            cerrarButton.setText(StringTable.get(366256));
            cerrarButton.setActionCommand(StringTable.get(366256));
            buttonPanel.add(cerrarButton, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE, new Insets(8, 2, 8, 0), 12, 0));
         } else {
            cerrarButton.setText(StringTable.get(366256));
            cerrarButton.setActionCommand(StringTable.get(366256));
            buttonPanel.add(cerrarButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                            GridBagConstraints.NONE, new Insets(8, 2, 8, 0), 12, 0));
         }
      }

      // Registered for both variants, because the closing, activation and opening handlers apply
      // to both.
      addWindowListener(new SymWindow());

      // Button and focus listeners exist only in the buttoned variant; the plain log window has no
      // buttons to wire.
      if (withButtons) {
         SymAction lSymAction = new SymAction();
         if (hasYesButton)
            aceptarButton.addActionListener(lSymAction);
         cerrarButton.addActionListener(lSymAction);
         SymFocus lSymFocus = new SymFocus();
         textArea.addFocusListener(lSymFocus);
      }

      // These bundle texts replace the label and button texts set earlier from StringTable, so the
      // bundle decides what is finally shown.
      ResourceBundle rb = LicenseManager.getBundle();

      mensajeLabel.setText(rb.getString(StringTable.get(366261)));
      if (withButtons) {
         if (hasYesButton)
            aceptarButton.setText(rb.getString(StringTable.get(366275)));
         cerrarButton.setText(rb.getString(StringTable.get(366288)));
      }
   }

   /**
    * The dialog is packed and then widened to at least 400 pixels. It is centred horizontally and
    * placed one third of the way down the screen: a 400×200 dialog on a 1920×1080 screen lands at
    * (760, 293). The log is cleared and firstMessage is reset, so each display starts an empty
    * log.
    */
   public void display() {
      pack();
      Dimension d = getSize();
      if (d.width < 400) {
         d.width = 400;
         setSize(400, d.height);
      }

      Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation((s.width - d.width) / 2, (s.height - d.height) / 3);
      firstMessage = true;
      textArea.setText("");
      setVisible(true);
   }

   /**
    * Only the first option (index 0) runs the callback, and any exception it throws is swallowed.
    * The second option, or closing the choice box (-1), leaves this dialog as it was, since
    * nothing here hides it.
    */
   private void confirmAndClose() {
      ResourceBundle rb = LicenseManager.getBundle();
      String[] options = {
            rb.getString(StringTable.get(366037)),
            rb.getString(StringTable.get(366053))
      };
      int option = ChoiceDialog.choose(LicenseManager.getAppTitle(), rb.getString(StringTable.get(366073)), JOptionPane.WARNING_MESSAGE, options);
      if (option == 0) {
         try {
            Callback cb = LicenseManager.getCallback();
            if (cb != null)
               cb.run();
         } catch (Exception e) {
         }
      }
   }

   /**
    * A StringTable separator goes between messages but not before the first one. show() makes the
    * dialog visible on every call, so each message brings a hidden log window back.
    */
   public void addMessage(String mensaje) {
      if (firstMessage)
         firstMessage = false;
      else
         textArea.append(StringTable.get(366032));

      textArea.append(mensaje);

      show();
   }

   /**
    * The modal copy inherits the title, position and accumulated text, and shows the given notice.
    * This dialog is hidden first and stays hidden afterwards.
    */
   public void showInNewDialog(String aviso) {
      MessageDialog sd1 = new MessageDialog(owner, true);
      sd1.setTitle(getTitle());
      sd1.setLocation(getLocation());
      // Both flags are reset to true before showing. Only onDismiss on the copy, triggered by the
      // first button, can turn the copy's flag false.
      sd1.bottom = bottom = true;
      sd1.avisoArea.setText(aviso);
      sd1.pack();
      Dimension d = sd1.getSize();
      if (d.width < 400) {
         d.width = 400;
         sd1.setSize(400, d.height);
      }

      sd1.textArea.append(textArea.getText());
      sd1.focusOnOpen = true;

      setVisible(false);
      Toolkit.getDefaultToolkit().beep();
      // Blocks here, because the copy is modal. The next line then copies back false if the first
      // button ended it, or true for the close button or Escape.
      sd1.setVisible(true);
      bottom = sd1.bottom;
      sd1.setVisible(false);
      sd1.dispose();
   }

   /**
    * Reports the outcome of the most recent showInNewDialog call; it is true if none has run.
    */
   public boolean isScrolledToBottom() {
      return bottom;
   }

   /**
    * JDialog calls this from its own constructor, before this class's field initializers run.
    * escapeAction has no initializer, so the value assigned here survives. Escape behaves like the
    * window's close button: a modal dialog just hides, and a non-modal one asks for confirmation.
    */
   protected JRootPane createRootPane() {
      this.escapeAction = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (isModal())
               setVisible(false);
            else
               confirmAndClose();
         }
      };
      JRootPane rootPane = new JRootPane();
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

      rootPane.registerKeyboardAction(this.escapeAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

      return rootPane;
   }

   /**
    * The size is captured before the native peer exists. Once super.addNotify() has made the frame
    * insets known, the size is grown by them, so the earlier setSize values describe the inner
    * area. For example, 400×160 with insets of 30 at the top and 8 elsewhere becomes 416×198.
    * sizeAdjusted limits this to the first call.
    */
   public void addNotify() {
      Dimension size = this.getSize();

      super.addNotify();

      if (this.sizeAdjusted)
         return;

      this.sizeAdjusted = true;

      Insets insets = this.getInsets();

      this.setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
   }

   /**
    * First button: hides the dialog and clears bottom, which showInNewDialog then copies back to
    * its caller.
    */
   void onDismiss(ActionEvent e) {
      setVisible(false);
      bottom = false;
   }

   /**
    * Close button: hides the dialog and leaves bottom true.
    */
   void onClose(ActionEvent e) {
      setVisible(false);
   }

   void onOpened(WindowEvent e) {
      if (focusOnOpen) {
         if (hasYesButton)
            aceptarButton.requestFocus();
         else
            cerrarButton.requestFocus();
         focusOnOpen = false;
      }
   }

   void onActivated(WindowEvent e) {
      if (focusOnOpen) {
         if (hasYesButton)
            aceptarButton.requestFocus();
         else
            cerrarButton.requestFocus();
         focusOnOpen = false;
      }
   }

   void onClosing(WindowEvent e) {
      if (isModal())
         setVisible(false);
      else
         confirmAndClose();
   }

   /**
    * Focus that lands in the text area is passed on to aceptarButton when it exists; otherwise the
    * text area keeps it.
    */
   void onFocusGained(FocusEvent e) {
      if (hasYesButton)
         aceptarButton.requestFocus();
      return;
   }

   /**
    * UI parts, all created at the start of the constructor. sizeAdjusted starts false and is set
    * by the first addNotify.
    */
   JPanel contentPanel;
   JLabel mensajeLabel;
   JPanel textPanel;
   JScrollPane scrollPane;
   JTextArea textArea;
   JPanel buttonPanel;
   JTextArea avisoArea;
   JButton aceptarButton;
   JButton cerrarButton;
   EmptyBorder emptyBorder;
   boolean sizeAdjusted;

   /**
    * Forwards window events only when their source is this dialog, to the matching on* handler.
    */
   class SymWindow extends WindowAdapter {
      MessageDialog parent;

      SymWindow() { this.parent = MessageDialog.this; }

      public void windowClosing(WindowEvent e) {
         Object objeto = e.getSource();
         if (objeto == parent)
            parent.onClosing(e);
      }

      /**
       * Invoked when a window is activated.
       */
      public void windowActivated(WindowEvent e) {
         Object object = e.getSource();
         if (object == parent)
            parent.onActivated(e);
      }

      /**
       * Invoked the first time a window is made visible.
       */
      public void windowOpened(WindowEvent e) {
         Object object = e.getSource();
         if (object == parent)
            parent.onOpened(e);
      }
   }

   /**
    * Dispatches on the source button: the first button leads to onDismiss, the close button to
    * onClose.
    */
   class SymAction implements ActionListener {
      MessageDialog parent;

      SymAction() { this.parent = MessageDialog.this; }

      public void actionPerformed(ActionEvent e) {
         Object objeto = e.getSource();
         if (objeto == parent.aceptarButton)
            parent.onDismiss(e);
         else if (objeto == parent.cerrarButton)
            parent.onClose(e);
      }
   }

   /**
    * Reacts only to focus arriving in the text area, through onFocusGained.
    */
   class SymFocus extends FocusAdapter {
      MessageDialog parent;

      SymFocus() { this.parent = MessageDialog.this; }

      public void focusGained(FocusEvent e) {
         Object objeto = e.getSource();
         if (objeto == parent.textArea)
            parent.onFocusGained(e);
      }
   }
}
