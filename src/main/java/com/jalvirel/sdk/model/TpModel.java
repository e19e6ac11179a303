/*
 * Mutable configuration bean grouping asset paths, node scale, translation and rotation values,
 * logo placement, loop flags, an ordered list of actions and a set of subtitle entries. Every
 * accessor reads or writes one field directly, with no validation, copying or derived values, so
 * callers must keep related fields consistent themselves. Unset object fields stay null, floats
 * stay 0 and flags stay false until a setter runs. The nested TpActionModel pairs an animation
 * string with its own loop flag.
 */
package com.jalvirel.sdk.model;

import java.util.ArrayList;
import java.util.HashSet;

public class TpModel {
    private String matreialTexturePath;
    private String targetDeformPath;
    private String skeletonPath;
    //Node Scale
    private float NodeScaleX;
    private float NodeScaleY;
    private float NodeScaleZ;
    //Node Trans, Only use TransX TransY
    private float NodeTransX;
    private float NodeTransY;
    //LogoCfg  ---------------------------
    private String logoImagePath;
    /**
     * Position and size are raw floats with no unit or range check, so zero or negative width and
     * height are accepted.
     */
    private float logoPosX;
    private float logoPosY;
    private float logoWidth;
    private float logoHeight;
    //Node rotation quaternion
    private float NodeQuat0;
    private float NodeQuat1;
    private float NodeQuat2;
    private float NodeQuat3;

    //Multiple animations
    ArrayList<TpActionModel> tpActionModels;
    /**
     * A single animation path kept alongside the tpActionModels list; nothing here links the two
     * or keeps them consistent.
     */
    private String animationPath;
    private boolean isSkeletonLoop;
    private boolean isAnimationLoop;

    //SubTitleModel
    private HashSet<TpSubTitleModel> tpSubTitleModels;

    public String getMatreialTexturePath() {
        return matreialTexturePath;
    }

    public void setMatreialTexturePath(String matreialTexturePath) {
        this.matreialTexturePath = matreialTexturePath;
    }

    public String getTargetDeformPath() {
        return targetDeformPath;
    }

    public void setTargetDeformPath(String targetDeformPath) {
        this.targetDeformPath = targetDeformPath;
    }

    public String getSkeletonPath() {
        return skeletonPath;
    }

    public void setSkeletonPath(String skeletonPath) {
        this.skeletonPath = skeletonPath;
    }

    public String getAnimationPath() {
        return animationPath;
    }

    public void setAnimationPath(String animationPath) {
        this.animationPath = animationPath;
    }

    /**
     * Scale fields start at 0, not 1, so a model whose scale setters are never called carries zero
     * scale on every axis.
     */
    public float getNodeScaleX() {
        return NodeScaleX;
    }

    public void setNodeScaleX(float nodeScaleX) {
        NodeScaleX = nodeScaleX;
    }

    public float getNodeScaleY() {
        return NodeScaleY;
    }

    public void setNodeScaleY(float nodeScaleY) {
        NodeScaleY = nodeScaleY;
    }

    public float getNodeScaleZ() {
        return NodeScaleZ;
    }

    public void setNodeScaleZ(float nodeScaleZ) {
        NodeScaleZ = nodeScaleZ;
    }

    public float getNodeTransX() {
        return NodeTransX;
    }

    public void setNodeTransX(float nodeTransX) {
        NodeTransX = nodeTransX;
    }

    public float getNodeTransY() {
        return NodeTransY;
    }

    public void setNodeTransY(float nodeTransY) {
        NodeTransY = nodeTransY;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public float getLogoPosX() {
        return logoPosX;
    }

    public void setLogoPosX(float logoPosX) {
        this.logoPosX = logoPosX;
    }

    public float getLogoPosY() {
        return logoPosY;
    }

    public void setLogoPosY(float logoPosY) {
        this.logoPosY = logoPosY;
    }

    public float getLogoWidth() {
        return logoWidth;
    }

    public void setLogoWidth(float logoWidth) {
        this.logoWidth = logoWidth;
    }

    public float getLogoHeight() {
        return logoHeight;
    }

    public void setLogoHeight(float logoHeight) {
        this.logoHeight = logoHeight;
    }

    public boolean isSkeletonLoop() {
        return isSkeletonLoop;
    }

    public void setSkeletonLoop(boolean skeletonLoop) {
        isSkeletonLoop = skeletonLoop;
    }

    public boolean isAnimationLoop() {
        return isAnimationLoop;
    }

    public void setAnimationLoop(boolean animationLoop) {
        isAnimationLoop = animationLoop;
    }

    /**
     * Returns the stored set itself. TpSubTitleModel does not override equals or hashCode, so
     * entries are compared by identity: two entries with equal fields are both kept, and iteration
     * order is not insertion order.
     */
    public HashSet<TpSubTitleModel> getTpSubTitleModels() {
        return tpSubTitleModels;
    }

    public void setTpSubTitleModels(HashSet<TpSubTitleModel> tpSubTitleModels) {
        this.tpSubTitleModels = tpSubTitleModels;
    }

    public float getNodeQuat0() {
        return NodeQuat0;
    }

    public void setNodeQuat0(float nodeQuat0) {
        NodeQuat0 = nodeQuat0;
    }

    public float getNodeQuat1() {
        return NodeQuat1;
    }

    public void setNodeQuat1(float nodeQuat1) {
        NodeQuat1 = nodeQuat1;
    }

    public float getNodeQuat2() {
        return NodeQuat2;
    }

    public void setNodeQuat2(float nodeQuat2) {
        NodeQuat2 = nodeQuat2;
    }

    public float getNodeQuat3() {
        return NodeQuat3;
    }

    public void setNodeQuat3(float nodeQuat3) {
        NodeQuat3 = nodeQuat3;
    }

    /**
     * Returns the list itself, not a copy. Unlike every other field of this class, the field is
     * package-private, so same-package code can also read or replace it directly.
     */
    public ArrayList<TpActionModel> getTpActionModels() {
        return tpActionModels;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this model;
     * null is accepted.
     */
    public void setTpActionModels(ArrayList<TpActionModel> tpActionModels) {
        this.tpActionModels = tpActionModels;
    }

    /**
     * Declared apart from the other loop flags but independent of them; it defaults to false, and
     * no code here combines it with isAnimationLoop.
     */
    private boolean isAutoAnimationLoop;

    public boolean isAutoAnimationLoop() {
        return isAutoAnimationLoop;
    }

    public void setAutoAnimationLoop(boolean autoAnimationLoop) {
        isAutoAnimationLoop = autoAnimationLoop;
    }

    /**
     * Pairs one animation string with its own loop flag; the only constructor needs both values,
     * and the setters can change either later.
     */
    public static class TpActionModel {
        private String anim;
        private boolean isLoop;

        public TpActionModel(String anim, boolean isLoop) {
            this.anim = anim;
            this.isLoop = isLoop;
        }

        public String getAnim() {
            return anim;
        }

        public void setAnim(String anim) {
            this.anim = anim;
        }

        public boolean isLoop() {
            return isLoop;
        }

        public void setLoop(boolean loop) {
            isLoop = loop;
        }
    }


}
