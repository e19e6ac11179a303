package com.jalvirel.sdk;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.libsdl.app.SDLActivity;

public class TPEngineSDK {

    /**
     * Node ids accepted by getNodePosition.
     */
    public static final int NODE_ID_LEFT_EYE = 2050;
    public static final int NODE_ID_RIGHT_EYE = 3081;
    public static final int NODE_ID_MOUSE = 1132;
    public static final int NODE_ID_NOSE = 1116;

    /**
     * Values for setRenderMode; the texture-lock methods below are documented for the manual mode.
     */
    public static final int AutoRenderMode = 0;
    public static final int ManualRenderMode = 1;


    private SDLActivity sdlActivity;

    //this is all for create/hidden engine
    static Set<TPEngineSDK> allTpEngineSet = new CopyOnWriteArraySet<>();
    /**
     * Guards isHasInstanceLaunch; the condition wakes one engine waiting in createOrUpdateEngine
     * when a launch completes.
     */
    static Lock tpEngineLaunchLock = new ReentrantLock();
    static Condition tpEngineLaunchCondition = tpEngineLaunchLock.newCondition();
    static volatile boolean isHasInstanceLaunch = false;
    /**
     * One listener per engine, keyed weakly by the engine; a later setTpListener call replaces the
     * earlier listener.
     */
    static WeakHashMap<TPEngineSDK, TpListener> tpListenerWeakHashMap = new WeakHashMap<>();
    /**
     * A single proxy is given to every SDLActivity and routes each event to the listener
     * registered for the engine that raised it.
     */
    static TpListener tpListenerProxy = new TpListener() {
        @Override
        public void onAnimationStart(TPEngineSDK tpEngineSDK) {
            TpListener tpListener = tpListenerWeakHashMap.get(tpEngineSDK);
            if (tpListener != null){
                tpListener.onAnimationStart(tpEngineSDK);
            }
        }

        @Override
        public void onAnimationFinish(TPEngineSDK tpEngineSDK) {
            TpListener tpListener = tpListenerWeakHashMap.get(tpEngineSDK);
            if (tpListener != null){
                tpListener.onAnimationFinish(tpEngineSDK);
            }
        }

        @Override
        public void onLaunchFinish(TPEngineSDK tpEngineSDK) {
            // On the main thread this is a user-facing event and is only forwarded. Any other
            // thread marks launch completion: all engines are resumed and, if a launch was
            // pending, the flag is cleared and one waiter is signalled.
            if (Looper.getMainLooper() == Looper.myLooper()){
                TpListener tpListener = tpListenerWeakHashMap.get(tpEngineSDK);
                if (tpListener != null){
                    tpListener.onLaunchFinish(tpEngineSDK);
                }
            }else{
                Log.e("TPEngineSDK", "启动成功  通知回调");
                tpEngineSDK.resumeAllEngine();
                if (isHasInstanceLaunch){
                    tpEngineLaunchLock.lock();
                    isHasInstanceLaunch = false;
                    tpEngineLaunchCondition.signal();
                    tpEngineLaunchLock.unlock();
                }

            }
        }

    };

    /**
     * Each constructor registers the engine in allTpEngineSet, so later pause and resume sweeps
     * include it.
     */
    public TPEngineSDK(Context context, String licenseKey) {
        sdlActivity = new SDLActivity(this, licenseKey);
        sdlActivity.setTpListener(tpListenerProxy);
        SDLActivity.onCreate();
        allTpEngineSet.add(this);
    }

    public TPEngineSDK(String licenseKey) {
        sdlActivity = new SDLActivity(this, licenseKey);
        sdlActivity.setTpListener(tpListenerProxy);
        SDLActivity.onCreate();
        allTpEngineSet.add(this);
    }

    /**
     * Pauses every engine, then waits until no other launch is marked pending before marking its
     * own. If the wait is interrupted, the stack trace is printed and creation goes ahead without
     * setting the flag.
     */
    public void createOrUpdateEngine(int width, int height) {
        pauseAllEngine();
        tpEngineLaunchLock.lock();
        try {
            while (isHasInstanceLaunch){
                tpEngineLaunchCondition.await();
            }
            isHasInstanceLaunch = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            tpEngineLaunchLock.unlock();
        }

        // Must run on a thread whose EGL context is current, because the implementation hands that
        // context's handle to the native side.
        createOrUpdateEngineImpl(width, height);
        sendResumeEvent();
    }

