/*
 * Runs the update server in https mode with the client.p12 certificate. Both a check and a
 * download must succeed when install gets the HTTPS scheme with the matching asset and password,
 * and a wrong password must turn the check into CHECK_UPDATE_ERROR.
 */
package com.ralvalor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.CheckUpdateError;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpsTest extends UpdateServerTestBase {

    static byte[] apk;

    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // The server receives the same PKCS12 file and password as trailing arguments.
        startServer("src/test/assets/client.p12", "changeit");
        apk = writePackage("com.example.demo-1.1.apk", 20000);
    }

    /**
     * 之后的测试不带scheme安装时不会改回http，这里恢复默认的访问配置
     */
    @After
    public void resetScheme() {
        manager.uninstall();
    }

    @Test
    public void checkAndDownloadOverHttpsWithClientCertificate() throws Exception {
        manager.install(context, UpdateManager.HTTP_SCHEME.HTTPS, "localhost", port, null, false, true, "client.p12", "changeit");
        CheckResult result = check();
        // The message is used as the assertion text, so a failure shows why the check failed.
        assertEquals(result.getMsg(), "1", result.getResult());
        DownloadRecorder recorder = new DownloadRecorder(downloads.getRoot());
        manager.downloadFile(result.getUpdates().get(0).getFiles().get(0), recorder);
        recorder.await();
        assertEquals("complete", recorder.events.get(1));
        assertArrayEquals(apk, Files.readAllBytes(new File(recorder.path).toPath()));
    }

    @Test
    public void wrongPasswordFailsTheCheck() throws Exception {
        manager.install(context, UpdateManager.HTTP_SCHEME.HTTPS, "localhost", port, null, false, true, "client.p12", "wrong");
        CheckResult result = check();
        assertSame(CheckUpdateError.CHECK_UPDATE_ERROR, result.getCheckUpdateError());
        // The message must be longer than the bare request-error string, so detail about the
        // failure follows it.
        assertTrue(result.getMsg(), result.getMsg().length() > context.getString(R.string.error_update_request).length());
    }
}
