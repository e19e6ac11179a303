/*
 * Reuses MeActivity's page, then replaces the screen title with the intent's title extra.
 */
package com.telrotix.renxiao.activity;

import android.os.Bundle;

// 充值页面，标题由调用方传入
public class BuyErJiActivity extends MeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
    }
}
