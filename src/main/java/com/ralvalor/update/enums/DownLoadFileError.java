package com.ralvalor.update.enums;

/**
 * ClassName : DownLoadFileError
 * Description : 下载文件的错误类型，通过DownloadCallback.onError回调
 */
public enum DownLoadFileError {
    /**
     * 已有检测或下载任务正在执行
     */
    DOWNLOAD_BUSY_ERROR,
    /**
     * 下载出错（请求下载地址失败、读写出错等）
     */
    DOWNLOAD_DEFAULT,
    /**
     * 下载完成的文件校验值与CheckCode不一致，文件已删除
     */
    DOWNLOAD_HASHCODE_ERROR,
    /**
     * 文件id为空
     */
    DOWNLOAD_NULL_FIELD_ID,
    /**
     * 服务器响应码错误
     */
    DOWNLOAD_SERVER_RESPONSE_ERROR,
    /**
     * 没有存储权限（无法创建下载目录或删除文件）
     */
    DOWNLOAD_STORGE_PERMISSION_ERROR
}
