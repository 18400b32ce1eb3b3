/*
 * Checks that the main menu cursor wraps from the first entry to the fifth and back, and that
 * frames are paced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRunsFromSplashThroughLoadingToTheMainMenuWhoseCursorWraps() {
        Game.start();
        Game.press(Game.key(Canvas.UP));
        assertEquals("up from the first entry reaches quit", 5, CarRacingGame.menuSelection);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(1, CarRacingGame.menuSelection);

        int frame = PngCanvas.frameCount;
        Game.sleep(1000);
        // At 71 ms per frame, one second holds about 14 frames, so more than 15 means frames run
        // too fast.
        assertTrue("frames last 71 ms", PngCanvas.frameCount - frame <= 15);
    }
}
