package com.elvato.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.elvato.trackserver.TrackServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part in the track download runs, called from a calls file as DownloadHost.method: the
 * device (storage, battery), Android's DownloadManager finishing or failing a download, a process
 * restart, the document-tree picker and its storage provider, Android creating and destroying the
 * download checker service. The plug-in's own code is never called from here, except as Android or
 * Unity would call it.
 */
public class DownloadHost {
    static TrackServer trackServer;
    static ServiceController<DownloadCheckerService> service;
    private static int logsShown;
    static final Map<Long, Integer> reasons = new ConcurrentHashMap<>();

    /**
     * Android's DownloadManager, as Robolectric's fake with what a device's has beyond it: ids start
     * at 1 (they are its table's row ids; the fake counts from 0), a new download is pending, and a
     * query answers a full cursor (the fake's can't tell isLast) holding each failure's reason (the
     * fake answers 0). Named in src/test/resources/com/elvato/plugin/robolectric.properties.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            if (id == 0) {
                super.remove(id);
                id = super.enqueue(request);
            }
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor found = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            for (boolean row = found.moveToFirst(); row && found.getCount() > 0; row = found.moveToNext()) {
                long id = found.getLong(found.getColumnIndex(DownloadManager.COLUMN_ID));
                cursor.addRow(new Object[] {id, found.getString(found.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                        found.getString(found.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                        found.getString(found.getColumnIndex(DownloadManager.COLUMN_URI)),
                        found.getString(found.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)),
                        found.getInt(found.getColumnIndex(DownloadManager.COLUMN_STATUS)), reasons.getOrDefault(id, 0),
                        found.getLong(found.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        found.getLong(found.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))});
            }
            found.close();
            return cursor;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The device's ftruncate, which Robolectric leaves undone (VideoInfo.appendChunk cuts a bad chunk back with it). */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DeviceLinux extends ShadowLinux {
        @Implementation
        protected void ftruncate(FileDescriptor fd, long length) throws IOException {
            new FileOutputStream(fd).getChannel().truncate(length);
        }
    }

    /** A path relative to the calls file's folder, as the @name arguments are. */
    static File file(String path) {
        String calls = System.getProperty("calls");
        File file = new File(path);
        return file.isAbsolute() || calls == null ? file : new File(new File(calls).getAbsoluteFile().getParentFile(), path);
    }

