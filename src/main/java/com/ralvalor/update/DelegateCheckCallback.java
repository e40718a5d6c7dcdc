/*
 * Wraps another CheckCallback and reposts both of its calls to the main thread through
 * U.HandlerUtils, so a check running on any thread reaches the wrapped callback there, behind
 * messages already queued.
 */
package com.ralvalor.update;

import android.support.annotation.NonNull;

import com.ralvalor.update.bean.CheckResult;

/**
 * ClassName : DelegateCheckCallback
 * Description : 检测回调的代理类，主要用于将回调切换到主线程执行
 */
class DelegateCheckCallback implements CheckCallback {

    @NonNull
    private final CheckCallback callback;

    DelegateCheckCallback(@NonNull CheckCallback checkCallback) {
        this.callback = checkCallback;
    }

    @Override
    public void onChecking() {
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onChecking();
            }
        });
    }

    @Override
    public void onCheckResult(@NonNull final CheckResult checkResult) {
        // The final parameter lets the posted Runnable deliver the same result object later.
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onCheckResult(checkResult);
            }
        });
    }
}
