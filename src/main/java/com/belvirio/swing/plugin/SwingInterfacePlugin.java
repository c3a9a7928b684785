/*
 * A Cordova plugin that routes JavaScript calls by action name to native work: window flags,
 * WebView history, device and app details, analytics events, downloading and opening files,
 * launching other apps and a storage settings screen. execute checks the action against a chain of
 * names and returns false for any it does not know. Most branches post a Runnable to the UI thread
 * and reply later with a JSONObject, often holding a single "result" key. initialize must run
 * first because logEvent uses the FirebaseAnalytics instance it creates. In most UI-thread
 * branches errors are printed and still answered with success, so JavaScript receives a partial or
 * empty object instead of a failure.
 */
package com.belvirio.swing.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwingInterfacePlugin extends CordovaPlugin {

    /**
     * Null until initialize runs; logEvent dereferences it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity activity = cordova.getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private void logEvent(String event, String value) {
        Log.d("FirebaseCustomPlugin", "Logging event: " + event + " with value: " + value);

        // 사용자 정의 이벤트와 값을 기록
        Bundle params = new Bundle();
        // The single value is always stored under the key "value", so every event carries exactly
        // one string parameter.
        params.putString("value", value);

        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Returning true only means the action was recognised. The reply arrives later through
     * callbackContext, and some branches never send one.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("doBlockCapture".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // FLAG_SECURE stops screenshots and screen recording of this window. The
                        // flag stays set until something clears it.
                        cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if (action.equals("logEvent")) {
            // A missing argument makes getString throw JSONException, which leaves execute before
            // any reply is sent.
            String event = args.getString(0);
            String value = args.getString(1);
            logEvent(event, value);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return true;
        } else if ("getAppInfo".equals(action)) {
            try {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int version = Build.VERSION.SDK_INT;
                String versionRelease = Build.VERSION.RELEASE;
                String radioVersion = Build.getRadioVersion();
                PackageManager manager = cordova.getActivity().getPackageManager();
                PackageInfo pInfo = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
                // This runs here, off the UI thread, because getAdvertisingIdInfo does blocking
                // work and refuses to run on the main thread. Any failure, such as Google Play
                // services being unavailable, goes to the error callback.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity());

                String appVersion = pInfo.versionName;
                // The values gathered above are captured by the Runnable, which only builds the
                // JSON and sends it.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("model",model);
                            jsonObj.put("sdk_version", version);
                            jsonObj.put("version_release", versionRelease);
                            jsonObj.put("manufacturer", manufacturer);
                            jsonObj.put("app_version", appVersion);
                            jsonObj.put("radio_version", radioVersion);
                            jsonObj.put("package_name", pInfo.packageName);
                            jsonObj.put("ad_id", adInfo.getId());
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObj);
                    }
                });
            }catch(Exception e){
                callbackContext.error(e.getMessage());
            }
        } else if ("isCanBackKey".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // Reports whether the WebView has a page to go back to, and does not
                        // navigate.
                        jsonObj.put("result", webView.canGoBack());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("setBlackStatusBarColor".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        Window window = cordova.getActivity().getWindow();
                        // Parsing "#000000" gives opaque black for the status bar.
                        window.setStatusBarColor(Color.parseColor("#000000"));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("doBack".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // backHistory both navigates and returns whether a back step was taken.
                        jsonObj.put("result", webView.backHistory());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("isCanForwardKey".equals(action)) {
            // Always answers with an empty object and does not look at the WebView.
            callbackContext.success(new JSONObject());
        } else if ("downloadFileAndOpen".equals(action)) {
            String downloadURL = args.getString(0);
            String filename = URLUtil.guessFileName(downloadURL, null, null);
            // Each call gets its own DownloadUtils and receiver, and the reply comes from that
            // object once the download completes.
            DownloadUtils du = new DownloadUtils(cordova.getActivity(),callbackContext);
            du.downloadFile(cordova.getActivity(), downloadURL, filename);
        } else if ("requestManageExternalStorageForAnd".equals(action)) {
            try {
                // Exceptions are ignored and no reply is sent on this branch.
                requestManageAllFilePermission();
            } catch (Exception e) {
            }
        } else if (action.equals("runAndApp")) {
            try {
                // The argument is a package name. A null intent, meaning no launchable activity
                // was found for it, does nothing, and neither path sends a reply.
                Intent intent = webView.getContext().getPackageManager().getLaunchIntentForPackage(args.getString(0));
                if (intent != null) {
                    intent.setAction(Intent.ACTION_MAIN);
                    webView.getContext().startActivity(intent);
                }
            } catch (Exception e) {
            }
        } else if ("open".equals(action)) {
            String url = args.getString(0);
            String contentType = args.getString(1);
            // With only two arguments the file opens directly; a third argument of false shows a
            // chooser instead.
            Boolean directOpen = true;
            if (args.length() > 2) {
                directOpen = args.getBoolean(2);
            }
            this._open(url, contentType, directOpen, callbackContext);

        } else if ("clearHistory".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        webView.clearHistory();
                        jsonObj.put("result", true);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getOperatorName".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        jsonObj.put("result",telephonyManager.getNetworkOperatorName());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getCountrylso".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result",DeviceUtils.getCountryIso(cordova.getActivity()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getRoamingState".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result",DeviceUtils.getRoamingState(cordova.getActivity()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getLanguage".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result",DeviceUtils.getLanguage(cordova.getActivity()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getGeoLocale".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        SwingLocalUtils localUtils = new SwingLocalUtils(cordova.getActivity());
                        localUtils.init();
                        jsonObj.put("result",localUtils.getLocale());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getImei".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        SwingLocalUtils localUtils = new SwingLocalUtils(cordova.getActivity());
                        localUtils.init();
                        jsonObj.put("result",DeviceUtils.getImei(cordova.getActivity()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("wakeup".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No reply is sent, and the keep-screen-on flag stays until it is cleared.
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else if ("getPhoneNumber".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result",DeviceUtils.getPhoneNumber(cordova.getActivity()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else if ("getGoogleId".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result",DeviceUtils.getGoogleAccount(cordova.getActivity()));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObj);
                }
            });
        } else {
            // Cordova reports false as an invalid action to the JavaScript side.
            return false;
        }
        return true;
    }

    private void requestManageAllFilePermission() {
        // Applies only above Android 10, i.e. API 30 and later; on earlier versions nothing
        // happens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", cordova.getActivity().getPackageName())));
                // Opens the all-files-access settings page for this package, with 2296 as the
                // request code. If that fails, the generic screen below is opened with the same
                // code.
                cordova.getActivity().startActivityForResult(intent, 2296);
            } catch (Exception ex) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                cordova.getActivity().startActivityForResult(intent, 2296);
            }
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            try {
                if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                    // FileUri - Convert it to contentUri.
                    File file = new File(attachmentUri.getPath());
                    // Uses the ".provider" authority, as _open does, rather than DownloadUtils'
                    // ".fileprovider". getUriForFile throws when the authority does not match a
                    // FileProvider that has been declared.
                    attachmentUri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".provider", file);
                }

                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(openAttachmentIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "unable_to_open_file", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Resolves the url to a local path, checks that the file exists, builds a VIEW intent with a
     * suitable URI and type, then starts it directly or through a chooser. The callback gets
     * success once the activity has been launched, not when the viewer closes.
     */
    private void _open(String url, String contentType, Boolean directOpen, final CallbackContext callbackContext) throws JSONException {

        try {
            CordovaResourceApi resourceApi = webView.getResourceApi();
            // The URL is remapped through Cordova's resource API, then its prefix is stripped. If
            // this fails, url stays as it was given, and a value that still carries a scheme will
            // not match an existing file below.
            Uri fileUri = resourceApi.remapUri(Uri.parse(url));
            url = stripFileProtocol(fileUri.toString());
        } catch (Exception ex) {
            // do nothing
        }

        File file = new File(url);

        if (!file.exists()) {
            JSONObject error = new JSONObject();
            // The error reports the ordinal of PluginResult.Status.ERROR as a number, along with a
            // message.
            error.put("status", PluginResult.Status.ERROR.ordinal());
            error.put("message", "File not found");
            callbackContext.error(error);
            return;
        }

        try {
            Uri fileURL = Uri.fromFile(file);

            Intent intentView = new Intent(Intent.ACTION_VIEW);

            // A JavaScript null arrives from getString as the text "null", so that text, an empty
            // string and a blank string all count as no type.
            if (contentType == null || "null".equals(contentType) || "".equals(contentType.trim())) {
                // The type is guessed from the file name and can still be null for an unknown
                // extension.
                contentType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context context = cordova.getActivity().getApplicationContext();
                Uri contentUri = FileProvider.getUriForFile(context, cordova.getActivity().getPackageName() + ".provider", file);
                intentView.setDataAndType(contentUri, contentType);
                intentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentView.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentView, PackageManager.MATCH_DEFAULT_ONLY);
                // Grants read and write on the URI to every activity that can handle the intent,
                // so whichever app is picked, even through the chooser, can open it.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                intentView.setDataAndType(fileURL, contentType);
                intentView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            if (directOpen) {
                cordova.getActivity().startActivity(intentView);
            } else {
                cordova.getActivity().startActivity(Intent.createChooser(intentView, "Open File in..."));
            }

            callbackContext.success();
        } catch (ActivityNotFoundException e) {
            JSONObject error = new JSONObject();
            error.put("status", PluginResult.Status.ERROR.ordinal());
            error.put("message", "Activity not found: " + e.getMessage());
            callbackContext.error(error);
        }

    }

    /**
     * Strip off the 'file://' or 'content://' prefix.
     *
     * @param fileUrl A file url.
     * @return The path without the prefix.
     */
    private String stripFileProtocol(String fileUrl) {
        if (fileUrl.startsWith("file://")) {
            fileUrl = fileUrl.substring(7);
        } else if (fileUrl.startsWith("content://")) {
            fileUrl = fileUrl.substring(10);
        }
        return fileUrl;
    }

}
