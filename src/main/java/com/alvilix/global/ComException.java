/*
 * Checked exception carrying a module code, an error code and a text, all set by its one
 * constructor. The text lives in its own public field and is not passed to Exception, so
 * getMessage() returns null; print() writes it together with both codes.
 */
package com.alvilix.global;

/**
 * 合作业务异常定义
 */
public class ComException extends Exception {
	/** 序列ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Values for the module field.
	 */
	public static final int MODULE_NORMAL = 0; // 常规模块
	public static final int MODULE_DATABASE = 1; // 数据库模块
	public static final int MODULE_NETWORK = 2; // 通信模块
	public static final int MODULE_APPLICATION = 3; // 应用程序模块

	/** 模块异常描述 */
	public int module;

	/** 错误代码 */
	public int code;

	/** 错误扩展描述文本 */
	public String message;

	/**
	 * Values for the code field. For example, new ComException(MODULE_DATABASE, ERROR_DUPLICATION,
	 * "x").print() writes "M:1,C:2,x" with no newline.
	 */
	public static final int ERROR_FAIL = 0; // 失败
	public static final int ERROR_OUTOFMEMORY = 1; // 内存不足
	public static final int ERROR_DUPLICATION = 2; // 记录重复
	public static final int ERROR_INVALID_STATUS = 3; // 无效状态
	public static final int ERROR_INVALID_ID = 4; // 无效ID号
	public static final int ERROR_INVALID_SIZE = 5; // 无效大小

	public ComException(int module, int code, String message) {
		this.module = module;
		this.code = code;
		this.message = message;
	}

	/**
	 * 将异常对象输出到标准输出流
	 */
	public void print() {
		System.out.print("M:" + module + ",C:" + code + "," + message);
	}
}
