/*
 * Holds no fields; the tests place one default instance in a request's word list.
 */
package com.jalvirel.sdk.model;

public class SpeechAnimationTTSWordModel {
}
