/*
 * Robolectric tests of the plug-in's Bluetooth sensor handling. Each test starts an activity and
 * the plug-in with the shadow adapter enabled, has BleHost announce devices, send notifications or
 * drop links, and checks the states the plug-in queued and the writes it sent. After every step
 * the main looper is idled so queued callbacks run, and states() drains the queue, so each
 * assertion sees only states produced since the previous drain. Writes are read per address from
 * BleHost.WRITES, newest last.
 */
package com.elvato.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bike and heart-rate sensors through ElvaToPlugin, played by BleHost; states as "ordinal:string value". */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Characteristic UUID on which the "gc" kind of bike sends its data in gcBike and
     * decodingRules.
     */
    private static final String GC_DATA = "A026E01D-0A7D-4AB3-97FA-F1500F9FEB8B";
    private ElvaToPlugin plugin;

    @Before
    public void start() {
        // setup() takes the activity through to resumed before the plug-in is constructed and
        // started.
        Robolectric.buildActivity(UnityPlayerEx.class).setup();
        plugin = new ElvaToPlugin();
        // The shadow adapter is switched on before exportBLEStart, so starting sees Bluetooth
        // enabled.
        shadowOf(BleHost.adapter()).setEnabled(true);
        plugin.exportBLEStart();
    }

    @After
    public void stop() {
        plugin.exportBLEStop();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Reads until exportGetBLEState returns 0, fetching each string value right after its
        // state; state 2 with "Bike F1" becomes "2:Bike F1", and an empty value gives "3:".
        for (int state; (state = plugin.exportGetBLEState()) != 0; ) {
            states.add(state + ":" + plugin.exportGetBLEStateStringValue());
        }
        return states;
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper; until then the plug-in's reaction to a
        // BleHost event has not happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> send(String address, String uuid, String... values) {
        // Each value is delivered and processed before the next, but states are collected only
        // once at the end, so one call can return several states, such as "10:72" and "10:328".
        for (String value : values) {
            BleHost.notify(address, uuid, value);
            idle();
        }
        return states();
    }

    private void drop(String address) {
        BleHost.disconnect(address);
        idle();
        // The drained states are thrown away, so the next connect sees only its own.
        states();
    }

    private List<String> connect(String name, String address, String kind) {
        // The kind string picks which sort of device BleHost presents under this name and address.
        BleHost.device(name, address, kind);
        idle();
        return states();
    }

    @Test
    public void ftmsBike() {
        assertEquals(Arrays.asList("2:Bike F1", "7:0.000000@0@0", "7:0.000000@0@0"), connect("Bike F1", "C0:FF:EE:00:00:01", "ftms"));
        // The first write to the bike after connecting is the single byte 0, sent to 2AD9.
        assertEquals("2AD9 [0]", BleHost.WRITES.get("C0:FF:EE:00:00:01").get(0));
        assertEquals(Arrays.asList("7:25.000000@80@150"), send("C0:FF:EE:00:00:01", "2AD2", "4400C409A0009600"));
        plugin.exportSetDifficulty(5);
        idle();
        List<String> writes = BleHost.WRITES.get("C0:FF:EE:00:00:01");
        // exportSetDifficulty(5) adds two writes to 2AD9, compared here as the last two entries.
        assertEquals(Arrays.asList("2AD9 [5, 40, 0]", "2AD9 [17, 0, 0, -56, 0, 0, 0]"), writes.subList(writes.size() - 2, writes.size()));
    }

    @Test
    public void bikesWithoutNameOrControlPoint() {
        // An empty device name is reported as "2:null".
        assertEquals(Arrays.asList("2:null", "7:0.000000@0@0"), connect("", "C0:FF:EE:00:00:06", "ftms"));
        plugin.exportSetDifficulty(5);
        idle();
        List<String> writes = BleHost.WRITES.get("C0:FF:EE:00:00:06");
        assertEquals("2AD9 [17, 0, 0, 50, 0, 0, 0]", writes.get(writes.size() - 1));
        drop("C0:FF:EE:00:00:06");
        // An "ftms-data" device reports only its name on connecting, yet its data still decodes to
        // the same state as in ftmsBike.
        assertEquals(Arrays.asList("2:Bike F2"), connect("Bike F2", "C0:FF:EE:00:00:07", "ftms-data"));
        assertEquals(Arrays.asList("7:25.000000@80@150"), send("C0:FF:EE:00:00:07", "2AD2", "4400C409A0009600"));
    }

    @Test
    public void gcBike() {
        assertEquals(Arrays.asList("2:Bike G1", "7:0.000000@0@0"), connect("Bike G1", "C0:FF:EE:00:00:02", "gc"));
        assertEquals(Arrays.asList("7:25.000000@80@150"), send("C0:FF:EE:00:00:02", GC_DATA, "031810C409A0009600"));
        plugin.exportSetDifficulty(5);
        idle();
        List<String> writes = BleHost.WRITES.get("C0:FF:EE:00:00:02");
        // For the "gc" kind the difficulty write goes to E037 instead of 2AD9.
        assertEquals("E037 [25, -56, 0]", writes.get(writes.size() - 1));
    }

    @Test
    public void powerSensor() {
        assertEquals(Arrays.asList("2:Power P1"), connect("Power P1", "C0:FF:EE:00:00:03", "power"));
        assertEquals(Arrays.asList("6:-0.012500@80@210"), send("C0:FF:EE:00:00:03", "2A63", "2000C8000A000004", "2000D2000C00000A"));
    }

    @Test
    public void heartRateStrap() {
        assertEquals(Arrays.asList("8:Strap H1", "8:Strap H1"), connect("Strap H1", "C0:FF:EE:00:00:05", "hr"));
        assertEquals(Arrays.asList("10:72", "10:328"), send("C0:FF:EE:00:00:05", "2A37", "0048", "014801"));
        BleHost.disconnect("C0:FF:EE:00:00:05");
        idle();
        // Besides "9:", the plug-in shows a toast for the lost strap.
        assertTrue(states().contains("9:"));
        assertEquals("Heart rate sensor disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopThenStartConnectsAgain() {
        assertTrue(connect("Bike F1", "C0:FF:EE:00:00:01", "ftms").contains("2:Bike F1"));
        plugin.exportBLEStop();
        // After exportBLEStop no scan is running and the queue holds "3:".
        assertEquals(0, BleHost.scans());
        assertEquals(Arrays.asList("3:"), states());
        plugin.exportBLEStart();
        idle();
        // The bike known before the stop reconnects without a new connect call, and its data
        // decodes again.
        assertTrue(states().contains("2:Bike F1"));
        assertEquals(Arrays.asList("7:25.000000@80@150"), send("C0:FF:EE:00:00:01", "2AD2", "4400C409A0009600"));
    }

    @Test
    public void bikeDroppingTheLinkIsConnectedAgain() {
        connect("Power P1", "C0:FF:EE:00:00:03", "power");
        BleHost.disconnect("C0:FF:EE:00:00:03");
        idle();
        assertEquals(Arrays.asList("3:"), states());
        // The dropped sensor reconnects as soon as BleHost advertises its address again, without
        // the plug-in being restarted.
        BleHost.advertise("C0:FF:EE:00:00:03");
        idle();
        assertEquals(Arrays.asList("2:Power P1"), states());
    }

    @Test
    public void decodingRules() {
        // FTMS: flag 0x01 means no speed; distance (3 bytes) and resistance are skipped; no power flag gives -1
        connect("Bike F1", "C0:FF:EE:00:00:01", "ftms");
        assertEquals(Arrays.asList("7:-1.000000@80@150", "7:25.000000@-1@-1"),
                send("C0:FF:EE:00:00:01", "2AD2", "7500A000010000F4019600", "0000C409"));
        drop("C0:FF:EE:00:00:01");
        // GC: elapsed time shifts the fields; heart rate gives HrData; absent power is 0
        connect("Bike G1", "C0:FF:EE:00:00:02", "gc");
        assertEquals(Arrays.asList("10:140", "7:25.000000@80@0"), send("C0:FF:EE:00:00:02", GC_DATA, "411910008CC409A000"));
        drop("C0:FF:EE:00:00:02");
        // crank data: event time wraps at 65536; without crank data nothing is reported
        connect("Power P1", "C0:FF:EE:00:00:03", "power");
        assertEquals(Arrays.asList("6:-0.012500@80@100"),
                send("C0:FF:EE:00:00:03", "2A63", "000064000A00E8FD", "200064000A00E8FD", "200064000C00E803"));
        // pedal power balance and wheel revolution data come before the crank data
        assertEquals(Arrays.asList("6:-0.016667@60@100"), send("C0:FF:EE:00:00:03", "2A63", "31006400320100000000000D00E807"));
        drop("C0:FF:EE:00:00:03");
        // a speed and cadence sensor sending wheel data only is in the wrong mode
        connect("Cadence C1", "C0:FF:EE:00:00:04", "csc");
        assertEquals(Arrays.asList("11:Error: sensor not in cadence mode, please remove battery and install it again"),
                send("C0:FF:EE:00:00:04", "2A5B", "01010000000004"));
        // with wheel and crank data, the crank data follows the wheel's
        assertEquals(Arrays.asList("6:-0.016667@60@-1"), send("C0:FF:EE:00:00:04", "2A5B", "0301000000000414000004", "0302000000000815000008"));
    }
}
