/*
 * Stand-in for the video cache library's proxy server (com.danikula:videocache isn't served by the
 * registry): holds the cache limits it is built with; the app calls nothing more of it.
 */
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    private final long maxCacheSize;
    private final int maxCacheFilesCount;

    private HttpProxyCacheServer(long maxCacheSize, int maxCacheFilesCount) {
        this.maxCacheSize = maxCacheSize;
        this.maxCacheFilesCount = maxCacheFilesCount;
    }

    public static final class Builder {
        private long maxCacheSize;
        private int maxCacheFilesCount;

        public Builder(Context context) {
            // The cache folder would come from the context; this stand-in keeps no files.
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            this.maxCacheFilesCount = count;
            return this;
        }

        /**
         * Unlike the library, build here starts no local proxy server.
         */
        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(maxCacheSize, maxCacheFilesCount);
        }
    }
}
