/*
 * Declares what each stored record supplies: insert and id-keyed update ContentValues built from
 * JSON, its own JSON text, and its identity, ownership, audit and deletion fields.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;

public interface DataRecord {
	ContentValues toContentValues(String remoteId, String json);
	ContentValues toContentValuesWithId(String json);
	long getTimestamp();
	String getTypeName();
	String getTableName();
	String getKey();
	String toJson();
	String getFileName();
	long getId();
	boolean isDeleted();
	String getParentId();
	String getCompanyId();
	void setKey(String key);
	String getCreatedBy();
	String getKind();
	void setData(String data);
	String getUpdatedBy();
}
