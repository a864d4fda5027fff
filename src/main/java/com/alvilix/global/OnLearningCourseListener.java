package com.alvilix.global;

/**
 * 通用接口声明
 */
interface OnLearningCourseListener {

	/**
	 * 远程读取课程数据列表完成回调
	 */
	void onProgressCompleted();

}
