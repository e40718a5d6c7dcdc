/*
 * Downloads a single 40000-byte package from the local update server into a per-test temporary
 * folder and records the callbacks with DownloadRecorder. checkedFile gets the file description
 * from a real check, and download runs the transfer to its end. The tests cover chunked progress,
 * resuming, stopping, and each error path, including the busy guard shared with checks.
 */
package com.ralvalor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.CheckUpdateError;
import com.ralvalor.update.enums.DownLoadFileError;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest extends UpdateServerTestBase {

    static byte[] apk;

    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        // At the recorder's unit of 4096 bytes, 40000 bytes span ten chunks: nine full ones and a
        // last one of 3136 bytes.
        apk = writePackage("com.example.demo-1.1.apk", 40000);
    }

    /**
     * 先检测升级（同时设置了服务器地址），返回找到的安装包文件
     */
    CheckResult.Update.File checkedFile() throws Exception {
        manager.install(context, "localhost", port, null, false, true);
        return check().getUpdates().get(0).getFiles().get(0);
    }

    DownloadRecorder download(CheckResult.Update.File file) throws Exception {
        DownloadRecorder recorder = new DownloadRecorder(downloads.getRoot());
        manager.downloadFile(file, recorder);
        return recorder.await();
    }

    @Test
    public void downloadStartedFromTheCheckResultWritesThePackageInChunks() throws Exception {
        manager.install(context, "localhost", port, null, false, true);
        final DownloadRecorder recorder = new DownloadRecorder(downloads.getRoot());
        // The download is started inside onCheckResult, so it begins while the check's callback is
        // still running on the main thread.
        manager.checkUpdate(new CheckRecorder() {
            @Override
            public void onCheckResult(CheckResult checkResult) {
                manager.downloadFile(checkResult.getUpdates().get(0).getFiles().get(0), recorder);
            }
        });
        recorder.await();
        assertEquals(Arrays.asList("start", "complete"), recorder.events);
        assertEquals(new File(downloads.getRoot(), "com.example.demo-1.1.apk").getPath(), recorder.path);
        assertArrayEquals(apk, Files.readAllBytes(new File(recorder.path).toPath()));
        // Progress starts at 0 and grows by the recorder's unit, so the first three reports are 0,
        // 4096 and 8192.
        assertEquals(Arrays.asList(0L, 4096L, 8192L), recorder.progress.subList(0, 3));
    }

    @Test
    public void downloadResumesAPartialFile() throws Exception {
        File partial = new File(downloads.getRoot(), "com.example.demo-1.1.apk");
        // The first 10000 bytes are written where the download will go; the test expects progress
        // to start at 10000 and the finished file to match the whole package.
        Files.write(partial.toPath(), Arrays.copyOf(apk, 10000));
        DownloadRecorder recorder = download(checkedFile());
        assertEquals("complete", recorder.events.get(1));
        assertEquals(10000L, (long) recorder.progress.get(0));
        assertArrayEquals(apk, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void stoppedDownloadReportsStopAndResumesLater() throws Exception {
        CheckResult.Update.File file = checkedFile();
        DownloadRecorder stopped = new DownloadRecorder(downloads.getRoot());
        manager.downloadFile(file, stopped);
        // Stopped right after starting, so the recorder expects start then stop and no complete; a
        // later download of the same file must still produce the full package.
        manager.stopDownload();
        assertEquals(Arrays.asList("start", "stop"), stopped.await().events);

        assertArrayEquals(apk, Files.readAllBytes(new File(download(file).path).toPath()));
    }

    @Test
    public void downloadErrorsGoToOnError() throws Exception {
        CheckResult.Update.File file = checkedFile();

        CheckResult.Update.File noId = new CheckResult.Update.File();
        noId.setFileId("");
        assertSame(DownLoadFileError.DOWNLOAD_NULL_FIELD_ID, download(noId).error);

        CheckResult.Update.File unknown = new CheckResult.Update.File();
        // An id the server does not hold fails with DOWNLOAD_DEFAULT and carries the underlying
        // exception.
        unknown.setFileId("com.example.demo-9.9");
        unknown.setfSize(10);
        DownloadRecorder notHeld = download(unknown);
        assertSame(DownLoadFileError.DOWNLOAD_DEFAULT, notHeld.error);
        assertNotNull(notHeld.exception);

        CheckResult.Update.File wrongCode = checkedFile();
        // Overwriting the check code so that it differs from the file's MD5 must give
        // DOWNLOAD_HASHCODE_ERROR and leave no file behind.
        wrongCode.setCheckCode("00000000000000000000000000000000");
        assertSame(DownLoadFileError.DOWNLOAD_HASHCODE_ERROR, download(wrongCode).error);
        assertFalse(new File(downloads.getRoot(), "com.example.demo-1.1.apk").exists());

        DownloadRecorder running = new DownloadRecorder(downloads.getRoot());
        manager.downloadFile(file, running);
        DownloadRecorder busy = new DownloadRecorder(downloads.getRoot());
        manager.downloadFile(file, busy);
        // Only an error is recorded, and this is checked without idling, so the busy rejection
        // arrives before downloadFile returns; a check started meanwhile is also rejected as busy.
        assertEquals(Collections.singletonList("error"), busy.events);
        assertSame(DownLoadFileError.DOWNLOAD_BUSY_ERROR, busy.error);
        CheckRecorder busyCheck = new CheckRecorder();
        manager.checkUpdate(busyCheck);
        assertSame(CheckUpdateError.CHECK_BUSY_ERROR, busyCheck.results.get(0).getCheckUpdateError());
        assertEquals("complete", running.await().events.get(1));
    }
}
