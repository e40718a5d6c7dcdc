/*
 * Runs update checks through the shared UpdateManager against the local update server and asserts
 * on what reaches a CheckRecorder. Five packages of distinct sizes are written once for the whole
 * class, and each test calls install with its own settings before checking. The cases cover
 * configured and caller-built requests, cancellation, the busy guard, reinstalling, and each way a
 * check reports an error.
 */
package com.ralvalor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralvalor.update.bean.CheckProtocol;
import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.CheckUpdateError;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheckUpdateTest extends UpdateServerTestBase {

    /**
     * Kept so the expected check code can be computed from the exact bytes written.
     */
    static byte[] demo12;

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        // File names follow package-version.apk, and each size also seeds the random contents, so
        // every package differs.
        writePackage("com.example.demo-1.0.apk", 100);
        writePackage("com.example.demo-1.10.apk", 300);
        demo12 = writePackage("com.example.demo-1.2.apk", 200);
        writePackage("com.ralvalor.update-2.0.apk", 400);
        writePackage("other.app-9.apk", 500);
    }

    /**
     * Sorted so the assertions ignore the order of the server's list; as strings,
     * com.example.demo-1.10 sorts before com.example.demo-1.2 because the character 1 precedes 2.
     */
    static List<String> versions(CheckResult result) {
        List<String> versions = new ArrayList<>();
        for (CheckResult.Update update : result.getUpdates()) {
            versions.add(update.getVerType() + "-" + update.getVersion());
        }
        Collections.sort(versions);
        return versions;
    }

    @Test
    public void checkFromClientVerFindsTheNewerPackagesWithTheirFiles() throws Exception {
        manager.install(context, "localhost", port, "8800", false, true);
        CheckRecorder recorder = new CheckRecorder();
        manager.checkUpdate(recorder);
        CheckResult result = recorder.await();
        assertEquals(1, recorder.checking);

        assertEquals("1", result.getResult());
        assertEquals("发现2个新版本", result.getMsg());
        // Exactly the 1.10 and 1.2 packages are expected; 1.0, the other app and this library's
        // package must be absent.
        assertEquals(Arrays.asList("com.example.demo-1.10", "com.example.demo-1.2"), versions(result));
        for (CheckResult.Update update : result.getUpdates()) {
            if (update.getVersion().equals("1.2")) {
                CheckResult.Update.File file = update.getFiles().get(0);
                assertEquals("com.example.demo-1.2", file.getFileId());
                assertEquals(200, file.getfSize());
                // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32
                // lowercase hex digits, keeping the leading zeros that plain toString would drop.
                assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(demo12))),
                        file.getCheckCode());
            }
        }
    }

    @Test
    public void appSelfishAsksForTheRunningApp() throws Exception {
        // The Robolectric package manager is edited so the running app reports versionName 1.0;
        // the test then expects only the package named com.ralvalor.update, at version 2.0.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        manager.install(context, "localhost", port, null, true, true);
        assertEquals(Collections.singletonList("com.ralvalor.update-2.0"), versions(check()));
    }

    @Test
    public void checkWithCallersProtocolAnswersForItsVers() throws Exception {
        // Installed with no server settings, so the address and port come only from the protocol
        // passed to checkUpdate.
        manager.install(context, null, null, null, false, false);
        CheckProtocol protocol = new CheckProtocol();
        protocol.setServerIp("localhost");
        protocol.setServerPort(port);
        CheckProtocol.Ver ver = new CheckProtocol.Ver();
        ver.setVerType("other.app");
        ver.setVerName("8.5");
        protocol.setVers(Collections.singletonList(ver));
        CheckRecorder recorder = new CheckRecorder();
        manager.checkUpdate(recorder, protocol);
        assertEquals(Collections.singletonList("other.app-9"), versions(recorder.await()));
    }

    @Test
    public void cancelledCheckReportsNothingAndTheNextCheckRuns() throws Exception {
        manager.install(context, "localhost", port, null, false, true);
        CheckRecorder cancelled = new CheckRecorder();
        manager.checkUpdate(cancelled);
        manager.cancelCheckUpdate();
        // Running main-thread messages for a second gives any late result time to arrive, so the
        // empty list shows that the cancelled callback was never called.
        idleFor(1000);
        assertEquals("1", check().getResult());
        assertTrue(cancelled.results.isEmpty());
    }

    @Test
    public void checkWhileACheckRunsIsBusy() throws Exception {
        manager.install(context, "localhost", port, null, false, true);
        CheckRecorder running = new CheckRecorder();
        manager.checkUpdate(running);
        CheckRecorder busy = new CheckRecorder();
        manager.checkUpdate(busy);
        // This is asserted without idling the main looper, so the busy result must reach the
        // callback before checkUpdate returns.
        assertEquals(1, busy.results.size());
        assertSame(CheckUpdateError.CHECK_BUSY_ERROR, busy.results.get(0).getCheckUpdateError());
        assertEquals("-1", busy.results.get(0).getResult());
        assertEquals("已有任务正在执行", busy.results.get(0).getMsg());
        assertEquals("1", running.await().getResult());
    }

    @Test
    public void reinstallAfterUninstallChecksAgain() throws Exception {
        manager.install(context, "localhost", port, null, false, true);
        manager.uninstall();
        manager.install(context, "localhost", port, null, false, true);
        assertEquals("1", check().getResult());
    }

    @Test
    public void checkErrorsComeBackAsResults() throws Exception {
        // An empty host yields CHECK_REQUEST_PARAMETER_ERROR and the matching resource message.
        manager.install(context, "", port, null, false, true);
        CheckResult noHost = check();
        assertEquals("-1", noHost.getResult());
        assertSame(CheckUpdateError.CHECK_REQUEST_PARAMETER_ERROR, noHost.getCheckUpdateError());
        assertEquals(context.getString(R.string.error_server_request_param), noHost.getMsg());

        // freePort closes its socket before returning, so nothing listens on that port and the
        // request fails with CHECK_UPDATE_ERROR.
        manager.install(context, "localhost", String.valueOf(freePort()), null, false, true);
        CheckResult noServer = check();
        assertEquals("-1", noServer.getResult());
        assertSame(CheckUpdateError.CHECK_UPDATE_ERROR, noServer.getCheckUpdateError());
        assertTrue(noServer.getMsg(), noServer.getMsg().startsWith(context.getString(R.string.error_update_request)));

        // A one-off server on an OS-chosen port replies with a result document followed directly
        // by an update document whose UpdateTag is empty, and this must give CHECK_DATA_ERROR.
        HttpServer badData = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        badData.createContext("/", exchange -> {
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            byte[] body = (header + "<Root><Result>1</Result></Root>" + header
                    + "<Root><Update><UpdateTag></UpdateTag></Update></Root>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badData.start();
        try {
            manager.install(context, "localhost", String.valueOf(badData.getAddress().getPort()), null, false, true);
            CheckResult notANumber = check();
            assertEquals("-1", notANumber.getResult());
            assertSame(CheckUpdateError.CHECK_DATA_ERROR, notANumber.getCheckUpdateError());
        } finally {
            badData.stop(0);
        }
    }
}
