/*
 * Runs a native engine inside an Android activity. A RenderSurface view starts a RenderThread that
 * owns the EGL display, context and window surface; the thread calls FuseOnCreate once, then
 * FuseOnDraw and a buffer swap on each pass. The UI thread and the render thread share the size,
 * pause, surface and finish flags under the activity's monitor. Surface callbacks and lifecycle
 * methods set those flags and notify, while the render thread waits on them. Key, touch and
 * accelerometer input go to native calls from the UI thread, and sEglSemaphore lets only one
 * render thread hold EGL at a time.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class Fuse extends Activity implements SensorEventListener {
    private static final String LOG_TAG = "Fuse";
    static final boolean mDebug=false;

    /**
     * these variables used by theads must be controlled by Semaphore
     * only one GLSurface can be active and make its ESContext current
     **/
    static final Semaphore sEglSemaphore = new Semaphore(1);
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig  mEglConfig;

    RenderSurface mRenderSurface;
    RenderThread mThread = null;
    SurfaceHolder mSurfaceHolder;

    /**
     * Set by requestExitAndWait; it ends the render loop and makes needToWait return false, so a
     * waiting render thread wakes and leaves.
     */
    boolean mFinishRequested = false;
    boolean mPaused = false;
    /**
     * Makes FuseOnCreate run only once per activity, even though the EGL surface is recreated
     * after every pause or surface loss.
     */
    boolean mInit = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; while it is false the render thread
     * drops its EGL surface and waits.
     */
    boolean mHasSurface = false;
    /**
     * Set by surfaceChanged; the render loop copies and clears it under the lock, then recreates
     * the window surface.
     */
    boolean mSizeChanged;
    /**
     * Written on the UI thread by surfaceChanged and onMeasure; the render loop copies both into
     * locals on each pass and draws only while both are positive.
     */
    int mWidth;
    int mHeight;

    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private FuseAudio m_audio;
    private SensorManager m_sensormanager;
    private Sensor m_sensor = null;
    boolean mSensorOn = false;
    MyLazyTouch mTouch = MyLazyTouch.getInstance();

    static {
        // Runs when the class loads, so the native methods are bound before any lifecycle callback
        // calls them.
        System.loadLibrary("fuse");
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure the device doesn't go to sleep
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Constructing the view also starts the render thread and creates FuseAudio (see init), so
        // mThread is set once this returns.
        mRenderSurface = new RenderSurface(this);
        setContentView(mRenderSurface);

        m_sensormanager = (SensorManager) (getSystemService(SENSOR_SERVICE));
        if (m_sensormanager != null) {
            int accel=-1;
            List<Sensor> sensors;
            sensors = m_sensormanager.getSensorList(Sensor.TYPE_ALL);
            // If several accelerometers are listed, the last one found is used.
            for (int i=0; i<sensors.size(); i++)
                if (sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) accel=i;
            if (accel>=0) {
                m_sensor = sensors.get(accel);
                mSensorOn = true;
                // 41 is the code for ACCELEROMETER event
                FuseOnEvent(41,0,0,0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_sensormanager != null)
           m_sensormanager.unregisterListener(this);
        // Only raises the pause flag; the render thread destroys its EGL surface on its next pass
        // and keeps the context.
        mThread.onPause();
        FuseOnPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mThread != null) {
             mThread.onResume();
        }
        FuseOnResume();

        // The listener is registered only while the activity is resumed and an accelerometer was
        // found; onPause removes it again.
        if (mSensorOn)
            m_sensormanager.registerListener(this, m_sensor,SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FuseOnLeave();
    }

    ///////////
    /// SensorEventListener Callback methods
    /////
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int [] accord = new int[3];
            // Each axis reading in m/s² is scaled by 6553 and truncated, so 9.81 becomes 64284.
            for (int i=0; i<accord.length; i++) accord[i] = (int)(event.values[i] * 6553.0f);
            FuseOnEvent(41,accord[0],accord[1],accord[2]);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Read only in onResume, so a change takes effect at the next resume; switching it off does
     * not remove a listener that is already registered.
     */
    public void ActivateAccelerometer (boolean onoff) {
        mSensorOn = onoff;
    }

    /**
     * Drives EGL and native drawing on its own thread. The UI-thread methods onPause, onResume and
     * requestExitAndWait only change shared flags under the activity lock and notify.
     */
    class RenderThread extends Thread {

        public RenderThread() {
        }

        public void onPause() {
            synchronized (Fuse.this) {
                 mPaused = true;
            }
        }

        public void onResume() {
            synchronized (Fuse.this) {
                // Both steps happen under the lock, so the woken thread sees mPaused already false
                // once it gets the monitor back.
                Fuse.this.notify();
                mPaused = false;
            }
        }

        private boolean needToWait() {
            // Finishing outranks every other flag, so a thread waiting with no surface can still
            // exit.
            if (mFinishRequested) return false;

            if (mPaused || !mHasSurface ) return true;

            if ( (mWidth<=0) || (mHeight<=0) ) return true;

            return false;
        }

        @Override
        public void run() {
            try {
                // Blocks until no other render thread holds EGL.
                sEglSemaphore.acquire();
                guardedRun();
            } catch (InterruptedException e) {
                // fall thru and exit normally
            } finally {
                sEglSemaphore.release();
                // wakes a surfaceDestroyed still waiting for the EGL surface to go
                synchronized (Fuse.this) {
                    Fuse.this.notifyAll();
                }
            }
        }

        public void guardedRun() throws InterruptedException {

            // True whenever the thread has no EGL window surface and must create one before it
            // draws.
            boolean needStart = true;

            // The display and context are made once per thread and survive pauses; only the window
            // surface is dropped and rebuilt.
            startEgl();

            while (!mFinishRequested) {
                boolean sizeChanged = false;
                int w;
                int h;
                synchronized (Fuse.this) {
                    if (mPaused) {
                        pauseEgl();
                        needStart = true;
                    }
                    while (needToWait()) {
                        // Without a window the EGL surface is dropped too, and surfaceDestroyed is
                        // told so.
                        if (!mHasSurface) {
                            pauseEgl();
                            needStart = true;
                            Fuse.this.notifyAll();
                        }
                        Fuse.this.wait();
                    }
                    if (mFinishRequested) {
                        break;
                    }
                    // Copying and clearing under the lock means a resize that arrives during a
                    // draw sets the flag again and is handled on the next pass.
                    sizeChanged = mSizeChanged;
                    w = mWidth;
                    h = mHeight;
                    mSizeChanged = false;
                }
                if (needStart) {
                    needStart = false;
                    createEglSurface(false);
                    // A surface just created already matches the current window, so a pending
                    // resize needs no second rebuild.
                    sizeChanged = false;

                    if (!mInit) {

                        mInit = true;

                        File f=Fuse.this.getFilesDir();

                        // The files directory is passed with '/' appended. On failure EGL is torn
                        // down and the break reaches endEgl again, which skips whatever it has
                        // already released.
                        if (FuseOnCreate(getPackageCodePath(),f.getAbsolutePath()+'/',w,h) == false) {
                            Log.e(LOG_TAG,"FuseOnCreate failed, aborting");
                            endEgl();
                            finish();
                            break;
                        }
                    }

                }
                if (sizeChanged) {
                    createEglSurface(true);
                }

                if ( (w>0) && (h>0) ) {

                    // A return value of 2 ends the loop; any other value goes on to present the
                    // frame.
                    int ret = FuseOnDraw();

                    if (ret == 2) {
                        // FuseOnDraw asks us to quit
                        break;
                    }

                    // Present the drawn frame
                    mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

                    // A lost context ends the loop, which tears down EGL and finishes the
                    // activity.
                    if (mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                        Log.e(LOG_TAG, "Error Contextlost");
                        break;
                    }
                }
            }
            // Reached on a finish request, a quit from FuseOnDraw, a lost context or a failed
            // FuseOnCreate.
            endEgl();
            finish();
        }

        public void requestExitAndWait() {
            // don't call this from RenderThread thread or it
            // will deadlock
            synchronized (Fuse.this) {
                mFinishRequested = true;
                Fuse.this.notify();
            }
            try {
                // Blocks until run has returned; if interrupted, it restores the interrupt flag
                // and returns while the thread may still be running.
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * First asks for any config with a 16-bit depth buffer, then falls back to RGB565 with 16-bit
     * depth, and exits the process if neither matches. The surface is left null for
     * createEglSurface to fill.
     */
    void startEgl() {

        mEgl = (EGL10) EGLContext.getEGL();

        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        mEgl.eglInitialize(mEglDisplay, version);

         int[] configSpec = {
            EGL10.EGL_NATIVE_RENDERABLE, 0,
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_NONE };

        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1,num_config);
        if (num_config[0] == 0) {
            int[] rgb565Spec = {
              EGL10.EGL_RED_SIZE, 5,
              EGL10.EGL_GREEN_SIZE, 6,
              EGL10.EGL_BLUE_SIZE, 5,
              EGL10.EGL_ALPHA_SIZE, 0,
              EGL10.EGL_DEPTH_SIZE, 16,
              EGL10.EGL_STENCIL_SIZE, 0,
              EGL10.EGL_NONE };
            mEgl.eglChooseConfig(mEglDisplay, rgb565Spec, configs, 1,num_config);

            if (num_config[0] == 0) {
                Log.e(LOG_TAG, "eglChooseConfig failed");
                System.exit(1);
            }
        }
        mEglConfig = configs[0];

        mEglSurface = null;
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,EGL10.EGL_NO_CONTEXT, null);
    }

     /**
      * Must run on the render thread, because eglMakeCurrent binds the context to the calling
      * thread. Any old surface is unbound and destroyed before the new one is made from
      * mSurfaceHolder, and a failed bind exits the process.
      */
     void createEglSurface(boolean bInitialized) {

        EGL10 egl = mEgl;

        if (mEglSurface != null) {
            egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(mEglDisplay, mEglSurface);
        }

        mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig,mSurfaceHolder, null);

        if (!egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(LOG_TAG, "eglMakeCurrent failed: ctx="+mEglContext+"surf="+mEglSurface);
            System.exit(1);
        }
      }

    /**
     * Releases the surface, then the context, then the display, nulling each field so that a
     * repeated call skips it.
     */
    void endEgl() {
        if (mEglSurface != null) {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }

        if (mEglContext != null) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }

        if (mEglDisplay != null) {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
    }

    /**
     * Drops only the window surface and keeps the display and context, so a resume needs just
     * createEglSurface.
     */
    void pauseEgl() {
        if (mEglSurface != null) {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
               mEglSurface = null;
        }
    }

    protected class RenderSurface extends SurfaceView implements
              SurfaceHolder.Callback {

        public RenderSurface(Context context) {

            super(context);
            init();
        }

        private void init() {

             // Assigned before the thread starts below, so the render thread sees the holder.
             mSurfaceHolder = getHolder();
             mSurfaceHolder.addCallback(this);
             mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

            setFocusableInTouchMode(true);

            mThread = new RenderThread();
            // The thread creates its EGL context at once, then waits in needToWait until a surface
            // exists and both sizes are positive.
            mThread.start();

            m_audio = new FuseAudio();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Action 1 marks press and 0 marks release; every key is consumed, so the activity's
            // default key handling does not run.
            FuseOnInput(keyCode, 1);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            FuseOnInput(keyCode, 0);
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            mTouch.onTouchEvent(event);
            try {
                // Holds the UI thread for 35 ms after each touch event, which limits how often
                // touch events reach native code.
                Thread.sleep(35);
            } catch (InterruptedException e) {
            }
            return true;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
            synchronized (Fuse.this) {

                mWidth = width;
                mHeight = height;

                mSizeChanged = true;
                // FuseOnResize runs on the UI thread under the lock, before the render thread sees
                // mSizeChanged.
                FuseOnResize(mWidth,mHeight);
                Fuse.this.notify();
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // Set without the lock or a notify; the render thread notices it when next woken, for
            // example by surfaceChanged.
            mHasSurface = true;
        }

        /**
         * Returns once the render thread has let go of the EGL surface, so the window surface is not
         * torn down while EGL still draws into it.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (Fuse.this) {
                mHasSurface = false;
                Fuse.this.notifyAll();
                // Waits until the render thread drops its surface or has exited; the notifyAll in
                // run's finally covers the exit case.
                while (mEglSurface != null && mThread.isAlive()) {
                    try {
                        Fuse.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Blocks the UI thread until the render thread has released EGL and called finish.
            mThread.requestExitAndWait();
        }

        @Override
        protected void onMeasure(	int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The sizes are shared with the render thread, so they are written under its lock
            synchronized (Fuse.this) {
                // Get proposed sizes
                mWidth=getMeasuredWidth();
                mHeight=getMeasuredHeight();

                // Round both dimensions down to even values
                if ( (mWidth % 2 > 0) || (mHeight % 2 > 0)) {
                    mWidth -= mWidth % 2;
                    mHeight -= mHeight % 2;

                setMeasuredDimension(mWidth, mHeight);
           		}
            }
        }

    }

    // Native functions (for calling class methods)
    private static native boolean FuseOnCreate(String sCodePath, String sStorePath, int nWidth, int nHeight);
    /**
     * Called on the render thread with the context current; returning 2 ends the render loop.
     */
    private static native int FuseOnDraw();
    /**
     * These and FuseOnResize, FuseOnLeave, FuseOnInput and FuseOnEvent are called from the UI
     * thread, not the render thread.
     */
    private static native void FuseOnPause();
    private static native void FuseOnResume();
    private static native void FuseOnResize(int nWidth, int nHeight);
    private static native void FuseOnLeave();
    private static native void FuseOnInput(int keycode, int action);
    private static native void FuseOnEvent(int nEvent, int nParam1, int nParam2,int nParam3);
}
