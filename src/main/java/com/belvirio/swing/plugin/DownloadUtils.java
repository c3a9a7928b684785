/*
 * Downloads a URL into the public Downloads folder through the system DownloadManager and reports
 * the outcome to a Cordova callback. downloadFile registers attachmentDownloadCompleteReceiver,
 * enqueues the request and stores its id in mDownloadId. When the completion broadcast arrives,
 * the receiver ignores other ids, queries the download's status, opens a successful file in a
 * viewer, calls success or error on the callback and then unregisters itself. Failures while
 * setting up the request go straight to the callback's error.
 */
package com.belvirio.swing.plugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class DownloadUtils {

    /**
     * Must be the same Activity that is passed to downloadFile, because the receiver is registered
     * on that one and unregistered on this one.
     */
    private Activity mActivity;
    private CallbackContext mCallbackContext;
    /**
     * Id of the download being waited for. It starts at -1 so that no broadcast matches before
     * enqueue, and it is volatile because downloadFile writes it while the receiver reads it.
     */
    private volatile long mDownloadId = -1;

    public DownloadUtils(Activity activity, CallbackContext callbackContext) {
        mActivity = activity;
        mCallbackContext = callbackContext;
    }

    public void downloadFile(Activity activity,String url, String fileName) {
        try {
            // A null or empty url returns at once and sends no reply to the callback.
            if (url == null || url.isEmpty()) {
                return;
            }
            final Uri uri = Uri.parse(url);
            // From API 34 a receiver registered at runtime must say whether it is exported. It is
            // registered before enqueue so that a download that finishes quickly is not missed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activity.registerReceiver(attachmentDownloadCompleteReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        Context.RECEIVER_EXPORTED);
            }else{
                activity.registerReceiver(attachmentDownloadCompleteReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The MIME type is guessed from the URL's extension and may be null when the extension
            // is unknown.
            String mimetype = getMimeType(uri.toString());
            request.setMimeType(mimetype);
            request.setTitle(fileName);
            request.setDescription("Downloading attachment..");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to Downloads/fileName. DownloadManager throws IllegalStateException here when
            // external storage is unavailable, and the first catch below handles that.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // enqueue returns the id that the completion broadcast later carries. It is stored so
            // the shared receiver can pick out this download.
            final long downloadId = downloadManager.enqueue(request);
            mDownloadId = downloadId;

            BroadcastReceiver myDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                    path = path + fileName;
                    Uri fileUri = Uri.parse("file://" + path);
                    File file = new File(path);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //Starting from Android 7 N (API 24):
                        try {
                            Uri contentUri = FileProvider.getUriForFile(
                                    context,
                                    activity.getPackageName() + ".fileprovider",
                                    file);
                            viewIntent.setDataAndType(contentUri, downloadManager.getMimeTypeForDownloadedFile(downloadId));
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.startActivity(viewIntent);
                            activity.unregisterReceiver(this);
                        }catch (ActivityNotFoundException e){
                            System.out.println(e);
                        }catch (Exception e){
                            System.out.println(e);
                        }
                    } else {
                        //Till Android 6 (API 23):
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        activity.startActivity(viewIntent);
                        activity.unregisterReceiver(this);
                    }
                }
            };

        } catch (IllegalStateException e) {
            // Storage problems show a toast and also send the exception message to the callback's
            // error.
            Toast.makeText(activity, "Please insert an SD card to download file", Toast.LENGTH_SHORT).show();
            mCallbackContext.error(e.getMessage());
        }catch (Exception e){
            mCallbackContext.error(e.getMessage());
        }
    }

    // Get url mimetype
    private String getMimeType(String url) {
        String type = null;
        // The extension comes from the URL text, so ".../report.pdf" gives "pdf" and then its
        // registered MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Shared completion listener. It only acts on ACTION_DOWNLOAD_COMPLETE for the id stored in
     * mDownloadId.
     */
    BroadcastReceiver attachmentDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without the id extra reads as 0 and is compared like any other id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Broadcasts for other downloads return early and leave the receiver registered,
                // so it keeps waiting for its own id.
                if (downloadId != mDownloadId) {
                    return;
                }
                // The viewer is launched before the callback is answered. A failure to open the
                // file does not change the result, because downloaded reflects only the query.
                boolean downloaded = openDownloadedAttachment(context, downloadId);
                if( mCallbackContext != null){
                    if (downloaded) {
                        JSONObject jsonObj = new JSONObject();
                        mCallbackContext.success(jsonObj);
                    } else {
                        mCallbackContext.error("Download failed");
                    }
                }
                // Unregistering after the first matching broadcast makes the callback fire once
                // per download.
                mActivity.unregisterReceiver(this);
            }
        }
    };

    /**
     * Looks up the download by id and reports true only when its status is successful and it has a
     * local URI. It opens the file as a side effect and always closes the cursor.
     */
    private boolean openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        boolean downloaded = false;
        // An empty cursor, for example when the download entry was removed, leaves downloaded
        // false.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            downloaded = (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null;
            if (downloaded) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
        return downloaded;
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            try {
                if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                    // FileUri - Convert it to contentUri.
                    File file = new File(attachmentUri.getPath());
                    attachmentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                }

                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the content URI
                // without holding storage permission itself.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(openAttachmentIntent);
                } catch (ActivityNotFoundException e) {
                    // With no app able to show the type, only a toast is shown; any other failure
                    // is printed and nothing reaches the callback.
                    Toast.makeText(context, "unable_to_open_file", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}
