/*
 * Measures the current Wi-Fi network's RSSI in a dialog, showing each reading on a line graph, a
 * dial meter and a text label, and collecting the readings as semicolon-separated rows for
 * sharing. show() builds the views, clears the log and starts a MeasureTask. The task's worker
 * loop reads the signal once per second and hands each value to onProgressUpdate on the UI thread,
 * which updates the graph series, the meter and the shared csvLog. Every dialog exit path calls
 * stopMeasuring(), which stops the loop.
 */
package app.diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.wifi.WifiInfoHelper
import com.jjoe64.graphview.GraphViewDataInterface
import com.jjoe64.graphview.GraphViewSeries
import com.jjoe64.graphview.LineGraphView
import com.quasarel.wifiinfo.MainActivity
import com.quasarel.wifiinfo.R
import com.quasarel.wifiinfo.gui.ArrayAdapterNetworks
import com.quasarel.wifiinfo.gui.SpeedMeter
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Shows a dialog that measures the RSSI of the current network once per second,
 * drawing it on a graph and a meter and keeping a CSV log that can be shared.
 */
class SpeedMeasurer (private val activity: MainActivity, private val currentColorTheme: String, private val networkHelper: WifiInfoHelper) {


    /**
     * Seed point at x -0.0, y -100; configureGraph replaces this series with a styled one holding
     * the same point, and the task appends to whichever series is current.
     */
    private var series = GraphViewSeries(arrayOf<GraphViewDataInterface>(com.jjoe64.graphview.GraphView.GraphViewData(-0.0, -100.0)))

    /**
     * Replaced on every show(), because a View can have only one parent and the old one may still
     * sit in the previous dialog's layout.
     */
    private var graphView = LineGraphView(activity, "")
    /**
     * Written by onProgressUpdate and read by the send button, so every access synchronizes on the
     * builder itself.
     */
    private val csvLog = StringBuilder()
    /**
     * Kept so stopMeasuring can reach the running task; show() creates a new one each time.
     */
    private var measureTask: MeasureTask? = null

    // RSSI signal strength limits in dBm, used for graph's minimum/maximum axis
    private val minRssi = -100.0
    private val maxRssi = -0.0

    // Maximum length of the CSV log kept in memory
    private val maxLogLength = 500_000


