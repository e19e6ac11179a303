package com.telrotix.renxiao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telrotix.renxiao.activity.MenuMainActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the app's hosts on a local server, the logged-in main menu, waiting. */
public final class TestSupport {
    public static final String COOKIE = "username=13800000000;token=abc123";

    /**
     * Points the JVM's proxy settings at the server, which then answers every host of the app by
     * the request's path; the returned map is that path's answer and may change during a test.
     */
    public static Map<String, MockResponse> serveApp(MockWebServer server) {
        final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(url(request).encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return answers;
    }

    /** The full URL that the app asked the proxy for. */
    public static HttpUrl url(RecordedRequest request) {
        return HttpUrl.get(request.getRequestLine().split(" ")[1]);
    }

    public static MockResponse body(String body) {
        return new MockResponse().setBody(body);
    }

    /** The main menu as the login page opens it. */
    public static MenuMainActivity login() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuMainActivity.class).putExtra("cookie", COOKIE);
        return Robolectric.buildActivity(MenuMainActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition gives a value
     * other than null or false.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 30 s");
        return null;
    }
}
