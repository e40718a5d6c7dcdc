/*
 * Plain data holder for an update request's header: user, device maker, OS, phone model, app name,
 * server address and port, plus a list of VersionSubNodeInfo entries. Each getter returns its
 * field and each setter assigns it with no checks. The String fields start as empty strings, but
 * the list starts null until setVersionSubNodeInfos is called. Serializable lets the whole object
 * be serialized, which succeeds only if the list's elements are serializable as well.
 */
package com.ralvalor.update.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 版本信息父节点模型类
 */
public class VersionParentNodeInfo implements Serializable {

	/**
	 * 用户名
	 * **/
	public String userName = "";

	/**
	 * 终端生产厂商名
	 **/
	public String factory = "";

	/**
	 * 操作系统名
	 **/
	public String androidOS = "";

	/**
	 * 终端型号
	 **/
	public String phoneModel = "";

	/**
	 * 软件名称
	 **/
	public String appName = "";

	/**
	 * 服务器Ip地址
	 **/
	public String serverIp = "";

	/**
	 * 服务器端口号
	 **/
	public String serverPort = "";

	/**
	 * 版本信息子元素请求信息
	 **/
	public ArrayList<VersionSubNodeInfo> versionSubNodeInfos;

	/**
	 * 获取用户名
	 * **/
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置用户名
	 * **/
	public void setUserName(String userName) {
		// Setters accept null, so a field that started as an empty string can later be null.
		// serverPort is kept as text, not a number.
		this.userName = userName;
	}

	/**
	 * 获取生厂厂商名称
	 * **/
	public String getFactory() {
		return this.factory;
	}

	/**
	 * 设置生厂厂商名称
	 * **/
	public void setFactory(String factory) {
		this.factory = factory;
	}

	/**
	 * 获取操作系统名
	 * **/
	public String getAndroidOS() {
		return this.androidOS;
	}

	/**
	 * 设置操作系统名
	 * **/
	public void setAndroidOS(String androidOS) {
		this.androidOS = androidOS;
	}

	/**
	 * 获取终端型号
	 * **/
	public String getPhoneModel() {
		return this.phoneModel;
	}

	/**
	 * 设置终端型号
	 * **/
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	/**
	 * 获取软件名称
	 * **/
	public String getAppName() {
		return this.appName;
	}

	/**
	 * 设置软件名称
	 * **/
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * 获取服务器Ip地址
	 * **/
	public String getServerIp() {
		return this.serverIp;
	}

	/**
	 * 设置服务器Ip地址
	 * **/
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	/**
	 * 获取服务器端口号
	 * **/
	public String getServerPort() {
		return this.serverPort;
	}

	/**
	 * 设置服务器端口号
	 * **/
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * 获取版本信息子元素
	 * **/
	public ArrayList<VersionSubNodeInfo> getVersionSubNodeInfos() {
		// Returns the stored list itself, not a copy, so changes the caller makes show up in this
		// object; it is null if never set.
		return this.versionSubNodeInfos;
	}

	/**
	 * 设置版本信息子元素
	 * **/
	public void setVersionSubNodeInfos(ArrayList<VersionSubNodeInfo> versionSubNodeInfos) {
		// Stores the caller's list reference, so later changes to that list are seen here.
		this.versionSubNodeInfos = versionSubNodeInfos;
	}
}