    private void createOrUpdateEngineImpl(int width, int height) {
        // Caps the size before it reaches the native surface; see restrictWidthAndHeight.
        int[] sizeAfterRestrict = restrictWidthAndHeight(width, height);
        width = sizeAfterRestrict[0];
        height = sizeAfterRestrict[1];

        // getNativeHandle returns a long on API 21 and later; older releases only offer the int
        // getHandle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sdlActivity.restoreCurrentOpenGL(EGL14.eglGetCurrentContext().getNativeHandle());
        } else {
            sdlActivity.restoreCurrentOpenGL(EGL14.eglGetCurrentContext().getHandle());
        }
        sdlActivity.onSurfaceTextureAvailable(width, height);


    }

    /**
     * Removed from the set first so the pause and resume sweeps skip this engine; the remaining
     * engines stay paused while it is destroyed.
     */
    public void closeAndReleaseEngine() {
        allTpEngineSet.remove(this);
        pauseAllEngine();
        sdlActivity.onDestroy();
        resumeAllEngine();
    }

    private void resumeAllEngine(){
        for (TPEngineSDK tpEngineSDK : allTpEngineSet) {
            tpEngineSDK.sendResumeEvent();
        }
    }

    private void pauseAllEngine() {
        for (TPEngineSDK tpEngineSDK : allTpEngineSet) {
            tpEngineSDK.sendPauseEvent();
        }
    }

    private void sendPauseEvent() {
        sdlActivity.sendPauseEvent();
    }

    private void sendResumeEvent() {
        sdlActivity.sendResumeEvent();
    }

    /**
     * 手动render模式使用
     * 返回textureId，textureId会被锁住，直到调用releaseTextureUnlockEngine()
     *
     * @return textureId
     */
    public int getTextureLockEngine() {
        // Calls are scoped by this engine's instanceID, so each engine locks only its own texture.
        return sdlActivity.getTextureLockEngine(sdlActivity.instanceID);
    }

    /**
     * 手动render模式使用
     * 按deltaTime渲染后返回textureId，textureId会被锁住，直到调用releaseTextureUnlockEngine()
     *
     * @return textureId
     */
    public int getTextureLockEngineAndRender(float deltaTime) {
        return sdlActivity.getTextureLockEngineAndRender(sdlActivity.instanceID, deltaTime);
    }

    /**
     * 释放在getTextureLockEngine得到的texture
     */
    public void releaseTextureUnlockEngine() {
        sdlActivity.releaseTextureUnlockEngine(sdlActivity.instanceID);
    }


    public static class HS_Vector {
        public HS_Vector(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float x;
        public float y;
        public float z;
    }

    public static class HS_Point extends Point {
        public HS_Point(int x, int y) {
            super(x, y);
        }
    }

    public HS_Vector getNodeRotation() {
        float[] realRot = sdlActivity.getRotation(sdlActivity.instanceID);
        // Null when the native side returns no rotation; otherwise the three array elements map to
        // x, y and z in order.
        return realRot == null ? null : new HS_Vector(realRot[0], realRot[1], realRot[2]);
    }


    /**
     * 取不到缩放时返回空
     */
    public HS_Vector getNodeScale() {
        float[] realScale = sdlActivity.getNodeScale(sdlActivity.instanceID);
        return realScale == null ? null : new HS_Vector(realScale[0], realScale[1], realScale[2]);
    }

    public HS_Point getNodePosition(int nodeId) {
        // Null when the node's position is unavailable; otherwise the first two elements become x
        // and y.
        int[] realPosition = sdlActivity.getNodePosition(sdlActivity.instanceID, nodeId);
        return realPosition == null ? null : new HS_Point(realPosition[0], realPosition[1]);
    }

    public void setTpListener(TpListener tpListener) {
        tpListenerWeakHashMap.put(this, tpListener);
    }


    public void playTpModel(String tpModelJson) {
        sdlActivity.playTpModel(tpModelJson);
    }

    public void pauseEngine() {
        sdlActivity.sendPauseEvent();
    }

    public void resumeEngine() {
        sdlActivity.sendResumeEvent();
    }

    public void setRenderMode(int renderMode) {
        sdlActivity.setMode(renderMode);
    }

    public abstract static class onPreBuildCallBack {
        public abstract boolean onResult(boolean success, String message);
    }

    public void preBuildResource(String path, onPreBuildCallBack impl) {
        sdlActivity.preBuildResource(path, impl);
    }

    public void setCameraScaleAndTransformY(float scale, float transformY) {
        sdlActivity.setCameraScaleAndTransformY(scale, transformY);
    }


    /**
     * 限制长宽不超过1500，但是宽高比还是维持
     */
    private int[] restrictWidthAndHeight(int widthParam, int heightParam) {
        // Scales by the larger side only when either exceeds 1500, keeping the aspect ratio.
        // Example: 3000x2000 gives scales 2 and 1.33, so width becomes 1500 and height 2000/2 =
        // 1000. Equal scales take the else branch; the cast truncates fractions, and sizes within
        // 1500 pass unchanged.
        int uiw = widthParam;
        int uih = heightParam;
        float maxSide = 1500;
        float widthScale = uiw / maxSide;
        float heightScale = uih / maxSide;
        if (widthScale >1 || heightScale > 1){
            if (widthScale > heightScale){
                uiw = 1500;
                uih = (int) (uih / widthScale);
            }else{
                uih = 1500;
                uiw = (int) (uiw / heightScale);
            }
        }
        return new int[]{uiw,uih};
    }

}
