/*
 * Menu screen with four icon tiles, each starting another activity (two of them with fixed web
 * URLs), plus an options menu that opens the talk settings. On creation it stores the "cookie"
 * extra in a static field and publishes itself through the static instance. It also fetches the
 * user's membership flag with getVip. getVip reads the token that MenuMainActivity parsed from its
 * cookie, so that activity must have been created first.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrotix.renxiao.R;
import com.telrotix.renxiao.myview.imageTextView;
import com.telrotix.renxiao.util.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MenuJiSiActivity extends AppCompatActivity {
    /**
     * Set in onCreate; MeActivity's logout finishes this screen through it when it is non-null.
     */
    public static MenuJiSiActivity instance;
    imageTextView itvAR;
    imageTextView itvJiBai;
    imageTextView itvMudi;
    imageTextView itvMe;
    static String cookie;
    /**
     * Phone number taken from the username cookie. It is static so that
     * MenuQinQingActivity.parseCookie can write it.
     */
    static String phone = "";

    /**
     * Written by getVip's worker thread and read on the main thread, hence volatile. It stays ""
     * until a request succeeds.
     */
    static volatile String vip = "";
    public String urlFace = "";  //人脸动画视频的地址
    public String urlTalk = ""; //语音动画视频的地址


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_ji_si);
        instance = this;
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        cookie = getIntent().getStringExtra("cookie");

        vip = getVip();
        initView();
        itvAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vip = getVip();
                Intent intent = new Intent(MenuJiSiActivity.this, ARExplainActivity.class);

                startActivity(intent);
            }
        });
        itvJiBai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuJiSiActivity.this, JiBaiActivity.class);
                intent.putExtra("url", "http://www.memorial-site.example/jinianguan-APP/index.php");
                startActivity(intent);
            }
        });
        itvMudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuJiSiActivity.this, MuDiActivity.class);

                startActivity(intent);
            }
        });
        itvMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuJiSiActivity.this, BuyActivity.class);
                intent.putExtra("url", "http://www.memorial-site.example/huiyuan-APP/index.php");
                startActivity(intent);
            }
        });

    }


    public void initView() {
        itvAR = findViewById(R.id.itv_ar);
        itvAR.setImageResource(R.drawable.menu_ar_ar);
        itvAR.setText("A R祭祀");
        itvJiBai = findViewById(R.id.itv_jibai);
        itvJiBai.setImageResource(R.drawable.menu_ar_jibai);
        itvJiBai.setText("远程祭拜");
        itvMudi = findViewById(R.id.itv_mudi);
        itvMudi.setImageResource(R.drawable.menu_ar_mudi);
        itvMudi.setText("生态墓地");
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
            // Passes the raw "is_js" value from the last successful getVip, or "" if none has
            // succeeded yet.
            intent.putExtra("vip", vip);
            startActivity(intent);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses character by character, e.g. "abc" becomes "cba"; a null message throws
     * NullPointerException in the StringBuffer constructor.
     */
    public static String reverse(String message) {
        StringBuffer content = new StringBuffer(message);
        return content.reverse().toString();
    }

    /**
     * Runs the user_info request on a new thread, waits at most 10 s for it with join, then
     * returns whatever vip holds. On timeout, an HTTP error or malformed JSON, vip keeps its
     * earlier value, and a request still running after the wait may set vip later. The connect
     * timeout covers only connecting; reading is bounded only by the join.
     */
    public String getVip() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A null token becomes the text "null" in the query; a null
                    // MenuMainActivity.instance throws inside the try and is only logged.
                    URL url = new URL("https://test.memorial-site.example/api/user_info?token=" + MenuMainActivity.instance.token);

                    Log.e("地址地址地址地址地址地址地址地址", "getString: " + url.getPath());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setRequestMethod("GET");
                    InputStream inputStream = httpURLConnection.getInputStream();
                    String string = StreamUtils.steamToString(inputStream);
                    JsonObject asJsonObject = new JsonParser().parse(string).getAsJsonObject();
                    // Expects a body shaped like {"data":{"is_js":...}}; a missing key throws and
                    // leaves vip unchanged.
                    vip = asJsonObject.get("data").getAsJsonObject().get("is_js").getAsString();

                    Log.e("run: ", vip);

                    Log.e("run: ", "222222222222222222222");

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
     * Splits on ";" then on "=", keeping only the text between the first and second "="; an entry
     * with no "=" throws ArrayIndexOutOfBoundsException. Keys keep any leading space, so "a=1;
     * username=138" still matches " username" and sets phone to "138".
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
            }
        }
        Log.e("name啊啊啊", phone);

        return phone;
    }
}
