/*
 * Bridges a Unity player to Android services. It downloads a video track in numbered chunks
 * through the system DownloadManager and reassembles them in order. It also finds and connects
 * cycling and heart-rate BLE sensors and hands their readings to Unity through a polled queue.
 * Unity constructs the class, which captures the current activity, a Handler and the preferences
 * into static fields, then calls the export methods. Download state is a per-chunk array persisted
 * in shared preferences so a restart can resume; DownloadManager broadcasts drive
 * checkDownloadProgress, which enqueues more chunks and passes finished ones to
 * processDownloadedChunk, while BLE callbacks push BLEState entries that exportGetBLEState drains
 * one at a time.
 */
package com.elvato.plugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvato.plugin.ble.BikeRxManager;
import com.elvato.plugin.ble.CSCManager;
import com.elvato.plugin.ble.CSCService;
import com.elvato.plugin.ble.DeviceListAdapter;
import com.elvato.plugin.ble.ExtendedBluetoothDevice;
import com.elvato.plugin.ble.HrRxManager;
import com.elvato.plugin.ble.IExtendedBluetoothDevice;
import com.elvato.plugin.ble.RxExtendedBluetoothDevice;
import com.elvato.plugin.ble.ScannerServiceParser;
import com.elvato.plugin.storage.StorageUtils;
import com.google.common.primitives.Longs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanSettings;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Nearly all state is static, so every instance shares it and a later construction replaces the
 * activity, Handler, queue and preferences set by an earlier one; static helpers called before the
 * first construction find these fields null.
 */
public class ElvaToPlugin {

    static String TAG = ElvaToPlugin.class.getSimpleName();
    /**
     * Receives download status strings such as DOWNLOAD_IN_PROGRESS, TRACK_READY and failure
     * messages. It is set by exportInitTracksAndCallback, and several download paths call it
     * without a null check, so that call must come before downloads start.
     */
    public static ElvaToCallback unityCallback;

    /**
     * Counts consecutive failed link requests in downloadTrack; any successful response resets it
     * to zero, and at four the retries stop and an error text is shown.
     */
    static int initFails = 0;

    /**
     * Written through instance setters but declared static, so the values are global; deviceId
     * feeds both the check-file name and the link request parameters.
     */
    public static int activationId;
    public static String deviceId;
    public static String deviceName;
    public static float appVersion;
    /**
     * Request codes passed to startActivityForResult for the document tree picker and to
     * startIntentSenderForResult for the companion device chooser; the activity's result handling
     * has to use the same values.
     */
    public static final int REQUEST_OPEN_DOC = 15;
    public static final int SELECT_DEVICE_REQUEST_CODE = 56;
    public static Handler mHandler;

