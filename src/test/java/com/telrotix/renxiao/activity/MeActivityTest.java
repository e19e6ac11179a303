/*
 * Tests MeActivity's link routing and logout. Before any screen opens, the server is set up
 * through TestSupport.serveApp and TestSupport.tls. The first test loads index2 from the url
 * extra, then hands each route URL to the page's WebViewClient. It checks that the URL is
 * intercepted, that the matching screen starts, and that this screen loads the same URL; other
 * site pages stay in the WebView. The second test opens two menus and a MeActivity, then sends the
 * logout URL and expects cookies cleared, LoginActivity started and all three screens finishing.
 */
package com.telrotix.renxiao.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrotix.renxiao.R;
import com.telrotix.renxiao.TestSupport;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {
    private static final String INDEX2 = "http://www.memorial-site.example/huiyuan-APP/index2.php";
    @Rule
    public MockWebServer server = new MockWebServer();

    @Before
    public void serve() throws Exception {
        TestSupport.serveApp(server);
        TestSupport.tls(server);
    }

    /**
     * Every routed screen is cast to MeActivity and uses the same wv_me id, so one lookup serves
     * the base screen and each subclass.
     */
    private static WebView page(Activity screen) {
        return screen.findViewById(R.id.wv_me);
    }

    /**
     * setup() runs the lifecycle through resume, so the URL from the intent has already been
     * loaded when this returns.
     */
    private static MeActivity open(Class<? extends MeActivity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void pageLoadsThroughWebviewUtilAndRoutesLinksToTheirScreens() {
        MeActivity me = open(MeActivity.class, new Intent().putExtra("url", INDEX2));
        WebView page = page(me);
        assertEquals(INDEX2, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Pairs of a URL and the screen class it must open; the treeList entry is on another host,
        // so routing is not tied to one domain.
        Object[][] routes = {
                {"http://www.memorial-site.example/huiyuan-APP/dataUpload.php", CreateActivity.class},
                {"http://www.memorial-site.example/huiyuan-APP/recharge.php", BuyErJiActivity.class},
                {"http://www.memorial-site.example/timealbum/timePhoto/index.html", TimephotoActivity.class},
                {"http://www.memorial-site.example/gongneng-APP/zongci.html", ZongCiActivity.class},
                {"http://other.memorial-site.example/Web/treeList", JiaPuActivity.class},
                {"http://www.memorial-site.example/jinianguan-APP/index.php", JiBaiActivity.class}};
        for (Object[] route : routes) {
            String url = (String) route[0];
            // true means the client took the URL itself instead of letting the WebView load it;
            // the URL doubles as the failure message.
            assertTrue(url, client.shouldOverrideUrlLoading(page, url));
            // getNextStartedActivity consumes the intent, so each pass sees only the screen
            // started by its own URL.
            Intent intent = shadowOf(me).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
            // each screen shows the url it is given
            @SuppressWarnings("unchecked")
            MeActivity screen = open((Class<? extends MeActivity>) route[1], intent);
            assertEquals(url, shadowOf(page(screen)).getLastLoadedUrl());
            // Only the recharge screen is checked for its title.
            if (screen instanceof BuyErJiActivity) {
                assertEquals("充值界面", screen.getTitle());
            }
        }

        // The login root and the news page return false and start nothing, which the null next
        // intent confirms for both.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://www.memorial-site.example/huiyuan-APP/"));
        assertFalse(client.shouldOverrideUrlLoading(page, "http://www.memorial-site.example/huiyuan-APP/news.php"));
        assertNull(shadowOf(me).getNextStartedActivity());
    }

    @Test
    public void logoutClearsCookiesReturnsToLoginAndClosesTheMenus() {
        MenuMainActivity main = TestSupport.login();
        MenuQinQingActivity qinQing = Robolectric.buildActivity(MenuQinQingActivity.class,
                new Intent().putExtra("cookie", TestSupport.COOKIE)).setup().get();
        // Setting a cookie first gives the hasCookies check below something that logout has to
        // remove.
        CookieManager.getInstance().setCookie(INDEX2, "token=abc123");
        MeActivity me = open(MeActivity.class, new Intent().putExtra("url", INDEX2));

        // Logout returns false, so the WebView may still load the logout URL while the app clears
        // cookies and closes every open menu.
        assertFalse(shadowOf(page(me)).getWebViewClient()
                .shouldOverrideUrlLoading(page(me), "http://www.memorial-site.example/huiyuan-APP/logout.php"));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(qinQing.isFinishing());
        assertTrue(me.isFinishing());
    }
}