    inner class MeasureTask constructor(private val speedometerSignalFinder: SpeedMeter, private val textViewFindRssiDeviceData: TextView) :
            AsyncTask<String, Int, String>() {

        /**
         * Read by both the worker loop and onProgressUpdate, so an update posted just before
         * cancelling is still dropped.
         */
        private var cancelled = false
        private val sample = TickCounter()

        override fun doInBackground(vararg params: String): String {
            while (!cancelled) {
                if (networkHelper.isWifiOn) {
                    publishProgress(networkHelper.rssi)
                } else {
                    // Int.MAX_VALUE marks "Wi-Fi off"; onProgressUpdate checks it to show text
                    // instead of plotting a reading.
                    publishProgress(Int.MAX_VALUE)
                }
                // Paces the loop at one reading per second, which also makes the 60-point graph
                // window span about a minute.
                UiUtils.sleepQuietly(1000)
            }
            return ""
        }

        override fun onProgressUpdate(vararg values: Int?) {
            if (cancelled || values.isEmpty()) {
                return
            }
            // The worker only publishes non-null Ints, so the assertion cannot fail here.
            val currentRssi = values[0]!!
            sample.tick()
            // With Wi-Fi off, no graph point, meter change or log row is produced.
            if (currentRssi == Int.MAX_VALUE) {
                textViewFindRssiDeviceData.text = activity.getString(R.string.wifi_off)
            } else {
                textViewFindRssiDeviceData.text = activity.getString(R.string.current_network,
                        ArrayAdapterNetworks.getCustomName(activity, networkHelper.bssid, networkHelper.ssid),
                        networkHelper.bssid)
                // Uses the tick count as x and keeps at most 60 points, dropping the oldest,
                // without scrolling to the end.
                series.appendData(com.jjoe64.graphview.GraphView.GraphViewData(sample.count, currentRssi.toDouble()), false, 60)
                graphView.setTitle(activity.getString(R.string.rssi_measure_graph_title,
                        UiUtils.formatTimestamp(sample.lastTimestamp)))
                graphView.redrawAll()
                updateMeter(currentRssi.toFloat())
                synchronized(csvLog) {
                    // Once the log reaches 500,000 characters, further rows are dropped and
                    // earlier ones are kept.
                    if (csvLog.length < maxLogLength) {
                        // Row layout: raw millisecond timestamp, formatted time, SSID, BSSID,
                        // RSSI, ending in CRLF to match the header written in show().
                        csvLog.append(String.format(Locale.US, "%s;%s;%s;%s;%s\r\n", sample.lastTimestamp,
                                UiUtils.formatTimestamp(sample.lastTimestamp),
                                networkHelper.ssid, networkHelper.bssid, currentRssi))
                    }
                }
            }
        }

        private fun updateMeter(rssi: Float) {
            val currentSpeed = Math.abs(rssi)
            val maxDegree = speedometerSignalFinder.maxDegree
            // Maps the magnitude onto the dial; for example, if maxDegree were 240, -65 dBm gives
            // 240 / 100 * 65 = 156 degrees.
            val rssiDegree = (maxDegree.toFloat() / 100 * currentSpeed).roundToLong()

            // Readings whose magnitude exceeds the meter's configured maximum pin the needle at
            // maxDegree.
            if (currentSpeed > Math.abs(speedometerSignalFinder.routerMaxSpeed)) {
                speedometerSignalFinder.setCurrentSpeed(maxDegree.toFloat())
            } else {
                speedometerSignalFinder.setCurrentSpeed(rssiDegree.toFloat())
            }

            // Zero or negative values show as rounded dBm, so -64.6 becomes "-65 dBm"; positive
            // values show "N/A".
            if (rssi <= 0.0f) {
                speedometerSignalFinder.setTitle(String.format(Locale.US, "%s dBm", rssi.roundToInt()))
            } else {
                speedometerSignalFinder.setTitle(String.format(Locale.US, "N/A", rssi))
            }
            speedometerSignalFinder.setLatencyInt(currentSpeed)
            // Updating invisible views is useless
            if (speedometerSignalFinder.isShown) {
                speedometerSignalFinder.invalidate()
            }
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }
    }

    /**
     * Clears old series and builds a fresh styled one, fixing the y range to minY..maxY so the
     * axis stays put as readings vary.
     */
    private fun configureGraph(graph: LineGraphView, minY: Double, maxY: Double) {
        graph.removeAllSeries()
        // show passes the -100 and -0 dBm limits, so minY and maxY are the y bounds here.
        // This seed point matches the one in the field initialiser.
        val points = arrayOf<GraphViewDataInterface>(com.jjoe64.graphview.GraphView.GraphViewData(maxY, minY))
        val seriesStyle = GraphViewSeries.GraphViewSeriesStyle()
        seriesStyle.color = activity.getColor(R.color.colorGraphLine)
        seriesStyle.thickness = 4
        series = GraphViewSeries("", seriesStyle, points)
        graph.setMaxYOverFlowPerCent(1.1f)
        graph.setManualYMaxBound(maxY)
        graph.setManualYMinBound(minY)

        graph.setBackgroundColor(activity.getColor(R.color.colorGraphBackground))
        graph.setDrawBackground(true)
        // Grid and label colours are set to the background colour, so they do not stand out
        // against it.
        graph.graphViewStyle.setGridColor(activity.getColor(R.color.colorGraphBackground))
        graph.graphViewStyle.setHorizontalLabelsColor(activity.getColor(R.color.colorGraphBackground))
        graph.graphViewStyle.setVerticalLabelsColor(activity.getColor(R.color.colorGraphBackground))

        graph.addSeries(series)
        // x values get one decimal; y values are truncated to whole dBm, so -72.4 reads "-72 dBm".
        graph.setCustomLabelFormatter { x, isValueX ->
            if (isValueX) {
                String.format(Locale.US, "%.1f", x)
            } else {
                String.format(Locale.US, "%s dBm", x.toInt())
            }
        }

    }

