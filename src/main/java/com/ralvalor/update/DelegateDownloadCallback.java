/*
 * Wraps another DownloadCallback so that each download event is passed on inside a Runnable given
 * to U.HandlerUtils.runOnMainThread, instead of being called directly on the reporting thread. The
 * two query methods, unit and downloadDir, return the wrapped callback's values directly on the
 * caller's thread.
 */
package com.ralvalor.update;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvalor.update.enums.DownLoadFileError;

/**
 * ClassName : DelegateDownloadCallback
 * Description : 下载回调的代理类，主要用于将回调切换到主线程执行
 */
class DelegateDownloadCallback implements DownloadCallback{

    /**
     * Receives every forwarded call; this class keeps no other state.
     */
    @NonNull
    private final DownloadCallback callback;

    DelegateDownloadCallback(@NonNull DownloadCallback downloadCallback) {
        this.callback = downloadCallback;
    }

    @Override
    public void onStart(@NonNull final String fileId) {
        // The Runnable may run after this method returns, so the event arguments are captured as
        // final values at call time.
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart(fileId);
            }
        });
    }

    @Override
    public void onProgress(@NonNull final String fileId, final long totalSize, final long cSize) {
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(fileId, totalSize, cSize);
            }
        });
    }

    @Override
    public void onStop(@NonNull final String fileId) {
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStop(fileId);
            }
        });
    }

    @Override
    public void onError(@NonNull final String fileId, @NonNull final DownLoadFileError error, @Nullable final Exception e) {
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(fileId, error, e);
            }
        });
    }

    @Override
    public void onComplete(@NonNull final String fileId, @NonNull final String filePath) {
        U.HandlerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(fileId, filePath);
            }
        });
    }

    /**
     * Return values cannot come back through a posted Runnable, so this call is made
     * synchronously.
     */
    @Override
    public int unit() {
        return callback.unit();
    }

    @Override
    @NonNull
    public String downloadDir() {
        return callback.downloadDir();
    }
}
