/*
 * Tests the menu screens reached after TestSupport.login. Each test gets a MockWebServer whose
 * answers map, keyed by request path, is filled by serveApp. Changing an entry between clicks
 * steers what the app receives next. The tests cover the main menu tiles and the two-press exit,
 * the update dialog depending on the installed versionCode, the QinQing menu following the code
 * field from ar_info, and the JiSi menu turning is_js from user_info into its vip value. Small
 * helpers check the class of the next started intent and open the screen that intent names.
 */
package com.telrotix.renxiao.activity;

import static com.telrotix.renxiao.TestSupport.COOKIE;
import static com.telrotix.renxiao.TestSupport.await;
import static com.telrotix.renxiao.TestSupport.body;
import static com.telrotix.renxiao.TestSupport.login;
import static com.telrotix.renxiao.TestSupport.next;
import static com.telrotix.renxiao.TestSupport.url;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.TestSupport;
import com.telrotix.renxiao.util.CheckAppUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    @Rule
    public MockWebServer server = new MockWebServer();
    /**
     * Path-to-response map from serveApp; putting a new entry changes later answers for that path
     * without restarting the server.
     */
    private Map<String, MockResponse> answers;

    @Before
    public void serve() {
        answers = TestSupport.serveApp(server);
    }

    /**
     * Consumes the next started intent and fails if it names a different screen class, returning
     * it so its extras can be checked.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * No real options panel is shown under Robolectric, so the menu is filled into a RoboMenu by
     * hand and its setting item selected directly; the returned intent is the TalkSettingActivity
     * start.
     */
    private static Intent selectSetting(Activity menu) {
        RoboMenu options = new RoboMenu(menu);
        menu.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        menu.onOptionsItemSelected(options.findItem(R.id.setting));
        return started(menu, TalkSettingActivity.class);
    }

    @Test
    public void mainMenuTilesOpenTheMenusAndBackTwiceExits() {
        MenuMainActivity menu = login();
        menu.findViewById(R.id.fl_main_menu1).performClick();
        // Both tiles pass the login cookie on unchanged as the cookie extra.
        assertEquals(COOKIE, started(menu, MenuQinQingActivity.class).getStringExtra("cookie"));
        menu.findViewById(R.id.fl_main_menu2).performClick();
        assertEquals(COOKIE, started(menu, MenuJiSiActivity.class).getStringExtra("cookie"));

        // The same ACTION_DOWN event is sent twice: the first only shows the toast and leaves the
        // menu open, the second finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        menu.dispatchKeyEvent(back);
        assertFalse(menu.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        menu.dispatchKeyEvent(back);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void olderInstallIsOfferedTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
        // The APK answer is registered before login because the update dialog is already showing
        // once login returns.
        answers.put("/download/memorial.apk", body("new apk bytes"));
        MenuMainActivity menu = login();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message must include CheckAppUtil.apkDescription.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(CheckAppUtil.apkDescription));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the test thread, so await repeats the lookup until the install
        // intent has been started.
        Intent install = await(() -> shadowOf(menu).getNextStartedActivity());
        assertEquals("http://www.memorial-site.example/download/memorial.apk",
                url(server.takeRequest()).toString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK must land in the cache directory as memorial.apk holding exactly the served
        // bytes.
        File apk = new File(menu.getCacheDir(), "memorial.apk");
        assertEquals("new apk bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void latestInstallIsNotOfferedAnUpdate() {
        // With the installed versionCode raised to 2, the check finds nothing newer and no dialog
        // is created at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.telrotix.renxiao").versionCode = 2;
        login();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void qinQingMenuFollowsTheArInfoCodeAndOpensItsScreens() throws Exception {
        TestSupport.tls(server);
        // code 3 answers the ar_info request made as the menu opens; vip then holds that code as
        // the string "3".
        answers.put("/api/ar_info", body("{\"code\":3}"));
        login();
        MenuQinQingActivity menu = open(MenuQinQingActivity.class, new Intent().putExtra("cookie", COOKIE));
        assertEquals("3", menu.vip);
        // The request carries affeciton_type=1 and the token from the login cookie.
        assertEquals("https://test.memorial-site.example/api/ar_info?affeciton_type=1&token=abc123", url(next(server, 5)).toString());

        // each click asks again and follows that answer
        menu.findViewById(R.id.itv_qinqingzaixian).performClick();
        assertEquals("不是会员用户，无法使用该功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Code 0 with two videos lets the next click open the render screen, with video1 landing
        // in urlTalk and video2 in urlFace.
        answers.put("/api/ar_info", body("{\"code\":0,\"data\":{\"video1\":\"talk.mp4\",\"video2\":\"face.mp4\"}}"));
        menu.findViewById(R.id.itv_qinqingzaixian).performClick();
        assertEquals("QinQing", started(menu, BackgroundRenderActivtity.class).getStringExtra("uploadType"));
        assertArrayEquals(new String[]{"face.mp4", "talk.mp4"}, new String[]{menu.urlFace, menu.urlTalk});

        // Code 4 shows a toast and still opens the render screen for a QinQing upload; the setting
        // screen is then passed vip "yes".
        answers.put("/api/ar_info", body("{\"code\":4}"));
        menu.findViewById(R.id.itv_qinqingzaixian).performClick();
        assertEquals("尚未上传亲情照片", ShadowToast.getTextOfLatestToast());
        assertEquals("QinQing", started(menu, BackgroundRenderActivtity.class).getStringExtra("uploadType"));
        assertEquals("yes", selectSetting(menu).getStringExtra("vip"));

        menu.findViewById(R.id.itv_me).performClick();
        assertEquals("http://www.memorial-site.example/huiyuan-APP/index2.php",
                started(menu, MeActivity.class).getStringExtra("url"));
        menu.findViewById(R.id.itv_jiapu).performClick();
        // Expected pho value: the phone number Base64-encoded, that text reversed, and the
        // reversed text Base64-encoded again, placed after "pho=;".
        Base64.Encoder base64 = Base64.getEncoder();
        String phone = base64.encodeToString("13800000000".getBytes(StandardCharsets.UTF_8));
        String pho = base64.encodeToString(new StringBuilder(phone).reverse().toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("http://other.memorial-site.example/Web/treeList?pho=;" + pho,
                started(menu, JiaPuMenuActivity.class).getStringExtra("url"));
        menu.findViewById(R.id.itv_timephoto).performClick();
        // The album screen is built from the started intent to check it loads the album URL in its
        // own WebView.
        TimephotoActivity album = open(TimephotoActivity.class, started(menu, TimephotoActivity.class));
        assertEquals("http://www.memorial-site.example/timealbum/timePhoto/index.html",
                shadowOf((WebView) album.findViewById(R.id.wv_me)).getLastLoadedUrl());
    }

    @Test
    public void jiSiMenuTilesOpenTheirScreensAndIsJsBecomesVip() throws Exception {
        TestSupport.tls(server);
        // is_js "1" from user_info must become MenuJiSiActivity.vip; the field is static, so it is
        // cleared first and a value left by another test cannot satisfy the check.
        answers.put("/api/user_info", body("{\"data\":{\"is_js\":\"1\"}}"));
        MenuJiSiActivity.vip = "";
        login();
        MenuJiSiActivity menu = open(MenuJiSiActivity.class, new Intent().putExtra("cookie", COOKIE));
        assertEquals("1", MenuJiSiActivity.vip);
        assertEquals("https://test.memorial-site.example/api/user_info?token=abc123", url(next(server, 5)).toString());
        assertEquals("1", selectSetting(menu).getStringExtra("vip"));

        // The AR tile goes through ARExplainActivity, whose upload button starts the render screen
        // with uploadType AR.
        menu.findViewById(R.id.itv_ar).performClick();
        ARExplainActivity ar = open(ARExplainActivity.class, started(menu, ARExplainActivity.class));
        ar.findViewById(R.id.btn_ar_upload).performClick();
        assertEquals("AR", started(ar, BackgroundRenderActivtity.class).getStringExtra("uploadType"));
        menu.findViewById(R.id.itv_jibai).performClick();
        assertEquals("http://www.memorial-site.example/jinianguan-APP/index.php",
                started(menu, JiBaiActivity.class).getStringExtra("url"));
        menu.findViewById(R.id.itv_mudi).performClick();
        started(menu, MuDiActivity.class);
        // In this menu the me tile opens BuyActivity with the index.php URL, not MeActivity with
        // index2 as in the QinQing menu.
        menu.findViewById(R.id.itv_me).performClick();
        assertEquals("http://www.memorial-site.example/huiyuan-APP/index.php",
                started(menu, BuyActivity.class).getStringExtra("url"));
    }
}
