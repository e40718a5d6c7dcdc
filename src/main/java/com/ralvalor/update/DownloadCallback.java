package com.ralvalor.update;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvalor.update.enums.DownLoadFileError;

/**
 * ClassName : DownloadCallback
 * Description : 下载文件的回调接口
 * <pre>
 * onStart(String fileId)   下载文件开始，会将现在下载文件的id传输回来
 * onProgress(String fileId, long totalSize, long cSize)    下载文件进度的回调，可以拿到文件的下载进度，通知到UI。并且通过fileId进行是哪个文件的进度
 * onStop(String fileId)    下载文件中止的回调，表示取消了某个文件的下载，用户点击了取消后会回调，需要在这个回调中判断下载状态
 * onError(String fileId, DownLoadFileError error, @Nullable Exception e)    下载文件中出现了错误，并将下载错误类型和下载错误的异常抛出
 * unit()   分隔单元，主要用来确定下载回调的频率（例如：设置为10则表示可能10次进度回调后才调用一次进度回调，如果不准确则会根据文件当前进度进行处理）
 * </pre>
 */
public interface DownloadCallback {

    /**
     * @Description 下载文件开始，会将现在下载文件的id传输回来
     * @param fileId : 下载文件指向的文件id
     */
    void onStart(@NonNull String fileId);

    /**
     * @Description 下载文件进度的回调，可以拿到文件的下载进度，通知到UI。并且通过fileId进行是哪个文件的进度
     * @param fileId : 下载文件指向的文件id
     * @param totalSize : 文件的总大小，此大小为文件在服务器上的大小，可能与本地看到的大小不一致 Byte
     * @param cSize : 文件当前已经下载的大小 Byte
     */
    void onProgress(@NonNull String fileId, long totalSize, long cSize);

    /**
     * @Description 下载文件中止的回调，表示取消了某个文件的下载，用户点击了取消后会回调，需要在这个回调中判断下载状态
     * @param fileId : 下载文件指向的文件id
     */
    void onStop(@NonNull String fileId);

    /**
     * @Description 下载文件中出现了错误，并将下载错误类型和下载错误的异常抛出
     * @param fileId : 下载文件指向的文件id
     * @param error :   错误类型
     * @param e : 错误异常，可能是没抛出异常
     */
    void onError(@NonNull String fileId, @NonNull DownLoadFileError error, @Nullable Exception e);

    /**
     * @Description 下载文件完成的回调
     * @param fileId : 下载文件指向的文件id
     * @param downloadPath : 本地的下载路径，如果需要获取下载的文件，可以通过该路径进行
     */
    void onComplete(@NonNull String fileId, @NonNull String downloadPath);

    /**
     * @Description 分隔单元，主要用来确定下载回调的频率（例如：设置为10则表示可能10次进度回调后才调用一次进度回调，如果不准确则会根据文件当前进度进行处理）
     * @return int
     */
    int unit();

    /**
     * 下载的目录文件
     *
     * @return 文件的存放路径
     */
    @NonNull
    String downloadDir();
}
