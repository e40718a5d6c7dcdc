/*
 * 升级服务器的替身（stand-in）：真正的升级服务器在这里无法获得，本文件只用 JDK 实现本库调用的三个接口，
 * 供开发和测试使用，不是产品的一部分。
 *
 * 启动：java stubs/UpdateServer.java <安装包目录> [端口，默认 8089] [keystore.p12 密码]
 * 给出 PKCS12 证书和密码时以 https 提供服务，要求客户端出示证书，并信任该证书库中的证书。
 *
 * 安装包是目录中名为 <VerType>-<Version>.apk 的文件，例如 com.example.demo-1.2.apk；
 * 文件名去掉 .apk 即其 FileId。版本号按段作为数字比较（1.10 比 1.9 新）。
 * POST /Update/update/httpupdate.do             检测升级：两个 xml 文档首尾相连（结果文档和升级文档）
 * POST /Update/api/upgrade/downloadApk.do?fileId 返回 {code, message, data}，data 为文件的下载地址
 * GET  /files/<文件名>                           文件内容，支持 Range: bytes=a-b（206）
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateServer {

    private static final String DOC_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final Pattern PACKAGE = Pattern.compile("(.+)-([^-]+)\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static File dir;
    private static String scheme = "http";

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (args.length > 3) {
            char[] pass = args[3].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters sslParams = ssl.getDefaultSSLParameters();
                    sslParams.setNeedClientAuth(true);
                    params.setSSLParameters(sslParams);
                }
            });
            server = https;
            scheme = "https";
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/Update/update/httpupdate.do", UpdateServer::check);
        server.createContext("/Update/api/upgrade/downloadApk.do", UpdateServer::downloadUrl);
        server.createContext("/files/", UpdateServer::file);
        server.start();
        System.out.println("UpdateServer: " + scheme + "://localhost:" + port + " serving " + dir.getAbsolutePath());
    }

    /**
     * 检测升级：对请求中的每个 Ver，找出同 VerType 且版本更新的安装包。
     */
    private static void check(HttpExchange exchange) throws IOException {
        StringBuilder updates = new StringBuilder();
        int count = 0;
        try {
            NodeList vers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getElementsByTagName("Ver");
            for (int i = 0; i < vers.getLength(); i++) {
                Element ver = (Element) vers.item(i);
                String verType = text(ver, "VerType");
                String version = text(ver, "Version");
                for (File apk : packages()) {
                    Matcher m = PACKAGE.matcher(apk.getName());
                    if (m.matches() && m.group(1).equals(verType) && compareVersions(m.group(2), version) > 0) {
                        updates.append(update(apk, m.group(1), m.group(2)));
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain; charset=UTF-8", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = DOC_HEADER + "<Root><Req>httpupdate</Req><Result>" + (count > 0 ? 1 : 0)
                + "</Result><ModPower>0</ModPower><Msg>" + (count > 0 ? "发现" + count + "个新版本" : "当前已是最新版本")
                + "</Msg></Root>" + DOC_HEADER + "<Root>" + updates + "</Root>";
        send(exchange, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String update(File apk, String verType, String version) throws Exception {
        String name = apk.getName();
        return "<Update><VerType>" + escape(verType) + "</VerType><Version>" + escape(version) + "</Version><Date>"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date(apk.lastModified()))
                + "</Date><Comment></Comment><UpdateTag>0</UpdateTag><Files><File><FileId>"
                + escape(name.substring(0, name.length() - 4)) + "</FileId><FName>" + escape(name) + "</FName><FSize>"
                + apk.length() + "</FSize><CheckCode>" + md5(apk) + "</CheckCode><RPath>/files/" + escape(name)
                + "</RPath><LPath>" + escape(name) + "</LPath><Action>0</Action><State>0</State><CSize>0</CSize>"
                + "<DeleteDb>0</DeleteDb></File></Files></Update>";
    }

    /**
     * 下载地址：fileId 对应目录中的安装包时 code 为 1，data 为本服务器上该文件的地址；否则 code 为 0。
     */
    private static void downloadUrl(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String fileId = query != null && query.startsWith("fileId=")
                ? URLDecoder.decode(query.substring("fileId=".length()), "UTF-8") : "";
        File apk = find(fileId + ".apk");
        String json = apk == null
                ? "{\"code\":0,\"message\":\"" + jsonEscape("文件不存在：" + fileId) + "\",\"data\":\"\"}"
                : "{\"code\":1,\"message\":\"\",\"data\":\"" + jsonEscape(scheme + "://"
                + exchange.getRequestHeaders().getFirst("Host") + "/files/" + apk.getName()) + "\"}";
        send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 文件内容；带 Range: bytes=a-b 时以 206 只返回这些字节。
     */
    private static void file(HttpExchange exchange) throws IOException {
        File apk = find(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (apk == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(apk.toPath()));
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? apk.length() - 1 : Math.min(Long.parseLong(m.group(2)), apk.length() - 1);
        if (start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length());
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            raf.seek(start);
            raf.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length());
        send(exchange, 206, "application/octet-stream", bytes);
    }

    private static List<File> packages() {
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && PACKAGE.matcher(f.getName()).matches()) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * 只在目录的安装包中按文件名查找，目录外的路径找不到。
     */
    private static File find(String name) {
        for (File apk : packages()) {
            if (apk.getName().equals(name)) {
                return apk;
            }
        }
        return null;
    }

    /**
     * 按段比较版本号，每段取开头的数字，缺少的段为 0。
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(pa, i), number(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].trim().replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
