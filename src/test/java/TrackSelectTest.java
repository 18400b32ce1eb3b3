/*
 * Checks that track pages wrap between 1 and 4, and that opening each page loads a distinct track
 * which stays loaded while colour select is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrackSelectTest {
    @Test
    public void pagesWrapAndEachPageLoadsItsOwnTrack() {
        Game.start();
        Game.toTrackSelect();
        assertEquals(1, CarRacingGame.trackPage);
        Game.press(Game.key(Canvas.UP));
        assertEquals("up from the first page wraps to the last", 4, CarRacingGame.trackPage);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals("down from the last page wraps to the first", 1, CarRacingGame.trackPage);

        int[] segments = new int[4];
        // Each pass opens the current page, checks it, goes left back to screen 15 and presses
        // down, so the next pass starts on the next page.
        for (int page = 1; page <= 4; page++) {
            assertEquals(page, CarRacingGame.trackPage);
            Game.press(Game.key(Canvas.RIGHT));
            int track = page - 1;
            // Waits until screen 8 shows, the expected track id is set and no action is pending,
            // so the load has finished.
            Game.waitFor("track " + track, () -> CarRacingGame.screenId == 8 && RaceScene.trackId == track
                    && CarRacingGame.pendingAction == 0);
            segments[track] = RaceScene.segmentCount;
            // a slope no track has: a load while colour select shows would overwrite it
            RaceScene.segmentSlopes[0] = 99;
            Game.screen(8);
            assertEquals("track " + track + " stays loaded", 99, RaceScene.segmentSlopes[0]);
            // Segment counts must differ between tracks, which shows that each page loaded its own
            // data.
            for (int other = 0; other < track; other++) {
                assertNotEquals("tracks " + other + " and " + track, segments[other], segments[track]);
            }
            Game.press(Game.key(Canvas.LEFT));
            Game.screen(15);
            Game.press(Game.key(Canvas.DOWN));
        }
    }
}
