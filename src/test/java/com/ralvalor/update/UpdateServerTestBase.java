/*
 * Per test class, startServer stores a temporary packages folder and a free port in static fields,
 * launches the server process and blocks until it accepts connections; stopServer kills it
 * afterwards. Tests drive the UpdateManager instance and then wait by draining the Robolectric
 * main looper in a loop, which lets callbacks posted to the main thread run.
 */
package com.ralvalor.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.DownLoadFileError;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 测试基类：以独立进程启动 stubs/UpdateServer.java，并提供记录回调和等待主线程消息的方法
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateServerTestBase {

    /**
     * These fields are static so the class-level startServer and stopServer share them; port is a
     * string because install takes it in that form.
     */
    static Process server;
    static File packages;
    static String port;

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Obtained through getInstance, so each test installs its own settings before use.
     */
    final UpdateManager manager = UpdateManager.getInstance();

    /**
     * 在空闲的回环端口上启动升级服务器替身，tlsArgs 为 https 模式的证书和密码
     */
    static void startServer(String... tlsArgs) throws Exception {
        packages = Files.createTempDirectory("packages").toFile();
        port = String.valueOf(freePort());
        // Launches the server's single source file with the running JDK's java, passing the
        // packages folder and the port, then any TLS arguments.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", packages.getPath(), port));
        command.addAll(Arrays.asList(tlsArgs));
        // Standard error is merged into standard output and appended to a log file, so the child
        // cannot block on an unread pipe.
        server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/update-server.log"))).start();
        // Polls every 100 ms by opening a socket and returns on the first connection; the loop
        // fails once the process has died or 60 seconds have passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket("localhost", Integer.parseInt(port))) {
                return;
            } catch (IOException e) {
                assertTrue("update server did not start", server.isAlive() && System.currentTimeMillis() < end);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port; the socket is closed on return, so the port is
        // only likely to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * 在安装包目录中写入一个随机内容的安装包
     */
    static byte[] writePackage(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the contents repeatable and distinct per size; for example,
        // two writes of 200 bytes produce identical bytes.
        new Random(size).nextBytes(bytes);
        Files.write(new File(packages, name).toPath(), bytes);
        return bytes;
    }

    /**
     * 运行主线程消息，直到条件成立（最多 30 秒）
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked first, so one that is already true returns without idling;
        // otherwise each round runs queued main-thread messages and sleeps 10 ms so background
        // work can proceed.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * 运行主线程消息一段时间
     */
    static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // Reuses await with a time condition, so messages keep running until the deadline;
        // idleFor(1000), for example, drains the looper for one second.
        await(() -> System.currentTimeMillis() >= end);
    }

    CheckResult check() throws Exception {
        CheckRecorder recorder = new CheckRecorder();
        manager.checkUpdate(recorder);
        return recorder.await();
    }

    static class CheckRecorder implements CheckCallback {
        int checking;
        final List<CheckResult> results = new ArrayList<>();

        @Override
        public void onChecking() {
            checking++;
        }

        @Override
        public void onCheckResult(CheckResult checkResult) {
            results.add(checkResult);
        }

        CheckResult await() throws Exception {
            UpdateServerTestBase.await(() -> !results.isEmpty());
            return results.get(0);
        }
    }

    static class DownloadRecorder implements DownloadCallback {
        final String dir;
        final List<String> events = new ArrayList<>();
        final List<Long> progress = new ArrayList<>();
        DownLoadFileError error;
        Exception exception;
        String path;

        DownloadRecorder(File dir) {
            this.dir = dir.getPath();
        }

        @Override
        public void onStart(String fileId) {
            events.add("start");
        }

        @Override
        public void onProgress(String fileId, long totalSize, long cSize) {
            progress.add(cSize);
        }

        @Override
        public void onStop(String fileId) {
            events.add("stop");
        }

        @Override
        public void onError(String fileId, DownLoadFileError error, Exception e) {
            events.add("error");
            this.error = error;
            this.exception = e;
        }

        @Override
        public void onComplete(String fileId, String downloadPath) {
            events.add("complete");
            path = downloadPath;
        }

        @Override
        public int unit() {
            // The tests expect progress to step by this chunk size.
            return 4096;
        }

        @Override
        public String downloadDir() {
            return dir;
        }

        /**
         * 等到下载结束；onError和onStop在任务结束前就已投递，再运行一会儿主线程消息让任务结束
         */
        DownloadRecorder await() throws Exception {
            // Any of stop, error or complete counts as finished; start alone does not.
            UpdateServerTestBase.await(() -> !Collections.disjoint(events, Arrays.asList("stop", "error", "complete")));
            idleFor(100);
            return this;
        }
    }
}
