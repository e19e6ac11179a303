/*
 * Lazily builds one shared HttpProxyCacheServer per process, capped at 1 GiB and 20 files, and
 * hands it out from the application object.
 */
package com.telrotix.renxiao.util.application;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class VideoCache extends Application {

    public HttpProxyCacheServer proxy;

    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast only succeeds when the manifest's application class is VideoCache; any other
        // Application makes getProxy throw ClassCastException.
        VideoCache app = (VideoCache) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    public HttpProxyCacheServer newProxy() {

        HttpProxyCacheServer.Builder builder =  new HttpProxyCacheServer.Builder(this).maxCacheSize(1024 * 1024 * 1024);

        builder.maxCacheFilesCount(20);

        return builder.build();
    }
}
