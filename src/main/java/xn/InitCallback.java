/*
 * A one-method callback that takes the outcome of SDK setup as text.
 */
package xn;

/**
 * Answers SdkManager.init: null (or an empty text) when the SDK is ready, else why it failed.
 */
public interface InitCallback {
    void onInitResult(String errMsg);
}
