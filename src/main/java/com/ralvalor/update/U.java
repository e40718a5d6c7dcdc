/*
 * Static helpers for the update flow that keep no state between calls. Every request goes through
 * openConnection, which applies the PKCS12-based SSLSocketFactory from MySSLSocketFactory only to
 * https URLs. The connection is then either sent as a UTF-8 POST with its whole response read
 * back, or returned as a ranged GET for the caller to connect. Results are handed to the main
 * thread by posting, and a finished file is checked through its MD5 hex string.
 */
package com.ralvalor.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * ClassName : U
 * Description : 升级检测和下载用到的工具类集合
 * <pre>
 * HttpUtils            网络请求
 * MySSLSocketFactory   https客户端证书
 * AppUtils             当前应用的信息
 * HandlerUtils         切换到主线程
 * EncryptUtils         文件校验值
 * </pre>
 */
final class U {

    private U() {
    }

    /**
     * 网络请求工具
     */
    static final class HttpUtils {

        /**
         * @Description 以POST方式发送字符串，并返回服务器响应的字符串
         * @param url 请求地址
         * @param body 请求体，可以为null
         * @param sslSocketFactory https请求使用的SSLSocketFactory，为null时使用系统默认
         * @return java.lang.String 响应内容（UTF-8）
         * @throws IOException 连接、读写出错或服务器返回错误响应码
         */
        static String postString(@NonNull String url, @Nullable String body, @Nullable SSLSocketFactory sslSocketFactory) throws IOException {
            // Checks and downloads both open their connections here, so the optional
            // client-certificate factory applies to both.
            HttpURLConnection conn = openConnection(url, sslSocketFactory);
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                // With a null body the stream is still opened and closed, so an empty POST is
                // sent.
                if (body != null) {
                    os.write(body.getBytes("UTF-8"));
                }
                os.close();
                // getInputStream throws an IOException when the server answers with an error
                // status such as 404 or 500, which is how bad response codes reach the caller.
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The response is copied in reads of up to 4096 bytes until read returns -1; a
                // 10000-byte body, for example, takes at least three reads.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                is.close();
                return bos.toString("UTF-8");
            } finally {
                // disconnect runs in finally, so the connection is released on success and on
                // every thrown exception.
                conn.disconnect();
            }
        }

        /**
         * @Description 获取下载文件的连接，通过Range头只请求start到end（含）的字节
         * @param url 文件地址
         * @param start 起始字节位置
         * @param end 结束字节位置
         * @param sslSocketFactory https请求使用的SSLSocketFactory，为null时使用系统默认
         * @return java.net.HttpURLConnection 还未连接的GET请求
         */
        static HttpURLConnection getDownloadFileConn(@NonNull String url, long start, long end, @Nullable SSLSocketFactory sslSocketFactory) throws IOException {
            HttpURLConnection conn = openConnection(url, sslSocketFactory);
            // The Range end is inclusive, so start 0 and end 4095 request 4096 bytes as
            // bytes=0-4095; the connection is not opened here, so the caller can still adjust it
            // before connecting.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            return conn;
        }

        private static HttpURLConnection openConnection(String url, SSLSocketFactory sslSocketFactory) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The factory is applied only to https connections, and a plain http URL keeps its
            // default behavior even when a factory is supplied.
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            return conn;
        }
    }

    /**
     * https客户端证书工具
     */
    static final class MySSLSocketFactory {

        /**
         * @Description 由assets中的PKCS12证书构建SSLSocketFactory：出示其中的私钥作为客户端证书，并信任其中的证书
         * @param context 上下文
         * @param certName assets中的证书文件名，为空时返回null（使用系统默认）
         * @param pass 证书的密码
         * @return javax.net.ssl.SSLSocketFactory
         * @throws IOException 证书读取失败或密码错误
         * @throws GeneralSecurityException 证书无法使用
         */
        @Nullable
        static SSLSocketFactory getSocketFactory(@NonNull Context context, @Nullable String certName, @Nullable String pass) throws IOException, GeneralSecurityException {
            // A null or empty name returns null, and openConnection then leaves the platform
            // default in place.
            if (TextUtils.isEmpty(certName)) {
                return null;
            }
            // A null password becomes an empty char array, which is used both to open the store
            // and to unlock its keys.
            char[] password = pass == null ? new char[0] : pass.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream is = context.getAssets().open(certName);
            try {
                // A wrong password makes load throw, and the error surfaces through this method's
                // IOException.
                keyStore.load(is, password);
            } finally {
                is.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes from the same store, so the server's certificate must be trusted by
            // certificates inside that PKCS12 file rather than by the system store.
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        }
    }

    /**
     * 当前应用信息工具
     */
    static final class AppUtils {

        /**
         * @return 应用名称
         */
        static String getAppName(@NonNull Context context) {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }

        /**
         * @return 应用的versionName，获取不到时为null
         */
        static String getAppVersionName(@NonNull Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        /**
         * @return 应用包名
         */
        static String getAppPackageName(@NonNull Context context) {
            return context.getPackageName();
        }
    }

    /**
     * 主线程工具
     */
    static final class HandlerUtils {

        /**
         * @Description 投递到主线程执行（在主线程调用时也是投递，排在当前消息之后）
         */
        static void runOnMainThread(@NonNull Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 校验值工具
     */
    static final class EncryptUtils {

        /**
         * @Description 计算文件内容的MD5
         * @return java.lang.String 十六进制（大写）的MD5，读取失败时为空字符串
         */
        static String encryptMD5File2String(@NonNull File file) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                InputStream is = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // The file is streamed in 8 KB pieces, so large packages are hashed without
                    // loading them whole into memory.
                    while ((len = is.read(buffer)) != -1) {
                        md5.update(buffer, 0, len);
                    }
                } finally {
                    is.close();
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : md5.digest()) {
                    // %02X prints each byte as two uppercase hex digits and treats it as unsigned:
                    // byte -1 becomes FF and byte 10 becomes 0A, so the 16-byte digest always
                    // yields 32 characters.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            } catch (IOException | GeneralSecurityException e) {
                return "";
            }
        }
    }
}
