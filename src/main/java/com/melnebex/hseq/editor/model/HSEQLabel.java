package com.melnebex.hseq.editor.model;

/** A text in one language ("en", "no"). */
public class HSEQLabel {

	private String lang;
	private String value = "";

	public String getLang() { return lang; }
	public String getValue() { return value; }
}
