/*
 * Fills list rows from a list of Service entries, showing each one's url, its details, its ping
 * and HTTP times, a status icon with text, and a button that starts a DeviceScanTask for that url.
 * getView inflates a dark or light row layout only when no recycled view is given, and caches the
 * child views in a ViewHolder stored as the view's tag. It then fills the row through
 * bindPingTimes and bindStatus. The theme string given at construction picks the layout, the row
 * backgrounds and, for "flat", an extra light-theme pass over the finished row.
 */
package app.internet

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.devices.DeviceScanTask
import app.diagnostics.DeviceEntry
import com.quasarel.wifiinfo.MainActivity
import com.quasarel.wifiinfo.R
import java.util.Locale

/**
 * Count and items are read from the services list passed here, so changes to that list show up the
 * next time the adapter is queried.
 */
internal class ServiceArrayAdapter(private val activity: MainActivity, resource: Int, private val services: List<Service>, private val currentColorTheme: String) : ArrayAdapter<Service?>(activity, resource, services) {
    override fun getItem(i: Int): Service {
        return services[i]
    }

    override fun getCount(): Int {
        return services.size
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    override fun getItemId(i: Int): Long {
        return 0L
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        var view: View? = view
        val service: Service = services[i]
        val viewHolder: ViewHolder
        // A fresh row is inflated and searched for its children once; a recycled row reuses the
        // ViewHolder in its tag, so its layout keeps the theme that was current when it was first
        // made.
        if (view == null) {
            val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = if (MainActivity.isDarkTheme(currentColorTheme)) {
                layoutInflater.inflate(R.layout.service_row, null)
            } else {
                layoutInflater.inflate(R.layout.service_row_light, null)
            }
            viewHolder = ViewHolder()
            viewHolder.titleView = view!!.findViewById<View>(R.id.internetTitle) as TextView
            viewHolder.firstTimeView = view.findViewById<View>(R.id.internetTitleFirst) as TextView
            viewHolder.secondTimeView = view.findViewById<View>(R.id.internetTitleSecond) as TextView
            viewHolder.statusView = view.findViewById<View>(R.id.internetStatusView) as TextView
            viewHolder.iconView = view.findViewById<View>(R.id.imageView) as ImageView
            viewHolder.logoView = view.findViewById<View>(R.id.internetNum) as TextView
            viewHolder.extraView = view.findViewById<View>(R.id.internetExtra) as TextView
            viewHolder.subtitleView = view.findViewById<View>(R.id.internetExtra2) as TextView
            viewHolder.actionButton = view.findViewById<View>(R.id.buttonScanServices) as Button
            view.setTag(viewHolder)
        } else {
            viewHolder = view.getTag() as ViewHolder
        }
        // Alternating row backgrounds; the dark theme uses colors, the light one drawables
        var rowBackground: Int
        var evenRowBackground: Int
        if (MainActivity.isDarkTheme(currentColorTheme)) {
            rowBackground = R.color.colorBackground1
            evenRowBackground = R.color.colorBackground2
        } else {
            rowBackground = R.drawable.service_row_light_1
            evenRowBackground = R.drawable.service_row_light_2
        }
        // Even positions take the second resource and odd positions the first, so row 0 uses
        // evenRowBackground and row 1 uses rowBackground.
        if (i % 2 == 0) {
            rowBackground = evenRowBackground
        }
        view.setBackgroundResource(rowBackground)
        viewHolder.titleView!!.setText(service.url)
        val details: CharSequence? = service.details
        // The not-measured text is shown unless the service is done and has non-empty details;
        // only then do the details follow the IP prefix.
        if (!service.isDone || details == null || details.length <= 0) {
            viewHolder.subtitleView!!.setText(String.format("%s %s", activity.getString(R.string.service_ip_prefix), activity.getString(R.string.service_not_measured)))
        } else {
            viewHolder.subtitleView!!.setText(String.format("%s %s", activity.getString(R.string.service_ip_prefix), details))
        }
        bindPingTimes(service, viewHolder.firstTimeView, viewHolder.secondTimeView)
        bindStatus(service, viewHolder.iconView, viewHolder.statusView, viewHolder.extraView, viewHolder.actionButton)
        // The logo is cleared when empty, so a recycled row does not keep the previous service's
        // logo.
        if (service.logo.length > 0) {
            val logoView: TextView? = viewHolder.logoView
            if (logoView != null) {
                logoView.setText(service.logo)
            }
        } else {
            val logoView: TextView? = viewHolder.logoView
            if (logoView != null) {
                logoView.setText("")
            }
        }
        // Each bind replaces the listener with one that captures this row's service, so a recycled
        // button scans the url it now shows. The task runs on the shared thread-pool executor with
        // a single empty-string argument.
        viewHolder.actionButton!!.setOnClickListener {
            val deviceEntry: DeviceEntry = DeviceEntry()
            deviceEntry.setAddress(service.url)
            DeviceScanTask(deviceEntry, currentColorTheme, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
        }
        // This runs after all text and state are set, so it works on the fully bound row.
        if (currentColorTheme == "flat") {
            MainActivity.applyLightTheme(view as ViewGroup, activity)
        }
        return view
    }

    /**
     * A negative time means not measured. For example, pingMs 42 becomes "42 ms" inside the
     * service_ping string, while -1 shows the not-measured text. Locale.US keeps the number
     * formatting the same on every device locale.
     */
    private fun bindPingTimes(service: Service, pingView: TextView?, httpView: TextView?) {
        var pingText: String = activity.getString(R.string.service_not_measured)
        if (service.pingMs >= 0) {
            pingText = String.format(Locale.US, "%d ms", service.pingMs)
        }
        if (pingView != null) {
            pingView.setText(activity.getString(R.string.service_ping, pingText))
        }
        var httpText: String = activity.getString(R.string.service_not_measured)
        if (service.httpMs >= 0) {
            httpText = String.format(Locale.US, "%d ms", service.httpMs)
        }
        if (httpView != null) {
            httpView.setText(activity.getString(R.string.service_http, httpText))
        }
    }

    /**
     * Cases are checked in this order: a service that is not done is pending; a done service with
     * httpMs below 0 has failed whatever its ping; otherwise it is fast or slow by the thresholds
     * below.
     */
    private fun bindStatus(service: Service, imageView: ImageView?, statusView: TextView?, extraView: TextView?, button: Button?) {
        // Every row first resets the extra view and the button, because a recycled view may still
        // carry the shown-log or disabled state of a failed row.
        if (extraView != null) {
            extraView.setVisibility(View.GONE)
        }
        if (button != null) {
            button.setEnabled(true)
        }
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(activity, R.color.colorButtonTextEnabled))
        }
        if (service.isDone) {
            if (service.httpMs < 0) {
                if (imageView != null) {
                    imageView.setImageDrawable(activity.getDrawable(R.drawable.status_failed))
                }
                if (statusView != null) {
                    statusView.setText(activity.getString(R.string.service_failed))
                }
                if (extraView != null) {
                    // A failed row shows its log in the extra view and disables the scan button,
                    // greying the button's text.
                    extraView.setText(activity.getString(R.string.service_failed_detail, service.log))
                }
                if (extraView != null) {
                    extraView.setVisibility(View.VISIBLE)
                }
                if (button != null) {
                    button.setEnabled(false)
                }
                if (button != null) {
                    button.setTextColor(ContextCompat.getColor(activity, R.color.colorButtonTextDisabled))
                }
                return
            }
            // Both limits are strict and both must hold. For example, ping 120 with http 480 is
            // fast, but ping 120 with http 500 is slow, and so is ping 300 with http 100.
            if (service.pingMs < 300 && service.httpMs < 500) {
                if (imageView != null) {
                    imageView.setImageDrawable(activity.getDrawable(R.drawable.status_fast))
                }
                if (statusView != null) {
                    statusView.setText(activity.getString(R.string.service_fast))
                }
                return
            } else {
                if (imageView != null) {
                    imageView.setImageDrawable(activity.getDrawable(R.drawable.status_slow))
                }
                if (statusView != null) {
                    statusView.setText(activity.getString(R.string.service_slow))
                }
                return
            }
        }
        // Reached only when isDone is false, so the extra view stays hidden and the button stays
        // enabled from the reset above.
        if (imageView != null) {
            imageView.setImageDrawable(activity.getDrawable(R.drawable.status_pending))
        }
        if (statusView != null) {
            statusView.setText(activity.getString(R.string.service_pending))
        }
    }

    /**
     * Caches the row's child views so they are looked up once per inflated view; every field is
     * nullable and is assigned in getView before first use.
     */
    private inner class ViewHolder {
        var actionButton: Button? = null
        var logoView: TextView? = null
        var extraView: TextView? = null
        var firstTimeView: TextView? = null
        var iconView: ImageView? = null
        var secondTimeView: TextView? = null
        var statusView: TextView? = null
        var subtitleView: TextView? = null
        var titleView: TextView? = null
    }
}
