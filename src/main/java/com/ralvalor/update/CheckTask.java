/*
 * Checks a server for updates in the background and reports the outcome as a CheckResult. The
 * CheckProtocol comes either straight from the first parameter or from an XML asset named by it,
 * with accessConfig values filled in or taking priority. The task builds a base URL, stores it in
 * accessConfig and posts the protocol text to a fixed path under it. The response may hold one or
 * two XML documents: the first is read into CheckResult and the second, if present, into its list
 * of updates. Every failure becomes a CheckResult whose result is "-1" and that carries a
 * CheckUpdateError. onChecking is called before the background work and onCheckResult after it.
 */
package com.ralvalor.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.update.bean.CheckProtocol;
import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.CheckUpdateError;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ClassName : CheckTask
 * Description : 检查更新任务，在开启此任务前可以通过checkCallback监听升级检查过程。UI层需要处理检测升级并不在主线程
 * <pre>
 * onPreExecute()    做一些准备工作，任何调用检测升级的不需要关心次方法
 * doInBackground(T... params) 实际检测更新的实现逻辑，不可见
 * onPostExecute(CheckResult checkResult) 返回检测升级的结果
 * </pre>
 */
class CheckTask<T> extends AsyncTask<T, Integer, CheckResult> {

    /**
     * Log tag shared by all the debug output below, including the request body and the raw server
     * response.
     */
    private final String TAG = CheckTask.class.getSimpleName();

    /**
     * 检测升级xml头信息
     */
    private final String DOC_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * 检测升级工程名（需要加上我们的链接）
     */
    private final String CHECK_UPDATE_PROJECT_NAME = "/Update/update/httpupdate.do";

    /**
     * 检测升级响应的xml标签定义
     */
    private final String
            tag_req = "Req",
            tag_result = "Result",
            tag_mod_power = "ModPower",
            tag_msg = "Msg";

    /**
     * 升级信息的xml 标签定义
     */
    private final String
            tag_root = "Root",
            tag_server_ip = "ServerIP",
            tag_server_port = "ServerPort",
            tag_factory = "Factory",
            tag_os = "OS",
            tag_mod = "Mod",
            tag_soft = "Soft",
            tag_username = "UserName",
            tag_ver = "Ver",
            tag_update = "Update",
            tag_verType = "VerType",
            tag_version = "Version",
            tag_date = "Date",
            tag_comment = "Comment",
            tag_updateTag = "UpdateTag",
            tag_files = "Files",
            tag_file = "File",
            tag_rPath = "RPath",
            tag_lPath = "LPath",
            tag_fName = "FName",
            tag_fSize = "FSize",
            tag_action = "Action",
            tag_state = "State",
            tag_cSize = "CSize",
            tag_checkCode = "CheckCode",
            tag_deleteDb = "DeleteDb",
            tag_fileId = "FileId";

    /**
     * 应用上下文
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final Context cxt;

    /**
     * 检测结果回调
     */
    @NonNull
    private final CheckCallback checkCallback;

    /**
     * 检查时需要的必要参数接口
     */
    @NonNull
    private final UpdateManager.AccessConfig accessConfig;

    /**
     * @Description 构造检测任务
     * @param : context 上下文
     * @param : checkCallback 升级检测
     * @param : accessConfig 检查时需要的必要参数
     * @throws RuntimeException 如果context是Activity的上下文就会抛出这个异常，为了避免造成内存泄露，只能传入Application的上下文
     */
    CheckTask(@NonNull Context context, @NonNull CheckCallback checkCallback, @NonNull UpdateManager.AccessConfig accessConfig) {
        // Only Activity instances are rejected; any other Context subclass is kept as passed,
        // without calling getApplicationContext on it.
        if (context instanceof Activity) {
            throw new RuntimeException("the context can not be ActivityContext,It must be a ApplicationContext");
        }
        // The context is used later on the background thread for string resources, asset access
        // and building the SSL socket factory.
        this.cxt = context;
        //将传入的回调替换成在主线程中的回调(后期如果需要哪个方法在后台回调，也可以单独处理)
        this.checkCallback = new DelegateCheckCallback(checkCallback);
        // doInBackground writes the computed base URL into this object with setBaseUrl and then
        // reads it back through getBaseUrl, so the config carries state out of each run.
        this.accessConfig = accessConfig;
    }

