package com.obtanor.atworkseries.doctor_v2.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ReportData;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access over the app's SQLite tables. Methods that change rows set the purchased flag in
 * AppPrefs only after a change has happened.
 */
public class AppDatabase implements Serializable {

	private SQLiteDatabase database;

	/**
	 * Removes a customer entity, its child entities and everything hanging off them in one SQLite
	 * transaction. Any exception rolls the whole delete back, and the method then returns false.
	 */
	public boolean deleteEntity(long id) {

		// Child ids are collected before the transaction, while the en_parent rows still exist.
		// For example, children 4 and 9 give the list "4,9".
		Cursor c  =  getEntitiesByParent(id);
		String projectids = "";
		if(c.moveToFirst()) {
			for(int i=0;i<c.getCount();i++) {
				c.moveToPosition(i);
				long projectid = getLongColumn(c, "_id");
				if(projectids.isEmpty()) {
					projectids = String.valueOf(projectid);
				} else {
					projectids = projectids + "," + String.valueOf(projectid);
				}
			}
		}

		boolean ret = false;
		// The ext id is read before the entity row goes, so that its attachments can still be
		// matched afterwards.
		String entityextid = getIdextById("entity", id);
		try {
			getDatabase().beginTransaction();

			String delsql2 = "pay_entity = " + id;
			deleteOrMarkDeleted("payment", delsql2);

			String subquery1 = "select _id from transactions where tran_en_id="+id;
			// Lines are removed before their transactions, because the subquery finds parents
			// through transactions.tran_en_id.
			deleteOrMarkDeleted( "tranline", "tl_parent in (" + subquery1 + ") ");
			String delsql3 = "tran_en_id=" + id;
			deleteOrMarkDeleted( "transactions", delsql3);
			// With no children, the project clause for child entities is skipped entirely.
			if(!projectids.isEmpty()) {
				deleteOrMarkDeleted( "project", "pr_entity_id in (" + projectids + ")");
			}
			String delsql4 = "pr_entity_id=" + id;
			deleteOrMarkDeleted( "project", delsql4);

			String delsql5 = "_id=" + id;
			deleteOrMarkDeleted( "entity", delsql5);
			String delsql6 = "en_parent=" + id;
			deleteOrMarkDeleted( "entity", delsql6);

			deleteAttachments(entityextid);

			getDatabase().setTransactionSuccessful();

			AppPrefs.setPurchased(getContext(), true);
			ret = true;
		} catch(Exception ex) {

		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise every delete
			// above is rolled back.
			getDatabase().endTransaction();
		}

		return ret;
	}

	/**
	 * Each filter adds its "?" in the same order its value goes into arr, so the placeholders and
	 * args stay aligned. A search for "flu" becomes "%flu%" and is matched against the name, text
	 * and category.
	 */
	public Cursor queryTemplates(long companyId, String type, String category, String inputString, String sortType, String templateType) {
		String sel = "tn_co_id="+companyId;
		List<String> arr = new ArrayList<>();
		if(!AppUtils.isBlank(type)) {
			sel = sel + " and tn_type=?";
			arr.add(type);
		}

		if(AppUtils.isNotBlank(inputString)) {
			sel = sel + " and ( tn_name like ?  OR tn_text like ?  OR tn_cat like ?  )";
			String str = "%" + inputString + "%";
			arr.add(str);
			arr.add(str);
			arr.add(str);
		}

		if(!AppUtils.isBlank(category)) {
			sel = sel + " AND tn_cat=? ";
			arr.add(category);
		}


		String orderBy = "";
		// A null sortType sorts by category, then name. "template" sorts by name only. Any other
		// value leaves the rows unordered.
		if(sortType != null) {
			if(sortType.equals("template")) {
				orderBy = "tn_name " + "";
			}
		} else {
			orderBy = "tn_cat asc, tn_name asc";
		}

		Cursor c = getDatabase().query("tpl_notes",
				new String[] {"_id", "tn_name", "tn_cat",
						"tn_text", "tn_type", "tn_last_access",
						"tn_seq_no", "ctime",
						"utime"},
				sel, arr.isEmpty()? null : arr.toArray(new String[0]), null, null, orderBy);

		return c;
	}

