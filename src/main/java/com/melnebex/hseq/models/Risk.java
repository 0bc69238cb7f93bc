package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/** One subtask risk of an SJA (pid = the SJA's id), listed by sort. */
public class Risk extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id, pid, sort;
	private String subtask, desc, whichActions;
	/** 1 green, 2 yellow, 3 red, 0 unset. */
	private int riskValue, newRiskValue;
	/** The person responsible for the actions. */
	public String attr1;
	/** 1 yes, 2 no, 0 unset. */
	private int actionPerformed;

	public int getId() { return id; }
	public int getPid() { return pid; }
	public void setPid(int pid) { this.pid = pid; }
	public void setSort(int sort) { this.sort = sort; }

	public String getSubtask() { return subtask; }
	public void setSubtask(String subtask) { this.subtask = subtask; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getWhichActions() { return whichActions; }
	public void setWhichActions(String whichActions) { this.whichActions = whichActions; }
	public int getRiskValue() { return riskValue; }
	public void setRiskValue(int riskValue) { this.riskValue = riskValue; }
	public int getNewRiskValue() { return newRiskValue; }
	public void setNewRiskValue(int newRiskValue) { this.newRiskValue = newRiskValue; }
	public String getAttr1() { return attr1; }
	public void setAttr1(String attr1) { this.attr1 = attr1; }
	public int getActionPerformed() { return actionPerformed; }
	public void setActionPerformed(int actionPerformed) { this.actionPerformed = actionPerformed; }

	/** Subtask, description and risk value set; a yellow or red risk also needs actions, responsible, performed and new value. */
	public boolean isFinished() {
		if (!filled(subtask) || !filled(desc) || riskValue <= 0) return false;
		return (riskValue != 2 && riskValue != 3) || (filled(whichActions) && filled(attr1) && actionPerformed > 0 && newRiskValue > 0);
	}

	private static boolean filled(String s) {
		return s != null && !s.isEmpty();
	}
}
