/*
 * Stand-in for the 3D engine's native side (org.libsdl.app.SDLActivity and its native library),
 * which can't be had here. It renders nothing: it lets com.jalvirel.sdk's own code run, answering
 * from what it is given. The licence key is only kept; it is never checked or granted.
 */
package org.libsdl.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvirel.sdk.TPEngineSDK;
import com.jalvirel.sdk.TpListener;
import com.jalvirel.sdk.model.SpeechAnimationTTSModel;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class SDLActivity {
    private static final AtomicInteger nextInstanceID = new AtomicInteger(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final int instanceID = nextInstanceID.getAndIncrement();
    private final TPEngineSDK engine;
    private final String licenseKey;
    private final ReentrantLock textureLock = new ReentrantLock();
    private TpListener tpListener;
    private volatile boolean launched;
    public JsonObject playingModel;
    public boolean paused;
    public int mode;
    public long openGLHandle;
    public float cameraScale;
    public float cameraTransformY;
    public int width;
    public int height;

    public SDLActivity(TPEngineSDK engine, String licenseKey) {
        this.engine = engine;
        this.licenseKey = licenseKey;
    }

    /** Loads the native library on a device; there is none to load here. */
    public static void onCreate() {
    }

    /** Hands the engine's assets to the native side on a device; there is none here. */
    public static void setAssertToNative() {
    }

    /** Accepts a SpeechAnimationTTSModel request that names its save path and its words. */
    public static boolean speechToAnimationNative(String json) {
        try {
            SpeechAnimationTTSModel model = new Gson().fromJson(json, SpeechAnimationTTSModel.class);
            return model != null && model.getSaveHumanMouthFilePath() != null
                    && !model.getSaveHumanMouthFilePath().isEmpty()
                    && model.getWords() != null && !model.getWords().isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void setTpListener(TpListener tpListener) {
        this.tpListener = tpListener;
    }

    public void restoreCurrentOpenGL(long handle) {
        openGLHandle = handle;
    }

    /** Launches: onLaunchFinish once from the engine's own thread, then once on the main thread. */
    public void onSurfaceTextureAvailable(int width, int height) {
        this.width = width;
        this.height = height;
        new Thread(new Runnable() {
            @Override
            public void run() {
                launched = true;
                tpListener.onLaunchFinish(engine);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tpListener.onLaunchFinish(engine);
                    }
                });
            }
        }, "SDLThread-" + instanceID).start();
    }

    public void onDestroy() {
        launched = false;
        playingModel = null;
    }

    public void sendPauseEvent() {
        paused = true;
    }

    public void sendResumeEvent() {
        paused = false;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCameraScaleAndTransformY(float scale, float transformY) {
        cameraScale = scale;
        cameraTransformY = transformY;
    }

    /** Starts the model; the one it replaces, if any, finishes. Callbacks come on the main thread. */
    public void playTpModel(String json) {
        final boolean replaced = playingModel != null;
        playingModel = JsonParser.parseString(json).getAsJsonObject();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (replaced) {
                    tpListener.onAnimationFinish(engine);
                }
                tpListener.onAnimationStart(engine);
            }
        });
    }

    /** The engine's texture (its id) once launched, locked until releaseTextureUnlockEngine; 0 before. */
    public int getTextureLockEngine(int id) {
        if (!launched) {
            return 0;
        }
        textureLock.lock();
        return id;
    }

    public int getTextureLockEngineAndRender(int id, float deltaTime) {
        return getTextureLockEngine(id);
    }

    public void releaseTextureUnlockEngine(int id) {
        if (textureLock.isHeldByCurrentThread()) {
            textureLock.unlock();
        }
    }

    public float[] getRotation(int id) {
        return playingModel == null ? null : new float[]{
                value("NodeQuat0"), value("NodeQuat1"), value("NodeQuat2")};
    }

    public float[] getNodeScale(int id) {
        return playingModel == null ? null : new float[]{
                value("NodeScaleX"), value("NodeScaleY"), value("NodeScaleZ")};
    }

    public int[] getNodePosition(int id, int nodeId) {
        return playingModel == null ? null : new int[]{
                (int) value("NodeTransX"), (int) value("NodeTransY")};
    }

    private float value(String key) {
        return playingModel.has(key) ? playingModel.get(key).getAsFloat() : 0;
    }

    /** Reports whether the resource at path exists. */
    public void preBuildResource(String path, TPEngineSDK.onPreBuildCallBack callBack) {
        boolean exists = path != null && new File(path).exists();
        callBack.onResult(exists, exists ? "resource ready: " + path : "resource not found: " + path);
    }
}
