package com.telrotix.renxiao.activity;

// 显示传入的url网页
public class JiaPuActivity extends MeActivity {
}
