/*
 * Shows the web page named by the "url" extra in a WebView and decides, for each link the user
 * follows, whether it loads in place or opens another activity. A logout link clears all cookies,
 * opens the login screen, and finishes the menu activities and this one. Upload links, payment
 * links and several fixed pages each open their own activity, which receives the URL as its "url"
 * extra. Every other link, including the member home page, loads in the WebView. The up button,
 * shown as a close icon, finishes the screen.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telrotix.renxiao.R;
import com.telrotix.renxiao.util.WebviewUtil;

import java.util.Objects;

public class MeActivity extends AppCompatActivity {
    /**
     * Completion callback handed to CookieManager.removeAllCookies at logout; nothing in this
     * class assigns it.
     */
    ValueCallback valueCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // requireNonNull fails fast if the theme gives no action bar; the next two calls reuse
        // getSupportActionBar unchecked because this line already proved it non-null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        WebView wv_me = findViewById(R.id.wv_me);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        WebviewUtil webviewUtil = new WebviewUtil();
        webviewUtil.getHtml(url, wv_me);

        // Returning true tells the WebView not to load the URL because another activity takes it;
        // returning false lets the WebView load it here. Checks run top to bottom, so a URL
        // containing both "upload" and "pay" opens the upload screen.
        wv_me.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("会员页面", "shouldOverrideUrlLoading: " + url);
                // The member home page is matched exactly and loaded in place before any keyword
                // test, so the substring rules below never divert it.
                if ("http://www.memorial-site.example/huiyuan-APP/".equals(url)) {
                    return false;
                }
                // Logout returns false, so the WebView still requests the logout URL while the
                // cookie store is cleared asynchronously. The two optional menu screens are
                // finished only when their static instance exists.
                if (url.contains("logout")) {
                    Log.e("退出 aaaaaaa", url);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookies(valueCallback);
                    Intent intent = new Intent(MeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    MenuMainActivity.instance.finish();
                    MenuMainActivity.instance.finish();
                    if (MenuJiSiActivity.instance != null) {
                        MenuJiSiActivity.instance.finish();
                    }
                    if (MenuQinQingActivity.instance != null) {
                        MenuQinQingActivity.instance.finish();
                    }
                    MeActivity.this.finish();
                    return false;
                }


                // The substring tests are case sensitive, hence both "upload" and "Upload".
                if (url.contains("dataUpload") || url.contains("upload") || url.contains("Upload")) {
                    Intent intent = new Intent(MeActivity.this, CreateActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else if ("http://www.memorial-site.example/huiyuan-APP/recharge.php".equals(url) || "http://www.memorial-site.example/huiyuan-APP/nf.php".equals(url)
                        || url.contains("payYear") || url.contains("payPrice")
                        || url.contains("any_amount") || url.contains("pay")
                        || url.contains("Pay")) {
                    Intent intent = new Intent(MeActivity.this, BuyErJiActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", "充值界面");
                    startActivity(intent);
                    Log.e("会员充值啊啊啊啊啊啊: ", url);
                    return true;
                } else if ("http://www.memorial-site.example/timealbum/timePhoto/index.html".equals(url)) {
                    Intent intent = new Intent(MeActivity.this, TimephotoActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else if ("http://www.memorial-site.example/gongneng-APP/zongci.html".equals(url)) {
                    Intent intent = new Intent(MeActivity.this, ZongCiActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else if (url.contains("jiapu") || "http://other.memorial-site.example/Web/treeList".equals(url)) {
                    Intent intent = new Intent(MeActivity.this, JiaPuActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }else if ("http://www.memorial-site.example/jinianguan-APP/index.php".equals(url)) {
                    Intent intent = new Intent(MeActivity.this, JiBaiActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

                return false;

            }
        });
    }


    /**
     * Only the up button is handled; it closes this screen and returns to the activity beneath it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
