/*
 * Relays SendService events to MainActivity, wrapping each one in runOnUiThread because the
 * activity's views and dialogs are touched. Progress sets the progress bar, and log messages go to
 * the activity log. On finish it logs the outcome, closes the connection if the serial cable is
 * gone, then resets the send button and hides the progress bar. Interaction and input requests
 * open dialogs whose answer is handed back through the supplied callback.
 */
package com.zalvefen.keystrokesender

import android.view.View
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivitySendCallback(
    private val activity: MainActivity
) : SendService.SendCallback {

    override fun onProgress(percent: Int) {
        activity.runOnUiThread {
            activity.binding.progressBar.progress = percent
        }
    }

    override fun onLog(message: String) {
        activity.runOnUiThread {
            activity.log(message)
        }
    }

    override fun onFinished(cancelled: Boolean, error: String?) {
        activity.runOnUiThread {
            // An error takes priority over cancellation: with cancelled true and a non-null error,
            // only the error is logged.
            if (error != null) {
                activity.log("Error during sending: $error")
            } else if (cancelled) {
                activity.log("Sending stopped.")
            } else {
                activity.log("Sending completed.")
            }
            // The cable check runs only outside dongle mode and with an open serial port; any
            // Throwable is logged so that the button and progress-bar reset below still happens.
            try {
                val port = activity.serialPort
                if (!activity.isDongleMode && port != null && !activity.isSerialPortStillAvailable(port)) {
                    activity.log("Cable connection lost.")
                    activity.closeConnection()
                }
            } catch (t: Throwable) {
                activity.logError("Error checking cable state", t)
            }
            activity.setSendButtonSendingState(false)
            activity.updateSendButtonState()
            activity.binding.progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onInteractionRequired(
        type: TextSender.InteractionType,
        label: String,
        callback: (Boolean) -> Unit
    ) {
        activity.runOnUiThread {
            val builder = MaterialAlertDialogBuilder(activity)
            // Both dialogs are non-cancelable, so the callback is reached only through a button;
            // WAIT has a single Continue button that always answers true, while GOTO answers true
            // or false.
            when (type) {
                TextSender.InteractionType.WAIT -> {
                    builder.setTitle(R.string.dialog_wait_title)
                        .setMessage(R.string.dialog_wait_message)
                        .setPositiveButton(R.string.dialog_continue) { _, _ -> callback(true) }
                        .setCancelable(false)
                }
                TextSender.InteractionType.GOTO -> {
                    // The label is formatted into the string resource and the result is parsed as
                    // HTML, so markup in the resource is rendered rather than shown as text.
                    val message = activity.getString(R.string.dialog_goto_message, label)
                    builder.setTitle(R.string.dialog_goto_title)
                        .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(R.string.dialog_yes) { _, _ -> callback(true) }
                        .setNegativeButton(R.string.dialog_no) { _, _ -> callback(false) }
                        .setCancelable(false)
                }
            }
            builder.show()
        }
    }

    override fun onInputRequired(prompt: String, callback: (String?) -> Unit) {
        activity.runOnUiThread {
            activity.showInputDialog(prompt, callback)
        }
    }
}
