import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;

/**
 * Test helper: starts the real MIDlet in MicroEmu's headless host and plays it through its keys.
 * Each test class runs in a JVM of its own, since the game keeps its state in static fields.
 */
final class Game {
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** The lateral position where race() keeps the player. */
    static volatile int lane;

    private Game() {
    }

    /** Starts the MIDlet as the README does and waits until the main menu takes keys. */
    static void start() {
        new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"})).start();
        waitFor("main menu", () -> CarRacingGame.screenId == 0 && CarRacingGame.menuSelection == 1);
    }

    /** Starts the MIDlet and lets the game thread idle, so that tests may call the game directly. */
    static void startIdle() {
        start();
        PngCanvas.paused = true;
        sleep(300);
    }

    /** Waits for colour select, once the transition that opens it has ended. */
    static void colourSelect() {
        waitFor("colour select", () -> CarRacingGame.screenId == 8 && !CarRacingGame.isTransitioning());
    }

    static int key(int gameAction) {
        return MainMidlet.canvas.getKeyCode(gameAction);
    }

    /** Opens the options from the main menu and applies them with the right soft key: 2 laps by default. */
    static void applyOptions() {
        menu(2);
        screen(68);
        press(SOFT_RIGHT);
        screen(0);
    }

    /** Goes from the main menu through racer select to track select. */
    static void toTrackSelect() {
        menu(1);
        screen(1);
        press(key(Canvas.RIGHT));
        screen(15);
    }

    /** Goes from track select through colour select to the start screen. */
    static void fromTrackSelectToStartScreen() {
        press(key(Canvas.RIGHT));
        colourSelect();
        press(key(Canvas.RIGHT));
        screen(9);
    }

    static void toStartScreen() {
        toTrackSelect();
        fromTrackSelectToStartScreen();
    }

    /** Starts a race from the start screen and keeps the player on the road until it finishes. */
    static void race() {
        press(FIRE);
        screen(70);
        drive();
    }

    /** Keeps the player of the running race on the road until it finishes. */
    static void drive() {
        Thread driver = new Thread(() -> {
            while (CarRacingGame.screenId == 70 || CarRacingGame.screenId == 10) {
                Car player = RaceScene.player;
                player.heading = player.segAngle << 4;
                player.lateralPos = lane;
                sleep(10);
            }
        });
        driver.setDaemon(true);
        driver.start();
    }

    /**
     * Presses a key once no transition runs and releases it after two frames, as a player does:
     * a frame that loads a track can outlast a press of fixed length.
     */
    static void press(int code) {
        waitFor("no transition", () -> !CarRacingGame.isTransitioning());
        int frame = PngCanvas.frameCount;
        MainMidlet.canvas.keyPressed(code);
        waitFor("two frames", () -> PngCanvas.frameCount > frame + 1 || !PngCanvas.gameThread.isAlive());
        MainMidlet.canvas.keyReleased(code);
        sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int code, long millis) {
        MainMidlet.canvas.keyPressed(code);
        sleep(millis);
        MainMidlet.canvas.keyReleased(code);
    }

    /** Moves the main menu's cursor down to the given entry (1..5) and confirms it. */
    static void menu(int entry) {
        screen(0);
        while (CarRacingGame.menuSelection != entry) {
            press(key(Canvas.DOWN));
        }
        press(FIRE);
    }

    /** Waits until a screen is current and settled, and the frame that entered it has ended. */
    static void screen(int id) {
        waitFor("screen " + id, () -> CarRacingGame.screenId == id && !CarRacingGame.isTransitioning()
                && CarRacingGame.pendingAction == 0 && !ImageBank.progressActive);
        int frame = PngCanvas.frameCount;
        waitFor("the next frames", () -> PngCanvas.frameCount > frame + 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 60000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " (screen " + CarRacingGame.screenId + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
