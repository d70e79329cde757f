/*
 * Runs the Simulation sketch in a real Processing window and checks it the way a user would: mouse
 * and key presses go in as Processing events, and the test reads back the text fields, public
 * fields and screen pixels they change. Reads and events go through onSketch, which queues a
 * FutureTask that the Sketch subclass runs on the animation thread right after a draw(), so they
 * happen between frames. start() launches the one sketch that all tests share and records the
 * field texts. Before each test, defaults() restores those texts and selects the first tab. Screen
 * coordinates are fractions of width and height, so they follow the window's size.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import controlP5.Textfield;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Drives the running sketch as a user does: Processing events in, fields and pixels out. */
class SimulationTest {

    /** The sketch, with exit() recorded and one test task run after each frame's draw(). */
    static class Sketch extends Simulation {
        /**
         * The test thread fills this queue and the animation thread drains it, so a concurrent
         * queue carries the handoff between the two threads.
         */
        final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        /**
         * Volatile because the test thread reads it directly after exit() runs on the animation
         * thread.
         */
        volatile boolean exited;

        @Override
        public void draw() {
            super.draw();
            // poll() does not wait, so draw() never blocks when the queue is empty; it takes one
            // task per frame, so tasks queued together run in successive frames.
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }

        @Override
        public void exit() {
            // Records the call instead of closing the window, so the red X test can check it
            // without ending the sketch the other tests share.
            exited = true;
        }
    }

    static Sketch sketch;
    static int w, h;
    /** The fields' texts as setup() left them, before any test resets them. */
    static String[] startTexts;

    @BeforeAll
    static void start() throws Exception {
        sketch = new Sketch();
        PApplet.runSketch(new String[]{"Simulation"}, sketch);
        // Waits up to 600 × 50 ms = 30 s for two frames, so setup() and one draw() are done and
        // width and height are final; it does not fail on timeout.
        for (int i = 0; i < 600 && sketch.frameCount < 2; i++) Thread.sleep(50);
        w = sketch.width;
        h = sketch.height;
        // Read before any defaults() run, so these are the texts exactly as setup() left them.
        startTexts = onSketch(() -> {
            String[] all = new String[10];
            for (int i = 0; i < 10; i++) all[i] = field(i).getText();
            return all;
        });
    }

    /** Runs the call on the sketch's thread after the next frame's draw(). */
    static <T> T onSketch(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        sketch.tasks.add(task);
        // Fails with a TimeoutException if the sketch stops drawing for 60 s; an exception thrown
        // by the call comes back wrapped in an ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    static void frame() throws Exception {
        onSketch(() -> null);
    }

    static void click(int x, int y) throws Exception {
        onSketch(() -> {
            // postEvent only queues the event, which is handled at the start of a later frame, so
            // frame() waits one more frame before the caller checks the effect.
            sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
            return null;
        });
        frame();
    }

    static void keys(char... typed) throws Exception {
        onSketch(() -> {
            // One press per character, with key and keyCode both set to the character.
            for (char key : typed) sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
            return null;
        });
        frame();
    }

    static Textfield field(int i) {
        // Field i lives in its own ControlP5 instance cp5[i], under the name inputnames[i].
        return sketch.cp5[i].get(Textfield.class, sketch.inputnames[i]);
    }

    static void setField(int i, String text) throws Exception {
        onSketch(() -> field(i).setText(text));
    }

    static void clickRun() throws Exception {
        // A point inside the RUN button; with a 1200×800 window this is (1060, 753).
        click(5 * w / 6 + w / 20, 9 * h / 10 + h / 24);
    }

    static void clickTab(int i) throws Exception {
        // Clicks the left margin at height i·h/4; with h = 800, tab 2 is clicked at (w/50, 400).
        click(w / 50, i * h / 4);
    }

    /** Waits, a frame at a time, until the run has ended. */
    static void untilStopped() throws Exception {
        // The empty loop waits one frame per check while start stays true, for at most 2000
        // frames.
        for (int i = 0; i < 2000 && onSketch(() -> sketch.start); i++) ;
        assertFalse(sketch.start, "run ended");
    }

    static boolean anyPixel(int x, int y, int width, int height, IntPredicate test) throws Exception {
        return onSketch(() -> {
            // get() copies the area, so loadPixels() fills the copy's pixels and leaves the screen
            // untouched.
            PImage area = sketch.get(x, y, width, height);
            area.loadPixels();
            for (int pixel : area.pixels) if (test.test(pixel)) return true;
            return false;
        });
    }

    static int red(int c) {
        // Pixels are packed ARGB; for example, 0xFFFF0000 gives red 255 and blue 0.
        return c >> 16 & 255;
    }

    static int blue(int c) {
        return c & 255;
    }

