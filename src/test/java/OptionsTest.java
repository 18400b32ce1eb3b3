/*
 * Changes each options row with left and right and checks the sound, lap and weather values. It
 * then applies them with the right soft key and starts a race, to see that the race takes five
 * laps and shows lightning for weather 61.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void rowsChooseSoundLapsAndWeatherWhichTheNextRaceTakes() {
        Game.start();
        Game.menu(2);
        Game.screen(68);
        int left = Game.key(Canvas.LEFT);
        int right = Game.key(Canvas.RIGHT);

        Game.press(right);
        assertFalse("sound off", CarRacingGame.soundOn);
        Game.press(left);
        assertTrue("sound on", CarRacingGame.soundOn);

        Game.press(Game.key(Canvas.DOWN));
        // From the default of two laps, right steps to 3, 5 and 7 and then wraps to 2; left walks
        // the same cycle backwards, so from 2 it gives 7.
        int[] laps = {3, 5, 7, 2};
        for (int lap : laps) {
            Game.press(right);
            assertEquals(lap, CarRacingGame.lapSetting);
        }
        Game.press(left);
        assertEquals("laps wrap down", 7, CarRacingGame.lapSetting);
        Game.press(left);
        assertEquals(5, CarRacingGame.lapSetting);

        Game.press(Game.key(Canvas.DOWN));
        Game.press(right);
        assertEquals("rain", 61, CarRacingGame.weatherType);
        Game.press(right);
        Game.press(right);
        assertEquals("random, the last", 62, CarRacingGame.weatherType);
        Game.press(left);
        assertEquals(61, CarRacingGame.weatherType);
        // Two presses of up return to the sound row, where right must leave laps and weather as
        // they were set.
        Game.press(Game.key(Canvas.UP));
        Game.press(Game.key(Canvas.UP));
        Game.press(right);
        assertFalse("the first row changes sound only", CarRacingGame.soundOn);
        assertEquals(5, CarRacingGame.lapSetting);
        assertEquals(61, CarRacingGame.weatherType);

        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
        Game.toStartScreen();
        Game.race();
        assertEquals("laps", 5, RaceScene.raceLaps);
        assertTrue("rain", RaceScene.lightning);
    }
}
