/*
 * Loads the member login page in a WebView and checks each finished page load for a cookie holding
 * token. When one is found, it opens MenuMainActivity with the whole cookie string as the cookie
 * extra and closes itself.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telrotix.renxiao.R;
import com.telrotix.renxiao.util.WebviewUtil;

/**
 * 会员登录页：网页登录成功后，带着cookie进入主菜单
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        WebView wv_login = findViewById(R.id.wv_me);
        new WebviewUtil().getHtml("http://www.memorial-site.example/huiyuan-APP/", wv_login);
        wv_login.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookie = CookieManager.getInstance().getCookie(url);
                // The check is a plain substring test on the whole cookie string; a null cookie
                // means none is set for that URL.
                if (cookie != null && cookie.contains("token")) {
                    Intent intent = new Intent(LoginActivity.this, MenuMainActivity.class);
                    intent.putExtra("cookie", cookie);
                    startActivity(intent);
                    // Finishing removes login from the back stack, so Back from the menu does not
                    // return here.
                    finish();
                }
            }
        });
    }
}
