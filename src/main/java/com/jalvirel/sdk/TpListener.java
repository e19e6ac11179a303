package com.jalvirel.sdk;

/**
 * Callbacks go through the shared proxy in TPEngineSDK; onLaunchFinish reaches this listener only
 * when fired on the main thread.
 */
public interface TpListener {
    void onAnimationStart(TPEngineSDK TPEngineSDK);

    void onAnimationFinish(TPEngineSDK TPEngineSDK);

    void onLaunchFinish(TPEngineSDK tpEngineSDK);
}
