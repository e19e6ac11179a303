/*
 * Stand-in for the app-update library's listener (com.azhon:appupdate isn't served by the registry).
 * Every call comes on the main thread.
 */
package com.azhon.appupdate.listener;

import java.io.File;

public interface OnDownloadListener {
    void start();

    void downloading(int max, int progress);

    void done(File apk);

    void cancel();

    void error(Exception e);
}
