package com.melnebex.hseq.editor.model;

import java.util.ArrayList;

/** One choice of a field; children are the next level of a connected spinner. */
public class HSEQOption {

	private String id;
	private ArrayList<HSEQLabel> labels;
	private ArrayList<HSEQOption> children;

	public String getId() { return id; }
	public ArrayList<HSEQLabel> getLabels() { return labels; }
	public ArrayList<HSEQOption> getChildren() { return children; }
}
