/*
 * Walks colour select's pages, where up from page 1 wraps to page 4 and down from page 4 wraps
 * back. It then checks that left returns to track select and that right from there reaches the
 * start screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ColourSelectTest {
    @Test
    public void pagesWrapLeftReturnsToTrackSelectAndRightOpensTheStartScreen() {
        Game.start();
        Game.toTrackSelect();
        Game.press(Game.key(Canvas.RIGHT));
        Game.colourSelect();
        assertEquals(1, CarRacingGame.colorPage);
        Game.press(Game.key(Canvas.UP));
        assertEquals(4, CarRacingGame.colorPage);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(1, CarRacingGame.colorPage);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(2, CarRacingGame.colorPage);

        Game.press(Game.key(Canvas.LEFT));
        Game.screen(15);
        Game.fromTrackSelectToStartScreen();
    }
}
