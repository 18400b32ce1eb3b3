/*
 * Calls the game's code directly while the game thread idles. Private members of CarRacingGame are
 * reached by reflection: methods through call, whose void results read as 0, and fields through
 * transitionState; TextLayout's fields are read through field. Karts come from Car.pool in turn
 * through kart, and cross and dry each run one 71 ms update over a segment end or over the last
 * unit of fuel. Tests that change race statics or settings restore them in finally blocks, mostly
 * through resetRace.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the play rests on: angles on the 256-step circle, key bindings, how a screen change is
 * animated, lap-time text, and how a kart counts laps, is placed and picks its gear. The game
 * thread idles (paused) so the direct calls do not race with it.
 */
public class PlayRulesTest {
    @BeforeClass
    public static void startGame() {
        // Runs once for the class: the game keeps its state in statics, so all tests share one
        // started game.
        Game.startIdle();
    }

    @Test
    public void anglesRunRoundTheCircleAndDifferencesTakeTheShortWay() {
        // segmentHeading passes track deltas shifted left by 4, as here
        int[][] vectors = {{1600, 0}, {1600, 1600}, {0, 1600}, {-1600, 1600}, {-1600, 0}, {-1600, -1600},
                {0, -1600}, {1600, -1600}, {1600, 2768}, {-1600, 2768}, {-1600, -2768}, {1600, -2768},
                {1600, 320}, {1600, -320}};
        for (int[] v : vectors) {
            // atan2 gives radians in -pi..pi, and times 128 / pi maps them to -128..128 steps;
            // adding 256 before % 256 folds negatives into 0..255. So (1600, 1600) gives 32, and
            // (-1600, -1600) gives -96 + 256 = 160.
            double expected = (Math.atan2(v[1], v[0]) * 128 / Math.PI + 256) % 256;
            // A tolerance of one step allows the integer angle to differ from the exact one by up
            // to a step.
            assertEquals(v[0] + "," + v[1], expected, CarRacingGame.angleOf(v[0], v[1]), 1.0);
        }
        assertEquals("x axis", 0, CarRacingGame.angleOf(1600, 0));
        assertEquals("y axis", 64, CarRacingGame.angleOf(0, 1600));
        // A vector this short reads as angle 0 although it points along y, where a longer one
        // gives 64.
        assertEquals("shorter than 16", 0, CarRacingGame.angleOf(0, 15));

        assertEquals(10, CarRacingGame.angleDiff(10, 20));
        assertEquals(-10, CarRacingGame.angleDiff(20, 10));
        // angleDiff takes the second angle minus the first, brought into -128..128: 10 - 250 =
        // -240, and adding 256 gives 16.
        assertEquals("up through 0", 16, CarRacingGame.angleDiff(250, 10));
        assertEquals("down through 0", -16, CarRacingGame.angleDiff(10, 250));
        assertEquals(1, CarRacingGame.angleDiff(255, 0));
        assertEquals(-100, CarRacingGame.angleDiff(150, 50));
        // 200 to 60 is -140 directly, so the short way is -140 + 256 = 116.
        assertEquals("the short way crosses 0", 116, CarRacingGame.angleDiff(200, 60));
        // At exactly half a turn the raw sign stays: 0 to 128 gives 128 and 128 to 0 gives -128,
        // while 0 to 129 wraps to 129 - 256 = -127.
        assertEquals("half a turn keeps the direction", 128, CarRacingGame.angleDiff(0, 128));
        assertEquals(-128, CarRacingGame.angleDiff(128, 0));
        assertEquals(-127, CarRacingGame.angleDiff(0, 129));
        assertEquals(0, CarRacingGame.angleDiff(77, 77));
    }

