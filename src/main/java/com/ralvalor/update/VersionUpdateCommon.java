/*
 * Holds the shared string keys and numeric codes for the version update feature. The keys name
 * stored version data (version, comment, update type, client file name), the action names mark
 * update and download stages, and the flag names, a notification id and small integer codes
 * complete the set. Nothing here runs: the class only supplies compile-time constants that other
 * code reads, so each value is an agreement between the code that sends a key or action and the
 * code that matches it. The integer codes 1 and 4 to 9 mirror the meaning of several flag and
 * action strings, and there is no integer for automatic update.
 */
package com.ralvalor.update;

/**
 * Changing a string value here changes what sender and receiver must agree on. UPDATE_TYPE_FLAG
 * ("updateType") and UPDATE_TYPE ("update_type") are different keys, and
 * ACTION_DOWNLOAD_UPDATE_SUCCEED ends in upper case, so an exact string comparison only matches
 * the constant itself. The int codes 1 to 9 are all distinct, and UPDATE_NOTIFICATION_ID 100 sits
 * outside that range.
 */
public class VersionUpdateCommon {

	/**
	 * 版本信息；固定字段名
	 */
	public static final String VERSION = "version";

	/**
	 * comment备注信息，固定字段名
	 */
	public static final String COMMENT = "comment";

	/**
	 * 升级类型
	 */
	public static final String UPDATE_TYPE_FLAG = "updateType";

	/**
	 * 文件名
	 */
	public static final String CLIENT_FILE_NAME = "clientFileName";

	/**
	 * 客户端升级文件是否存在
	 */
	public static final String CLIENT_IS_EXISTS = "client_is_exists";

	/**
	 * 通知栏上(非强制升级)升级包下载成功时是否需要跳转到通知栏上的标志
	 */
	public static final String UP_JUMP_FLAG = "up_jump_flag";

	/**
	 * 版本升级开始action
	 */
	public static final String ACTION_VERSION_UPDATE_BEGIN = "action_version_update_begin";

	/**
	 * 版本升级过程中
	 */
	public static final String ACTION_VERSION_UPDATE_ING = "action_version_update_ing";

	/**
	 * 版本升级结束action
	 */
	public static final String ACTION_VERSION_UPDATE_END = "action_version_update_end";

	/**
	 * 下载升级包开始action
	 */
	public static final String ACTION_DOWNLOAD_CLIENT_BEGIN = "action_download_client_begin";

	/**
	 * 下载升级包结束action
	 */
	public static final String ACTION_DOWNLOAD_CLIENT_END = "action_download_client_end";

	/**
	 * 下载升级包action
	 */
	public static final String ACTION_DOWNLOAD_CLIENT = "action_download_client";

	/**
	 * 重新下载升级包action
	 */
	public static final String ACTION_REPEAT_DOWNLOAD_CLIENT = "action_repeat_download_client";

	/**
	 * 自动升级
	 */
	public static final String ACTION_AUTO_UPDATE = "action_auto_update";

	/**
	 * 手动升级
	 */
	public static final String ACTION_MANUAL_UPDATE = "action_manual_update";

	/**
	 * 强制升级
	 */
	public static final String ACTION_FORCE_UPDATE = "action_force_update";

	/**
	 * 客户端升级包下载失败广播
	 */
	public static final String ACTION_DOWNLOAD_UPDATE_FAILED = "action_download_update_failed";

	/**
	 * 客户端升级包下载成功广播
	 */
	public static final String ACTION_DOWNLOAD_UPDATE_SUCCEED = "action_download_update_SUCCEED";

	/**
	 * 自动更新标识
	 */
	public static final String FLAG_AUTO_UPDATE = "flag_auto_update";

	/**
	 * 手动更新标识
	 */
	public static final String FLAG_MANUAL_UPDATE = "flag_manual_update";

	/**
	 * 强制更新标识
	 */
	public static final String FLAG_FORCE_UPDATE = "flag_force_update";

	/**
	 * 安装安装包
	 */
	public static final String FLAG_FORCE_INSTALL_APP = "flag_force_install_app";

	/**
	 * 重新下载客户端升级包
	 */
	public static final String FLAG_REPEAT_DOWNLOAD_CLIENT = "flag_repeat_download_client";

	/**
	 * 升级包下载失败
	 */
	public static final String FLAG_DOWNLOAD_UPDATE_FAILED = "flag_download_update_failed";

	/**
	 * 升级类型标志
	 */
	public static final String UPDATE_TYPE = "update_type";

	/**
	 * 升级包下载成功提示
	 */
	public static final String FLAG_DOWNLOAD_SUCCESS_INSTALL_TIPS = "download_success_install_tips";

	/**
	 * 强制安装广播action
	 */
	public static final String ACTION_FORCE_INSTALL_APP = "action_force_install_app";

	/**
	 * 退出app广播action
	 */
	public static final String ACTION_EXIT_APP = "action_exit_app";

	/**
	 *升级通知栏id
	 */
	public static final int UPDATE_NOTIFICATION_ID = 100;

	/**
	 * 手动升级
	 */
	public static final int MANUAL_UPDATE = 1;

	/**
	 * 版本升级开始
	 */
	public static final int VERSION_UPDATE_BEGIN = 2;

	/**
	 * 版本升级结束
	 */
	public static final int VERSION_UPDATE_END = 3;

	/**
	 * 强制升级
	 */
	public static final int FORCE_UPDATE = 4;

	/**
	 * 升级包下载失败
	 */
	public static final int DOWNLOAD_UPDATE_FAILED = 5;

	/**
	 * 升级包下载成功提示
	 */
	public static final int DOWNLOAD_SUCCESS_INSTALL_TIPS = 6;

	/**
	 * 强制安装升级包
	 */
	public static final int FORCE_INSTALL_APP = 7;

	/**
	 * 重新下载客户端升级包
	 */
	public static final int REPEAT_DOWNLOAD_CLIENT = 8;

	/**
	 *退出应用
	 */
	public static final int EXIT_APP = 9;
}
