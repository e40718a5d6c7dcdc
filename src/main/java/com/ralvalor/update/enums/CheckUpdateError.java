package com.ralvalor.update.enums;

/**
 * ClassName : CheckUpdateError
 * Description : 升级检测的错误类型，检测出错时由CheckResult带回，说明是哪一步出了错
 */
public enum CheckUpdateError {
    /**
     * 已有检测或下载任务正在执行
     */
    CHECK_BUSY_ERROR,
    /**
     * 读取或解析升级配置文件失败
     */
    CHECK_CONFIG_ERROR,
    /**
     * 服务器返回的数据为空或无法解析
     */
    CHECK_DATA_ERROR,
    /**
     * 请求参数错误（服务器地址或端口为空）
     */
    CHECK_REQUEST_PARAMETER_ERROR,
    /**
     * 服务器返回的数据不可用
     */
    CHECK_SERVER_ERROR,
    /**
     * 未知错误
     */
    CHECK_UNKNOW_ERROR,
    /**
     * 升级请求失败（连接或读写出错）
     */
    CHECK_UPDATE_ERROR
}
