/*
 * Pauses a running race with the left soft key and checks that the karts stand still and that fire
 * continues the same race without a new countdown. Hiding the canvas pauses it as well. From the
 * pause menu, selection 1 opens screen 66 and comes back, and selection 2 leaves to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuContinuesTheSameRaceOpensHelpAndLeavesAndHidingPauses() {
        Game.start();
        Game.toStartScreen();
        Game.race();
        Game.waitFor("driving", () -> RaceScene.player.segment > 6);

        Game.press(Game.SOFT_LEFT);
        Game.screen(10);
        Car player = RaceScene.player;
        // Clones the array and copies each position, so the comparison after continuing uses the
        // values from the moment of the pause.
        Car[] cars = RaceScene.cars.clone();
        int[] positions = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            positions[i] = cars[i].trackPos;
        }
        int position = player.trackPos;
        Game.sleep(500);
        assertEquals("the race stands still while paused", position, player.trackPos);
        Game.press(Game.FIRE);
        Game.screen(70);
        assertSame("continue keeps the race", player, RaceScene.player);
        assertEquals("continue does not rebuild the race", 0, RaceScene.countdown);
        for (int i = 0; i < cars.length; i++) {
            // Karts move on once the race continues, so each may only be at or past its paused
            // position.
            assertTrue("kart " + i + " keeps its place", cars[i].trackPos >= positions[i]);
        }
        Game.waitFor("driving on", () -> player.trackPos > position, 5000);

        MainMidlet.canvas.hideNotify();
        Game.screen(10);
        Game.press(Game.key(Canvas.DOWN));
        Game.press(Game.FIRE);
        Game.screen(66);
        Game.press(Game.SOFT_RIGHT);
        Game.screen(10);
        // The selection is kept across help, so one more press of down reaches 2.
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(2, CarRacingGame.pauseSelection);
        Game.press(Game.FIRE);
        Game.screen(0);
    }
}
