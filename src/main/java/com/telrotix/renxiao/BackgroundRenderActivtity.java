/*
 * Lets the user pick a photo and an audio clip and copies each into the app's files directory.
 * Once both are held, it builds a face video from the photo and starts UploadToAliyunUtil's upload
 * with the menu's token. The chosen paths live in static fields of UploadToAliyunUtil, which
 * onCreate clears, so each visit needs both picks again. The token comes from
 * MenuMainActivity.instance, so that screen must already exist. toastFinsh posts the end message
 * and finish to the UI thread.
 */
package com.telrotix.renxiao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrotix.renxiao.activity.MenuMainActivity;
import com.telrotix.renxiao.model.FaceNetworkModel;
import com.telrotix.renxiao.utils.BackgroundVideoUtils;
import com.telrotix.renxiao.utils.UploadToAliyunUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择照片和录音，生成人脸视频后上传（uploadType：QinQing 亲情，AR AR祭祀）
 */
public class BackgroundRenderActivtity extends AppCompatActivity {
    /**
     * Set in onCreate to the most recently created screen, so code that has no reference to it can
     * still reach it.
     */
    public static BackgroundRenderActivtity instance;
    public String uploadType;
    /**
     * These request codes tell onActivityResult which of the two pickers has returned.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_TALK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_render);
        instance = this;
        uploadType = getIntent().getStringExtra("uploadType");
        // 本次上传重新选择照片和录音
        UploadToAliyunUtil.FilePathPhoto = "";
        UploadToAliyunUtil.FilePathTalk = "";
        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("image/*", REQUEST_PHOTO);
            }
        });
        findViewById(R.id.btn_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("audio/*", REQUEST_TALK);
            }
        });
    }

    /**
     * Opens the system content picker filtered by MIME type; its result returns through
     * onActivityResult with the same request code.
     */
    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no URI, leaves both stored paths as they were.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_PHOTO) {
                // Each pick overwrites a fixed file name, so picking a second photo replaces the
                // first copy.
                UploadToAliyunUtil.FilePathPhoto = copyToFiles(data.getData(), "photo");
            } else if (requestCode == REQUEST_TALK) {
                UploadToAliyunUtil.FilePathTalk = copyToFiles(data.getData(), "talk");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy throws before the assignment, so the old path stays and no video
            // starts.
            return;
        }
        // Video generation waits for both picks; for example, picking the photo first leaves the
        // talk path empty, so nothing runs until the audio pick returns.
        if (!UploadToAliyunUtil.FilePathPhoto.isEmpty() && !UploadToAliyunUtil.FilePathTalk.isEmpty()) {
            generateFaceVideo();
        }
    }

    // 把选中的文件复制到应用目录
    private String copyToFiles(Uri uri, String name) throws IOException {
        File file = new File(getFilesDir(), name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams
            // even if a write throws.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        return file.getPath();
    }

    private void generateFaceVideo() {
        // Only the photo path is handed to the video builder; the recording is not passed here.
        new BackgroundVideoUtils().generateVideoInBackground(UploadToAliyunUtil.FilePathPhoto, null, null, new BackgroundVideoUtils.ResultListner() {
            // This callback is empty, so the reconstruction model itself is not kept.
            @Override
            public void faceNetworkModelGenerate(FaceNetworkModel model) {
            }

            @Override
            public String generateToken() {
                // Reads the token from the menu's static instance, which throws
                // NullPointerException if that screen was never created.
                return MenuMainActivity.instance.token;
            }

            @Override
            public String resourceSavePath() {
                // These are fixed paths under the files directory, so each run overwrites the
                // previous face resources and video.
                return new File(getFilesDir(), "face").getPath();
            }

            @Override
            public String videoSavePath() {
                return new File(getFilesDir(), "face.mp4").getPath();
            }

            @Override
            public void onResult(String imagePath, boolean success) {
                if (success) {
                    // On success, the video path is stored in the same static holder as the photo
                    // and talk paths before the upload starts with the token.
                    UploadToAliyunUtil.FilePathFace = videoSavePath();
                    new UploadToAliyunUtil().askWay(generateToken());
                } else {
                    Toast.makeText(BackgroundRenderActivtity.this, R.string.video_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // 上传完毕（在子线程调用）
    public void toastFinsh() {
        // The toast and finish must run on the UI thread, so both are posted there and the screen
        // closes after the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BackgroundRenderActivtity.this, R.string.upload_finish, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
