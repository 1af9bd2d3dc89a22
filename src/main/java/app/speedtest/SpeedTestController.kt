package app.speedtest

import android.graphics.Color
import android.os.AsyncTask
import android.system.ErrnoException
import android.system.OsConstants
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import app.wifi.WifiInfoHelper
import com.jjoe64.graphview.GraphViewSeries
import com.jjoe64.graphview.LineGraphView
import com.quasarel.wifiinfo.MainActivity
import com.quasarel.wifiinfo.R
import com.quasarel.wifiinfo.gui.SpeedMeter
import com.quasarel.wifiinfo.gui.TextProgressBar
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.EmptyStackException
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

@Suppress("DEPRECATION")
class SpeedTestController(
    private val activity: MainActivity,
    private val colorTheme: String,
    private val networkHelper: WifiInfoHelper,
    private val spinnerEnabled: Boolean,
    private val latencyMeter: SpeedMeter
) {

    private val graphView: LineGraphView = LineGraphView(activity, "")
    private val speedMeter: SpeedMeter = activity.findViewById(R.id.speedometerView)
    private val progressBar: TextProgressBar = activity.findViewById(R.id.progressBar)
    private val spinner: Spinner = activity.findViewById(R.id.testDurationSpinner)
    private val toggleButton: ToggleButton = activity.findViewById(R.id.toggle_connect)
    private val speedLabel: TextView = activity.findViewById(R.id.speedLabel)

    private var defaultInterval = 150
    private var historySeconds = 40
    /**
     * This runs during property initialisation, so defaultInterval and historySeconds must stay
     * declared above it. With the defaults, 40 * ceil(1000 / 150) = 40 * 7 = 280.
     */
    private var maxDataPoints = computeMaxDataPoints(historySeconds, defaultInterval)
    private lateinit var currentSpeedSeries: GraphViewSeries
    private lateinit var avgSpeedSeries: GraphViewSeries
    private var port = 65534
    private var packetSize = 65000
    private var serverAddress = ""
    @Volatile
    private var cancelled = false
    private var testDurationMs: Int = 10000

    init {
        setup()
    }

    class UdpProbe(
        val socket: DatagramSocket,
        val packet: DatagramPacket,
        val size: Long
    )

    class SpeedSample(
        val avgSpeed: Float,
        val currentSpeed: Float,
        val elapsedSeconds: Float,
        val totalBytes: Long,
        val elapsedMillis: Long
    )

    private inner class SpeedTestTask : AsyncTask<String, SpeedSample, String>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String): String {
            return runSpeedTest(*params)
        }

        override fun onProgressUpdate(vararg progress: SpeedSample) {
            handleProgress(*progress)
        }

        override fun onPostExecute(result: String) {
            showResult(result)
        }

        private fun runSpeedTest(vararg params: String): String {
            // A negative latency aborts before any socket is opened. An empty return string means
            // success, and showResult relies on that.
            if (latencyMeter.latencyInt < 0f) {
                return activity.getString(R.string.errorMessageCannotConnect)
            }

            return try {
                val probe = createUdpProbe()
                probe.socket.use { sendLoop(probe) }
                ""
            } catch (e: IOException) {
                e.printStackTrace()
                e.message.toString()
            }
        }

        private fun createUdpProbe(): UdpProbe {
            val inetAddress = InetAddress.getByName(serverAddress)
            // Connecting the socket lets a later send report a refused connection as an
            // ErrnoException cause. The 3000 ms timeout only limits receives, and the loop never
            // receives.
            val socket = DatagramSocket().apply {
                receiveBufferSize = 256 * 1024
                sendBufferSize = 256 * 1024
                soTimeout = 3000
                connect(InetSocketAddress(inetAddress, this@SpeedTestController.port))
            }
            val buffer = createPayload(packetSize)
            val packet = DatagramPacket(buffer, buffer.size, inetAddress, port)
            return UdpProbe(socket, packet, buffer.size.toLong())
        }

        private fun sendLoop(probe: UdpProbe) {
            val startTime = System.nanoTime()
            var lastProgressTime = startTime
            var totalBytes = 0L
            var lastBytes = 0L
            while (!this@SpeedTestController.isCancelled()) {
                try {
                    probe.socket.send(probe.packet)
                } catch (e: IOException) {
                    // Only errno failures other than a refused connection end the test.
                    val cause = e.cause
                    if (cause is ErrnoException && cause.errno != OsConstants.ECONNREFUSED) {
                        throw IOException("Error: Connection lost")
                    }
                }

                totalBytes += probe.size
                val now = System.nanoTime()
                // Bytes are counted even when the send above failed with a refused connection, so
                // totals reflect packets attempted rather than packets delivered.
                val elapsedMs = nanosToMillis(now - startTime)
                val intervalMs = nanosToMillis(now - lastProgressTime)
                // A sample is published once more than defaultInterval ms have passed, and always
                // at the end. By then elapsedMs is at least intervalMs, which is over 150 ms or
                // the full duration, so neither division below is by zero.
                if (intervalMs > defaultInterval || elapsedMs >= testDurationMs) {
                    val intervalBytes = if (lastBytes == 0L) totalBytes else totalBytes - lastBytes
                    val elapsedSeconds = elapsedMs / 1000f
                    // The rate is rounded to one decimal through text, with Locale.US so that
                    // toFloat can parse the dot. For example, 10 packets of 65000 bytes in 160 ms
                    // give 650000 * 8 / 0.16 / 1e6 = 32.5 Mbps.
                    val currentMbps = String.format(
                        Locale.US, "%.1f",
                        (intervalBytes * 8) / (intervalMs / 1000f) / 1000f / 1000f
                    ).toFloat()
                    val avgMbps = String.format(
                        Locale.US, "%.1f",
                        (totalBytes * 8) / elapsedSeconds / 1000f / 1000f
                    )
                    publishProgress(
                        SpeedSample(
                            avgSpeed = avgMbps.toFloat(),
                            currentSpeed = currentMbps,
                            elapsedSeconds = elapsedSeconds,
                            totalBytes = totalBytes,
                            elapsedMillis = elapsedMs
                        )
                    )
                    lastProgressTime = now
                    lastBytes = totalBytes
                }

                if (elapsedMs >= testDurationMs) {
                    break
                }
            }
        }

        private fun showResult(result: String) {
            // Skips the toast and button reset once the activity is closing.
            if (activity.isFinishing) {
                return
            }

            val text = if (result.isNotEmpty()) {
                result
            } else {
                activity.getString(R.string.speedtestFinishedText)
            }

            if (result.isEmpty()) {
                // The meter scale only grows, and only after a run that finished uncancelled
                // without an error.
                if (!this@SpeedTestController.isCancelled() && speedMeter.avgSpeed > speedMeter.routerMaxSpeed) {
                    speedMeter.setMaxSpeed(speedMeter.avgSpeed.roundToInt())
                }
            }

            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            toggleButton.isChecked = false
        }

        private fun handleProgress(vararg progress: SpeedSample) {
            if (progress.isNotEmpty()) {
                val sample = progress[0]
                // The average speed, not the per-interval speed, drives the meter and its title.
                // Only the first sample of a batch is used.
                val avgSpeed = sample.avgSpeed // avg speed

                updateSpeedMeter(avgSpeed)
                addSpeedPoints(avgSpeed, sample.currentSpeed, sample.elapsedSeconds)
                updateProgress(sample.elapsedMillis, sample.totalBytes)
            }
        }
    }

    private fun configureLabelFormatter() {
        this.graphView.setCustomLabelFormatter { value, isValueX ->
            if (isValueX) {
                String.format(Locale.US, "%.1f s", value)
            } else {
                formatMbps(value.toFloat())
            }
        }
    }

    private fun setGraphScalable(graphView: LineGraphView, isScalable: Boolean) {
        graphView.setScalable(isScalable)
    }

    private fun setupSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            activity, R.array.testDurationItems, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(R.layout.testduration_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.isEnabled = spinnerEnabled
        // When enabled, the spinner starts at position 1 (10 s). When disabled, it is fixed at
        // position 0 (5 s).
        spinner.setSelection(if (spinnerEnabled) 1 else 0)
    }

    private fun updateMaxSpeed() {
        val linkSpeed = networkHelper.effectiveBandwidth
        // Only raises the scale. A lower link speed never shrinks it.
        if (linkSpeed > speedMeter.routerMaxSpeed) {
            speedMeter.setMaxSpeed(linkSpeed)
        }
    }

    private fun updateProgress(durationMs: Long, bytes: Long) {
        // Elapsed time is clamped so the bar never passes its max. MB here means 10^6 bytes. For
        // example, with a 10000 ms test, 2500 ms and 31,200,000 bytes show "25% (31 MB)".
        val durationProgress = min(durationMs, testDurationMs.toLong()).toInt()
        val megabytes = (bytes / 1000) / 1000
        progressBar.progress = durationProgress
        val progressPercent = durationProgress.toFloat() / testDurationMs * 100
        progressBar.setText(String.format(Locale.US, "%.0f%% (%d MB)", progressPercent, megabytes))
    }

    private fun updateSpeedMeter(speed: Float) {
        // Needle angle is proportional to speed and clamped at maxDegree. For example, with
        // maxDegree 270 and routerMaxSpeed 100, a speed of 50 gives 135.
        val speedNeedle = (speedMeter.maxDegree.toFloat() / speedMeter.routerMaxSpeed * speed)
        if (speed > speedMeter.routerMaxSpeed) {
            speedMeter.setCurrentSpeed(speedMeter.maxDegree.toFloat())
        } else {
            speedMeter.setCurrentSpeed(speedNeedle)
        }
        speedMeter.setTitle(String.format("%s Mbps", speed))
        speedMeter.setAvgSpeed(speed)
        if (speedMeter.isShown) {
            speedMeter.invalidate()
        }
    }

    private fun formatMbps(value: Float): String {
        return String.format(Locale.US, "%.0f Mbps", value)
    }

    private fun computeMaxDataPoints(historySeconds: Int, defaultInterval: Int): Int {
        val interval = if (defaultInterval <= 0) this.defaultInterval else defaultInterval
        return historySeconds * ceil(1000.0 / interval).toInt()
    }

    /**
     * Maps spinner positions to durations. Any unknown position falls back to 5 s. Position 6 is
     * 86,400,000 ms, which still fits in an Int.
     */
    private fun getSelectedDurationMs(): Int {
        return when (spinner.selectedItemPosition) {
            0 -> 5 * 1000
            1 -> 10 * 1000
            2 -> 30 * 1000
            3 -> 60 * 1000
            4 -> 120 * 1000
            5 -> 5 * 60 * 1000
            6 -> 24 * 60 * 60 * 1000
            else -> 5 * 1000
        }
    }

    /**
     * Writes packetSize - 1 '0' characters plus '\n', which is exactly packetSize ASCII bytes. For
     * example, 3 gives "00\n". A size below 1 throws EmptyStackException, which the IOException
     * handler in runSpeedTest does not catch.
     */
    private fun createPayload(packetSize: Int): ByteArray {
        val builder = StringBuffer()
        if (packetSize < 1) {
            throw EmptyStackException()
        } else {
            for (i in 1 until packetSize) {
                builder.append("0")
            }
        }
        builder.append("\n")
        return builder.toString().toByteArray()
    }

    private fun initGraph() {
        val initialData = arrayOf<com.jjoe64.graphview.GraphViewDataInterface>(com.jjoe64.graphview.GraphView.GraphViewData(0.0, 0.0))

        val currentSpeedStyle = GraphViewSeries.GraphViewSeriesStyle()
        val avgSpeedStyle = GraphViewSeries.GraphViewSeriesStyle()

        avgSpeedStyle.color = android.graphics.Color.rgb(200, 50, 0)
        avgSpeedStyle.thickness = activity.resources.getInteger(R.integer.graph_line_width)
        currentSpeedStyle.color = android.graphics.Color.rgb(90, 250, 0)
        currentSpeedStyle.thickness = activity.resources.getInteger(R.integer.graph_line_width)

        // resetSeries, called below, reads these lateinit series, so they must be assigned before
        // it runs.
        this.currentSpeedSeries = GraphViewSeries(activity.getString(R.string.currentSpeedLineTitle), currentSpeedStyle, initialData)
        this.avgSpeedSeries = GraphViewSeries(activity.getString(R.string.avgSpeedLineTitle), avgSpeedStyle, initialData)

        graphView.addSeries(this.currentSpeedSeries)
        graphView.addSeries(this.avgSpeedSeries)
        graphView.setShowLegend(true)
        graphView.setScrollable(true)
        graphView.graphViewStyle.setTextSize(activity.resources.getInteger(R.integer.graph_font_size_x))
        graphView.graphViewStyle.setVerticalLabelsWidth(activity.resources.getInteger(R.integer.graph_font_size_y))
        graphView.setLegendAlign(com.jjoe64.graphview.GraphView.LegendAlign.BOTTOM)
        setGraphScalable(graphView, false)

        graphView.setMaxYOverFlowPerCent(1.1f)
        graphView.setDrawBackground(true)
        graphView.setSeriesBackgroundAlpha(50)

        val linearLayout: LinearLayout? = activity.findViewById(R.id.graphLayout)
        linearLayout!!.addView(graphView)
        resetSeries()
        val maxY = networkHelper.linkSpeed
        graphView.setManualYMaxBound(maxY)
    }

    private fun resetProgress() {
        progressBar.progress = 0
        progressBar.setText(String.format(Locale.US, "%.0f%% (%d MB)", 0.0f, 0))
    }

    private fun setup() {
        initGraph()
        resetProgress()
        applyTheme(colorTheme)
        speedMeter.setMeasureUnitType(activity.getString(R.string.defaultSpeedMeasureUnit))
        updateMaxSpeed()
        setupSpinner()
        speedLabel.text = String.format(Locale.US, "%s", activity.getString(R.string.speedLabelText))
    }

    private fun resetSeries() {
        // Both series restart from a single (0, 0) point. The label formatter is set again after
        // the series are re-added.
        val initialData = arrayOf(com.jjoe64.graphview.GraphView.GraphViewData(0.0, 0.0))
        graphView.setManualMaxY(false)
        currentSpeedSeries.resetData(initialData)
        avgSpeedSeries.resetData(initialData)
        graphView.removeAllSeries()
        graphView.addSeries(this.currentSpeedSeries)
        graphView.addSeries(this.avgSpeedSeries)
        configureLabelFormatter()
    }

    private fun applyTheme(colorTheme: String) {
        // The light theme only changes the meter text colour and keeps the default graph and
        // progress bar styling.
        if (colorTheme == "light") {
            speedMeter.setTextColor(activity.resources.getString(R.color.colorLightBarText))
            return
        }

        this.graphView.graphViewStyle.setGridColor(ContextCompat.getColor(this.activity, R.color.white))
        this.graphView.graphViewStyle.setHorizontalLabelsColor(ContextCompat.getColor(this.activity, R.color.white))
        this.graphView.graphViewStyle.setVerticalLabelsColor(ContextCompat.getColor(this.activity, R.color.white))

        speedMeter.setFaceColor(this.activity.resources.getString(R.color.fontColorSpeedMeter))
        speedMeter.setTextColor(this.activity.resources.getString(R.color.colorSpeedMeterText))
        speedMeter.initAllPaints()
        progressBar.progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progress_bar)
        progressBar.setTextColor(ContextCompat.getColor(this.activity, R.color.white))
    }

    private fun addSpeedPoints(avgSpeed: Float, currentSpeed: Float, time: Float) {
        // Elapsed time is rounded to 0.1 s before plotting. If the series rejects a point, the
        // whole test is cancelled instead of continuing.
        try {
            avgSpeedSeries
                .appendData(
                    com.jjoe64.graphview.GraphView.GraphViewData(
                        String.format(Locale.US, "%.1f", time).toFloat().toDouble(),
                        avgSpeed.toDouble()
                    ), false, this.maxDataPoints
                )
            currentSpeedSeries.appendData(
                com.jjoe64.graphview.GraphView.GraphViewData(
                    String.format(Locale.US, "%.1f", time).toFloat().toDouble(),
                    currentSpeed.toDouble()
                ),
                false,
                this.maxDataPoints
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            if (!activity.isFinishing) {
                Toast.makeText(
                    activity,
                    String.format(Locale.US, "Unknown error: %s", e.message),
                    Toast.LENGTH_SHORT
                ).show()
            }

            cancelTest()
        }

        // Redrawing is skipped while the graph is not on screen.
        if (graphView.isShown) {
            graphView.redrawAll()
        }
    }

    fun startTest(serverAddress: String) {
        this.serverAddress = serverAddress

        // An empty address or one containing "N/A" falls back to a fixed gateway address.
        if (this.serverAddress.isEmpty() || this.serverAddress.contains("N/A")) {
            this.serverAddress = "192.168.0.1"
        }

        this.testDurationMs = getSelectedDurationMs()
        resetSeries()
        progressBar.max = this.testDurationMs
        updateMaxSpeed()
        graphView.setTitle(String.format(Locale.US, activity.getString(R.string.graphTitle, this.serverAddress)))
        // The flag must be cleared before execute. Otherwise a previous cancel would end the new
        // send loop after its first packet.
        this.cancelled = false
        SpeedTestTask().execute()
    }

    fun cancelTest() {
        // The send loop checks this flag once per packet, so a run stops after at most one more
        // send.
        cancelled = true
    }

    fun nanosToMillis(nanos: Long): Long {
        return nanos / 1000000
    }

    fun isCancelled(): Boolean = cancelled
}
