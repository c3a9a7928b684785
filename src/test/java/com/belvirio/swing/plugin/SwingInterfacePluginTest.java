/*
 * Runs SwingInterfacePlugin's actions under Robolectric the way cordova.js does, through the
 * prompt hook of Cordova's bridge. setUp builds the test activity, reaches the bridge inside the
 * web view engine by reflection, takes the bridge secret that the later prompts carry, and clears
 * FileProvider's cached roots. exec and poll then send an action or collect a later answer and
 * decode it to a status and payload. Each test checks that answer and the effect on the window,
 * the web view, or the shadowed telephony, account, package and download services.
 */
package com.belvirio.swing.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.belvirio.swing.app.MainActivity;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwingInterfacePluginTest {

    private MainActivity activity;
    private SystemWebView webView;
    private CordovaBridge bridge;
    /**
     * Set in setUp for each test; exec and poll put it into every prompt they send.
     */
    private String secret;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // SystemWebViewEngine keeps its CordovaBridge in a private field, so reflection is the way
        // in; from then on the tests call the bridge as the page's prompt would.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(webView.getCordovaWebView().getEngine());
        // gap_init answers the secret, so this must run before any exec or poll.
        secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0");
        // FileProvider keeps the roots it found, those of an earlier test's folders, in a static field.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing makes the provider read its roots again from this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Calls the action as cordova.js does; answers what is sent back at once, as "S01 {...}". */
    private String exec(String action, String args) {
        // The message names the secret, the service, the action and the callback id cb, and args
        // is the JSON array of arguments. An action that sends nothing back at once yields an
        // empty string, which decode leaves as it is.
        return decode(bridge.promptOnJsPrompt("https://localhost/", args,
                "gap:[" + secret + ",\"SwingInterfacePlugin\",\"" + action + "\",\"cb\"]"));
    }

    /** What the plug-in sent back later, as cordova.js polls for it. */
    private String poll() {
        // gap_poll hands back what the plug-in queued after the exec returned, such as the answer
        // to a finished download.
        return decode(bridge.promptOnJsPrompt("https://localhost/", "", "gap_poll:" + secret));
    }

    private static String decode(String encoded) {
        // Cordova prefixes the message with its length and puts the callback id after the status,
        // so 9 S01 cb {} becomes S01 {}. S or F marks success or failure, the two digits are the
        // PluginResult status, and a leading s marks a string payload.
        return encoded.replaceFirst("^\\d+ (\\w+) cb ", "$1 ");
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void doBlockCaptureSecuresTheWindow() {
        assertEquals("S01 {}", exec("doBlockCapture", "[]"));
        // Tested by mask, since the window carries other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void setBlackStatusBarColor() {
        // Starting from white makes the check prove that the action set black rather than finding
        // it already there.
        activity.getWindow().setStatusBarColor(Color.WHITE);
        assertEquals("S01 {}", exec("setBlackStatusBarColor", "[]"));
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void wakeupKeepsTheScreenOnAndAnswersNothing() {
        // Only an empty string comes back, so the effect on the window is the whole check.
        assertEquals("", exec("wakeup", "[]"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void historyActionsAskAndMoveTheWebView() {
        // With no history both actions answer false.
        assertEquals("S01 {\"result\":false}", exec("isCanBackKey", "[]"));
        assertEquals("S01 {\"result\":false}", exec("doBack", "[]"));
        // Two entries give one step back, so doBack moves from b.html to a.html.
        shadowOf(webView).pushEntryToHistory("https://localhost/a.html");
        shadowOf(webView).pushEntryToHistory("https://localhost/b.html");
        assertEquals("S01 {\"result\":true}", exec("isCanBackKey", "[]"));
        assertEquals("S01 {\"result\":true}", exec("doBack", "[]"));
        assertEquals("https://localhost/a.html", webView.getUrl());
        // c.html makes back possible again, so canGoBack being false afterwards shows that
        // clearHistory emptied the list.
        shadowOf(webView).pushEntryToHistory("https://localhost/c.html");
        assertEquals("S01 {\"result\":true}", exec("clearHistory", "[]"));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(webView.canGoBack());
    }

    @Test
    public void isCanForwardKeyAnswersEmpty() {
        assertEquals("S01 {}", exec("isCanForwardKey", "[]"));
    }

    @Test
    public void logEventSendsTheValueToAnalytics() {
        // The FirebaseAnalytics class on the test classpath logs each event under this tag with
        // its Bundle, which prints the argument under the key value.
        assertEquals("S01 sOK", exec("logEvent", "[\"level_up\",\"7\"]"));
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.contains("level_up") && logged.contains("value=7"));
    }

    @Test
    public void missingArgumentGivesCordovasJsonError() {
        // One argument where two are read: the missing index throws JSONException, which Cordova
        // answers with status 8 and JSON error, and nothing reaches the log.
        assertEquals("F08 sJSON error", exec("logEvent", "[\"ev\"]"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void unknownActionIsInvalid() {
        // Status 7 is what Cordova sends back when the plug-in does not handle the action.
        assertEquals("F07 sInvalid action", exec("doSomething", "[]"));
    }

    @Test
    public void getAppInfoAnswersDeviceAndAppFacts() throws Exception {
        String answer = exec("getAppInfo", "[]");
        // The payload after S01 and a space is a JSON object.
        JSONObject info = new JSONObject(answer.substring("S01 ".length()));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk_version"));
        assertEquals(Build.VERSION.RELEASE, info.getString("version_release"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals("1.0.0", info.getString("app_version"));
        assertEquals("com.belvirio.swing.app", info.getString("package_name"));
        // The AdvertisingIdClient on the test classpath makes a random UUID on the first call, so
        // only its presence can be checked.
        assertFalse(info.getString("ad_id").isEmpty());

        // With the app's own package gone the lookup fails, and the answer carries the package
        // name as its message.
        shadowOf(activity.getPackageManager()).removePackage("com.belvirio.swing.app");
        assertEquals("F09 scom.belvirio.swing.app", exec("getAppInfo", "[]"));
    }

    @Test
    public void getLanguageKeepsSupportedLanguagesAndElseAnswersEnglish() {
        // Each pair is the language set and the one expected back: ko, ja and in come back
        // unchanged, while fr falls back to en.
        String[][] cases = {{"ko", "ko"}, {"ja", "ja"}, {"in", "in"}, {"fr", "en"}};
        for (String[] c : cases) {
            // Copying the configuration keeps all its other fields, so only the locale changes for
            // the resources the plug-in reads.
            Configuration configuration = new Configuration(activity.getResources().getConfiguration());
            configuration.setLocale(new Locale(c[0]));
            activity.getResources().updateConfiguration(configuration, null);
            assertEquals("S01 {\"result\":\"" + c[1] + "\"}", exec("getLanguage", "[]"));
        }
    }

    @Test
    public void getGeoLocaleJoinsTheLanguageWithTheCountryTheDeviceIsIn() {
        // The network's country wins over the SIM's, giving en_JP; emptied, it falls to the SIM's
        // kr, giving en_KR; with both empty the configuration's US is used. That the answer
        // changes between calls shows the country is worked out again on each call.
        telephony().setSimCountryIso("kr");
        telephony().setNetworkCountryIso("jp");
        assertEquals("S01 {\"result\":\"en_JP\"}", exec("getGeoLocale", "[]"));
        telephony().setNetworkCountryIso("");
        assertEquals("S01 {\"result\":\"en_KR\"}", exec("getGeoLocale", "[]"));
        telephony().setSimCountryIso("");
        assertEquals("S01 {\"result\":\"en_US\"}", exec("getGeoLocale", "[]"));
    }

    @Test
    public void telephonyActionsAnswerTheNetworkAndSim() {
        telephony().setNetworkOperatorName("SKTelecom");
        telephony().setSimCountryIso("kr");
        telephony().setIsNetworkRoaming(true);
        assertEquals("S01 {\"result\":\"SKTelecom\"}", exec("getOperatorName", "[]"));
        assertEquals("S01 {\"result\":\"kr\"}", exec("getCountrylso", "[]"));
        assertEquals("S01 {\"result\":true}", exec("getRoamingState", "[]"));
    }

    @Test
    public void getImeiAnswersEmptyWhenNotAllowed() {
        telephony().setDeviceId("356938035643809");
        assertEquals("S01 {\"result\":\"356938035643809\"}", exec("getImei", "[]"));
        // Without the phone-state permission the answer is an empty result, not a failure;
        // getPhoneNumber behaves the same way below.
        telephony().setReadPhoneStatePermission(false);
        assertEquals("S01 {\"result\":\"\"}", exec("getImei", "[]"));
    }

    @Test
    public void getPhoneNumberAnswersEmptyWhenNotAllowed() {
        telephony().setLine1Number("01012345678");
        assertEquals("S01 {\"result\":\"01012345678\"}", exec("getPhoneNumber", "[]"));
        telephony().setReadPhoneStatePermission(false);
        assertEquals("S01 {\"result\":\"\"}", exec("getPhoneNumber", "[]"));
    }

    @Test
    public void getGoogleIdAnswersTheLastGoogleAccount() {
        // With no accounts the result is an empty string.
        assertEquals("S01 {\"result\":\"\"}", exec("getGoogleId", "[]"));
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("first@gmail.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("last@gmail.com", "com.google"));
        // Two com.google accounts and one of another type: the answer is the com.google account
        // added last, and the other type is ignored.
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        assertEquals("S01 {\"result\":\"last@gmail.com\"}", exec("getGoogleId", "[]"));
    }

    @Test
    public void runAndAppStartsTheLaunchActivity() {
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // The package gets an activity with a MAIN and LAUNCHER filter, which the action must find
        // in order to start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        assertEquals("", exec("runAndApp", "[\"com.example.game\"]"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void requestManageExternalStorageOpensTheAppsAllFilesAccessSettings() {
        // The settings screen is started for a result, carrying the app's own package as a
        // package: URI and request code 2296.
        assertEquals("", exec("requestManageExternalStorageForAnd", "[]"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:com.belvirio.swing.app", started.intent.getDataString());
        assertEquals(2296, started.requestCode);
    }

    @Test
    public void openViewsTheFileThroughTheProvider() throws Exception {
        // The file has to exist: b.pdf, never created, gets status 9 with a JSON object saying
        // File not found.
        File file = new File(activity.getFilesDir(), "a.pdf");
        assertTrue(file.createNewFile());
        assertEquals("S01 sOK", exec("open", "[\"" + file + "\",\"application/pdf\"]"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI uses the authority package name plus .provider, with the files directory under
        // files/.
        assertEquals("content://com.belvirio.swing.app.provider/files/a.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertEquals("F09 {\"status\":9,\"message\":\"File not found\"}",
                exec("open", "[\"" + new File(activity.getFilesDir(), "b.pdf") + "\",\"application/pdf\"]"));
    }

    @Test
    public void openWithoutDirectOpenGoesThroughAChooser() throws Exception {
        File file = new File(activity.getFilesDir(), "a.txt");
        assertTrue(file.createNewFile());
        // A third argument of false wraps the view intent in a chooser, which holds it as
        // EXTRA_INTENT.
        assertEquals("S01 sOK", exec("open", "[\"" + file + "\",\"text/plain\",false]"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.belvirio.swing.app.provider/files/a.txt", view.getDataString());
    }

    /** Hands the completion of the download to the receivers that are registered now. */
    private void complete(DownloadManager downloads, long id, int status) {
        // Setting the status on the request's shadow makes the download manager report it for this
        // id.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // A device hands the receiver the activity that registered it.
        for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(complete)) {
            receiver.onReceive(activity, complete);
        }
    }

    @Test
    public void downloadFileAndOpenOpensTheFinishedDownload() {
        // A private directory serves as both external storage roots, so the download destination
        // is a known path.
        File storage = activity.getDir("sdcard", Context.MODE_PRIVATE);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Both requests are answered with an empty string at once; the shadow numbers them 0 and 1
        // in the order they were queued.
        assertEquals("", exec("downloadFileAndOpen", "[\"https://example.com/files/report.pdf\"]"));
        assertEquals("", exec("downloadFileAndOpen", "[\"https://example.com/files/plan.pdf\"]"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        // Title, MIME type and the file name under Download/ come from the last segment of the
        // URL, report.pdf.
        assertEquals(Uri.fromFile(new File(storage, "Download/report.pdf")), request.getDestination());

        complete(downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Unlike open, this URI uses the .fileprovider authority and an external root over the
        // storage directory.
        assertEquals("content://com.belvirio.swing.app.fileprovider/external/Download/report.pdf", view.getDataString());
        // The answer held back at exec time arrives by poll once the download has finished.
        assertEquals("S01 {}", poll());

        // The second download is answered when it, not the first, finishes.
        complete(downloads, 1, DownloadManager.STATUS_SUCCESSFUL);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.belvirio.swing.app.fileprovider/external/Download/plan.pdf", view.getDataString());
        assertEquals("S01 {}", poll());
    }

    @Test
    public void downloadFileAndOpenReportsAFailedDownload() {
        assertEquals("", exec("downloadFileAndOpen", "[\"https://example.com/files/missing.pdf\"]"));
        complete((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE), 0, DownloadManager.STATUS_FAILED);
        // A failed download opens nothing and is answered with a failure status and a message.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("F09 sDownload failed", poll());
    }
}
