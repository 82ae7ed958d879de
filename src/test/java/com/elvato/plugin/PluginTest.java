/*
 * Robolectric tests of ElvaToPlugin outside downloads and Bluetooth scanning: crash logging, the
 * user profile, the XML track catalogue, folder and activation files, device checks and switches,
 * toasts and log files, and advertising-record parsing. startPlugin clears static VideoInfo and
 * Medialibrary state, builds the activity, points the plug-in at a fresh ElvaTo/Tracks folder and
 * sets one user. Every test therefore starts from the same profile and an empty folder.
 */
package com.elvato.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.elvato.plugin.ble.ScannerServiceParser;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Four entries: track 1 with two titles, fps and size; one whose id "x" is not a number; track
     * 3 marked as a loop; track 4, whose title has text outside its language tags.
     */
    private static final String TRACKS = "<tracks>"
            + "<video><id>1</id><title><en>Lake</en><fr>Lac</fr></title><fps>25</fps><size>2.5</size></video>"
            + "<video><id>x</id><title><en>Broken</en></title></video>"
            + "<video><id>3</id><title><en>Forest</en></title><loop>true</loop></video>"
            + "<video><id>4</id><title>Alpine Pass<fr>Col</fr></title></video></tracks>";

    /**
     * JUnit deletes this folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private UnityPlayerEx activity;
    private ElvaToPlugin plugin;
    private File tracks;

    @Before
    public void startPlugin() throws Exception {
        VideoInfo.TrackFolderDoc = null; // static state as a new process has it
        // Track authorisations are static too and are cleared along with the folder document.
        Medialibrary.TrackAutorizations.clear();
        activity = Robolectric.buildActivity(UnityPlayerEx.class).setup().get();
        plugin = new ElvaToPlugin();
        // Tracks live in ElvaTo/Tracks, and log files go to the sibling logs folder, as the crash
        // and log tests check.
        tracks = temp.newFolder("ElvaTo", "Tracks");
        plugin.exportSetVideoFolder(tracks.getPath());
        // A pipe-separated profile whose fields userProfile reads back, among them weight 62.5,
        // height 168 and gender F.
        plugin.setUserInfo(7, "device-1234", "Quest", "7|Alice|40|31|62.5|168|F|alice@example.org", 1.5f);
    }

    @Test
    public void crashIsRecordedAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before the plug-in is created, so it is the handler to which the plug-in
        // passes the crash on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        new ElvaToPlugin();
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        File[] logs = new File(tracks.getParentFile(), "logs").listFiles();
        // Exactly one log file, holding the crash message.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("boom"));
    }

    @Test
    public void userProfile() {
        UserInfo user = UserInfo.Current;
        assertEquals("Alice", user.userName);
        assertEquals(62.5f, user.weight, 0f);
        assertEquals('F', user.gender);
        assertEquals("alice@example.org", user.email);

        user.persist(ElvaToPlugin.sharedPref);
        UserInfo.initFromPrefences(ElvaToPlugin.sharedPref);
        assertEquals("Alice", UserInfo.Current.userName);
        assertEquals(168, UserInfo.Current.height);
        assertEquals('F', UserInfo.Current.gender);

        UserInfo partial = UserInfo.deserialize("3|Bob");
        // Fields missing from a short string take defaults: maxSpeed 150 and no email.
        assertEquals(150, partial.maxSpeed);
        assertNull(partial.email);
        RequestParams params = new RequestParams();
        user.fillHttpParams(params);
        // fillHttpParams sends the email under the key "mail".
        assertTrue(params.toString().contains("mail=alice@example.org"));
    }

    @Test
    public void trackCatalogue() throws Exception {
        File local = new File(tracks, "3");
        local.mkdirs();
        new File(local, "3.mp4").createNewFile();
        // Only 3.mp4 counts as the track's video; _intro.mp4 is not among videoFiles.
        new File(local, "_intro.mp4").createNewFile();
        plugin.exportInitTracksAndCallback(TRACKS, "device-1234", UnityHost.PRINTING_CALLBACK);

        VideoInfo lake = Medialibrary.getMedia((byte) 1);
        assertEquals("Lac", lake.title.get("fr"));
        assertEquals("Lake", lake.getTitle());
        // Size 2.5 in the XML becomes 2.5 × 1,000,000,000 = 2,500,000,000 bytes.
        assertEquals(2_500_000_000L, lake.getSize());
        // Track 1 has no folder under Tracks and is not local.
        assertFalse(lake.isLocal());
        VideoInfo forest = Medialibrary.getMedia((byte) 3);
        assertTrue(forest.isLoop);
        assertEquals(1, forest.videoFiles.length);
        assertEquals("3.mp4", new File(forest.getUri(0).getPath()).getName());
        // With no en tag, the title text outside the language tags serves as the title.
        assertEquals("Alpine Pass", Medialibrary.getMedia((byte) 4).getTitle());
    }

    @Test
    public void storageAndFiles() throws Exception {
        new File(tracks, "1").mkdirs();
        new File(tracks, "notes.txt").createNewFile();
        assertTrue(plugin.exportCheckDirectoryExists(tracks.getPath() + "/1"));
        assertFalse(plugin.exportCheckDirectoryExists(tracks.getPath() + "/2"));
        // Subfolders and files are listed apart: folder 1 only among directories, notes.txt only
        // among files.
        assertArrayEquals(new String[]{"1"}, plugin.exportGetDirectories(tracks.getPath()));
        assertArrayEquals(new String[]{"notes.txt"}, plugin.exportGetFiles(tracks.getPath()));
        Device.freeStorage(1536);
        // 1536 set as free storage reads back as 1.5, a factor of 1024.
        assertEquals(1.5f, plugin.exportGetLocalFreeSpace(), 0.001f);
        assertEquals(35, plugin.exportGetSdkVersion());
    }

    @Test
    public void activationFiles() throws Exception {
        plugin.exportInitTracksAndCallback(TRACKS, "device-1234", UnityHost.PRINTING_CALLBACK);
        plugin.exportCreateUserActivationFile(4242);
        // The activation file holds the given number as plain text.
        assertEquals("4242", new String(Files.readAllBytes(new File(tracks, "activation_data").toPath())));

        assertFalse(plugin.exportIsTrackActivated((byte) 1));
        plugin.exportCreateTrackActivationFile((byte) 1);
        String checkFile = ElvaToPlugin.getCheckFile((byte) 1, "device-1234");
        // The check file is a dot, twelve upper-case hex digits, a dot and the track id, created
        // in the track's own folder.
        assertTrue(checkFile.matches("\\.[0-9A-F]{12}\\.1"));
        assertTrue(new File(tracks, "1/" + checkFile).exists());
        assertTrue(plugin.exportIsTrackActivated((byte) 1));
        assertFalse(plugin.exportIsTrackActivated((byte) 3));
        // The name depends on the device id, so another device gets a different file name.
        assertFalse(checkFile.equals(ElvaToPlugin.getCheckFile((byte) 1, "device-9999")));

        VideoInfo.SetVideoFolder(DocumentFile.fromFile(tracks)); // a folder chosen in the document tree
        plugin.exportRemoveTrack((byte) 3); // no folder of its own
        plugin.exportRemoveTrack((byte) 1);
        // The folder of track 1 remains, but its check file is gone.
        assertEquals(0, new File(tracks, "1").list().length);
    }

    @Test
    public void fullHdDecoderCheck() {
        Device.avcDecoder("decoder.level41", CodecProfileLevel.AVCLevel41);
        // An AVC decoder at level 4.1 makes exportIs4KSupported true; noFullHdDecoder shows that
        // level 3 makes it false.
        assertTrue(plugin.exportIs4KSupported());
    }

    @Test
    public void noFullHdDecoder() {
        Device.avcDecoder("decoder.level3", CodecProfileLevel.AVCLevel3);
        assertFalse(plugin.exportIs4KSupported());
    }

    @Test
    public void wifiPermissionsAndBluetooth() {
        plugin.exportSetWifiEnabled(false);
        assertFalse(plugin.exportIsWifiEnabled());
        plugin.exportSetWifiEnabled(true);
        assertTrue(plugin.exportIsWifiEnabled());

        assertFalse(plugin.exportCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        // Permissions are joined with '@' and requested in that order with request code 255.
        plugin.exportRequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION + "@" + Manifest.permission.BLUETOOTH_SCAN);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(255, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN), Arrays.asList(request.requestedPermissions));
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(plugin.exportCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        assertTrue(plugin.exportSetBluetoothEnabled(true));
        assertTrue(plugin.exportIsBluetoothEnabled());
        plugin.exportSetBluetoothEnabled(false);
        assertFalse(plugin.exportIsBluetoothEnabled());
    }

    @Test
    public void messagesAndLogs() throws Exception {
        ElvaToPlugin.SetCenterText("Hello", 0);
        // The toast appears only after the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // A duration of 0 gives a long toast, 500 a short one.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ElvaToPlugin.SetCenterText("Short", 500);
        ShadowLooper.idleMainLooper();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        plugin.exportCreateUserActivationFile(4242);
        ElvaToPlugin.writeLogs();
        File[] logs = new File(tracks.getParentFile(), "logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("fitlog.*\\.log"));
        // Polls for up to 100 × 50 ms = 5 s until the log file has content.
        for (int i = 0; i < 100 && logs[0].length() == 0; i++) {
            Thread.sleep(50); // logcat runs on its own
        }
        assertTrue(Files.readString(logs[0].toPath()).contains("D/ElvaToPlugin: exportCreateUserActivationFile 4242"));
    }

    @Test
    public void deviceNameFromAdvertisingRecord() {
        // Length-prefixed fields: a 2-byte field, then a 5-byte field whose bytes after its type
        // are "Bike", then zero padding.
        byte[] record = {2, 0x01, 0x06, 5, 0x09, 'B', 'i', 'k', 'e', 0, 0};
        assertEquals("Bike", ScannerServiceParser.decodeDeviceName(record));
        // A record without that field type, ending in zero lengths, gives null, and so does one
        // whose field claims 9 bytes but holds only 2.
        assertNull(ScannerServiceParser.decodeDeviceName(new byte[]{2, 0x01, 0x06, 0, 0}));
        assertNull(ScannerServiceParser.decodeDeviceName(new byte[]{9, 0x09, 'B'}));
    }
}
