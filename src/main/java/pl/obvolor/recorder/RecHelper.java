package pl.obvolor.recorder;

import android.os.Looper;

/**
 * Checks shared by the recorder classes.
 */
class RecHelper {

    private RecHelper() { }

    /**
     * The recorder keeps its state without locks, so every step must run on the main thread; a
     * call from any other thread throws.
     */
    static void supposeUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("recorder called off the main thread: " + Thread.currentThread());
        }
    }
}
