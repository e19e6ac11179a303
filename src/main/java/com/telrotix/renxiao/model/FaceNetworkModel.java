/*
 * Holds the server's error code and a nested Ret of texture and obj strings, which have only
 * getters, so nothing here sets them. objPath and texturePath are the only settable fields and
 * stay null until a caller assigns them.
 */
package com.telrotix.renxiao.model;

/**
 * 人脸重建服务器的返回，下载后再记下本地的obj和贴图路径
 */
public class FaceNetworkModel {
    private int err_code;
    private Ret ret;
    private String objPath;
    private String texturePath;

    public int getErr_code() {
        return err_code;
    }

    public Ret getRet() {
        return ret;
    }

    public String getObjPath() {
        return objPath;
    }

    public void setObjPath(String objPath) {
        this.objPath = objPath;
    }

    public String getTexturePath() {
        return texturePath;
    }

    public void setTexturePath(String texturePath) {
        this.texturePath = texturePath;
    }

    public static class Ret {
        private String texture;
        private String obj;

        public String getTexture() {
            return texture;
        }

        public String getObj() {
            return obj;
        }
    }
}
