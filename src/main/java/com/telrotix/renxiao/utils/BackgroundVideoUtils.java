/*
 * Turns a photo into an animated 3D video in the background. The photo is uploaded as a multipart
 * POST for face reconstruction, and the JSON reply is parsed into a FaceNetworkModel. Its texture
 * and obj files are then downloaded in parallel, the TPEngineSDK plays the model off-screen, and
 * 900 frames are encoded through the inherited GeneratedMovie helpers. Every step runs as a
 * message on a private Looper thread started by the constructor. Network and download callbacks
 * re-enter through the send* methods, and the ResultListner supplies the token and paths and
 * receives the outcome. The steps share instance fields, so a second call overwrites those used by
 * any run in progress.
 */
package com.telrotix.renxiao.utils;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalvirel.sdk.TPEngineSDK;
import com.jalvirel.sdk.TpListener;
import com.jalvirel.sdk.model.TpModel;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.telrotix.renxiao.AdjustFacePointActivity;
import com.telrotix.renxiao.api.BaseAPI;
import com.telrotix.renxiao.model.FaceNetworkModel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 通过传入一张图片，异步将生成一个带有动画的视频
 */
public class BackgroundVideoUtils extends GeneratedMovie implements Runnable {
    private static final String TAG = "BackgroundVideoUtils";

    /**
     * Each send* method posts one of these codes, and BackgroundVideoHandler.handleMessage maps
     * each code to the next pipeline step.
     */
    private static final int MSG_GEN_VIDEO = 1;
    private static final int MSG_GEN_VIDEO_FAIL = 2;
    private static final int MSG_REBUILD = 3;
    private static final int MSG_DOWNLOAD = 4;
    private static final int MSG_START_RECORD = 5;
    private static final int MSG_GEN_VIDEO_SUCEED = 6;
    //错误code：请求失败
    private static final int ERROR_CODE_REQUEST = 1;
    //错误code：后台返回的响应解析失败
    private static final int ERROR_CODE_RESPONSE_ANALYSIS_EXCEPTION = 2;
    //错误code：下载资源失败
    private static final int ERROR_CODE_DOWNLOAD_FAIL = 3;
    //错误code：编码器准备失败
    private static final int ERROR_CODE_PREPARE_ENCODER = 4;

    private String imagePath;
    private String anim;
    private String skeleton;
    /**
     * Rounded down to a multiple of 16, then used alike for the encoder size, the engine surface
     * and the GL viewport.
     */
    private int imageWidth;
    private int imageHeight;
    private ResultListner resultListner;

    /**
     * Serves both as the encoder frame rate and as a factor in the 900-frame loop count;
     * TIME_PER_FRAME (1/30 s) is how far the engine animation advances per rendered frame.
     */
    private static final int FRAMES_PER_SECOND = 30;
    private static final float TIME_PER_FRAME = 1f / FRAMES_PER_SECOND;
    private static final String MIME_TYPE = "video/avc";

    private boolean mRunning;
    /**
     * Written on the worker thread in run() but read by send* methods called from OkHttp and
     * downloader threads, hence volatile.
     */
    private volatile BackgroundVideoHandler mHandler;
    private boolean mReady;
    private Object mReadyFence = new Object();      // guards ready/running

    /**
     * Created lazily in handleLuanchRecorder and set back to null by releaseEncoder, so each
     * recording after a release builds a new engine.
     */
    private TPEngineSDK currentTPEngineSDK;
    private FaceNetworkModel currentModel;

    public BackgroundVideoUtils() {
        // A static flag on AdjustFacePointActivity keeps FileDownloader setup to once per process;
        // setup needs getContext() to find the Application through reflection.
        if (!AdjustFacePointActivity.isLoadDownloadManager) {
            AdjustFacePointActivity.isLoadDownloadManager = true;
            FileDownloader.setupOnApplicationOnCreate(getContext())
                    .connectionCreator(new FileDownloadUrlConnection
                            .Creator(new FileDownloadUrlConnection.Configuration()
                            .connectTimeout(15_000) // set connection timeout.
                            .readTimeout(15_000) // set read timeout.
                    ))
                    .commit();
        }

        // Start up the BackgroundVideoUtils thread.  It'll sit in a loop, waiting for the
        // handler to tell it to do something.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, TAG + " thread already running");
                return;
            }
            mRunning = true;

