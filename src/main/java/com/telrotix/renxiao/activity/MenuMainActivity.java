/*
 * Main menu that hides the action bar and keeps the "cookie" extra in a static field. It parses
 * that cookie into phone and token, which the sub-menus read through the static instance. Two
 * tiles open MenuQinQingActivity and MenuJiSiActivity, each receiving the cookie. If CheckAppUtil
 * reports the installed app is not the latest, it configures and starts an APK download through
 * the appupdate library's DownloadManager. Back must be pressed twice within two seconds to leave.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.util.CheckAppUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MenuMainActivity extends AppCompatActivity implements OnButtonClickListener, OnDownloadListener {
    /**
     * MenuJiSiActivity and MenuQinQingActivity read token through this reference, and MeActivity
     * finishes the screen through it.
     */
    public static MenuMainActivity instance;
    static String cookie;
    public String phone;
    public String token;
    private DownloadManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_main);
        Objects.requireNonNull(getSupportActionBar()).hide();
        Intent intent = getIntent();
        cookie = intent.getStringExtra("cookie");
        // Assigned before the update check below, which passes instance to CheckAppUtil.isLatest.
        // A null cookie extra makes parseCookie throw NullPointerException on split.
        instance = this;
        initView();
        phone = parseCookie(cookie);
        Log.e("onCreate: ", "menumain手机号是" + phone);
        //判断更新
        try {
            boolean isOK = CheckAppUtil.isLatest(instance);
            if (!isOK) {
                checkIsLatest();//下载
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Time of the last back press that showed the toast; it starts at 0, so the first press always
     * shows it.
     */
    private long exitTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down of a back press counts; repeats and key-ups go to super.
        // Example: a press at t shows the toast and records t; a second press at t+1500 ms is
        // within 2000 and finishes; a press at t+2500 shows the toast again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Same split as in the sub-menus, but it also fills token from any key containing "token". A
     * key containing both words sets only phone, because of the else-if. An entry without "="
     * throws.
     */
    private String parseCookie(String data) {
        Map<String, String> map = new HashMap<>();

        String[] entries = data.split(";");

        for (int i = 0; i < entries.length; i++) {
            String[] keyValue = entries[i].split("=");
            map.put(keyValue[0], keyValue[1]);
        }

        for (String key : map.keySet()) {

            if (key.contains("username")) {
                phone = map.get(key);
            } else if (key.contains("token")) {
                token = map.get(key);
            }
        }
        Log.e("name啊啊啊", phone);

        return phone;
    }

    public void initView() {
        FrameLayout fl_main_menu1 = findViewById(R.id.fl_main_menu1);
        fl_main_menu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuMainActivity.this, MenuQinQingActivity.class);
                intent.putExtra("cookie", cookie);
                startActivity(intent);

            }
        });
        FrameLayout fl_main_menu2 = findViewById(R.id.fl_main_menu2);
        fl_main_menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MenuMainActivity.this, MenuJiSiActivity.class);
                intent.putExtra("cookie", cookie);
                startActivity(intent);

            }
        });


    }

    @Override
    public void onButtonClick(int id) {

        Log.e("TAG", String.valueOf(id));

    }

    /**
     * The forced-upgrade flag and the version name, size and description are read from
     * CheckAppUtil's static fields at call time. download() then hands the fixed APK URL and name
     * to the library's DownloadManager.
     */
    public void checkIsLatest() {
        UpdateConfiguration configuration = new UpdateConfiguration()
                //输出错误日志
                .setEnableLog(true)
                //下载完成自动跳动安装页面
                .setJumpInstallPage(true)
                //设置按钮的文字颜色
                .setDialogButtonTextColor(Color.WHITE)
                //设置是否显示通知栏进度
                .setShowNotification(true)
                //显示下载进度提示
                .setShowBgdToast(true)
                //设置强制更新
                .setForcedUpgrade(CheckAppUtil.updateForce)
                //设置对话框按钮的点击监听
                .setButtonClickListener(this)
                //设置下载过程的监听
                .setOnDownloadListener(this);

        manager = DownloadManager.getInstance(this);
        manager.setApkName("memorial.apk")
                .setApkUrl("http://www.memorial-site.example/download/memorial.apk")

                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setShowNewerToast(true)
                .setConfiguration(configuration)
                .setApkVersionCode(2)
                .setApkVersionName(CheckAppUtil.version)
                .setApkSize(CheckAppUtil.appsize)
                .setApkDescription(CheckAppUtil.apkDescription)
                .download();


    }

    /**
     * These download callbacks are registered through setOnDownloadListener but take no action.
     */
    @Override
    public void start() {

    }

    @Override
    public void downloading(int max, int progress) {

    }

    @Override
    public void done(File apk) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void error(Exception e) {

    }
}
