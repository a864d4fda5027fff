/*
 * Holds one questionnaire question with its answer texts; answer_myself is the 1-based pick, and 0
 * or below means unanswered.
 */
package com.alvilix.group;

public class GroupQuestionnaireDetailEntity {
	
	public int      qid;                        //问题序号
	public int      type;                       //问题类型(1/选择)
	public String   content;                    //问题内容
	public int      answer_count;               //问题答案个数
	public String[] answers;                    //问题答案
	public int      answer_right;               //正确答案
	public int      answer_myself;              //用户回答的答案
}
