/*
 * Tests the upload chain of UploadToAliyunUtil against a MockWebServer. For each of three files it
 * asks the API for an upload token, posts the file to the bucket with that token's fields, and
 * after the third it calls success_callback. The file paths are static fields set before askWay
 * starts the chain. The screen's uploadType selects types 1 to 3 with affeciton_type 1, or types 4
 * to 6 with 2. A rejected bucket post or a token answer that is not JSON stops the chain and
 * leaves the screen open.
 */
package com.telrotix.renxiao.utils;

import static com.telrotix.renxiao.TestSupport.await;
import static com.telrotix.renxiao.TestSupport.body;
import static com.telrotix.renxiao.TestSupport.next;
import static com.telrotix.renxiao.TestSupport.url;
import static org.junit.Assert.*;

import android.content.Intent;

import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadToAliyunUtilTest {
    private static final String API = "https://test.api-server.example/api/";
    private static final String BUCKET = "https://example-bucket.oss-cn-beijing.aliyuncs.com/";
    @Rule
    public MockWebServer server = new MockWebServer();
    private Map<String, MockResponse> answers;

    @Before
    public void serve() throws Exception {
        answers = TestSupport.serveApp(server);
        TestSupport.tls(server);
        // Token answer whose fields must all appear in each bucket post's form.
        answers.put("/api/server_get_token", body("{\"accessid\":\"id1\",\"host\":\"http://example-bucket.oss-cn-beijing.aliyuncs.com\","
                + "\"policy\":\"policy1\",\"signature\":\"sig1\",\"callback\":\"cb1\",\"dir\":\"user/\",\"expire\":\"99\"}"));
        // Bucket posts go to the root path.
        answers.put("/", body(""));
        answers.put("/api/success_callback", body("{}"));
    }

    private BackgroundRenderActivtity startUpload(String uploadType) throws Exception {
        TestSupport.login();
        BackgroundRenderActivtity screen = Robolectric.buildActivity(BackgroundRenderActivtity.class,
                new Intent().putExtra("uploadType", uploadType)).setup().get();
        // The static paths are set after the screen exists, because the files go under its files
        // directory, and before askWay starts the chain.
        UploadToAliyunUtil.FilePathPhoto = file(screen, "photo", "photo bytes");
        UploadToAliyunUtil.FilePathTalk = file(screen, "talk", "talk bytes");
        UploadToAliyunUtil.FilePathFace = file(screen, "face.mp4", "face bytes");
        new UploadToAliyunUtil().askWay("abc123");
        return screen;
    }

    private static String file(BackgroundRenderActivtity screen, String name, String text) throws Exception {
        File file = new File(screen.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Three token requests, each followed by its file's post to the bucket, then the finish call. */
    private void assertUploaded(int firstType, int affecitonType) throws Exception {
        String[] contents = {"photo bytes", "talk bytes", "face bytes"};
        // For i from 0 to 2 the type is firstType + i, e.g. 4, 5, 6 for AR; each token request is
        // directly followed by its bucket post carrying the i-th file's content.
        for (int i = 0; i < 3; i++) {
            assertEquals(API + "server_get_token?type=" + (firstType + i) + "&token=abc123", url(next(server, 5)).toString());
            RecordedRequest post = next(server, 5);
            assertEquals(BUCKET, url(post).toString());
            String form = post.getBody().readUtf8();
            for (String part : new String[]{"id1", "policy1", "sig1", "cb1", "user/", contents[i]}) {
                assertTrue(part, form.contains(part));
            }
        }
        assertEquals(API + "success_callback?token=abc123&affeciton_type=" + affecitonType, url(next(server, 5)).toString());
        // After the finish call nothing more is sent.
        assertNull(next(server, 1));
    }

    @Test
    public void qinQingUploadSendsPhotoVoiceAndFaceAsTypesOneToThree() throws Exception {
        UploadToAliyunUtil.type = 6;  // left by an earlier upload
        // Starting from type 6 still yields types 1 to 3, so the chain does not continue from the
        // stored value.
        BackgroundRenderActivtity screen = startUpload("QinQing");
        await(screen::isFinishing);
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
        // QinQing uses types 1 to 3 and affeciton_type 1.
        assertUploaded(1, 1);
    }

    @Test
    public void arUploadUsesTypesFourToSix() throws Exception {
        BackgroundRenderActivtity screen = startUpload("AR");
        await(screen::isFinishing);
        assertUploaded(4, 2);
    }

    @Test
    public void rejectedFileOrMalformedTokenAnswerStopsTheUpload() throws Exception {
        // A 403 from the bucket: one token request and one post, then nothing further.
        answers.put("/", new MockResponse().setResponseCode(403));
        assertUploadStopsAfter(API + "server_get_token?type=1&token=abc123", BUCKET);
        // The 403 answer stays registered, but a token answer that is not JSON stops the chain
        // before any post.
        answers.put("/api/server_get_token", body("<html>busy</html>"));
        assertUploadStopsAfter(API + "server_get_token?type=1&token=abc123");
    }

    private void assertUploadStopsAfter(String... requests) throws Exception {
        BackgroundRenderActivtity screen = startUpload("QinQing");
        for (String request : requests) {
            assertEquals(request, url(next(server, 5)).toString());
        }
        // Nothing further is sent, and without the finish step the screen stays open.
        assertNull(next(server, 1));
        assertFalse(screen.isFinishing());
    }
}
