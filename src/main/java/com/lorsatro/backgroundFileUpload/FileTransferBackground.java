/*
 * Exposes S3 uploads to a Cordova app: JavaScript calls execute, which routes an action name to
 * start, pause, resume or delete an upload, or to set up the transfer manager. Static fields hold
 * one S3 client, one credentials provider and one TransferUtility. Only initManager builds that
 * utility, so it must run before the other actions. Each started or resumed upload gets a listener
 * that turns state and progress events into kept-alive plugin results on the most recent upload or
 * resume callback. A one-second timer samples the byte count into a readable transfer rate sent
 * with progress. The timer starts on the first progress event and is cleared on completion,
 * failure, pause, cancel or destroy.
 */
package com.lorsatro.backgroundFileUpload;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferBackground extends CordovaPlugin {
    /**
     * Static, so the client, provider, utility and last observer outlive this plugin instance and
     * are shared by every instance in the process; the client, provider and utility are each built
     * once on first use.
     */
    private static AmazonS3Client sS3Client = null;
    private static CognitoCachingCredentialsProvider sCredProvider = null;
    private static TransferUtility transferUtility;
    private static TransferObserver uploadObserver;
    /**
     * Replaced by each upload or resume; every listener reads it when an event fires, so events
     * from an earlier upload go to the newest callback and are told apart only by their id field.
     */
    private CallbackContext uploadCallback;
    private final static String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    /**
     * Parsed by Regions.fromName for the S3 client only; the credentials provider uses
     * Regions.US_EAST_1 directly.
     */
    private final static String BUCKET_REGION = "us-east-1";
    private Timer transferRateTimer;
    /**
     * Null until the timer's first tick and after each reset, so progress events sent in those
     * gaps have no rate to report.
     */
    private String transferRate;
    /**
     * Latest bytesCurrent from whichever upload reported progress last; the timer samples it each
     * second.
     */
    private long bytesSent;
    /**
     * Set by onDestroy and never cleared, so from then on no result is sent to JavaScript.
     */
    private boolean hasBeenDestroyed = false;
    /**
     * Up to 60 one-second samples of bytesSent, written by the timer thread and cleared by
     * resetTransferRate, hence the synchronized wrapper.
     */
    private List<Long> lastMinuteTransferHistory = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Any action name not matched below, compared case-insensitively, starts a new upload. A
     * missing argument becomes null and fails inside the action; that exception, like a failed
     * cast of a non-object argument, is caught below and reported. Returning true for every action
     * tells Cordova it was handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        try {
            if (action.equalsIgnoreCase("removeUpload")) {
                //
                // Remove Upload
                //
                this.removeUpload(args.length() > 0 ? args.get(0).toString() : null, callback);
            } else if (action.equalsIgnoreCase("pauseUpload")) {
                //
                // Pause Upload
                //
                this.pauseUpload(args.length() > 0 ? args.get(0).toString() : null, callback);
            } else if (action.equalsIgnoreCase("resumeUpload")) {
                //
                // Resume Upload
                //
                this.resumeUpload(args.length() > 0 ? (JSONObject) args.get(0) : null, callback);
            } else if (action.equalsIgnoreCase("initManager")) {
                // Sends no result to the callback, on success or otherwise.
                this.initManager();
            } else {
                //
                // Upload
                //
                this.upload(args.length() > 0 ? (JSONObject) args.get(0) : null, callback);
            }
        }
        catch (Exception e) {
            // Errors go out as an ERROR result with the message under "error"; keeping the
            // callback lets the same JavaScript callback still receive later results.
            try {
                JSONObject error = new JSONObject();
                error.put("error", e.getMessage());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            }
            catch (JSONException error) {
                error.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Cordova calls this when the app's WebView goes away: no event is sent after it.
     */
    @Override
    public void onDestroy() {
        this.hasBeenDestroyed = true;
        resetTransferRate();
    }

    /**
     * Starts a new upload described by the given payload.
     */
    private void upload(JSONObject payload, CallbackContext callback) throws Exception {
        // Only an upload or a resume takes over uploadCallback, which the listeners read.
        this.uploadCallback = callback;
        // A null payload throws here on toString, and execute reports it as an error result.
        FileTransferSettings settings = new FileTransferSettings(payload.toString());
        this.sendVideoToAmazon(settings);
    }

    /**
     * Builds the shared TransferUtility if needed, then pauses every stored upload and drops its
     * listeners, so stored uploads stay idle until resumeUpload attaches a new listener. Each is
     * logged with its id, state and whole megabytes.
     */
    private void initManager() {
        initTransfer(cordova.getContext());

        transferUtility.pauseAllWithType(TransferType.UPLOAD);
        List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);

        for (TransferObserver observer : observers) {
            observer.cleanTransferListener();
            observer.refresh();


            LogMessage("ID DO UPLOAD: "+observer.getId());
            LogMessage("STATUS DO UPLOAD: "+observer.getState());
            LogMessage("MB TOTAL: "+bytesToMb(observer.getBytesTotal()));
            LogMessage("MB ENVIADOS: "+bytesToMb(observer.getBytesTransferred()));
        }
    }

    private void LogMessage(String msg) {
        Log.d("FileTransferBG", msg);
    }

    /**
     * The id is the integer transfer id that upload events report as awsUploadId; a null or
     * non-numeric id makes parseInt throw, which execute turns into an error result. The result is
     * OK only when the record was deleted.
     */
    private void removeUpload(String awsUploadId, CallbackContext callback) {

        LogMessage("Iniciou remoção de upload");

        boolean deleted = transferUtility.deleteTransferRecord(Integer.parseInt(awsUploadId));
        PluginResult pluginResult = new PluginResult(
                (deleted) ? PluginResult.Status.OK : PluginResult.Status.ERROR
        );
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * Same id rules as removeUpload; OK when pause returns true, ERROR otherwise. If the listener
     * later sees PAUSED, it only resets the rate and sends no event.
     */
    private void pauseUpload(String awsUploadId, CallbackContext callback) {
        LogMessage("Pausando upload");

        boolean paused = transferUtility.pause(Integer.parseInt(awsUploadId));
        PluginResult pluginResult = new PluginResult(
                (paused) ? PluginResult.Status.OK : PluginResult.Status.ERROR
        );
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * Uploads the file at settings.filePath to settings.bucket under the "key" entry of
     * settings.parameters. It stores the new transfer id on the settings object the listener
     * captures, so every event it sends carries that awsUploadId.
     */
    private void sendVideoToAmazon(FileTransferSettings settings) {
        Log.v("upload_log", "sendVideoToAmazon evidence: " + settings.filePath);
        uploadObserver = transferUtility.upload(settings.bucket, settings.parameters.get("key"),
                new File(settings.filePath));
        uploadObserver.refresh();
        settings.setAwsUploadId(uploadObserver.getId());
        uploadObserver.setTransferListener(uploadListener(settings));
    }

    /**
     * The payload must carry the awsUploadId of a stored transfer. When resume gives back null, a
     * FAILED error result with the payload id is sent instead. Otherwise old listeners are removed
     * before the new one is attached, so each event reaches JavaScript through one listener only.
     */
    private void resumeUpload(JSONObject payload, CallbackContext callback) throws Exception {
        this.uploadCallback = callback;
        FileTransferSettings settings = new FileTransferSettings(payload.toString());

        LogMessage("Iniciou resumo do upload");

        uploadObserver = transferUtility.resume(settings.awsUploadId);
        if (uploadObserver == null) {
            this.onUploadError(settings);
        } else {
            uploadObserver.refresh();

            // Clean anciente listener
            uploadObserver.cleanTransferListener();

            // Set new listener
            uploadObserver.setTransferListener(uploadListener(settings));
            LogMessage( "UPLOAD STATE: "+ uploadObserver.getState());
            LogMessage( "MB TOTAL: "+bytesToMb(uploadObserver.getBytesTotal()));
            LogMessage( "MB ENVIADOS: "+bytesToMb(uploadObserver.getBytesTransferred()));
        }
    }

    /**
     * The result carries the payload id, the message and the printed stack trace, each prefixed
     * with "upload failed: "; with a null error both are just that prefix. With no callback or
     * after destroy, nothing is sent and the rate is not reset.
     */
    private void onUploadError(FileTransferSettings settings, Exception error) {
        try {
            StringWriter stackTrace = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stackTrace);
            if (error != null) {
                error.printStackTrace(printWriter);
            }
            if (this.uploadCallback == null || this.hasBeenDestroyed) {
                // if callback is null or hasBeenDestroyed is now true, we cant do anything.
                return;
            }
            JSONObject json = new JSONObject();
            json.put("id", settings.id);
            // send an error message in error case
            String errorMessage = "upload failed: " + (error != null ? error.getMessage() : "");
            json.put("error", errorMessage);
            String stack = "upload failed: " + (error != null ? stackTrace.toString() : "");
            // send an error message in error case
            json.put("stackTrace", stack);
            json.put("state", "FAILED");
            resetTransferRate();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
            pluginResult.setKeepCallback(true);
            this.uploadCallback.sendPluginResult(pluginResult);
        }
        catch (Exception error1) {
            error1.printStackTrace();
        }
    }

    /**
     * Same as the other overload but without message or stack trace; used when resume finds no
     * transfer and when the listener sees FAILED.
     */
    private void onUploadError(FileTransferSettings settings) {
        try {
            if (this.uploadCallback == null || this.hasBeenDestroyed) {
                // if callback is null or hasBeenDestroyed is now true, we cant do anything.
                return;
            }
            JSONObject json = new JSONObject();
            json.put("id", settings.id);
            json.put("state", "FAILED");
            resetTransferRate();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
            pluginResult.setKeepCallback(true);
            this.uploadCallback.sendPluginResult(pluginResult);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Runs its body only while transferUtility is null, so the receiver is registered and the
     * utility built once per process. Transfers use a thread pool of two, and the SDK's
     * network-loss handler is registered for connectivity-change broadcasts.
     */
    private static void initTransfer(Context context){
        if(transferUtility == null) {
            TransferUtilityOptions options = new TransferUtilityOptions();
            options.setTransferThreadPoolSize(2);

            context.registerReceiver(
                    TransferNetworkLossHandler.getInstance(context),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            transferUtility = TransferUtility.builder()
                    .transferUtilityOptions(options)
                    .s3Client(getS3Client(context))
                    .context(context)
                    .build();
        }
    }

    /**
     * Created lazily from the application context and reused by every later call.
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context){
        if (sCredProvider == null) {
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    COGNITO_POOL_ID,
                    Regions.US_EAST_1);
        }
        return sCredProvider;
    }

    /**
     * Built once with the cached Cognito credentials and the region named by BUCKET_REGION.
     */
    private static AmazonS3Client getS3Client(Context context){
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
            sS3Client.setRegion(Region.getRegion(Regions.fromName(BUCKET_REGION)));
            sS3Client.setNotificationThreshold(512);
        }
        return sS3Client;
    }

    /**
     * Each listener captures its own settings object, so the ids it sends belong to its upload.
     * Callback, destroy flag and rate are read from the plugin when each event fires.
     */
    private TransferListener uploadListener(FileTransferSettings payload) {
        return new TransferListener() {
            // Held per listener, so the one-second throttle in onProgressChanged applies to each
            // upload separately.
            private Long lastProgressTimestamp = 0L;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.v("Upload STATE", state.toString());
                // COMPLETED sends an OK result with fixed "200" status fields; FAILED sends the
                // error result; PAUSED and CANCELED only stop the rate timer; any other state is
                // just logged.
                if (TransferState.COMPLETED == state) {
                    try {
                        if (uploadCallback == null || hasBeenDestroyed) {
                            // if callback is null or hasBeenDestroyed is now true, we cant do anything.
                            return;
                        }
                        JSONObject json = new JSONObject();
                        json.put("id", payload.id);
                        json.put("completed", true);
                        json.put("serverResponse", "200");
                        json.put("state", "UPLOADED");
                        json.put("statusCode", "200");
                        json.put("awsUploadId", payload.awsUploadId);

                        resetTransferRate();
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                        pluginResult.setKeepCallback(true);
                        uploadCallback.sendPluginResult(pluginResult);
                    }
                    catch (Exception error) {
                        error.printStackTrace();
                    }
                } else if (TransferState.FAILED == state) {
                    onUploadError(payload);
                    resetTransferRate();
                } else if (TransferState.PAUSED == state || TransferState.CANCELED == state) {
                    resetTransferRate();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Truncated percentage: 512 of 2048 bytes gives 25. With bytesTotal 0 the float
                // division gives NaN or infinity, which the int cast turns into 0 or
                // Integer.MAX_VALUE.
                int progress = (int) ((bytesCurrent / (float) bytesTotal) * 100);
                LogMessage("Bytes TOTAL"+bytesTotal);
                LogMessage("Bytes ENVIADOS"+bytesCurrent);
                // The rate timer starts lazily on the first progress event, and not after destroy.
                // resetTransferRate nulls it so the next upload starts a fresh one.
                if(transferRateTimer == null && !hasBeenDestroyed) {
                    estimateTransferRate();
                }
                // Updated on every event, throttled or not, so the timer always samples the newest
                // count.
                bytesSent = bytesCurrent;

                try {
                    Long now = System.currentTimeMillis()/1000;

                    // Timestamps are whole seconds, so at most one progress event per upload and
                    // wall-clock second reaches JavaScript. The initial value of 0 lets the first
                    // event through.
                    if (now - lastProgressTimestamp >= 1) {
                        LogMessage("id:" + payload.id + " progress: " + progress);
                        lastProgressTimestamp = now;
                        if (uploadCallback == null || hasBeenDestroyed) {
                            // if callback is null or hasBeenDestroyed is now true, we cant do anything.
                            return;
                        }
                        JSONObject json = new JSONObject();
                        json.put("id", payload.id);
                        json.put("progress", progress);
                        json.put("bytesTotal", bytesTotal);
                        json.put("bytesCurrent", bytesCurrent);
                        json.put("transferRate", transferRate);
                        json.put("state", "UPLOADING");
                        json.put("awsUploadId", payload.awsUploadId);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                        pluginResult.setKeepCallback(true);
                        uploadCallback.sendPluginResult(pluginResult);
                    }
                }
                catch (Exception error) {
                    // A failure while building or sending the progress result is reported as an
                    // upload error carrying that exception.
                    error.printStackTrace();
                    onUploadError(payload, error);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // SDK transfer errors go out with their message and stack trace.
                onUploadError(payload, ex);
            }
        };
    }

    /**
     * Every second, starting immediately, appends bytesSent to the history, dropping the oldest
     * sample once 60 are held. The sum of neighbouring differences equals last sample minus first,
     * divided by the number of intervals. For example, samples 0, 1000 and 3000 give 3000 / 2 =
     * 1500 bytes per second, formatted as "1.5 kB/s". A single sample gives 0 and so "0/s".
     */
    private void estimateTransferRate() {
        transferRateTimer = new Timer();
        transferRateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if(lastMinuteTransferHistory.size() < 60) {
                        lastMinuteTransferHistory.add(bytesSent);
                    } else {
                        lastMinuteTransferHistory.remove(0);
                        lastMinuteTransferHistory.add(bytesSent);
                    }

                    long bytesSentInLastMinute = 0L;
                    for(int observationIndex = 1; observationIndex < lastMinuteTransferHistory.size(); observationIndex++) {
                        long measurement1 = lastMinuteTransferHistory.get(observationIndex-1);
                        long measurement2 = lastMinuteTransferHistory.get(observationIndex);
                        bytesSentInLastMinute = bytesSentInLastMinute + (measurement2 - measurement1);
                    }
                    // With one sample there are no intervals, so 1 keeps the division from being
                    // by zero.
                    int totalTime = lastMinuteTransferHistory.size() > 1 ? lastMinuteTransferHistory.size() - 1 : 1;
                    long averageTransferRate = (int) bytesSentInLastMinute / totalTime;
                    transferRate = readableFileSize(averageTransferRate)+"/s";
                    Log.i("tag", "transferRate: "+transferRate);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, 0, 1000);
    }

    /**
     * Cancels and drops the timer so the next progress event starts a new one. It also clears
     * rate, byte count and history so old samples do not enter the next estimate.
     */
    private void resetTransferRate() {
        if(transferRateTimer != null) {
            transferRateTimer.cancel();
            transferRateTimer = null;
        }
        transferRate = null;
        bytesSent = 0L;
        lastMinuteTransferHistory.clear();
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1500 gives about 1.05, so group 1 and 1500 /
     * 1024 ≈ 1.46, printed as "1.5 kB". Zero and negative values give "0" with no unit.
     */
    private static String readableFileSize(long bytes) {
        if(bytes <= 0){
            return "0";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Whole mebibytes, truncated at each step: 5,000,000 bytes gives 4882, then 4.
     */
    private long bytesToMb(long bytes) {
        return bytes / 1024 / 1024;
    }
}
