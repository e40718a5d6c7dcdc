/*
 * Defines numeric error codes for the version update feature and turns a code into a user-facing
 * message read from the app's string resources. Every failure code is ErrBaseNum 2000 plus an
 * offset from 1 to 19, skipping 10, while success is 0. GetErrMsg stores its result in the static
 * ErrMsg before returning it, so ErrMsg holds the text from the most recent call and is shared by
 * all callers.
 */
package com.ralvalor.update;

import android.content.Context;

/**
 * 版本升级错误代码
 */
public class VersionUpdateErrorCode {
	/**
	 * 无错误
	 */
	public static final int Error_None = 0;
	/**
	 * 基础值
	 */
	public static final int ErrBaseNum = 2000;
	/**
	 * 创建版本升级信息文件失败
	 */
	public static final int Error_Create_Local_Version_File_Failed = ErrBaseNum + 1;
	/**
	 *  解析版本信息文件失败
	 */
	public static final int Error_Parse_Local_Version_File_Failed = ErrBaseNum + 2;
	/**
	 * 获取版本名称失败
	 */
	public static final int Error_Parse_Version_Name_Failed = ErrBaseNum + 3;
	/**
	 * 更新本地版本信息文件失败
	 */
	public static final int Error_Update_Local_Version_File_Failed = ErrBaseNum + 4;
	/**
	 * 版本更新服务器地址为空
	 */
	public static final int Error_Version_Update_ServerIp_Empty = ErrBaseNum + 5;
	/**
	 * 版本更新服务器端口为空
	 */
	public static final int Error_Version_Update_ServerPort_Empty = ErrBaseNum + 6;
	/**
	 * 连接服务器失败
	 */
	public static final int Error_Connect_Update_Server_Failed = ErrBaseNum + 7;
	/**
	 * 发送数据失败
	 */
	public static final int Error_Send_Update_Data_Failed = ErrBaseNum + 8;
	/**
	 * 接收服务器响应超时
	 */
	public static final int Error_Receive_Update_Date_Time_Out = ErrBaseNum + 9;
	/**
	 * 当前无升级版本
	 */
	public static final int Error_No_Upgrade_Version = ErrBaseNum + 11;
	/**
	 * 本地无当前客户端的配置信息
	 */
	public static final int Error_Current_Client_No_Config_Msg = ErrBaseNum + 12;
	/**
	 * 查询升级配置信息失败
	 */
	public static final int Error_Query_Upgrade_Configuration_Failed = ErrBaseNum + 13;
	/**
	 * 升级配置文件不存在
	 */
	public static final int Error_Upgrade_Configuration_File_Does_Not_Exist = ErrBaseNum + 14;
	/**
	 * 升级失败
	 */
	public static final int Error_Version_Update_Failed = ErrBaseNum + 15;
	
	/**
	 * 无法解析服务器确认升级消息
	 */
	public static final int Error_Unable_To_Resolve_Upgrade_Confirmation_Message = ErrBaseNum + 16;
	/**
	 * 解析升级配置信息文件失败
	 */
	public static final int Error_Parse_Version_Update_Config_File_Failed = ErrBaseNum + 17;
	/**
	 * 解析临时版本升级配置文件失败
	 */
	public static final int Error_Parse_Temp_Version_Config_File_Failed = ErrBaseNum + 18;
	/**
	 * 已有任务正在执行
	 */
	public static final int Error_busy = ErrBaseNum + 19;
	
	/**
	 * 最近一次获取的错误信息
	 */
	public static String ErrMsg = "";
	
	/**
	 * 获取错误代码信息
	 * @param context 上下文
	 * @param errCode 错误代码
	 * @return 错误信息
	 */
	public static String GetErrMsg(Context context,int errCode)
	{
		// Each case reads one string resource through context, so a null context throws
		// NullPointerException before any message is set. Plain case labels work here because
		// every code is a compile-time constant.
		switch(errCode)
		{
		// Error_None is 0, outside the 2000-based range, so success also maps to a readable
		// message.
		case Error_None:
			ErrMsg = context.getResources().getString(R.string.no_error);
			break;
		case Error_Create_Local_Version_File_Failed:
			ErrMsg = context.getResources().getString(R.string.version_init_failed);
			break;
		case Error_Parse_Local_Version_File_Failed:
			ErrMsg = context.getResources().getString(R.string.analyze_version_info_failed);
			break;
		case Error_Parse_Version_Name_Failed:
			ErrMsg = context.getResources().getString(R.string.parse_version_name_failed);
			break;
		case Error_Update_Local_Version_File_Failed:
			ErrMsg = context.getResources().getString(R.string.update_local_version_info_file_fail);
			break;
		case Error_Version_Update_ServerIp_Empty:
			ErrMsg = context.getResources().getString(R.string.not_set_update_server_url);
			break;
		case Error_Version_Update_ServerPort_Empty:
			ErrMsg = context.getResources().getString(R.string.not_set_update_server_port);
			break;
		case Error_Connect_Update_Server_Failed:
			ErrMsg = context.getResources().getString(R.string.connect_update_server_fail);
			break;
		case Error_Send_Update_Data_Failed:
			ErrMsg = context.getResources().getString(R.string.send_version_data_fail);
			break;
		case Error_Receive_Update_Date_Time_Out:
			ErrMsg = context.getResources().getString(R.string.receive_update_confirm_info_out);
			break;
		// Offset 10 has no constant, so the code 2010 matches no case and ends in the default
		// branch.
		case Error_No_Upgrade_Version:
			ErrMsg = context.getResources().getString(R.string.you_soft_already_new_version);
			break;
		case Error_Current_Client_No_Config_Msg:
			ErrMsg = context.getResources().getString(R.string.local_no_have_deploy_info);
			break;
		case Error_Query_Upgrade_Configuration_Failed:
			ErrMsg = context.getResources().getString(R.string.query_update_set_fail);
			break;
		case Error_Upgrade_Configuration_File_Does_Not_Exist:
			ErrMsg = context.getResources().getString(R.string.update_deploy_file_not_exist);
			break;
		case Error_Version_Update_Failed:
			ErrMsg = context.getResources().getString(R.string.update_fail);
			break;
		case Error_Unable_To_Resolve_Upgrade_Confirmation_Message:
			ErrMsg = context.getResources().getString(R.string.can_not_analy_update_confirm_info );
			break;
		case Error_Parse_Version_Update_Config_File_Failed:
			ErrMsg = context.getResources().getString(R.string.analy_update_deploy_update_info_fail);
			break;
		case Error_Parse_Temp_Version_Config_File_Failed:
			ErrMsg = context.getResources().getString(R.string.analy_temp_version_info_fail);
			break;
		// Error_busy, 2019, is the highest defined code; anything above it falls through to the
		// default branch.
		case Error_busy:
			ErrMsg = context.getResources().getString(R.string.check_update_task_busy);
			break;
		// Any unlisted code, such as 2010 or a negative number, gives the unknown_error text with
		// the code appended by string concatenation; for 2010 the result is that text followed
		// directly by the digits 2010.
		default:
			ErrMsg = context.getResources().getString(R.string.unknown_error) + errCode;
			break;
		}
		// The returned String is the same value left in ErrMsg, which the next call overwrites.
		return ErrMsg;
	}
}
