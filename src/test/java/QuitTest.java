/*
 * Checks that picking the quit entry of the main menu stops the game thread and writes the
 * settings record to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Game.start();
        Game.menu(5);
        PngCanvas.gameThread.join(10000);
        assertFalse("the game thread stops", PngCanvas.gameThread.isAlive());
        RecordStore store = RecordStore.openRecordStore("fastest1_120", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record holds ninety settings of three bytes each, so setting 11 starts at byte 33.
        assertEquals(90 * 3, record.length);
        assertEquals("the up binding is saved", 20, record[11 * 3]);
    }
}