    /**
     * Runs before doInBackground starts, so for an executed task onChecking comes before the
     * single onCheckResult call.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Goes through the wrapping callback built in the constructor, not the caller's object
        // directly.
        checkCallback.onChecking();
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onPostExecute(CheckResult checkResult) {
        super.onPostExecute(checkResult);
        // Once the task is cancelled, nothing reaches the callback here, not even an error result.
        if (!isCancelled()) {
            // A null result is replaced by a CHECK_UNKNOW_ERROR result, so onCheckResult always
            // receives a non-null object, as its @NonNull parameter requires.
            if (checkResult != null) {
                checkCallback.onCheckResult(checkResult);
            } else {
                checkCallback.onCheckResult(buildErrorCheckResult(cxt.getString(R.string.error_unknown), CheckUpdateError.CHECK_UNKNOW_ERROR));
            }
        }
    }

    @SafeVarargs
    @Override
    protected final CheckResult doInBackground(T... params) {
        // Logs the thread group, name and id of the worker thread, which shows that the network
        // and parsing work below runs off the calling thread.
        Log.d(TAG, "===== doInBackground thread　: ThreadGroup = " + Thread.currentThread().getThreadGroup().getName() +
                ";ThreadName = " +
                Thread.currentThread().getName() +
                ";ThreadId = " +
                Thread.currentThread().getId() +
                "=====");
        // Only the first parameter is read. A null array or a null first element becomes
        // CHECK_REQUEST_PARAMETER_ERROR before any asset or network access.
        if (params == null || params[0] == null) {
            return buildErrorCheckResult(cxt.getString(R.string.error_server_request_param), CheckUpdateError.CHECK_REQUEST_PARAMETER_ERROR);
        }
        CheckProtocol checkProtocol;
        // A CheckProtocol, or any subclass of it, is used as is. Any other parameter is cast to
        // String and treated as an asset path for buildCheckProtocol.
        if (CheckProtocol.class.isAssignableFrom(params[0].getClass())) {
            checkProtocol = (CheckProtocol) params[0];
        } else {
            try {
                checkProtocol = buildCheckProtocol((String) params[0]);
            } catch (IOException | XmlPullParserException e) {
                // A missing asset (IOException) or a malformed config document becomes
                // CHECK_CONFIG_ERROR, with the exception message appended to the localized text.
                return buildErrorCheckResult(cxt.getString(R.string.error_access_config) + e.getMessage(), CheckUpdateError.CHECK_CONFIG_ERROR);
            }
        }
        // Server IP and port must both be non-empty, whichever source filled them: the config XML,
        // the accessConfig substitutes or a protocol passed in directly.
        if (checkProtocol == null || (TextUtils.isEmpty(checkProtocol.getServerIp()) || TextUtils.isEmpty(checkProtocol.getServerPort()))) {
            return buildErrorCheckResult(cxt.getString(R.string.error_server_request_param), CheckUpdateError.CHECK_REQUEST_PARAMETER_ERROR);
        }
        String baseUrl = null;
        if (checkProtocol.getServerIp().startsWith("http")) {
            baseUrl = checkProtocol.getServerIp() + ":" + checkProtocol.getServerPort();
        } else {
            baseUrl = accessConfig.getSchemeStr() + "://" + checkProtocol.getServerIp() + ":" + checkProtocol.getServerPort();
        }
        // The stored value is read back through getBaseUrl on the request line, so the URL that is
        // posted to is whatever accessConfig returns.
        accessConfig.setBaseUrl(baseUrl);
        String result;
        try {
            // The request body is the protocol's toString output; its format is set entirely by
            // CheckProtocol.
            String postStr = checkProtocol.toString();
            Log.d(TAG, "检测升级请求参数 : \r\n" + postStr);
            result = U.HttpUtils.postString(accessConfig.getBaseUrl() + CHECK_UPDATE_PROJECT_NAME, postStr, U.MySSLSocketFactory.getSocketFactory(cxt, accessConfig.getCertName(), accessConfig.getPass()));
            Log.d(TAG, "升级请求结果为 ： " + result);
        } catch (Exception e) {
            // Any exception from building the socket factory or from the POST becomes
            // CHECK_UPDATE_ERROR, with the exception message appended.
            return buildErrorCheckResult(cxt.getString(R.string.error_update_request) + e.getMessage(), CheckUpdateError.CHECK_UPDATE_ERROR);
        }

        // A null or empty body is reported as CHECK_DATA_ERROR rather than being passed to the XML
        // parser.
        if (TextUtils.isEmpty(result)) {
            return buildErrorCheckResult(cxt.getString(R.string.error_server_data_empty), CheckUpdateError.CHECK_DATA_ERROR);
        }
        // Parsing failures inside buildCheckResult are turned into error results there, so this
        // method returns a CheckResult on every path that reaches this line.
        return buildCheckResult(result);
    }

    /**
     * @param result : 传入的是服务器升级请求的结果
     * @Description 这个方法是用来装备升级结果
     * @return com.ralvalor.update.bean.CheckResult
     */
    private CheckResult buildCheckResult(String result) {
        // The server may send two XML documents back to back, each starting with DOC_HEADER. The
        // first and last positions of that header decide where to split.
        int firstHeaderIndex = result.indexOf(DOC_HEADER);
        int lastHeaderIndex = result.lastIndexOf(DOC_HEADER);
        String updateResult = null, updateContent = null;
        // If the indexes are equal, the header occurs once or not at all (both -1), and the whole
        // response is the result document, with no updates. Otherwise the text from the first
        // header up to the last header is the result document, and the text from the last header
        // onward is the update content. For example, with headers at offsets 0 and 120,
        // updateResult is [0,120) and updateContent is [120,end). With three or more headers,
        // everything before the last header falls into updateResult. Any text before the first
        // header is dropped in that case.
        if (firstHeaderIndex == lastHeaderIndex) {
            updateResult = result;
        } else {
            updateResult = result.substring(firstHeaderIndex, lastHeaderIndex);
            updateContent = result.substring(lastHeaderIndex);
        }
        Log.d(TAG, "updateResult : " + updateResult + "\r\nupdateContent : " + updateContent);
        CheckResult checkResult = null;
        try {
            // An empty result document is reported as CHECK_SERVER_ERROR and no parser is created.
            if (!TextUtils.isEmpty(updateResult)) {
                // 创建一个新的XmlPullParserFactory
                XmlPullParserFactory xpFactory = XmlPullParserFactory.newInstance();
                // The same factory creates the parsers for both documents.
                checkResult = resolveUpdateResult(updateResult, xpFactory);
                // Update content is parsed only when the result document produced a CheckResult.
                // With no second document, setUpdates is never called.
                if (!TextUtils.isEmpty(updateContent) && checkResult != null) {
                    List<CheckResult.Update> updates = resolveUpdateContent(updateContent, xpFactory);
                    checkResult.setUpdates(updates);
                }
            } else {
                return buildErrorCheckResult(cxt.getString(R.string.error_server_data_cannot_use), CheckUpdateError.CHECK_SERVER_ERROR);
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // Malformed XML in either document, or a numeric field that holds no number, becomes
            // CHECK_DATA_ERROR with the parser message appended.
            return buildErrorCheckResult(cxt.getString(R.string.error_server_data_cannot_access) + e.getMessage(), CheckUpdateError.CHECK_DATA_ERROR);
        }
        // The CheckResult built from the server's own Result text; this method does not set "-1"
        // or a CheckUpdateError on this path.
        return checkResult;
    }

    /**
     * @Description 构建升级检查所需要的配置文件
     * @param updateConfig 配置文件的路径
     * @return com.ralvalor.update.bean.CheckProtocol
     */
    private CheckProtocol buildCheckProtocol(@NonNull String updateConfig) throws IOException, XmlPullParserException {
        // The argument is a path inside the app's assets. The stream is closed in the finally
        // block whatever the parse outcome.
        InputStream is = cxt.getAssets().open(updateConfig);
        try {
            // 创建一个新的XmlPullParserFactory
            XmlPullParserFactory xpFactory = XmlPullParserFactory.newInstance();
            // 创建一个新的XmlPullParser
            XmlPullParser xp = xpFactory.newPullParser();
            // The asset is decoded as UTF-8 regardless of any encoding named in its own
            // declaration.
            xp.setInput(is, "UTF-8");//设置输入流并指明编码方式
            // 返回当前事件类型的常量:START_DOCUMENT(0)、END_DOCUMENT(1)、START_TAG(2)、END_TAG(3)、TEXT(4)
            int eventCode = xp.getEventType();
            // Parsing state: the protocol is created at Root, one Ver entry is built per Ver
            // element, and the Ver list is created at the first Ver tag.
            CheckProtocol checkProtocol = null;
            CheckProtocol.Ver versionCmp = null;
            List<CheckProtocol.Ver> vers = null;
            while (eventCode != XmlPullParser.END_DOCUMENT) {// XML文档尾部
                switch (eventCode) {
                    case XmlPullParser.START_TAG:// 标签开始
                        String tagName = xp.getName();// 获取当前标签的名字
                        // At Root, accessConfig values are filled in first: the app name when
                        // isAppSelfish, the card number when non-empty, and IP and port when
                        // isSubstitute and non-empty.
                        if (tag_root.equals(tagName)) {
                            checkProtocol = new CheckProtocol();
                            if (accessConfig.isAppSelfish()) {
                                checkProtocol.setSoft(U.AppUtils.getAppName(cxt));
                            }
                            if (!TextUtils.isEmpty(accessConfig.getCardNo())) {
                                checkProtocol.setCardNo(accessConfig.getCardNo());
                            }
                            if (accessConfig.isSubstitute()) {
                                if (!TextUtils.isEmpty(accessConfig.getIp())) {
                                    checkProtocol.setServerIp(accessConfig.getIp());
                                }
                                if (!TextUtils.isEmpty(accessConfig.getPort())) {
                                    checkProtocol.setServerPort(accessConfig.getPort());
                                }
                            }
                        } else if (tag_server_ip.equals(tagName)) {
                            // In substitute mode the file's ServerIP is skipped, so an empty
                            // substitute IP is not backed up by the file's value and ends in the
                            // parameter error check in doInBackground.
                            if (!accessConfig.isSubstitute()) {
                                // Tags met before Root leave the protocol null and are skipped.
                                if (checkProtocol != null) {
                                    checkProtocol.setServerIp(xp.nextText());
                                }
                            }
                        } else if (tag_server_port.equals(tagName)) {
                            // Same rule as ServerIP: the file's port is used only when substitute
                            // mode is off.
                            if (!accessConfig.isSubstitute()) {
                                if (checkProtocol != null) {
                                    checkProtocol.setServerPort(xp.nextText());
                                }
                            }
                        } else if (tag_factory.equals(tagName)) {// 判断当前标签是否是我们要找的
                            if (checkProtocol != null) {
                                checkProtocol.setFactory(xp.nextText());
                            }
                        } else if (tag_os.equals(tagName)) {
                            if (checkProtocol != null) {
                                checkProtocol.setOs(xp.nextText());
                            }
                        } else if (tag_mod.equals(tagName)) {
                            if (checkProtocol != null) {
                                checkProtocol.setMod(xp.nextText());
                            }
                        } else if (tag_soft.equals(tagName)) {
                            // With isAppSelfish, the app name already set at Root is kept and the
                            // file's Soft text is skipped.
                            if (!accessConfig.isAppSelfish()) {
                                if (checkProtocol != null) {
                                    checkProtocol.setSoft(xp.nextText());
                                }
                            }
                        } else if (tag_username.equals(tagName)) {
                            if (checkProtocol != null) {
                                checkProtocol.setUserName(xp.nextText());
                            }
                        } else if (tag_ver.equals(tagName)) {
                            // Each Ver start begins a new entry. With isAppSelfish, the installed
                            // app's version name and package name fill it, and the Version and
                            // VerType children are then skipped. Date is always taken from the
                            // file.
                            if (vers == null) {
                                vers = new ArrayList<>();
                            }
                            versionCmp = new CheckProtocol.Ver();
                            if (accessConfig.isAppSelfish()) {
                                versionCmp.setVerName(U.AppUtils.getAppVersionName(cxt));
                                versionCmp.setVerType(U.AppUtils.getAppPackageName(cxt));
                            }
                        } else if (tag_version.equals(tagName)) {
                            if (!accessConfig.isAppSelfish()) {
                                if (versionCmp != null) {
                                    versionCmp.setVerName(xp.nextText());
                                }
                            }
                        } else if (tag_date.equals(tagName)) {
                            if (versionCmp != null) {
                                versionCmp.setDate(xp.nextText());
                            }
                        } else if (tag_verType.equals(tagName)) {
                            if (!accessConfig.isAppSelfish()) {
                                if (versionCmp != null) {
                                    versionCmp.setVerType(xp.nextText());
                                }
                            }
                        }
                        break;
                    // Closing tags hand the finished pieces up one level: the current Ver entry
                    // into the list, and the list into the protocol.
                    case XmlPullParser.END_TAG:
                        String tagEndName = xp.getName();
                        // The list is non-null whenever a Ver start tag has been seen, so every
                        // closed Ver is appended.
                        if (tag_ver.equals(tagEndName)) {
                            if (vers != null) {
                                vers.add(versionCmp);
                            }
                        } else if (tag_root.equals(tagEndName)) {
                            if (checkProtocol != null) {
                                checkProtocol.setVers(vers);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Advances to the next event. nextText calls above have already moved the parser
                // to the matching end tag of each element they read.
                eventCode = xp.next();
            }
            // Null when the file has no Root element; doInBackground turns that into
            // CHECK_REQUEST_PARAMETER_ERROR.
            return checkProtocol;
        } finally {
            // Closes the asset stream whether parsing returns normally or throws.
            is.close();
        }
    }

    /**
     * @Description 解析服务器返回的升级结果
     * @param updateResult 本次的升级结果
     * @param factory 解析xml需要的Factory的实例
     * @return com.ralvalor.update.bean.CheckResult
     */
    private CheckResult resolveUpdateResult(String updateResult, XmlPullParserFactory factory) throws XmlPullParserException, IOException {
        // START_DOCUMENT is the parser's first event, so the result object exists before any tag
        // is read.
        CheckResult checkResult = null;
        // 创建一个新的XmlPullParser
        XmlPullParser xp = factory.newPullParser();
        xp.setInput(new StringReader(updateResult));
        // 返回当前事件类型的常量:START_DOCUMENT(0)、END_DOCUMENT(1)、START_TAG(2)、END_TAG(3)、TEXT(4)
        int eventCode = xp.getEventType();
        while (eventCode != XmlPullParser.END_DOCUMENT) {// XML文档尾部
            switch (eventCode) {
                case XmlPullParser.START_DOCUMENT:// XML文档头部
                    checkResult = new CheckResult();
                    break;
                case XmlPullParser.START_TAG:// 获取当前标签的名字
                    if (checkResult != null) {
                        String tagName = xp.getName();
                        // Only Req, Result, ModPower and Msg are read, all kept as strings. Any
                        // other tag is ignored, and a repeated tag overwrites the earlier value.
                        if (tag_req.equals(tagName)) {
                            checkResult.setReq(xp.nextText());
                        } else if (tag_result.equals(tagName)) {
                            checkResult.setResult(xp.nextText());
                        } else if (tag_mod_power.equals(tagName)) {
                            checkResult.setModPower(xp.nextText());
                        } else if (tag_msg.equals(tagName)) {
                            checkResult.setMsg(xp.nextText());
                        }
                    }
                    break;
            }
            // Advances past the current event, or past the end tag that nextText stopped on.
            eventCode = xp.next();
        }
        // Carries no CheckUpdateError; on this path the server's Result text is the only success
        // or failure signal.
        return checkResult;
    }

    /**
     * Builds the update list from the second response document, one Update per Update element,
     * each holding the File list of its Files element.
     */
    private List<CheckResult.Update> resolveUpdateContent(String updateContent, XmlPullParserFactory factory) throws XmlPullParserException, IOException {
        List<CheckResult.Update> updates = null;
        CheckResult.Update update = null;
        List<CheckResult.Update.File> files = null;
        CheckResult.Update.File file = null;
        // 创建一个新的XmlPullParser
        XmlPullParser xp = factory.newPullParser();
        xp.setInput(new StringReader(updateContent));
        // 返回当前事件类型的常量:START_DOCUMENT(0)、END_DOCUMENT(1)、START_TAG(2)、END_TAG(3)、TEXT(4)
        int eventCode = xp.getEventType();
        while (eventCode != XmlPullParser.END_DOCUMENT) {// XML文档尾部
            switch (eventCode) {
                case XmlPullParser.START_DOCUMENT:// XML文档头部
                    // The list exists from the first event, so a document with no Update elements
                    // yields an empty list, not null.
                    updates = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:// 获取当前标签的名字
                    String tagName = xp.getName();
                    // Child tags that come before the first Update start tag have no object to
                    // fill and are ignored.
                    if (tag_update.equals(tagName)) {
                        update = new CheckResult.Update();
                    } else if (tag_verType.equals(tagName)) {
                        if (update != null) {
                            update.setVerType(xp.nextText());
                        }
                    } else if (tag_version.equals(tagName)) {
                        if (update != null) {
                            update.setVersion(xp.nextText());
                        }
                    } else if (tag_date.equals(tagName)) {
                        if (update != null) {
                            update.setDate(xp.nextText());
                        }
                    } else if (tag_comment.equals(tagName)) {
                        if (update != null) {
                            update.setComment(xp.nextText());
                        }
                    } else if (tag_updateTag.equals(tagName)) {
                        if (update != null) {
                            // UpdateTag, Action, State, CSize and DeleteDb must hold int text and
                            // FSize long text. Empty or non-numeric text throws
                            // NumberFormatException, reported by buildCheckResult as CHECK_DATA_ERROR.
                            update.setUpdateTag(Integer.parseInt(xp.nextText()));
                        }
                    } else if (tag_files.equals(tagName)) {
                        // Each Files start tag begins a fresh list. The list is attached to the
                        // current update at the Files end tag.
                        files = new ArrayList<>();
                    } else if (tag_file.equals(tagName)) {
                        // Each File start creates a new object. It is added to the current file
                        // list at the File end tag, so its child tags must come before that end
                        // tag.
                        file = new CheckResult.Update.File();
                    } else if (tag_rPath.equals(tagName)) {
                        if (file != null) {
                            file.setrPath(xp.nextText());
                        }
                    } else if (tag_lPath.equals(tagName)) {
                        if (file != null) {
                            file.setlPath(xp.nextText());
                        }
                    } else if (tag_fName.equals(tagName)) {
                        if (file != null) {
                            file.setfName(xp.nextText());
                        }
                    } else if (tag_fSize.equals(tagName)) {
                        if (file != null) {
                            file.setfSize(Long.parseLong(xp.nextText()));
                        }
                    } else if (tag_action.equals(tagName)) {
                        if (file != null) {
                            file.setAction(Integer.parseInt(xp.nextText()));
                        }
                    } else if (tag_state.equals(tagName)) {
                        if (file != null) {
                            file.setState(Integer.parseInt(xp.nextText()));
                        }
                    } else if (tag_cSize.equals(tagName)) {
                        if (file != null) {
                            file.setcSize(Integer.parseInt(xp.nextText()));
                        }
                    } else if (tag_checkCode.equals(tagName)) {
                        if (file != null) {
                            file.setCheckCode(xp.nextText());
                        }
                    } else if (tag_deleteDb.equals(tagName)) {
                        if (file != null) {
                            file.setDeleteDb(Integer.parseInt(xp.nextText()));
                        }
                    } else if (tag_fileId.equals(tagName)) {
                        if (file != null) {
                            file.setFileId(xp.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String tagEndName = xp.getName();
                    // A File end tag met before any Files start tag has no list to join and is
                    // dropped.
                    if (tag_file.equals(tagEndName)) {
                        if (files != null) {
                            files.add(file);
                        }
                    } else if (tag_files.equals(tagEndName)) {
                        if (update != null) {
                            update.setFiles(files);
                        }
                    } else if (tag_update.equals(tagEndName)) {
                        if (updates != null) {
                            updates.add(update);
                        }
                    }
                    break;
            }
            // Moves to the next event. Children read with nextText are consumed up to their own
            // end tags, so their end events are not seen by the END_TAG branch.
            eventCode = xp.next();
        }
        // Assigned to the CheckResult by buildCheckResult; any parse exception above leaves that
        // CheckResult unused.
        return updates;
    }

    /**
     * Builds the failure form of a result: result "-1", a readable message and the error type. Req
     * and ModPower are not set here.
     */
    private CheckResult buildErrorCheckResult(String msg, CheckUpdateError error) {
        CheckResult checkResult = new CheckResult();
        checkResult.setResult("-1");
        checkResult.setMsg(msg);
        checkResult.setCheckUpdateError(error);
        return checkResult;
    }
}
