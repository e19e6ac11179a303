/*
 * An activity with no behaviour of its own that carries one process-wide static flag.
 */
package com.telrotix.renxiao;

import androidx.appcompat.app.AppCompatActivity;

public class AdjustFacePointActivity extends AppCompatActivity {
    // FileDownloader 每个进程只初始化一次
    public static boolean isLoadDownloadManager = false;
}
