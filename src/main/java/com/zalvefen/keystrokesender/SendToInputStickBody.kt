/*
 * Runs one send over an InputStick connection on the calling coroutine: it builds a TextSender,
 * attaches hooks that post logging and progress to the UI thread, then sends the text either as
 * hex values or as parsed text. The interaction and input hooks show dialogs and suspend until the
 * user answers. Both send calls receive a lambda that returns true once dongleSending is false.
 */
package com.zalvefen.keystrokesender

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.CompletableDeferred

internal suspend fun MainActivity.sendToInputStickBody(
    connection: InputStickConnection,
    hexMode: Boolean,
    text: String,
    ignoreLineEndings: Boolean,
    useCRLF: Boolean
) {
    val sender = TextSender(connection)
    sender.onLog = { message ->
        runOnUiThread { log(message) }
    }
    sender.onProgress = { current, total ->
        runOnUiThread { onProgress(current, total) }
    }
    // The CompletableDeferred links the dialog callback to this suspending hook: await suspends
    // the sender's coroutine, not a thread, until a dialog button completes it.
    sender.onInteractionRequired = { type, goToLabel ->
        val deferred = CompletableDeferred<Boolean>()
        runOnUiThread {
            sendCallback.onInteractionRequired(type, goToLabel) { userChoice ->
                deferred.complete(userChoice)
            }
        }
        deferred.await()
    }
    sender.onInputRequired = { prompt: String ->
        val deferred = CompletableDeferred<String?>()
        runOnUiThread {
            showInputDialog(prompt) { value ->
                deferred.complete(value)
            }
        }
        deferred.await()
    }
    sender.onVibrate = {
        try {
            // VibratorManager exists from API 31 (S) onward; older versions fall back to the
            // deprecated VIBRATOR_SERVICE.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(VibratorManager::class.java)
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (vibrator.hasVibrator()) {
                // A single 500 ms pulse at the device's default strength; any failure here is only
                // logged.
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
            runOnUiThread { log("Vibration failed: ${e.message}") }
        }
    }
    sender.onBeep = {
        try {
            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP)
            // Released once the short beep has played.
            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)
        } catch (e: Exception) {
            // Le bip est facultatif : une erreur audio est ignorée.
        }
    }
    if (hexMode) {
        // ignoreLineEndings and useCRLF apply only to the parsed-text path, not to hex sending.
        sender.sendHexValues(text) { !dongleSending }
    } else {
        sender.sendParsedText(text, ignoreLineEndings, useCRLF) { !dongleSending }
    }
}
