/*
 * Races once and formats the best lap times of the top three finishers as
 * minutes:seconds:milliseconds. It then returns to the main menu and checks that the records
 * screen text begins with those three times.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowTheFirstThreeLapTimesOfTheLastRanking() {
        Game.start();
        Game.applyOptions();
        Game.toStartScreen();
        Game.race();
        Game.screen(77);
        String[] times = new String[3];
        for (int i = 0; i < RaceScene.carCount; i++) {
            Car car = RaceScene.cars[i];
            if (car.finishPlace < 3) {
                int t = car.bestLapTime;
                // Each time is nine characters: for example, 83456 ms gives 01:23:456, so three
                // times fill the 27 characters compared below.
                times[car.finishPlace] = String.format("%02d:%02d:%03d", t / 60000 % 60, t / 1000 % 60, t % 1000);
            }
        }
        Game.press(Game.SOFT_LEFT);
        Game.screen(15);
        Game.fromTrackSelectToStartScreen();
        Game.press(Game.key(Canvas.RIGHT));
        Game.screen(165);
        Game.press(Game.FIRE);

        Game.menu(3);
        Game.screen(69);
        String shown = CarRacingGame.scoreText.toString();
        assertEquals(times[0] + times[1] + times[2], shown.substring(0, 27));
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
    }
}
