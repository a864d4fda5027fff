package com.alvilix.global;

/**
 * 通用接口声明
 */
public interface ComInterface {

	/**
	 * 列表分基适配器监听接口
	 */
	public interface OnBaseAdapterListener {
		/**
		 * 依据基础条件检索数据完成回调
		 */
		void onProgressCompleted();
	}
}
