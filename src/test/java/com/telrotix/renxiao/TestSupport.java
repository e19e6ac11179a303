package com.telrotix.renxiao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telrotix.renxiao.activity.MenuMainActivity;

import java.io.File;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the app's hosts on a local server, the logged-in main menu, waiting. */
public final class TestSupport {
    /**
     * Contains "token", which is what LoginActivity checks before opening the main menu.
     */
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
                // A CONNECT gets an empty answer that opens the tunnel; any other request is
                // answered by its path, or 404.
                MockResponse answer = "CONNECT".equals(request.getMethod()) ? new MockResponse() : answers.get(url(request).encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                // Makes the server switch a connection to TLS after its answer, so https requests
                // go through the tunnel.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        for (String scheme : new String[]{"http", "https"}) {
            // These properties are JVM-wide and stay set for later tests.
            System.setProperty(scheme + ".proxyHost", server.getHostName());
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
        return answers;
    }

    /** Serves https inside the proxy's tunnels; one certificate per JVM, whose default SSL context keeps it. */
    public static void tls(MockWebServer server) throws Exception {
        File store = new File("target/tls.p12");
        // Generated once per JVM; a set trustStore property marks it done, since the default SSL
        // context keeps the first store it loads.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            // An old store would make keytool fail on the existing key.
            store.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=app", "-ext", "SAN=dns:test.memorial-site.example,"
                    + "dns:face.memorial-site.example,dns:test.api-server.example,dns:example-bucket.oss-cn-beijing.aliyuncs.com")
                    .start().waitFor();
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same file is also the server's key store, so the certificate it shows is the one
        // trusted.
        keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server.useHttps(context.getSocketFactory(), true);
        // Without protocol negotiation, connections inside the tunnel stay on HTTP/1.1.
        server.setProtocolNegotiationEnabled(false);
    }

    /** The full URL that the app asked for, through the proxy or inside a tunnel. */
    public static HttpUrl url(RecordedRequest request) {
        String target = request.getRequestLine().split(" ")[1];
        return HttpUrl.get(target.startsWith("/") ? "https://" + request.getHeader("Host") + target : target);
    }

    /** The app's next request past the tunnels' CONNECTs, or null. */
    public static RecordedRequest next(MockWebServer server, int seconds) throws InterruptedException {
        RecordedRequest request = server.takeRequest(seconds, TimeUnit.SECONDS);
        // Skips CONNECTs one by one; each wait may take up to the full number of seconds again.
        return request == null || !"CONNECT".equals(request.getMethod()) ? request : next(server, seconds);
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
        // 1500 rounds × 20 ms = 30 s; each round moves the looper clock 20 ms and sleeps 20 ms of
        // real time.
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
