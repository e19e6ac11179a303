/*
 * Puts a default url extra on the intent when the caller gave none. It does so before
 * super.onCreate, so the inherited setup already sees it.
 */
package com.telrotix.renxiao.activity;

import android.os.Bundle;

// 时光相册，没有传url时显示相册首页
public class TimephotoActivity extends MeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("url")) {
            getIntent().putExtra("url", "http://www.memorial-site.example/timealbum/timePhoto/index.html");
        }
        super.onCreate(savedInstanceState);
    }
}
