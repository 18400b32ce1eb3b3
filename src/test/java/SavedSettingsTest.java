/*
 * Writes a settings record into an in-memory record store before the MIDlet starts. It then races
 * to check that the saved bindings, not the defaults, steer the player: the left arrow does
 * nothing while keys 1 and 3 steer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class SavedSettingsTest {
    /**
     * These are the key codes of keypad digits 1 and 3, which equal their ASCII characters.
     */
    private static final int KEY_1 = 49;
    private static final int KEY_3 = 51;

    @Test
    public void aSavedRecordReplacesTheDefaultBindingsAtStart() throws Exception {
        // Starts the MIDlet as Headless.main does, with the settings record already in the store.
        Headless host = new Headless();
        // The emulator's Common instance is read by reflection so that its parameters can be set
        // before the MIDlet launches.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(host);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "MainMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Each setting takes three bytes; the left and right bindings put the key code shifted
        // right by eight into the second byte, so 1024 gives 4 and 4096 gives 16.
        byte[] record = new byte[90 * 3];
        record[11 * 3] = 4;               // accelerate: up
        record[12 * 3 + 1] = 1024 >> 8;   // left: key 1
        record[13 * 3 + 1] = 4096 >> 8;   // right: key 3
        record[14 * 3] = 16;              // fire
        record[15 * 3] = 8;               // brake: down
        RecordStore store = RecordStore.openRecordStore("fastest1_120", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        // initMIDlet runs on its own thread so that the test can poll for the main menu meanwhile.
        new Thread(() -> common.initMIDlet(true)).start();
        Game.waitFor("main menu", () -> CarRacingGame.screenId == 0 && CarRacingGame.menuSelection == 1);

        Game.toStartScreen();
        Game.press(Game.FIRE);
        Game.screen(70);
        Car player = RaceScene.player;
        Game.waitFor("moving", () -> RaceScene.countdown == 0 && player.speed > 1000);
        Game.hold(Game.key(Canvas.LEFT), 300);
        assertEquals("the left arrow is no longer bound", 0, player.sideSlide);
        Game.hold(KEY_1, 300);
        assertTrue("key 1 steers left", player.sideSlide < 0);
        Game.hold(KEY_3, 800);
        assertTrue("key 3 steers right", player.sideSlide > 0);
    }
}
