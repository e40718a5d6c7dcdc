/*
 * Provides a process-wide singleton that runs update checks and APK downloads on its own thread
 * pool, allowing only one of either at a time. install must come first: it keeps the application
 * context and replaces the pool. The longer install overloads also fill the shared AccessConfig
 * that both CheckTask and DownloadTask receive. checkUpdate and downloadFile consult isBusy, which
 * reads the AsyncTask status of the last check and download tasks, and then either report a busy
 * error through the given callback or start a new task on the pool. uninstall drops the context,
 * shuts down the pool, forgets both tasks and restores the default config.
 */
package com.ralvalor.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvalor.update.bean.CheckProtocol;
import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.CheckUpdateError;
import com.ralvalor.update.enums.DownLoadFileError;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UpdateManager {
    /**
     * TAG
     */
    private static final String TAG = UpdateManager.class.getSimpleName();
    /**
     * 默认的核心线程数。同时执行的线程数量。
     */
    private static final int CORE_POOL_SIZE = 2;
    /**
     * 默认的最大线程数量。
     */
    private static final int MAXIMUM_POOL_SIZE = 5;
    /**
     * 空闲线程的最大保持时间，单位：{@link java.util.concurrent.TimeUnit#MILLISECONDS}
     */
    private static final long KEEP_ALIVE_TIME = 10 * 1000L;
    /**
     * 任务队列的容量。
     */
    private static final int QUEUE_CAPACITY = 2;
    /**
     * 线程池中线程的线程组名称
     */
    private static final String THREAD_GROUP_NAME = "UpdateThreadGroup";
    /**
     * 线程池中线程的线程名称
     */
    private static final String THREAD_NAME = "UpdateThread";
    /**
     * 客户端版本文件名称
     */
    private static final String CLIENT_VERSION_FILE = "ClientVer.xml";

    /**
     * Scheme names that install copies into AccessConfig.schemeStr; HTTP is the default set by
     * AccessConfig's initializer.
     */
    public enum HTTP_SCHEME {
        HTTP("http"),
        HTTPS("https");
        private String value;

        private HTTP_SCHEME(String value) {
            this.value = value;
        }
    }

    /**
     * 单例实例
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile UpdateManager INSTANCE;
    /**
     * 用于在线程池中执行程序的线程池。
     */
    private ThreadPoolExecutor exec;
    /**
     * 检查任务
     */
    private AsyncTask checkTask;
    /**
     * 下载任务实例
     */
    private DownloadTask downloadTask;

    /**
     * Shared by every task started from here. uninstall replaces the whole object, but install
     * only overwrites its fields.
     */
    private AccessConfig accessConfig = new AccessConfig();
    /**
     * 应用的全局context
     */
    private Context context;

    /**
     * 获取实例
     */
    public static UpdateManager getInstance() {
        // Double-checked locking. Because INSTANCE is volatile, a thread that sees it non-null
        // also sees a fully built object.
        if (INSTANCE == null) {
            synchronized (UpdateManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpdateManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 私有构造器
     */
    private UpdateManager() {
    }


    /**
     * 安装：<p/>
     * 1，保存应用的全局context<p/>
     * 2，初始化线程池<p/>
     *
     * @param _context Android Context
     */
    public void install(@NonNull Context _context) {
        // Keeps the application context rather than the one passed in, so the static singleton
        // does not hold an Activity. A repeated install shuts down the old pool, which still
        // finishes its queued tasks. The new pool has 2 core threads, at most 5 threads, a queue
        // of 2 and a 10 s idle timeout.
        context = _context.getApplicationContext();
        // 关闭旧的线程池
        if (exec != null)
            exec.shutdown();
        // 初始化线程池
        exec = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
                new ThreadFactory() {
                    // Counter appended to the thread name, giving UpdateThread0, UpdateThread1 and
                    // so on. Each thread also gets a new group named UpdateThreadGroup.
                    int count = 0;

                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        return new Thread(new ThreadGroup(THREAD_GROUP_NAME), r, THREAD_NAME + count++);
                    }
                });
    }

    /**
     * 安装：
     * 配置相关参数
     *
     * @param _context      Android Context
     * @param host          升级服务器ip地址
     * @param port          升级服务器端口号
     * @param cardNum       解析服务器ip所使用的卡号
     * @param appSelfish    是否随应用变化而变化
     * @param isNeedReplace 是否需要替换字符串数字为当前应用版本号
     */
    public void install(@NonNull Context _context, @Nullable String host, @Nullable String port, @Nullable String cardNum, boolean appSelfish, boolean isNeedReplace) {
        // Same as the scheme overload with no scheme, so schemeStr keeps its current value.
        install(_context, null, host, port, cardNum, appSelfish, isNeedReplace);
    }

    /**
     * 安装：
     * 配置相关参数.
     *
     * @param _context      Android Context
     * @param scheme        HTTP前缀(one of {@link HTTP_SCHEME})
     * @param host          升级服务器ip地址
     * @param port          升级服务器端口号
     * @param cardNum       解析服务器ip所使用的卡号
     * @param appSelfish    是否随应用变化而变化
     * @param isNeedReplace 是否需要替换字符串数字为当前应用版本号
     */
    public void install(@NonNull Context _context, @Nullable HTTP_SCHEME scheme, @Nullable String host, @Nullable String port, @Nullable String cardNum, boolean appSelfish, boolean isNeedReplace) {
        // Same as the full overload with no certificate name or password.
        install(_context, scheme, host, port, cardNum, appSelfish, isNeedReplace, null, null);
    }

    /**
     * 安装：
     * 配置相关参数.
     *
     * @param _context      Android Context
     * @param scheme        HTTP前缀(one of {@link HTTP_SCHEME})
     * @param host          升级服务器ip地址
     * @param port          升级服务器端口号
     * @param cardNum       解析服务器ip所使用的卡号
     * @param appSelfish    是否随应用变化而变化
     * @param isNeedReplace 是否需要替换字符串数字为当前应用版本号
     * @param certName      客户端证书名称
     * @param pass          客户端证书的密码
     */
    public void install(@NonNull Context _context, @Nullable HTTP_SCHEME scheme, @Nullable String host, @Nullable String port, @Nullable String cardNum, boolean appSelfish, boolean isNeedReplace, @Nullable String certName, @Nullable String pass) {
        // Always rebuilds the pool first. A null scheme leaves schemeStr unchanged: after an
        // install with HTTPS, a later install with null keeps "https". The other fields, nulls
        // included, are overwritten every time.
        install(_context);
        if (scheme != null)
            accessConfig.setSchemeStr(scheme.value);
        accessConfig.setIp(host);
        accessConfig.setPort(port);
        accessConfig.setCardNo(cardNum);
        accessConfig.setAppSelfish(appSelfish);
        accessConfig.setSubstitute(isNeedReplace);
        accessConfig.setCertName(certName);
        accessConfig.setPass(pass);
    }

    /**
     * 卸载：<p/>
     * 1，相关context置为null<p/>
     * 2，关闭线程池，线程池及任务引用置为null<p/>
     * 3，访问配置恢复为默认<p/>
     */
    public void uninstall() {
        // After this, checkUpdate and downloadFile need install again, since they use context and
        // exec. Running tasks are not cancelled, but dropping their references makes isBusy report
        // idle.
        context = null;
        if (exec != null)
            exec.shutdown();
        exec = null;
        checkTask = null;
        downloadTask = null;
        accessConfig = new AccessConfig();
    }

    /**
     * 升级检查。<p/>
     * 使用默认的客户端版本文件名称作为请求参数。
     *
     * @param checkCallback 升级检查结果回调接口。
     * @see #checkUpdate(CheckCallback, CheckProtocol)
     * @see CheckCallback
     * @see com.ralvalor.update.bean.CheckResult
     * @see com.ralvalor.update.enums.CheckUpdateError
     */
    public void checkUpdate(@NonNull CheckCallback checkCallback) {

        // A busy manager answers at once, on the caller's thread, through the callback with the
        // CheckResult from buildBusyError; no task is started.
        if (isBusy()) {
            checkCallback.onCheckResult(buildBusyError());
            Log.d(TAG, "======有未执行完成的任务,本次检测任务取消=======");
            return;
        } else {
            Log.d(TAG, "======无待执行的任务,本次检测即将开始=======");
        }
        // 传递必要参数，开始异步检测任务
        checkTask = new CheckTask<>(context, checkCallback, accessConfig)
                .executeOnExecutor(exec, CLIENT_VERSION_FILE);
    }

    /**
     * 升级检查。<p/>
     * 具体的请求参数由{@code protocol_in}传入，无需其他方式再传参。
     *
     * @param checkCallback 升级检查结果回调接口。
     * @param protocol_in   请求参数
     * @see CheckCallback
     * @see com.ralvalor.update.bean.CheckResult
     * @see com.ralvalor.update.enums.CheckUpdateError
     */
    public void checkUpdate(@NonNull CheckCallback checkCallback, @NonNull CheckProtocol protocol_in) {

        // Same as the other overload, except that the caller's protocol object is the task
        // parameter instead of the default version file name.
        if (isBusy()) {
            checkCallback.onCheckResult(buildBusyError());
            Log.d(TAG, "======有未执行完成的任务,本次检测任务取消=======");
            return;
        } else {
            Log.d(TAG, "======无待执行的任务,本次检测即将开始=======");
        }
        // 传递必要参数，开始异步检测任务
        checkTask = new CheckTask<>(context, checkCallback, accessConfig)
                .executeOnExecutor(exec, protocol_in);

    }

    /**
     * 取消【正在进行】的升级检测任务。
     */
    public void cancelCheckUpdate() {
        // cancel(true) may interrupt the worker thread. isBusy still counts the task as busy until
        // AsyncTask marks it FINISHED.
        if (checkTask != null)
            checkTask.cancel(true);
    }

    /**
     * 文件下载。
     *
     * @param file     文件信息。包括文件ID，H值，文件基本大小，文件名称
     * @param callback 下载回调接口
     * @see com.ralvalor.update.bean.CheckResult.Update.File
     * @see DownloadCallback
     */
    public void downloadFile(@NonNull CheckResult.Update.File file, @NonNull DownloadCallback callback) {

        if (isBusy()) {
            // A busy rejection goes straight to onError with DOWNLOAD_BUSY_ERROR. No task is
            // created, so onStart is not called.
            callback.onError(file.getFileId(), DownLoadFileError.DOWNLOAD_BUSY_ERROR, null);
            Log.d(TAG, "======有未执行完成的任务,本次下载取消=======");
            return;
        } else {
            Log.d(TAG, "======无待执行的任务,本次下载即将开始=======");
        }
        // 初始化下载任务
        downloadTask = new DownloadTask(file, callback, accessConfig.getBaseUrl(), context, accessConfig.getCertName(), accessConfig.getPass());
        // The task gets the base URL, certificate name and password as they stand now; baseUrl is
        // filled only through setBaseUrl, which install does not call. The task runs on this
        // manager's pool, not on AsyncTask's default executor.
        downloadTask.executeOnExecutor(exec);
    }

    /**
     * 停止下载。<br/>
     * <b>注意</b>：调用本方法只完成<i><b>“下载终止标识符”</b></i>的置值。而任务实际意义上的终止需要在下期
     * 数据读取完成后。<p/>
     */
    public void stopDownload() {
        // A finished task is left alone. A pending or running one only has its stop flag set.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
            downloadTask.stop();
    }


    private CheckResult buildBusyError() {
        CheckResult checkResult = new CheckResult();
        // "-1" marks the result as a failure; it carries the busy error type and a message looked
        // up through the stored context.
        checkResult.setResult("-1");
        checkResult.setCheckUpdateError(CheckUpdateError.CHECK_BUSY_ERROR);
        checkResult.setMsg(VersionUpdateErrorCode.GetErrMsg(context, VersionUpdateErrorCode.Error_busy));
        return checkResult;
    }

    /**
     * 是否有正在进行的任务。
     *
     * @return {@link java.lang.Boolean} true：有正在进行的任务；false：无正在进行的任务。<p/>
     */
    private boolean isBusy() {
        // A task counts as busy while PENDING or RUNNING. One task of each kind is tracked, so a
        // running check blocks a download and the reverse.
        return (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED)
                || (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED);
    }


    /**
     * 升级请求的具体配置。
     */
    final static class AccessConfig {
        /**
         * The base address handed to DownloadTask; unlike schemeStr it has no default and starts
         * null.
         */
        private String baseUrl;
        /**
         * http schema字符串
         */
        private String schemeStr;
        /**
         * 升级服务器ip地址
         */
        private String ip;
        /**
         * 升级服务器ip端口号
         */
        private String port;
        /**
         * 用于域名解析的卡号
         */
        private String cardNo;
        /**
         * 是否需要替换字符串数字为当前应用版本号，默认否
         */
        private boolean isSubstitute;
        /**
         * 是否随应用变化而变化，默认否
         */
        private boolean isAppSelfish;
        /**
         * 客户端证书名称
         */
        private String certName;
        /**
         * 客户端证书的密码
         */
        private String pass;

        {
            // These defaults are what uninstall restores through new AccessConfig(): http, no
            // substitution, not app-selfish. Address, port, card number and certificate fields
            // start null.
            schemeStr = HTTP_SCHEME.HTTP.value;
            isSubstitute = false;
            isAppSelfish = false;
        }

        String getBaseUrl() {
            return baseUrl;
        }

        void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }


        String getIp() {
            return ip;
        }

        /**
         * Private setters are still reachable from the enclosing UpdateManager; install is their
         * only caller here.
         */
        private void setIp(String ip) {
            this.ip = ip;
        }

        String getPort() {
            return port;
        }

        private void setPort(String port) {
            this.port = port;
        }

        String getCardNo() {
            return cardNo;
        }

        private void setCardNo(String cardNo) {
            this.cardNo = cardNo;
        }

        boolean isSubstitute() {
            return isSubstitute;
        }

        private void setSubstitute(boolean substitute) {
            isSubstitute = substitute;
        }

        public boolean isAppSelfish() {
            return isAppSelfish;
        }

        public void setAppSelfish(boolean appSelfish) {
            isAppSelfish = appSelfish;
        }

        String getSchemeStr() {
            return schemeStr;
        }

        void setSchemeStr(String schemeStr) {
            this.schemeStr = schemeStr;
        }

        String getCertName() {
            return certName;
        }

        void setCertName(String certName) {
            this.certName = certName;
        }

        String getPass() {
            return pass;
        }

        void setPass(String pass) {
            this.pass = pass;
        }
    }

}