    /**
     * True only when the manufacturer string lacks "pico" and the platform is below Android 12
     * (API 31); setUserInfo can still switch it off when the device name contains "pico". It
     * selects the companion-association path in startScanBLE and decides what onServiceUnbinded
     * does after a disconnect.
     */
    public static boolean ACTIVATE_COMPANION_API = (!android.os.Build.MANUFACTURER.toLowerCase().contains("pico")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

    /**
     * Always true, so both scan callbacks store the first device name they see and afterwards
     * accept only devices with that name.
     */
    private static final boolean SAVE_SENSOR = true;
    public static final boolean CHECK_CORRUPT_CHUNKS = true;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsScanningBLE;
    private BLEState mBLEState;
    /**
     * Producers are BLE broadcasts and manager callbacks, the consumer is exportGetBLEState; the
     * concurrent queue lets them run on different threads without explicit locking.
     */
    private static Queue<BLEState> mBLEStates;

    private CompanionDeviceManager deviceManager;

    public VideoInfo pendingPurchase = null;

    /**
     * Set when an HR or bike connection is started so tryConnectToDiscoveredBLE does not start a
     * second one; cleared by the matching disconnect handlers.
     */
    private static boolean bikeBleServiceRunning = false;
    private static boolean hrBleServiceRunning = false;

    /**
     * An empty filter accepts any device name; otherwise only a device whose name equals the
     * filter exactly is connected.
     */
    private static String bikeBleDeviceFilter = "";
    private static String hrBleDeviceFilter = "";

    protected static Activity mActivity;
    public static SharedPreferences sharedPref;

    /**
     * The host part of these URLs is replaced by the track_server preference, when one is saved,
     * before each link request in downloadTrack.
     */
    private static final String TRACK_UPDATE_URL="http://api.example/script/update_track.php" ;
    private static final String TRACK_DL_URL="http://api.example/script/download_track.php";
    private static final String REGISTER_USER_URL="http://api.example/script/register_user.php";
    private static final String GET_USER_INFO_URL="http://api.example/script/user_info.php";

    /**
     * Service UUIDs used as scan filters in startScanBLE; HR_PARCEL_UUID also marks a device as a
     * heart-rate sensor in tryConnectToDiscoveredBLE.
     */
    public static final ParcelUuid GC_PARCEL_UUID = ParcelUuid.fromString("A026EE07-0A7D-4AB3-97FA-F1500F9FEB8B");
    public static final ParcelUuid FTMS_PARCEL_UUID = ParcelUuid.fromString("00001826-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid CSP_PARCEL_UUID = ParcelUuid.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid CSC_PARCEL_UUID = ParcelUuid.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid HR_PARCEL_UUID = ParcelUuid.fromString("0000180D-0000-1000-8000-00805F9B34FB");

    /**
     * The track currently downloading, or null; most download methods dereference it without
     * checking, so they assume a download was started or restored first.
     */
    public static VideoInfo trackInDowload = null;
    public static float downloadedPct;

    /**
     * Zero means the level has not been read yet, which is how processDownload decides to call
     * setupBatteryCheck.
     */
    public static int batteryPct =0;
    private static long centerTxtEnd=0;

    /**
     * Values a chunksDownloads slot can hold besides a DownloadManager id: TO_DOWNLOAD waits for a
     * free slot, WAITING_LINK has a link request in flight, TO_MOVE is downloaded but not yet
     * appended, COMPLETE is appended to the track. The code treats any positive value as a running
     * download id.
     */
    private static final long TO_DOWNLOAD = 0;
    private static final long WAITING_LINK = -3;
    private static final long TO_MOVE = -1;
    private static final long COMPLETE = -2;

    /**
     * Held from the first processDownload until the track finishes or is cancelled, keeping Wi-Fi
     * active while DownloadManager works.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * One slot per chunk, indexed like downloadLinks, and null when no download is active. It is
     * saved as the "dl_id" preference after each state change that must survive a restart.
     */
    private static long[] chunksDownloads = null;
    /**
     * Set while processDownloadedChunk appends a chunk, so runs started meanwhile skip the copy
     * step; it is a plain flag, not a lock.
     */
    private static boolean chunkCopyInProgress = false;
    /**
     * Keeps the receiver from being registered twice or unregistered when it is not registered;
     * unregistering an unknown receiver throws.
     */
    private static boolean downloadReceiverRegistered = false;
    /**
     * Prefix the link server puts in front of a refusal message; the text after it is shown to the
     * user.
     */
    private static final String ERROR_PREFIX = "ERR:";
    /**
     * Left true when processDownload returns early because storage is not writable, and false once
     * that check passes.
     */
    public static boolean restartDownloadTrack = false;

    /**
     * Passed to onError by onIncorrectSensorMode; onError skips the bike disconnect for this code
     * only, so the sensor stays connected while the user fixes it.
     */
    public static final int INCORRECT_MODE_CODE = 4656; //HEX : 0x1230

    /**
     * A length of 0 makes SetCenterText choose the long toast.
     */
    public static void SetBottomText(String text) { SetCenterText(text, 0); }

    /**
     * The message is both queued for Unity and routed through onError with INCORRECT_MODE_CODE,
     * which logs it without tearing down the connection.
     */
    public static void onIncorrectSensorMode() {
        mBLEStates.add(new BLEState(BLEState.BLEStates.Error, "Error: sensor not in cadence mode, please remove battery and install it again"));
        onError("Error: sensor not in cadence mode, please remove battery and install it again", INCORRECT_MODE_CODE);
    }

    /**
     * Speed is divided by 100 and cadence by 2, with -1 kept as is: speed 2550 and cadence 170
     * become 25.5 and 85, queued as "25.500000@85@power". The root locale keeps the decimal point
     * a dot whatever the device language, so Unity can split and parse on "@".
     */
    public static void onFtmsDataReceived(int speed, int cadence, int dist, int power){
        float kmSpeed = speed == -1? -1 : speed / 100.0f;
        int rpmCadence = cadence == -1 ? -1 : cadence / 2;
        String value = String.format(Locale.ROOT, "%f@%d@%d", kmSpeed, rpmCadence, power);
        mBLEStates.add(new BLEState(BLEState.BLEStates.FtmsData, value));
    }

    /**
     * Only a grant does anything: it queues an all-zero FTMS sample so Unity sees data at once,
     * then writes difficulty 15 through the bike manager if one exists. A refusal is ignored.
     */
    public static void onFTMSControlGranted(boolean granted) {
        if(granted){
            onFtmsDataReceived(0, 0, 0, 0);
            if(bikeRxBleManager != null)
                bikeRxBleManager.writeDifficulty(15);
        }
    }

    /**
     * Handled exactly like an FTMS control grant.
     */
    public static void onGcControlGranted(boolean granted) {
        onFTMSControlGranted(granted);
    }

    /**
     * Queued as "gear@cadence@power" in the root locale, e.g. 2.5, 80 and 150 give
     * "2.500000@80@150"; -1 values from the broadcast pass through unchanged.
     */
    public static void onCrankMeasurementReceived(float gearRatio, int cadence, int power) {
        String value = String.format(Locale.ROOT, "%f@%d@%d", gearRatio, cadence, power);
        mBLEStates.add(new BLEState(BLEState.BLEStates.CrankData, value));
    }

    /**
     * Rx-based managers for the heart-rate and bike links, created in tryConnectToDiscoveredBLE
     * with rxBleClient, which only the Rx scan path in startScanBLE creates.
     */
    private static HrRxManager hrRxBleManager;
    private static BikeRxManager bikeRxBleManager;
    public static RxBleClient rxBleClient;
    /**
     * Kept so exportBLEStop can dispose the Rx scan.
     */
    private static Disposable scanSubscription;

    /**
     * Must run before any static method that uses the queue, Handler, activity or preferences. new
     * Handler() binds to the calling thread's Looper, so construction needs a thread that has one,
     * and delayed retries posted through mHandler later run there. It also installs a process-wide
     * uncaught exception handler.
     */
    public ElvaToPlugin() {

        mActivity = UnityPlayer.currentActivity;

        mHandler = new Handler();
        mIsScanningBLE = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mBLEStates =  new ConcurrentLinkedQueue<BLEState>();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(mActivity));
    }

    /**
     * Adds the chosen device as bonded with RSSI 0 and immediately tries to connect; mBleAdapter
     * must already exist, which exportBLEStart ensures.
     */
    public static void onCompanionDevicePaired(BluetoothDevice device){
        mBleAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device,  device.getName(), 0, true));
        notifyBleDataSetChanged();
    }

    public int exportGetSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    public boolean exportCheckDirectoryExists(String path) {
        File file =  new File(path);
        return file.exists();
    }

    /**
     * Returns only subdirectory names; File.list gives null when the path is not a readable
     * directory, and that null is returned as is.
     */
    String[] exportGetDirectories(String path) {
        File dir = new File(path);

        return dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isDirectory();
            }
        });
    }

    /**
     * Same as exportGetDirectories but keeps regular files; null for a missing or unreadable path.
     */
    String[] exportGetFiles(String path) {
        File dir = new File(path);

        return dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isFile();
            }
        });
    }

    /**
     * Runs on the UI thread because a Toast must be created there. length is not a duration: 0 or
     * anything above 1000 picks LENGTH_LONG, so 3000 is long and 500 is short. Does nothing before
     * an activity has been captured.
     */
    public static void SetCenterText(String text, int length){
        if(mActivity != null) {
            mActivity.runOnUiThread(() -> {
                int toastDuration = Toast.LENGTH_SHORT;
                if (length == 0 || length > 1000)
                    toastDuration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(mActivity, text, toastDuration);
                toast.show();
            });
        }
    }

    /**
     * Above Android 9 (API 28) the app-specific external Downloads directory is used; older
     * devices, or a null activity, fall back to a download folder inside VideosLocation. Chunk
     * temp files are written here.
     */
    public static String getDownloadFoler() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (mActivity != null) {
                return mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
        }
        return VideoInfo.VideosLocation + "/download";
    }

    /**
     * Assigns static fields through this, so the values are shared by all instances. A device name
     * containing "pico" turns off companion association for later scans, and deviceName must not
     * be null.
     */
    public void setUserInfo(int activationId, String deviceId, String deviceName, String json, float appVersion) {
        this.activationId = activationId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        UserInfo.Current = UserInfo.deserialize(json);
        this.appVersion = appVersion;
        if(deviceName.toLowerCase().contains("pico"))
            ACTIVATE_COMPANION_API = false;
    }

    /**
     * Stores the Unity callback used by the download code and builds the media library from the
     * XML so Medialibrary.getMedia can resolve track indexes.
     */
    public void exportInitTracksAndCallback(String xml, String deviceId, ElvaToCallback callback) {
        this.unityCallback = callback;
        this.deviceId = deviceId;

        Medialibrary.initFromXml(xml);
    }

    /**
     * Returns the id of the track whose download was restored, or -1 if none.
     */
    public int exportInitTrackDownloads() {
        initAndCheckTrackDownloadState();
        return trackInDowload == null ? -1: (int) trackInDowload.id;
    }

    public void exportRemoveTrack(byte trackIndex) {
        VideoInfo track = Medialibrary.getMedia(trackIndex);
        if (track != null) {
            track.removeFiles();
        }
    }

    /**
     * Restores a download interrupted by a restart: the chunk array from "dl_id" and the track
     * from "dl_track". If storage is writable it resumes appending and progress checks in the
     * background. WAITING_LINK slots then go back to TO_DOWNLOAD, since the link requests that
     * locked them ended with the old process, and temp files of COMPLETE chunks are deleted
     * because their data is already in the track.
     */
    public static void initAndCheckTrackDownloadState()  {
        Log.d(TAG, "initAndCheckTrackDownloadState");
        unserializeTrackDownloads(sharedPref.getString("dl_id", ""));
        int trackId = sharedPref.getInt("dl_track", -1);
        if (trackId != -1) {
            Log.d(TAG, "track in download "+trackId);

            trackInDowload = Medialibrary.getMedia((byte) trackId);
            if (trackInDowload != null) {
                trackInDowload.setDownloadInProgress(true);

                //check sd writing
                if (checkWriteOnSD(null)) {
                    processDownloadedChunk();
                    AsyncTask.execute(ElvaToPlugin::checkDownloadProgress);
                }
            }

            if (chunksDownloads != null) {
                for (int i = 0; i < chunksDownloads.length; i++) {
                    if (chunksDownloads[i] == WAITING_LINK) {
                        chunksDownloads[i] = TO_DOWNLOAD; // Be redownloaded
                    }
                    else if (chunksDownloads[i] == COMPLETE) {
                        File chunk = getDowloadedChunkFile(i);
                        if (chunk.exists()) {
                            deleteChunk(chunk);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletion goes through checkWriteOnSD, so it happens only when the write check passes or a
     * document tree is set.
     */
    private static void deleteChunk(File chunk) {
        Log.d(TAG, "delete chunk "+chunk.getName());
        checkWriteOnSD(chunk::delete);
    }

    /**
     * An empty string leaves chunksDownloads as it was, so an array set earlier in the process
     * stays in place.
     */
    private static void unserializeTrackDownloads(String val) {
        if (!val.isEmpty()){
            ArrayList<Long> dls = unserialize(val);
            chunksDownloads = new long[dls.size()];
            for (int i=0; i< chunksDownloads.length; i++) {
                chunksDownloads[i] = dls.get(i);
            }
        }
    }

    /**
     * Splits on "_" and parses each piece, so "0_1234_-1" gives [0, 1234, -1]. A malformed piece
     * stops parsing and the values read so far are returned, giving a shorter list.
     */
    private static ArrayList<Long> unserialize(String val) {
        ArrayList<Long> values = new ArrayList<>();
        if (!val.isEmpty()) {
            String[] dls = val.split("_");
            try {
                for (String dl : dls)
                    values.add(Long.parseLong(dl));
            } catch (NumberFormatException nb) {
                nb.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Starts or resumes a download: reads the battery once, checks storage, takes a Wi-Fi lock,
     * makes sure the download folder exists, enqueues chunks, registers the completion receiver
     * and persists the state. With no chunk arguments it walks chunks from 0; with arguments it
     * handles only those indexes.
     */
    public static void processDownload(VideoInfo info, boolean rDownload, int... chunks) {
        Log.d("DOWNLOAD", "processDownload");
        if (batteryPct == 0) {
            setupBatteryCheck();
        }

        // Set before the write check and cleared only after it passes, so a failed check leaves it
        // true.
        restartDownloadTrack = true;
        if (!checkWriteOnSD(null)) {
            return;
        }
        restartDownloadTrack = false;

        // The lock is created once and kept across calls; later calls find it non-null and skip
        // this block.
        WifiManager wim= (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null && wim != null) {
            wifiLock = wim.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
            wifiLock.acquire();
            Log.d(TAG, "WIFI lock set");
        }

        trackInDowload = info;
        trackInDowload.setDownloadInProgress(true);

        String folder = ElvaToPlugin.getDownloadFoler();
        Log.d(TAG, "download folder is "+folder);
        DocumentFile docFile;
        File file = new File(folder);
        // With a document tree the folder is created through DocumentFile using only the last path
        // segment; otherwise a plain mkdirs is used, and its failure is reported to Unity and ends
        // the call.
        if (VideoInfo.TrackFolderDoc != null) {
            docFile = VideoInfo.TrackFolderDoc.findFile(file.getName());
            if (docFile == null || !docFile.exists()) {
                docFile = VideoInfo.TrackFolderDoc.createDirectory(file.getName());
            }
        } else if (!file.exists()) {
            if (!file.mkdirs()) {
                ElvaToPlugin.unityCallback.onSendUserDataResponse("CANT_CREATE_FOLDER");
                return;
            }
        }

        //download parts
        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        if (info.downloadLinks != null) {
            // Allocated only on the first call of a download, which is also when
            // DOWNLOAD_IN_PROGRESS is sent; later calls for single chunks reuse the array.
            if (chunksDownloads == null) {
                Log.d("DOWNLOAD", "init chunkDownloads array " + info.downloadLinks.length);
                chunksDownloads = new long[info.downloadLinks.length];
                if (unityCallback != null) {
                    unityCallback.onSendUserDataResponse("DOWNLOAD_IN_PROGRESS");
                }
            }

            Uri fileDl;
            // At most six downloads run at once: each pass counts the positive ids, and the loop
            // stops at the first chunk that finds six running. Chunks not reached stay as they
            // were and are picked up later by checkDownloadProgress.
            for (int i=0; i< (chunks.length == 0 ? info.downloadLinks.length : chunks.length) ; i++) {
                int chunk = chunks.length == 0? i: chunks[i];
                String url = info.downloadLinks[chunk];
                fileDl = Uri.fromFile(getDowloadedChunkFile(chunk));
                Log.d("DOWNLOAD", "part "+chunk+" is "+fileDl);
                if (getRunningDownloads().length < 6) {
                    enqueueDownload(url, fileDl, downloadManager, chunk, false);
                    Log.d("DOWNLOAD", "download part [" + chunk + "] : " + url + " to " + fileDl.getPath());
                } else {
                    break;
                }
            }
        }

        // The flag makes repeat calls skip registration; the receiver stays registered until
        // onTrackDownloaded or exportCancelTrackDownload.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (!downloadReceiverRegistered)
            mActivity.registerReceiver(downloadReceiver, filter);
        downloadReceiverRegistered = true;

        // Persisting the track id and the serialized array is what lets
        // initAndCheckTrackDownloadState resume after the process dies.
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("dl_track", info.id);
        edit.putString("dl_id", serialize(chunksDownloads));
        edit.apply();

        // A check-file failure is only logged, so the download itself still goes ahead.
        try {
            createCheckFile(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the empty marker file whose name getCheckFile derives from the track id and
     * deviceId; isTrackActivated treats its presence as activation. The track folder is created
     * first, through the document tree when one is set and the folder has no DocumentFile yet,
     * else with mkdirs. An existing file is left untouched.
     */
    private static void createCheckFile(VideoInfo info) throws Exception {
        String checkFile = getCheckFile(info.id, deviceId);
        File authFile = new File(info.getFolder() + "/" + checkFile);
        if (!authFile.getParentFile().exists()) {
            if (VideoInfo.TrackFolderDoc != null && info.getFolderDoc() == null) {
                VideoInfo.TrackFolderDoc.createDirectory(info.getFolderName());
            } else {
                authFile.getParentFile().mkdirs();
            }
        }
        if (VideoInfo.TrackFolderDoc != null) {
            if (info.getFolderDoc().findFile(checkFile) == null) {
                info.getFolderDoc().createFile("raw", checkFile).toString();
            }
        } else if (!authFile.exists()) {
            authFile.createNewFile();
        }
    }

    /**
     * Writes activationId as decimal text, e.g. 42 becomes "42", but only when the file does not
     * exist yet, so an existing file keeps its old contents. IO errors are logged and swallowed.
     */
    private static void createActivationFile() {
        File source = Medialibrary.getActivationInfoFile();
        if (!source.getParentFile().exists()) {
            source.getParentFile().mkdirs();
        }
        if (!source.exists()) {
            try {
                Log.d(TAG, "creating act file "+ source.getAbsolutePath());

                source.createNewFile();
                BufferedWriter bw = new BufferedWriter(new FileWriter(source));
                bw.write(String.valueOf(activationId));
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds "." + twelve characters (indexes 2 to 13) of the Gen.encrypt result + "." + the
     * index, where the second argument is the first four deviceId characters followed by the index
     * in decimal. A deviceId shorter than four characters, or an encrypted string shorter than 14,
     * throws.
     */
    public static String getCheckFile(byte trackIndex, String deviceId) throws Exception {
        return "."+Gen.encrypt(deviceId, deviceId.substring(0, 4) + trackIndex).substring(2, 14) + "." + trackIndex;
    }

    /**
     * Each completion broadcast triggers a full progress pass; the download id in the extra is
     * only logged, since checkDownloadProgress re-reads the state of every running id itself.
     */
    private static final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DOWNLOAD", "download manager notification "+intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            checkDownloadProgress();
        }
    };

    /**
     * Returns the first TO_DOWNLOAD index, or -1 when there is none; chunksDownloads must not be
     * null.
     */
    private static int nextChunkToDownload() {
        for (int i=0; i< chunksDownloads.length; i++) {
            if (chunksDownloads[i] == TO_DOWNLOAD) {
                return i;
            }
        }
        return -1;
    }

    public float exportGetDownloadProgress() {
        return getDownloadProgress();
    }

    /**
     * Percent equals finished chunks (TO_MOVE or COMPLETE) times 100 over the chunk count, plus
     * the partial share from checkDownloadProgress. With 4 chunks, 1 complete and 1 running at
     * 50%, that is 25 + 12.5 = 37.5. The count is taken before the pass, so a chunk that just
     * succeeded is counted once, through its id. It also unlocks WAITING_LINK chunks once links
     * are known, and reports TRACK_READY when nothing is downloading.
     */
    public static float getDownloadProgress() {
        Log.d("DOWNLOAD", "getDownloadProgress");
        if (chunksDownloads == null) {
            if (trackInDowload == null) {
                unityCallback.onSendUserDataResponse("TRACK_READY");
            }
            return 0f;
        }
        int totalDwnd  = chunksDownloads.length;
        downloadedPct = getChunksWithState(TO_MOVE, COMPLETE)*100f/totalDwnd;
        downloadedPct += checkDownloadProgress();

        if (trackInDowload.downloadLinks != null) {
            for (int i = 0; i < totalDwnd; i++) {
                if (chunksDownloads[i] == WAITING_LINK)
                    chunksDownloads[i] = TO_DOWNLOAD;
            }
        }

        return downloadedPct;
    }

    /**
     * One scheduling and polling pass. If nothing is running and nothing waits, it hands over to
     * processDownloadedChunk; if fewer than six downloads are running or awaiting a link, it
     * starts the next TO_DOWNLOAD chunk. It then queries DownloadManager for every running id,
     * turns successes into TO_MOVE chunks, re-enqueues failures and sums partial progress. The
     * return value is that partial sum as a percent of the whole track.
     */
    public static float checkDownloadProgress() {
        Log.d("DOWNLOAD", "checkDownloadProgress");
        if (chunksDownloads == null) {
            Log.e("DOWNLOAD", "chunk download array is null!");
            return 0f;
        }
        Log.d("DOWNLOAD", "download state: "+ Arrays.toString(chunksDownloads));

        float result = 0f;

        long[] downloadIds = getRunningDownloads();

        int next = nextChunkToDownload();

        Log.d("DOWNLOAD", "next to download is "+next);

        if (downloadIds.length == 0 && next == -1) {
            processDownloadedChunk();
        } else if ( getChunksWithState(WAITING_LINK) + downloadIds.length < 6
                && next != -1) {
            // download next part
            downloadTrack(trackInDowload, false, next);
        }

        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // No rows returned for ids the array still holds means DownloadManager has lost those
        // records, so every running slot goes back to TO_DOWNLOAD and a new pass is posted 10 ms
        // later to enqueue them again.
        if (downloadIds.length > 0) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadIds);
            Cursor c = downloadManager.query(q);
            Log.d("DOWNLOAD", "found "+c.getCount()+" downloads");
            c.moveToFirst();
            if (c.getCount() <= 0) {
                for (int i=0; i< chunksDownloads.length; i++) {
                    if (chunksDownloads[i] > 0) {
                        chunksDownloads[i] = TO_DOWNLOAD;
                    }
                }
                Log.d("DOWNLOAD", "DownloadManager didn't find download info, reset all downloads...");
                mHandler.postDelayed(ElvaToPlugin::checkDownloadProgress, 10);
            }
            else {
                // Walks all returned rows: moveToFirst was called above and isLast ends the loop.
                boolean end = false;
                while (!end) {
                    Log.d("DOWNLOAD", "");
                    long dlId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    Log.d("DOWNLOAD", "checking download state id "+dlId+" "+fileName+" status "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));

                    String sURL;
                    boolean reset = false;
                    switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        // A finished chunk adds its full share, e.g. 25 with 4 chunks, becomes
                        // TO_MOVE and triggers appending.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            result += 100f / chunksDownloads.length;
                            Log.d("DOWNLOAD", "download " + dlId + " success");
                            removeFromDownloads(dlId, false);
                            processDownloadedChunk();
                            break;
                        // Every failure except lack of space is enqueued again at once with the
                        // same URL and path; lack of space shows a message and the slot becomes
                        // TO_MOVE instead. In both cases the old DownloadManager entry is removed
                        // and Unity receives the text.
                        case DownloadManager.STATUS_FAILED:
                            String reason = "";
                            int errorCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            reset = true;
                            switch (errorCode) {
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    reason = "can't resume";
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    reason = "storage device missing";
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    reason = "file already exists";
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    reason = "missing space";
                                    SetCenterText("missing_space_msg", 3000);
                                    reset = false;
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    reason = "http error";
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    reason = "too many redirects";
                                    break;
                                default:
                                    reason = "error "+errorCode;
                                    break;
                            }
                            String msg = "Failed download " + reason+".";
                            if (reset) {
                                msg += " Restarting";
                            }
                            removeFromDownloads(dlId, reset);
                            downloadManager.remove(dlId);
                            Log.d("DOWNLOAD", msg);
                            unityCallback.onSendUserDataResponse(msg);
                            break;
                        // There is no break here: a running download falls through, so running and
                        // paused downloads both add bytes so far over total times the chunk share,
                        // e.g. 30 of 60 MB with 4 chunks adds 12.5. An unknown total adds 0, and
                        // pending downloads add nothing.
                        case DownloadManager.STATUS_RUNNING:
                            Log.d(TAG, "running");
                        case DownloadManager.STATUS_PAUSED:
                            long current = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            double val = total > 0 ? (((double) current) / total) * 100 : 0;
                            result += (val / chunksDownloads.length);
                            Log.d("DOWNLOAD", "track download in progress " + current + "/" + total + " " + val + "%");
                            break;
                    }
                    // The chunk index is read back from the title set in enqueueDownload: dropping
                    // the 9-character "download " prefix gives the path, and the digits after its
                    // last dot give the index, so ".../temp.03" gives chunk 3. Changing the title
                    // format or the temp-file names breaks this.
                    if (reset) {
                        sURL = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        // the title is "download " followed by the chunk file path
                        String filePath = fileName.substring(9);
                        Log.d("DOWNLOAD", "need to redownload "+ filePath);
                        int part = Integer.parseInt(filePath.substring(filePath.lastIndexOf('.') + 1));
                        enqueueDownload(sURL, Uri.fromFile(new File(filePath)), downloadManager, part, true);
                    }

                    if (c.isLast()) {
                        end = true;
                    } else {
                        c.moveToNext();
                    }
                }
            }
            c.close();
        }
        trackInDowload.downloadInProgress = true;
        return result;
    }

    /**
     * Counts slots equal to any of the given states; with distinct states passed, each slot is
     * counted at most once.
     */
    private static int getChunksWithState(long... states) {
        Log.d("DOWNLOAD", "getChunksWithState");
        int count = 0;
        for (long chunk: chunksDownloads) {
            for (long state: states) {
                if (chunk == state) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Collects the positive slots, which are DownloadManager ids, in chunk order; returns null
     * rather than an empty array when no download is active.
     */
    private static long[] getRunningDownloads() {
        Log.d("DOWNLOAD", "getRunningDownloads");
        if (chunksDownloads == null) {
            return null;
        }
        ArrayList<Long> runningList = new ArrayList<>();
        for (int i=0; i< chunksDownloads.length; i++) {
            if (chunksDownloads[i] > 0) {
                runningList.add(chunksDownloads[i]);
            }
        }
        long running[] = new long[runningList.size()];
        for (int i=0; i< running.length; i++) {
            running[i] = runningList.get(i);
        }
        return running;
    }

    /**
     * Maps a DownloadManager id back to its slot and sets TO_DOWNLOAD for a retry or TO_MOVE when
     * the file is kept, then persists the array. An id no longer in the array is only logged.
     */
    private static void removeFromDownloads(long toRemove, boolean redownload) {
        Log.d("DOWNLOAD", "removeFromDownloads");
        int index = Longs.indexOf(chunksDownloads, toRemove);
        if (index == -1) {
            Log.e("DOWNLOAD", "error "+toRemove+" not in downloads array");
        } else {
            chunksDownloads[index] = redownload? TO_DOWNLOAD: TO_MOVE;
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("dl_id", serialize(chunksDownloads));
            edit.apply();
        }
    }
    /**
     * Appends downloaded chunks to the track strictly in index order on a background thread, using
     * trackInDowload.chunksProcessed as the cursor. It first skips chunks that are already
     * COMPLETE. Then, while the cursor's chunk is TO_MOVE, it appends the temp file, deletes it
     * and marks the slot COMPLETE, or TO_DOWNLOAD if appending failed. A chunk that finished out
     * of order waits as TO_MOVE until all earlier ones are appended, and when the cursor passes
     * the last chunk the track is finalized.
     */
    public static void processDownloadedChunk() {
        Log.d("DOWNLOAD", "processDownloadedChunk");
        Log.d("COPY", "manage downloads, copy in progress? "+chunkCopyInProgress);

        SharedPreferences.Editor edit = sharedPref.edit();
        AsyncTask.execute(() -> {
            if (trackInDowload == null)
                return;
            if (!chunkCopyInProgress) {
                // Covers a resume where the cursor points at chunks that were already appended: it
                // advances past them and finishes if that reaches the end.
                while (trackInDowload.chunksProcessed < chunksDownloads.length
                        && chunksDownloads[trackInDowload.chunksProcessed] == COMPLETE) {
                    trackInDowload.chunksProcessed++;
                    if (trackInDowload.chunksProcessed >= chunksDownloads.length) {
                        // finish download
                        trackInDowload.finalizeDowloadedTrack();
                        onTrackDownloaded();
                        return;
                    }
                }
                // The null check matters: onTrackDownloaded sets trackInDowload to null once the
                // last chunk is appended, which ends the loop before the cursor, now equal to the
                // array length, is used as an index.
                while (trackInDowload != null && chunksDownloads[trackInDowload.chunksProcessed] == TO_MOVE) {
                    chunkCopyInProgress = true;
                    File toMove = getDowloadedChunkFile(trackInDowload.chunksProcessed);
                    boolean chunkMove = false;
                    if (toMove.exists()) {
                        Log.d("COPY", "chunk File " + trackInDowload.chunksProcessed + " size : " + toMove.length());

                        if (trackInDowload.chunksProcessed != chunksDownloads.length && chunksDownloads[trackInDowload.chunksProcessed] != COMPLETE) {
                            //append chunk to the track
                            chunkMove = trackInDowload.appendChunk(toMove, sharedPref, mActivity);
                            Log.d("COPY", "copy ok? " + chunkMove);
                            deleteChunk(toMove);
                            // A failed append sends the chunk back for download and leaves the
                            // cursor where it is, which also ends this loop because the slot is no
                            // longer TO_MOVE.
                            chunksDownloads[trackInDowload.chunksProcessed] = chunkMove ? COMPLETE : TO_DOWNLOAD; // Be redownloaded
                            if (chunkMove) trackInDowload.chunksProcessed++;
                            edit.putString("dl_id", serialize(chunksDownloads));
                            edit.apply();
                        }
                    } else {
                        //need to redownload
                        Log.e("COPY", "chunk file missing, redownload " + trackInDowload.chunksProcessed);
                        // downloadTrack sets this slot to WAITING_LINK, which ends the loop until
                        // the chunk arrives again.
                        downloadTrack(trackInDowload, false, trackInDowload.chunksProcessed);
                    }
                    chunkCopyInProgress = false;
                    if (trackInDowload.chunksProcessed >= chunksDownloads.length) {
                        // finish download
                        trackInDowload.finalizeDowloadedTrack();
                        onTrackDownloaded();
                    } else {
                        // Otherwise another progress pass runs to start further chunks.
                        AsyncTask.execute(ElvaToPlugin::checkDownloadProgress);
                    }
                }
            }
        });
    }

    /**
     * Enqueues one chunk for Wi-Fi only and stores the returned id in its slot. The title
     * "download " + path is parsed back by checkDownloadProgress, so that format has to stay. The
     * array is persisted here only for re-enqueued chunks, because processDownload persists after
     * its own loop. Failures are reported to Unity and leave the slot unchanged.
     */
    public static void enqueueDownload(String url, Uri fileToDl, DownloadManager download, int chunk, boolean resetting) {
        Log.d("DOWNLOAD", "enqueueDownload "+fileToDl.toString());
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("download " + fileToDl.getPath()) // Title of the Download Notification
                    .setDescription("download_progress") // Description of the Download Notification
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(fileToDl)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                    .setVisibleInDownloadsUi(true);

            chunksDownloads[chunk] = download.enqueue(request);
            if (resetting) {
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("dl_id", serialize(chunksDownloads));
                edit.apply();
            }
        } catch (Exception e) {
            unityCallback.onSendUserDataResponse("ENQUEUE_DOWNLOAD_ERROR "+e.getMessage());
        }
    }

    /**
     * Joins values with "_", the inverse of unserialize: [0, 1234, -1] gives "0_1234_-1", and an
     * empty array gives an empty string.
     */
    private static String serialize(long[] array) {
        Log.d("DOWNLOAD", "serialize");
        StringBuilder sb = new StringBuilder();
        for (int i=0, l=array.length; i<l; i++) {
            sb.append(array[i]);
            if (i != l-1) {
                sb.append("_");
            }
        }
        return sb.toString();
    }


    /**
     * Pads the index to two digits: 3 gives temp.03 and 12 gives temp.12; checkDownloadProgress
     * parses the number back from after the last dot.
     */
    public static File getDowloadedChunkFile(int i) {
        Log.d("DOWNLOAD", "getDownloadedChunkFile");
        return new File(getDownloadFoler()+"/temp."+(i<10? "0":"") + i);
    }

    /**
     * Clears everything a download set up: the array, the saved preferences, the track reference,
     * the Wi-Fi lock and the receiver, then tells Unity TRACK_READY. trackInDowload must still be
     * set when this runs.
     */
    public static void onTrackDownloaded() {
        Log.d("DOWNLOAD", "track downloaded!");

        chunksDownloads = null;
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.remove("firstChunkSize");
        edit.remove("dl_track");
        edit.remove("dl_id");
        edit.apply();

        trackInDowload.downloadInProgress = false;
        trackInDowload = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        if (downloadReceiverRegistered)
            mActivity.unregisterReceiver(downloadReceiver);
        downloadReceiverRegistered = false;

        if (unityCallback != null) {
            unityCallback.onSendUserDataResponse("TRACK_READY");
            Log.d("DOWNLOAD", "track ready");
        }
    }

    /**
     * Requests chunks: marks them WAITING_LINK so they count toward the six-download cap and are
     * not picked again, then either fetches links from the server or, when links are already
     * known, runs processDownload for them in the background. An empty chunk list shows a space
     * message instead. If Wi-Fi is off it tries to switch it on, and the server request then waits
     * 6 seconds.
     */
    public static void downloadTrack(VideoInfo info, final boolean rDownload, final int... chunk){
        Log.d("DOWNLOAD", "call download track "+ Arrays.toString(chunk));
        if (chunk.length != 0) {
            int delay = 0;
            if (!isWifiEnabled()) {
                SetCenterText("connecting_to_wifi", 5000);
                setWifiEnabled(true);
                delay = 6000;
            }
            //lock chunks
            for (int i : chunk) {
                chunksDownloads[i] = WAITING_LINK;
            }

            if (info.downloadLinks == null) {
                Log.d("DOWNLOAD", "download links null, asking to server");
                mHandler.postDelayed(() -> {
                    AsyncHttpClient client = new AsyncHttpClient();

                    RequestParams params = new RequestParams();
                    params.put("device_id", deviceId);
                    params.put("track", info.id);
                    // Picks the update or download script by rDownload and replaces the host with
                    // the track_server preference when one is saved.
                    String url = (rDownload? TRACK_UPDATE_URL : TRACK_DL_URL).replace("http://api.example", sharedPref.getString("track_server", "http://api.example"));
                    client.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            initFails = 0;
                            String result = new String(responseBody);
                            if(result.isEmpty()){
                                SetCenterText("missing_link", 3000);
                            }else if(result.startsWith(ERROR_PREFIX)){
                                Toast.makeText(mActivity, String.format("track_no_autorization", info.getTitle(), result.substring(ERROR_PREFIX.length())), Toast.LENGTH_LONG).show();
                            }else if(result.startsWith("LINK:")){
                                String link = result.substring(5);
                                trackInDowload.initLinks(link);
                                AsyncTask.execute(() -> ElvaToPlugin.processDownload(info, false, chunk));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            for (int i : chunk) {
                                chunksDownloads[i] = TO_DOWNLOAD;
                            }

                            initFails++;
                            if(initFails >= 4){
                                SetBottomText("error_access_check");
                            }
                            else
                                mHandler.postDelayed(() -> ElvaToPlugin.downloadTrack(info, rDownload, chunk), 200);

                            Log.e("DOWNLOAD", "Could not get download link");
                        }
                    });
                }, delay);
            } else {
                AsyncTask.execute(() -> {
                    processDownload(info, false, chunk);
                });
            }
        } else {
            SetBottomText("no_enough_space");
        }
    }

    /**
     * Probes writability by creating a write_check file in VideosLocation. If that works, or a
     * document tree is already set, it runs the callback and returns true. Otherwise it opens the
     * folder picker and returns false without running the callback. A null callback makes it a
     * pure check.
     */
    public static boolean checkWriteOnSD(Runnable callback) {
        File writeCheck = new File(VideoInfo.VideosLocation + "/write_check");
        try {
            if(writeCheck.exists() || writeCheck.createNewFile()) {
                Log.d("WRITE", "write allowed");
                if (callback != null)
                    callback.run();
                return true;
            }
        } catch (IOException e) {
            Log.e("WRITE", "can't write on SD card");
        }
        if (VideoInfo.TrackFolderDoc == null) {
            callOpenDocumentTree();
            return false;
        } else {
            if (callback != null)
                callback.run();
            return true;
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until an activity is available. On an
     * AppCompatActivity a dialog is shown first and the picker opens from its confirm action;
     * otherwise the picker opens directly. The result comes back with REQUEST_OPEN_DOC.
     */
    public static void callOpenDocumentTree() {
        Log.e("WRITE", "callOpenDocumentTree");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        while(mActivity == null)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        if(mActivity instanceof AppCompatActivity){
            AppCompatActivity act = (AppCompatActivity)mActivity;
            SelectUsbFolderFragment warningDialog = new SelectUsbFolderFragment(() -> {
                mActivity.startActivityForResult(intent, REQUEST_OPEN_DOC);
            });
            warningDialog.show(act.getSupportFragmentManager(), "FIFolderSelectFragment");
        }else
            mActivity.startActivityForResult(intent, REQUEST_OPEN_DOC);
    }


    /**
     * Registering for the sticky ACTION_BATTERY_CHANGED returns the current intent at once: level
     * 50 of scale 200 gives 25, and missing extras give 50. The receiver stays registered and
     * later stores the raw level extra without dividing by the scale.
     */
    public static void setupBatteryCheck() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mActivity.registerReceiver(mBatteryLevelReceiver, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        batteryPct = level == -1 || scale == -1 ? 50 : (int)(((float)level / scale) * 100.0f);
    }
    private static void SetBatteryText(){

        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                if (batteryPct >= 50) {
                }
                String.format("%d%%", batteryPct);
            });
        }
    }

    private static final BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)){

                batteryPct = intent.getIntExtra("level", 0);
                SetBatteryText();
            }
        }
    };


    /**
     * Checks AVC decoders for 1920x1080 at 20 fps: the first decoder whose supported frame-rate
     * range for that size contains 20 returns true. getSupportedFrameRatesFor throws
     * IllegalArgumentException for an unsupported size, and that ends the search with false.
     */
    public boolean exportIs4KSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            MediaCodecInfos infos = new MediaCodecInfos();
            MediaCodecInfo[] codecs = infos.getDecoders(MediaFormat.MIMETYPE_VIDEO_AVC);
            for (MediaCodecInfo codec : codecs) {
                try {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

                    Range<Double> coded = codecCapabilities.getVideoCapabilities().getSupportedFrameRatesFor(1920, 1080);
                    if (coded.contains(20.0)) {
                        Log.d(TAG, "Device SUPPORTS FHD > 20Mbs (" + coded.getUpper() + ") with " + infos.getCodecInfoString(codec));
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        }
        return false;
    }


    public boolean exportIsDownloading() {
        return this.trackInDowload != null ? this.trackInDowload.downloadInProgress : false;
    }

    /**
     * Acts only during an active download: removes the running DownloadManager entries, clears the
     * chunk state and saved keys, deletes the track's files, then releases the Wi-Fi lock and the
     * receiver like onTrackDownloaded, but without sending TRACK_READY.
     */
    public void exportCancelTrackDownload() {
        Log.d(TAG, "canceling track download");
        if (trackInDowload != null && trackInDowload.downloadInProgress) {
            DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            long[] running = getRunningDownloads();
            if (running != null && running.length > 0) {
                manager.remove(running);
            }
            chunksDownloads = null;
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.remove("dl_track");
            edit.remove("dl_id");
            edit.remove("dl_by_chunks");
            edit.apply();

            //remove track
            trackInDowload.removeFiles();

            trackInDowload.downloadInProgress = false;
            trackInDowload = null;

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
            if (downloadReceiverRegistered)
                mActivity.unregisterReceiver(downloadReceiver);
            downloadReceiverRegistered = false;
        }
    }

    public boolean exportIsWifiEnabled() {
        return isWifiEnabled();
    }

    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager!=null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    /**
     * Returns true whenever a WifiManager exists, whatever the enable call itself returns.
     */
    public static boolean setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager!=null) {
            wifiManager.setWifiEnabled(enabled);
            return true;
        }
        return false;
    }

    public boolean exportSetWifiEnabled(boolean enabled) {
        return setWifiEnabled(enabled);
    }

    /**
     * Below Android 6 (API 23) this always reports false.
     */
    public boolean exportCheckPermission(String permission){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        else return false;
    }

    /**
     * Takes several permissions joined by "@", so "a@b" requests two, under the storage request
     * code.
     */
    public void exportRequestPermissions(String permission){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = permission.split("@");
            mActivity.requestPermissions(permissions, Constants.PERMISSION_STORAGE_TAG);
        }
    }

    public boolean exportShouldShowCustomPermission(String permission){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return mActivity.shouldShowRequestPermissionRationale(permission);
        }

        return false;
    }

    public void exportCreateTrackActivationFile(byte trackIndex) {
        VideoInfo track = Medialibrary.getMedia(trackIndex);
        if (track != null) {
            try {
                createCheckFile(track);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void exportCreateUserActivationFile(int activationId) {
        Log.d(TAG, "exportCreateUserActivationFile "+activationId);
        // Set before writing because createActivationFile reads the static field.
        ElvaToPlugin.activationId = activationId;
        createActivationFile();
    }

    public boolean exportIsBluetoothEnabled(){
        if(mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }


    /**
     * Toggles the adapter only when the wanted state differs; returns true whenever an adapter
     * exists, not whether the toggle took effect.
     */
    public boolean exportSetBluetoothEnabled(boolean enabled){
        if (mBluetoothAdapter != null){
            if(mBluetoothAdapter.isEnabled() != enabled){
                if( enabled ){
                    mBluetoothAdapter.enable();
                }else {
                    mBluetoothAdapter.disable();
                }
            }
            return true;
        }
        return false;
    }

    private static DeviceListAdapter mBleAdapter;
    /**
     * Registers the local receiver for sensor broadcasts, replaces the device list and starts
     * scanning; it must run before exportBLEStop, which unregisters that receiver and uses the
     * list.
     */
    public void exportBLEStart(){

        Log.d(TAG, "exportBLEStart call");
        IntentFilter bleExtraFilters = new IntentFilter();
        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");

        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA");
        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA");
        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.csc.EXTRA_FTMS");

        bleExtraFilters.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBleBroadcastReceiver, bleExtraFilters);

        mBleAdapter = new DeviceListAdapter();
        //attache wheel & speed sensor
        startScanBLE();
    }


    /**
     * Stops the legacy and Rx scans, then tears down the bike link. On the service path it calls
     * the connection's onServiceDisconnected directly, which unbinds and stops the service through
     * onServiceUnbinded, then reports a bike disconnect and empties the device list.
     */
    public void exportBLEStop() {
        if(mIsScanningBLE)
        {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (scanSubscription != null) scanSubscription.dispose();
            mIsScanningBLE = false;
        }

        mBluetoothAdapter.cancelDiscovery();

        if(mCscServiceIntent != null){
            mCscServiceConnection.onServiceDisconnected(null); // unbinds and stops the service (onServiceUnbinded)
            mCscServiceIntent = null;

            if(mCscService != null) {
                mCscService.disconnect();
            }
            onBikeBleDeviceDisconnected();
            mBleAdapter.clearDevices();

        } else if (bikeRxBleManager != null) {
            onBikeBleDeviceDisconnected();
        }

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBleBroadcastReceiver);
    }

    /**
     * Unity polls this: it removes one state from the queue and keeps it as the current state,
     * whose values the getters below return. When the queue is empty it returns Empty, and the
     * current state, and so the getters, keep their previous values.
     */
    public int exportGetBLEState(){
        if ( mBLEStates.size() > 0) {
            mBLEState = mBLEStates.poll();
            return mBLEState.GetState().ordinal();
        }

        return BLEState.BLEStates.Empty.ordinal();
    }

    /**
     * Returns -1 until a first state has been polled.
     */
    public float exportGetBLEStateFloatValue(){
        if(mBLEState != null)
            return mBLEState.GetFloatValue();
        return -1;
    }

    public long exportGetBLEStateLongValue(){
        if(mBLEState != null)
            return mBLEState.GetLongValue();
        return -1;
    }

    public String exportGetBLEStateStringValue(){
        if(mBLEState != null)
            return mBLEState.GetStringValue();
        return "";
    }

    /**
     * Prefers the bound CSC service, falls back to the Rx bike manager, and does nothing when
     * neither exists.
     */
    public void exportSetDifficulty(int value){

        if(mCscService != null)
            mCscService.setDifficulty(value);
        else if(bikeRxBleManager != null)
            bikeRxBleManager.writeDifficulty(value);
    }

    /**
     * Converts bytes to GiB: 5368709120 bytes gives 5.0.
     */
    public float exportGetLocalFreeSpace(){
        return StorageUtils.getFreeInternalSpace() / (1024f*1024f*1024f);
    }

    private static CSCService.CSCBinder mCscService;
    private static Intent mCscServiceIntent;
    private static ILogSession mBleLogSession; // Log session is started by service so we can get it only when service is bound
    /**
     * Truncates the percent, so 37.5 gives 37; calling it also runs a progress pass, which can
     * enqueue chunks.
     */
    public int getDownloadingProgress() {
        return this.trackInDowload != null && this.trackInDowload.downloadInProgress? (int) getDownloadProgress(): 0;
    }


    /**
     * Starts a full download from a link list supplied by Unity, so no server request is made;
     * with no chunk arguments processDownload walks from chunk 0.
     */
    public void exportProcessDownload(byte trackIndex, String linkList, boolean rDownload) {
        trackInDowload = Medialibrary.getMedia(trackIndex);
        if (trackInDowload != null) {
            trackInDowload.initLinks(linkList);
            processDownload(trackInDowload, rDownload);
        } else {
            Log.e(TAG, "Error: track with id "+trackIndex+" not found!");
        }
    }

    public boolean exportIsTrackActivated(byte trackIndex) {
        VideoInfo video = Medialibrary.getMedia(trackIndex);
        if (video != null) {
            try {
                return isTrackActivated(video);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * A positive answer is cached in Medialibrary.TrackAutorizations, so later calls skip the
     * disk, while a negative one is checked again each time. On disk the track folder must hold
     * exactly one entry with the check-file name.
     */
    public static boolean isTrackActivated(VideoInfo track) throws Exception {
        //get authorization file
        String checkFile = getCheckFile(track.id, deviceId);
        File authorizationFile = new File(track.getFolder());

        if (Medialibrary.TrackAutorizations.contains(checkFile)) {
            return true;
        }

        boolean result  = authorizationFile.exists() && authorizationFile.listFiles((dir, name) -> name.equals(checkFile)).length == 1;
        if (result) {
            Medialibrary.TrackAutorizations.add(checkFile);
        }
        return result;
    }

    /**
     * Starts one of three discovery paths. With companion association enabled on Android 8 or
     * later, the system shows a chooser and the pick comes back under SELECT_DEVICE_REQUEST_CODE.
     * Below Android 5 the legacy scan filters by service UUIDs. Otherwise an Rx scan with five
     * service filters adds every result with its advertised UUIDs and tries to connect; value only
     * feeds the log.
     */
    private void startScanBLE(){
        mBleAdapter.clearDevices();

        notifyBleDataSetChanged();

        // Scanning.
        boolean value;
        if (ACTIVATE_COMPANION_API && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothLeDeviceFilter deviceFilter =
                    new BluetoothLeDeviceFilter.Builder()
                            .build();

            // The argument provided in setSingleDevice() determines whether a single
            // device name or a list of device names is presented to the user as
            // pairing options.
            AssociationRequest pairingRequest = new AssociationRequest.Builder()
                    .addDeviceFilter(deviceFilter)
                    .setSingleDevice(false)
                    .build();

            // When the App tries to pair with the BluetoothDevice, show the
            // appropriate pairing request dialog to the user.
            deviceManager =
                    (CompanionDeviceManager) mActivity.getSystemService(Context.COMPANION_DEVICE_SERVICE);

            Log.d(TAG, "calling BLE associate");
            deviceManager.associate(pairingRequest,
                    new CompanionDeviceManager.Callback() {
                        @Override
                        public void onDeviceFound(IntentSender chooserLauncher) {
                            try {
                                Log.d(TAG, "device found, start select device "+chooserLauncher);
                                mActivity.startIntentSenderForResult(chooserLauncher,
                                        SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(CharSequence error) {
                        }
                    }, null);
            value = true;
        }else if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            value = mBluetoothAdapter.startLeScan(new UUID[]{CSCManager.CYCLING_POWER_SERVICE_UUID, CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID,  CSCManager.FTMS_SERVICE_UUID}, mLeScanCallback);
        }
        else {
            rxBleClient = RxBleClient.create(mActivity);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            // Each hit is added or updated in the adapter and notifyBleDataSetChanged then tries a
            // connection; scan errors are only logged.
            scanSubscription
                    = rxBleClient.scanBleDevices(settings, new ScanFilter.Builder().setServiceUuid(FTMS_PARCEL_UUID).build(),
                            new ScanFilter.Builder().setServiceUuid(CSP_PARCEL_UUID).build(),
                            new ScanFilter.Builder().setServiceUuid(CSC_PARCEL_UUID).build(),
                            new ScanFilter.Builder().setServiceUuid(GC_PARCEL_UUID).build(),
                            new ScanFilter.Builder().setServiceUuid(HR_PARCEL_UUID).build())
                    .subscribe(scanResult -> {
                        if (scanResult.getBleDevice() != null) {
                            Log.d(TAG, "BLE found device "+scanResult.getBleDevice().getName()+" "+scanResult.getScanRecord().getServiceUuids());

                            addScannedDevice(scanResult.getBleDevice(), scanResult.getBleDevice().getName(), scanResult.getRssi(), false, scanResult.getScanRecord().getServiceUuids());
                            notifyBleDataSetChanged();
                        }
                    }, e -> Log.d(TAG, "exception on scan BLE " + e));
            value = true;
        }

        mIsScanningBLE = true;

        Log.d("ElvaToPlugin", getClass().getName()+":startScanBLE: "+value);
    }
    /**
     * Legacy scan callback. The name of the first device seen is stored under "cadence_addr" in
     * the "<package>.v2.playerprefs" file, and from then on only devices with that name enter the
     * list. The listed name is decoded from the raw scan record.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (device != null) {
                Log.d("ElvaToPlugin", getClass().getName() + "onLeScan(device:" + device + ", rssi:" + rssi + ") "+device.getName());
                String packageName = mActivity.getPackageName();
                String SHARE_PREFERENCE = packageName + ".v2.playerprefs";
                final SharedPreferences sharedPreferences = mActivity.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
                String rememberDevice = sharedPreferences.getString("cadence_addr", "");
                Log.d("ElvaToPlugin", getClass().getName() + "saved sensor: " + rememberDevice + ")");
                if (rememberDevice.equals("") && SAVE_SENSOR) {
                    rememberDevice = device.getName();
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                    sharedPreferencesEditor.putString("cadence_addr", rememberDevice);
                    sharedPreferencesEditor.apply();
                    Log.d("ElvaToPlugin", getClass().getName() + "onLeScan device is stored(address: " + device.getAddress() + ")");
                }
                if (rememberDevice.equals(device.getName()) || !SAVE_SENSOR) {
                    String name = ScannerServiceParser.decodeDeviceName(scanRecord);
                    ExtendedBluetoothDevice potentialBleDevice = new ExtendedBluetoothDevice(device, name, rssi, false);
                    mBleAdapter.addOrUpdateDevice(potentialBleDevice);
                }
                notifyBleDataSetChanged();
            }
        }
    };

    /**
     * Runs after list changes and tries to connect whenever the list is not empty, relying on the
     * running flags to avoid duplicate connections.
     */
    public static void notifyBleDataSetChanged() {
        if(mBleAdapter != null) {
            Log.d("ElvaToPlugin",TAG + " try to start BLE service: " + mBleAdapter.getCount());
            if(mBleAdapter.getCount() > 0){
                tryConnectToDiscoveredBLE();
            }
        }
    }

    /**
     * Applies the same name-remembering filter as mLeScanCallback through the Android 5+ callback
     * API, using the device's own name; null on older versions.
     */
    private ScanCallback newLeScanCallback= Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            if ((result.getDevice() != null)) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    Log.d("ElvaToPlugin", getClass().getName() + "onLeScan(device:" + device + ", rssi:" + result.getRssi() + ") "+device.getName());
                    String packageName = mActivity.getPackageName();
                    String SHARE_PREFERENCE = packageName + ".v2.playerprefs";
                    final SharedPreferences sharedPreferences = mActivity.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
                    String rememberDevice = sharedPreferences.getString("cadence_addr", "");
                    Log.d("ElvaToPlugin", getClass().getName() + "saved sensor: " + rememberDevice);
                    if (rememberDevice.equals("") && SAVE_SENSOR) {
                        rememberDevice = device.getName();
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("cadence_addr", rememberDevice);
                        sharedPreferencesEditor.apply();
                        Log.d("ElvaToPlugin", getClass().getName() + "onLeScan device is stored(address: " + device.getAddress() + ")");
                    }
                    if (rememberDevice.equals(device.getName()) || !SAVE_SENSOR) {
                        Log.d(TAG, "saved sensor matches");
                        String name = device.getName();
                        ExtendedBluetoothDevice potentialBleDevice = new ExtendedBluetoothDevice(device, name, result.getRssi(), false);
                        mBleAdapter.addOrUpdateDevice(potentialBleDevice);
                    }
                    notifyBleDataSetChanged();
                }
            }
        }
    } : null;

    /**
     * Sorts devices by advertised UUIDs: Rx devices advertising HR_PARCEL_UUID get an HrRxManager,
     * all others are treated as bike sensors. Each side starts only while its running flag is
     * false and its name filter is empty or equals the device name, then sets the flag. Bike
     * devices from the Rx scan use BikeRxManager; others are handed to CSCService by address.
     */
    private static void tryConnectToDiscoveredBLE() {
        Log.d(TAG, "tryConnectToDiscoveredBLE");
        for (int i = 1; i < mBleAdapter.getCount(); i++) {
            IExtendedBluetoothDevice iExtendedBluetoothDevice = (IExtendedBluetoothDevice) mBleAdapter.getItem(i);

            Log.d(TAG, "device "+iExtendedBluetoothDevice.getDevice().getName());
            boolean isHR = false;
            if (iExtendedBluetoothDevice instanceof RxExtendedBluetoothDevice){
                RxExtendedBluetoothDevice rxDevice = (RxExtendedBluetoothDevice) iExtendedBluetoothDevice;
                for (ParcelUuid uuid: rxDevice.serviceUuids) {
                    Log.d(TAG, "uuid "+uuid);
                    if(uuid.equals(HR_PARCEL_UUID)){
                        isHR = true;
                        break;
                    }
                }
            }

            if (isHR) {
                Log.d(TAG, "HR running?"+hrBleServiceRunning+" BLE filter="+hrBleDeviceFilter);
                if (!hrBleServiceRunning && (hrBleDeviceFilter.isEmpty() || (iExtendedBluetoothDevice.getDevice().getName() != null && hrBleDeviceFilter.equals(iExtendedBluetoothDevice.getDevice().getName()))) ) {
                    Log.d(TAG, "connect to discovered HR BLE " + iExtendedBluetoothDevice.getDevice().getName());
                    hrRxBleManager = new HrRxManager(rxBleClient, (RxExtendedBluetoothDevice) iExtendedBluetoothDevice);
                    hrRxBleManager.start();
                    hrBleServiceRunning = true;
                }
            } else {
                boolean bleActivationEmpty = bikeBleDeviceFilter.isEmpty();
                Log.d(TAG, "bike running?"+bikeBleServiceRunning+" BLE filter="+bikeBleDeviceFilter);
                if (!bikeBleServiceRunning && (bleActivationEmpty || (iExtendedBluetoothDevice.getDevice().getName() != null && bikeBleDeviceFilter.equals(iExtendedBluetoothDevice.getDevice().getName()))) ) {
                    //BLE Android version >= Lollipop SDK 21 (5.0)
                    if (iExtendedBluetoothDevice instanceof RxExtendedBluetoothDevice) {
                        Log.d(TAG, "connect to discovered BLE " + ((RxExtendedBluetoothDevice) iExtendedBluetoothDevice).name);
                        bikeRxBleManager = new BikeRxManager(rxBleClient, (RxExtendedBluetoothDevice) iExtendedBluetoothDevice);
                        bikeRxBleManager.start();
                    }
                    // other devices go through the CSC service
                    else {
                        mCscServiceIntent = new Intent(mActivity, CSCService.class);
                        mCscServiceIntent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", iExtendedBluetoothDevice.getDevice().getAddress());

                        Log.d("ElvaToPlugin", "CscServiceIntent created for " + iExtendedBluetoothDevice.getDevice().getAddress());

                        // The log session only exists after a binding has completed, so a start
                        // before any binding carries no log URI.
                        if (mBleLogSession != null) // only available once the service has been bound
                            mCscServiceIntent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_LOG_URI", mBleLogSession.getSessionUri());
                        // startService can throw IllegalStateException when the platform refuses
                        // the start; it is logged and the running flag below is still set.
                        try {
                            mActivity.startService(mCscServiceIntent);
                            mActivity.bindService(mCscServiceIntent, mCscServiceConnection, 0);
                            Log.d("ElvaToPlugin", "CSC service is started");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    bikeBleServiceRunning = true;
                }
            }
        }
    }

    /**
     * On binding it stores the binder and log session and, if the sensor is already connected,
     * reports the bike as connected right away instead of waiting for a broadcast.
     */
    private static ServiceConnection mCscServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCscService = (CSCService.CSCBinder) iBinder;
            mBleLogSession = mCscService.getLogSession();
            Log.d(TAG,  this.getClass().getName()+"CSC Service connected");
            Logger.i(mBleLogSession, "Activity binded to the service");
            ElvaToPlugin.onServiceBinded(mCscService);
            String deviceName = mCscService.getDeviceName();

            if (mCscService.isConnected()) {
                ElvaToPlugin.onBikeConnected(deviceName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, this.getClass().getName()+"CSC Service disconnected");
            Logger.i(mBleLogSession, "Activity disconnected from the service");
            mCscService = null;
            mBleLogSession = null;
            ElvaToPlugin.onServiceUnbinded();
        }
    };


    private void addScannedDevice(RxBleDevice device, String deviceName, int rssi, boolean isBonded, List<ParcelUuid> services) {
        IExtendedBluetoothDevice extDevice = new RxExtendedBluetoothDevice(device, deviceName, rssi, isBonded, services);
        mBleAdapter.addOrUpdateDevice(extDevice);
    }

    /**
     * Turns service broadcasts into queue entries for Unity. Connection state 1 reports a
     * connected bike and 0 a disconnect; battery levels are queued only when positive; an error is
     * queued and passed to onError with its code. Wheel, crank and FTMS extras are formatted like
     * the other data handlers, with -1 standing for a missing extra.
     */
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG,  this.getClass().getName()+"BLE Broadcast Receiver(action: " + action + ")");
            if ("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE".equals(action)) {
                final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
                switch (state) {
                    case 1: // connected
                        onBikeConnected(intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME"));
                        break;
                    case 0: // disconnected
                        mBLEStates.add(new BLEState(BLEState.BLEStates.BikeDisconnected));
                        onBikeBleDeviceDisconnected();
                        break;
                    default:
                        // there should be no other actions
                        break;
                }
            } else if ("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
                final boolean cpsFound = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
                final boolean cscFound = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
                if (cpsFound) {
                    ElvaToPlugin.this.onServicesDiscovered(cscFound);
                } else {
                    mBLEStates.add(new BLEState(BLEState.BLEStates.NotSupported));
                    ElvaToPlugin.this.onDeviceNotSupported();
                }
            } else if ("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE".equals(action)) {
                final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        ElvaToPlugin.this.onBonded();
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        ElvaToPlugin.this.onBondingRequired();
                        break;
                }
            } else if ("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL".equals(action)) {
                int batteryValue = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL", -1);
                if(batteryValue > 0){
                    mBLEStates.add(new BLEState(BLEState.BLEStates.BatteryLevel, batteryValue));
                }
                ElvaToPlugin.this.onBatteryValueReceived(batteryValue);
            } else if ("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR".equals(action)) {
                String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");
                mBLEStates.add(new BLEState(BLEState.BLEStates.Error, message));
                int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", 0);
                ElvaToPlugin.onError(message, errorCode);
            } else if ("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA".equals(action)) {
                final float speed = intent.getFloatExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED", -1);
                final float distance = intent.getFloatExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_DISTANCE", -1);
                final float totalDistance = intent.getFloatExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_TOTAL_DISTANCE", -1);

                String value = String.format(Locale.ROOT, "%f@%f@%f", speed, distance, totalDistance);
                mBLEStates.add(new BLEState(BLEState.BLEStates.WheelData, value));
            } else if ("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA".equals(action)) {
                final float gearRatio = intent.getFloatExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_GEAR_RATIO", -1);
                final int cadence = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE", -1);
                final int power = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_POWER", -1);

                ElvaToPlugin.onCrankMeasurementReceived(gearRatio, cadence, power);
            } else if ("no.nordicsemi.android.nrftoolbox.csc.EXTRA_FTMS".equals(action)) {
                final int speed = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED", -1);
                final int cadence = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE", -1);
                final int distance = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_DIST", -1);
                final int power = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_POWER", -1);

                ElvaToPlugin.onFtmsDataReceived(speed, cadence, distance, power);
            }
        }
    };


    /**
     * Acts only while a download is active; on Android 8 and later it needs
     * startForegroundService, after which the service must call startForeground within the
     * platform's time limit.
     */
    public void exportStartDownloadCheckerService() {
        if (mActivity != null && (trackInDowload != null)) {
            Log.d("DOWNLOAD", "Download Checker Service started");
            //Start the DownloadCheckerService
            Intent intentService = new Intent(mActivity, DownloadCheckerService.class).setAction("start");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("DOWNLOAD", "Starting the service in >=26 Mode");
                mActivity.startForegroundService(intentService);
                return;
            }else{
                Log.d("DOWNLOAD", "Starting the service in < 26 Mode");
                mActivity.startService(intentService);
            }

        }
    }

    public void exportSetVideoFolder(String folder) {
        VideoInfo.SetVideoFolder(folder);
    }

    /**
     * Dumps the current logcat buffer once into a new fitlog file named with a yy.MM.dd-HH.mm.ss
     * time, in a logs folder beside VideosLocation. exec starts logcat without waiting, so the
     * file may still be filling when the log line below is written.
     */
    public static void writeLogs() {
        try {
            File logfile = new File(VideoInfo.VideosLocation + "/../logs");
            if (!logfile.exists()) {
                logfile.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd-HH.mm.ss", Locale.FRANCE);
            String currDate = sdf.format(new Date());
            logfile = new File(logfile.getAbsolutePath()+"/fitlog"+currDate+ ".log");
            logfile.createNewFile();
            String command = "logcat -d -f " +  logfile.getAbsolutePath();
            Runtime.getRuntime().exec(command);
            Log.d("FitApp", "log file created on " + logfile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the HR running flag so the next list change can connect a heart-rate sensor again.
     */
    public static void onBleHrDisconnected() {
        SetBottomText("Heart rate sensor disconnected");
        mBLEStates.add(new BLEState(BLEState.BLEStates.HrDisconnected));
        hrBleServiceRunning = false;
        Log.d(TAG, "onHrServiceUnbinded");
    }

    public static void onHrDataReceived(int bpm){
        String value = String.format(Locale.ROOT, "%d", bpm);
        mBLEStates.add(new BLEState(BLEState.BLEStates.HrData, value));
    }

    public static void updateHeartRate(int bpm) {
        onHrDataReceived(bpm);
    }

    public static void onHrConnected(String deviceName) {
        mBLEStates.add(new BLEState(BLEState.BLEStates.HrConnected, deviceName));
    }
//region Extended service interface
    public static void onBikeConnected(String deviceName){
        mBLEStates.add(new BLEState(BLEState.BLEStates.BikeConnected, deviceName));
        Log.d("ElvaToPlugin", TAG+":onDeviceConnected(" + deviceName + ")");
    }

    /**
     * Queues the disconnect, clears the bike flag, drops any Rx link, then unbinds the CSC service
     * and refreshes the device list through onServiceUnbinded.
     */
    public static void onBikeBleDeviceDisconnected() {
        mBLEStates.add(new BLEState(BLEState.BLEStates.BikeDisconnected));
        bikeBleServiceRunning = false;

        Log.d("ElvaToPlugin", TAG+":onBikeBleDeviceDisconnected");
        if (bikeRxBleManager != null) {
            bikeRxBleManager.disconnect();
        }

        onServiceUnbinded();
    }

    private void onServicesDiscovered(boolean optionalServicesFound) {
        Log.d("ElvaToPlugin", getClass().getName()+":onServicesDiscovered");
    }

    private void onDeviceNotSupported() {
        Log.d("ElvaToPlugin", getClass().getName()+":onDeviceNotSupported");
    }

    private void onBonded() {
        Log.d("ElvaToPlugin", getClass().getName()+":onBonded");
    }

    private void onBondingRequired() {
        Log.d("ElvaToPlugin", getClass().getName()+":onBondingRequired");
    }

    private void onBatteryValueReceived(int value) {
        Log.d("ElvaToPlugin", getClass().getName()+":onBatteryValueReceived(" + value + ")");
    }

    /**
     * Every error except INCORRECT_MODE_CODE tears down the bike connection.
     */
    private static void onError(final String message, final int errorCode){
        Log.d("ElvaToPlugin", TAG+":onError(message:" + message + ", errorCode: " + errorCode + ")");

        if (errorCode != INCORRECT_MODE_CODE) {
            onBikeBleDeviceDisconnected();
        }
    }
//endregion

//region Basic callbacks of extended service
    private static void onServiceBinded(final CSCService.CSCBinder binder){
        Log.d("ElvaToPlugin", TAG+":onServiceBinded(binder:" + binder + ")");
    }

    /**
     * Unbinds and stops the CSC service only if it was started. Without companion association the
     * device list is emptied, so a fresh scan result must arrive before reconnecting; with it, the
     * remembered devices are tried again unless the Unity activity is paused.
     */
    private static void onServiceUnbinded(){
        Log.d("ElvaToPlugin", TAG+":onServiceUnbinded");
        if (mCscServiceIntent != null) {
            mActivity.unbindService(mCscServiceConnection);
            mActivity.stopService(mCscServiceIntent);
            mCscServiceIntent = null;

            if (mCscService != null) {
                mCscService.disconnect();
            }
        }

        if (!ACTIVATE_COMPANION_API) {
            mBleAdapter.clearDevices();
        } else if (!UnityPlayerEx.activityPaused) {
            notifyBleDataSetChanged();
        }
    }
//endregion
}
