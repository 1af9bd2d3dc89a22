/*
 * Negative button handler of the edit dialog; it does nothing, so AlertDialog's own dismissal on a
 * button press is the only effect.
 */
package com.quasarel.wifiinfo.gui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{

        final EditHostClickListener editListener;

        CancelClickListener(EditHostClickListener editHostClickListener) {
            this.editListener = editHostClickListener;
        }

        public void onClick(DialogInterface dialog, int which) {

        }
    }
