/*
 * Scrolls the help and about texts with up and down, and checks that each index stops at 0 at the
 * top and at its line count less nine at the bottom. It also checks that left and right move
 * between help and about, and that the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpAndAboutScrollWithinTheirTextAndReturnToTheMenu() {
        Game.start();
        Game.menu(4);
        Game.screen(66);
        int up = Game.key(Canvas.UP);
        int down = Game.key(Canvas.DOWN);
        Game.press(up);
        Game.sleep(100);
        assertEquals("help stops at the top", 0, CarRacingGame.helpScrollIndex);
        // Twenty-five presses run past the end of the help text, so the index must rest at its
        // limit rather than go beyond it.
        for (int i = 0; i < 25; i++) {
            Game.press(down);
        }
        assertEquals("help stops at its last page", CarRacingGame.helpTextLines.length - 9,
                CarRacingGame.helpScrollIndex);

        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(67);
        Game.press(down);
        Game.press(down);
        Game.sleep(100);
        assertEquals(2, CarRacingGame.aboutScrollIndex);
        for (int i = 0; i < 8; i++) {
            Game.press(down);
        }
        assertEquals("about stops at its last page", CarRacingGame.aboutLines.length - 9,
                CarRacingGame.aboutScrollIndex);
        for (int i = 0; i < 8; i++) {
            Game.press(up);
        }
        Game.sleep(100);
        assertEquals("about stops at the top", 0, CarRacingGame.aboutScrollIndex);

        // Left on about goes back to help, and right opens about again.
        Game.press(Game.key(Canvas.LEFT));
        Game.screen(66);
        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(67);
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
    }
}
