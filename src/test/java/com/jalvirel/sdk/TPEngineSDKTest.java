/*
 * Robolectric tests for TPEngineSDK and TPAnimationGenerator. They cover launch gating and sizing,
 * playback callbacks and node values, pause state when one engine closes, and the order of
 * generated-animation results. Helpers record each listener callback with the thread it arrived
 * on, and read the engine's private sdlActivity field by reflection. Another helper launches an
 * engine and waits until the static launch flag clears.
 */
package com.jalvirel.sdk;

import static com.telrotix.renxiao.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.jalvirel.sdk.model.SpeechAnimationTTSModel;
import com.jalvirel.sdk.model.SpeechAnimationTTSWordModel;
import com.jalvirel.sdk.model.TpModel;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TPEngineSDKTest {

    private static String thread() {
        return Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other";
    }

    /** A listener that notes each callback and the thread it came on. */
    private static TpListener recorder(List<String> events) {
        // A dynamic proxy implements every TpListener method the same way by adding the method
        // name and thread tag; the ternary only makes the lambda return null whatever add returns.
        return (TpListener) Proxy.newProxyInstance(TpListener.class.getClassLoader(), new Class<?>[]{TpListener.class},
                (proxy, method, args) -> events.add(method.getName() + thread()) ? null : null);
    }

    private static SDLActivity engineSide(TPEngineSDK engine) throws Exception {
        // Reads the private sdlActivity field so the tests can check width, height and paused
        // directly.
        Field field = TPEngineSDK.class.getDeclaredField("sdlActivity");
        field.setAccessible(true);
        return (SDLActivity) field.get(engine);
    }

    private static void launch(TPEngineSDK engine, int width, int height) throws Exception {
        engine.createOrUpdateEngine(width, height);
        // Waits, while running the main looper, until isHasInstanceLaunch is false again.
        await(() -> !TPEngineSDK.isHasInstanceLaunch);
    }

    @Test
    public void launchWaitsForThePendingOneAndKeepsTheRatioUnder1500() throws Exception {
        TPEngineSDK first = new TPEngineSDK("licence");
        TPEngineSDK second = new TPEngineSDK(RuntimeEnvironment.getApplication(), "licence");
        List<String> events = new ArrayList<>();
        second.setTpListener(recorder(events));
        TPEngineSDK.isHasInstanceLaunch = true;  // the first engine's launch is under way
        // The launch runs on its own thread so the test can see it block while the gate is held.
        Thread launching = new Thread(() -> second.createOrUpdateEngine(3000, 1000));
        launching.start();
        launching.join(300);
        // After 300 ms the launch is still blocked, and no size has reached the engine side yet.
        assertTrue(launching.isAlive());
        assertEquals(0, engineSide(second).width);

        // the first engine's off-main launch callback frees the gate and reaches no user listener
        Thread firstLaunched = new Thread(() -> TPEngineSDK.tpListenerProxy.onLaunchFinish(first));
        firstLaunched.start();
        launching.join(5000);
        assertFalse(launching.isAlive());
        // The 3000x1000 request is expected to come out as 1500x500, with the width at 1500 and
        // the 3:1 ratio kept.
        assertEquals(1500, engineSide(second).width);
        assertEquals(500, engineSide(second).height);
        await(() -> !events.isEmpty());
        // Only the second engine's listener hears the launch, exactly once and on the main thread,
        // even though the launch ran on another thread.
        assertEquals(List.of("onLaunchFinish@main"), events);
        // The first engine is expected to stay unpaused.
        assertFalse(engineSide(first).paused);
        first.closeAndReleaseEngine();
        second.closeAndReleaseEngine();
    }

    @Test
    public void playedModelDrivesCallbacksAndNodeValues() throws Exception {
        TPEngineSDK engine = new TPEngineSDK("licence");
        launch(engine, 720, 1280);
        assertEquals(720, engineSide(engine).width);
        // Rendering with a 1/30 s step is expected to return a positive value while the engine is
        // locked.
        assertTrue(engine.getTextureLockEngineAndRender(1 / 30f) > 0);
        engine.releaseTextureUnlockEngine();

        List<String> replaced = new ArrayList<>();
        List<String> current = new ArrayList<>();
        // Setting a second listener replaces the first, so the replaced recorder must hear
        // nothing.
        engine.setTpListener(recorder(replaced));
        engine.setTpListener(recorder(current));
        TpModel model = new TpModel();
        model.setNodeQuat0(0.5f);
        model.setNodeScaleY(2f);
        model.setNodeTransX(30f);
        model.setNodeTransY(40f);
        engine.playTpModel(new Gson().toJson(model));
        // Playing a second model while the first is running is expected to finish the first, which
        // gives the start, finish, start sequence.
        engine.playTpModel(new Gson().toJson(model));
        // Idling the main looper delivers the callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAnimationStart@main", "onAnimationFinish@main", "onAnimationStart@main"), current);
        assertTrue(replaced.isEmpty());
        // Node values mirror the model; for example, TransX 30 reads back as nose position x 30.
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
        // Both engines are paused, then closing one is expected to leave that engine paused and
        // resume only the other.
        closing.pauseEngine();
        other.pauseEngine();
        closing.closeAndReleaseEngine();
        assertTrue(engineSide(closing).paused);
        assertFalse(engineSide(other).paused);
        // After release, the closed engine returns 0 from getTextureLockEngine.
        assertEquals(0, closing.getTextureLockEngine());
        other.closeAndReleaseEngine();
    }

    @Test
    public void generatedAnimationsReportOnTheMainThreadInOrder() throws Exception {
        TPAnimationGenerator generator = TPAnimationGenerator.getInstance();
        // Assets are loaded before any animation is generated.
        generator.loadAssets(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        List<TPAnimationGenerator.TPAnimationGeneratorCallBack> callBacks = new ArrayList<>();
        SpeechAnimationTTSModel request = new SpeechAnimationTTSModel();
        // A valid request has a save path and one word, while the middle request "{}" has neither.
        request.setSaveHumanMouthFilePath("/sdcard/mouth.anim");
        request.setWords(new ArrayList<>(List.of(new SpeechAnimationTTSWordModel())));
        for (String json : new String[]{new Gson().toJson(request), "{}", new Gson().toJson(request)}) {
            TPAnimationGenerator.TPAnimationGeneratorCallBack callBack = new TPAnimationGenerator.TPAnimationGeneratorCallBack() {
                @Override
                public void onResult(boolean success) {
                    results.add(success + thread());
                }
            };
            callBacks.add(callBack);
            generator.generateAnimation(json, callBack);
        }
        // Waits until each of the three callbacks has fired.
        await(() -> results.size() == callBacks.size());
        // Results must arrive on the main thread in submission order, with the failure in second
        // place.
        assertEquals(List.of("true@main", "false@main", "true@main"), results);
    }
}