	/**
	 * The row to update comes from the "_id" inside values. Nothing is written when values is null
	 * or has no "_id".
	 */
	public void updateRecord(DataRecord record, String table, ContentValues values, long id) {
		if(values == null) return;

		setCompanyColumn(table, values);
		String rowid = values.getAsString("_id");
		if(!AppUtils.isBlank(rowid)) {
			int rows = getDatabase().update(table, values,
					"_id=" + rowid,
					null);
			if(rows > 0) {
				AppPrefs.setPurchased(getContext(), true);
			}
		}
	}

	/**
	 * Deleting an item also sets tl_item to 0 on every transaction line that referenced it, in the
	 * same transaction. True is returned only when the item delete touched a row.
	 */
	public boolean deleteItem(Company company, long todelete) {
		boolean ret = false;
		try {
			getDatabase().beginTransaction();

			String delwhere = "_id="+todelete;
			int id = deleteOrMarkDeleted("item", delwhere);

			// detach the deleted item from any transaction lines
			ContentValues tlvalues = new ContentValues();
			tlvalues.put("tl_item", 0);
			getDatabase().update("tranline", tlvalues, "tl_item=?",
					new String[]{todelete+""});
			getDatabase().setTransactionSuccessful();

			if(id > 0) {
				AppPrefs.setPurchased(getContext(), true);
				ret = true;

			}
		} finally {
			getDatabase().endTransaction();
		}
		return ret;
	}

	/**
	 * Only rows whose isdel is exactly 0 match, so a NULL isdel is excluded here. The cursor is
	 * returned already on its first row, or empty, and the caller must close it.
	 */
	public Cursor getTransactionDetails(long tranid) {
		String sel = "tnx._id="+tranid;
		String sel2 = sel+" and tnx.isdel=0";
		Cursor c = getDatabase().query("transactions tnx  INNER JOIN entity e ON ( e._id = tnx.tran_en_id)  LEFT OUTER JOIN project p ON (p._id = tnx.tran_proj_id)  LEFT OUTER JOIN status ts ON (ts._id = tnx.tran_status)  LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) ",
				new String[] {
						"tnx._id", "e._id as ENTITY_ID ", "en_name", "en_address", "en_age", "en_dob",
						"en_co_id", "en_contactid", "en_email", "en_fname", "en_name", "en_gender",
						"en_lname", "en_parent", "en_phone1", "en_phone2",
						"en_phone3", "en_refer", "en_text1", "en_text2",
						"en_text3", "en_text4", "en_text5", "en_text6",
						"en_text7", "en_text8", "en_text9", "en_text10",
						"en_text11", "en_text12", "en_text13", "en_text14",
						"en_text15", "en_text16", "en_text17", "en_text18",
						"en_text19", "en_text20",

								"ts._id as STATUS_ID", "ts.st_cat", "ts.st_color", "ts.st_co",
								"ts.st_name", "ts.st_type",
								"ps.st_name as PROJ_STATUSNAME", "ps.st_type as PROJ_STATUSTYPE",

								"tran_proj_id", "pr_co_id", "pr_date", "pr_date2",
								"pr_entity_id", "pr_ref", "pr_loc", "pr_locpt",
								"pr_name", "pr_parent", "pr_status", "pr_text1",
								"pr_text2", "pr_text3", "pr_text4", "pr_text5",
								"pr_text6", "pr_text7", "pr_text8", "pr_text9",
								"pr_text10", "pr_text11", "pr_text12", "pr_text13",
								"pr_text14", "pr_text15", "pr_text16", "pr_text17",
								"pr_text18", "pr_text19", "pr_text20",

						"tran_amt", "tran_co_id",
						"tran_date", "tran_disc", "tran_applydisc",
						"tran_applydisc_ispct", "tran_applydiscb4tax", "tran_applydiscpct", "tran_disctype",
						"tran_taxinc", "tran_duedate",
						"tran_en_id", "tran_gross", "tran_taxable",
						"tran_taxinc", "tran_proj_id", "tran_shipping",
						"tran_status", "tran_id", "tran_no", "tran_tax1",
								"tran_tax1rate", "tran_tax2", "tran_tax2rate",
								"tl_taxtype", "tran_cost",
								"tran_id", "tran_no", "tran_type",
								"tnx.utime", "tnx.ctime" },
				sel2, null, null, null, null);
		c.moveToFirst();

		return c;
	}

