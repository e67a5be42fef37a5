/*
 * Reports new screenshots by watching the device's images store. Each change notification queries
 * the newest image. The listener gets its path only if the image was added after this manager was
 * built, has not been reported already, and has "screenshot" in its path or display name.
 * newInstance keeps only one started watcher, stored in GameKitBridge.
 */
package com.rennono.gamekit.android.utils

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.rennono.gamekit.logging.merror

/**
 * Watches the images store; a new image whose path or name contains "screenshot" is handed to
 * the listener.
 */
class ScreenShotListenManager(private val context: Context) {

    interface OnScreenShotListener {
        fun onShot(imagePath: String?)
    }

    private var listener: OnScreenShotListener? = null
    /**
     * Stored in seconds because the media store's DATE_ADDED is in seconds.
     */
    private val startSeconds = System.currentTimeMillis() / 1000
    /**
     * The store can notify several times for one image, so the last reported path keeps it from
     * being reported twice.
     */
    private var lastPath: String? = null

    /**
     * Because the handler is on the main looper, onChange and its query run on the main thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            checkNewest()
        }
    }

    fun setListener(listener: OnScreenShotListener) {
        this.listener = listener
    }

    private fun start() {
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer
        )
    }

    private fun stop() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    private fun checkNewest() {
        val columns = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_ADDED
        )
        try {
            // Sorted by DATE_ADDED descending, so the first row is the newest image.
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return
                val path = cursor.getString(0) ?: return
                val name = cursor.getString(1) ?: ""
                // Older images are skipped. For example, with startSeconds 1000, an image added at
                // 990 is ignored.
                if (cursor.getLong(2) < startSeconds || path == lastPath) return
                // The match ignores case, so "Screenshot_1.png" and "SCREENSHOT.jpg" both count.
                if (path.contains("screenshot", true) || name.contains("screenshot", true)) {
                    lastPath = path
                    listener?.onShot(path)
                }
            }
        } catch (e: Exception) {
            // A failing query, such as a SecurityException without read access, is only logged and
            // the watcher keeps running.
            merror("screenshot query failed: $e")
        }
    }

    companion object {
        /** Starts a new watcher (stopping the previous one) and keeps it in GameKitBridge. */
        fun newInstance(context: Context): ScreenShotListenManager {
            // Stops the previous watcher first, so at most one observer registered through
            // newInstance stays active.
            GameKitBridge.screenShotListenManager?.stop()
            // The application context keeps the observer from holding on to an activity.
            val manager = ScreenShotListenManager(context.applicationContext)
            GameKitBridge.screenShotListenManager = manager
            manager.start()
            return manager
        }
    }
}
