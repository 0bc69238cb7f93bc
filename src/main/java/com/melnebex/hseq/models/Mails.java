package com.melnebex.hseq.models;

/** One receiver of the server's get_emails list (field names = its JSON keys). */
public class Mails {

	private String full_name, setting_id, report_type, modules, email;

	public String getFull_name() { return full_name; }
	public void setFull_name(String full_name) { this.full_name = full_name; }
	public String getSetting_id() { return setting_id; }
	/** Report type ids delimited by commas at both ends, e.g. ",11,12,". */
	public String getReport_type() { return report_type; }
	/** Module names delimited by commas at both ends, e.g. ",quick,sja,". */
	public String getModules() { return modules; }
	public String getEmail() { return email; }
}
