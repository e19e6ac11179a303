/*
 * A full-screen quad. It holds four clip-space corners and matching texture coordinates in
 * native-order direct buffers, and Texture2dProgram draws it as a triangle strip using the last
 * texture id set.
 */
package com.telrotix.renxiao.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 铺满整个画面的贴图矩形
 */
class Sprite2d {
    /**
     * The corners run bottom-left, bottom-right, top-left, top-right, which gives two triangles in
     * a strip; the texture corners follow the same order.
     */
    private static final float[] VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

    private final FloatBuffer vertices = floatBuffer(VERTICES);
    private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
    private int textureId;

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in direct native-order memory as glVertexAttribPointer reads it.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public void draw(Texture2dProgram program) {
        // 8 floats at 2 per vertex gives a count of 4 vertices.
        program.draw(textureId, vertices, texCoords, VERTICES.length / 2);
    }
}
