package com.jalvirel.sdk;

import static com.telrotix.renxiao.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.jalvirel.sdk.model.SpeechAnimationTTSModel;
import com.jalvirel.sdk.model.SpeechAnimationTTSWordModel;
import com.jalvirel.sdk.model.TpModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TPEngineSDKTest {

    /** Notes each callback, and whether it came on the main thread. */
    private static class Events implements TpListener {
        final List<String> events = new ArrayList<>();

        private void add(String event) {
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }

        @Override
        public void onAnimationStart(TPEngineSDK engine) {
            add("start");
        }

        @Override
        public void onAnimationFinish(TPEngineSDK engine) {
            add("finish");
        }

        @Override
        public void onLaunchFinish(TPEngineSDK engine) {
            add("launch");
        }
    }

    private static SDLActivity engineSide(TPEngineSDK engine) throws Exception {
        Field field = TPEngineSDK.class.getDeclaredField("sdlActivity");
        field.setAccessible(true);
        return (SDLActivity) field.get(engine);
    }

    private static void launch(TPEngineSDK engine, int width, int height) throws Exception {
        engine.createOrUpdateEngine(width, height);
        await(() -> !TPEngineSDK.isHasInstanceLaunch);
    }

    @Test
    public void launchWaitsForThePendingOneAndKeepsTheRatioUnder1500() throws Exception {
        TPEngineSDK first = new TPEngineSDK("licence");
        TPEngineSDK second = new TPEngineSDK(RuntimeEnvironment.getApplication(), "licence");
        Events events = new Events();
        second.setTpListener(events);
        TPEngineSDK.isHasInstanceLaunch = true;  // the first engine's launch is under way
        Thread launching = new Thread(() -> second.createOrUpdateEngine(3000, 1000));
        launching.start();
        launching.join(300);
        assertTrue(launching.isAlive());
        assertEquals(0, engineSide(second).width);

        // the first engine's off-main launch callback frees the gate and reaches no user listener
        Thread firstLaunched = new Thread(() -> TPEngineSDK.tpListenerProxy.onLaunchFinish(first));
        firstLaunched.start();
        launching.join(5000);
        assertFalse(launching.isAlive());
        assertEquals(1500, engineSide(second).width);
        assertEquals(500, engineSide(second).height);
        await(() -> events.events.contains("launch@main"));
        assertEquals(List.of("launch@main"), events.events);
        assertFalse(engineSide(first).paused);
        first.closeAndReleaseEngine();
        second.closeAndReleaseEngine();
    }

    @Test
    public void playedModelDrivesCallbacksAndNodeValues() throws Exception {
        TPEngineSDK engine = new TPEngineSDK("licence");
        launch(engine, 720, 1280);
        assertEquals(720, engineSide(engine).width);
        assertTrue(engine.getTextureLockEngineAndRender(1 / 30f) > 0);
        engine.releaseTextureUnlockEngine();
        assertNull(engine.getNodeRotation());
        assertNull(engine.getNodeScale());
        assertNull(engine.getNodePosition(TPEngineSDK.NODE_ID_NOSE));

        Events replaced = new Events();
        Events current = new Events();
        engine.setTpListener(replaced);
        engine.setTpListener(current);
        TpModel model = new TpModel();
        model.setNodeQuat0(0.5f);
        model.setNodeScaleY(2f);
        model.setNodeTransX(30f);
        model.setNodeTransY(40f);
        engine.playTpModel(new Gson().toJson(model));
        engine.playTpModel(new Gson().toJson(model));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start@main", "finish@main", "start@main"), current.events);
        assertTrue(replaced.events.isEmpty());
        assertEquals(0.5f, engine.getNodeRotation().x, 0);
        assertEquals(2f, engine.getNodeScale().y, 0);
        assertEquals(30, engine.getNodePosition(TPEngineSDK.NODE_ID_NOSE).x);
        assertEquals(40, engine.getNodePosition(TPEngineSDK.NODE_ID_NOSE).y);
        engine.closeAndReleaseEngine();
    }

    @Test
    public void closingAnEnginePausesAndResumesOnlyTheOthers() throws Exception {
        TPEngineSDK closing = new TPEngineSDK("licence");
        TPEngineSDK other = new TPEngineSDK("licence");
        launch(closing, 100, 100);
        closing.pauseEngine();
        other.pauseEngine();
        closing.closeAndReleaseEngine();
        assertTrue(engineSide(closing).paused);
        assertFalse(engineSide(other).paused);
        assertEquals(0, closing.getTextureLockEngine());
        other.closeAndReleaseEngine();
    }

    @Test
    public void generatedAnimationsReportOnTheMainThreadInOrder() throws Exception {
        TPAnimationGenerator generator = TPAnimationGenerator.getInstance();
        generator.loadAssets(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        List<TPAnimationGenerator.TPAnimationGeneratorCallBack> callBacks = new ArrayList<>();
        SpeechAnimationTTSModel request = new SpeechAnimationTTSModel();
        request.setSaveHumanMouthFilePath("/sdcard/mouth.anim");
        request.setWords(new ArrayList<>(List.of(new SpeechAnimationTTSWordModel())));
        for (String json : new String[]{new Gson().toJson(request), "{}", new Gson().toJson(request)}) {
            TPAnimationGenerator.TPAnimationGeneratorCallBack callBack = new TPAnimationGenerator.TPAnimationGeneratorCallBack() {
                @Override
                public void onResult(boolean success) {
                    results.add(success + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
                }
            };
            callBacks.add(callBack);
            generator.generateAnimation(json, callBack);
        }
        await(() -> results.size() == callBacks.size());
        assertEquals(List.of("true@main", "false@main", "true@main"), results);
    }
}
