/*
 * Runs one full race. The trig tables are checked against Math, and the karts must stay put during
 * the countdown. The player's steering and brake are probed, then an automated drive runs until
 * two laps are done and the results screen appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
    @Test
    public void countdownThenDrivingLapsAtSegmentSixAndAFinishThatRanksEveryKart() {
        Game.start();
        Game.applyOptions();
        Game.toStartScreen();
        Game.press(Game.FIRE);
        Game.screen(70);
        for (int angle = 0; angle < 360; angle++) {
            double radians = Math.toRadians(angle);
            // The tables hold values scaled by 256, so sin 90 is about 256; a tolerance of 2
            // absorbs the difference from Math.
            assertEquals("sin " + angle, 256 * Math.sin(radians), RaceScene.sinTable[angle], 2);
            assertEquals("cos " + angle, 256 * Math.cos(radians), RaceScene.cosTable[angle], 2);
        }

        int[] before = new int[RaceScene.carCount];
        for (int i = 0; i < before.length; i++) {
            before[i] = RaceScene.cars[i].trackPos;
        }
        // After 1.5 seconds the countdown must still be running, so no kart's trackPos may have
        // changed yet.
        Game.sleep(1500);
        assertTrue(RaceScene.countdown > 0);
        for (int i = 0; i < before.length; i++) {
            assertEquals("kart " + i + " during the countdown", before[i], RaceScene.cars[i].trackPos);
        }

        Car player = RaceScene.player;
        Game.waitFor("countdown", () -> RaceScene.countdown == 0);
        // Speed must rise with no key held once the countdown has ended.
        Game.waitFor("accelerating by itself", () -> player.speed > 1000, 5000);
        Game.hold(Game.key(Canvas.LEFT), 400);
        assertTrue("left steers", player.sideSlide < 0);
        Game.hold(Game.key(Canvas.RIGHT), 800);
        assertTrue("right steers", player.sideSlide > 0);
        int speed = player.speed;
        Game.hold(Game.key(Canvas.DOWN), 500);
        assertTrue("brake", player.speed < speed);

        Game.drive();
        Game.waitFor("first lap", () -> player.lapCount == 1, 120000);
        assertEquals(6, player.segment);
        Game.waitFor("finish notice", () -> RaceScene.messageShown, 120000);
        assertEquals(2, player.lapCount);
        assertTrue(player.finishPlace >= 0);
        Game.screen(77);
        // Every place from 0 to 19 must be held by some kart; with 20 karts this also rules out
        // two karts sharing a place.
        boolean[] places = new boolean[20];
        for (int i = 0; i < RaceScene.carCount; i++) {
            Car car = RaceScene.cars[i];
            assertTrue("kart " + i + " has a time", car.bestLapTime > 0);
            places[car.finishPlace] = true;
        }
        for (int place = 0; place < 20; place++) {
            assertTrue("place " + place, places[place]);
        }
    }
}
