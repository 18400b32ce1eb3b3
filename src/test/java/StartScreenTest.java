/*
 * Walks the start screen. Right then fire returns to the main menu, and the second page leads
 * through colour select and back. Fire on page one starts a race with 20 karts and the player in
 * the last grid slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartScreenTest {
    @Test
    public void confirmLeavesToTheMenuTheSecondPageReturnsAndFireStartsARace() {
        Game.start();
        Game.toStartScreen();
        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(165);
        Game.press(Game.FIRE);
        // Fire on screen 165 confirms leaving and lands on the main menu, screen 0.
        Game.screen(0);

        Game.toStartScreen();
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(2, CarRacingGame.startPage);
        Game.press(Game.FIRE);
        Game.colourSelect();
        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(9);
        Game.press(Game.key(Canvas.UP));
        assertEquals(1, CarRacingGame.startPage);

        Game.press(Game.FIRE);
        Game.screen(70);
        assertEquals(20, RaceScene.carCount);
        assertEquals("the player starts last on the grid", 19, RaceScene.playerIndex);
        assertSame(RaceScene.cars[19], RaceScene.player);
    }
}
