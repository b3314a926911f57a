/*
 * Exercises Joystick, which turns touch events into a pan offset and a zoom and passes them to a
 * TextureRenderer from a thread of its own. Each test binds a Wallpaper engine through AndroidHost
 * and builds a Joystick whose callback writes into that engine's renderer. It then feeds the
 * Joystick synthetic MotionEvents or sets its fields directly, starts it, and polls the renderer
 * until the expected values arrive. Offsets are in half-screen units, so on the 1080 by 1920
 * screen 540 px sideways or 960 px vertically make 1.0. Every started Joystick is stopped, and its
 * thread awaited, before the next one is checked.
 */
package yyc.xk.core;

import android.content.Intent;
import android.view.MotionEvent;

import gl.wallpaper.core.TextureRenderer;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {
    Wallpaper.VideoWallpaperEngine engine;
    TextureRenderer renderer;

    @Before
    public void bind() {
        // A fresh engine before every test; renderer is read from its layer, so the assertions
        // watch the same object the engine draws with.
        engine = new AndroidHost().bind(Wallpaper.class);
        renderer = engine.engineLayer.renderer;
    }

    /** A joystick on the engine's view, reporting into the renderer as the engine does. */
    Joystick joystick(float scaleX, float zoom) {
        // Set before the Joystick is built because it starts from this zoom: in
        // dragAndPinchArithmetic the zoom 2 given here halves a drag.
        renderer.setVideoScale(scaleX, 1);
        renderer.setScale(zoom);
        // The callback does with each update what the engine does, so asserting on renderer checks
        // what would be drawn; the 1080 by 1920 size sets the px-to-offset units used in every
        // worked number here.
        return new Joystick(engine.engineLayer, 1080, 1920, 0, 0, (x, y, z) -> {
            renderer.setOffset(x, y);
            renderer.setScale(z);
        });
    }

    /**
     * Builds an event from x,y pairs, one pointer per pair with ids 0, 1, ..., so (action, 400,
     * 1000, 600, 1000) is two fingers 200 px apart; an odd trailing value is dropped by the
     * integer division.
     */
    static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void await(BooleanSupplier done) {
        // Polls every 5 ms for up to 2 s, then asserts once more, so a condition that never holds
        // fails after about 2 s instead of hanging the run.
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(5_000_000);
        assertTrue(done.getAsBoolean());
    }

    /**
     * stop() only asks; waiting for the thread to die keeps a finished Joystick from writing into
     * the shared renderer while the next one is checked.
     */
    static void stop(Joystick joystick) {
        joystick.stop();
        await(() -> !joystick.thread.isAlive());
    }

    /**
     * The 1e-4 tolerance absorbs float rounding in values such as 3.8 / 3.
     */
    static boolean near(float a, double b) {
        return Math.abs(a - b) < 1e-4;
    }

    /**
     * Sends the control-center broadcast, then idle() runs the main looper so the engine's
     * receiver has handled it before the next step.
     */
    void adjust(String type, MotionEvent event) {
        AndroidHost.app().sendBroadcast(new Intent("xk.core.news").putExtra("类型", type).putExtra("event", event));
        AndroidHost.idle();
    }

    /**
     * Drives the engine's own positionController through broadcasts instead of a Joystick built by
     * the test.
     */
    @Test
    public void controlCenterDragMovesTheWallpaper() {
        adjust("开始位置调整", null);
        adjust("位置调整中", event(MotionEvent.ACTION_DOWN, 100, 100));
        adjust("位置调整中", event(MotionEvent.ACTION_MOVE, 208, 4));
        // 108 px of 1080 is 0.2 of the half-width units; 96 px up of 1920 is 0.1.
        await(() -> near(renderer.offsetX, 0.2) && near(renderer.offsetY, 0.1));
        // The end message must also stop the controller's thread.
        adjust("结束位置调整", null);
        await(() -> !engine.positionController.thread.isAlive());
    }

    @Test
    public void dragAndPinchArithmetic() {
        Joystick joystick = joystick(1, 2);
        joystick.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // Zoomed in twice, the same finger travel moves half as far.
        joystick.onTouchEvent(event(MotionEvent.ACTION_MOVE, 316, 4));
        // 216 px across: 216 / 540 = 0.4, halved at zoom 2 to 0.2; 96 px up: 96 / 960 = 0.1,
        // halved to 0.05.
        assertEquals(0.2, joystick.xOffset, 1e-5);
        assertEquals(0.05, joystick.yOffset, 1e-5);
        // A second finger only sets the references; spreading 200 -> 300 px zooms by 1.5.
        joystick.onTouchEvent(event(MotionEvent.ACTION_MOVE, 400, 1000, 600, 1000));
        joystick.onTouchEvent(event(MotionEvent.ACTION_MOVE, 350, 1000, 650, 1000));
        // 2 × 300 / 200 = 3; the midpoint stays at 500, so xOffset keeps 0.2.
        assertEquals(3, joystick.zoom, 1e-5);
        assertEquals(0.2, joystick.xOffset, 1e-5);
        // Two-finger scroll: the midpoint moves 54 px.
        joystick.onTouchEvent(event(MotionEvent.ACTION_MOVE, 404, 1000, 704, 1000));
        // Midpoint 500 -> 554: the expected step is 54 / 540 = 0.1, with no division by the zoom
        // of 3.
        assertEquals(0.3, joystick.xOffset, 1e-5);
        joystick.onTouchEvent(event(MotionEvent.ACTION_UP, 404, 1000));
        // After the lift, a one-finger move far across leaves xOffset at 0.3.
        joystick.onTouchEvent(event(MotionEvent.ACTION_MOVE, 900, 1000));
        assertEquals(0.3, joystick.xOffset, 1e-5);
    }

    @Test
    public void clampsOffsetAndZoom() {
        Joystick joystick = joystick(1, 1);
        // All three are out of range; the renderer must receive them clamped: zoom 3, x 3.8 / 3 ≈
        // 1.267, y -(4 - 0.1125) / 3 ≈ -1.296.
        joystick.xOffset = 5;
        joystick.yOffset = -5;
        joystick.zoom = 9;
        joystick.start();
        // xMax = (zoom + 0.8) / zoom at the zoom the renderer was given.
        await(() -> renderer.zoom == 3 && near(renderer.offsetX, 3.8 / 3)
                && near(renderer.offsetY, -(4 - 0.2 * 1080 / 1920) / 3));
        stop(joystick);

        Joystick small = joystick(1, 1);
        // Far below range: the renderer must get the floor of 0.16.
        small.zoom = 0.01f;
        small.start();
        await(() -> renderer.zoom == 0.16f);
        stop(small);
    }

    @Test
    public void magnetSnapsOffsetOntoEdgeAndZoomOntoFit() {
        // scaleX 1.5 at zoom 1: the picture's edges meet the screen's at 1 - 1/1.5.
        Joystick edge = joystick(1.5f, 1);
        // setEnabled(true) turns the magnet on; 0.32 lies about 0.013 short of the edge at 1 - 1 /
        // 1.5 ≈ 0.333 and must land on it.
        edge.setEnabled(true);
        edge.xOffset = 0.32f;
        edge.start();
        await(() -> near(renderer.offsetX, 1 - 1 / 1.5));
        stop(edge);

        Joystick other = joystick(1.5f, 1);
        other.setEnabled(true);
        // The same snap mirrored onto the left edge.
        other.xOffset = -0.32f;
        other.start();
        await(() -> near(renderer.offsetX, -(1 - 1 / 1.5)));
        stop(other);

        Joystick fit = joystick(1.5f, 0.65f);
        fit.setEnabled(true);
        fit.xOffset = 0;
        // At offset 0 and zoom 0.65 the zoom is pulled onto 1 / 1.5 ≈ 0.667, where the picture
        // just fits.
        fit.start();
        await(() -> near(renderer.zoom, 1 / 1.5));
        stop(fit);

        Joystick off = joystick(1.5f, 1);
        // No setEnabled call, so the magnet stays off by default.
        off.xOffset = 0.32f;
        off.start();
        // Without the magnet it stays put for longer than snapping takes (about 50 ms).
        LockSupport.parkNanos(150_000_000);
        stop(off);
        // Exact equality: the renderer got 0.32 unchanged.
        assertEquals(0.32f, renderer.offsetX, 0);
    }
}
