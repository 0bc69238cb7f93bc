/*
 * An ORM-stored safe job analysis: header texts, the isTotal answer, two signatures, and upload
 * and complete flags. isCompleted checks the header fields, then queries the Risk rows whose pid
 * is this id, in sort order. Because of that query, the answer reads the database on every call
 * and can change whenever risks are saved or removed.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.List;

/** A safe job analysis; its risks are the Risk rows whose pid is this id. */
public class SJA extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name, date, parti, projectName, location, mainTask, conclusion, signature1, signature2;
	/** 1 yes, 2 no, 0 unanswered. */
	public int isTotal;
	private int upload, complete;

	public int getId() { return id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getParti() { return parti; }
	public void setParti(String parti) { this.parti = parti; }
	public String getProjectName() { return projectName; }
	public void setProjectName(String projectName) { this.projectName = projectName; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public String getMainTask() { return mainTask; }
	public void setMainTask(String mainTask) { this.mainTask = mainTask; }
	public String getConclusion() { return conclusion; }
	public void setConclusion(String conclusion) { this.conclusion = conclusion; }

	public int getIsTotal() { return isTotal; }
	public void setIsTotal(int isTotal) { this.isTotal = isTotal; }

	public String getSignature1() { return signature1; }
	public void setSignature1(String signature1) { this.signature1 = signature1; }
	public String getSignature2() { return signature2; }
	public void setSignature2(String signature2) { this.signature2 = signature2; }

	public void setUpload(int upload) { this.upload = upload; }
	public void setComplete(int complete) { this.complete = complete; }

	/** All texts but participants filled, isTotal answered, first signature present, and at least one risk, all finished. */
	public boolean isCompleted() {
		// The filled check here trims, so text that is only whitespace counts as empty;
		// Risk.isFinished does not trim. parti and signature2 are not checked at all.
		if (!filled(date) || !filled(name) || !filled(mainTask) || !filled(conclusion) || !filled(projectName) || !filled(location)
				|| isTotal <= 0 || signature1 == null || signature1.isEmpty()) {
			return false;
		}
		// The query runs on every call and finds only risks whose pid equals this SJA's id.
		List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(id);
		for (Risk risk : risks) {
			if (!risk.isFinished()) return false;
		}
		// With no risks the SJA is incomplete even when every header check passes. For example,
		// zero risks gives false, and two risks that are both finished gives true.
		return !risks.isEmpty();
	}

	private static boolean filled(String s) {
		return s != null && s.trim().length() > 0;
	}
}
