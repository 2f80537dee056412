/*
 * Runs one keystroke send at a time over a USB serial port as a bound service that tries to run in
 * the foreground. startSending builds a Ch9329Controller and TextSender on the IO dispatcher and
 * wires the sender's hooks, so logs, progress, dialogs, vibration and beeps reach the bound screen
 * through SendCallback on the main thread. A progress notification carries a Stop action.
 * Stopping, from the screen or the notification's ACTION_STOP intent, sets a flag the sender polls
 * and answers any pending dialog. When the send ends, one finally block clears state, may close
 * the port, removes the notification, reports onFinished and stops the service.
 */
package com.zalvefen.keystrokesender

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.ToneGenerator
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SendService : Service() {

    companion object {
        private const val TAG = "SendService"
        private const val CHANNEL_ID = "keystroke_sending"
        private const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "com.zalvefen.keystrokesender.action.STOP"
    }

    /**
     * Every method here is called on the main thread. The answer lambdas complete a deferred, so
     * any call after the first is ignored.
     */
    interface SendCallback {
        fun onLog(message: String)
        fun onProgress(percent: Int)
        fun onInteractionRequired(type: TextSender.InteractionType, label: String, callback: (Boolean) -> Unit)
        fun onInputRequired(prompt: String, callback: (String?) -> Unit)
        fun onFinished(cancelled: Boolean, error: String?)
    }

    inner class LocalBinder : Binder() {
        fun getService(): SendService = this@SendService
    }

    private val binder = LocalBinder()
    /**
     * Launched blocks run on the main thread. The SupervisorJob keeps one child's failure from
     * cancelling the scope's other children.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var activeJob: Job? = null

    /**
     * Both flags are volatile because the main thread writes them while the sender's cancel check
     * reads them on an IO thread.
     */
    @Volatile private var cancelRequested = false
    @Volatile private var isSending = false

    private var callback: SendCallback? = null
    /**
     * Set by the sending thread while it waits for an answer, so stopSending can complete it from
     * the main thread.
     */
    @Volatile private var interactionResponse: CompletableDeferred<Boolean>? = null
    @Volatile private var inputResponse: CompletableDeferred<String?>? = null
    /** Set when the screen that opened the port is gone, so the send closes it when it ends. */
    @Volatile private var closePortWhenDone = false

    fun isCurrentlySending(): Boolean = isSending

    fun setCallback(callback: SendCallback?) {
        this.callback = callback
    }

    fun closePortWhenDone() {
        closePortWhenDone = true
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Only ACTION_STOP is handled. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (intent?.action == ACTION_STOP) stopSending()
        } catch (t: Throwable) {
            Log.e(TAG, "onStartCommand failed", t)
        }
        return START_NOT_STICKY
    }

    /**
     * Returns false on failure, but startSending ignores the result.
     */
    private fun tryStartForeground(text: String, progressPercent: Int?): Boolean {
        return try {
            startForeground(NOTIFICATION_ID, buildNotification(text, progressPercent))
            true
        } catch (t: Throwable) {
            // The failure is reported to the callback; sending goes on without foreground status.
            Log.e(TAG, "startForeground failed", t)
            postToUi { callback?.onLog("Warning: could not start foreground notification (${t.javaClass.simpleName}: ${t.message}).") }
            false
        }
    }

    /**
     * Ignored while a send is running. closePortWhenDone is reset here, so a request made before
     * this call is lost; it must come after it.
     */
    fun startSending(port: UsbSerialPort, script: String, hexMode: Boolean, ignoreLineEndings: Boolean, useCrLf: Boolean, debugMode: Boolean) {
        if (isSending) return
        cancelRequested = false
        closePortWhenDone = false
        isSending = true

        tryStartForeground("Sending...", 0)

        activeJob = serviceScope.launch {
            var error: String? = null
            try {
                withContext(Dispatchers.IO) {
                    val controller = Ch9329Controller(port)
                    controller.setDebugMode(debugMode) { msg ->
                        postToUi { callback?.onLog(msg) }
                    }

                    val textSender = TextSender(controller)

                    // Suspends the sender until the user answers. The deferred is stored so
                    // stopSending can answer false.
                    textSender.onInteractionRequired = { type, label ->
                        val response = CompletableDeferred<Boolean>()
                        interactionResponse = response
                        // With no callback attached the answer is false at once, as for input.
                        postToUi { callback?.onInteractionRequired(type, label) { r -> response.complete(r) } ?: response.complete(false) }
                        val result = response.await()
                        interactionResponse = null
                        result
                    }

                    // Completes with null when no callback is attached or the send is stopped.
                    textSender.onInputRequired = { prompt ->
                        val response = CompletableDeferred<String?>()
                        inputResponse = response
                        postToUi { callback?.onInputRequired(prompt) { v -> response.complete(v) } ?: response.complete(null) }
                        response.await()
                    }

                    textSender.onVibrate = {
                        try {
                            // VibratorManager is used from API 31. Older versions use the
                            // deprecated vibrator service.
                            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                getSystemService(VibratorManager::class.java).defaultVibrator
                            } else {
                                @Suppress("DEPRECATION")
                                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            }
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                            }
                        } catch (e: Exception) { postToUi { callback?.onLog("Vibration failed: ${e.message}") } }
                    }

                    textSender.onBeep = {
                        try {
                            // Notification stream at volume 100. Any failure to beep is silently
                            // skipped.
                            val toneGenerator = ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100)
                            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP)
                            // Released once the short beep has played.
                            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)
                        } catch (_: Exception) {}
                    }

                    textSender.onLog = { msg -> postToUi { callback?.onLog(msg) } }

                    // Integer percent, for example 37 of 150 sent gives 3700 / 150 = 24. A total
                    // of 0 reports 100. The notification is updated from the IO thread.
                    textSender.onProgress = { sent, toSend ->
                        val percent = if (toSend > 0) (sent * 100) / toSend else 100
                        postToUi { callback?.onProgress(percent) }
                        updateNotification("Sending...", percent)
                    }

                    // Both senders take a lambda they poll for cancellation, which reads the flag
                    // fresh each time.
                    if (hexMode) {
                        textSender.sendHexValues(script) { cancelRequested }
                    } else {
                        textSender.sendParsedText(script, ignoreLineEndings, useCrLf) { cancelRequested }
                    }
                }
            } catch (e: CancellationException) {
                // Reached when onDestroy cancels the job. That path has also set cancelRequested,
                // so onFinished reports it as cancelled.
                Log.i(TAG, "Sending job cancelled")
            } catch (t: Throwable) {
                Log.e(TAG, "Error during sending", t)
                // A message-less exception gives, for example, "IOException: unknown error".
                error = "${t.javaClass.simpleName}: ${t.message ?: "unknown error"}"
            } finally {
                // Cleared first, so isCurrentlySending is already false inside onFinished.
                isSending = false
                val cancelled = cancelRequested
                // Each cleanup step has its own try, so one failure does not skip the later ones.
                if (closePortWhenDone) try { port.close() } catch (t: Throwable) { Log.w(TAG, "Port close failed", t) }
                try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (t: Throwable) { Log.w(TAG, "stopForeground failed", t) }
                try { callback?.onFinished(cancelled, error) } catch (t: Throwable) { Log.e(TAG, "onFinished callback failed", t) }
                try { stopSelf() } catch (t: Throwable) { Log.w(TAG, "stopSelf failed", t) }
            }
        }
    }

    /**
     * Does nothing when idle, and the send only ends once the sender next checks the flag; a
     * sender waiting for a dialog's answer gets an empty one, so it checks at once.
     */
    fun stopSending() {
        // After the flag is set, the pending answers let a sender that is blocked on a dialog
        // resume and see the flag at once.
        if (!isSending) return
        cancelRequested = true
        interactionResponse?.complete(false)
        inputResponse?.complete(null)
        updateNotification("Stopping...")
    }

    /**
     * The job's finally block still runs on cancel, so the port and notification cleanup happens.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelRequested = true
        activeJob?.cancel()
    }

    /**
     * Always dispatches through the main dispatcher, so even a call from the main thread runs
     * later, not inline.
     */
    private fun postToUi(block: () -> Unit) {
        serviceScope.launch { block() }
    }

    /**
     * Called in onCreate, before any startForeground that needs the channel. Creating a channel
     * that already exists changes nothing.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Keystroke Transmission",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows progress while sending the script to the target PC."
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(text: String, progressPercent: Int?): Notification {
        val stopIntent = Intent(this, SendService::class.java).apply { action = ACTION_STOP }
        // A fixed request code with FLAG_UPDATE_CURRENT lets every rebuilt notification reuse the
        // same stop PendingIntent.
        val stopPending = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Keystroke Sender")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPending)
        // A null percent shows no bar, as for the "Stopping..." text.
        if (progressPercent != null) {
            builder.setProgress(100, progressPercent, false)
        }
        return builder.build()
    }

    /**
     * The progress bar is omitted unless a percent is passed. Failures are swallowed, so a
     * notification error never interrupts sending.
     */
    private fun updateNotification(text: String, progressPercent: Int? = null) {
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification(text, progressPercent))
        } catch (_: Exception) {}
    }
}