    /**
     * The device: an empty video folder, the sticky battery broadcast Android always holds and the
     * battery level.
     */
    public static void device(String folder, int batteryPct) throws Exception {
        File dir = new File(folder);
        deleteTree(dir);
        dir.mkdirs();
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryPct).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((BatteryManager) app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, batteryPct);
        reasons.clear();
        System.out.println("  host: empty folder " + dir + ", battery " + batteryPct + "%");
    }

    /** Starts the stand-in track server and points the plug-in's setting "track_server" at it. */
    public static void trackServer(String dataFile, int port) throws IOException {
        trackServer = new TrackServer(file(dataFile), port);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("track_server", trackServer.baseUrl()).apply();
        System.out.println("  host: track server on " + trackServer.baseUrl() + ", setting track_server set");
    }

    public static void stopTrackServer() {
        if (trackServer != null) {
            trackServer.stop();
            trackServer = null;
        }
    }

    /** The SD card's folder that apps can't write (root ignores mode bits: then the immutable flag). */
    public static void lockFolder(String folder) throws Exception {
        setLocked(new File(folder), true);
        System.out.println("  host: " + folder + " writable by the app? " + Files.isWritable(new File(folder).toPath()));
    }

    static void setLocked(File dir, boolean locked) throws Exception {
        dir.setWritable(!locked, false);
        if (Files.isWritable(dir.toPath()) == locked) {
            Process chattr = new ProcessBuilder("chattr", locked ? "+i" : "-i", dir.getPath()).inheritIO().start();
            if (chattr.waitFor() != 0 || Files.isWritable(dir.toPath()) == locked) {
                throw new IOException("can't make " + dir + (locked ? " unwritable" : " writable"));
            }
        }
    }

    static void deleteTree(File file) throws Exception {
        if (file.isDirectory()) {
            setLocked(file, false);
            for (File child : file.listFiles()) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The downloads DownloadManager holds that are neither finished nor failed, by id. */
    static List<Long> pending() {
        ShadowDownloadManager manager = shadowOf(downloads());
        List<Long> ids = new ArrayList<>();
        for (long id = 0, found = 0; found < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request != null) {
                found++;
                int status = request(id).getStatus();
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(shadowOf(downloads()).getRequest(id));
    }

    /** DownloadManager reports the first n pending downloads running, with half their bytes. */
    public static void running(int n) throws IOException {
        for (long id : first(n)) {
            ShadowDownloadManager.ShadowRequest request = request(id);
            long size = fetch(request.getUri()).length;
            request.setStatus(DownloadManager.STATUS_RUNNING);
            request.setTotalSize(size);
            request.setBytesSoFar(size / 2);
            System.out.println("  host: download " + id + " running, " + size / 2 + "/" + size + " bytes");
        }
    }

    /**
     * DownloadManager ends the first n pending downloads: it fetches each one's URI (loopback only)
     * into its destination file and reports success, or failure when the fetch fails (its reason:
     * the HTTP status, or ERROR_HTTP_DATA_ERROR when no answer came), then sends
     * ACTION_DOWNLOAD_COMPLETE. While none is pending and the plug-in's track is still downloading,
     * it waits for the plug-in's background tasks, which enqueue the later chunks and copy them.
     */
    public static void finish(int n) throws Exception {
        for (int i = 0; i < n && awaitPending(); i++) {
            long id = pending().get(0);
            ShadowDownloadManager.ShadowRequest request = request(id);
            File destination = new File(request.getDestination().getPath());
            try {
                byte[] data = fetch(request.getUri());
                destination.getParentFile().mkdirs();
                Files.write(destination.toPath(), data);
                request.setTotalSize(data.length);
                request.setBytesSoFar(data.length);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("  host: download " + id + " done, " + data.length + " bytes to " + destination.getName());
            } catch (HttpStatusException e) {
                fail(request, id, e.status, e);
            } catch (IOException e) {
                fail(request, id, DownloadManager.ERROR_HTTP_DATA_ERROR, e);
            }
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            UnityHost.letRun();
        }
        awaitPending();
    }

    /** Waits, up to 20 s of real time, while no download is pending and the plug-in's track is unfinished. */
    static boolean awaitPending() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (pending().isEmpty() && ElvaToPlugin.trackInDowload != null && System.currentTimeMillis() < end) {
            UnityHost.letRun();
        }
        return !pending().isEmpty();
    }

    private static void fail(ShadowDownloadManager.ShadowRequest request, long id, int reason, IOException e) {
        reasons.put(id, reason);
        request.setStatus(DownloadManager.STATUS_FAILED);
        System.out.println("  host: download " + id + " failed, reason " + reason + ": " + e);
    }

    static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, Uri uri) {
            super("HTTP " + status + " for " + uri);
            this.status = status;
        }
    }

    private static List<Long> first(int n) {
        List<Long> ids = pending();
        return ids.subList(0, Math.min(n, ids.size()));
    }

    static byte[] fetch(Uri uri) throws IOException {
        if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) {
            throw new IOException("not fetched, not a loopback address: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (connection.getResponseCode() >= 400) {
            throw new HttpStatusException(connection.getResponseCode(), uri);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A process restart: the process ends, its receivers and timers with it, and Android starts it
     * anew, so the plug-in's static state is as a new process has it; Unity launches the activity
     * and creates a new plug-in. Preferences, files and DownloadManager's downloads (another
     * process) stay. UnityHost goes on calling its first ElvaToPlugin object, whose download code
     * only uses the static state set here.
     */
    public static ElvaToPlugin restart() throws Exception {
        Activity old = UnityPlayer.currentActivity;
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.context == old) {
                old.unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        newProcess();
        Robolectric.buildActivity(UnityPlayerEx.class).setup();
        ElvaToPlugin plugin = new ElvaToPlugin();
        System.out.println("  host: process restarted, saved download state: " + saved());
        return plugin;
    }

    /** The plug-in's static state as a new process has it. */
    static void newProcess() throws Exception {
        if (DownloadCheckerService.progressTimer != null) {
            DownloadCheckerService.progressTimer.cancel();
        }
        clear(DownloadCheckerService.class, "progressTimer");
        clear(ElvaToPlugin.class, "unityCallback", "initFails", "activationId", "deviceId", "deviceName", "appVersion",
                "trackInDowload", "downloadedPct", "batteryPct", "wifiLock", "chunksDownloads", "chunkCopyInProgress",
                "downloadReceiverRegistered", "restartDownloadTrack");
        clear(VideoInfo.class, "inited", "TrackFolderDoc");
        VideoInfo.VideosLocation = "/storage/emulated/0/" + VideoInfo.contentFolderName;
        clear(Medialibrary.class, "Videos");
        Medialibrary.TrackAutorizations = new HashSet<>();
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> t = field.getType();
            Object zero = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : null;
            field.set(null, zero);
        }
    }

    static String saved() {
        return "dl_track=" + ElvaToPlugin.sharedPref.getAll().get("dl_track") + " dl_id=" + ElvaToPlugin.sharedPref.getAll().get("dl_id")
                + " firstChunkSize=" + ElvaToPlugin.sharedPref.getAll().get("firstChunkSize");
    }

    /** Prints the saved download state and the files under a folder, with their sizes. */
    public static void show(String folder) {
        System.out.println("  host: saved " + saved());
        List<String> lines = new ArrayList<>();
        list(new File(folder), "", lines);
        System.out.println("  host: files in " + folder + ": " + lines);
        lines.clear();
        list(new File(ElvaToPlugin.getDownloadFoler()), "", lines);
        System.out.println("  host: chunk files " + lines + ", DownloadManager pending " + pending());
    }

    private static void list(File dir, String prefix, List<String> lines) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", lines);
            } else {
                lines.add(prefix + file.getName() + " " + file.length());
            }
        }
    }

    /** Prints what the plug-in logged under a tag since the last call, and the last toast. */
    public static void log(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
            if (item.tag.equals(tag)) {
                System.out.println("  log " + tag + ": " + item.msg);
            }
        }
        logsShown = logs.size();
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Android's document-tree picker: takes the activity's pending OPEN_DOCUMENT_TREE request and
     * answers with the tree of the chosen folder, served by a storage provider over that real folder.
     */
    public static void pickFolder(String folder) {
        Activity activity = UnityPlayer.currentActivity;
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            System.out.println("  host: no activity was started for a result");
            return;
        }
        System.out.println("  host: request " + request.requestCode + " " + request.intent.getAction());
        if (ShadowContentResolver.getProvider(DocumentsContract.buildRootsUri(FolderProvider.AUTHORITY)) == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = FolderProvider.AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            Robolectric.buildContentProvider(FolderProvider.class).create(info);
        }
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, new File(folder).getAbsolutePath());
        System.out.println("  host: the user picks " + tree);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        System.out.println("  host: persisted permissions " + app().getContentResolver().getPersistedUriPermissions().size());
    }

    /**
     * The system's storage provider over real folders, answering the documents protocol that
     * DocumentFile and DocumentsContract speak (Robolectric's content resolver can't query a
     * DocumentsProvider: it calls the query form that class refuses). Document ids are absolute
     * paths. It writes where the app can't, as the system's provider does: a locked folder is
     * unlocked for its own change only, and a folder it makes in a locked one is locked too.
     */
    public static class FolderProvider extends ContentProvider {
        static final String AUTHORITY = "host.storage.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : file.exists() ? new File[] {file} : null;
            if (files != null) {
                Arrays.sort(files);
                for (File each : files) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    row.add(Document.COLUMN_DOCUMENT_ID, each.getPath());
                    row.add(Document.COLUMN_DISPLAY_NAME, each.getName());
                    row.add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                    row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME | (each.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
                    row.add(Document.COLUMN_SIZE, each.length());
                }
            }
            return cursor;
        }

        /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File file = new File(DocumentsContract.getDocumentId(uri));
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    File created = new File(file, name);
                    boolean folder = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                    change(file, () -> {
                        if (folder ? !created.mkdir() : !created.createNewFile()) {
                            throw new IOException("can't create " + created);
                        }
                    });
                    if (folder && !Files.isWritable(file.toPath())) {
                        setLocked(created, true);
                    }
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath()));
                } else if (method.equals("android:renameDocument")) {
                    File renamed = new File(file.getParentFile(), name);
                    change(file.getParentFile(), () -> {
                        if (!file.renameTo(renamed)) {
                            throw new IOException("can't rename " + file);
                        }
                    });
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, renamed.getPath()));
                } else if (method.equals("android:deleteDocument")) {
                    change(file.getParentFile(), () -> deleteTree(file));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        interface Change {
            void run() throws Exception;
        }

        private static synchronized void change(File folder, Change change) throws FileNotFoundException {
            boolean locked = !Files.isWritable(folder.toPath());
            try {
                if (locked) {
                    setLocked(folder, false);
                }
                change.run();
            } catch (Exception e) {
                System.out.println("  host: storage provider: " + e);
                throw new FileNotFoundException(e.toString());
            } finally {
                if (locked) {
                    try {
                        setLocked(folder, true);
                    } catch (Exception e) {
                        System.out.println("  host: storage provider: " + e);
                    }
                }
            }
        }
    }

    /**
     * Android creates the service the plug-in started (Robolectric records a started service but
     * creates none): it is built with the started intent, then onCreate and onStartCommand run.
     */
    public static void createService() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            System.out.println("  host: no service was started");
            return;
        }
        System.out.println("  host: started " + started.getComponent().getShortClassName() + " action " + started.getAction());
        service = Robolectric.buildService(DownloadCheckerService.class, started).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("  host: foreground notification " + shadow.getLastForegroundNotificationId() + " \""
                + notification.extras.getString(Notification.EXTRA_TITLE) + "\", wake lock "
                + (lock == null ? "none" : shadowOf(lock).getTag() + " held " + lock.isHeld()));
    }

    /**
     * Waits, up to the given seconds of real time (Robolectric's clock can't drive java.util.Timer),
     * for the service to stop itself, then destroys it as Android does after stopSelf.
     */
    public static void waitService(int seconds) throws Exception {
        ShadowService shadow = shadowOf(service.get());
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!shadow.isStoppedBySelf() && System.currentTimeMillis() < end) {
            UnityHost.letRun();
        }
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("  host: service stopped itself " + shadow.isStoppedBySelf() + ", foreground stopped "
                + shadow.isForegroundStopped() + ", wake lock held " + (lock != null && lock.isHeld()));
        if (shadow.isStoppedBySelf()) {
            service.destroy();
        }
    }
}
