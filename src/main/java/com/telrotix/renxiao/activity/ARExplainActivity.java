/*
 * An explanation screen whose button opens BackgroundRenderActivtity in AR mode, starting the
 * photo-and-recording upload flow.
 */
package com.telrotix.renxiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.R;

// AR祭祀说明页，进入AR资料上传
public class ARExplainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_explain);
        findViewById(R.id.btn_ar_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ARExplainActivity.this, BackgroundRenderActivtity.class);
                // BackgroundRenderActivtity reads this extra into its uploadType field in
                // onCreate.
                intent.putExtra("uploadType", "AR");
                startActivity(intent);
            }
        });
    }
}