    private fun styleMeter(meter: SpeedMeter) {
        meter.setTextColor(activity.resources.getString(R.color.fontNoForeground))
        meter.setFaceColor(activity.resources.getString(R.color.colorNoForeground))
        meter.setTextColor(activity.resources.getString(R.color.colorNoDial))
        // Sets -100 as the meter maximum; updateMeter compares readings against it by absolute
        // value.
        meter.setMaxSpeed(minRssi.toInt())
        meter.setMeasureUnitPostfix("dBm")
        meter.setMeasureUnitType("")
        meter.initAllPaints()
    }

    /**
     * Creates and shows the RSSI measuring dialog.
     */
    fun show() {
        // Skips showing a dialog on an activity that is closing.
        if (activity.isFinishing) {
            return
        }
        // Stops any earlier task first, so two loops never feed the same series and log.
        stopMeasuring()
        graphView = LineGraphView(activity, "")
        val parentContainer = activity.findViewById<View>(android.R.id.content) as ViewGroup
        // The content view supplies layout params, but attachToRoot is false because the dialog
        // hosts the view.
        val rssiView = LayoutInflater.from(activity).inflate(R.layout.rssi_measure, parentContainer, false)
        val graphContainer = rssiView.findViewById<LinearLayout>(R.id.rssi_measure_graph_layout)
        graphContainer.addView(graphView)
        if (currentColorTheme.contains("dark")) {
            MainActivity.applyDarkTheme(rssiView as ViewGroup, activity)
        }
        if (currentColorTheme.contains("flat")) {
            MainActivity.applyDarkTheme(rssiView as ViewGroup?, activity)
        }
        val dialogBuilder = UiUtils.createAlertDialogBuilder(activity, currentColorTheme)
        dialogBuilder.setView(rssiView)
        configureGraph(graphView, minRssi, maxRssi)
        val speedMeter = rssiView.findViewById<SpeedMeter>(R.id.rssiSpeedometerView)
        styleMeter(speedMeter)

        dialogBuilder.setTitle(activity.getString(R.string.rssi_meter_view_title))
        dialogBuilder.setPositiveButton(activity.getString(R.string.close)) { dialog, _ ->
            stopMeasuring()
            dialog.dismiss()
        }

        // Stops measuring before copying the log under its lock, so the shared text matches what
        // has been collected.
        dialogBuilder.setNeutralButton(activity.getString(R.string.send_results)) { dialog, _ ->
            stopMeasuring()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            synchronized(csvLog) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, csvLog.toString())
            }
            sendIntent.type = "text/plain"
            try {
                activity.startActivity(sendIntent)
            } catch (e: ActivityNotFoundException) {
                // Without a share target, only a toast is shown, and the dialog still closes
                // below.
                Toast.makeText(activity, "No app to handle", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        // Back-press or an outside tap also stops the loop, not just the buttons.
        dialogBuilder.setOnCancelListener { stopMeasuring() }

        val currentNetworkName = rssiView.findViewById<TextView>(R.id.current_network)
        currentNetworkName.text = activity.getString(R.string.current_network,
                ArrayAdapterNetworks.getCustomName(activity, networkHelper.bssid, networkHelper.ssid),
                networkHelper.bssid)

        val dialog = dialogBuilder.create()
        dialog.show()

        // Each session's log starts with a fresh header row and is reset before the new task can
        // append.
        synchronized(csvLog) {
            csvLog.clear()
            csvLog.append(String.format(Locale.US, "%s;%s;%s;%s;%s\r\n", "Timestamp in ms", "Date/Time",
                    "SSID", "BSSID", "RSSI (dBm)"))
        }

        // Started last, after the views and log are ready, on the thread pool executor so it does
        // not queue behind other AsyncTasks.
        measureTask = MeasureTask(speedMeter,
                currentNetworkName)
        measureTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Cancels measuring.
     */
    fun stopMeasuring() {
        // Does nothing if no task has been started; otherwise it sets the flag that ends the loop
        // and cancels the AsyncTask.
        if (measureTask != null) {
            measureTask!!.setCancelled(true)
            // cancel(true) also interrupts the worker thread
            measureTask!!.cancel(true)
        }
    }

}
