package com.melnebex.hseq.editor.model;

/** The name of a server column, e.g. {"column":"t33b"}. */
public class HSEQColumn {

	private String column;

	public String getColumn() { return column; }
}
