/*
 * Mutable bean describing one subtitle image by its position, size, image path and show time, each
 * stored and returned unchanged with no validation.
 */
package com.jalvirel.sdk.model;

/**
 * Inherits equals and hashCode from Object, so in the HashSet held by TpModel each instance is
 * distinct even when all of its fields match.
 */
public class TpSubTitleModel {

        private float subTitlePosX;
        private float subTitlePosY;
        private float subTitleWidth;
        private float subTitleHeight;
        private String subTitleImagePath;
        /**
         * A float with no stated unit; it defaults to 0, and any value, including a negative one,
         * is accepted.
         */
        private float showTime;

        public float getSubTitlePosX() {
            return subTitlePosX;
        }

        public void setSubTitlePosX(float subTitlePosX) {
            this.subTitlePosX = subTitlePosX;
        }

        public float getSubTitlePosY() {
            return subTitlePosY;
        }

        public void setSubTitlePosY(float subTitlePosY) {
            this.subTitlePosY = subTitlePosY;
        }

        public float getSubTitleWidth() {
            return subTitleWidth;
        }

        public void setSubTitleWidth(float subTitleWidth) {
            this.subTitleWidth = subTitleWidth;
        }

        public float getSubTitleHeight() {
            return subTitleHeight;
        }

        public void setSubTitleHeight(float subTitleHeight) {
            this.subTitleHeight = subTitleHeight;
        }

        public String getSubTitleImagePath() {
            return subTitleImagePath;
        }

        public void setSubTitleImagePath(String subTitleImagePath) {
            this.subTitleImagePath = subTitleImagePath;
        }

        public float getShowTime() {
            return showTime;
        }

        public void setShowTime(float showTime) {
            this.showTime = showTime;
        }

}
