/*
 * Holds a report's text fields and a list of row entries. Setters store strings raw, and each
 * getter passes its field through escapeText on every read. Entries are built by addEntry and
 * handed out as the live list. Entry getters turn null into an empty string, except getKey.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import java.util.ArrayList;

public class ReportData {
	
	String address;
	String phone;
	String email;
	String name;
	String title;
	String notes;
	String category;
	String status;
	String code;
    String id;
	
	/**
	 * getEntries returns this same list, so a caller that changes it changes this report's
	 * entries.
	 */
	ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();	
	
	/**
	 * Turns null into an empty string, puts a backslash before every literal $ and swaps each
	 * newline for <br/>, then passes the result to AppUtils.trimOrEmpty. For example, "a$b\nc"
	 * becomes "a\$b<br/>c" before that last call.
	 */
	private String escapeText(String value) {
		
		if (value == null) {
			return "";
		} 
		else {
			value = value.replace("$", "\\$");
			value = value.replaceAll("\n", "<br/>");
			return AppUtils.trimOrEmpty(value);

		}
	}
	
	/**
	 * Each argument comes back from the entry getter of the same name, though the fields that hold
	 * them are named differently. getKey gives key, getLabel gives label, getValue gives value,
	 * getPrefix gives column1, getSuffix gives column2 and getHint gives column3.
	 */
	public void addEntry(String key, String label, String value, String type, String column1, String column2, String column3) {
		
		ReportEntry entry = new ReportEntry();
		entry.label = key;
		entry.prefix = label;
		entry.key = value;
		entry.value = column1;
		entry.type = type;
		entry.suffix = column2;
		entry.hint = column3;
		entries.add(entry);

	}
	
	public String getName() {
		return escapeText(name);
	}
	
	public String getTitle() {
		return escapeText(title);
	}
	
	public String getPhone() {
		return escapeText(phone);
	}
	public String getEmail() {
		return escapeText(email);
	}

	public ArrayList<ReportEntry> getEntries() {
		return entries;
	}

	public String getCategory() {
		return escapeText(category);
	}

	public String getNotes() {
		return escapeText(notes);
	}

	public String getStatus() {
		return escapeText(status);
	}
	
	public String getCode() {
		return escapeText(code);
	}

    public String getId() {
        return escapeText(id);
    }

	public void setDescription(String description) {
	}

	public void setRemarks(String remarks) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setSignature(String signature) {
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

    public void setId(String id) {
        this.id = id;
    }

	public String getAddress() {
		return escapeText(address);
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public class ReportEntry {
		String value;
		String key;
		String type;
		String label;
		String prefix;
		String suffix;
		String hint;
				
		public String getLabel() {
			return prefix == null?"":prefix;
		}
		
		public String getPrefix() {
			return value == null?"":value;
		}
		
		/**
		 * Unlike the other getters, this returns null when addEntry received a null key.
		 */
		public String getKey() {
			return label;
		}
		
		public String getType() {
			return type == null? "": type;
		}
		
		public String getValue() {
			return key == null?"":key;
		}
		
		public String getSuffix() {
			return suffix==null?"":suffix;
		}
		
		public String getHint() {
			return hint == null?"":hint;
		}
	}

}
