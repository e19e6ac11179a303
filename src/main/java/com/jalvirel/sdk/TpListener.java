/*
 * Callbacks an engine delivers for animation start, finish and launch completion.
 */
package com.jalvirel.sdk;

public interface TpListener {
    void onAnimationStart(TPEngineSDK tpEngineSDK);

    void onAnimationFinish(TPEngineSDK tpEngineSDK);

    void onLaunchFinish(TPEngineSDK tpEngineSDK);
}
