/*
 * Hides the given registration dialog when any action event arrives, without disposing it, so the
 * dialog can be shown again.
 */
package com.bridalix.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideDialogListener implements ActionListener {
    final RegistrationDialog        dialog;

    HideDialogListener(RegistrationDialog dialog) {
        this.dialog=dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        dialog.setVisible(false);
    }
}
