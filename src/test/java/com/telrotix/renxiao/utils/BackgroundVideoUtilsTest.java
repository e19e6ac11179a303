/*
 * Tests BackgroundVideoUtils, which turns a photo into a face model through the tp_recon service,
 * downloads the model's texture and obj, and records a video through TPEngineSDK. Two Robolectric
 * shadows replace device parts. SurfaceEncoder remembers which MediaCodec created the input
 * surface and queues an empty end-of-stream buffer on request. EncoderSurfaceEGL feeds five bytes
 * into that codec on every buffer swap, counts frames and, on the first swap, reads the
 * manual-render engine's size and model by reflection. The tests cover the full photo path, its
 * failure cases, recording from an existing model, and the picked photo plus voice flow through
 * BackgroundRenderActivtity into the upload paths.
 */
package com.telrotix.renxiao.utils;

import static com.telrotix.renxiao.TestSupport.await;
import static com.telrotix.renxiao.TestSupport.body;
import static com.telrotix.renxiao.TestSupport.url;
import static org.junit.Assert.*;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
    // Base of the face service; the default recon answer points the texture and obj downloads back
    // at this same host.
    private static final String FACE = "https://face.memorial-site.example";

    /** The host's part a device has: the encoder's input Surface and its end of stream. */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        /**
         * Set by createInputSurface so the EGL shadow can find the encoder to feed; volatile
         * because it is written and read from different threads.
         */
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
            // dequeueInputBuffer(-1) waits for a free buffer, which is then queued empty with the
            // END_OF_STREAM flag to close the encoded stream.
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** A swap hands the frame to the encoder; the first one notes the recording engine's size and model. */
    @Implements(EGL14.class)
    public static class EncoderSurfaceEGL extends ShadowEGL14 {
        /**
         * Swap count, reset to 0 before each test so each test sees only its own frames.
         */
        static volatile int frames;
        static volatile int[] engineSize;
        static volatile JsonObject played;

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // frames++ == 0 holds only on the first swap, so the engine is inspected once per run,
            // after drawing has begun.
            if (frames++ == 0) {
                try {
                    noteRecordingEngine();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            MediaCodec codec = SurfaceEncoder.current;
            // Each swap queues the five bytes 0,0,0,1,9 as one frame, so 900 frames give at least
            // 900 × 5 = 4500 bytes, which the video size check relies on.
            int index = codec.dequeueInputBuffer(-1);
            codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1, 9});
            codec.queueInputBuffer(index, 0, 5, 0, 0);
            return true;
        }

        private static void noteRecordingEngine() throws ReflectiveOperationException {
            // Reads the SDK's private static set of engines and each engine's sdlActivity; if
            // either field name is not found, getDeclaredField throws and the swap fails with an
            // AssertionError.
            Field engines = TPEngineSDK.class.getDeclaredField("allTpEngineSet");
            Field sdl = TPEngineSDK.class.getDeclaredField("sdlActivity");
            engines.setAccessible(true);
            sdl.setAccessible(true);
            for (Object engine : (Iterable<?>) engines.get(null)) {
                SDLActivity side = (SDLActivity) sdl.get(engine);
                // Only an engine in ManualRenderMode is recorded; if several match, the last one
                // seen wins.
                if (side.mode == TPEngineSDK.ManualRenderMode) {
                    engineSize = new int[]{side.width, side.height};
                    played = side.playingModel;
                }
            }
        }
    }

    @Rule
    public MockWebServer server = new MockWebServer();
    private Map<String, MockResponse> answers;
    // The app's files directory; photos, downloaded model files and videos are all written under
    // it.
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void serve() throws Exception {
        answers = TestSupport.serveApp(server);
        TestSupport.tls(server);
        // Default successful recon answer whose texture and obj URLs name paths this server also
        // answers.
        answers.put("/service/v1/face/tp_recon", body("{\"err_code\":0,\"ret\":{\"texture\":\"" + FACE
                + "/res/face.png\",\"obj\":\"" + FACE + "/res/face.obj\"}}"));
        answers.put("/res/face.png", body("texture"));
        answers.put("/res/face.obj", body("v 0 0 0"));
        EncoderSurfaceEGL.frames = 0;
    }

    // Collects each result and the generated model; video can be replaced to aim the output at a
    // path that cannot be created.
    private class Listener extends BackgroundVideoUtils.ResultListner {
        final List<Boolean> results = new ArrayList<>();
        FaceNetworkModel model;
        File video = new File(files, "face.mp4");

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
            return new File(files, "face").getPath();
        }

        @Override
        public String videoSavePath() {
            return video.getPath();
        }

        @Override
        public void onResult(String imagePath, boolean success) {
            // The result must arrive on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(success);
        }
    }

    // Writes a blank PNG of the given size, overwriting the same photo.png each time.
    private File photo(int width, int height) throws Exception {
        File file = new File(files, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** FileDownloader starts its service in the app's process; the host runs it when asked. */
    private static boolean runDownloadService() {
        // FileDownloader asks for its service through the application context; Robolectric only
        // records that start, so the service is built and started here by hand.
        Intent start = shadowOf((Application) FileDownloadHelper.getAppContext().getApplicationContext()).getNextStartedService();
        if (start != null) {
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, start).create().startCommand(0, 1);
        }
        // Always false, so await keeps polling on the listener; the call is made only to run a
        // download service that is waiting to start.
        return false;
    }

    private Listener generate(File photo) throws Exception {
        Listener listener = new Listener();
        // Photo variant, with null for the other two arguments.
        new BackgroundVideoUtils().generateVideoInBackground(photo.getPath(), null, null, listener);
        await(() -> runDownloadService() || !listener.results.isEmpty());
        return listener;
    }

    @Test
    public void photoBecomesAnAnimatedVideo() throws Exception {
        Listener listener = generate(photo(100, 50));
        assertEquals(List.of(true), listener.results);
        // The first request is the recon upload, sent with the token as Authorization and the
        // photo as a multipart part named photo.
        RecordedRequest recon = TestSupport.next(server, 5);
        assertEquals(FACE + "/service/v1/face/tp_recon", url(recon).toString());
        assertEquals("abc123", recon.getHeader("Authorization"));
        assertTrue(recon.getBody().readUtf8().contains("name=\"photo\"; filename=\"photo.png\""));
        // Downloaded files go under resourceSavePath with their remote names.
        File obj = new File(files, "face/face.obj");
        assertEquals(obj.getPath(), listener.model.getObjPath());
        assertEquals("v 0 0 0", new String(Files.readAllBytes(obj.toPath())));

        // the engine gets the photo's size rounded down to multiples of 16 and a model naming both files
        assertArrayEquals(new int[]{96, 48}, EncoderSurfaceEGL.engineSize);
        assertEquals(obj.getPath(), EncoderSurfaceEGL.played.get("targetDeformPath").getAsString());
        assertEquals(new File(files, "face/face.png").getPath(), EncoderSurfaceEGL.played.get("matreialTexturePath").getAsString());
        // 900 swaps means 900 frames were drawn and queued to the encoder.
        assertEquals(900, EncoderSurfaceEGL.frames);
        assertTrue(new File(listener.videoSavePath()).length() >= 900 * 5);
    }

    @Test
    public void failuresEndInAFalseResult() throws Exception {
        File photo = photo(64, 64);
        // err_code 5, a body that isn't JSON, then a texture that can't be downloaded
        MockResponse[] recon = {body("{\"err_code\":5}"), body("<html>"), answers.get("/service/v1/face/tp_recon")};
        // The 404 only matters in the third case; the first two fail before any download starts.
        answers.put("/res/face.png", new MockResponse().setResponseCode(404));
        for (MockResponse answer : recon) {
            answers.put("/service/v1/face/tp_recon", answer);
            assertEquals(List.of(false), generate(photo).results);
        }
        // a video file that can't be made
        assertEquals(List.of(false), record(photo, "missing/face.mp4").results);
        // No failure case reached a single swap, so the counter is still 0 after all four.
        assertEquals(0, EncoderSurfaceEGL.frames);
    }

    // Builds a model from a local texture and a fixed obj path, passes an animation path, and
    // waits for the one result.
    private Listener record(File texture, String video) throws Exception {
        FaceNetworkModel model = new FaceNetworkModel();
        model.setObjPath("/models/face.obj");
        model.setTexturePath(texture.getPath());
        Listener listener = new Listener();
        listener.video = new File(files, video);
        new BackgroundVideoUtils().generateVideoInBackground(model, "/models/talk.anim", null, listener);
        await(() -> !listener.results.isEmpty());
        return listener;
    }

    @Test
    public void existingModelIsRecordedWithoutUploadOrDownload() throws Exception {
        // a fresh instance records at the texture's size rounded down to multiples of 16
        Listener listener = record(photo(100, 50), "face.mp4");
        assertEquals(List.of(true), listener.results);
        assertEquals(900, EncoderSurfaceEGL.frames);
        assertArrayEquals(new int[]{96, 48}, EncoderSurfaceEGL.engineSize);
        // The animation path passed in reaches the played model, set to loop.
        assertEquals("/models/talk.anim", EncoderSurfaceEGL.played.get("animationPath").getAsString());
        assertTrue(EncoderSurfaceEGL.played.get("isAnimationLoop").getAsBoolean());
        // No request at all reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pickedPhotoAndVoiceBecomeAFaceVideoThatIsUploaded() throws Exception {
        // Token, bucket and callback answers let the upload that follows rendering complete.
        answers.put("/api/server_get_token", body("{\"accessid\":\"a\",\"host\":\"h\",\"policy\":\"p\","
                + "\"signature\":\"s\",\"callback\":\"c\",\"dir\":\"d/\",\"expire\":\"1\"}"));
        // The bucket post goes to the root path.
        answers.put("/", body(""));
        answers.put("/api/success_callback", body("{}"));
        TestSupport.login();
        BackgroundRenderActivtity screen = Robolectric.buildActivity(BackgroundRenderActivtity.class,
                new Intent().putExtra("uploadType", "QinQing")).setup().get();
        Uri picked = Uri.fromFile(photo(64, 64));
        // The photo and voice buttons each start a GET_CONTENT picker, and both receive the same
        // picked file back with RESULT_OK.
        for (int button : new int[]{R.id.btn_photo, R.id.btn_voice}) {
            screen.findViewById(button).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(screen).receiveResult(pick, BackgroundRenderActivtity.RESULT_OK, new Intent().setData(picked));
        }
        // Waits for the screen to finish, starting a download service each time one was asked for.
        await(() -> runDownloadService() || screen.isFinishing());
        // The rendered video and the stored copy of the picked photo end up in
        // UploadToAliyunUtil's static paths.
        assertEquals(new File(files, "face.mp4").getPath(), UploadToAliyunUtil.FilePathFace);
        assertEquals(new File(files, "photo").getPath(), UploadToAliyunUtil.FilePathPhoto);
        assertEquals(900, EncoderSurfaceEGL.frames);
    }
}
