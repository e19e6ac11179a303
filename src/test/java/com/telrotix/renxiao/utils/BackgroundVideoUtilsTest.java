package com.telrotix.renxiao.utils;

import static com.telrotix.renxiao.TestSupport.await;
import static com.telrotix.renxiao.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Surface;

import com.google.gson.JsonObject;
import com.jalvirel.sdk.TPEngineSDK;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.TestSupport;
import com.telrotix.renxiao.model.FaceNetworkModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundVideoUtilsTest.SurfaceEncoder.class, BackgroundVideoUtilsTest.EncoderSurfaceEGL.class})
public class BackgroundVideoUtilsTest {
    private static final String FACE = "http://face.memorial-site.example";

    /** The host's part a device has: the encoder's input Surface and its end of stream. */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        static volatile MediaCodec current;
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            current = codec;
            return null;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** A swap on the encoder's Surface hands the frame to the encoder; the first one notes the engine. */
    @Implements(EGL14.class)
    public static class EncoderSurfaceEGL extends ShadowEGL14 {
        static volatile int frames;
        static volatile int[] engineSize;
        static volatile JsonObject played;

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            if (frames++ == 0) {
                SDLActivity engine = recordingEngine();
                engineSize = new int[]{engine.width, engine.height};
                played = engine.playingModel;
            }
            MediaCodec codec = SurfaceEncoder.current;
            int index = codec.dequeueInputBuffer(-1);
            codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1, 9});
            codec.queueInputBuffer(index, 0, 5, 0, 0);
            return true;
        }
    }

    private static SDLActivity recordingEngine() {
        try {
            Field engines = TPEngineSDK.class.getDeclaredField("allTpEngineSet");
            Field sdl = TPEngineSDK.class.getDeclaredField("sdlActivity");
            engines.setAccessible(true);
            sdl.setAccessible(true);
            for (Object engine : (Collection<?>) engines.get(null)) {
                SDLActivity candidate = (SDLActivity) sdl.get(engine);
                if (candidate.mode == TPEngineSDK.ManualRenderMode) {
                    return candidate;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Rule
    public MockWebServer server = new MockWebServer();
    private Map<String, MockResponse> answers;

    @Before
    public void serve() {
        answers = TestSupport.serveApp(server);
        answers.put("/service/v1/face/tp_recon", TestSupport.body("{\"err_code\":0,\"ret\":{\"texture\":\"" + FACE
                + "/res/face.png\",\"obj\":\"" + FACE + "/res/face.obj\"}}"));
        answers.put("/res/face.png", TestSupport.body("texture"));
        answers.put("/res/face.obj", TestSupport.body("v 0 0 0"));
        EncoderSurfaceEGL.frames = 0;
        EncoderSurfaceEGL.played = null;
    }

    /** Records what the listener hears; results must come on the main thread. */
    private static class Listener extends BackgroundVideoUtils.ResultListner {
        final File dir;
        final List<Boolean> results = new ArrayList<>();
        FaceNetworkModel model;

        Listener(File dir) {
            this.dir = dir;
        }

        @Override
        public void faceNetworkModelGenerate(FaceNetworkModel model) {
            this.model = model;
        }

        @Override
        public String generateToken() {
            return "abc123";
        }

        @Override
        public String resourceSavePath() {
            return new File(dir, "face").getPath();
        }

        @Override
        public String videoSavePath() {
            return new File(dir, "face.mp4").getPath();
        }

        @Override
        public void onResult(String imagePath, boolean success) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(success);
        }
    }

    private static File photo(File dir, int width, int height) throws Exception {
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** FileDownloader starts its service in the app's process; the host runs it when asked. */
    private static boolean runDownloadService() {
        Intent start = shadowOf((Application) FileDownloadHelper.getAppContext().getApplicationContext()).getNextStartedService();
        if (start != null) {
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, start).create().startCommand(0, 1);
        }
        return false;
    }

    private Listener generate(File photo) throws Exception {
        Listener listener = new Listener(RuntimeEnvironment.getApplication().getFilesDir());
        new BackgroundVideoUtils().generateVideoInBackground(photo.getPath(), null, null, listener);
        await(() -> runDownloadService() || !listener.results.isEmpty());
        return listener;
    }

    @Test
    public void photoBecomesAnAnimatedVideo() throws Exception {
        File photo = photo(RuntimeEnvironment.getApplication().getCacheDir(), 100, 50);
        Listener listener = generate(photo);
        assertEquals(List.of(true), listener.results);

        RecordedRequest recon = server.takeRequest();
        assertEquals(FACE + "/service/v1/face/tp_recon", url(recon).toString());
        assertEquals("abc123", recon.getHeader("Authorization"));
        assertTrue(recon.getBody().readUtf8().contains("name=\"photo\"; filename=\"photo.png\""));
        File faceDir = new File(listener.resourceSavePath());
        assertEquals(new File(faceDir, "face.obj").getPath(), listener.model.getObjPath());
        assertEquals(new File(faceDir, "face.png").getPath(), listener.model.getTexturePath());
        assertEquals("v 0 0 0", new String(Files.readAllBytes(new File(faceDir, "face.obj").toPath()), StandardCharsets.UTF_8));

        // the engine gets the photo's size rounded down to multiples of 16 and a model naming both files
        assertArrayEquals(new int[]{96, 48}, EncoderSurfaceEGL.engineSize);
        JsonObject played = EncoderSurfaceEGL.played;
        assertEquals(listener.model.getObjPath(), played.get("targetDeformPath").getAsString());
        assertEquals(listener.model.getTexturePath(), played.get("matreialTexturePath").getAsString());
        assertEquals(900, EncoderSurfaceEGL.frames);
        assertTrue(new File(listener.videoSavePath()).length() >= 900 * 5);
    }

    @Test
    public void failuresEndInAFalseResult() throws Exception {
        File photo = photo(RuntimeEnvironment.getApplication().getCacheDir(), 64, 64);
        MockResponse[] recon = {
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
                TestSupport.body("{\"err_code\":5}"),
                TestSupport.body("<html>"),
                null};
        answers.put("/res/face.png", new MockResponse().setResponseCode(404));
        for (MockResponse answer : recon) {
            if (answer != null) {
                answers.put("/service/v1/face/tp_recon", answer);
            }
            assertEquals(String.valueOf(answer), List.of(false), generate(photo).results);
        }
        assertEquals(0, EncoderSurfaceEGL.frames);
    }

    @Test
    public void existingModelIsRecordedWithoutUploadOrDownload() throws Exception {
        FaceNetworkModel model = new FaceNetworkModel();
        model.setObjPath("/models/face.obj");
        model.setTexturePath("/models/face.png");
        Listener listener = new Listener(RuntimeEnvironment.getApplication().getFilesDir());
        new BackgroundVideoUtils().generateVideoInBackground(model, "/models/talk.anim", null, listener);
        await(() -> !listener.results.isEmpty());
        assertEquals(List.of(true), listener.results);
        assertEquals(900, EncoderSurfaceEGL.frames);
        JsonObject played = EncoderSurfaceEGL.played;
        assertEquals("/models/talk.anim", played.get("animationPath").getAsString());
        assertTrue(played.get("isAnimationLoop").getAsBoolean());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pickedPhotoAndVoiceBecomeAFaceVideoThatIsUploaded() throws Exception {
        answers.put("/api/server_get_token", TestSupport.body("{\"accessid\":\"a\",\"host\":\"h\",\"policy\":\"p\","
                + "\"signature\":\"s\",\"callback\":\"c\",\"dir\":\"d/\",\"expire\":\"1\"}"));
        answers.put("/", TestSupport.body(""));
        answers.put("/api/success_callback", TestSupport.body("{}"));
        TestSupport.login();
        BackgroundRenderActivtity screen = Robolectric.buildActivity(BackgroundRenderActivtity.class,
                new Intent().putExtra("uploadType", "QinQing")).setup().get();
        File picked = photo(RuntimeEnvironment.getApplication().getCacheDir(), 64, 64);
        for (int button : new int[]{R.id.btn_photo, R.id.btn_voice}) {
            screen.findViewById(button).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(screen).receiveResult(pick, BackgroundRenderActivtity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }

        await(() -> runDownloadService() || screen.isFinishing());
        assertEquals(new File(screen.getFilesDir(), "face.mp4").getPath(), UploadToAliyunUtil.FilePathFace);
        assertEquals(new File(screen.getFilesDir(), "photo").getPath(), UploadToAliyunUtil.FilePathPhoto);
        assertEquals(900, EncoderSurfaceEGL.frames);
    }
}
