/*
 * Plain holder for one ranking row filled by ExaminationRankingAdapter._parse_data; the copy
 * constructor shares the string fields by reference.
 */
package com.alvilix.examination;

public class ExaminationRankingEntity {

	public int id;
	public String oname;
	public String sname;
	public int score;
	public int count;
	
	public ExaminationRankingEntity() {
	}
	
	public ExaminationRankingEntity(ExaminationRankingEntity entity) {
		this.id = entity.id;
		this.oname = entity.oname;
		this.sname = entity.sname;
		this.score = entity.score;
		this.count = entity.count;
	}
	
}
