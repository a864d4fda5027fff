/*
 * Holds one question's content, its correct answer and the user's answer, and judges them.
 * Single-choice and judge questions keep 1-based option numbers in right_s and result_s.
 * Multiple-choice questions use the result_m flags against the right_m list, and fill or Q&A
 * questions store text in result_t. Multiple-choice answers are compared by turning both sides
 * into ascending comma-joined strings of 1-based numbers through MultipleChoiceResult and
 * ConvertMultiAnswer.
 */
package com.alvilix.examination;

public class ExaminationQuestionEntity {

	/**
	 * Caps the option count: result_m always has this many flags, and ConvertMultiAnswer(String)
	 * accepts digits from 1 up to this value.
	 */
	public static final int QUESTION_MAX_ANSWERS = 8;
	public static final int QUESTION_TYPE_UNKNOWN = 0;
	public static final int QUESTION_TYPE_SINGLE = 1;
	public static final int QUESTION_TYPE_MULTIPLE = 2;
	public static final int QUESTION_TYPE_FILL = 3;
	public static final int QUESTION_TYPE_QA = 4;
	public static final int QUESTION_TYPE_JUDGE = 5;
	public static final String[] question_types = {
		"未知", "单选题", "多选题", "填空题", "问答题", "判断题",
	};

	public int id;
	public int index;
	public String content;
	public int type;
	public int count;	// 选项个数，如：ABCDE
	public String[] answers;	// 选项内容
	public int point; // 此题总分
	public int right_s;	// 单选正确答案
	public int[] right_m;	// 多选正确答案
	public int result_s; // 单选结果
	public boolean[] result_m = new boolean[ExaminationQuestionEntity.QUESTION_MAX_ANSWERS];	// 多选结果
	public String result_t; // 填空、问答结果

	public ExaminationQuestionEntity() {
	}
	
	/**
	 * Copies arrays element by element so the copy's answers, right_m and result_m can change
	 * independently. The source's answers must hold at least count entries and its right_m must be
	 * non-null.
	 */
	public ExaminationQuestionEntity(ExaminationQuestionEntity entity) {
		this.id = entity.id;
		this.content = entity.content;
		this.type = entity.type;
		this.count = entity.count;
		this.answers = new String[this.count];
		this.index = entity.index;
		this.point = entity.point;
		this.right_s = entity.right_s;
		this.right_m = new int[entity.right_m.length];
		this.result_s = entity.result_s;
		this.result_t = entity.result_t;
		for (int i = 0; i < this.count; i++)
			this.answers[i] = entity.answers[i];
		for (int i = 0; i < entity.right_m.length; i++)
			this.right_m[i] = entity.right_m[i];
		for (int i = 0; i < QUESTION_MAX_ANSWERS; i++)
			this.result_m[i] = entity.result_m[i];
	}
	
	/**
	 * Indexes question_types by type; any value outside the array falls back to the same text as
	 * entry 0.
	 */
	public String GetTypeString() {
		if (type >= 0 && type < ExaminationQuestionEntity.question_types.length)
			return ExaminationQuestionEntity.question_types[type];
		else 
			return "未知";
	}

