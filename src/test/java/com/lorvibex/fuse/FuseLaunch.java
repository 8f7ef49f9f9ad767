/*
 * Runs one short session through Fuse under Robolectric, printing the engine's log as it goes. It
 * adds an accelerometer, starts the activity on a 320×240 surface, holds space across one audio
 * period, taps at (10, 20), sends one sensor reading, then presses back and waits until the
 * activity is finishing. All helpers come from FuseTest.
 */
package com.lorvibex.fuse;

import static com.lorvibex.fuse.FuseTest.awaitLog;
import static com.lorvibex.fuse.FuseTest.key;
import static com.lorvibex.fuse.FuseTest.touch;
import static com.lorvibex.fuse.FuseTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts Fuse as a device would and plays one short session through it; the engine's log lines go
 * to stdout. Run it with: mvn -q test -Dtest=FuseLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class FuseLaunch {

    @Test
    public void launch() {
        // Prints every log line to stdout as it is written; ShadowLog still stores the lines, so
        // awaitLog keeps working.
        ShadowLog.stream = System.out;
        Sensor accelerometer = FuseTest.addAccelerometer();

        ActivityController<Fuse> controller = FuseTest.start(320, 240);
        Fuse fuse = controller.get();
        awaitLog("FuseOnCreate");

        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        FuseAudio audio = ReflectionHelpers.getField(fuse, "m_audio");
        // Drives one audio mixing period by hand while space is held.
        audio.onPeriodicNotification(ReflectionHelpers.getField(audio, "m_track"));
        fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        touch(fuse, MotionEvent.ACTION_DOWN, 10, 20);
        touch(fuse, MotionEvent.ACTION_UP, 10, 20);
        shadowOf(FuseTest.sensors()).sendSensorEventToListeners(FuseTest.reading(accelerometer, 0f, 9.81f, 0f));

        key(fuse, KeyEvent.KEYCODE_BACK);
        waitFor(fuse::isFinishing);
        // Running the lifecycle down detaches the view, which ends the render thread before the
        // test returns.
        controller.pause().stop().destroy();
        assertTrue(fuse.isFinishing());
    }
}
