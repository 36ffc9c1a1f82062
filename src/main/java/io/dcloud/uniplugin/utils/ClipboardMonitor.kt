/*
 * Hands clipboard text to one listener while a process-wide switch allows it. start and stop add
 * and remove a single ClipboardManager listener, and a flag makes repeated calls do nothing. On
 * each change the listener reads the first clip item's text and passes it on only when the text is
 * not empty and Manager's switch is on. release stops monitoring and drops the listener.
 */
package io.dcloud.uniplugin.utils

import android.content.ClipboardManager
import android.content.Context

/**
 * Watches the local clipboard and hands each new text to the listener while monitoring is enabled
 * (Manager's switch) and started.
 */
class ClipboardMonitor(context: Context) {

    private val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private var listener: OnClipboardChangedListener? = null
    private var started = false

    private val primaryClipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        // The switch is checked on every change, so turning it off mutes forwarding without
        // calling stop.
        if (!Manager.isClipboardMonitorEnabled()) return@OnPrimaryClipChangedListener
        val clip = clipboardManager.primaryClip
        // A missing clip, an empty clip or an item without text all become an empty string, which
        // is not forwarded.
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).text?.toString().orEmpty() else ""
        if (text.isNotEmpty()) {
            listener?.onClipboardChanged(text)
        }
    }

    fun init(listener: OnClipboardChangedListener) {
        this.listener = listener
    }

    fun start() {
        if (started) return
        clipboardManager.addPrimaryClipChangedListener(primaryClipChangedListener)
        started = true
    }

    fun stop() {
        if (!started) return
        clipboardManager.removePrimaryClipChangedListener(primaryClipChangedListener)
        started = false
    }

    fun release() {
        stop()
        listener = null
    }

    interface OnClipboardChangedListener {
        fun onClipboardChanged(content: String)
    }

    companion object {
        object Manager {
            /**
             * Volatile, so a write from any thread is seen by the next read.
             */
            @Volatile
            private var enabled = false

            fun setClipboardMonitorEnabled(enabled: Boolean) {
                this.enabled = enabled
            }

            fun isClipboardMonitorEnabled(): Boolean = enabled
        }
    }
}
