/*
 * Downloads one APK into the callback's download directory in ranged chunks on an AsyncTask
 * background thread, resuming from the length the local file already has. doInBackground checks
 * the id, the directory and the target path, opens the file, asks the server for the real download
 * URL, then loops: it requests the range from currentLength to endIndex, appends it, and advances
 * the offset until it reaches the expected size. seekFile is the shared step after each chunk: it
 * either publishes progress and moves the write pointer, or verifies the finished file. The
 * volatile isStop flag, set by stop() from another thread, is read only at the top of each loop
 * pass.
 */
package com.ralvalor.update;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.DownLoadFileError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 文件下载的异步任务。
 */
class DownloadTask extends AsyncTask<String, Long, Boolean> {
    /**
     * Tag
     */
    private final String TAG = DownloadTask.class.getSimpleName();
    /**
     * 读取缓冲区的单位长度。<p/>
     * 默认为512K，即524288byte。
     */
    private final int BUFFER_UNIT = 1024 * 512;
    /**
     * apk下载的项目名称。
     */
    private final String DOWNLOAD_PROJECT_NAME = "/Update/api/upgrade/downloadApk.do?fileId=";
    /**
     * 文件信息
     */
    private final CheckResult.Update.File file;
    /**
     * 回调接口
     */
    private final DownloadCallback callback;
    /**
     * 服务器访问的基地址
     */
    private final String baseUrl;
    /**
     * 是否被终止的标识。<p/>
     * <pre>true : 终止下载任务</pre>
     * <pre>false : 不做处理
     * </p>
     */
    private volatile boolean isStop = false;
    /**
     * certName, pass and context are handed to the socket factory on every request, both for the
     * URL lookup and for each chunk connection.
     */
    private String certName;
    private String pass;
    private Context context;

    //===================Constructor===================
    DownloadTask(@NonNull CheckResult.Update.File file,
                 @NonNull DownloadCallback callback,
                 @NonNull String baseUrl,
                 Context context,
                 String certName,
                 String pass) {
        this.context = context;
        this.file = file;
        // All callbacks below go through this DelegateDownloadCallback wrapper; the caller's own
        // instance is not kept as a field.
        this.callback = new DelegateDownloadCallback(callback);
        this.baseUrl = baseUrl;
        this.certName = certName;
        this.pass = pass;
    }

