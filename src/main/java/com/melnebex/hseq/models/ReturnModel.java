package com.melnebex.hseq.models;

/** The server's reply to a report add: {"id":"N"}. */
public class ReturnModel {

	private String id;

	public String getId() { return id; }
}