    @Test
    public void keysMapThroughTheBindingsWithAutoAccelerateAndCountdown() throws Exception {
        // The bindings live in the shared Sprite.valueTable, so it is copied here and restored in
        // finally.
        int[] saved = Sprite.valueTable.clone();
        try {
            // recording a binding takes the lowest key, low group (bits 0..4) first, then bits 9..18
            assertEquals(2, call("firstKey", 0x402));
            // 0x600 holds bits 9 and 10 and nothing low, so the lower one, 0x200, is taken.
            assertEquals(0x200, call("firstKey", 0x600));
            assertEquals(8, call("firstKey", 8 | 16));
            assertEquals("key 9", 262144, call("firstKey", 262144));
            // 0x1e0 is bits 5 to 8, 524288 is bit 19 and 2097152 is bit 21; none lies in either
            // group, so each gives 0.
            assertEquals("bits 5..8", 0, call("firstKey", 0x1e0));
            assertEquals("star", 0, call("firstKey", 524288));
            assertEquals("soft key", 0, call("firstKey", 2097152));
            assertEquals(0, call("firstKey", 0));

            // the default bindings, with auto-accelerate off
            Sprite.valueTable[11] = 20;
            Sprite.valueTable[12] = 1;
            Sprite.valueTable[13] = 2;
            Sprite.valueTable[14] = 262144;
            Sprite.valueTable[15] = 8;
            Sprite.valueTable[1] = 1;
            // Slots 11 to 15 bind accelerate (20 = 16 | 4, so both up and fire), left, right, key
            // 9 and brake. mapControls turns the held keys into 4, 1, 2, 0x10 and 8, and slot 1 at
            // 1 keeps auto-accelerate off.
            assertEquals("left", 1, call("mapControls", 1));
            assertEquals("right", 2, call("mapControls", 2));
            assertEquals("up accelerates", 4, call("mapControls", 4));
            assertEquals("so does fire", 4, call("mapControls", 16));
            assertEquals("brake", 8, call("mapControls", 8));
            assertEquals("key 9 leaves the stop", 0x10, call("mapControls", 262144));
            assertEquals(1 | 8, call("mapControls", 1 | 8));
            assertEquals(0, call("mapControls", 0));
            // Rebinding slot 12 to 1024 moves left to that key and leaves key 1 unbound.
            Sprite.valueTable[12] = 1024;
            assertEquals("rebound left", 1, call("mapControls", 1024));
            assertEquals("old key unbound", 0, call("mapControls", 1));

            // With slot 1 at 0, accelerate is added to every result, even when no key is held.
            Sprite.valueTable[1] = 0;
            assertEquals("auto-accelerate", 4, call("mapControls", 0));
            assertEquals(4 | 8, call("mapControls", 8));
            // While the countdown runs, mapControls returns 0 whatever is held.
            RaceScene.countdown = 100;
            assertEquals("countdown blocks all", 0, call("mapControls", 8 | 1024));
        } finally {
            RaceScene.countdown = 0;
            System.arraycopy(saved, 0, Sprite.valueTable, 0, saved.length);
        }
    }

    @Test
    public void requestScreenSwitchesAtOnceWipesOrSlidesByTheCurrentScreen() throws Exception {
        // requestScreen moves these statics, so they are saved here and put back in finally.
        int previous = CarRacingGame.previousScreen;
        int requested = CarRacingGame.requestedScreen;
        try {
            // startIdle leaves the game on the main menu, screen 0, and a negative request keeps
            // it there.
            CarRacingGame.requestScreen(-1);
            assertEquals("negative ignored", 0, CarRacingGame.screenId);
            assertEquals(0, transitionState());

            // From screen 2 the switch is immediate: screenId takes the target, previousScreen
            // takes the old screen, and no transition starts.
            CarRacingGame.screenId = 2;
            CarRacingGame.requestScreen(0);
            assertEquals("immediate", 0, CarRacingGame.screenId);
            assertEquals(2, CarRacingGame.previousScreen);
            assertEquals(0, transitionState());

            // From each of these screens the request only starts transition state 3, leaving
            // screenId unchanged and the target in requestedScreen; resetTransition clears it
            // before the next screen is tried.
            int[] wiped = {9, 11, 59, 77, 78, 81};
            for (int screen : wiped) {
                CarRacingGame.screenId = screen;
                CarRacingGame.requestScreen(0);
                assertEquals("column wipe from " + screen, 3, transitionState());
                assertEquals(screen, CarRacingGame.screenId);
                assertEquals(0, CarRacingGame.requestedScreen);
                call("resetTransition");
            }

            // Screen 70 wipes only when messageShown is set; otherwise it switches at once.
            CarRacingGame.screenId = 70;
            RaceScene.messageShown = true;
            CarRacingGame.requestScreen(0);
            assertEquals("finished race wipes", 3, transitionState());
            call("resetTransition");
            RaceScene.messageShown = false;
            CarRacingGame.requestScreen(0);
            assertEquals("racing: at once", 0, CarRacingGame.screenId);
            assertEquals(0, transitionState());

            // From screen 0 the request starts state 2 and waits, with 68 held in requestedScreen.
            CarRacingGame.screenId = 0;
            CarRacingGame.requestScreen(68);
            assertEquals("menus slide out", 2, transitionState());
            assertEquals(0, CarRacingGame.screenId);
            assertEquals(68, CarRacingGame.requestedScreen);
        } finally {
            call("resetTransition");
            CarRacingGame.screenId = 0;
            CarRacingGame.previousScreen = previous;
            CarRacingGame.requestedScreen = requested;
        }
    }