    /**
     * 停止下载
     */
    synchronized void stop() {
        // Only raises the flag. doInBackground sees it at the next loop test, so the chunk in
        // progress is still written in full before onStop is posted.
        isStop = true;
    }
    //===================Constructor===================


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so onStart comes before any progress or
        // error for this file id.
        callback.onStart(file.getFileId());
    }

    /**
     * Returns true only when the whole file is present and its check code matches. Every false
     * return has already reported onError or posted onStop. The varargs fileIds are not read; the
     * id comes from the file field.
     */
    @Override
    protected Boolean doInBackground(String... fileIds) {
        final String fileId = file.getFileId();
        // A null or empty id is reported as DOWNLOAD_NULL_FIELD_ID before any disk access.
        if (checkFileId(file.getFileId()))
            return false;
        RandomAccessFile randomAccessFile = null;
        try {
            if (checkDir(fileId))
                return false;
            // The target is "<downloadDir>/<fileId>.apk", which is the same path that
            // onPostExecute reports on completion.
            File targetFile = new File(callback.downloadDir() + "/" + fileId + ".apk");
            // fileId becomes part of the path, so an id such as "../x" would resolve outside the
            // directory. Such paths are refused here, before any file is created.
            if (!isInsideDir(new File(callback.downloadDir()), targetFile)) {
                Log.d(TAG, "====文件路径不在下载目录中====");
                callback.onError(fileId, DownLoadFileError.DOWNLOAD_DEFAULT, null);
                return false;
            }
            // Creates an empty file when none exists, so targetFile.length() below is 0 for a
            // fresh download.
            if (checkFile(fileId, targetFile))
                return false;
            // 当前下载进度 = 本地已下载部分的文件大小
            long currentLength = targetFile.length();
            // 用于写数据的随机写入流
            randomAccessFile = new RandomAccessFile(targetFile, "rws");

            // Resume case: if the existing file already holds fSize bytes, seekFile verifies it
            // and the task ends without any network call. Otherwise seekFile publishes the current
            // length as progress and puts the write pointer there.
            Boolean resultBool = seekFile(fileId, currentLength, randomAccessFile, targetFile);
            if (resultBool != null)
                return resultBool;

            // 根据断点的位置，返回结束位置，即：请求数据时，Range头的结束值
            long endIndex = getEndIndex(currentLength);

            // 返回url地址
            String url = getFileUrl(baseUrl, fileId);
            // Each pass downloads one range of at most callback.unit() bytes. For example, with
            // fSize 1000 and unit 300 the ranges are 0-299, 300-599, 600-899 and 900-999.
            while (!isStop) {

                // 使用HttpURLConnection进行网络请求
                HttpURLConnection httpURLConnection =
                        U.HttpUtils.getDownloadFileConn(url, currentLength, endIndex, U.MySSLSocketFactory.getSocketFactory(context, certName, pass));

                // Both 200 and 206 are accepted. Any other code ends the task with
                // DOWNLOAD_SERVER_RESPONSE_ERROR.
                final int resCode = httpURLConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_PARTIAL) {
                    InputStream input = httpURLConnection.getInputStream();
                    if (input == null) {
                        Log.d(TAG, "====文件下载出错====");
                        callback.onError(fileId, DownLoadFileError.DOWNLOAD_DEFAULT, null);
                        return false;
                    } else {
                        // 正常拿到数据，将流写入本地文件
                        appendStream(randomAccessFile, input);
                        input.close();
                    }
                } else {
                    // 服务器返回错误
                    Log.d(TAG, "====服务器响应错误，响应码：" + resCode + "====");
                    callback.onError(fileId, DownLoadFileError.DOWNLOAD_SERVER_RESPONSE_ERROR, null);
                    return false;
                }
                // The next offset is taken from the end of the requested range, not from the
                // number of bytes actually written.
                currentLength = endIndex + 1;
                // After the last range, currentLength equals fSize, so seekFile verifies and this
                // returns true or false. Before that it returns null and the loop continues.
                resultBool = seekFile(fileId, currentLength, randomAccessFile, targetFile);
                if (resultBool != null)
                    return resultBool;
                // 设置下个循环中的结束位置
                endIndex = getEndIndex(currentLength);
            }
            // Reached only when isStop ends the loop; onStop is posted to the main thread.
            U.HandlerUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onStop(fileId);
                }
            });
            return false;

        } catch (Exception e) {
            // Any exception ends here as DOWNLOAD_DEFAULT with the exception attached. This covers
            // a failed URL lookup, malformed JSON, a code-0 reply from getFileUrl and I/O
            // failures.
            Log.d(TAG, "====\r\n文件下载出错 : " + e.getMessage() + "\r\n====");
            Log.d(TAG, "downloadFileError: " + Arrays.toString(e.getStackTrace()));
            callback.onError(fileId, DownLoadFileError.DOWNLOAD_DEFAULT, e);
            return false;
        } finally {
            // The file is closed on every path, including the early returns; a close failure is
            // reported through onError.
            try {
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (IOException e) {
                callback.onError(fileId, DownLoadFileError.DOWNLOAD_DEFAULT, e);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // values[0] is the byte offset published by seekFile, reported against fSize as the total.
        callback.onProgress(file.getFileId(), file.getfSize(), values[0]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Only a verified download triggers onComplete; false results were already reported along
        // the way.
        if (aBoolean) {
            callback.onComplete(file.getFileId(), callback.downloadDir() + "/" + file.getFileId() + ".apk");
        }
    }


    /**
     * 追加流数据写入文件。
     *
     * @param sink {@link RandomAccessFile}实例
     * @param is   字节输入流
     * @throws IOException 流操作异常。包括{@link InputStream#read(byte[], int, int)}、{@link RandomAccessFile#write(byte[], int, int)}
     */
    private void appendStream(RandomAccessFile sink, InputStream is) throws IOException {

        // One 512K buffer is allocated per call, that is, per downloaded range. The stream is read
        // to its end and written at the file pointer that seekFile set.
        final byte[] temp = new byte[BUFFER_UNIT];
        int len;

        while ((len = is.read(temp, 0, BUFFER_UNIT)) != -1) {
            sink.write(temp, 0, len);
        }
    }

    /**
     * 向服务器请求文件下载URL地址。
     *
     * @param baseUrl   服务器访问的基地址
     * @param appFileId 文件ID
     * @return 文件下载路径
     * @throws Exception 请求失败或服务器返回错误
     */
    private String getFileUrl(String baseUrl, String appFileId) throws Exception {
        // Posts to the fixed upgrade path with the file id appended. The JSON reply must contain
        // code, message and data; data is returned and used as the URL for every chunk request.
        String url = baseUrl + DOWNLOAD_PROJECT_NAME + appFileId;
        String result = U.HttpUtils.postString(url, null, U.MySSLSocketFactory.getSocketFactory(context, certName, pass));
        JSONObject jsonObject = new JSONObject(result);
        int code = jsonObject.getInt("code");
        String message = jsonObject.getString("message");
        String data = jsonObject.getString("data");
        // A code of 0 means failure. The server message becomes the exception text, which
        // doInBackground catches.
        if (code == 0) {
            throw new Exception(message);
        }
        return data;
    }

    /**
     * Returns the inclusive end offset for a range starting at currentLength: a full unit when at
     * least one unit remains, otherwise the last byte. For example, with fSize 1000 and unit 300,
     * currentLength 900 leaves 100 bytes, so the end is 999.
     */
    private long getEndIndex(long currentLength) {
        long len = file.getfSize() - currentLength;
        long endIndex;
        if (len >= callback.unit())
            endIndex = currentLength + callback.unit() - 1;
        else
            // 剩余部分不足一个单位，index大小等于文件长度值-1
            endIndex = file.getfSize() - 1;
        return endIndex;
    }
    
    private boolean verifyFile(File file, String targetCode) {
        // Compares the file's digest string from the helper with the expected check code, ignoring
        // case on both sides.
        String curCode = U.EncryptUtils.encryptMD5File2String(file).toLowerCase();
        return curCode.equals(targetCode.toLowerCase());
    }

    /**
     * 移动文件指针。下载下一部分数据。
     *
     * @param fileId             文件ID
     * @param seekIndex          要移动文件指针的偏移量，即应读取下一段文件数据起始位置
     * @param randomAccessFile   随机写入流的实例
     * @param file               下载的目标文件
     * @return {@link java.lang.Boolean}
     * @throws IOException 流操作异常
     */
    private Boolean seekFile(String fileId, long seekIndex, RandomAccessFile randomAccessFile, File file) throws IOException {
        // Has three results: null means keep downloading with the pointer at seekIndex, true means
        // complete and verified, and false means verification failed and the error has been
        // reported.
        boolean result;
        // A seekIndex of fSize or more means every byte is present.
        if (seekIndex >= this.file.getfSize()) {
            Log.d(TAG, "====文件已下载完成====");
            // 进行文件校验
            result = verifyFile(file, this.file.getCheckCode());
            if (result)
                return true;
            else {
                // A file that fails the check is deleted, so the next attempt starts from zero. If
                // the delete fails, the error is reported as a storage permission error instead of
                // a hash error.
                if (file.delete()){
                    callback.onError(fileId, DownLoadFileError.DOWNLOAD_HASHCODE_ERROR, null);
                    return false;
                } else {
                    callback.onError(fileId, DownLoadFileError.DOWNLOAD_STORGE_PERMISSION_ERROR, null);
                    return false;
                }
            }
        } else {
            publishProgress(seekIndex);
            randomAccessFile.seek(seekIndex);
            return null;
        }
    }

    /**
     * 判断目标文件是否位于指定目录之内
     *
     * @return true：位于目录之内
     */
    private boolean isInsideDir(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling path from matching. For example, directory
        // "/data/dl" gives prefix "/data/dl/", so "/data/dl2/a.apk" is rejected.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Returns true on error, like the other check methods. Creates the download directory and its
     * parents when missing, and reports DOWNLOAD_STORGE_PERMISSION_ERROR if that fails.
     */
    private boolean checkDir(String fileId) {
        File dir = new File(callback.downloadDir());
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                Log.d(TAG, "====创建目标文件夹出错，请检查文件下载路径是否合法====");
                callback.onError(fileId, DownLoadFileError.DOWNLOAD_STORGE_PERMISSION_ERROR, null);
                return true;
            }
        }
        return false;
    }

    /**
     * 文件ID检验
     *
     * @return true：有错误
     */
    private boolean checkFileId(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            Log.d(TAG, "====fileId为空====");
            callback.onError(fileId, DownLoadFileError.DOWNLOAD_NULL_FIELD_ID, null);
            return true;
        }
        return false;
    }

    /**
     * 检验文件，如果文件不存在，则创建文件
     *
     * @return true:有错误
     */
    private boolean checkFile(String fileId, File targetFile) throws IOException {
        // An existing file is kept as is, which is what lets a later run resume from its length.
        if (!targetFile.exists()) {
            boolean newFile = targetFile.createNewFile();
            if (!newFile) {
                Log.d(TAG, "====文件创建失败====");
                callback.onError(fileId, DownLoadFileError.DOWNLOAD_DEFAULT, null);
                return true;
            }
        }
        return false;
    }
}