    /**
     * Green is ignored; 0xFF2040C0 counts as BLUE because blue 192 exceeds red 32 by more than
     * 100.
     */
    static final IntPredicate BLUE = c -> blue(c) > red(c) + 100;
    static final IntPredicate RED = c -> red(c) > blue(c) + 100;
    static final IntPredicate DARK = c -> red(c) < 64 && blue(c) < 64;

    /** Each test starts from the defaults, parsed into the real-space view, with no run going. */
    @BeforeEach
    void defaults() throws Exception {
        onSketch(() -> {
            // Only the first db fields are reset, each from sketch.input.
            for (int i = 0; i < sketch.db; i++) field(i).setText(sketch.input[i]);
            return null;
        });
        clickTab(1);
        // Selecting tab 1 must leave state at 0, which is the real-space view the other tests
        // start from.
        assertEquals(0, sketch.state);
    }

    @Test
    void startShowsDefaultsTabsRunAndExit() throws Exception {
        assertArrayEquals(new String[]{"0.5", "0.01", "4.0", "0.75", "0.2", "0.1", "3.0", "4000", "12", "4.0"}, startTexts);
        assertEquals(0xFFFF0000, (int) onSketch(() -> sketch.get(19 * w / 20 + 3, 3)), "red X");
        assertEquals(0xFFC4C4C4, (int) onSketch(() -> sketch.get(5 * w / 6 + 3, 9 * h / 10 + 3)), "RUN");
        for (int i = 1; i <= 3; i++) {
            int y = i * h / 4 - h / 20;
            assertEquals(0xFFC4C4C4, (int) onSketch(() -> sketch.get(3, y)), "tab " + i);
        }
    }

    @Test
    void editedFieldIsUsedByTheNextRun() throws Exception {
        // Clicks inside field 0 to give it the focus; three backspaces then remove "0.5".
        click(5 * w / 6 + w / 20, h / 13 + h / 44);
        keys('\b', '\b', '\b', '0', '.', '4');
        assertEquals("0.4", onSketch(() -> field(0).getText()));
        clickRun();
        // Read directly on the test thread, since clickRun() has already waited two frames.
        assertEquals(0.4, sketch.m);
        assertEquals(sketch.L * 0.4, sketch.M);
        assertTrue(sketch.start);
    }

    @Test
    void realSpaceRunBouncesAndEndsAtNmax() throws Exception {
        clickRun();
        assertTrue(sketch.start);
        // Waits up to 600 frames for c to reach 1, then checks the values at the first contact.
        for (int i = 0; i < 600 && onSketch(() -> sketch.c) < 1; i++) ;
        assertEquals(0.7514, sketch.bogyo.x2, 1e-3);
        assertEquals(2.704, sketch.bogyo.v, 1e-3);

        clickTab(1);
        setField(7, "3");
        setField(9, "40");
        // Fields 7 and 9 were set without pressing RUN; Enter alone starts the run, which must
        // stop with c equal to field 7.
        keys('\n');
        assertTrue(sketch.start, "Enter starts a run");
        untilStopped();
        assertEquals(3, sketch.c);
    }

    /** Checks the points plotted after the first bounce, u=1 and v≈2.704, at horizontal place x. */
    static void plotsFirstBounce(float x) throws Exception {
        // With h = 800, the u=1 point sits at y = 400 − 150 − 200/12 ≈ 233, checked in a 5×5 box
        // around it.
        assertTrue(anyPixel((int) x - 2, (int) (h / 2 - 150 - (h / 2 - 200) / 12f) - 2, 5, 5, BLUE), "u=1");
        assertTrue(anyPixel((int) x - 2, (int) (h - 150 - 2.704f * (h / 2 - 200) / 12) - 2, 5, 5, RED), "v=2.704");
    }

    @Test
    void velocityTimeRunPlotsEachBounce() throws Exception {
        clickTab(2);
        setField(7, "4");
        clickRun();
        untilStopped();
        assertEquals(4, sketch.c);
        // The x place is w/3+50 plus a quarter of the w/3−100 axis width; with w = 1200 this is
        // 525.
        plotsFirstBounce(w / 3 + 50 + (w / 3 - 100) / 4);

        // With no field the ball launched upward never lands: it flies away before a bounce.
        setField(2, "0");
        clickRun();
        untilStopped();
        assertEquals(0, sketch.c);
    }

    @Test
    void phaseSpaceRunPlotsEachContactPoint() throws Exception {
        clickTab(3);
        setField(7, "4");
        clickRun();
        untilStopped();
        assertEquals(4, sketch.c);
        // Here the same points sit at the contact place x2 ≈ 0.7514 along the axis instead.
        plotsFirstBounce(w / 3 + 50 + (w / 3 - 100) * 0.7514f);
    }

