/*
 * Runs a native speech-to-animation conversion for a JSON string off the main thread and reports
 * its boolean outcome on the main thread. The lazily created singleton queues each
 * generateAnimation request on a single-thread executor, so requests run one at a time in
 * submission order. The worker calls SDLActivity and posts the result through the static
 * main-looper handler.
 */
package com.jalvirel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.libsdl.app.SDLActivity;

public class TPAnimationGenerator {
    private static TPAnimationGenerator instance = null;
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Static and bound to the main looper, so each result callback runs on the UI thread whichever
     * worker produced it.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    private TPAnimationGenerator() {
    }

    public synchronized static TPAnimationGenerator getInstance() {
        if (instance == null) {
            instance = new TPAnimationGenerator();
        }
        return instance;
    }

    public void loadAssets(Context context) {
        SDLActivity.onCreate();
        SDLActivity.setAssertToNative();
    }

    private static class SyncRunnable implements Runnable {
        private String jsonStr;
        /**
         * Held weakly so a queued job does not keep the caller's callback alive; if it is
         * collected before the result arrives, the result is dropped.
         */
        private WeakReference<TPAnimationGeneratorCallBack> callBackRef;

        public SyncRunnable(String jsonStr, TPAnimationGeneratorCallBack callBack) {
            this.jsonStr = jsonStr;
            callBackRef = new WeakReference<>(callBack);
        }

        @Override
        public void run() {

            // Blocks this executor thread until the native call returns, which holds back any
            // later queued request.
            boolean result = SDLActivity.speechToAnimationNative(jsonStr);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TPAnimationGeneratorCallBack callBack = callBackRef.get();
                    if (callBack != null){
                        callBack.onResult(result);
                    }

                }
            });
        }
    }

    public void generateAnimation(String jsonStr, TPAnimationGeneratorCallBack callBack) {
        executorService.execute(new SyncRunnable(jsonStr, callBack));
    }

    public static abstract class TPAnimationGeneratorCallBack {
        public abstract void onResult(boolean success);
    }
}
