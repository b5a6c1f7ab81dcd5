/*
 * The server property is read once at class load. address and upload are built from it then and do
 * not follow later changes to server.
 */
package com.zalvavex.powerplate.unit;

/**
 * 服务器地址。取自设置 powerplate.server（服务器的根地址），未设置时为本机。
 */
public class Urls {

	public static String server = System.getProperty("powerplate.server", "http://127.0.0.1:8080");

	/** 所有接口共用的地址，用表单字段 method 区分 */
	public static String address = server + "/api";

	/** 文件上传 */
	public static String upload = server + "/upload";
}
