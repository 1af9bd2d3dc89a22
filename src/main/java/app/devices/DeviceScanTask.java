/*
 * Pings one device off the UI thread and shows the ping output in an alert dialog. onPreExecute
 * shows an indeterminate progress dialog whose Cancel button cancels the task, doInBackground runs
 * the ping, and onPostExecute dismisses the progress dialog and shows the result. Both dialogs use
 * the dark style when the stored theme name is dark.
 */
package app.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.diagnostics.DeviceEntry;

import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;
import com.quasarel.wifiinfo.gui.NetworkMonitorTask;

import java.io.IOException;

public class DeviceScanTask extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog;
    private DeviceEntry device;
    private String colorTheme;
    private Activity activity;

    public DeviceScanTask(DeviceEntry device, String colorTheme, Activity activity) {
        this.device = device;
        this.colorTheme = colorTheme;
        this.activity = activity;
    }


    @Override
    protected String doInBackground(String... params) {

        try {
            // Sends three pings to the device address; an IO or interrupt failure falls through to
            // an empty result string.
            return NetworkMonitorTask
                    .ping(device.getAddress(), 3, true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        // When the activity is closing, no result dialog is built and the progress dialog is left
        // as it is.
        if(activity.isFinishing()) {
            return;
        }

        // isShowing keeps this from dismissing a dialog that has already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder builder;
        if(MainActivity.isDarkTheme(colorTheme)) {
            builder = new AlertDialog.Builder(activity, R.style.Theme_Dark_Alert_Dialog);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setTitle(activity.getString(R.string.device_result));
        builder.setMessage(result);
        builder.setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(MainActivity.isDarkTheme(colorTheme)) {
            progressDialog = new ProgressDialog(activity, R.style.Theme_Dark_Alert_Dialog);
        } else {
            progressDialog = new ProgressDialog(activity);
        }

        progressDialog.setMessage(activity.getString(R.string.scan_in_progress));
        // With cancelable set to false, the back key cannot close the dialog, so the Cancel button
        // is the way to stop the scan.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) interrupts the background thread, and a cancelled AsyncTask calls
                // onCancelled instead of onPostExecute, so no result dialog appears.
                DeviceScanTask.this.cancel(true);
            }
        });
        progressDialog.show();
    }
}
