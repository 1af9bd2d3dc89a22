/*
 * Positive button handler of the edit dialog; it writes the user's comment and chosen status back
 * to preferences. It reloads the stored hosts, builds a fresh DeviceEntry that carries the edited
 * host's MAC and address, merges it with addOrUpdateHost, and saves the whole list. The radio
 * buttons are held only so the handler can read which one is checked when OK is pressed.
 */
package com.quasarel.wifiinfo.gui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;

import app.diagnostics.DeviceEntry;

class SaveHostListener implements DialogInterface.OnClickListener {

    final EditHostClickListener editListener;
    final EditText label;
    final RadioButton radioStatus3;
    final RadioButton radioStatus1;
    final RadioButton radioStatus5;
    final RadioButton radioStatus2;
    final RadioButton radioStatus7;
    final RadioButton radioStatus8;
    final RadioButton radioStatus9;
    final RadioButton radioStatus13;
    final RadioButton radioStatus15;
    final RadioButton radioStatus16;
    final RadioButton radioStatus17;
    final RadioButton radioStatus18;
    final RadioButton radioStatus19;
    final RadioButton radioStatus20;
    final RadioButton radioStatus21;
    final RadioButton radioStatus22;
    final RadioButton radioStatus14;
    final RadioButton radioStatus23;
    final RadioButton radioStatus24;


    SaveHostListener(EditHostClickListener editHostClickListener, EditText label, RadioButton radioStatus3, RadioButton radioStatus1, RadioButton radioStatus5, RadioButton radioStatus2, RadioButton radioStatus7, RadioButton radioStatus8, RadioButton radioStatus9, RadioButton radioStatus13, RadioButton radioStatus15, RadioButton radioStatus16, RadioButton radioStatus17, RadioButton radioStatus18, RadioButton radioStatus19, RadioButton radioStatus20, RadioButton radioStatus21, RadioButton radioStatus22, RadioButton radioStatus14, RadioButton radioStatus23, RadioButton radioStatus24) {
        this.editListener = editHostClickListener;
        this.label = label;
        this.radioStatus3 = radioStatus3;
        this.radioStatus1 = radioStatus1;
        this.radioStatus5 = radioStatus5;
        this.radioStatus2 = radioStatus2;
        this.radioStatus7 = radioStatus7;
        this.radioStatus8 = radioStatus8;
        this.radioStatus9 = radioStatus9;
        this.radioStatus13 = radioStatus13;
        this.radioStatus15 = radioStatus15;
        this.radioStatus16 = radioStatus16;
        this.radioStatus17 = radioStatus17;
        this.radioStatus18 = radioStatus18;
        this.radioStatus19 = radioStatus19;
        this.radioStatus20 = radioStatus20;
        this.radioStatus21 = radioStatus21;
        this.radioStatus22 = radioStatus22;
        this.radioStatus14 = radioStatus14;
        this.radioStatus23 = radioStatus23;
        this.radioStatus24 = radioStatus24;
    }

    public void onClick(DialogInterface dialog, int which) {
        ArrayList hosts = ArrayAdapterConnectedDevices.loadHosts(ArrayAdapterConnectedDevices.getActivity(editListener.adapter));
        String comment = label.getText().toString();
        // A new entry is built instead of editing the row's host, so the displayed DeviceEntry is
        // not changed here. The old note goes into the tag, which survives only when the entry is
        // appended, since a match copies just note and status.
        DeviceEntry item = new DeviceEntry();
        item.setMac(editListener.host.getMac());
        item.setNote(comment);
        item.setTag(editListener.host.getNote());
        item.setAddress(editListener.host.getAddress());

        // The first checked button in this chain decides the status, so the order matters only if
        // more than one is checked. When none of these is checked, which includes the case where
        // only radioStatus0 is, the status is 6. Example: with radioStatus13 checked the status is
        // 13.
        item.setStatus(
                radioStatus3.isChecked() ? 3 :
                radioStatus1.isChecked() ? 1 :
                radioStatus5.isChecked() ? 5 :
                radioStatus2.isChecked() ? 2:
                radioStatus7.isChecked() ? 7 :
                radioStatus8.isChecked() ? 8 :
                radioStatus9.isChecked() ? 9 :
                radioStatus13.isChecked() ? 13 :
                radioStatus15.isChecked() ? 15 :
                radioStatus16.isChecked() ? 16 :
                radioStatus17.isChecked() ? 17 :
                radioStatus18.isChecked() ? 18 :
                radioStatus19.isChecked() ? 19 :
                radioStatus20.isChecked() ? 20 :
                radioStatus21.isChecked() ? 21 :
                radioStatus22.isChecked() ? 22 :
                radioStatus14.isChecked() ? 14 :
                radioStatus23.isChecked() ? 23 :
                radioStatus24.isChecked() ? 24 : 6
        );

        // addOrUpdateHost changes the loaded list in place, and the save then writes it in
        // whichever storage format hasNewPrefs selects.
        ArrayAdapterConnectedDevices.accessAddOrUpdateHost(editListener.adapter, hosts, item);
        ArrayAdapterConnectedDevices.accessSaveHosts(editListener.adapter, hosts);
    }
}
