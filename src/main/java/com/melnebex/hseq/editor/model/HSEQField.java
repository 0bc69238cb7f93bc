package com.melnebex.hseq.editor.model;

import java.util.ArrayList;

/** One field definition of a form (Gson target; field names = JSON keys). */
public class HSEQField {

	private String db_id, type, is_mandatory;
	private ArrayList<HSEQLabel> labels, label2s, label3s, labelHelps;
	private ArrayList<HSEQOption> options;
	private HSEQColumn column2, column3;

	public String getDb_id() { return db_id; }
	/** "dropdown3" gives a connected spinner a third level. */
	public String getType() { return type; }
	/** "1" mandatory, "0" optional; anything else keeps the form's own flag. */
	public String getIs_mandatory() { return is_mandatory; }
	public ArrayList<HSEQLabel> getLabels() { return labels; }
	/** Titles of a connected spinner's second and third level. */
	public ArrayList<HSEQLabel> getLabel2s() { return label2s; }
	public ArrayList<HSEQLabel> getLabel3s() { return label3s; }
	/** Help text (HTML) per language. */
	public ArrayList<HSEQLabel> getLabelHelps() { return labelHelps; }
	public ArrayList<HSEQOption> getOptions() { return options; }
	/** Columns the second and third level of a connected spinner are posted under. */
	public HSEQColumn getColumn2() { return column2; }
	public HSEQColumn getColumn3() { return column3; }
}
