/*
 * Holds the parameters of an update check and renders them as the XML request body through
 * toString. Each field becomes one escaped element under Root in a fixed order, followed by one
 * Ver element per entry in vers. Server address and port are normalized when set, while the other
 * setters store values unchanged.
 */
package com.ralvalor.update.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * ClassName : CheckProtocol
 * Description : 升级检测的请求参数，可以由调用者自行构建，也可以由CheckTask从配置文件中解析
 * <pre>
 * toString() 返回发送给升级服务器的请求报文（xml），标签与配置文件一致
 * </pre>
 */
public class CheckProtocol {

    private String serverIp;
    private String serverPort;
    private String factory;
    private String os;
    private String mod;
    private String soft;
    private String userName;
    private String cardNo;
    /**
     * Entries are written in list order; a null list leaves out every Ver element.
     */
    private List<Ver> vers;

    public String getServerIp() {
        return serverIp;
    }

    /**
     * @param serverIp 服务器地址，空白时视为未设置
     */
    public void setServerIp(String serverIp) {
        // A value made only of spaces is stored as null, the same as null itself.
        this.serverIp = StringUtils.getNullIfNullOrBlank(serverIp);
    }

    public String getServerPort() {
        return serverPort;
    }

    /**
     * @param serverPort 服务器端口，空白时视为未设置
     */
    public void setServerPort(String serverPort) {
        this.serverPort = StringUtils.getNullIfNullOrBlank(serverPort);
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setSoft(String soft) {
        this.soft = soft;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setVers(List<Ver> vers) {
        this.vers = vers;
    }

    /**
     * @Description 构建升级检测的请求报文
     * @return java.lang.String xml头加上Root节点
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        // Every tag is emitted even when unset, so a null factory yields <Factory></Factory> and
        // the set of elements never varies.
        appendTag(sb, "ServerIP", serverIp);
        appendTag(sb, "ServerPort", serverPort);
        appendTag(sb, "Factory", factory);
        appendTag(sb, "OS", os);
        appendTag(sb, "Mod", mod);
        appendTag(sb, "Soft", soft);
        appendTag(sb, "UserName", userName);
        appendTag(sb, "CardNo", cardNo);
        if (vers != null) {
            // Each Ver contributes Version, Date and VerType in that order, with the same
            // empty-tag rule for each.
            for (Ver ver : vers) {
                sb.append("<Ver>");
                appendTag(sb, "Version", ver.verName);
                appendTag(sb, "Date", ver.date);
                appendTag(sb, "VerType", ver.verType);
                sb.append("</Ver>");
            }
        }
        return sb.append("</Root>").toString();
    }

    /**
     * @Description 追加一个文本标签，null或空白的值写为空标签，特殊字符转义
     */
    private static void appendTag(StringBuilder sb, String tag, String value) {
        // htmlEncode escapes characters such as < and &, so a value like a<b&c is sent as
        // a&lt;b&amp;c and cannot break the XML.
        sb.append('<').append(tag).append('>')
                .append(TextUtils.htmlEncode(StringUtils.getEmptyIfNullOrBlank(value)))
                .append("</").append(tag).append('>');
    }

    /**
     * 客户端的一个版本信息
     */
    public static class Ver {

        /**
         * 版本名称，请求报文中写在Version标签里
         */
        private String verName;
        private String verType;
        private String date;

        public void setVerName(String verName) {
            this.verName = verName;
        }

        public void setVerType(String verType) {
            this.verType = verType;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