    /** The ball's state, which changes from frame to frame while the run goes on. */
    static String ball() throws Exception {
        return onSketch(() -> sketch.c + " " + sketch.bogyo.t + " " + sketch.bogyo.x);
    }

    static void assertPaused(boolean paused) throws Exception {
        String before = ball();
        frame();
        // The ball counts as held when c, t and x are all unchanged across a whole frame.
        assertEquals(paused, before.equals(ball()), "ball held");
        // The PAUSED text is detected as dark pixels in a 200×100 area.
        assertEquals(paused, anyPixel(w / 6 + w / 50 - 75, h / 2 - 50, 200, 100, DARK), "PAUSED shown");
    }

    @Test
    void spaceAndMiddleClickPauseAndResume() throws Exception {
        clickRun();
        keys(' ');
        assertPaused(true);
        keys(' ');
        assertPaused(false);
        // A left press at the window's centre column toggles the pause, just as Space does.
        click(w / 2, h / 4);
        assertPaused(true);
        click(w / 2, h / 4);
        assertPaused(false);
    }

    @Test
    void lettersInAFieldShowInvalidInput() throws Exception {
        setField(0, "abc");
        clickRun();
        assertFalse(sketch.start);
        // The message is detected as red pixels in a band above the RUN button.
        assertTrue(anyPixel(5 * w / 6 + w / 20 - 100, 17 * h / 20 - 20, 200, 40, RED));
    }

    @Test
    void redXExits() throws Exception {
        click(w - 3, 3);
        assertTrue(sketch.exited);
    }

    @Test
    void bounceOnTheRoundedEdge() throws Exception {
        // These are the default texts of fields 1, 3, 4 and 2, which defaults() restored.
        double R = 0.01, k = 0.75, j2 = 0.2, H = 4;
        // Falls steeply onto the edge of its own step: reflected about the edge's normal.
        Simulation.Labda hit = onSketch(() -> {
            // Built and run on the sketch thread, because the ball reads the sketch's parsed
            // inputs.
            Simulation.Labda ball = sketch.new Labda(0.5, 2, 0.495, sketch.pontossag);
            ball.analiticpart();
            return ball;
        });
        assertTrue(hit.x2 > 1 - R && hit.x2 < 1, "contact on the edge");
        // The edge is an arc of radius R centred at (1−R, R), so y = R − √(R² − (x−1+R)²).
        assertEquals(R - Math.sqrt(R * R - (hit.x2 - 1 + R) * (hit.x2 - 1 + R)), hit.y2, 1e-9, "contact on the arc");
        // down is the falling speed at contact, √(2² + 2·H·y2), for a ball launched with speed 2.
        double a = Math.acos((hit.x2 - 1 + R) / R), down = Math.sqrt(4 + 2 * H * hit.y2);
        // At the arc's normal angle a, the normal component reverses scaled by k, while the
        // tangential one keeps its sign scaled by j2.
        assertEquals(-k * (0.5 * Math.cos(a) - down * Math.sin(a)), hit.u * Math.cos(a) + hit.v * Math.sin(a), 1e-6, "normal");
        assertEquals(j2 * (0.5 * Math.sin(a) + down * Math.cos(a)), hit.u * Math.sin(a) - hit.v * Math.cos(a), 1e-6, "tangential");

        // Comes in flat and fast over the edge: misses it and lands on the next step.
        Simulation.Labda missed = onSketch(() -> {
            Simulation.Labda ball = sketch.new Labda(2, 0.2, 0.795, sketch.pontossag);
            ball.analiticpart();
            return ball;
        });
        assertEquals(1, missed.N);
        assertEquals(2, missed.u);
        assertEquals(0, missed.y2);
        // About 0.795 + 0.5·(0.2 + 2.00998) − 1 ≈ 0.900, measured on the next step.
        assertEquals(0.795 + 0.5 * (0.2 + Math.sqrt(0.04 + 4)) - 1, missed.x2, 1e-9);
    }

    @Test
    void endStopsARunStuckDownOrFlownAway() throws Exception {
        // Of the five cases, only the unchanged ball keeps running; each other case changes one
        // value and must set stop.
        assertArrayEquals(new boolean[]{false, true, true, true, true}, onSketch(() -> {
            boolean[] stopped = new boolean[5];
            for (int i = 0; i < 5; i++) {
                Simulation.Labda ball = sketch.new Labda(1, 3, 0.1, sketch.pontossag);
                sketch.counter = 0;
                if (i == 1) ball.N = 101;
                if (i == 2) ball.v = 0.005;
                if (i == 3) ball.u = 0.005;
                if (i == 4) sketch.counter = -2;
                sketch.stop = false;
                ball.end();
                stopped[i] = sketch.stop;
            }
            // Resets the shared counter and stop, so later tests start with a clear sketch.
            sketch.counter = 0;
            sketch.stop = false;
            return stopped;
        }));
    }
}
