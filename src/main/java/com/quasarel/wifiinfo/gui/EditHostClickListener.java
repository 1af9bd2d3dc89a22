/*
 * Opens the edit dialog for one host row. onClick builds an AlertDialog from dialog_add_host,
 * themes it and fills the comment field with the host's note. For hosts with max priority it also
 * preselects the radio button of the stored status. The OK, Delete and Cancel buttons get
 * SaveHostListener, DeleteHostListener and CancelClickListener, which reach back through this
 * listener's host and adapter fields. Outside the pro version the dialog opens with OK and Delete
 * disabled, so it can only be read and cancelled.
 */
package com.quasarel.wifiinfo.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;

import app.diagnostics.DeviceEntry;

class EditHostClickListener implements View.OnClickListener {
    /**
     * The row's host as bound by getView; the save and delete listeners use its address and MAC to
     * find the stored entry.
     */
    final DeviceEntry host;
    final ArrayAdapterConnectedDevices adapter;

    EditHostClickListener (ArrayAdapterConnectedDevices adapter, DeviceEntry host) {
        this.adapter = adapter;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
            AlertDialog.Builder editDeviceDialog;
            // The builder gets the DarkDialogTheme style whenever isDarkTheme holds. The inflated
            // view below is restyled only for the exact names "dark" and "flat".
            if (MainActivity.isDarkTheme(ArrayAdapterConnectedDevices.getThemeName(adapter))) {
                editDeviceDialog =
                        new AlertDialog.Builder(ArrayAdapterConnectedDevices.getActivity(adapter), R.style.DarkDialogTheme);
            } else {
                editDeviceDialog = new AlertDialog.Builder(ArrayAdapterConnectedDevices.getActivity(adapter));
            }
            editDeviceDialog.setTitle(ArrayAdapterConnectedDevices.getActivity(adapter).getResources().getString(R.string.confirm_editing));
            LayoutInflater inflater = ArrayAdapterConnectedDevices.getActivity(adapter).getLayoutInflater();
            // Inflated without a parent because AlertDialog attaches the view itself through
            // setView.
            View dialogView = inflater.inflate(R.layout.dialog_add_host, null);

            if (ArrayAdapterConnectedDevices.getThemeName(adapter).equals("dark")) {
                MainActivity.applyDarkTheme((ViewGroup)dialogView, ArrayAdapterConnectedDevices.getActivity(adapter));
            } else if (ArrayAdapterConnectedDevices.getThemeName(adapter).equals("flat")) {
                MainActivity.applyLightTheme((ViewGroup)dialogView, ArrayAdapterConnectedDevices.getActivity(adapter));
            }

            editDeviceDialog.setView(dialogView);

            final EditText label = (EditText)dialogView.findViewById(R.id.edittext_host_comment);
            label.setText(host.getNote());
            TextView proVersion = (TextView) dialogView.findViewById(R.id.pro_version_message);
            // The pro message shows only when the device runs Android 13 or later and the pro
            // version is active.
            if (MainActivity.isAndroid13OrLater() && MainActivity.isProVersion()) {
                proVersion.setVisibility(View.VISIBLE);
                proVersion.setTextColor(ContextCompat.getColor(ArrayAdapterConnectedDevices.getActivity(adapter), R.color.colorOceanGreen));
            } else {
                proVersion.setVisibility(View.GONE);
            }

            // Variable names follow the status each button is checked for and saved as, not the
            // layout ids; for example radioStatus3 is radio_r1 and radioStatus9 is radio_r3. This
            // list must stay in step with the switch below and with the checks in
            // SaveHostListener.
            final RadioButton radioStatus3 = (RadioButton) dialogView.findViewById(R.id.radio_r1);
            final RadioButton radioStatus0 = (RadioButton) dialogView.findViewById(R.id.radio_r0);
            final RadioButton radioStatus1 = (RadioButton) dialogView.findViewById(R.id.radio_r2);
            final RadioButton radioStatus5 = (RadioButton) dialogView.findViewById(R.id.radio_r5);
            final RadioButton radioStatus2 = (RadioButton) dialogView.findViewById(R.id.radio_r6);
            final RadioButton radioStatus7 = (RadioButton) dialogView.findViewById(R.id.radio_r4);
            final RadioButton radioStatus8 = (RadioButton) dialogView.findViewById(R.id.radio_r13);
            final RadioButton radioStatus9 = (RadioButton) dialogView.findViewById(R.id.radio_r3);
            final RadioButton radioStatus13 = (RadioButton) dialogView.findViewById(R.id.radio_r11);
            final RadioButton radioStatus15 = (RadioButton) dialogView.findViewById(R.id.radio_r17);
            final RadioButton radioStatus16 = (RadioButton) dialogView.findViewById(R.id.radio_r14);
            final RadioButton radioStatus17 = (RadioButton) dialogView.findViewById(R.id.radio_r15);
            final RadioButton radioStatus18 = (RadioButton) dialogView.findViewById(R.id.radio_r21);
            final RadioButton radioStatus19 = (RadioButton) dialogView.findViewById(R.id.radio_r18);
            final RadioButton radioStatus20 = (RadioButton) dialogView.findViewById(R.id.radio_r20);
            final RadioButton radioStatus21 = (RadioButton) dialogView.findViewById(R.id.radio_r7);
            final RadioButton radioStatus22 = (RadioButton) dialogView.findViewById(R.id.radio_r13_2);
            final RadioButton radioStatus14 = (RadioButton) dialogView.findViewById(R.id.radio_r8);
            final RadioButton radioStatus23 = (RadioButton) dialogView.findViewById(R.id.radio_r16);
            final RadioButton radioStatus24 = (RadioButton) dialogView.findViewById(R.id.radio_r24);


            // Only max-priority hosts, which convertToHosts marks for entries loaded from
            // preferences, get a preselected button. For other hosts nothing is checked, and
            // saving without a choice stores status 6.
            if (host.isPriorityMax()) {
                int status = host.getStatus();
                switch (status) {
                    case 1:
                        radioStatus1.setChecked(true);break;
                    case 2:
                        radioStatus2.setChecked(true); break;
                    case 3:
                        radioStatus3.setChecked(true); break;
                    case 5:
                        radioStatus5.setChecked(true);break;
                    case 7:
                        radioStatus7.setChecked(true); break;
                    case 8:
                        radioStatus8.setChecked(true);break;
                    case 9:
                        radioStatus9.setChecked(true);break;
                    case 11:
                        radioStatus3.setChecked(true);break;
                    case 13:
                        radioStatus13.setChecked(true);break;
                    case 14:
                        radioStatus14.setChecked(true);break;
                    case 15:
                        radioStatus15.setChecked(true);break;
                    case 16:
                        radioStatus16.setChecked(true);break;
                    case 17:
                        radioStatus17.setChecked(true);break;
                    case 18:
                        radioStatus18.setChecked(true);break;
                    case 19:
                        radioStatus19.setChecked(true);break;
                    case 20:
                        radioStatus20.setChecked(true);break;
                    case 21:
                        radioStatus21.setChecked(true);break;
                    case 22:
                        radioStatus22.setChecked(true);break;
                    case 23:
                        radioStatus23.setChecked(true);break;
                    case 24:
                        radioStatus24.setChecked(true);break;
                    // Status 0, and any value without its own case, checks radioStatus0. That
                    // button is not passed to SaveHostListener, so saving while it is still
                    // checked stores status 6.
                    default:
                        radioStatus0.setChecked(true);break;
                }
            }

            TextView helpText = (TextView)dialogView.findViewById(R.id.textViewHelpNewHost);

            // The help text switches between the finish string and the short-version help string
            // depending on pro status.
            if (MainActivity.isProVersion()) {
                helpText.setText(ArrayAdapterConnectedDevices.getActivity(adapter).getString(R.string.finish));
            } else {
                helpText.setText(ArrayAdapterConnectedDevices.getActivity(adapter).getString(R.string.shortversion_help));
            }
            // SaveHostListener receives the comment field and every status button except
            // radioStatus0, and the argument order here must match its constructor.
            editDeviceDialog.setPositiveButton(ArrayAdapterConnectedDevices.getActivity(adapter).getString(R.string.ok), new SaveHostListener(this, label, radioStatus3, radioStatus1, radioStatus5, radioStatus2, radioStatus7, radioStatus8, radioStatus9, radioStatus13, radioStatus15, radioStatus16, radioStatus17, radioStatus18, radioStatus19, radioStatus20, radioStatus21, radioStatus22, radioStatus14, radioStatus23, radioStatus24));
            editDeviceDialog.setNeutralButton(ArrayAdapterConnectedDevices.getActivity(adapter).getString(R.string.delete), new DeleteHostListener(this));
            editDeviceDialog.setNegativeButton(ArrayAdapterConnectedDevices.getActivity(adapter).getString(R.string.cancel), new CancelClickListener(this));

            // AlertDialog creates its buttons only when shown, and getButton needs them, so the
            // buttons are disabled after show rather than on the builder.
            Dialog editDeviceDialogDisplay = editDeviceDialog.show();
            if (!MainActivity.isProVersion()) {
                ((AlertDialog)editDeviceDialogDisplay).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                ((AlertDialog)editDeviceDialogDisplay).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);

            }
    }
}
