/*
 * Checks that down and up move between the two car pages on the racer screen, and that right leads
 * on to screen 15.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RacerSelectTest {
    @Test
    public void downAndUpSwitchThePagesAndRightOpensTrackSelect() {
        Game.start();
        Game.menu(1);
        Game.screen(1);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(2, CarRacingGame.carPage);
        Game.press(Game.key(Canvas.UP));
        assertEquals(1, CarRacingGame.carPage);
        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(15);
    }
}
