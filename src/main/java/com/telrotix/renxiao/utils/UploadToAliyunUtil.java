/*
 * Uploads up to three local files one after another to an object storage bucket by form POST, then
 * tells the app server the batch is finished. askWay picks a starting type from the activity's
 * uploadType. sendRequest then fetches upload credentials for that type on a new thread and stores
 * them in instance fields, and sendAliRequest posts the file that type selects. A successful
 * upload calls isContinue, which bumps type and repeats until the range ends. type and the file
 * paths are static and shared across threads, so the paths must be set before askWay runs.
 */
package com.telrotix.renxiao.utils;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrotix.renxiao.BackgroundRenderActivtity;
import com.telrotix.renxiao.activity.MenuMainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadToAliyunUtil {
    /**
     * Stays true until the last type of a range has been uploaded; once it is false, isContinue
     * does nothing, so this instance cannot start the chain again.
     */
    private boolean isContinue=true;
    private int uploadTimes=0;
    public static String FilePathTalk = "";
    public static String FilePathPhoto = "";
    public static String FilePathFace = "";
    /**
     * Selects both the credential request and the file to upload: 1 and 4 use FilePathPhoto, 2 and
     * 5 use FilePathTalk, and 3 and 6 use FilePathFace. Because it is static, every instance
     * shares it.
     */
    public static int type=1;
    /**
     * Filled by sendRequest from the credential response and read by sendAliRequest for the
     * current type.
     */
    private String accessid,host,policy,signature,callback,dir,expire;

    /**
     * Starts the chain: QinQing begins at type 1 and AR at type 4, and any other uploadType sends
     * nothing. The logged URL masks the token.
     */
    public void askWay(String token){
       if("QinQing".equals(BackgroundRenderActivtity.instance.uploadType)){
           type=1;
           sendRequest("https://test.api-server.example/api/server_get_token?type="+
                   type+"&token=" +
                   token);

           Log.e("askWay: ","https://test.api-server.example/api/server_get_token?type="+
                   type+"&token=" +
                   "***");
        }else if("AR".equals(BackgroundRenderActivtity.instance.uploadType)){
           type=4;
           sendRequest("https://test.api-server.example/api/server_get_token?type="+
                   type+"&token=" +
                   token);
           Log.e("askWay: ","https://test.api-server.example/api/server_get_token?type="+
                   type+"&token=" +
                   "***");

        }

    }
    /**
     * Runs on a new thread because execute() blocks. The response must contain all seven keys; a
     * missing key makes get return null and getAsString throw, which is printed and ends the chain
     * before any upload.
     */
    private void sendRequest(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(address)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    Log.e("run: ", "返回的数组请求" + responseData);
                    JsonParser parser = new JsonParser();  //创建json解析器
                    JsonObject json = parser.parse(responseData).getAsJsonObject();  //创建jsonObject对象
                    accessid = json.get("accessid").getAsString();  //由于是字符串
                    host = json.get("host").getAsString();
                    policy = json.get("policy").getAsString();
                    signature = json.get("signature").getAsString();
                    callback = json.get("callback").getAsString();
                    dir = json.get("dir").getAsString();
                    expire = json.get("expire").getAsString();


                    Log.e("run: ", "需要传输的参数"
                            + "accessid:" + accessid
                            + "host:" + host
                            + "policy:" + policy
                            + "signature:" + signature

                            + "callback:" + callback
                            + "dir:" + dir);
                    Log.e("run: ", "要上传文件的路径" + FilePathPhoto + FilePathTalk + FilePathFace);
                    // Called only after every credential field has been assigned, so the upload
                    // uses credentials fetched for the current type.
                    sendAliRequest();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }

    private void sendAliRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    OkHttpClient client = new OkHttpClient();
                    File file=null;
                    // If type is outside 1 to 6, file stays null and building the request throws;
                    // the exception is caught, and the chain stops.
                    if(type==1){
                         file = new File(FilePathPhoto);//创建一个file类型
                     }else if(type==2){
                         file= new File(FilePathTalk);//录音
                     }else if(type==3){
                         file= new File(FilePathFace);
                     } else  if(type==4){
                        file = new File(FilePathPhoto);//创建一个file类型
                    }else if(type==5){
                        file= new File(FilePathTalk);//录音
                    }else if(type==6){
                        file= new File(FilePathFace);
                    }
                    MediaType mediaType = MediaType.parse("multipart/form-data");//FORM数据格式
                    RequestBody photo = RequestBody.create(file, mediaType);
                    // The key is dir, then a 14-digit timestamp, then the file name. For example,
                    // dir "a/" and x.png give "a/" + timestamp + "x.png", so two uploads of the
                    // same name in the same second share a key.
                    String key = dir + randomFileName() + file.getName();
                    // The credential fields are passed on unchanged from sendRequest;
                    // success_action_status 200 asks for a plain 200 reply, which isSuccessful
                    // accepts below.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("key", key)
                            .addFormDataPart("OSSAccessKeyId", accessid)
                            .addFormDataPart("policy", policy)
                            .addFormDataPart("Signature", signature)
                            .addFormDataPart("callback",callback)
                            .addFormDataPart("file", file.getName(),photo)
                            .addFormDataPart("success_action_status","200")
                            .build();
                    Log.e("run1: ", photo.toString());
                    Log.e("run2: ",  file.getName());
                    Log.e("run3: ", key);
                    final Request request = new Request.Builder()
                            .url("https://example-bucket.oss-cn-beijing.aliyuncs.com")
                            .addHeader("Content-Type", "multipart/form-data; boundary=9431149156168")
                            .post(requestBody)
                            .build();
                    Log.e("run: ", requestBody.toString() );

                    // enqueue returns at once and runs the callback on the client's thread. A
                    // failure is only logged, so the chain halts with isContinue still true and no
                    // finish request is sent.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("onFailure: ","回调失败了" );
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Reading the body consumes it. Only a successful status moves the
                            // chain on to the next type.
                            Log.e("onResponse: ",response.message()+response.body().string());
                            Log.e("onResponse: 成功回调",response.toString());
                            if (response.isSuccessful()) {
                                isContinue();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Moves to the next type. For QinQing, types 2 and 3 each fetch new credentials and upload,
     * and reaching 4 sends the finish request with 1. For AR, types 5 and 6 do the same, and
     * reaching 7 sends 2. uploadType is read again at each step, so a value other than QinQing or
     * AR mid-chain stops it silently.
     */
    public void isContinue() {
        if(isContinue){
            type=type+1;
            if("QinQing".equals(BackgroundRenderActivtity.instance.uploadType)){
                if(type==4){
                    isContinue=false;
                    sendFinshiRequest(1);
                    return;
                }

                // Uses MenuMainActivity's token, not the token passed to askWay.
                sendRequest("https://test.api-server.example/api/server_get_token?type="+
                        type+"&token=" +
                        MenuMainActivity.instance.token);

                Log.e("isContinue: ","https://test.api-server.example/api/server_get_token?type="+
                        type+"&token=" +
                        "***");
            }else if("AR".equals(BackgroundRenderActivtity.instance.uploadType)){
                if(type==7){
                    isContinue=false;
                    sendFinshiRequest(2);
                    return;
                }
                sendRequest("https://test.api-server.example/api/server_get_token?type="+
                        type+"&token=" +
                        MenuMainActivity.instance.token);

                Log.e("isContinue: ","https://test.api-server.example/api/server_get_token?type="+
                        type+"&token=" +
                        "***");
            }

        }
    }

    String randomFileName() {

        // Formats the current time to second resolution in the device's default time zone, giving
        // 14 digits, year first.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        return simpleDateFormat.format(date);

    }

    //发请求告诉服务器已经上传完毕
    private void sendFinshiRequest(final int type) {
        // The parameter hides the static type field: 1 for QinQing, 2 for AR, sent as
        // affeciton_type. toastFinsh is called from this background thread only after the reply
        // body is read, and any exception skips it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://test.api-server.example/api/success_callback?token="+ MenuMainActivity.instance.token+
                                    "&affeciton_type="+type)
                            .get()
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    Log.e("run: 上传完毕啊", responseData);

                    BackgroundRenderActivtity.instance.toastFinsh();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }

}
