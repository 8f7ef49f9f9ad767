/*
 * Drives the Fuse activity under Robolectric and checks that lifecycle, surface, key, touch,
 * sensor and audio events reach the engine, judged by the lines it writes under the FuseEngine log
 * tag. Each test builds the activity with start, which runs the launch lifecycle and then calls
 * the surface callbacks by hand. Each test also stores the controller in mController, so tearDown
 * can destroy the activity and check that the render thread has ended. Package-private fields such
 * as mThread, mRenderSurface and mInit are read directly, and private ones through
 * ReflectionHelpers. The render thread runs on its own, so helpers poll with waitFor, which also
 * idles the main looper. The render thread's state tells drawing (TIMED_WAITING inside the paced
 * buffer swap) apart from blocking (WAITING).
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
    /**
     * Every test assigns this before its first assertion, and tearDown reads it unconditionally.
     */
    private ActivityController<Fuse> mController;

    /** Destroying the activity detaches its view, which ends the render thread. */
    @After
    public void tearDown() {
        // Some tests have already destroyed the activity, and this check keeps it from being
        // destroyed twice.
        if (!mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
        assertFalse(mController.get().mThread.isAlive());
    }

    @Test
    public void startsDrawsAndQuitsOnBack() {
        mController = start(320, 240);
        Fuse fuse = mController.get();
        // The window must carry FLAG_KEEP_SCREEN_ON once setup has run.
        assertTrue((fuse.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Before any input, the log already holds an all-zero touch line and an audio update.
        assertTrue(engineLog().containsAll(List.of("FuseOnTouch 0 0 0 1", "FuseAudioUpdate")));
        // The create line carries the APK path, the files directory with a trailing slash, and the
        // size that start handed over.
        assertEquals("FuseOnCreate " + fuse.getPackageCodePath() + " " + fuse.getFilesDir().getAbsolutePath() + "/ 320 240",
                awaitLog("FuseOnCreate"));
        awaitDrawing(fuse);

        key(fuse, KeyEvent.KEYCODE_BACK);
        // substring(11) skips the 11 characters of "FuseOnDraw ", and the rest must parse as a
        // positive number.
        assertTrue(Integer.parseInt(awaitLog("FuseOnDraw ").substring(11)) > 0);
        waitFor(fuse::isFinishing);
        mController.pause().stop().destroy();
        assertTrue(engineLog().contains("FuseOnLeave"));

        // Without its package the engine fails to create: the render thread ends and Fuse finishes.
        File apk = new File(fuse.getPackageCodePath());
        File away = new File(apk.getPath() + ".away");
        // renameTo must succeed, or the second half would not test a missing package.
        assertTrue(apk.renameTo(away));
        try {
            mController = start(320, 240);
            waitFor(() -> !mController.get().mThread.isAlive());
            // ShadowLog still holds the first run's lines, so index 1 is the create line of this
            // second start.
            assertTrue(logged("FuseOnCreate").get(1).endsWith(" failed: no package"));
            assertTrue(mController.get().isFinishing());
        } finally {
            // The finally block restores the APK even when an assertion fails, so later tests
            // still find the package.
            away.renameTo(apk);
        }
    }

    @Test
    public void keysReachTheEngine() {
        mController = start(320, 240);
        key(mController.get(), KeyEvent.KEYCODE_A);
        // 29 is KEYCODE_A, and the second number is 1 on press and 0 on release.
        assertEquals(List.of("FuseOnInput 29 1", "FuseOnInput 29 0"), logged("FuseOnInput"));
    }

    @Test
    public void touchesReachTheEngine() {
        mController = start(320, 240);
        touch(mController.get(), MotionEvent.ACTION_DOWN, 10, 20);
        touch(mController.get(), MotionEvent.ACTION_UP, 10, 20);
        // The first line is the all-zero line logged at creation. The tap's down (action 0) and up
        // (action 1) follow at the view-relative point.
        assertEquals(List.of("FuseOnTouch 0 0 0 1", "FuseOnTouch 0 10 20 1", "FuseOnTouch 1 10 20 1"), logged("FuseOnTouch"));
    }

    @Test
    public void touchPacksPointerIds() {
        mController = start(320, 240);
        Fuse fuse = mController.get();
        fuse.mRenderSurface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
        // ACTION_POINTER_DOWN with pointer index 1 packed above ACTION_POINTER_INDEX_SHIFT, so 5 |
        // 256 = 261, meaning the second finger (id 7) goes down.
        fuse.mRenderSurface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        fuse.mRenderSurface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_CANCEL));
        // Each expected code puts the masked action in the low bits and the pointer id shifted
        // left by 16, e.g. 2 | 3 << 16 = 196610 for a move of pointer 3. A move yields one line
        // per pointer, the pointer-down only the pointer at its index, and the cancel only pointer
        // 3. The regex skips the all-zero startup line.
        assertEquals(List.of("FuseOnTouch " + (2 | 3 << 16) + " 10 20 1", "FuseOnTouch " + (2 | 7 << 16) + " 30 40 1",
                "FuseOnTouch " + (5 | 7 << 16) + " 30 40 1", "FuseOnTouch " + (3 | 3 << 16) + " 10 20 1"), logged("FuseOnTouch [^0]"));
    }

    @Test
    public void accelerometerReadingsReachTheEngineWhileResumed() {
        Sensor accelerometer = addAccelerometer();
        mController = start(320, 240);
        Fuse fuse = mController.get();
        shadowOf(sensors()).sendSensorEventToListeners(reading(accelerometer, 1f, -2f, 9.81f));
        // An all-zero event is logged before this reading arrives, and the second line carries the
        // reading converted to integers.
        assertEquals(List.of("FuseOnEvent 41 0 0 0", "FuseOnEvent 41 6553 -13106 64284"), logged("FuseOnEvent"));
        mController.pause();
        // Pausing must unregister the activity as a sensor listener.
        assertFalse(shadowOf(sensors()).hasListener(fuse));
    }

    @Test
    public void accelerometerAbsentOrSwitchedOffSendsNothing() {
        mController = start(320, 240);
        // Without an accelerometer, no event is logged, not even the all-zero one, and no listener
        // is registered.
        assertEquals(List.of(), logged("FuseOnEvent"));
        assertFalse(shadowOf(sensors()).hasListener(mController.get()));
        mController.pause().stop().destroy();

        addAccelerometer();
        mController = start(320, 240);
        mController.pause();
        // The accelerometer is switched off while paused, so the next resume must not register the
        // listener.
        mController.get().ActivateAccelerometer(false);
        mController.resume();
        assertFalse(shadowOf(sensors()).hasListener(mController.get()));
    }

    @Test
    public void pauseDropsTheSurfaceAndResumeDrawsOn() {
        addAccelerometer();
        mController = start(320, 240);
        Fuse fuse = mController.get();
        awaitLog("FuseOnCreate");
        awaitDrawing(fuse);

        mController.pause();
        // WAITING (no timeout) means the render thread is blocked, as opposed to TIMED_WAITING
        // while it sleeps in the swap; by then it must have dropped mEglSurface.
        waitFor(() -> fuse.mThread.getState() == Thread.State.WAITING);
        assertNull(ReflectionHelpers.getField(fuse, "mEglSurface"));
        assertFalse(shadowOf(sensors()).hasListener(fuse));

        mController.resume();
        awaitDrawing(fuse);
        assertNotNull(ReflectionHelpers.getField(fuse, "mEglSurface"));
        assertTrue(shadowOf(sensors()).hasListener(fuse));
        // One resume comes from start, then one pause and one resume come from this cycle.
        assertEquals(List.of("FuseOnResume", "FuseOnPause", "FuseOnResume"), logged("FuseOn(Pause|Resume)"));

        key(fuse, KeyEvent.KEYCODE_BACK);
        waitFor(fuse::isFinishing);
    }

    @Test
    public void resizeReachesTheEngineAndRebuildsTheSurface() {
        mController = start(320, 240);
        Fuse fuse = mController.get();
        awaitLog("FuseOnCreate");
        awaitDrawing(fuse);
        Object surface = ReflectionHelpers.getField(fuse, "mEglSurface");

        // The new size must reach the engine, and the render thread must build a new EGL surface
        // object, checked by identity below.
        surfaceChanged(fuse, 480, 320);
        assertEquals(List.of("FuseOnResize 320 240", "FuseOnResize 480 320"), logged("FuseOnResize"));
        waitFor(() -> ReflectionHelpers.getField(fuse, "mEglSurface") != surface);

        // The window's surface goes only once the render thread has let go of its EGL surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fuse.mRenderSurface).getFakeSurfaceHolder();
        // The null check below runs without waitFor, so these callbacks are expected to block
        // until the render thread has cleared mEglSurface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertNull(ReflectionHelpers.getField(fuse, "mEglSurface"));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A recreated surface needs the size change as well before drawing resumes.
        surfaceChanged(fuse, 480, 320);
        awaitDrawing(fuse);
        assertNotNull(ReflectionHelpers.getField(fuse, "mEglSurface"));
    }

    @Test
    public void zeroSizeWaitsAndOddSizesRoundDown() throws InterruptedException {
        // With a 0×0 surface, the render thread must block without initializing the engine.
        mController = start(0, 0);
        Fuse fuse = mController.get();
        waitFor(() -> fuse.mThread.getState() == Thread.State.WAITING);
        // Gives the render thread 100 ms in which it could wrongly initialize before mInit is
        // checked.
        Thread.sleep(100);
        assertFalse(fuse.mInit);

        surfaceChanged(fuse, 320, 240);
        // A real size then lets creation go ahead, and the create line ends with that size.
        assertTrue(awaitLog("FuseOnCreate").endsWith(" 320 240"));

        // Measuring at the odd exact sizes 321×241 must give 320×240.
        fuse.mRenderSurface.measure(View.MeasureSpec.makeMeasureSpec(321, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(241, View.MeasureSpec.EXACTLY));
        assertEquals(320, fuse.mRenderSurface.getMeasuredWidth());
        assertEquals(240, fuse.mRenderSurface.getMeasuredHeight());
    }

    @Test
    public void audioPlaysAndMixesEachPeriod() {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        // Collects, in order, every byte array written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        mController = start(320, 240);
        Fuse fuse = mController.get();
        awaitLog("FuseOnCreate");
        FuseAudio audio = ReflectionHelpers.getField(fuse, "m_audio");
        AudioTrack track = ReflectionHelpers.getField(audio, "m_track");
        // The notification period, which ShadowPeriodicAudioTrack keeps so that it can be read
        // back.
        int period = track.getPositionNotificationPeriod();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // The first write, made when playback starts, is period * 4 zero bytes, while each later
        // period writes period * 2 bytes.
        assertArrayEquals(new byte[period * 4], written.get(0));

        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        audio.onPeriodicNotification(track);
        assertEquals(period * 2, written.get(1).length);
        // Holding space must put at least one nonzero byte in that period's output.
        assertTrue(IntStream.range(0, period * 2).anyMatch(i -> written.get(1)[i] != 0));

        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        audio.onPeriodicNotification(track);
        // After the release, the next period is all zeros.
        assertArrayEquals(new byte[period * 2], written.get(2));
    }

    @Test
    public void audioStopsOnPauseAndPlaysOnResume() {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        mController = start(320, 240);
        awaitLog("FuseOnCreate");
        FuseAudio audio = ReflectionHelpers.getField(mController.get(), "m_audio");
        AudioTrack track = ReflectionHelpers.getField(audio, "m_track");

        mController.pause();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        audio.onPeriodicNotification(track);
        // A stopped track must write nothing, so the list still holds only the starting write.
        assertEquals(1, written.size());

        mController.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // Starting again after resume must return 0.
        assertEquals(0, audio.AudioStart());
    }

    /** Starts Fuse as the launcher does, then hands it a surface of the given size as its window does. */
    static ActivityController<Fuse> start(int width, int height) {
        // setup() runs create, start, postCreate, resume and visible. Each registered
        // SurfaceHolder.Callback is then called here, as a window would.
        ActivityController<Fuse> controller = Robolectric.buildActivity(Fuse.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().mRenderSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        surfaceChanged(controller.get(), width, height);
        return controller;
    }

    static void surfaceChanged(Fuse fuse, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fuse.mRenderSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Every size change passes RGB_565 as the pixel format.
            callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
        }
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the sensor with the shadow manager makes it the device's accelerometer for
        // the activity to find.
        shadowOf(sensors()).addSensor(accelerometer);
        return accelerometer;
    }

    static SensorEvent reading(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build();
    }

    /** A two-finger event: pointer ids 3 and 7 at (10, 20) and (30, 40) in the view. */
    static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[0].id = 3;
        properties[1].id = 7;
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        long now = SystemClock.uptimeMillis();
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Presses and releases a key, as the device delivers it to the activity. */
    static void key(Fuse fuse, int keyCode) {
        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Touches the surface at x, y (in the view) with one finger, through the activity. */
    static void touch(Fuse fuse, int action, int x, int y) {
        int[] at = new int[2];
        // The activity dispatches in window coordinates, so the view's window offset is added to
        // keep x and y relative to the view.
        fuse.mRenderSurface.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        fuse.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    /** The engine's log lines that start with a match of regex, in order. */
    static List<String> logged(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // lookingAt anchors the match at the line start without requiring it to reach the end, so
        // regex works as a prefix pattern.
        return engineLog().stream().filter(line -> pattern.matcher(line).lookingAt()).collect(Collectors.toList());
    }

    static List<String> engineLog() {
        // Keeps only the message text of FuseEngine-tagged entries, in the order they were logged.
        return ShadowLog.getLogsForTag("FuseEngine").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits for the engine's first log line that starts with prefix, and returns it. */
    static String awaitLog(String prefix) {
        waitFor(() -> engineLog().stream().anyMatch(line -> line.startsWith(prefix)));
        // Always returns the earliest match, which is why a second create line is read with
        // logged(...).get(1) instead.
        return engineLog().stream().filter(line -> line.startsWith(prefix)).findFirst().get();
    }

    /** Waits until the render thread presents a frame, which it does after FuseOnDraw returned. */
    static void awaitDrawing(Fuse fuse) {
        // The 16 ms sleep in the stub eglSwapBuffers is what puts the thread in TIMED_WAITING.
        waitFor(() -> fuse.mThread.getState() == Thread.State.TIMED_WAITING);
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                // Fails with the whole engine log, showing how far the engine got.
                fail("timed out; the engine's log: " + engineLog());
            }
            // Idling the main looper runs work posted to the main thread, such as finishing the
            // activity, so conditions that depend on it can become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
