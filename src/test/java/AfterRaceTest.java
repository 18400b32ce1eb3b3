/*
 * Plays two two-lap races through the keys. The first race is won and must lead from screen 77 to
 * track select at the next track page. In the second, the player brakes at the start of the last
 * lap until four karts have finished, and that race must lead through screen 1001 back to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AfterRaceTest {
    @Test
    public void aBestLapAmongTheFirstTimesLeadsToTheNextTrackOtherwiseToGameOver() {
        Game.start();
        Game.applyOptions();
        Game.toStartScreen();
        Game.race();
        Game.screen(77);
        assertEquals("the player wins", 0, RaceScene.player.finishPlace);
        Game.press(Game.SOFT_LEFT);
        Game.screen(15);
        assertEquals("the next track page", 2, CarRacingGame.trackPage);

        Game.fromTrackSelectToStartScreen();
        Game.race();
        Car player = RaceScene.player;
        // Two laps were applied above, so lap count 1 at segment 0 marks the start of the last
        // lap.
        Game.waitFor("the last lap's end", () -> player.lapCount == 1 && player.segment == 0, 120000);
        // Stops away from the karts' lanes, so that none pushes the player on, until four have finished.
        Game.lane = -7000;
        int brake = Game.key(Canvas.DOWN);
        MainMidlet.canvas.keyPressed(brake);
        Game.waitFor("four karts ahead", () -> RaceScene.finishCount >= 4, 120000);
        MainMidlet.canvas.keyReleased(brake);
        Game.screen(77);
        // finishPlace is 0 for the winner, so four finishers ahead put the player at 4 or later.
        assertTrue(player.finishPlace >= 4);
        Game.press(Game.SOFT_LEFT);
        Game.screen(1001);
        Game.press(Game.SOFT_LEFT);
        Game.screen(0);
    }
}
