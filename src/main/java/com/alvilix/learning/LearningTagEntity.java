package com.alvilix.learning;

import java.util.List;

/**
 * Data for one tag node. pid points to the parent's tid, and chlidList holds the children. Whoever
 * fills it keeps the two consistent.
 */
public class LearningTagEntity {	
	public String name;				  //名称
	public int tid;					  //Tag序列
	public int pid;					  //父级Tag序列
	public String image;              //图标
	public int style;                 //样式
	public int type;                  //类型
	public String sparam;             //字符串参数
	public int nparam;                //数字参数
	public String ctime;              //创建时间
	public int l1;                    
	public int l2;
	public int l3;
	public int l4;
	public int l5;
	public int isvalid;               //是否有效
	public int ccount;                //子项数量
	public int tLevel;                //层次
	public List<LearningTagEntity> chlidList;  //子Tag
}
