/*
 * Neutral button handler of the edit dialog: it reloads the stored hosts from preferences, removes
 * every entry matching the edited host and writes the list back.
 */
package com.quasarel.wifiinfo.gui;

import android.content.DialogInterface;

import java.util.ArrayList;

class DeleteHostListener implements DialogInterface.OnClickListener{

        final EditHostClickListener editListener;

        DeleteHostListener(EditHostClickListener editHostClickListener) {
            this.editListener = editHostClickListener;
        }

        public void onClick(DialogInterface dialog, int which) {
            ArrayList hosts = ArrayAdapterConnectedDevices.loadHosts(ArrayAdapterConnectedDevices.getActivity(editListener.adapter));
            ArrayAdapterConnectedDevices.accessRemoveHost(editListener.adapter, hosts, editListener.host);
        }
    }
