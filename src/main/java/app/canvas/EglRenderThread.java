/*
 * Owns one HandlerThread with its own EGL display, context and 2x2 pbuffer surface, and runs
 * callers' tasks on it while they wait. ensureStarted starts the thread on first use and sets up
 * EGL there. It prefers an ES3 context shared with the parent, falling back to unshared and then
 * to ES2. A failed setup sets failed and stops the thread, so later starts return false. post
 * hands tasks to runOnGlThread, which blocks until they have run, and release tears EGL down on
 * the same thread before quitting it.
 */
package app.canvas;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public final class EglRenderThread {
    private static final String TAG = "MECanvas";
    private static final String GL_THREAD_NAME = "MECanvasExportGL";

    /**
     * Set together in ensureStarted and cleared together in stopThread, so handler is non-null
     * exactly while glThread is.
     */
    private HandlerThread glThread;
    private Handler handler;

    /**
     * These EGL fields are written only on the GL thread, through initEgl and releaseEgl.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig config;
    private boolean sharedContext;
    private final EGLContext parentContext;

    /**
     * Both flags only ever go from false to true: failed after setup fails, released on release.
     */
    private volatile boolean failed;
    private volatile boolean released;

    public EglRenderThread(EGLContext parent) {
        // A null parent is stored as EGL_NO_CONTEXT, which createContext reads as "do not share".
        parentContext = (parent == null) ? EGL14.EGL_NO_CONTEXT : parent;
    }

    private EGLConfig chooseConfig(int version) {
        int[] attrs = new int[]{
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        // Asks for at most one config. A failed call or zero matches gives null, and createContext
        // then returns false.
        if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, num, 0)) return null;
        if (num[0] == 0) return null;
        return configs[0];
    }

    private boolean createContext(int version) {
        EGLConfig cfg = chooseConfig(version);
        if (cfg == null) return false;
        int[] ctxAttrs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};

        EGLContext ctx = EGL14.EGL_NO_CONTEXT;
        if (parentContext != EGL14.EGL_NO_CONTEXT) {
            ctx = EGL14.eglCreateContext(display, cfg, parentContext, ctxAttrs, 0);
            // The error is read right after the shared attempt, so a context returned together
            // with an error is also dropped for the unshared path.
            int eglErr = EGL14.eglGetError();
            if (ctx == EGL14.EGL_NO_CONTEXT || eglErr != EGL14.EGL_SUCCESS) {
                Log.w(TAG, "render.export.egl.share.failed err=" + eglErr + " — falling back to non-shared");
                ctx = EGL14.EGL_NO_CONTEXT;
            } else {
                sharedContext = true;
            }
        }
        // Reached when there is no parent or sharing failed. sharedContext is reset because it
        // feeds the init log.
        if (ctx == EGL14.EGL_NO_CONTEXT) {
            ctx = EGL14.eglCreateContext(display, cfg, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            if (ctx == EGL14.EGL_NO_CONTEXT) return false;
            sharedContext = false;
        }
        config = cfg;
        context = ctx;
        return true;
    }

    private boolean initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            Log.e(TAG, "render.export.egl.init.fail reason=no_display");
            return false;
        }
        int[] versions = new int[2];
        // eglInitialize writes the major version into versions[0] and the minor into versions[1];
        // neither is read afterwards.
        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            Log.e(TAG, "render.export.egl.init.fail reason=eglInitialize");
            display = EGL14.EGL_NO_DISPLAY;
            return false;
        }
        // The short-circuit && tries version 2 only when the version 3 attempt fails.
        if (!createContext(3) && !createContext(2)) {
            Log.e(TAG, "render.export.egl.init.fail reason=create_context");
            return false;
        }
        int[] surfaceAttrs = new int[]{
                EGL14.EGL_WIDTH, 2,
                EGL14.EGL_HEIGHT, 2,
                EGL14.EGL_NONE
        };
        // The pbuffer gives eglMakeCurrent a surface, so the context stays current on the GL
        // thread for every later task.
        surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttrs, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            Log.e(TAG, "render.export.egl.init.fail reason=pbuffer");
            return false;
        }
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Log.e(TAG, "render.export.egl.init.fail reason=makeCurrent err=" + EGL14.eglGetError());
            return false;
        }
        Log.i(TAG, "render.export.egl.init.ok shared=" + sharedContext
                + " parent=" + (parentContext == EGL14.EGL_NO_CONTEXT ? "none" : "preview"));
        return true;
    }

    private void initOnThread(boolean[] out) {
        out[0] = initEgl();
    }

    /**
     * The finally block sets done and wakes the waiter even when the task throws, so runOnGlThread
     * does not wait forever.
     */
    private static void runAndSignal(Runnable task, Object lock, boolean[] done) {
        try {
            task.run();
        } finally {
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        }
    }

    private void releaseEgl() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
        config = null;
    }

    // Runs the task on the GL thread and blocks until it has finished, unless the thread has stopped.
    private void runOnGlThread(Runnable task) {
        // Running inline here is required: posting and then waiting on the GL thread would block
        // the only looper that could run the task.
        if (Thread.currentThread() == glThread) {
            task.run();
            return;
        }
        Object lock = new Object();
        boolean[] done = new boolean[1];
        // Handler is read and posted to under the monitor that guards stopThread's callers. A null
        // handler or a refused post returns at once without running the task.
        synchronized (this) {
            if (handler == null || !handler.post(() -> runAndSignal(task, lock, done))) return;
        }
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private void stopThread() {
        if (glThread == null) return;
        // quit discards queued messages, so tasks posted but not yet started do not run.
        glThread.quit();
        glThread = null;
        handler = null;
    }

    /**
     * Synchronized so that concurrent callers start only one thread. getLooper blocks until the
     * new thread's looper exists, so the Handler can be built right after start.
     */
    public synchronized boolean ensureStarted() {
        if (released) return false;
        if (failed) return false;
        if (glThread != null) return true;
        glThread = new HandlerThread(GL_THREAD_NAME);
        glThread.start();
        handler = new Handler(glThread.getLooper());
        boolean[] ok = new boolean[1];
        // Re-enters the monitor already held, which Java allows, and waits for initEgl to finish
        // on the new thread.
        runOnGlThread(() -> initOnThread(ok));
        if (!ok[0]) {
            failed = true;
            stopThread();
            return false;
        }
        return true;
    }

    public boolean isReleased() {
        return released;
    }

    public synchronized void release() {
        if (released) return;
        // released is set before teardown so that post turns away new tasks from here on.
        released = true;
        if (handler != null) {
            try {
                // EGL objects are destroyed on the GL thread, where the context is current.
                runOnGlThread(this::releaseEgl);
            } catch (Throwable t) {
                Log.w(TAG, "render.export.host.release.fail", t);
            }
        }
        stopThread();
    }

    public boolean post(Runnable task) {
        // Returns false without running anything when released, not started, or given a null task.
        if (released || handler == null || task == null) return false;
        runOnGlThread(task);
        return true;
    }
}
