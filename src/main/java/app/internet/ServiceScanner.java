/*
 * Drives a scan from an Android activity. startScan launches an AsyncTask with three steps. Its
 * pre-step fills eight default services and prepares the list, button and progress bar. Its
 * background step looks up the public address and runs ScanExecutor over those services, and its
 * post-step re-enables the button. Worker threads never touch views: every StatusUpdate goes
 * through ScanListener into publishProgress, so handleUpdates applies it on the UI thread. The
 * displayed list starts empty and gains each service when its first update arrives.
 */
package app.internet;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;
import com.quasarel.wifiinfo.gui.TextProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ServiceScanner {

    private final MainActivity activity;
    private final String colorTheme;

    public ServiceScanner(MainActivity activity, String currentColorTheme) {
        this.activity = activity;
        this.colorTheme = currentColorTheme;
    }

    public final void startScan() {
        // A fresh ScanTask is made per call because an AsyncTask instance can execute only once;
        // each one also builds its own executor and adapter.
        new ScanTask().execute();
    }

    private final class ScanTask extends AsyncTask<String, StatusUpdate, String> {

        /**
         * Backs the adapter and is changed only inside handleUpdates, which locks it while
         * iterating.
         */
        private List services = Collections.synchronizedList(new ArrayList());
        private final ServiceArrayAdapter adapter;
        /**
         * Filled in onPreExecute, then probed in the background and used as the progress maximum.
         */
        private ArrayList defaultServices;
        private final TextProgressBar progressBar;
        private final Button scanButton;
        private final TextView hostLabel;
        private final TextView ipLabel;

        private ScanExecutor executor;
        private final ScanListener listener;

        public ScanTask() {
            // The adapter wraps the same services list, so notifyDataSetChanged shows additions
            // made in handleUpdates.
            this.adapter = new ServiceArrayAdapter(ServiceScanner.this.activity, R.layout.service_row, this.services, ServiceScanner.this.colorTheme);
            this.defaultServices = new ArrayList();
            this.progressBar = (TextProgressBar)ServiceScanner.this.activity.findViewById(R.id.internet_progress);
            this.scanButton = (Button)ServiceScanner.this.activity.findViewById(R.id.button_wifi_glossary);
            this.hostLabel = (TextView)ServiceScanner.this.activity.findViewById(R.id.public_host_label);
            this.ipLabel = (TextView)ServiceScanner.this.activity.findViewById(R.id.public_ip_label);
            this.listener = new ScanListener();
            this.executor = new ScanExecutor(this.listener);
        }

        protected String scan(String... params) {
            // The first update carries the public info with an empty-URL service, so handleUpdates
            // changes only the labels. The lookup blocks on the network before any probe starts.
            this.publishProgress(new StatusUpdate[]{new StatusUpdate(PublicIpLookup.lookupPublicInfo(), new Service("", null, 2, null), false, 4, null)});
            // Returns only after the pool ends or its wait expires and the finished update has
            // been published.
            this.executor.scanServices(this.defaultServices);
            return "";
        }

        protected void onScanFinished(String result) {
            this.scanButton.setEnabled(true);
            this.scanButton.setTextColor(ContextCompat.getColor(ServiceScanner.this.activity, R.color.colorButtonTextEnabled));
        }

        protected void handleUpdates(final StatusUpdate... statusUpdates) {
            // Only the first element is used; every publish in this class sends exactly one
            // update.
            StatusUpdate update = statusUpdates[0];
            Service service = update.getService();
            // Per-service and final updates carry an empty IP, so they leave the labels alone; a
            // failed lookup also leaves them unchanged.
            if (update.getInfo().getPublicIp().length() > 0) {
                String label = ServiceScanner.this.activity.getString(R.string.public_ip_prefix);
                String text = String.format("%s %s", label, update.getInfo().getPublicIp());
                this.ipLabel.setText(text);
                label = ServiceScanner.this.activity.getString(R.string.public_host_prefix);
                text = String.format("%s %s", label, update.getInfo().getPublicHostname());
                this.hostLabel.setText(text);
            }

            // An empty URL marks updates, such as the public info or the final one, that describe
            // no service.
            if (service.getUrl().length() > 0) {
                synchronized(this.services) {
                    boolean found = false;
                    Iterator iterator = this.services.iterator();

                    // update the already listed service, otherwise add it
                    while(iterator.hasNext()) {
                        Service current = (Service) iterator.next();
                        // ProbeTask sends its own Service instance, so the first update adds that
                        // object and later ones usually match it. The copy then re-assigns the
                        // same values; details and log are not copied.
                        if (current.getUrl().equals(service.getUrl())) {
                            found = true;
                            current.setPingMs(service.getPingMs());
                            current.setDone(service.isDone());
                            current.setHttpMs(service.getHttpMs());
                            break;
                        }
                    }

                    if (!found) {
                        this.services.add(service);
                    }

                    this.adapter.notifyDataSetChanged();
                    if (service.isDone()) {
                        // For example, with eight services and index 3, the bar is set to 3 and
                        // the text is formatted with 3 and 8.
                        this.progressBar.setProgress((int) service.getIndex());
                        this.progressBar.setText(ServiceScanner.this.activity.getString(R.string.service_progress, service.getIndex(), this.defaultServices.size()));
                    }
                }
            }

            if (update.isFinished()) {
                // Forces the bar to full, such as 8 of 8, even when some probes were cut off by
                // the shutdown timeout.
                this.progressBar.setProgress(this.defaultServices.size());
                this.progressBar.setText(ServiceScanner.this.activity.getString(R.string.service_progress, this.defaultServices.size(), this.defaultServices.size()));
            }

        }

        @Override
        public String doInBackground(String... params) {
            // Runs on the AsyncTask's background thread, so the blocking lookup and scan stay off
            // the UI thread.
            return scan(params);
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread after scan returns, restoring the button disabled in
            // onPreExecute.
            onScanFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Added on the UI thread before the background step starts, so the list is complete
            // before scanServices iterates it.
            this.defaultServices.add(new Service("www.google.com", "G"));
            this.defaultServices.add(new Service("www.facebook.com", "F"));
            this.defaultServices.add(new Service("www.twitter.com", "T"));
            this.defaultServices.add(new Service("www.instagram.com", "I"));
            this.defaultServices.add(new Service("www.youtube.com", "Y"));
            this.defaultServices.add(new Service("www.wikipedia.org", "W"));
            this.defaultServices.add(new Service("www.amazon.com", "A"));
            this.defaultServices.add(new Service("www.tiktok.com", "T"));
            ListView listView = (ListView)ServiceScanner.this.activity.findViewById(R.id.internet_list);
            listView.setAdapter(this.adapter);
            this.scanButton.setEnabled(false);
            this.scanButton.setTextColor(ContextCompat.getColor(ServiceScanner.this.activity, R.color.colorButtonTextDisabled));
            // With the maximum equal to the service count, a service's index can be used directly
            // as the progress value.
            this.progressBar.setMax(this.defaultServices.size());
            this.progressBar.setProgress(0);
            this.progressBar.setText(ServiceScanner.this.activity.getString(R.string.service_pending));
        }

        @Override
        public void onProgressUpdate(StatusUpdate... statusUpdates) {
            handleUpdates(statusUpdates);
        }

        /**
         * Called from pool threads and the background thread; both callbacks only forward to
         * publishProgress, which hands delivery to the UI thread.
         */
        public final class ScanListener implements ServiceListener {
            @Override
            public void onServiceStatus(StatusUpdate statusUpdate) {
                ScanTask.this.publishProgress(new StatusUpdate[]{statusUpdate});
            }

            @Override
            public void onServiceComplete(StatusUpdate statusUpdate) {
                ScanTask.this.publishProgress(new StatusUpdate[]{statusUpdate});
            }
        }
    }
}