	/**
	 * A result_s of zero or less means nothing was chosen. Multiple-choice counts as answered once
	 * any flag is set, and fill and Q&A need non-empty text. Any other type is never answered.
	 */
	public boolean IsAnswered() {
		boolean issucceed = false;
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_SINGLE || type == ExaminationQuestionEntity.QUESTION_TYPE_JUDGE) {
			issucceed = result_s > 0 ? true : false;
		} else if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE) {
			for (int i = 0; i < ExaminationQuestionEntity.QUESTION_MAX_ANSWERS; i++)
				if (result_m[i] == true) {
					issucceed = true;
					break;
				}
		} else if (type == ExaminationQuestionEntity.QUESTION_TYPE_FILL || type == ExaminationQuestionEntity.QUESTION_TYPE_QA) {
			issucceed = result_t != null && result_t.length() > 0;
		}
		return issucceed;
	}
	
	/**
	 * Only choice types can succeed; fill and Q&A always return false. Example: flags 1 and 3 set
	 * give "1,3", and right_m {3,1} sorts to "1,3", so they match.
	 */
	public boolean IsSucceeded() {
		boolean issucceed = false;
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_SINGLE || type == ExaminationQuestionEntity.QUESTION_TYPE_JUDGE) {
			issucceed = (result_s == right_s)? true : false;
		} else if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE) {
			issucceed = MultipleChoiceResult().equals(ExaminationQuestionEntity.ConvertMultiAnswer(right_m));
		}
		return issucceed;
	}
	
	public boolean MultipleChoiceIsSelected(int index) {
		// index from 1
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE && index >= 1 && index <= QUESTION_MAX_ANSWERS)
			return result_m[index - 1];
		else 
			return false;
	}
	
	public void MultipleChoiceSelect(int index, boolean selected) {
		// index from 1
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE && index >= 1 && index <= QUESTION_MAX_ANSWERS)
			result_m[index - 1] = selected;
	}
	
	/**
	 * Lists set flags as 1-based numbers in ascending order, so flags at positions 0 and 4 give
	 * "1,5". The result is empty when no flag is set or the type is not multiple-choice.
	 */
	public String MultipleChoiceResult() {
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE) {
			boolean isfirst = true;
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < QUESTION_MAX_ANSWERS; i++)
				if (result_m[i] == true) {
					if (!isfirst) { 
						sb.append(',');
					}
					sb.append(String.valueOf(i + 1));
					isfirst = false;
				}
			return sb.toString();
		} else
			return "";
	}
	
	/**
	 * Maps 1-based option numbers to letters, so 1 gives A and 3 gives C. Multiple-choice letters
	 * follow right_m's stored order, unsorted.
	 */
	public String GetRightString() {
		if (type == ExaminationQuestionEntity.QUESTION_TYPE_SINGLE || type == ExaminationQuestionEntity.QUESTION_TYPE_JUDGE) {
			return String.valueOf((char) (right_s - 1 + 'A'));
		} else if (type == ExaminationQuestionEntity.QUESTION_TYPE_MULTIPLE) {
			boolean isfirst = true;
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < right_m.length; i++) {
				if (!isfirst) { 
					sb.append(',');
				}
				sb.append(String.valueOf((char)(right_m[i] - 1 + 'A')));
				isfirst = false;
			}
			return sb.toString();
		} else
			return "";
	}
	
	/**
	 * Reads the entries at even positions and stops at the first one that is outside 1 to
	 * QUESTION_MAX_ANSWERS or is not followed by a comma, keeping what came before. Example: "2,5"
	 * gives {2,5}, "2,9" gives {2}, and "2;5" gives an empty array.
	 */
	public static int[] ConvertMultiAnswer(String answer) {
		int[] values = new int[ExaminationQuestionEntity.QUESTION_MAX_ANSWERS];
		int count = 0;
		for (int i = 0; i < answer.length(); i+=2) {
			char c = answer.charAt(i);
			if (c < '1' || c > (char)('0' + ExaminationQuestionEntity.QUESTION_MAX_ANSWERS)
					|| (i + 1 < answer.length() && answer.charAt(i + 1) != ','))
				break;
			values[count] = c - '1' + 1;
			count++;
		}
		int[] retvalues = new int[count];
		for (int i = 0; i < count; i++)
			retvalues[i] = values[i];
		return retvalues;
	}
	
	/**
	 * Sorts a copy, so the caller's array keeps its order, then joins the numbers with commas;
	 * {4,2} gives "2,4".
	 */
	public static String ConvertMultiAnswer(int[] answer) {
		if (answer.length > 0) {
			int[] values = new int[answer.length];
			for (int i = 0; i < answer.length; i++)
				values[i] = answer[i];
			for (int i = 0; i < values.length; i++) {
				for (int j = 0; j < values.length - 1; j++) {
					if (values[j] > values[j + 1]) { 
						int tmp = values[j];
						values[j] = values[j + 1];
						values[j + 1] = tmp;
					}
				}
			}
			boolean isfirst = true;
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < answer.length; i++) {
				if (!isfirst) { 
					sb.append(',');
				}
				sb.append(String.valueOf(values[i]));
				isfirst = false;
			}
			return sb.toString();
		} else 
			return "";
	}
	
}
