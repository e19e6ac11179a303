/*
 * Base for subclasses that render frames with OpenGL ES 2 and encode them into an MP4 file.
 * prepareEncoder creates a MediaCodec encoder fed by an input Surface, makes an EGL context
 * current on that Surface in the calling thread, and builds the drawing helpers and a MediaMuxer.
 * Subclasses then draw, call submitFrame to timestamp and send each frame, and call drainEncoder
 * to move encoded output into the muxer. The muxer starts only when the encoder reports its output
 * format, and releaseEncoder tears everything down. Every call must stay on the thread that ran
 * prepareEncoder, because an EGL context is current only on one thread.
 */
package com.telrotix.renxiao.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 录制视频的基类：编码器的输入Surface上建立EGL环境（在调用线程上为当前环境），
 * 每帧画完后交给编码器，编码输出由MediaMuxer写入MP4文件
 */
public abstract class GeneratedMovie {
    /**
     * Key-frame interval in seconds, as MediaFormat.KEY_I_FRAME_INTERVAL defines it.
     */
    private static final int IFRAME_INTERVAL = 5;
    /**
     * Each dequeueOutputBuffer call waits at most 10 000 microseconds, that is 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * The Android EGL extension attribute that asks for a config whose surfaces can feed a video
     * encoder; it is used in the config attributes below.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * The track index stays -1 and mMuxerStarted stays false until the encoder's first format
     * change adds the track and starts the muxer.
     */
    private int mTrackIndex;
    private boolean mMuxerStarted;

    protected Sprite2d mSprite2d;
    protected Texture2dProgram mTexProgram;

    /**
     * 准备编码器、EGL环境和混合器
     */
    protected void prepareEncoder(String mimeType, int width, int height, int bitRate,
                                  int framesPerSecond, File outputFile) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // COLOR_FormatSurface makes the encoder take frames from its input Surface instead of from
        // byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(mimeType);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
        eglSetup(mInputSurface);

        // Texture2dProgram's constructor compiles shaders, so it can only be built after eglSetup
        // has made a context current.
        mSprite2d = new Sprite2d();
        mTexProgram = new Texture2dProgram();

        // The muxer is created but not started, because it can only start once drainEncoder has
        // added a track.
        mMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    private void eglSetup(Surface surface) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into indexes 0 and 1.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one matching config is requested, and configs[0] is used for both the context
        // and the window surface.
        EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Client version 2 matches the ES2 renderable bit above and the GLES20 calls in
        // Texture2dProgram.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // The window surface wraps the encoder's input Surface, so each eglSwapBuffers hands a
        // frame to the encoder.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        // Binding on this thread makes later GL calls in this thread draw into the encoder's
        // surface.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * 把编码器已有的输出写入混合器；endOfStream为true时先通知结束，并一直取到结束标志
     */
    protected void drainEncoder(boolean endOfStream) {
        // Ending input makes the encoder flush its pending frames and finally emit a buffer
        // flagged END_OF_STREAM.
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            // When no output is ready, a normal drain returns at once, while the final drain keeps
            // polling every 10 ms until the end flag arrives.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // MediaMuxer accepts no new track after start, so a second format change cannot be
                // handled.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                // The encoder's real output format is only known now, and it defines the single
                // video track.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 配置数据已在格式变化时交给混合器
                    mBufferInfo.size = 0;
                }
                // Zero-size samples are skipped, as are samples that come before the muxer has
                // started.
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    // Setting position and limit narrows the buffer to exactly this sample's bytes
                    // before it is written.
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                // Every dequeued buffer goes back to the encoder, whether or not it was written,
                // or the encoder would run out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * 设置当前帧的显示时间并交给编码器
     */
    protected void submitFrame(long presentationTimeNsec) {
        // The time is in nanoseconds and is set before the swap so it stamps this frame; for
        // example, frame 30 at 30 fps is 1 000 000 000 ns.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, presentationTimeNsec);
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    /**
     * Tears down in order: encoder, then EGL, then the input Surface, then the muxer; each guard
     * is reset, so a second call skips the parts already released.
     */
    protected void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before its surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            // Only a started muxer is stopped, because MediaMuxer.stop throws if the muxer never
            // started.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }
}
