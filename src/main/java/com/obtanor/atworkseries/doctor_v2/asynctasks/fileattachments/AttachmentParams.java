/*
 * Holds the values SaveFileAttachmentTask needs to copy a file and write its attachment row. Its
 * fields are package-private, and that task reads them directly.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments;

public class AttachmentParams {

	/**
	 * A value above 0 makes the save include it as _id. Null or 0 leads to a row carrying company,
	 * type and a default title instead.
	 */
	Long id;
	String name, path;
	int type;
	
	String billId;
	String category;
	String refType;
	String refId;
	String title;
	/**
	 * Has no setter, so only code in this package can assign it.
	 */
	String refTag;
	

	public AttachmentParams(){}
	
	public AttachmentParams(int type, String name, String path, Long id) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.type = type;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setBillId(String billId) {
		this.billId = billId;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setRefId(String refId) {
		this.refId = refId;
	}
	
	public void setRefType(String refType) {
		this.refType = refType;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
}
