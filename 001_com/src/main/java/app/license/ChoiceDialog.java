package app.license;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import app.strings.StringTable;

/**
 * Dialog that given some options, allows the user to choose one option.<br>
 * Uso:
 * {@code int opcion = ChoiceDialog.opciones("Titulo","Mensaje",JOptionPane.WARNING_MESSAGE,
                                           new String[]{"Opcion 1","Opcion 2","Opcion 3"});}
 */
public class ChoiceDialog {

   public static final int FIRST_OPTION = 0;
   public static final int SECOND_OPTION = 1;
   public static final int THIRD_OPTION = 2;
   public static final int FOURTH_OPTION = 3;
   public static final int OPTION_CLOSED = JOptionPane.CLOSED_OPTION;

   /**
    * Shows the dialog
    * @param title Dialog title
    * @param message Message displayed in the dialog
    * @param messageType One of the tipos de mensaje:
    * <ul>
    * <li> JOptionPane.ERROR_MESSAGE
    * <li> JOptionPane.INFORMATION_MESSAGE
    * <li> JOptionPane.WARNING_MESSAGE
    * <li> JOptionPane.QUESTION_MESSAGE
    * <li> JOptionPane.PLAIN_MESSAGE
    * </ul>
    * @param options Button labels; the first one is the initial selection
    * @return Valor:
    * <ul>
    * <li> FIRST_OPTION
    * <li> SECOND_OPTION
    * <li> THIRD_OPTION
    * <li> FOURTH_OPTION
    * <li> OPTION_CLOSED -> The dialog was closed by the close button of the window or ESCAPE pressed,
    *      so no option was chosen.
    * </ul>
    */
   public int showDialog(String title, String message, int messageType, String[] options) {
      ImageIcon icon = null;

      // If the icon cannot be loaded it stays null, and JOptionPane then uses its default icon for
      // messageType.
      try {
         icon = new ImageIcon(getClass().getResource(StringTable.get(366088)));
      } catch (Exception e) { }

      Toolkit.getDefaultToolkit().beep();
      // Blocks until a button is pressed or the dialog is closed, and returns the index of the
      // chosen label. More than four labels give indexes past FOURTH_OPTION. options must be
      // non-empty, because its first entry is the initial selection.
      return JOptionPane.showOptionDialog(null, message, title, JOptionPane.CLOSED_OPTION,
                                          messageType, icon, options, options[0]);
   }

   /**
    * See showDialog().
    */
   public static int choose(String title, String message, int messageType, String[] options) {
      return new ChoiceDialog().showDialog(title, message, messageType, options);
   }

}
