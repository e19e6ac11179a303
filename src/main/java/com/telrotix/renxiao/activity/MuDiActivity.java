package com.telrotix.renxiao.activity;

import androidx.appcompat.app.AppCompatActivity;

// 标题来自清单中的label
public class MuDiActivity extends AppCompatActivity {
}