    private static int transitionState() throws Exception {
        Field field = CarRacingGame.class.getDeclaredField("transitionState");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void lapTimesReadMinutesSecondsAndMillisZeroPadded() {
        // 83456 ms is 1 minute, 23 seconds and 456 ms, padded to 2, 2 and 3 digits.
        assertEquals("01:23:456", RaceScene.formatLapTime(null, "", 83456).toString());
        assertEquals("00:00:000", RaceScene.formatLapTime(null, "", 0).toString());
        assertEquals("00:05:007", RaceScene.formatLapTime(null, "", 5007).toString());
        assertEquals("10:00:090", RaceScene.formatLapTime(null, "", 600090).toString());
        assertEquals("59:59:999", RaceScene.formatLapTime(null, "", 3599999).toString());
        // 3661000 ms is 61 minutes and 1 second; only the minutes below 60 show, giving 01.
        assertEquals("minutes wrap", "01:01:000", RaceScene.formatLapTime(null, "", 3661000).toString());
        // With a null prefix, the time is appended to the text TextLayout already holds.
        TextLayout.setText("BEST ");
        assertEquals("null prefix appends", "BEST 01:23:456", RaceScene.formatLapTime(null, null, 83456).toString());
        assertEquals("the results' buffer", "T 01:23:456",
                RaceScene.formatLapTimeBuffered(null, "T ", 83456).toString());
        TextLayout.setText("");
        // appendPadded pads to the given width but never cuts a wider number.
        assertEquals("wide values unpadded", "12345", TextLayout.appendPadded(12345, 3).toString());
    }

    @Test
    public void kartsCountLapsAtSegmentSixAndFinishersArePlacedInArrivalOrder() {
        // Track 0 gives the karts real segments. With raceLaps at 2 the second counted lap is the
        // last, and with finishCount at 3 the next finisher takes place 3.
        RaceScene.loadTrack(0);
        RaceScene.countdown = 0;
        RaceScene.raceLaps = 2;
        RaceScene.finishCount = 3;
        try {
            // a computer kart (control mode 0) and the player's (1) run their own lap counting
            for (int mode = 0; mode < 2; mode++) {
                // The kart starts at fraction 250 of segment 5, and one 71 ms update at speed 3000
                // carries it into segment 6.
                Car car = kart(mode, 5 * 256 + 250);
                RaceScene.gameState = 0;
                car.update(71);
                // Entering segment 6 the first time only clears firstLap and counts no lap.
                assertEquals("mode " + mode + ": first crossing", 6, car.segment);
                assertEquals(0, car.lapCount);
                assertFalse(car.firstLap);
                cross(car, 6);
                assertEquals("mode " + mode + ": segment 7 is no line", 0, car.lapCount);
                // Crossing from 5 into 6 again counts lap 1, restarts lapTime at 0 and leaves the
                // place unset at -1.
                cross(car, 5);
                assertEquals("mode " + mode + ": lap", 1, car.lapCount);
                assertEquals(0, car.lapTime);
                assertEquals(-1, car.finishPlace);
                // The second lap equals raceLaps, so the kart takes finishPlace = finishCount and
                // finishCount grows by one: 3 then 4 for the computer kart, 4 then 5 for the
                // player's.
                cross(car, 5);
                assertEquals("mode " + mode + ": finished", 2, car.lapCount);
                assertEquals(3 + mode, car.finishPlace);
                assertEquals(4 + mode, RaceScene.finishCount);

                Car practice = kart(mode, 5 * 256 + 250);
                // With gameState 2 the same laps are counted, but no place is given and
                // finishCount stays as it was.
                RaceScene.gameState = 2;
                practice.update(71);
                cross(practice, 5);
                cross(practice, 5);
                assertEquals(2, practice.lapCount);
                assertEquals("mode " + mode + ": gameState 2 places no one", -1, practice.finishPlace);
                assertEquals(4 + mode, RaceScene.finishCount);
            }
        } finally {
            resetRace();
        }
    }

    @Test
    public void aKartThatRunsDryIsPlacedFromTheBack() {
        RaceScene.loadTrack(0);
        // With 20 karts and none dry yet, the first kart to run dry takes place 19 and the next
        // takes 18, that is carCount - 1 - outOfFuelCount.
        RaceScene.carCount = 20;
        RaceScene.outOfFuelCount = 0;
        RaceScene.gameState = 0;
        try {
            int[] places = {19, 18};
            for (int place : places) {
                Car car = dry(kart(1, 10 * 256));
                assertTrue(car.outOfFuel);
                assertEquals(place, car.finishPlace);
            }
            Car finished = kart(1, 10 * 256);
            finished.finishPlace = 2;
            dry(finished);
            // A kart that already has a place keeps it and is not counted as dry.
            assertEquals("a finisher keeps its place", 2, finished.finishPlace);
            // gameState 2 marks no kart as out of fuel, so the count stays at the two above.
            RaceScene.gameState = 2;
            Car practice = dry(kart(1, 10 * 256));
            assertFalse(practice.outOfFuel);
            assertEquals(-1, practice.finishPlace);
            assertEquals(2, RaceScene.outOfFuelCount);
        } finally {
            resetRace();
        }
    }

    private static Car dry(Car car) {
        // One unit of fuel at speed 2000 is used up by a single 71 ms update.
        car.fuel = 1;
        car.speed = 2000;
        car.update(71);
        assertEquals(0, car.fuel);
        return car;
    }

    @Test
    public void theGearFollowsSpeedThroughTheLimits() {
        RaceScene.loadTrack(0);
        try {
            Car car = kart(1, 10 * 256);
            // speed, gear: 3000, 2500, 2250, 2000, 1500, 1000 and 0 top gears 6 down to 0; 7 runs above
            int[][] gears = {{0, 0}, {1, 1}, {1000, 1}, {1001, 2}, {1500, 2}, {1501, 3}, {2000, 3}, {2001, 4},
                    {2250, 4}, {2251, 5}, {2500, 5}, {2501, 6}, {3000, 6}, {3001, 7}, {3500, 7}};
            for (int[] gear : gears) {
                car.speed = gear[0];
                // coasting for 0 ms keeps the speed as set
                car.update(0);
                assertEquals("speed " + gear[0], gear[0], car.speed);
                assertEquals("speed " + gear[0], gear[1], car.gear);
            }
            car.speed = 2750;
            car.update(0);
            // gearProgress measures the way through the current gear in 256ths. 2750 is 250 into
            // gear 6's 500 (2501..3000), giving 128; 500 is half of gear 1's 1000, also giving
            // 128.
            assertEquals("half way through gear 6", 128, car.gearProgress);
            car.speed = 500;
            car.update(0);
            assertEquals("half way through gear 1", 128, car.gearProgress);
        } finally {
            resetRace();
        }
    }

    @Test
    public void aSlipstreamAcrossTheLapLineKeepsTheRaceDistance() {
        RaceScene.loadTrack(0);
        // last is the index of the track's final segment.
        int last = RaceScene.segmentCount - 1;
        try {
            // the kart ahead has just crossed into the next lap; the other is in the last segment
            Car ahead = kart(1, 5);
            // The kart ahead has counted one full lap of segments and sits 5 units into segment 0.
            // Its trackPos is set as ((count << 8) + fraction) * 2000, and behind's likewise.
            ahead.segmentCount = last + 1;
            ahead.trackPos = ((ahead.segmentCount << 8) + 5) * 2000;
            Car behind = kart(1, last * 256 + 240);
            behind.trackPos = ((last << 8) + 240) * 2000;
            behind.speed = 1000;
            // behind is in place 1 and ahead is cars[0]; one update must snap behind onto ahead's
            // segment 0 and carry its count into the new lap, last + 1.
            behind.place = 1;
            RaceScene.cars[0] = ahead;
            behind.update(71);
            assertEquals("snapped to the kart ahead", 0, behind.segment);
            assertEquals("segments counted in the race", last + 1, behind.segmentCount);
        } finally {
            RaceScene.cars[0] = null;
            resetRace();
        }
    }

    @Test
    public void seasonPointsFollowTheFinishingPlaceNotTheArrayOrder() throws Exception {
        int[] saved = Sprite.valueTable.clone();
        RaceScene.loadTrack(0);
        try {
            // Array order and finishing places differ: grid slot 0 came third, slot 1 first and
            // slot 2 second.
            int[] places = {2, 0, 1};
            for (int i = 0; i < places.length; i++) {
                Car car = kart(1, 10 * 256);
                car.gridSlot = i;
                car.finishPlace = places[i];
                RaceScene.cars[i] = car;
                Sprite.valueTable[20 + i] = 0;
            }
            RaceScene.carCount = places.length;
            RaceScene.finishCount = places.length;
            CarRacingGame.gameMode = 1;
            // layoutRace is private. With gameMode 1 it leaves the season points in
            // Sprite.valueTable[20 + gridSlot], which start at 0: 10 for first, 8 for second and 6
            // for third.
            Method layout = CarRacingGame.class.getDeclaredMethod("layoutRace");
            layout.setAccessible(true);
            layout.invoke(null);
            assertEquals("third", 6, Sprite.valueTable[20]);
            assertEquals("first", 10, Sprite.valueTable[21]);
            assertEquals("second", 8, Sprite.valueTable[22]);
        } finally {
            CarRacingGame.gameMode = 0;
            Arrays.fill(RaceScene.cars, 0, 3, null);
            System.arraycopy(saved, 0, Sprite.valueTable, 0, saved.length);
            resetRace();
        }
    }

    @Test
    public void textWrapsAtTheLastSpaceOrBeforeTheGlyphThatOverflows() throws Exception {
        // A and B are 3 wide, a space 4 (spacing 1 plus the average width), and lines 10 wide
        TextLayout text = new TextLayout(new byte[] {3, 3}, "AB", 1);
        // Lines hold at most 10 units: three As make 9, and a fourth would reach 12.
        text.setLayout(0, 0, 10, 100, 0);
        // AB fits in 6, and AAAA breaks before its fourth A into 9 and 3. In AAA AAAA the space
        // after 9 would overflow and is dropped, and the rest splits into 9 and 3. AA AA fits AA
        // and the space in 10, so it breaks there, keeping the space in the glyphs but not in the
        // width of 6.
        text.wrapAll(new String[] {"AB", "AAAA", "AAA AAAA", "AA AA"});
        // 0xFE ends each line in lineBytes and 0xFF stands for a space; other bytes are glyph
        // indexes, 0 for A and 1 for B.
        byte end = (byte) 0xFE;
        byte space = (byte) 0xFF;
        assertEquals(8, field(text, "lineCount"));
        assertArrayEquals("widths", new short[] {6, 9, 3, 9, 9, 3, 6, 6},
                Arrays.copyOf((short[]) field(text, "lineWidths"), 8));
        assertArrayEquals("glyphs", new byte[] {0, 1, end, 0, 0, 0, end, 0, end, 0, 0, 0, end, 0, 0, 0, end,
                0, end, 0, 0, space, end, 0, 0, end}, Arrays.copyOf((byte[]) field(text, "lineBytes"), 26));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = TextLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The index of the next unused kart in Car.pool; resetRace sets it back to 0, so each test
     * draws from the start of the pool.
     */
    private static int next;

    /** A fresh kart from the pool at the given place (segment * 256 + fraction), centred, moving. */
    private static Car kart(int mode, int place) {
        // Takes the next kart with lateral position 0, then resets its place and input and sets
        // speed 3000, so it runs with no keys held.
        Car car = Car.pool[next++];
        car.initPosition(place, 0);
        car.setPlacement(0, true);
        car.controlMode = mode;
        car.place = 0;
        car.inputFlags = 0;
        car.speed = 3000;
        // The first kart drawn after a reset becomes the player.
        if (RaceScene.player == null) {
            RaceScene.player = car;
        }
        return car;
    }

    /** Puts the kart just short of the end of a segment and lets it cross into the next. */
    private static void cross(Car car, int segment) {
        car.segment = segment;
        // Fraction 250 of 256 at speed 3000 lets one 71 ms update carry the kart over the segment
        // end.
        car.segFraction = 250;
        car.speed = 3000;
        car.update(71);
        assertEquals(segment + 1, car.segment);
    }

    private static void resetRace() {
        // Puts back every static the race tests change, leaving no player, three laps, no counts
        // and the pool's first kart next.
        next = 0;
        RaceScene.player = null;
        RaceScene.countdown = 0;
        RaceScene.raceLaps = 3;
        RaceScene.gameState = 0;
        RaceScene.finishCount = 0;
        RaceScene.outOfFuelCount = 0;
        RaceScene.carCount = 0;
    }

    private static int call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = CarRacingGame.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(null, values);
        // Void methods such as resetTransition return null, which is read here as 0; int results
        // are unboxed.
        return result == null ? 0 : (Integer) result;
    }
}
