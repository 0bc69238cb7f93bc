/*
 * An ORM-stored quick report. It holds the form's filled items as one JSON string, up to three
 * image names, a position and address, the chosen receiver, and two state flags, upload and sent.
 * Most fields go through setters and getters, but the image, position and address fields are also
 * public.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/** A stored quick report: its items as JSON, its images, receiver and send state. */
public class Report extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * type_id is filled from the form's definition by HSEQEditorUtils.getHSEQFieldMap.
	 */
	private String type, date, json, type_id;
	/** 1 uploaded, 2 stored offline for later upload, else in progress. */
	private int upload;
	/** 1 sent, 0 in progress. */
	private int sent;
	private int indexOfReport, receiverMailIndex;
	private String receiverMailSettingId, receiverMail, receiverMailAddress;
	/** Image names without ".jpg", read directly by QuickReportActivity. */
	public String imagePath1, imagePath2, imagePath3;
	public String lat, lon, address;

	public int getId() { return id; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }

	/**
	 * The location is returned as the stored address text, not built from lat and lon.
	 */
	public String getLocationStr() { return address; }

	public int getUpload() { return upload; }
	public void setUpload(int upload) { this.upload = upload; }

	/**
	 * Any value other than 1 counts as not sent.
	 */
	public boolean isSent() { return sent == 1; }
	public void setSent() { sent = 1; }
	/**
	 * sent starts at 0, and setSent and setInProgress only ever write 1 or 0.
	 */
	public void setInProgress() { sent = 0; }

	public int getIndexOfReport() { return indexOfReport; }
	public void setIndexOfReport(int indexOfReport) { this.indexOfReport = indexOfReport; }

	public String getJson() { return json; }
	public void setJson(String json) { this.json = json; }

	public String getImagePath1() { return imagePath1; }
	public void setImagePath1(String path) { imagePath1 = path; }
	public String getImagePath2() { return imagePath2; }
	public void setImagePath2(String path) { imagePath2 = path; }
	public String getImagePath3() { return imagePath3; }
	public void setImagePath3(String path) { imagePath3 = path; }

	/**
	 * This setting id is what HSEQReportsUtils.getReceiverIndexBySettingId maps back to a receiver
	 * spinner position.
	 */
	public String getReceiverMailSettingId() { return receiverMailSettingId; }
	public void setReceiverMailSettingId(String settingId) { receiverMailSettingId = settingId; }
	public void setReceiverMail(String receiverMail) { this.receiverMail = receiverMail; }
	public void setReceiverMailIndex(int index) { receiverMailIndex = index; }
	public void setReceiverMailAddress(String address) { receiverMailAddress = address; }

	public String getType_id() { return type_id; }
	public void setType_id(String type_id) { this.type_id = type_id; }
}
