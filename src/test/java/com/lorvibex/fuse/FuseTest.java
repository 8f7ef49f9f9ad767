package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
    private ActivityController<Fuse> mController;

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void startsDrawsAndQuitsOnBack() {
        mController = start(320, 240);
        Fuse fuse = mController.get();
        assertTrue((fuse.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(engineLog().containsAll(List.of("FuseOnTouch 0 0 0 1", "FuseAudioUpdate")));
        assertEquals("FuseOnCreate " + fuse.getPackageCodePath() + " " + fuse.getFilesDir().getAbsolutePath() + "/ 320 240",
                awaitLog("FuseOnCreate"));
        awaitDrawing(fuse);

        key(fuse, KeyEvent.KEYCODE_BACK);
        assertTrue(Integer.parseInt(awaitLog("FuseOnDraw ").substring(11)) > 0);
        waitFor(fuse::isFinishing);
        mController.pause().stop().destroy();
        assertTrue(engineLog().contains("FuseOnLeave"));
        assertFalse(fuse.mThread.isAlive());
    }

    /** Starts Fuse as the launcher does, then hands it a surface of the given size as its window does. */
    static ActivityController<Fuse> start(int width, int height) {
        ActivityController<Fuse> controller = Robolectric.buildActivity(Fuse.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().mRenderSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
        }
        return controller;
    }

    /** Presses and releases a key, as the device delivers it to the activity. */
    static void key(Fuse fuse, int keyCode) {
        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Touches the surface at x, y (in the view) with one finger, through the activity. */
    static void touch(Fuse fuse, int action, int x, int y) {
        int[] at = new int[2];
        fuse.mRenderSurface.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        fuse.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    static List<String> engineLog() {
        return ShadowLog.getLogsForTag("FuseEngine").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits for the engine's first log line that starts with prefix, and returns it. */
    static String awaitLog(String prefix) {
        waitFor(() -> engineLog().stream().anyMatch(line -> line.startsWith(prefix)));
        return engineLog().stream().filter(line -> line.startsWith(prefix)).findFirst().get();
    }

    /** Waits until the render thread presents a frame, which it does after FuseOnDraw returned. */
    static void awaitDrawing(Fuse fuse) {
        waitFor(() -> fuse.mThread.getState() == Thread.State.TIMED_WAITING);
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the engine's log: " + engineLog());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