	/**
	 * Only non-deleted payments of type "payment" count, and a NULL isdel counts as not deleted.
	 * The result is 0 when the cursor has no row.
	 */
	public double getTotalPaid(long tranid) {
		String where = "pay_tran=? and pay_type in (?)";
		where = where + " and COALESCE(isdel, 0) =0";
		String[] args = new String[]{"" + tranid, "payment"};
		Cursor c = getDatabase().query("payment",
				new String[] {"sum (pay_amt) as TOTALPAID " },
				where, args, null, null, null);
		double ret = 0;
		if(c.moveToFirst()) {
			ret = readDouble(c, "TOTALPAID");
		}
		c.close();
		return ret;
	}

	/**
	 * Stamps sid with the record's company id and sti with the current epoch milliseconds.
	 */
	public void markSynced(DataRecord rec) {
		ContentValues values = new ContentValues();
		values.put("sid", rec.getCompanyId());
		values.put("sti", System.currentTimeMillis());

		getDatabase().update(rec.getKind(), values,
				"_id=" + rec.getId(), null);

	}

	public void deleteLocation(long id) {
		int todelete = deleteById("location", id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
	}

	public boolean updateTemplate(ContentValues values, long id) {
		putAuditInfo(values);
		int rows = getDatabase().update("tpl_notes", values,
				"_id=" + id,
				null);
		if(rows > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return rows >0;
	}

	/**
	 * The parent transaction id is read before the payment is removed, so its status can be
	 * recomputed inside the same transaction. If the payment is not found, 0 is passed as the
	 * transaction id.
	 */
	public boolean deletePayment(Company company, long id) {
		try {
			getDatabase().beginTransaction();

			Cursor c = getPayment(id);
			long tranid = 0;
			if(c.moveToFirst()) {
				tranid = getLongColumn(c, "pay_tran");
			}
			c.close();
			deleteOrMarkDeleted("payment", "_id="+id);

			updateTransactionStatus(company, tranid, null);

			getDatabase().setTransactionSuccessful();
			AppPrefs.setPurchased(getContext(), true);
		} finally {
			getDatabase().endTransaction();
		}
		return false;
	}

	public Cursor getTranline(long tlid) {
		String sql = "tl._id="+tlid;
		Cursor c = getDatabase().query("tranline tl  inner join transactions t on t._id=tl.tl_parent",
				new String[] {"tl._id",
						"tran_disctype", "tran_applydiscb4tax",
						"tl_taxtype", "tran_taxinc",

						"tl_amount", "tl_co_id",
						"tl_description", "tl_disc", "tl_discrate",
						"tl_discispct", "tl_grossamt", "tl_item",
						"tl_title", "tl_cost", "tl_no",
						"tl_parent", "tl_qty", "tl_rate",
						"tl_taxable", "tl_tax1", "tl_tax2",
						"tl_tax1rate", "tl_tax2rate" },
				sql, null, null, null, null);
		return c;
	}

	public void updateTransaction(ContentValues values) {
		Long id = values.getAsLong("_id");
		if(id != null) {
			prepareTransaction(values);
			int rows = getDatabase().update("transactions", values,
					"_id=" + id,
					null);
			if(rows > 0) {
				AppPrefs.setPurchased(getContext(), true);
			}
		}
	}

	public Cursor getTranlinesByParent(long tranid) {
		String sql = "tl_parent="+tranid;
		Cursor c = getDatabase().query("tranline tl  inner join transactions t on t._id=tl.tl_parent",
				new String[] {"tl._id",

						"tl_amount", "tl_co_id",
						"tl_description", "tl_disc", "tl_discrate",
						"tl_discispct", "tl_grossamt", "tl_item",
						"tl_title", "tl_cost", "tl_no",
						"tl_parent", "tl_qty", "tl_rate",
						"tl_taxable", "tl_tax1", "tl_tax2",
						"tl_tax1rate", "tl_tax2rate",

						"tran_type",
						"tran_disctype", "tran_applydiscb4tax",
						"tran_applydisc", "tran_applydiscpct" },
				sql, null, null, null, "tl_no asc");
		return c;
	}

	public void deleteById2(String table, long id) {
		getDatabase().delete(table, "_id="+id, null);
	}

	public ProjectData getProjectByExtId(String extid) {
		Cursor c = getDatabase().query("project v  inner join entity e on e._id=v.pr_entity_id inner join company c on c._id=v.pr_co_id left outer join status s on s._id=v.pr_status left outer join location l on l._id=v.pr_loc",
				projectLocationColumns(),
				"v.idext=?", new String[]{String.valueOf(extid)}, null, null, null);
		ProjectData ret = null;
		if(c.moveToFirst()) {
			ret = (ProjectData) mapCursor("project", c);

			long proj_id = ret.getUpdateTime();
			String id = getIdextById( "project", proj_id);
			ret.setParentId(id);
		}
		c.close();
		return ret;
	}

	/**
	 * project_id is passed as the transaction id to both getTransactionDetails and
	 * getTranlinesByParent. Any exception prints its stack trace and returns null.
	 */
	public ReportData buildInvoice(Company company, long project_id) {
		try {

			ReportData rdata = new ReportData();


			Cursor c = getTransactionDetails(project_id);
			if(c.moveToFirst()) {

				rdata.setEmail(getStringValue(c, "tran_id"));
				rdata.setPhone(AppUtils.formatDateShort(company, readDate(c, "tran_date").getTime()));

				long customerId = getLongColumn(c, "tran_en_id");
				Customer customer = getEntity(customerId);
				rdata.setTitle(customer.getFullName());
				rdata.setName(customer.getAddress());


				ProjectData project = getProject(getLongColumn(c, "tran_proj_id"));
				LocationData loc = project.getLocation();

				String userName = null;
				if(loc != null){
					userName = loc.getName();
					String userAddr = loc.getAddress();
					loc.getEmail();
					loc.getPhone();
					if(!AppUtils.isBlank(userName)) {
						AppUtils.isBlank(userAddr);
					} else {
						userName = null;
					}
				}
				if(AppUtils.isBlank(userName)) {
					company.getName();
					company.getAddress();
				}

				rdata.setId(AppUtils.formatCurrency(company, readDouble(c, "tran_tax1")));
				rdata.setCode(AppUtils.formatCurrency(company, readDouble(c, "tran_gross")));
				rdata.setNotes(AppUtils.formatCurrency(company, readDouble(c, "tran_disc")));

				rdata.setAddress(AppUtils.formatCurrency(company, readDouble(c, "tran_amt")));


			}
			c.close();


			rdata.setRemarks(company.getName());
			rdata.setDescription(company.getAddress());

			double[] vals = getBalanceDetails(company, project_id);

			double paid = vals[0];
			double amt1 = vals[1];
			double amt2 = vals[2];

			rdata.setCategory(AppUtils.formatCurrency(company, amt2));
			rdata.setStatus(AppUtils.formatCurrency(company, amt1));
			rdata.setSignature(AppUtils.formatCurrency(company, amt2));


			c = getTranlinesByParent(project_id);
			if(c.moveToFirst()) {

				// One report entry is added per transaction line, in tl_no order.
				for(int i=0;i<c.getCount();i++) {

					c.moveToPosition(i);

					double gross = readDouble(c, "tl_grossamt");
					String desc = getStringValue(c, "tl_description");
					String title = getStringValue(c, "tl_title");
					double qty = readDouble(c, "tl_qty");
					double price = readDouble(c, "tl_rate");
					double discountAmt = readDouble(c, "tl_disc");
					double taxAmt = readDouble(c, "tl_tax1rate");
					DecimalFormat df = AppUtils.buildCurrencyFormatNoSymbol(company);
					rdata.addEntry(title, desc, AppUtils.formatFullPrecision(qty),
							df.format(price), df.format(discountAmt), df.format(taxAmt), df.format(gross));
				}
			}
			c.close();
			return rdata;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	public boolean deleteTemplate(long id) {
		int todelete = deleteById("tpl_notes", id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}

		return todelete >0;
	}



	/**
	 * The inner joins on entity and company mean a project lacking either is not found. Status and
	 * location are optional. The method returns null when no row matches.
	 */
	public ProjectData getProject(long proj_id) {
		Cursor c = getDatabase().query("project v  inner join entity e on e._id=v.pr_entity_id inner join company c on c._id=v.pr_co_id left outer join status s on s._id=v.pr_status left outer join location l on l._id=v.pr_loc",
				projectLocationColumns(),
				"v._id="+proj_id, null, null, null, null);
		ProjectData ret = null;
		if(c.moveToFirst()) {
			ret = (ProjectData) mapCursor("project", c);

			long id = ret.getUpdateTime();
			String extid = getIdextById( "project", id);
			ret.setParentId(extid);
		}
		c.close();
		return ret;
	}

	/**
	 * If the transaction does not exist, the method returns false before setTransactionSuccessful,
	 * so endTransaction rolls back.
	 */
	public boolean deleteTransaction(Company company, long tranid) {
		try {
			getDatabase().beginTransaction();

			Cursor cur = getTransactionDetails(tranid);
			if(!cur.moveToFirst()) {
				return false;
			}

			String TYPE = getStringValue(cur, "tran_type");

			// Lines and payments of the invoice itself are removed only for invoice types.
			if(isInvoice(TYPE)) {
				deleteTranlinesByParent( tranid, TYPE);
				deletePaymentsOfTransaction( tranid);
			}
			deletePaymentsOfTran(tranid);



			// Id, type and amount are copied out before the row is deleted, so postTransaction
			// still sees the old values.
			ContentValues values = new ContentValues();
			values.put("_id", cur.getLong(cur.getColumnIndex("_id")));
			values.put("tran_type", cur.getString(cur.getColumnIndex("tran_type")));
			values.put("tran_amt", cur.getDouble(cur.getColumnIndex("tran_amt")));

			deleteOrMarkDeleted( "transactions", "_id=" + tranid);

			postTransaction(company, values);

			getDatabase().setTransactionSuccessful();
			AppPrefs.setPurchased(getContext(), true);
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}



	/**
	 * Input "ab" matches categories starting with "ab". With no input, only non-blank categories
	 * are returned. A positive proj_id restricts the rows by pr_entity_id.
	 */
	public Cursor queryProjectCategories(long companyId, long proj_id, String inputString) {
		String[] arr = null;
		String where;

		String colCat = "pr_cat";
		if(AppUtils.isNotBlank(inputString)) {
			arr = new String[]{inputString +"%"};
			where = colCat+" LIKE ? ";
		} else {
			where =  " ("+colCat+" IS NOT NULL and trim("+colCat+")<>'' )";
		}

		if(proj_id > 0) {
			where = where + " AND "+ "pr_entity_id="+proj_id+" ";
		}


		if(AppUtils.isBlank(where)) where = null;

		// Grouping by TITLE lists each category once. The "_id" then comes from one of the grouped
		// rows.
		Cursor c = getDatabase().query("project", new String[]{"DISTINCT "+colCat+" as TITLE", "_id"},
				where, 
				arr, 
				"TITLE", null, 
				"TITLE ASC");

		c.moveToFirst();

		return c;
	}

	public String getTransactionType(long tranid) {
		Cursor c = getDatabase().query("transactions", new String[]{"tran_type"},
				"_id="+tranid, null, null, null, null);
		String type = null;
		if(c.moveToFirst()) {
			type = getStringValue(c, "tran_type");
		}
		c.close();
		return type;
	}

	public Cursor queryCategories(long companyId, String inputString) {
		return queryProjectCategories(companyId, 0, inputString);
	}

	/**
	 * The left join keeps transactions that have no payments, and HAVING keeps only those still
	 * owing money. For example, an amount of 100 with live payments of 30 and 20 plus a deleted
	 * payment of 50 gives a balance of 50.
	 */
	public Cursor queryTransactionBalances(long customerId) {
		String where = "tran_en_id=? ";

		where = where + " and COALESCE(t.isdel, 0) =0";

		String[] args = new String[]{customerId+""};
		String from = "transactions t "
				+ " left outer join payment p on p.pay_tran=t._id";
		Cursor c = getDatabase().query(from,
				new String[] {"t._id", "t.tran_date", "t.tran_id", "t.tran_proj_id", "t.tran_amt",
						"t.tran_amt - SUM(COALESCE(CASE WHEN (p.isdel=0 or p.isdel is null) THEN p.pay_amt ELSE null END, 0)) as BALANCE "},
				where, args, "t._id", "BALANCE > 0 ", "tran_date desc");
		return c;
	}

	/**
	 * values must hold "_id"; unboxing a missing one throws NullPointerException. When a status is
	 * given, the project must already exist.
	 */
	public boolean updateProject(ContentValues values) {
		putAuditInfo(values);
		long rowid = values.getAsLong("_id");
		String statusId = values.getAsString("pr_status");

		ProjectData existing = getProject(rowid);

		if(AppUtils.isNotBlank(statusId)) {
			Cursor c = getStatusById(statusId);
			if(c.moveToFirst()) {
				int statusType = getIntColumn(c, "st_type");
				// the closing date only changes when the status type changes
				if(!(""+statusType).equals(existing.getFileNo())) {
					switch (statusType) {
						case 1:
							values.putNull("pr_date2");
							break;
						case 2:
							values.put("pr_date2", AppUtils.formatDateTimeSql(new Date()));
							break;
						case 3:
							values.putNull("pr_date2");
							break;
					}
				}
			}
			c.close();
		}


		int rows = getDatabase().update("project", values,
				"_id=" + rowid,
				null);
		if(rows > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return rows >0;
	}

	/**
	 * The ext id is read before the delete, and attachments are removed only when a project row
	 * was actually deleted.
	 */
	public boolean deleteProject(long todelete) {
		String idext = getIdextById("project", todelete);
		int count = deleteById("project", todelete);

		if(count > 0) {
			AppPrefs.setPurchased(getContext(), true);
			deleteAttachments(idext);
		}

		return true;
	}



	public Cursor queryProjectNames(long companyId, String inputString) {
		String[] arr = null;
		String where = null;

		String colCat = "pr_name";
		if(AppUtils.isNotBlank(inputString)) {
			arr = new String[]{inputString +"%"};
			where = colCat+" LIKE ? ";
		} 


		Cursor c = getDatabase().query("project", new String[]{"DISTINCT "+colCat+" as TITLE", "_id"},
				where,
				arr, 
				"TITLE", null,
				"TITLE ASC");

		c.moveToFirst();

		return c;
	}

	/**
	 * A null locationId clears pr_loc. The update goes through updateProject, so audit info is
	 * added.
	 */
	public boolean setProjectLocation(long projectId, Long locationId) {
		ContentValues values = new ContentValues();
		values.put("_id", projectId);
		if(locationId != null) {
			values.put("pr_loc", locationId);
		} else {
			values.putNull("pr_loc");
		}

		return updateProject(values);
	}

	public int deleteAttachment(long att_id) {
		int todelete = deleteById("attachment", att_id);
		if(todelete > 0) {
			AppPrefs.setPurchased(getContext(), true);
		}
		return todelete;
	}



	public Cursor queryPayments(long customerId) {
		return getEntityProjects(customerId, null, null);
	}

	/**
	 * Going through updateProject means the pr_date2 rules for the new status type apply.
	 */
	public boolean setProjectStatus(long companyId, long projectId, int statusType) {
		long statusId = getStatusId(companyId, statusType);
		ContentValues values = new ContentValues();
		values.put("_id", projectId);
		values.put("pr_status", statusId);

		return updateProject(values);
	}

	public void deleteAttachments(String refid) {
		deleteOrMarkDeleted( "attachment", "att_refid='" + refid + "'");
	}
}
