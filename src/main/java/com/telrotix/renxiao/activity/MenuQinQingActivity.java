/*
 * Family sub-menu with four tiles: a time album, a render screen gated by a server status code, a
 * family-tree web page whose URL carries an encoded phone number, and a member page shown in
 * MeActivity. getVip calls the ar_info endpoint with the token held by MenuMainActivity.instance.
 * It stores the response code in vip and, for code "0", the two video URLs in urlFace and urlTalk.
 * The code is fetched on creation and again on each click of the gated tile, so the branch uses
 * the latest answer.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.myview.imageTextView;
import com.telrotix.renxiao.util.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MenuQinQingActivity extends AppCompatActivity {
    /**
     * Set in onCreate; MeActivity's logout finishes this screen through it when it is non-null.
     */
    public static MenuQinQingActivity instance;

    imageTextView itvTimephoto;
    imageTextView itvQinQing;
    imageTextView itvJiaPu;
    imageTextView itvMe;
    /**
     * Holds the "code" string from ar_info. It is written by getVip's worker thread and read on
     * the main thread, hence volatile.
     */
    public volatile String vip = "";//动画权限
    /**
     * Filled, with urlTalk, only when the code is "0"; otherwise both keep their earlier values.
     */
    public String urlFace = "";  //人脸动画视频的地址
    public String urlTalk = ""; //语音动画视频的地址
    public int affeciton_type = 1; //affeciton_type 1亲情
    static String cookie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_qin_qing);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        cookie = intent.getStringExtra("cookie");
        instance = this;
        initView();
        getVip();


        itvQinQing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Waits up to 10 s for a fresh code. Codes "0", "4" and "7" open the render screen
                // with uploadType "QinQing", and "4" shows a toast first. Code "3" only shows a
                // toast. Any other value, including "" after a failed request, does nothing.
                getVip();
                if ("3".equals(vip)) {
                    Toast.makeText(MenuQinQingActivity.this, "不是会员用户，无法使用该功能", Toast.LENGTH_LONG).show();
                } else if ("0".equals(vip)) {
                    Intent intent = new Intent(MenuQinQingActivity.this, BackgroundRenderActivtity.class);
                    intent.putExtra("uploadType", "QinQing");
                    startActivity(intent);
                } else if ("4".equals(vip)) {
                    Toast.makeText(MenuQinQingActivity.this, "尚未上传亲情照片", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MenuQinQingActivity.this, BackgroundRenderActivtity.class);
                    intent.putExtra("uploadType", "QinQing");
                    startActivity(intent);
                } else if ("7".equals(vip)) {
                    Intent intent = new Intent(MenuQinQingActivity.this, BackgroundRenderActivtity.class);
                    intent.putExtra("uploadType", "QinQing");
                    startActivity(intent);
                }

            }
        });
        itvMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MenuQinQingActivity.this, MeActivity.class);
                intent.putExtra("url", "http://www.memorial-site.example/huiyuan-APP/index2.php");
                startActivity(intent);

            }
        });
        itvJiaPu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MenuQinQingActivity.this, JiaPuMenuActivity.class);

                // The cookie's phone is Base64-encoded without line breaks, reversed, then encoded
                // again. Example: phone "12" gives "MTI=", which reverses to "=ITM" and encodes to
                // "PUlUTQ==". parseCookie throws on a null cookie or an entry without "=", and the
                // exception leaves this click handler uncaught.
                byte[] encode = Base64.encode(parseCookie(cookie).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                // Base64 output is ASCII, so building the string with the platform default charset
                // keeps it intact.
                String s = new String(encode);
                byte[] encode1 = Base64.encode(reverse(s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                String url = "http://other.memorial-site.example/Web/treeList?pho=;" + new String(encode1);
                Log.e("onClick: ", url);
                intent.putExtra("url", url);
                startActivity(intent);

            }
        });
        itvTimephoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MenuQinQingActivity.this, TimephotoActivity.class);

                startActivity(intent);

            }
        });

    }


    public void initView() {
        itvTimephoto = findViewById(R.id.itv_timephoto);
        itvTimephoto.setImageResource(R.drawable.menu_qinqing_timephoto);
        itvTimephoto.setText("时光相册");
        itvQinQing = findViewById(R.id.itv_qinqingzaixian);
        itvQinQing.setImageResource(R.drawable.menu_qinqing_qingqingzaixian);
        itvQinQing.setText("亲情再现");
        itvJiaPu = findViewById(R.id.itv_jiapu);
        itvJiaPu.setImageResource(R.drawable.menu_qinqing_jiapu);
        itvJiaPu.setText("家族族谱");
        itvMe = findViewById(R.id.itv_me);
        itvMe.setImageResource(R.drawable.menu_qinqing_me);
        itvMe.setText("个人中心");
    }


    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {    //读取xml文件，初始化菜单
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else if (item.getItemId() == R.id.setting) {
            Intent intent = new Intent(this, TalkSettingActivity.class);
            //可用权限vip
            intent.putExtra("vip", "3".equals(vip) ? "" : "yes");
            startActivity(intent);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses character by character, e.g. "MTI=" becomes "=ITM"; it is applied between the two
     * Base64 passes for the family-tree URL.
     */
    public static String reverse(String message) {
        StringBuffer content = new StringBuffer(message);
        return content.reverse().toString();
    }

    /**
     * Uses the same blocking pattern as MenuJiSiActivity.getVip: the request runs on a new thread,
     * and the caller waits at most 10 s via join, then gets whatever vip holds. Network or JSON
     * failures are only logged and leave vip, urlFace and urlTalk as they were. A thread still
     * running after the wait can update them later.
     */
    public String getVip() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    URL url = new URL("https://test.memorial-site.example/api/ar_info?affeciton_type=1" + "&token=" + MenuMainActivity.instance.token);

                    Log.e("地址地址地址地址地址地址地址地址", "getString: " + url.getPath());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setRequestMethod("GET");
                    InputStream inputStream = httpURLConnection.getInputStream();
                    String string = StreamUtils.steamToString(inputStream);
                    JsonObject asJsonObject = new JsonParser().parse(string).getAsJsonObject();
                    // vip is set before the video keys are read, so a missing key under "data"
                    // throws with vip already "0" while the URLs keep their old values.
                    vip = asJsonObject.get("code").getAsString();
                    if (vip.equals("0")) {
                        urlFace = asJsonObject.get("data").getAsJsonObject().get("video2").getAsString();
                        urlTalk = asJsonObject.get("data").getAsJsonObject().get("video1").getAsString();
                    }
                    Log.e("run: ", vip);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return vip;
    }

    /**
     * Splits on ";" then on "=" as elsewhere, but writes the phone into the static
     * MenuJiSiActivity.phone and returns that field. A cookie without a username key therefore
     * returns whatever phone was stored earlier, initially "".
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
                MenuJiSiActivity.phone = map.get(key);
            }
        }
        Log.e("name啊啊啊", MenuJiSiActivity.phone);

        return MenuJiSiActivity.phone;
    }
}
