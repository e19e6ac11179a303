/*
 * Robolectric tests of app start. The launcher intent opens LoginActivity, whose WebView loads the
 * member login page with JavaScript on. A finished page load moves on only when the cookies hold
 * username and token: it then starts MenuMainActivity with those values and finishes the login
 * screen. A second test checks that VideoCache hands back one proxy object whether it is asked
 * with an activity or with the application.
 */
package com.telrotix.renxiao.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.util.application.VideoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The README's start command runs the launcher test: login page, then the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The first URL the login WebView must load; the same string is the cookie URL that both
     * cookies are set for below.
     */
    private static final String LOGIN = "http://www.memorial-site.example/huiyuan-APP/";

    @Test
    public void launcherLogsInThroughTheMemberPage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telrotix.renxiao");
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        WebView webView = login.findViewById(R.id.wv_me);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(LOGIN, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // a page without the login cookie keeps the user on the login page
        shadowWebView.getWebViewClient().onPageFinished(webView, LOGIN);
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // Both cookies are set before the next onPageFinished call, and the menu built from the
        // resulting intent must expose 13800000000 as phone and abc123 as token.
        CookieManager.getInstance().setCookie(LOGIN, "username=13800000000");
        CookieManager.getInstance().setCookie(LOGIN, "token=abc123");
        shadowWebView.getWebViewClient().onPageFinished(webView, LOGIN);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MenuMainActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes so that it does not stay behind the menu.
        assertTrue(login.isFinishing());

        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class, next).setup().get();
        assertEquals("13800000000", menu.phone);
        assertEquals("abc123", menu.token);
    }

    @Test
    public void applicationHandsOutOneSharedVideoProxy() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // assertSame demands the identical instance for an activity context and for the
        // application context, not just an equal one.
        HttpProxyCacheServer proxy = VideoCache.getProxy(login);
        assertNotNull(proxy);
        assertSame(proxy, VideoCache.getProxy(RuntimeEnvironment.getApplication()));
    }
}
