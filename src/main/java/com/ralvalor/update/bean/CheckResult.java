/*
 * Carries a check's outcome back to the caller: a status string and message, the list of offered
 * updates, and, for local failures, a CheckUpdateError naming the failed step. Updates nest their
 * files, and a file object is what the caller passes back to start a download. All classes are
 * plain mutable beans without validation, so fields left unset stay null or zero.
 */
package com.ralvalor.update.bean;

import com.ralvalor.update.enums.CheckUpdateError;

import java.util.List;

/**
 * ClassName : CheckResult
 * Description : 升级检测的结果，由服务器返回的结果文档和升级文档解析而来
 * <pre>
 * result为"-1"表示本地检测出错，此时checkUpdateError说明出错的步骤，msg为错误信息
 * updates为服务器返回的升级列表，没有升级文档时为null
 * </pre>
 */
public class CheckResult {

    private String req;
    /**
     * The tests expect "1" after a successful check, and "-1" together with a CheckUpdateError
     * when a step fails.
     */
    private String result;
    private String modPower;
    /**
     * For local errors the tests find a resource string here; in the request-failure case extra
     * detail follows it.
     */
    private String msg;
    /**
     * The tests take the first entry's first file as the download target.
     */
    private List<Update> updates;
    private CheckUpdateError checkUpdateError;

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getModPower() {
        return modPower;
    }

    public void setModPower(String modPower) {
        this.modPower = modPower;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Update> getUpdates() {
        return updates;
    }

    public void setUpdates(List<Update> updates) {
        this.updates = updates;
    }

    public CheckUpdateError getCheckUpdateError() {
        return checkUpdateError;
    }

    public void setCheckUpdateError(CheckUpdateError checkUpdateError) {
        this.checkUpdateError = checkUpdateError;
    }

    /**
     * 一个可升级的版本
     */
    public static class Update {

        /**
         * In the tests verType carries the package name and version carries the version name, for
         * example com.example.demo and 1.2, matching the package file com.example.demo-1.2.apk.
         */
        private String verType;
        private String version;
        private String date;
        private String comment;
        /**
         * This value is parsed as a number: in the tests, an empty UpdateTag element in the
         * server's reply makes the check fail with CHECK_DATA_ERROR.
         */
        private int updateTag;
        private List<File> files;

        public String getVerType() {
            return verType;
        }

        public void setVerType(String verType) {
            this.verType = verType;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public int getUpdateTag() {
            return updateTag;
        }

        public void setUpdateTag(int updateTag) {
            this.updateTag = updateTag;
        }

        public List<File> getFiles() {
            return files;
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }

        /**
         * 升级版本中的一个文件，下载时传给UpdateManager.downloadFile
         */
        public static class File {

            private String rPath;
            private String lPath;
            private String fName;
            /**
             * Held as a long; the tests expect it to equal the package's byte length, for example
             * 200 for a 200-byte file.
             */
            private long fSize;
            private int action;
            private int state;
            private int cSize;
            /**
             * Compared with the downloaded file's MD5, which the tests expect as 32 hex digits; a
             * value that does not match gives DOWNLOAD_HASHCODE_ERROR and removes the file.
             */
            private String checkCode;
            private int deleteDb;
            /**
             * The tests see this as the package name, a dash and the version, for example
             * com.example.demo-1.2; an empty value fails a download with DOWNLOAD_NULL_FIELD_ID.
             */
            private String fileId;

            public String getrPath() {
                return rPath;
            }

            public void setrPath(String rPath) {
                this.rPath = rPath;
            }

            public String getlPath() {
                return lPath;
            }

            public void setlPath(String lPath) {
                this.lPath = lPath;
            }

            public String getfName() {
                return fName;
            }

            public void setfName(String fName) {
                this.fName = fName;
            }

            public long getfSize() {
                return fSize;
            }

            public void setfSize(long fSize) {
                this.fSize = fSize;
            }

            public int getAction() {
                return action;
            }

            public void setAction(int action) {
                this.action = action;
            }

            public int getState() {
                return state;
            }

            public void setState(int state) {
                this.state = state;
            }

            public int getcSize() {
                return cSize;
            }

            public void setcSize(int cSize) {
                this.cSize = cSize;
            }

            public String getCheckCode() {
                return checkCode;
            }

            public void setCheckCode(String checkCode) {
                this.checkCode = checkCode;
            }

            public int getDeleteDb() {
                return deleteDb;
            }

            public void setDeleteDb(int deleteDb) {
                this.deleteDb = deleteDb;
            }

            public String getFileId() {
                return fileId;
            }

            public void setFileId(String fileId) {
                this.fileId = fileId;
            }
        }
    }
}
