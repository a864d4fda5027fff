/*
 * Builds the saved-files folder under CommonUtil's root path; only the SD-card branch adds a
 * trailing slash.
 */
package com.alvilix.filehelp;

/**
 * 文件应用公共工具类
 * **/
public class FileManager {
	
	public static String getSaveFilePath(){
		String path="";
		if(CommonUtil.hasSDCard()){
			path=CommonUtil.getRootFilePath()+"ZYWY/"+"files"+"/";
		}
		else{
			path=CommonUtil.getRootFilePath()+"ZYWY"+"/"+"files";
		}
		return path;
	}

}
