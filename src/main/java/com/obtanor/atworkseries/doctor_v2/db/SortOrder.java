/*
 * Pairs a column name with a sort direction such as "asc".
 */
package com.obtanor.atworkseries.doctor_v2.db;

public class SortOrder {

	public String column;
	public String direction = "asc";

	public SortOrder(String column, String direction){
		this.column  = column;
		this.direction = direction;
	}
}
