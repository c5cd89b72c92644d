/*
 * Tests the Pong MIDlet end to end inside MicroEmulator. Before each test, startMIDlet launches
 * the MIDlet and hooks a repaint listener that copies every repainted frame into screen; then it
 * reads the canvas size through reflection. Tests drive the game by sending key codes through
 * DisplayAccess and by reading or overwriting PongCanvas's private fields with get and set. They
 * poll frames and fields with waitFor, because the game runs on its own thread. script swaps the
 * canvas's Random for fixed draws so that paddle returns are predictable, and tests that need a
 * fresh menu call exitMIDlet and then startMIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.DeviceImpl;

import Main.PongAdvance;

/**
 * Runs the game as the phone does: each test starts the MIDlet in MicroEmulator, headless, presses
 * keys through the display and reads the phone's screen, as last repainted, or the game's own state.
 */
public class PongCanvasTest
{
    /**
     * Colours are plain 24-bit RGB, so count masks the alpha byte off each pixel before comparing.
     */
    private static final int GREEN  = 0x00ff00;
    private static final int BLUE   = 0x0000ff;
    private static final int CYAN   = 0x00ffff;
    private static final int YELLOW = 0xffff00;

    private DisplayAccess display;
    private PongCanvas    canvas;
    private int           width;
    private int           height;
    /**
     * Written by the emulator's repaint thread and read by the test thread; a new array replaces
     * the old one on each repaint, so readers copy the reference once and scan one consistent
     * frame.
     */
    private volatile int[] screen = new int[0];

