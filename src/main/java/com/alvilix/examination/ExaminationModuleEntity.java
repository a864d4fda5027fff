/*
 * Plain data holder for one exam module as parsed from the server list; the copy constructor
 * copies every field, sharing the String references.
 */
package com.alvilix.examination;

public class ExaminationModuleEntity {
	
	/**
	 * 模块的唯一标志id
	 */
	public int mid;
	
	/**
	 * 模块名称
	 */
	public String name;
	
	/**
	 * 模块图标
	 */
	public String image;
	
	/**
	 * 模块的类型。0-普通模块，1-问卷调查
	 */
	public int type;
	
	/**
	 * 试卷数量
	 */
	public int ecount;
	
	/**
	 * 创建时间
	 */
	public long ctime;
	
	
	public ExaminationModuleEntity() {
	}
	
	public ExaminationModuleEntity(final ExaminationModuleEntity model) {
		this.mid = model.mid;
		this.name = model.name;
		this.image = model.image;
		this.type = model.type;
		this.ecount = model.ecount;
		this.ctime = model.ctime;
	}


}
