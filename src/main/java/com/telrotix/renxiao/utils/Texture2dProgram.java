/*
 * Compiles a pass-through shader pair into one GLES20 program and draws a textured primitive with
 * it. The vertex shader copies positions straight to clip space and passes texture coordinates on,
 * and the fragment shader samples the bound 2D texture at those coordinates. The constructor
 * issues GL calls, so it needs a current context, such as the one GeneratedMovie sets up before
 * creating it.
 */
package com.telrotix.renxiao.utils;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 画2D贴图的GLES20程序
 */
class Texture2dProgram {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final int program;
    private final int aPosition;
    private final int aTextureCoord;

    Texture2dProgram() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Attribute locations are looked up once after linking and reused by every draw.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    /**
     * Returns the shader handle after compiling it; the constructor attaches it to the program.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount) {
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps its default of unit 0, which is why the texture is
        // bound on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two floats per vertex with an 8-byte stride match the packed x,y pairs in Sprite2d's
        // buffers.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Attributes, texture and program are unbound afterwards, so this draw leaves no GL state
        // behind for later code.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