            // The new thread runs run(), which sets mReady and notifies; the loop below re-checks
            // mReady so spurious wakeups and ignored interrupts keep the constructor blocked until
            // the handler exists.
            new Thread(this, TAG).start();
            //阻塞等待
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void run() {
        // Establish a Looper for BackgroundVideoUtils thread.
        Looper.prepare();

        // Looper.prepare() must precede handler creation so that BackgroundVideoHandler binds to
        // this thread's queue rather than the caller's.
        synchronized (mReadyFence) {
            mHandler = new BackgroundVideoHandler(this);
            mReady = true;
            mReadyFence.notify();
        }

        Looper.loop();

        Log.d(TAG, TAG + " thread exiting");
        // Once the loop ends, clearing mReady makes every send* method return silently, so later
        // messages are dropped instead of hitting a null handler.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    /**
     * 异步生成视频
     * @param imagePath 用户拍照的图片路径
     * @param resultListner 回调
     */
    public void generateVideoInBackground(String imagePath, String anim, String skeleton, ResultListner resultListner) {
        this.imagePath = imagePath;
        this.anim = anim;
        this.skeleton = skeleton;
        this.resultListner = resultListner;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header dimensions without allocating a bitmap; an
        // unreadable file leaves outWidth/outHeight at -1.
        BitmapFactory.decodeFile(imagePath, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        // For example, a 1080x1440 photo gives 1080 % 16 = 8, so 1072, and 1440 % 16 = 0, so 1440
        // stays.
        imageWidth -= imageWidth % 16;
        imageHeight -= imageHeight % 16;

        sendStartGenerate();
    }

    /**
     * 用已有的模型异步生成视频
     */
    public void generateVideoInBackground(FaceNetworkModel model, String anim, String skeleton, ResultListner resultListner) {
        // Upload and download are skipped; the model must already carry its obj and texture paths.
        // imageWidth/imageHeight keep the values from the previous image-based call; a fresh
        // instance takes them from the model's texture, rounded down to multiples of 16.
        this.currentModel = model;
        this.anim = anim;
        this.skeleton = skeleton;
        this.resultListner = resultListner;
        if (imageWidth == 0 || imageHeight == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getTexturePath(), options);
            imageWidth = options.outWidth - options.outWidth % 16;
            imageHeight = options.outHeight - options.outHeight % 16;
        }

        // Jumps straight to MSG_DOWNLOAD, so the handler launches the recorder without any upload
        // or download.
        sendDownloadSucceed();
    }

    /**
     * 发消息到子线程，开始生成视频
     */
    private void sendStartGenerate() {
        // If the worker thread is not ready the request is dropped with no callback; the lock only
        // guards the check, and the send happens outside it.
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_GEN_VIDEO));
    }

    /**
     * 发消息到子线程，此线程生成视频失败
     */
    private void sendGenerateFail(int errorCode) {
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_GEN_VIDEO_FAIL, errorCode));
    }


    /**
     * 发消息到子线程，此线程生成视频成功
     */
    private void sendGenerateSucceed() {
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_GEN_VIDEO_SUCEED, 0));
    }

    /**
     * 重建模型成功
     */
    private void sendRebuildSucceed(FaceNetworkModel model) {
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_REBUILD, model));
    }

    /**
     * 资源（obj和texture）已就绪，开始启动录制
     */
    private void sendDownloadSucceed() {
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD));
    }

    /**
     * 发消息到子线程，3D引擎初始化完成，开始录制视频
     */
    private void sendRecordVideo() {
        synchronized (mReadyFence){
            if (!mReady) {return;}
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORD));
    }

    private void handleGenerateVideoInBackground() {
        // Runs on the worker thread, so generateToken is called there; passing null points makes
        // createHttpCall send only the photo part.
        String token = resultListner.generateToken();
        Call call = createHttpCall(imagePath, null, null, token);
        //将请求添加到调度中，并设置响应回调
        //OkHttp会自动帮我们开启子线程来执行网络请求
        call.enqueue(new Callback() {
            // OkHttp calls back on its own thread, so both outcomes are routed back to the worker
            // thread through send* messages.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "失败：" + e.toString());
                sendGenerateFail(ERROR_CODE_REQUEST);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A parse failure, an empty body that makes Gson return null, or a null body
                    // all throw here and become ERROR_CODE_RESPONSE_ANALYSIS_EXCEPTION.
                    String responseString = response.body().string();
                    FaceNetworkModel rspEntity = new Gson().fromJson(responseString, FaceNetworkModel.class);
                    // err_code 为 0 表示成功
                    if (rspEntity.getErr_code() == 0) {
                        sendRebuildSucceed(rspEntity);
                    } else {
                        // A non-zero server err_code travels as the message object; the handler's
                        // fail branch reports only false to onResult.
                        sendGenerateFail(rspEntity.getErr_code());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendGenerateFail(ERROR_CODE_RESPONSE_ANALYSIS_EXCEPTION);
                }
            }
        });
    }

    /**
     * Builds a fresh OkHttpClient for each call. The multipart form always carries the file as
     * "photo"; "new_points" and "old_points" are added only when newPoints is non-empty.
     */
    private Call createHttpCall(String headImagePath, String newPoints, String oldPoints, String token) {
        File file = new File(headImagePath);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody requestBody;

        if (!TextUtils.isEmpty(newPoints)) {
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("new_points", newPoints)
                    .addFormDataPart("old_points", oldPoints)
                    .addFormDataPart("photo", file.getName(), body)
                    .build();
        } else {
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("photo", file.getName(), body)
                    .build();
        }



        String url = BaseAPI.ip_address + "/service/v1/face/tp_recon";

        // The token is sent verbatim as the Authorization header, with no scheme prefix added
        // here.
        Request.Builder builder = new Request.Builder().header("Authorization", token);

        //创建Call对象
        return client.newCall(
                builder.url(url).post(requestBody)
                        .build());
    }

    private void handleDownloadModel(final FaceNetworkModel model) {
        currentModel = model;
        // Keys are the two download URLs, and each value becomes true once that URL fails.
        // Successful URLs are removed, so an empty map means every file arrived. If texture and
        // obj share a URL, the map holds one entry.
        final HashMap<String, Boolean> downloadMap = new HashMap<>();
        downloadMap.put(currentModel.getRet().getTexture(), false);
        downloadMap.put(currentModel.getRet().getObj(), false);

        final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(new FileDownloadSampleListener() {
            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.d("feifei", "blockComplete taskId:" + task.getId() + ",filePath:" + task.getPath() + ",fileName:" +
                        task.getFilename() + ",speed:" + task.getSpeed() +",isReuse:"+task.reuse());
                // Each task calls back on its own thread, so the map is changed and checked under its lock.
                synchronized (downloadMap) {
                    // Tasks are matched to entries by URL; removing an entry marks that download
                    // as done.
                    if (downloadMap.containsKey(task.getUrl())) {
                        downloadMap.remove(task.getUrl());
                    }
                    // The local path is filed by extension: only names ending in .obj or .png
                    // update the model, and other names leave its paths unchanged.
                    if (task.getFilename().endsWith(".obj")) {
                        currentModel.setObjPath (task.getPath() + "/" + task.getFilename());
                    } else if (task.getFilename().endsWith(".png")) {
                        currentModel.setTexturePath(task.getPath() + "/" + task.getFilename());
                    }

                    checkDownlaodMap(downloadMap);
                }
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.d("feifei", "error taskId:" + task.getId() + ",e:" + e.getLocalizedMessage());
                synchronized (downloadMap) {
                    // Marks this URL as failed after FileDownloader has used up its automatic
                    // retries.
                    downloadMap.put(task.getUrl(), true);
                    checkDownlaodMap(downloadMap);
                }
            }
        });

        //初始化下载对象
        List<BaseDownloadTask> tasks = new ArrayList<>();
        // The second setPath argument treats the listener's path as a directory, so the file name
        // comes from the download; blockComplete rebuilds the full path as path + "/" + filename.
        tasks.add(FileDownloader.getImpl().create(currentModel.getRet().getTexture()).setPath(resultListner.resourceSavePath(), true));
        tasks.add(FileDownloader.getImpl().create(currentModel.getRet().getObj()).setPath(resultListner.resourceSavePath(), true));
        queueSet.setCallbackProgressTimes(100);
        queueSet.setCallbackProgressMinInterval(100);
        queueSet.setAutoRetryTimes(3);
        FileDownloader.enableAvoidDropFrame();
        // Both tasks download in parallel, and each finishes through blockComplete or error.
        queueSet.downloadTogether(tasks);
        queueSet.start();

    }

    /**
     * Returns true only when every remaining entry is marked failed; an empty map would also
     * return true, which is why checkDownlaodMap tests isEmpty first.
     */
    private boolean isAllFail(HashMap<String, Boolean> downloadMap) {
        for (Map.Entry<String, Boolean> entry : downloadMap.entrySet()) {
            if (!entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trace: texture done and obj failed leaves {obj:true}, which counts as all failed and reports
     * code 3. Obj failed and texture pending leaves {obj:true, texture:false}, so it keeps
     * waiting. This runs on the downloader's callback thread, so faceNetworkModelGenerate is
     * called there.
     */
    private void checkDownlaodMap(HashMap<String, Boolean> downloadMap) {
        if (downloadMap.isEmpty()) {
            resultListner.faceNetworkModelGenerate(currentModel);
            sendDownloadSucceed();
        } else if (isAllFail(downloadMap)) {
            sendGenerateFail(ERROR_CODE_DOWNLOAD_FAIL);
        }
    }

    /**
     * The encoder is prepared first. With no engine, one is created and onLaunchFinish plays the
     * model; an existing engine is switched to auto render mode and plays at once. In both cases
     * onAnimationStart switches to manual rendering and posts MSG_START_RECORD.
     */
    private void handleLuanchRecorder() {
        /**
         * 3d视频
         */
        try {
            //创建视频
            File outputFile = new File(resultListner.videoSavePath());
            // The fourth value is three times the pixel count; for example, 1072x1440 gives
            // 4,631,040.
            prepareEncoder(MIME_TYPE, imageWidth, imageHeight, imageWidth * imageHeight * 3, FRAMES_PER_SECOND, outputFile);
            if (currentTPEngineSDK == null) {
                currentTPEngineSDK = new TPEngineSDK(null, "TPEngineSDK");
                currentTPEngineSDK.setTpListener(new TpListener() {
                    @Override
                    public void onLaunchFinish(TPEngineSDK tpEngineSDK) {
                        playModel(currentModel);
                    }

                    @Override
                    public void onAnimationStart(TPEngineSDK tpEngineSDK) {
                        //离屏渲染
                        tpEngineSDK.setRenderMode(TPEngineSDK.ManualRenderMode);
                        sendRecordVideo();
                    }

                    @Override
                    public void onAnimationFinish(TPEngineSDK tpEngineSDK) {

                    }
                });
                // The engine surface uses the same rounded size as the encoder, so rendered frames
                // match the encoded frame dimensions.
                currentTPEngineSDK.createOrUpdateEngine(imageWidth, imageHeight);
            } else {
                currentTPEngineSDK.setRenderMode(TPEngineSDK.AutoRenderMode);
                playModel(currentModel);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from preparing the encoder skips engine setup and is reported as
            // ERROR_CODE_PREPARE_ENCODER.
            sendGenerateFail(ERROR_CODE_PREPARE_ENCODER);
        }
    }

    private void handleRecordVideo() {
        // 30 * 10 * 3 = 900 frames. The loop holds the worker thread for the whole recording, so
        // other messages queue until it returns.
        for (int i = 0; i < FRAMES_PER_SECOND * 10 * 3; i++) {
            // Feed any pending encoder output into the muxer.
            drainEncoder(false);

            // Generate a new frame of input.
            generateFrame(i);

            // Submit it to the encoder.  The eglSwapBuffers call will block if the input
            // is full, which would be bad if it stayed full until we dequeued an output
            // buffer (which we can't do, since we're stuck here).  So long as we fully drain
            // the encoder before supplying additional input, the system guarantees that we
            // can supply another frame without blocking.
            long presentationTimeNsec = computePresentationTimeNsec(i);
            submitFrame(presentationTimeNsec);
            //释放纹理，解锁引擎的当前线程
            releaseFrame();
        }
        // send end-of-stream to encoder, and drain remaining output
        drainEncoder(true);

        //录制视频结束
        releaseEncoder();
        //发消息告诉上层，生成视频成功
        sendGenerateSucceed();
    }

    private void releaseFrame() {
        // Unlocks the engine locked by getTextureLockEngineAndRender; it runs for every frame,
        // even when no texture was drawn.
        currentTPEngineSDK.releaseTextureUnlockEngine();
    }

    /**
     * 生成一帧图片
     * @param frameIndex 帧序号
     */
    private void generateFrame(int frameIndex) {
        //获取当前帧纹理ID并幻灯到帧缓冲区渲染
        int texture = currentTPEngineSDK.getTextureLockEngineAndRender(TIME_PER_FRAME);
        // Only a positive texture id is drawn; otherwise this frame's GL commands are skipped
        // before submitFrame.
        if (texture > 0) {
            GLES20.glClearColor(1, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, imageWidth, imageHeight);

            // mSprite2d and mTexProgram come from GeneratedMovie and draw the engine's texture
            // over the viewport.
            mSprite2d.setTexture(texture);
            mSprite2d.draw(mTexProgram);
        }
    }

    /**
     * 根据当前帧的index，计算这一帧的显示时间戳（纳秒）
     * @param frameIndex 帧序号
     * @return 显示时间戳
     */
    private static long computePresentationTimeNsec(int frameIndex) {
        long value;
        if (frameIndex < 8) {
            value = 1000000000L * frameIndex / 8 ;
        } else if (frameIndex - 8 < 8) {
            value = 1000000000L + 1000000000L * (frameIndex - 8) / 16;
        } else {
            value = 1000000000L + 1000000000L /2 + 1000000000L * (frameIndex - 16) / 30;
        }
        return value;
    }

    @Override
    protected void releaseEncoder() {
        super.releaseEncoder();
        if (currentTPEngineSDK != null) {
            currentTPEngineSDK.closeAndReleaseEngine();
            currentTPEngineSDK = null;
        }
    }


    /**
     * 开始渲染模型
     * @param model 要渲染的模型
     */
    private void playModel(FaceNetworkModel model) {
        // The model's local obj and texture paths go into a TpModel; animation and skeleton are
        // added, both looping, only when non-null. Gson serializes it to the JSON string that
        // playTpModel takes.
        TpModel tpModel = new TpModel();
        tpModel.setTargetDeformPath(model.getObjPath());
        tpModel.setMatreialTexturePath(model.getTexturePath());
        if (anim != null) {
            tpModel.setAnimationPath(anim);
            tpModel.setAnimationLoop(true);
        }
        if (skeleton != null) {
            tpModel.setSkeletonPath(skeleton);
            tpModel.setSkeletonLoop(true);
        }
        String tpModelJsonStr = new Gson().toJson(tpModel);
        currentTPEngineSDK.playTpModel(tpModelJsonStr);
    }

    /**
     * 通过反射获取当前的Application对象
     * @return 当前Application，失败时为null
     */
    public Application getContext() {
        Application application = null;
        try {
            // currentApplication is static, so invoke gets a null target; any of the four
            // reflective failures below leaves the result null.
            application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return application;
    }

    /**
     * Handler for BackgroundVideoUtils.  Used for messages sent from the UI thread to the
     * encoder thread.
     */
    private static class BackgroundVideoHandler extends Handler {
        /**
         * Results are posted here so that onResult always runs on the UI thread, not on the worker
         * thread.
         */
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        /**
         * The weak reference keeps a queued message from holding the encoder alive; once it is
         * collected, messages are logged and dropped.
         */
        private WeakReference<BackgroundVideoUtils> mWeakEncoder;

        public BackgroundVideoHandler(BackgroundVideoUtils encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            final BackgroundVideoUtils encoder = mWeakEncoder.get();
            if (encoder == null) {
                Log.w(TAG, "BackgroundVideoHandler.handleMessage: encoder is null");
                return;
            }

            // The chain runs GEN_VIDEO to upload, REBUILD to download, DOWNLOAD to launch, then
            // START_RECORD to record, with SUCEED and FAIL ending at onResult. An unknown code
            // throws out of Looper.loop on this thread.
            switch (what) {
                case MSG_GEN_VIDEO:
                    encoder.handleGenerateVideoInBackground();
                    break;
                case MSG_GEN_VIDEO_FAIL:
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // imagePath is whatever the last image-based call stored, so a
                            // model-based run on a fresh instance reports null here.
                            encoder.resultListner.onResult(encoder.imagePath, false);
                        }
                    });
                    break;
                case MSG_GEN_VIDEO_SUCEED:
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            encoder.resultListner.onResult(encoder.imagePath, true);
                        }
                    });
                    break;
                case MSG_REBUILD:
                    encoder.handleDownloadModel((FaceNetworkModel) obj);
                    break;
                case MSG_DOWNLOAD:
                    encoder.handleLuanchRecorder();
                    break;
                case MSG_START_RECORD:
                    encoder.handleRecordVideo();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }


    /**
     * The token and both paths are requested on the worker thread. faceNetworkModelGenerate is
     * called on the downloader's callback thread, and onResult on the main thread.
     */
    public static abstract class ResultListner {
        /**
         * 重建模型成功
         */
        public abstract void faceNetworkModelGenerate(FaceNetworkModel model);

        /**
         * 拿到登陆验证后的Token
         */
        public abstract String generateToken();

        /**
         * 资源存放目录
         */
        public abstract String resourceSavePath();

        /**
         * 视频存放路径
         */
        public abstract String videoSavePath();

        /**
         * 视频生成结果
         * @param success 是否成功
         */
        public abstract void onResult(String imagePath, boolean success);
    }
}
