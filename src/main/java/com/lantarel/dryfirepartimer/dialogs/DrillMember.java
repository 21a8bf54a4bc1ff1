/*
 * Holds one row of the drill-set edit list: drill name and id, whether it belongs to the set, its
 * stored sequence, and isCurrent, which marks the row the reorder buttons move.
 */
package com.lantarel.dryfirepartimer.dialogs;

public class DrillMember {
	private String drillName;
	private Integer idDrill;
	/**
	 * The dialog reads this package-visible field directly on save.
	 */
	Boolean isChecked;
	private Integer seq;
	boolean isCurrent = false;

	void setCurrent(boolean current) {
		isCurrent = current;
	}

	DrillMember() {
	}

	String getDrillName() {
		return drillName;
	}

	void setDrillName(String drillName) {
		this.drillName = drillName;
	}

	Integer getIdDrill() {
		return idDrill;
	}

	void setIdDrill(Integer idDrill) {
		this.idDrill = idDrill;
	}

	Boolean getChecked() {
		return isChecked;
	}

	void setChecked(Boolean checked) {
		isChecked = checked;
	}

	Integer getSeq() {
		return seq;
	}

	void setSeq(Integer seq) {
		this.seq = seq;
	}
}
