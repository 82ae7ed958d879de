/*
 * Robolectric tests of track downloads. setUp gives DownloadHost a fresh process, a temporary
 * track folder and a track server for the files under example/trackserver, and builds the eight
 * part links of track 5. Each test drives ElvaToPlugin through its export methods while
 * DownloadHost finishes, fails or restarts the enqueued downloads, and the callback keeps every
 * string the plug-in reports in responses. tearDown waits for the serial AsyncTask executor, then
 * stops the server and the checker timer and deletes the folder, so no state passes to the next
 * test.
 */
package com.elvato.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track downloads through the plug-in as Unity joins it, Android's part by DownloadHost. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Resolved against the working directory; track() reads the 5/partN files that sit beside it.
     */
    private static final File DATA = new File("../example/trackserver/tracks.txt").getAbsoluteFile();
    /**
     * Catalogue of tracks 5 and 6, each with size 0.1, which by the rule checked in PluginTest is
     * 100,000,000 bytes.
     */
    private static final String XML = "<videos><video><id>5</id><title><en>Lake</en></title><fps>30</fps><size>0.1</size></video>"
            + "<video><id>6</id><title><en>Hill</en></title><fps>30</fps><size>0.1</size></video></videos>";

    /**
     * A copy-on-write list, so the test can read it while callbacks add to it from any thread.
     */
    private final List<String> responses = new CopyOnWriteArrayList<>();
    /**
     * Credits are ignored; each onSendUserDataResponse string is kept in order for the assertions.
     */
    private final ElvaToCallback callback = new ElvaToCallback() {
        @Override
        public void updateUserCredits(int credits) {
        }

        @Override
        public void onSendUserDataResponse(String cb) {
            responses.add(cb);
        }
    };
    private ElvaToPlugin plugin;
    private File folder;
    private String links = "";

    @Before
    public void setUp() throws Exception {
        DownloadHost.newProcess();
        folder = Files.createTempDirectory("tracks").toFile();
        DownloadHost.device(folder.getPath(), 80);
        // The second argument is the port; with 0 here, the port actually used is read back from
        // baseUrl when the server has to come back on it.
        DownloadHost.trackServer(DATA.getPath(), 0);
        for (int i = 0; i < 8; i++) {
            // Eight comma-separated links: part0 has no leading comma, and each later part adds
            // ",<baseUrl>/files/5/partN".
            links += (i == 0 ? "" : ",") + DownloadHost.trackServer.baseUrl() + "/files/5/part" + i;
        }
        Robolectric.buildActivity(UnityPlayerEx.class).setup();
        plugin = new ElvaToPlugin();
        startUnity();
    }

    private void startUnity() {
        plugin.exportSetVideoFolder(folder.getPath());
        // The folder is set before exportInitTracksAndCallback; after DownloadHost.restart the
        // same pair runs again on the new plug-in.
        plugin.exportInitTracksAndCallback(XML, "device-1234", callback);
    }

    @After
    public void tearDown() throws Exception {
        // the plug-in's background tasks end before the next test's process starts
        for (int round = 0; round < 2; round++) {
            // A latch task on the serial executor runs only after every task queued before it, and
            // the second round covers tasks those tasks queued in turn; the await result is
            // ignored, so a stuck task delays teardown by at most 20 s per round.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
        }
        DownloadHost.stopTrackServer();
        if (DownloadCheckerService.progressTimer != null) {
            DownloadCheckerService.progressTimer.cancel();
        }
        DownloadHost.deleteTree(folder);
    }

    private byte[] track() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            all.write(Files.readAllBytes(new File(DATA.getParentFile(), "5/part" + i).toPath()));
        }
        // The eight parts joined in order: the exact bytes a finished download must hold, for
        // track 6 as well, since its links also point at track 5's parts.
        return all.toByteArray();
    }

    private void assertTrackReady(int id) throws Exception {
        assertEquals("TRACK_READY", responses.get(responses.size() - 1));
        assertArrayEquals(track(), Files.readAllBytes(new File(folder, id + "/" + id + ".mp4").toPath()));
        assertFalse(plugin.exportIsDownloading());
        assertNull(ElvaToPlugin.sharedPref.getString("dl_id", null));
    }

    @Test
    public void downloadsTrackInChunksFailsAndCancels() throws Exception {
        plugin.exportProcessDownload((byte) 5, links, false);
        assertTrue(plugin.exportIsDownloading());
        DownloadHost.running(1);
        // Each of the eight chunks counts 12.5 %; with one chunk running the progress is 6.25, and
        // two finished give 2 × 12.5 = 25.
        assertEquals(6.25f, plugin.exportGetDownloadProgress(), 0.01f);
        DownloadHost.finish(2);
        assertEquals(25f, plugin.exportGetDownloadProgress(), 0.01f);

        // The port is the text after the last ':' of baseUrl, so the server can come back on the
        // same port and the enqueued links stay valid.
        int port = DownloadHost.trackServer.baseUrl().lastIndexOf(':');
        port = Integer.parseInt(DownloadHost.trackServer.baseUrl().substring(port + 1));
        DownloadHost.stopTrackServer();
        DownloadHost.finish(1);
        // With the server gone, the chunk that finishes fails and the plug-in reports a restart.
        assertTrue(responses.contains("Failed download http error. Restarting"));
        DownloadHost.trackServer(DATA.getPath(), port);
        // With the server back on the same port, the remaining chunks complete the track.
        DownloadHost.finish(8);
        assertTrackReady(5);

        plugin.exportProcessDownload((byte) 6, links, false);
        DownloadHost.finish(2);
        // After two chunks the partial file is <folder>/6/download; cancelling removes it, the
        // saved track, the pending requests and the progress.
        assertTrue(new File(folder, "6/download").exists());
        plugin.exportCancelTrackDownload();
        assertFalse(plugin.exportIsDownloading());
        assertFalse(new File(folder, "6/download").exists());
        assertFalse(ElvaToPlugin.sharedPref.contains("dl_track"));
        assertTrue(DownloadHost.pending().isEmpty());
        assertEquals(0, plugin.getDownloadingProgress());
    }

    @Test
    public void resumesAfterRestartWithLinksFromServer() throws Exception {
        plugin.exportProcessDownload((byte) 5, links, false);
        DownloadHost.finish(1);
        // A fresh plug-in from restart() resumes track 5, whose id exportInitTrackDownloads
        // returns, and the remaining chunks complete it.
        plugin = DownloadHost.restart();
        startUnity();
        assertEquals(5, plugin.exportInitTrackDownloads());
        DownloadHost.finish(8);
        assertTrackReady(5);

        plugin.exportProcessDownload((byte) 6, links, false);
        DownloadHost.finish(1);
        plugin = DownloadHost.restart();
        startUnity();
        assertEquals(6, plugin.exportInitTrackDownloads());
        // Resuming track 6 instead ends with the track_no_autorization toast, while five of its
        // chunks stay pending.
        DownloadHost.finish(1);
        assertEquals("track_no_autorization", ShadowToast.getTextOfLatestToast());
        assertEquals(5, DownloadHost.pending().size());
    }

    @Test
    public void unwritableFolderIsChosenInDocumentTree() throws Exception {
        // Android restores the folder dialog through its no-argument constructor
        assertTrue(new FragmentFactory().instantiate(getClass().getClassLoader(), SelectUsbFolderFragment.class.getName()) instanceof SelectUsbFolderFragment);
        // With the folder locked the download does not start; picking the folder in the document
        // tree persists one URI permission and starts it.
        DownloadHost.lockFolder(folder.getPath());
        plugin.exportProcessDownload((byte) 5, links, false);
        assertFalse(plugin.exportIsDownloading());
        DownloadHost.pickFolder(folder.getPath());
        assertEquals(1, DownloadHost.app().getContentResolver().getPersistedUriPermissions().size());
        assertTrue(plugin.exportIsDownloading());
        DownloadHost.finish(8);
        assertTrackReady(5);
    }

    @Test
    public void checkerServiceRunsWhileDownloadLasts() throws Exception {
        plugin.exportStartDownloadCheckerService();
        // Without a download, starting the checker service starts nothing.
        assertNull(shadowOf(DownloadHost.app()).peekNextStartedService());
        plugin.exportProcessDownload((byte) 5, links, false);
        plugin.exportStartDownloadCheckerService();
        DownloadHost.createService();
        DownloadCheckerService service = DownloadHost.service.get();
        // With a download running, the service runs in the foreground with notification id 1 and
        // holds a wake lock.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the timer's task, run as java.util.Timer runs it every 100 s
        java.lang.reflect.Constructor<?> task = Class.forName(DownloadCheckerService.class.getName() + "$1")
                .getDeclaredConstructor(DownloadCheckerService.class);
        // The anonymous class $1 is built with the service as its enclosing instance;
        // setAccessible lets the test call its constructor.
        task.setAccessible(true);
        ((TimerTask) task.newInstance(service)).run();
        // While chunks remain, a run leaves the service going; after all eight finish, the next
        // run stops it, leaves the foreground and releases the wake lock.
        assertFalse(shadowOf(service).isStoppedBySelf());
        DownloadHost.finish(8);
        ((TimerTask) task.newInstance(service)).run();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // a later start command polls again, until the service is destroyed
        service.onStartCommand(new Intent("start"), 0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        DownloadHost.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void appendChunkRules() throws Exception {
        VideoInfo track = Medialibrary.getMedia((byte) 5);
        SharedPreferences pref = ElvaToPlugin.sharedPref;
        // The track's partial file, <track folder>/download, which appendChunk writes.
        File download = new File(track.getFolder(), "download");
        // the first chunk is moved into place and its size kept
        File first = chunk("AAAA");
        assertTrue(track.appendChunk(first, pref, null));
        assertFalse(first.exists());
        assertEquals(4, pref.getLong("firstChunkSize", 0));
        // a later one is appended where the expected size says
        track.chunksProcessed = 1;
        // With firstChunkSize 4 and chunksProcessed 1, the expected size is 4, so BBBB goes in at
        // offset 4.
        assertTrue(track.appendChunk(chunk("BBBB"), pref, null));
        // what the file already holds of a chunk is skipped, and checksums are dropped
        Files.write(download.toPath(), "AAAABBBBCC".getBytes(StandardCharsets.UTF_8));
        track.chunksProcessed = 2;
        track.checksums = new String[] {"", "", "", ""};
        // The expected size is 2 × 4 = 8 and the file holds 10 bytes, so only the last two bytes
        // of CCCC are added, giving 12.
        assertTrue(track.appendChunk(chunk("CCCC"), pref, null));
        assertNull(track.checksums);
        assertEquals("AAAABBBBCCCC", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));
        // a checksum mismatch cuts the file back to the expected size; a match keeps the chunk
        track.chunksProcessed = 3;
        String md5 = Gen.toHex(MessageDigest.getInstance("MD5").digest("DDDD".getBytes(StandardCharsets.UTF_8)));
        track.checksums = new String[] {"", "", "", "mismatch"};
        // A mismatched checksum returns false and cuts the file to 3 × 4 = 12 bytes; the matching
        // one then appends, giving 16.
        assertFalse(track.appendChunk(chunk("DDDD"), pref, null));
        assertEquals(12, download.length());
        track.checksums[3] = md5;
        assertTrue(track.appendChunk(chunk("DDDD"), pref, null));
        assertEquals(16, download.length());
    }

    private File chunk(String text) throws Exception {
        File chunk = File.createTempFile("temp.", "", folder);
        Files.write(chunk.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return chunk;
    }

    @Test
    public void chunkStatesAreSavedAndResumed() throws Exception {
        File leftover = ElvaToPlugin.getDowloadedChunkFile(0);
        leftover.getParentFile().mkdirs();
        assertTrue(leftover.createNewFile());
        ElvaToPlugin.sharedPref.edit().putInt("dl_track", 5).putString("dl_id", "-2_-3_0_0").commit();
        assertEquals(5, plugin.exportInitTrackDownloads());
        DownloadHost.awaitPending();
        // a complete chunk's file is removed; a chunk to download gets its link from the server
        assertFalse(leftover.exists());
        assertEquals(List.of(1L), DownloadHost.pending());
        assertTrue(DownloadHost.request(1).getUri().toString().contains("/files/5/part"));
        // The saved dl_id changes, and the pattern accepts either of the two orders the new state
        // can take.
        assertTrue(ElvaToPlugin.sharedPref.getString("dl_id", "").matches("-2_(1_0|0_1)_0"));
        assertEquals(25f, plugin.exportGetDownloadProgress(), 0.01f);
        // missing space is reported and the chunk not enqueued again
        DownloadHost.reasons.put(1L, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        DownloadHost.request(1).setStatus(DownloadManager.STATUS_FAILED);
        plugin.exportGetDownloadProgress();
        assertTrue(responses.contains("Failed download missing space."));
        assertEquals("missing_space_msg", ShadowToast.getTextOfLatestToast());
    }
}