    @Before
    public void startMIDlet() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main.PongAdvance"});
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image ->
        {
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            screen = pixels;
        });
        // The check against the old canvas matters on a restart within one test, where canvas
        // still holds the previous MIDlet's canvas.
        waitFor("the game's canvas is shown", 5000, () -> current() instanceof PongCanvas && current() != canvas);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas  = (PongCanvas) current();
        // screenHeight stays zero until the game has set it, so the size is read only after it
        // turns positive.
        waitFor("the game thread reads the screen size", 5000, () -> (Integer) get("screenHeight") > 0);
        width   = (Integer) get("screenWidth");
        height  = (Integer) get("screenHeight");
        // Waits for a frame of exactly the canvas size, because every pixel lookup indexes it as y
        // * width + x.
        waitFor("the phone shows a frame", 5000, () -> screen.length == width * height);
    }

    @After
    public void exitMIDlet()
    {
        // Skipped when the canvas is no longer shown, as after a test that has already destroyed
        // the MIDlet.
        if (current() == canvas)
        {
            canvas.midlet.destroyApp(true);
        }
    }

    @Test
    public void startShowsTheMenuOnItsCanvas() throws Exception
    {
        assertTrue(display.isFullScreenMode());
        waitFor("the menu is drawn on black", 2000, () ->
        {
            int[] pixels = screen;
            // Black must cover more than half the frame, and each menu colour must show at least
            // one pixel.
            return count(pixels, 0) > pixels.length / 2 && count(pixels, GREEN) > 0 && count(pixels, BLUE) > 0
                    && count(pixels, CYAN) > 0;
        });
    }

    @Test
    public void menuMovesTheMarkerAndSetsEachValueHeldAtItsEnds() throws Exception
    {
        waitForMarkerAt(0);
        tap(Canvas.UP, 1);
        waitForMarkerAt(0);
        // Five presses from row 0 stop at row 4, so the menu holds five rows and the marker does
        // not wrap.
        tap(Canvas.DOWN, 5);
        waitForMarkerAt(4);
        tap(Canvas.UP, 5);
        waitForMarkerAt(0);

        int[]    computerSpeeds = {1, 2, 3, 4, 6};
        double[] ballSpeeds     = {1.0, 2.0, 3.0, 4.0, 6.0};
        for (int value = 0; value != 5; ++value)
        {
            if (value > 0)
            {
                // Each value needs the menu's default settings, so every pass after the first
                // restarts the MIDlet.
                exitMIDlet();
                startMIDlet();
            }
            // From Medium and Normal, one step past Easy and Snail, and past the top at 4.
            tap(Canvas.DOWN, 1);
            tap(Canvas.LEFT, 2);
            // Value 4 takes a fifth press, which must leave the top value in place; for value 2,
            // the presses left reach the first entry and two presses right choose the third.
            tap(Canvas.RIGHT, value == 4 ? 5 : value);
            tap(Canvas.DOWN, 1);
            tap(Canvas.LEFT, 3);
            tap(Canvas.RIGHT, value == 4 ? 5 : value);
            tap(Canvas.DOWN, 1);
            // Even values keep Yes, odd ones choose No; both held at their end.
            tap(value % 2 == 0 ? Canvas.LEFT : Canvas.RIGHT, 2);
            // The marker stands on row 3 after the choices above, so play taps up three times to
            // reach row 0.
            play(3);

            // Integer division runs first: for a width of 240, width / 150 is 1, so value 4
            // expects speed 6.
            assertEquals(width / 150 * computerSpeeds[value], aiPaddle().speed);
            assertEquals(ballSpeeds[value], (Double) get("ballStep"), 0.0);
            assertEquals(value % 2 == 0, get("speedsUp"));
        }
    }

    @Test
    public void arrowsMoveThePlayersPaddleTenPixelsAFrameAtMostHalfOffEachEdge() throws Exception
    {
        // At Snail the first serve takes seconds to come back, so no new serve moves the paddle.
        tap(Canvas.DOWN, 2);
        tap(Canvas.LEFT, 2);
        // Two taps left from the default on row 2 reach Snail.
        play(2);
        Sprite paddle = playerPaddle();
        int    x      = paddle.x;
        int    y      = paddle.y;
        tap(Canvas.LEFT, 1);
        tap(Canvas.DOWN, 1);
        assertEquals(x - 10, paddle.x);
        assertEquals(y + 10, paddle.y);

        // The paddle is parked at its corner limit, (-25, -25), so one more tap left shows that x
        // does not go below -25.
        movePlayerAway();
        tap(Canvas.LEFT, 1);
        assertEquals(-25, paddle.x);
        hold(Canvas.RIGHT, Canvas.DOWN, () -> paddle.x == width - 25 && paddle.y == height - 25);
        tap(Canvas.DOWN, 1);
        assertEquals(height - 25, paddle.y);
    }

    @Test
    public void aRallyBouncesOffTheWallsAndBothPaddlesReturnTheBall() throws Exception
    {
        // The computer returns the serve straight, the player returns it at (4, 4).
        script(5, 5, 9, 9);
        play(0);
        int aiStartX = aiPaddle().x;
        // As the wait messages use it, ballGoingDown is true while the ball travels toward the
        // computer's end.
        waitFor("the ball reaches the computer's end and comes back", 3000, () -> !goingDown());
        waitFor("the player's paddle returns the ball", 4000, () -> goingDown());
        assertEquals(4.0, (Double) get("velocityX"), 0.0);
        waitFor("the ball bounces off a side wall", 4000, () -> (Double) get("velocityX") < 0.0);
        // The computer's paddle has followed the ball to the right of where it started.
        assertTrue(aiPaddle().x > aiStartX);
        assertEquals(10, get("lives"));
        assertEquals(10, get("opponentLives"));
    }

    @Test
    public void aMissedBallCostsTheMissingSideALifeAtNormalAndAtSnail() throws Exception
    {
        for (int slower = 0; slower <= 2; slower += 2)
        {
            if (slower > 0)
            {
                exitMIDlet();
                startMIDlet();
            }
            script(5, 5, 9, 9);
            // On the first pass no taps left keep the default speed; on the second, two taps reach
            // Snail.
            tap(Canvas.DOWN, 2);
            tap(Canvas.LEFT, slower);
            play(2);

            movePlayerAway();
            waitFor("the player misses", 12000, () -> (Integer) get("lives") == 9);
            assertEquals(10, get("opponentLives"));
            waitFor("the next serve starts mid-court toward the player", 4000,
                    () -> (Double) get("depth") == 50.0 && !goingDown());

            waitFor("the player returns the serve", 6000, () -> goingDown());
            // Puts the computer's paddle far past the left edge, so it is not under the ball when
            // the ball arrives.
            aiPaddle().x = -1000;
            waitFor("the computer misses", 12000, () -> (Integer) get("opponentLives") == 9);
            assertEquals(9, get("lives"));
            waitFor("the next serve starts mid-court toward the computer", 4000,
                    () -> (Double) get("depth") == 50.0 && goingDown());
        }
    }

    @Test
    public void outOfLivesTheGameSaysWhoWonAndItsLoopStops() throws Exception
    {
        set("lives", 1);
        script(5, 5);
        play(0);
        movePlayerAway();
        waitForTheLoopToStop();
        assertEquals(0, get("lives"));
        // A loss leaves two lines of yellow text below the middle of the screen; the win checked
        // later leaves three.
        assertEquals(2, yellowLines());

        exitMIDlet();
        startMIDlet();
        set("opponentLives", 1);
        script(5, 5, 9, 9);
        play(0);
        waitFor("the computer returns the ball", 6000, () -> !goingDown());
        waitFor("the player returns the ball", 6000, () -> goingDown());
        aiPaddle().x = -1000;
        waitForTheLoopToStop();
        assertEquals(0, get("opponentLives"));
        assertEquals(3, yellowLines());
    }

    @Test
    public void gameAPausesTheGameUnderThePauseTextUntilPressedAgain() throws Exception
    {
        play(0);
        tap(Canvas.GAME_A, 1);
        double depth = (Double) get("depth");
        // Only the pause text changes colour while the game stands still.
        waitFor("only the pause text changes", 2000, () ->
        {
            int[] before  = screen;
            Thread.sleep(150);
            int[] after   = screen;
            int   changed = 0;
            for (int i = 0; i != before.length; ++i)
            {
                if (before[i] != after[i])
                {
                    // A change counts only inside a band starting 30 px left of centre and
                    // covering the 20 rows from the middle down; for a width of 240, x must be at
                    // least 90. Any other changed pixel makes the check retry.
                    if (i % width < width / 2 - 30 || i / width < height / 2 || i / width >= height / 2 + 20)
                    {
                        return false;
                    }
                    ++changed;
                }
            }
            return changed > 0;
        });
        // The ball's depth has not moved while paused.
        assertEquals(depth, (Double) get("depth"), 0.0);

        tap(Canvas.GAME_A, 1);
        waitFor("the game goes on", 1000, () -> (Double) get("depth") != depth);
    }

    @Test
    public void gameDMakesThePlayersPaddleFollowTheBallAndTriplesTheComputersSpeed() throws Exception
    {
        // Every return goes off at (4, 4), so only a paddle that follows the ball meets it.
        script(9);
        play(0);
        int speed = aiPaddle().speed;
        tap(Canvas.GAME_D, 1);
        assertTrue((Boolean) get("autoTrack"));
        assertEquals(speed * 3, aiPaddle().speed);

        waitFor("the computer returns the ball", 3000, () -> !goingDown());
        waitFor("the following paddle returns the ball", 4000, () -> goingDown());
        assertEquals(10, get("lives"));

        tap(Canvas.GAME_D, 1);
        assertFalse((Boolean) get("autoTrack"));
        assertEquals(speed, aiPaddle().speed);
        int x = playerPaddle().x;
        // Once following is off and no key is pressed, the paddle must not move.
        Thread.sleep(300);
        assertEquals(x, playerPaddle().x);
    }

    @Test
    public void fasterWithTimeGrowsTheBallSpeedFivePercentASecondFromTheNextServe() throws Exception
    {
        // Straight returns keep the rally going until the player steps away.
        script(5);
        play(0);
        Thread.sleep(2500);
        double speed   = (Double) get("baseSpeed");
        // Recovers the whole seconds of growth: a base speed of 3.3075 is 3.0 × 1.05², which gives
        // 2.
        long   seconds = Math.round(Math.log(speed / 3.0) / Math.log(1.05));
        assertTrue(seconds >= 2);
        assertEquals(3.0 * Math.pow(1.05, seconds), speed, 1e-9);
        // The rally's step stays at the serve speed; growth applies only from the next serve.
        assertEquals(3.0, (Double) get("ballStep"), 0.0);

        movePlayerAway();
        waitFor("the player misses", 8000, () -> (Integer) get("lives") == 9);
        waitFor("the next serve", 4000, () -> (Double) get("depth") == 50.0 && !goingDown());
        double step = (Double) get("ballStep");
        // The new serve's step lies between the base speed sampled earlier and the base speed now.
        assertTrue(step >= speed && step <= (Double) get("baseSpeed"));

        exitMIDlet();
        startMIDlet();
        tap(Canvas.DOWN, 3);
        // Row 3 is set to its other value, so the base speed must stay at 3.0.
        tap(Canvas.RIGHT, 1);
        play(3);
        Thread.sleep(2500);
        assertEquals(3.0, (Double) get("baseSpeed"), 0.0);
    }

    @Test
    public void exitFromTheMenuAndTheExitCommandDestroyTheMIDlet() throws Exception
    {
        tap(Canvas.DOWN, 4);
        tap(Canvas.FIRE, 1);
        waitFor("the phone is told the MIDlet is destroyed", 2000,
                () -> MIDletBridge.getMIDletAccess().midlet instanceof Launcher);
        waitForTheLoopToStop();

        // No exitMIDlet is needed first, because the MIDlet is already destroyed.
        startMIDlet();
        play(0);
        Field field = PongAdvance.class.getDeclaredField("exitCommand");
        field.setAccessible(true);
        display.commandAction((Command) field.get(canvas.midlet), canvas);
        // Checked without waiting, so destruction must finish inside commandAction.
        assertTrue(MIDletBridge.getMIDletAccess().midlet instanceof Launcher);
        waitForTheLoopToStop();
    }

    /**
     * Expects the marker on the given row: taps up that many times to reach row 0, then fires; a
     * positive ballStep is the sign that play has begun.
     */
    private void play(int row) throws Exception
    {
        tap(Canvas.UP, row);
        tap(Canvas.FIRE, 1);
        waitFor("the game starts", 2000, () -> (Double) get("ballStep") > 0.0);
    }

    private void tap(int gameAction, int times) throws InterruptedException
    {
        // Key codes come from the canvas's mapping of game actions, so the test does not depend on
        // the device's key layout.
        int key = canvas.getKeyCode(gameAction);
        for (int i = 0; i != times; ++i)
        {
            // Released at once: the game latches the press and reads it in one frame.
            display.keyPressed(key);
            display.keyReleased(key);
            // Leaves the game time for a frame between presses.
            Thread.sleep(150);
        }
    }

    private void hold(int first, int second, Callable<Boolean> until) throws Exception
    {
        display.keyPressed(canvas.getKeyCode(first));
        display.keyPressed(canvas.getKeyCode(second));
        try
        {
            waitFor("the paddle reaches its edges", 3000, until);
        }
        finally
        {
            // Released in finally, so a timed-out wait leaves no key held down for the next step
            // or test.
            display.keyReleased(canvas.getKeyCode(first));
            display.keyReleased(canvas.getKeyCode(second));
            Thread.sleep(100);
        }
    }

    private void movePlayerAway() throws Exception
    {
        Sprite paddle = playerPaddle();
        hold(Canvas.LEFT, Canvas.UP, () -> paddle.x == -25 && paddle.y == -25);
    }

    private void waitForTheLoopToStop() throws Exception
    {
        // The thread is fetched first so it can still be joined after the loop ends.
        Thread gameThread = (Thread) get("gameThread");
        waitFor("the game loop is told to stop", 15000, () -> !(Boolean) get("running"));
        gameThread.join(4000);
        assertFalse(gameThread.isAlive());
    }

    private void waitForMarkerAt(int row) throws Exception
    {
        // Each menu row is 20 px high, starting 60 px above the middle; for a height of 320, row 2
        // covers y 140 to 159.
        int top = height / 2 - 60 + 20 * row;
        waitFor("the marker stands on row " + row, 2000, () ->
        {
            int[] pixels = screen;
            int   rows   = 0;
            for (int y = 0; y != height; ++y)
            {
                int found = count(pixels, CYAN, y);
                // Cyan on any row outside the band fails the check; at least one cyan pixel must
                // appear inside it.
                if (found > 0 && (y < top || y >= top + 20))
                {
                    return false;
                }
                rows += found;
            }
            return rows > 0;
        });
    }

    /**
     * Counts the 20 px lines below the middle of the screen that hold the game-over text.
     */
    private int yellowLines() throws Exception
    {
        int[] pixels = screen;
        int   lines  = 0;
        for (int line = 0; line != 4; ++line)
        {
            int found = 0;
            // Bands start at height / 2; for a height of 320 they cover y 160 to 179, 180 to 199,
            // 200 to 219 and 220 to 239.
            for (int y = height / 2 + 20 * line; y != height / 2 + 20 * line + 20; ++y)
            {
                found += count(pixels, YELLOW, y);
            }
            lines += found > 0 ? 1 : 0;
        }
        return lines;
    }

    private int count(int[] pixels, int colour)
    {
        int found = 0;
        for (int y = 0; y != height; ++y)
        {
            found += count(pixels, colour, y);
        }
        return found;
    }

    private int count(int[] pixels, int colour, int y)
    {
        int found = 0;
        for (int x = 0; x != width; ++x)
        {
            found += (pixels[y * width + x] & 0xffffff) == colour ? 1 : 0;
        }
        return found;
    }

    /**
     * Gives the game's returns fixed draws: each paddle hit takes two, for x and y, and the last
     * draw repeats. A draw of 5 is a straight return, 9 goes off at (4, 4).
     */
    private void script(final int... draws) throws Exception
    {
        set("random", new Random()
        {
            private int next;

            // Ignores bound and returns the next scripted draw; Math.min keeps the index on the
            // last draw once the list runs out.
            public int nextInt(int bound)
            {
                return draws[Math.min(next++, draws.length - 1)];
            }
        });
    }

    private static Object current()
    {
        // Null while no MIDlet is running, so waits that poll current() do not throw.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private boolean goingDown() throws Exception
    {
        return (Boolean) get("ballGoingDown");
    }

    private Sprite playerPaddle() throws Exception
    {
        return (Sprite) get("playerPaddle");
    }

    private Sprite aiPaddle() throws Exception
    {
        return (Sprite) get("aiPaddle");
    }

    private Object get(String name) throws Exception
    {
        return field(name).get(canvas);
    }

    private void set(String name, Object value) throws Exception
    {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared on PongCanvas itself, and setAccessible
        // opens private ones.
        Field field = PongCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void waitFor(String what, long millis, Callable<Boolean> check) throws Exception
    {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once;
        // an exception from the check ends the test.
        while (!check.call())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("Timed out waiting until " + what);
            }
            // Polls every 5 ms until the condition holds or the time runs out.
            Thread.sleep(5);
        }
    }
}
