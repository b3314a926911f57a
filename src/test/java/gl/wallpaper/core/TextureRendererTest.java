/*
 * Robolectric tests of TextureRenderer's model-view-projection matrix, clear colour, render mode
 * and zoom-in animation. A real Wallpaper engine is bound through AndroidHost, and its renderer is
 * then driven by hand with a proxy GL10 that records only glClearColor arguments. draw calls
 * onDrawFrame and reads the private mvpMatrix. The animation test moves Robolectric's clock and
 * checks the x scale against a cubic Bezier easing that is solved separately.
 */
package gl.wallpaper.core;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import yyc.xk.core.AndroidHost;
import yyc.xk.core.Wallpaper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextureRendererTest {
    GLSurfaceView view;
    TextureRenderer renderer;
    final List<Object[]> clearColors = new ArrayList<>();
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glClearColor")) clearColors.add(args);
                return null;
            });

    @Before
    public void bind() {
        AndroidHost host = new AndroidHost();
        WallpaperGLView layer = ReflectionHelpers.getField(host.bind(Wallpaper.class), "engineLayer");
        view = layer;
        renderer = layer.renderer;
        // Created, sized to the screen and drawn once, as the GL thread would, before any test
        // sets values.
        host.glSurface(renderer);
    }

    float[] draw() {
        renderer.onDrawFrame(gl);
        return ReflectionHelpers.getField(renderer, "mvpMatrix");
    }

    /** Progress of the cubic (0,0) (x1,y1) (x2,y2) (1,1) at time fraction u, solved independently. */
    static double progress(double u, double x1, double y1, double x2, double y2) {
        // Bisects for the parameter t whose x reaches u. Sixty halvings of [0,1] leave an error
        // far below the 1e-4 tolerance, and y is then read at that t.
        double lo = 0, hi = 1;
        for (int i = 0; i < 60; i++) {
            double t = (lo + hi) / 2;
            if (cubic(t, x1, x2) < u) lo = t; else hi = t;
        }
        return cubic(lo, y1, y2);
    }

    static double cubic(double t, double a, double b) {
        // Bernstein form of a cubic whose end values are 0 and 1 and whose inner control values
        // are a and b.
        return 3 * a * t * (1 - t) * (1 - t) + 3 * b * t * t * (1 - t) + t * t * t;
    }

    @Test
    public void drawsThePictureScaledAndOffset() {
        renderer.disableAnimation();
        renderer.setVideoScale(1.5f, 1.2f);
        renderer.setScale(2);
        // With scale 2 and video x scale 1.5, this offset must map clip point (-1, 0) back to x =
        // -1, so the picture's left edge stays on the screen edge.
        renderer.setOffset(1 - 1 / (2 * 1.5f), 0.1f);
        float[] edge = new float[4];
        Matrix.multiplyMV(edge, 0, draw(), 0, new float[]{-1, 0, 0, 1}, 0);
        assertEquals(-1, edge[0], 1e-5);

        renderer.setViewScale(0.5f, 1);
        float[] mvp = draw();
        // The matrix is column-major: [0] and [5] are the x and y scales, for example 0.5 × 2 ×
        // 1.5 = 1.5 and 2 × 1.2 = 2.4, and [12] and [13] are the translations.
        assertEquals(0.5 * 2 * 1.5, mvp[0], 1e-5);
        assertEquals(2 * 1.2, mvp[5], 1e-5);
        assertEquals(1.5 * 2 / 3, mvp[12], 1e-5);
        assertEquals(2.4 * 0.1, mvp[13], 1e-5);

        renderer.setBackgroundColor(0x80FF4000);
        clearColors.clear();
        draw();
        // 0x80FF4000 is ARGB: red 0xFF gives 1, green 0x40/255, blue 0 and alpha 0x80/255.
        // glClearColor receives them in RGBA order.
        assertArrayEquals(new Object[]{1f, 0x40 / 255f, 0f, 0x80 / 255f}, clearColors.get(0));

        renderer.beginAdjust();
        // beginAdjust and endAdjust switch the owning view between continuous and on-demand
        // rendering.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        renderer.endAdjust();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
    }

    @Test
    public void zoomAnimationFollowsTheCurve() {
        // The wallpaper's defaults: 1000 ms from 125 %, control points (24 %, 18 %) and (30 %, 100 %).
        renderer.setAnimation(1000, 125, 24, 18, 30, 100);
        // At time zero the x scale is the 125 % start value, 1.25.
        assertEquals(1.25, draw()[0], 1e-4);
        long at = 0;
        for (long ms : new long[]{100, 250, 500, 800}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms - at));
            at = ms;
            // The scale runs from 1.25 down to 1 by the eased progress. At 500 ms, for example, u
            // is 0.5.
            double expected = 1.25 - 0.25 * progress(ms / 1000.0, .24, .18, .30, 1);
            assertEquals("at " + ms + " ms", expected, draw()[0], 1e-4);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // At 1000 ms the animation is over, and the scale is exactly 1 with no tolerance.
        assertEquals(1, draw()[0], 0);

        // After a reset the scale holds at 1.25 however much time passes. playAnimation then
        // counts time from its own call, so 250 ms later progress is read at u = 0.25.
        renderer.resetAnimation();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertEquals(1.25, draw()[0], 1e-4);
        renderer.playAnimation();
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertEquals(1.25 - 0.25 * progress(0.25, .24, .18, .30, 1), draw()[0], 1e-4);

        // Disabling jumps straight to scale 1 without advancing the clock.
        renderer.disableAnimation();
        assertEquals(1, draw()[0], 0);
    }
}
