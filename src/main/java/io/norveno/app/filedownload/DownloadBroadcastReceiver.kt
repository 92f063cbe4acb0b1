/*
 * Queues files with the system DownloadManager into the app's external files directory and, when
 * the system broadcasts a completion, posts a notification and a toast for downloads this process
 * queued. Queued IDs live in an array in the companion object, guarded by its monitor:
 * enqueueDownload adds each new ID and onReceive removes it, so completions for unknown or already
 * handled IDs are ignored. For a successful download whose file still exists, the notification
 * opens OpenDownloadedFileActivity with a FileProvider content URI for the file.
 */
package io.norveno.app.filedownload

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.Gravity
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import io.norveno.app.R
import java.io.File

internal class DownloadBroadcastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Slots of queued download IDs where 0 marks a free slot; it starts with one free slot and
         * grows only when none is free. Held in memory only, so IDs are lost when the process
         * ends.
         */
        private var pendingDownloadIds : LongArray = longArrayOf(0L)

        /**
         * Clears the first slot equal to id and returns true; a second call for the same id
         * returns false, so each completion is handled once.
         */
        private fun tryRemoveDownloadId(id: Long): Boolean {
            synchronized(this) {
                for (i in 0 until pendingDownloadIds.size) {
                    if (pendingDownloadIds[i] == id) {
                        pendingDownloadIds[i] = 0
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Reuses the first zero slot or else appends: [5, 0] plus 9 becomes [5, 9], and [5, 9]
         * plus 4 becomes a new array [5, 9, 4].
         */
        private fun addDownloadId(id : Long) = synchronized(this) {
            var freeIndex = -1
            for (i in 0 until pendingDownloadIds.size) {
                if(pendingDownloadIds[i] == 0L) {
                    freeIndex = i
                    break
                }
            }
            if(freeIndex == -1) {
                pendingDownloadIds = pendingDownloadIds + id
            } else {
                pendingDownloadIds[freeIndex] = id
            }
        }

        fun enqueueDownload(context: Context, fullPath: String, fileName: String) {
            // Queues only while external storage is mounted; otherwise it shows a toast and queues
            // nothing.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The destination is the app-specific external directory plus fileName, the same
                // place onReceive later looks for the file.
                val request = DownloadManager.Request(Uri.parse(fullPath))
                        .setTitle(fileName)
                        .setDestinationUri(Uri.fromFile(File(context.getExternalFilesDir(null), fileName)))
                // Applied only on API 28 and lower.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    request.setVisibleInDownloadsUi(true)
                }
                // Registers the returned ID so onReceive will act on its completion; Wi-Fi and
                // mobile networks are both allowed.
                addDownloadId(downloadManager.enqueue(
                        request.setAllowedNetworkTypes(
                                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)))
            } else {
                Toast.makeText(context.applicationContext, R.string.cant_access_external_memory, Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // -1 means the broadcast carried no ID; IDs not registered here are left alone.
            if(id == -1L || !tryRemoveDownloadId(id)) { return }

            (context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)?.apply {
                // use closes the cursor on every return path; a null cursor, no row or any status
                // other than successful ends handling with no notification.
                query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    cursor ?: return@onReceive
                    if (!cursor.moveToFirst() ||
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                        return@onReceive
                    }

                    // The file is found again by name only: the last path segment of the local URI
                    // is joined to the external files directory and must still exist.
                    val uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                    val fileName = File(uri.path ?: return@onReceive).name ?: return@onReceive
                    val file = File(context.getExternalFilesDir(null), fileName).takeIf { it.exists() } ?: return@onReceive

                    // On API 26+ the group and the fileDownload channel are created before
                    // notifying; creating them again with the same IDs on later downloads does not
                    // duplicate them.
                    val notificationManager : NotificationManager? =
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                context.getSystemService(NotificationManager::class.java)?.apply {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        val groupId = "Downloads"
                                        this.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupId))
                                        val channelId = "fileDownload"
                                        this.createNotificationChannel(NotificationChannel(channelId,"File downloaded",NotificationManager.IMPORTANCE_DEFAULT)
                                                .apply { group = groupId })
                                    }
                                }
                            } else {
                                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                            }

                    // The download ID, converted to Int, is the notification ID, so separate
                    // downloads get separate notifications; the channel ID matches the one created
                    // above.
                    notificationManager?.notify(id.toInt(),
                            NotificationCompat.Builder(context, "fileDownload")
                                    .setSmallIcon(R.drawable.ic_file_download)
                                    .setContentTitle(context.getString(R.string.download_complete))
                                    .setContentText(file.name)
                                    .setAutoCancel(true)
                                    .setContentIntent(PendingIntent.getActivity(context, 0,
                                            Intent(context, OpenDownloadedFileActivity::class.java)
                                                    .setData(FileProvider.getUriForFile(context, "io.norveno.app.provider", file)),
                                            PendingIntent.FLAG_UPDATE_CURRENT))
                                    .build()
                    )

                    // A toast also appears near the top of the screen, offset 25 px right and 400
                    // px down.
                    Toast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT)
                           .apply {
                                this.setGravity(Gravity.TOP,25, 400)
                            }
                            .show()
                }
            }
        }
    }
}
