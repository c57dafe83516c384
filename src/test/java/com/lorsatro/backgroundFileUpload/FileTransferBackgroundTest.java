package com.lorsatro.backgroundFileUpload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;

import standin.AwsStandIn;

/**
 * Loads the plugin as Cordova does, from plugin.xml, and runs its actions against the AWS stand-in.
 * FileTransferBackground builds its TransferUtility once a process, and Robolectric keeps statics
 * from test to test, so the methods run in name order: the action before initManager first, then
 * the first initManager, whose network-loss receiver the later tests no longer reach.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTransferBackgroundTest {
    /**
     * Shared by all tests, so objects stored by an earlier test stay visible to later ones until
     * stopStandIn.
     */
    private static AwsStandIn aws;
    /**
     * Static so it outlives each test, matching the SDK that is built once a process; it stays
     * null until the first initManager, and network() would fail if called before then.
     */
    private static Context sdkContext;
    /**
     * JUnit makes a new instance per test, so this map starts empty each test. Results are kept in
     * send order per callback id, and the copy-on-write lists let await iterate while new results
     * arrive.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private PluginManager pluginManager;
    /**
     * Counts exec calls in this test: ids run FileTransferBackground1, 2, and so on, so after a
     * call the id of that call is "FileTransferBackground" + calls, as test4 relies on.
     */
    private int calls;

    @BeforeClass
    public static void startStandIn() throws Exception {
        aws = new AwsStandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        aws.stop();
    }

    @Before
    public void loadPlugin() throws Exception {
        // Reads the feature entries from plugin.xml in the working directory, so the plugin class
        // is found under the service name that exec passes.
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        // Only sendPluginResult and getPreferences are acted on; every other web view method does
        // nothing and returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        // args[0] is the result and args[1] the callback id; a call whose callback
                        // is kept can collect several results under one id.
                        results.computeIfAbsent((String) args[1], id -> new CopyOnWriteArrayList<>())
                                .add((PluginResult) args[0]);
                    }
                    // An empty CordovaPreferences is returned, so every preference lookup falls
                    // back to its default.
                    return method.getName().equals("getPreferences") ? new CordovaPreferences() : null;
                });
        pluginManager = new PluginManager(webView, new Host(), config.getPluginEntries());
        pluginManager.init();
    }

    @Test
    public void test0_actionBeforeInitManagerIsAnError() throws Exception {
        // The upload must be answered at once with an ERROR carrying an error field; if nothing
        // were answered synchronously, the null result would make assertErrorResult throw.
        assertErrorResult(upload("early", file("too early".getBytes()), "early.txt"));
    }

    @Test
    public void test1_initManagerPausesWaitingUploads() throws Exception {
        initManager();
        byte[] bytes = "kept while offline".getBytes();
        int awsUploadId = uploadWithoutNetwork("waiting", bytes);
        // The second initManager meets the upload that is waiting for the network. Restoring the
        // network and running the looper for a second must therefore still leave nothing stored.
        initManager();
        network(true);
        runMainLooperFor(1000);
        assertNull(aws.object("bucket", "waiting.txt"));

        // Only the explicit resume sends it, and its UPLOADED event carries the same awsUploadId
        // that the observer had.
        resume("waiting", awsUploadId);
        assertEquals(awsUploadId, await("waiting", "UPLOADED").getInt("awsUploadId"));
        assertArrayEquals(bytes, aws.object("bucket", "waiting.txt"));
    }

    @Test
    public void test2_uploadsEachFileToItsBucketAndKey() throws Exception {
        initManager();
        byte[] first = "first file".getBytes();
        byte[] second = "the second file".getBytes();
        upload("one", file(first), "photos/one.txt");
        JSONObject progress = await("one", "UPLOADING");
        // bytesTotal is the whole file size, here 10 bytes for "first file".
        assertEquals(first.length, progress.getLong("bytesTotal"));
        assertEquals(progress.getInt("awsUploadId"), await("one", "UPLOADED").getInt("awsUploadId"));
        upload("two", file(second), "photos/two.txt");
        // Each upload gets its own awsUploadId.
        assertTrue(await("two", "UPLOADED").getInt("awsUploadId") != progress.getInt("awsUploadId"));
        assertArrayEquals(first, aws.object("bucket", "photos/one.txt"));
        assertArrayEquals(second, aws.object("bucket", "photos/two.txt"));
    }

    @Test
    public void test3_uploadOfAMissingFileIsAnError() throws Exception {
        initManager();
        // A file that does not exist must be refused at once rather than reported through a later
        // event.
        assertErrorResult(upload("missing", new File("/no/such/file.txt"), "missing.txt"));
    }

    @Test
    public void test4_pausedUploadResumesToTheEnd() throws Exception {
        initManager();
        byte[] bytes = "paused, then resumed".getBytes();
        // Waits offline, then the network returns and a second upload is sent; the first upload is
        // paused by its awsUploadId, passed as a JSON string inside the array.
        int awsUploadId = uploadWithoutNetwork("paused", bytes);
        network(true);
        upload("running", file("sent meanwhile".getBytes()), "running.txt");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("pauseUpload", "[\"" + awsUploadId + "\"]").getStatus());
        await("running", "UPLOADED");
        // calls still names the pauseUpload call here, so a list holding exactly one result shows
        // that the pause sent nothing after its own OK.
        assertEquals(1, results.get("FileTransferBackground" + calls).size());
        resume("paused", awsUploadId);
        await("paused", "UPLOADED");
        assertArrayEquals(bytes, aws.object("bucket", "paused.txt"));
    }

    @Test
    public void test5_resumeOfAnUnknownUploadFails() throws Exception {
        initManager();
        // The answer for 99999 must come as a FAILED event for "ghost", found by await, not as an
        // immediate error.
        resume("ghost", 99999);
        await("ghost", "FAILED");
    }

    @Test
    public void test6_removeUploadDeletesTheRecord() throws Exception {
        initManager();
        int awsUploadId = uploadWithoutNetwork("removed", "never sent".getBytes());
        // The first removal deletes the record and answers OK; the second finds no record and
        // answers ERROR.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("removeUpload", "[\"" + awsUploadId + "\"]").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("removeUpload", "[\"" + awsUploadId + "\"]").getStatus());
        network(true);
        // An argument array with no awsUploadId is an error answered at once.
        assertErrorResult(exec("removeUpload", "[]"));
    }

    @Test
    public void test7_noEventsAfterDestroy() throws Exception {
        initManager();
        pluginManager.onDestroy();
        // After onDestroy, nothing is sent during the call, so exec finds no result and returns
        // null.
        assertNull(resume("ghost", 99999));
    }

    private static void assertErrorResult(PluginResult result) throws Exception {
        // getStatus gives an int, so it is compared with the ordinal of the enum.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(new JSONObject(result.getMessage()).has("error"));
    }

    /** The SDK is built once a process, on the context of the first initManager: its network is the one to change. */
    private void initManager() {
        exec("initManager", "[]");
        // Only the first call sets it: the SDK keeps listening on the application of the first
        // initManager, whatever application a later test runs with.
        if (sdkContext == null) {
            sdkContext = RuntimeEnvironment.getApplication();
        }
    }

    /** Takes the network away or brings it back where the SDK looks, and tells the SDK's receiver. */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) sdkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast reaches receivers registered on sdkContext, which is where the SDK's
        // receiver was registered.
        sdkContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts an upload of the bytes to key id.txt that waits for the network; returns its awsUploadId. */
    private int uploadWithoutNetwork(String id, byte[] bytes) throws Exception {
        network(false);
        upload(id, file(bytes), id + ".txt");
        // uploadObserver is static, read with get(null) right after the upload so that it holds
        // this upload's observer.
        Field observer = FileTransferBackground.class.getDeclaredField("uploadObserver");
        observer.setAccessible(true);
        return ((TransferObserver) observer.get(null)).getId();
    }

    private static void runMainLooperFor(long millis) throws InterruptedException {
        // Idles the main looper about every 20 ms until millis of wall time have passed, so
        // callbacks posted to the main thread run on the test thread.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File file(byte[] bytes) throws Exception {
        // A new temp file each time, so two uploads in one test never share a path.
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private PluginResult upload(String id, File file, String key) throws Exception {
        // The key goes inside parameters and the bucket is always "bucket", matching what
        // aws.object is asked for.
        return exec("startUpload", new org.json.JSONArray().put(new JSONObject().put("id", id)
                .put("filePath", file.getPath()).put("bucket", "bucket")
                .put("parameters", new JSONObject().put("key", key))).toString());
    }

    private PluginResult resume(String id, int awsUploadId) throws Exception {
        return exec("resumeUpload", "[" + new JSONObject().put("id", id).put("awsUploadId", awsUploadId) + "]");
    }

    /** Sends one action as Cordova's bridge does; returns what it answered at once, or null. */
    private PluginResult exec(String action, String args) {
        String callbackId = "FileTransferBackground" + (++calls);
        pluginManager.exec("FileTransferBackground", action, callbackId, args);
        // Only results sent during pluginManager.exec itself are seen here, and only the first of
        // them is returned.
        List<PluginResult> answered = results.get(callbackId);
        return answered == null ? null : answered.get(0);
    }

    /** Waits, running the main looper, for an event of the upload with this id in this state. */
    private JSONObject await(String id, String state) throws Exception {
        // Gives each event up to 20 seconds of wall time.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Every callback id is scanned, so an event counts whichever call sent it and however
            // long ago it was sent in this test.
            for (List<PluginResult> sent : results.values()) {
                for (PluginResult result : sent) {
                    // Non-JSON messages are matched against an empty object and so never match.
                    JSONObject json = result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON
                            ? new JSONObject(result.getMessage()) : new JSONObject();
                    if (id.equals(json.optString("id")) && state.equals(json.optString("state"))) {
                        return json;
                    }
                }
            }
            runMainLooperFor(20);
        }
        // The failure message lists every result received, to show which events did arrive.
        fail("no " + state + " event for " + id + " in " + results);
        return null;
    }

    /** The host's part that Cordova's activity plays for a plugin. */
    private static class Host implements CordovaInterface {
        /**
         * Only getContext gives a real value, the Robolectric application; hasPermission grants
         * every permission and the other methods do nothing or return null.
         */
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        }

        public void setActivityResultCallback(CordovaPlugin plugin) {
        }

        public AppCompatActivity getActivity() {
            return null;
        }

        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        public Object onMessage(String id, Object data) {
            return null;
        }

        public ExecutorService getThreadPool() {
            return null;
        }

        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        }

        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
