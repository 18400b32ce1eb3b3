/*
 * Follows the tune's player through its life: it exists once the game has started, it starts when
 * a race runs, and pausing with the left soft key closes it and puts another object in its slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void loadingCreatesThePlayerTheRacePlaysItAndPausingStopsIt() {
        Game.start();
        assertNotNull("the MIDI player from /ff.mid", MusicPlayer.players[0]);
        Game.toStartScreen();
        Game.race();
        // Keeps this reference, so its state can still be read after the slot is replaced.
        Player tune = MusicPlayer.players[0];
        Game.waitFor("the tune plays", () -> tune.getState() == Player.STARTED, 5000);
        Game.press(Game.SOFT_LEFT);
        Game.screen(10);
        assertEquals("pausing stops and closes the tune", Player.CLOSED, tune.getState());
        assertNotSame("a fresh player waits for the next play", tune, MusicPlayer.players[0]);
    }
}
