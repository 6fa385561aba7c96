/*
 * Defines the SQL statements that create each table of a local relational database, one public
 * string constant per table, with no methods and no instance state. Every statement gives its
 * table an integer primary key _id with autoincrement and the same bookkeeping columns isinactive,
 * isdel, idext, utime, ctime, cby, uby, sid and sti, followed by the table's own prefixed columns.
 * The strings are only declared here, and whatever code runs them chooses the creation order; the
 * schema does not force one, because no statement declares a foreign key.
 */
package com.obtanor.atworkseries.doctor_v2.db;

/**
 * Every member is a static constant, so callers read DbSchema.xxxTableSql without creating an
 * instance. No statement uses "if not exists", so running one against a database that already
 * holds that table makes the create fail rather than being skipped.
 */
public class DbSchema {

	/**
	 * Each column is written as its name, its declared type and a " , " separator. Only the last
	 * column drops the separator, so the list ends at the closing parenthesis: for example
	 * "co_locale" + " text " + "); " yields "co_locale text ); ". Adding a column after co_locale
	 * means giving co_locale its separator back, or the two definitions are no longer separated by
	 * a comma. Here issys is declared text, while attachment and status declare issys as integer
	 * default 0, so code that compares it must match this table's type.
	 */
	public final static String companyTableSql =
			"create table "+ "company"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"issys" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"co_name" + " text " +" , " +
					"co_title" + " text " +" , " +
					"co_special" + " text " +" , " +
					"co_lic" + " text " +" , " +
					"co_address" + " text " +" , " +
					"co_phone" + " text " +" , " +
					"co_email" + " text " +" , " +
					"co_sched" + " text " +" , " +
					"co_isdefault" + " integer " +" , " +
					"co_logo" + " text " +" , " +
					"co_sign" + " text " +" , " +
					"co_currency" + " text " +" , " +
					"co_locale" + " text " +

			"); ";

	/**
	 * tn_co_id is a plain integer with no constraint, so the schema accepts values that match no
	 * row in any table. tn_seq_no has no default and stays null unless it is set. tn_last_access
	 * has the declared type date, whereas utime and ctime are integer default 0.
	 */
	public final static String tplNotesTableSql =
			"create table "+"tpl_notes"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"tn_name" + " text " +" , " +
					"tn_text" + " text " +" , " +
					"tn_co_id"+ " integer " +" , " +
					"tn_cat" + " text " +" , " +
					"tn_type" + " text " +" , " +
					"tn_seq_no" + " integer " +" , " +
					"tn_last_access" + " date " +

			"); ";


	/**
	 * tpl_print has four columns of its own. tp_co_id comes last, so it carries no trailing
	 * separator.
	 */
	public final static String tplPrintTableSql =
			"create table "+"tpl_print"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"tp_name" + " text " +" , " +
					"tp_text" + " text " +" , " +
					"tp_type" + " text " +" , " +
					"tp_co_id" + " integer " +

					"); ";


	/**
	 * pub and issys are both integer default 0, so a row inserted without them reads back 0.
	 * att_co_id is declared text here, unlike tn_co_id, en_co_id and i_co_id, which are integer.
	 * att_date is integer default 0, while several other tables store dates in columns of declared
	 * type date.
	 */
	public final static String attachmentTableSql =
			"create table "+"attachment"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"issys" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"pub" + " integer default 0 " + " , " +
					"att_co_id" + " text " + " , " +
					"att_date" + " integer default 0 " + " , " +

					"att_title" + " text "+ " , " +
					"att_desc" + " text " + " , " +
					"att_text" + " text " + " , " +
					"att_path" + " text "+ " , " +

					"att_type" + " integer " + " , " +
					"att_bid" + " text " + " , " +
					"att_refid" + " text " + " , " +

					"att_reftype" + " text " + " , " +
					"att_reftag" + " text " + " , " +
					"att_cat" + " text " + " , " +
					"att_file_id" + " text " +

					"); ";



	/**
	 * en_text1 through en_text20 are twenty generic text columns in numeric order, so code that
	 * builds their names from a counter can rely on 1 to 20 existing and 21 not. en_parent is an
	 * integer with no constraint. en_code closes the list, so a new column after it needs
	 * en_code's separator restored.
	 */
	public final static String entityTableSql =
			"create table "+"entity"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"idext" + " text " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"en_co_id" + " integer "+" , " +
					"en_fname" + " text "+" , " +
					"en_lname" + " text "+" , " +
					"en_name" + " text "+" , " +
					"en_since" + " date "+" , " +
					"en_contactid" + " text "+" , " +
					"en_email" + " text "+" , " +
					"en_address" + " text "+" , " +
					"en_age" + " text "+" , " +
					"en_dob" + " date "+" , " +
					"en_gender" + " text "+" , " +
					"en_pic"+" text "+" , " +
					"en_picd"+" text "+" , " +
					"en_phone1" + " text "+" , " +
					"en_phone2" + " text "+" , " +
					"en_phone3" + " text "+" , " +
					"en_refer" + " text "+" , " +
					"en_text1" + " text "+" , " +
					"en_text2" + " text "+" , " +
					"en_text3" + " text "+" , " +
					"en_text4" + " text "+" , " +
					"en_text5" + " text "+" , " +
					"en_text6" + " text "+" , " +
					"en_text7" + " text "+" , " +
					"en_text8" + " text "+" , " +
					"en_text9" + " text "+" , " +
					"en_text10" + " text "+" , " +
					"en_text11" + " text "+" , " +
					"en_text12" + " text "+" , " +
					"en_text13" + " text "+" , " +
					"en_text14" + " text "+" , " +
					"en_text15" + " text "+" , " +
					"en_text16" + " text "+" , " +
					"en_text17" + " text "+" , " +
					"en_text18" + " text "+" , " +
					"en_text19" + " text "+" , " +
					"en_text20" + " text " + " , " +
					"en_parent" + " integer "+" , " +
					"en_code" + " text "+


					"); ";


	/**
	 * loc_name and loc_code concatenate " text" with no trailing space; the following " , " still
	 * supplies the space, giving "loc_name text , ". loc_co is text, unlike the integer en_co_id
	 * and i_co_id columns.
	 */
	public final static String locationTableSql =
			"create table "+"location"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"idext" + " text " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"loc_name" + " text" + " , " +
					"loc_address" + " text " + " , " +
					"loc_phone" + " text " + " , " +
					"loc_email" + " text " + " , " +
					"loc_co"+ " text " + " , " +
					"loc_code" + " text " +


					"); ";


	/**
	 * i_retailprice is real default 0 and i_flagged is integer default 0, so an insert that omits
	 * them stores 0. The other item columns without a default are null when they are omitted.
	 */
	public final static String itemTableSql =
			"create table "+"item"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"idext" + " text " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid"+ " text " + " , " +
					"sti" + " integer " + " , " +

					"i_code" + " text" + " , " +
					"i_name" + " text " + " , " +
					"i_description" + " text " + " , " +
					"i_retailprice" + " real default 0 " + " , " +
					"i_barcode" + " text " + " , " +
					"i_co_id" + " integer " + " , " +
					"i_picurl" + " text " + " , " +
					"i_flagged" + " integer default 0 " +

					"); ";

	/**
	 * Amounts, taxes, tax rates and discounts are stored as real, while tran_taxable, tran_taxinc,
	 * tran_disctype and tran_applydisc_ispct are integer. One column here is named tl_taxtype,
	 * with the prefix used by the tranline table rather than tran_, so queries and cursor lookups
	 * must use that exact name. tran_id is text and tran_no is integer.
	 */
	public final static String transactionsTableSql =
			"create table "+"transactions"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +

					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"tran_co_id" + " integer " +" , " +
					"tran_en_id" + " integer " +" , " +
					"tran_proj_id" + " integer " +" , " +

					"tran_date" + " date " +" , " +
					"tran_type" + " integer " +" , " +
					"tran_duedate" + " date " +" , " +
					"tran_id" + " text " +" , " +
					"tran_no" + " integer " +" , " +
					"tran_amt" + " real " +" , " +
					"tran_gross"+ " real " +" , " +
					"tran_cost" + " real " +" , " +
					"tran_shipping" + " real " +" , " +
					"tran_tax1" + " real " +" , " +
					"tran_tax2" + " real " +" , " +
					"tran_tax1rate" + " real " +" , " +
					"tran_tax2rate" + " real " +" , " +
					"tl_taxtype" + " integer " +" , " +
					"tran_taxable" + " integer " +" , " +
					"tran_taxinc" + " integer " +" , " +
					"tran_disc" + " real " +" , " +
					"tran_disctype" + " integer " +" , " +
					"tran_status" + " text " +" , " +

					"tran_applydisc"+ " real " +" , " +
					"tran_applydisc_ispct"+ " integer " +" , " +
					"tran_applydiscb4tax"+ " integer " +" , " +
					"tran_applydiscpct"+ " real " +

					"); ";

	/**
	 * project follows the same pattern as entity. It has twenty text columns pr_text1 to
	 * pr_text20, integer pr_parent and pr_entity_id with no constraints, and a text pr_code last.
	 * It holds two date-typed columns, pr_date and pr_date2.
	 */
	public final static String projectTableSql =
			"create table "+"project"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"pr_co_id" + " integer " +" , " +
					"pr_entity_id" + " integer " +" , " +
					"pr_name" + " text " +" , " +
					"pr_loc" + " text " +" , " +
					"pr_locpt" + " text " +" , " +
					"pr_status" + " integer " +" , " +
					"pr_ref"+ " text " +" , " +
					"pr_parent" + " integer " +" , " +
					"pr_date"+ " date " +" , " +
					"pr_date2"+ " date " +" , " +
					"pr_text1"+ " text " +" , " +
					"pr_text2"+ " text " +" , " +
					"pr_text3"+ " text " +" , " +
					"pr_text4"+ " text " +" , " +
					"pr_text5"+ " text " +" , " +
					"pr_text6"+ " text " +" , " +
					"pr_text7"+ " text " +" , " +
					"pr_text8"+ " text " +" , " +
					"pr_text9"+ " text " +" , " +
					"pr_text10"+ " text " +" , " +
					"pr_text11"+ " text " +" , " +
					"pr_text12"+ " text " +" , " +
					"pr_text13"+ " text " +" , " +
					"pr_text14"+ " text " +" , " +
					"pr_text15"+ " text " +" , " +
					"pr_text16"+ " text " +" , " +
					"pr_text17"+ " text " +" , " +
					"pr_text18"+ " text " +" , " +
					"pr_text19"+ " text " +" , " +
					"pr_text20"+ " text " +" , " +
					"pr_cat" + " text " +" , " +
					"pr_code" + " text "+

					"); ";

	/**
	 * acct_trans and payment declare the same eleven columns of their own, in the same order and
	 * with the same types, differing only in the acctt_ and pay_ prefixes. Their bookkeeping
	 * columns also come in the same order, so code that reads either table by column index sees
	 * the same type at each position.
	 */
	public final static String acctTransTableSql =
			"create table "+"acct_trans"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext"+ " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"acctt_co" + " integer " +" , " +
					"acctt_parent" + " integer " +" , " +
					"acctt_tran" + " integer " +" , " +
					"acctt_entity" + " integer " +" , " +
					"acctt_type" + " integer " +" , " +
					"acctt_amt"+ " real " +" , " +
					"acctt_date"+ " date " +" , " +
					"acctt_memo" + " text " +" , " +
					"acctt_tranid" + " text " +" , " +
					"acctt_tranno" + " integer " +" , " +
					"acctt_method"+ " text " +

"); ";

	/**
	 * payment matches acct_trans position for position, from _id through pay_method. pay_method is
	 * last, so it has no separator.
	 */
	public final static String paymentTableSql =
			"create table "+"payment"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext"+ " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"pay_co" + " integer " +" , " +
					"pay_parent" + " integer " +" , " +
					"pay_tran" + " integer " +" , " +
					"pay_entity" + " integer " +" , " +
					"pay_type" + " integer " +" , " +
					"pay_amt"+ " real " +" , " +
					"pay_date"+ " date " +" , " +
					"pay_memo" + " text " +" , " +
					"pay_tranid" + " text " +" , " +
					"pay_tranno" + " integer " +" , " +
					"pay_method" + " text "+

					"); ";

	/**
	 * Four of acct's own columns use the acctt_ prefix, and acctt_date also exists in acct_trans.
	 * A query that joins the two tables must therefore qualify that column with its table name, or
	 * it is ambiguous. Only acct_co_id uses the acct_ prefix.
	 */
	public final static String acctTableSql =
			"create table "+"acct"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"acct_co_id" + " integer " +" , " +
					"acctt_ent_id" + " integer " +" , " +
					"acctt_name"+ " text " +" , " +
					"acctt_date"+ " date " +" , " +
					"acctt_desc"+ " text "+

					"); ";

	/**
	 * tranline stores quantity, rate, amount, gross amount, cost, two taxes with their rates, and
	 * the discount values as real. tl_taxable, tl_discispct, tl_no and tl_parent are integer
	 * columns with no default, so they are null unless they are set.
	 */
	public final static String tranlineTableSql =
			"create table "+"tranline"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"tl_co_id" + " integer " +" , " +
					"tl_item" + " integer " +" , " +
					"tl_title" + " text " +" , " +
					"tl_description" + " text " +" , " +
					"tl_qty" + " real " +" , " +
					"tl_rate" + " real " +" , " +
					"tl_amount"+ " real " +" , " +
					"tl_grossamt"+ " real " +" , " +
					"tl_cost" + " real " +" , " +
					"tl_taxable" + " integer " +" , " +
					"tl_tax1"+ " real " +" , " +
					"tl_tax2"+ " real " +" , " +
					"tl_tax1rate"+ " real " +" , " +
					"tl_tax2rate"+ " real " +" , " +
					"tl_disc" + " real " +" , " +
					"tl_discispct" + " integer " +" , " +
					"tl_discrate" + " real " +" , " +
					"tl_no" + " integer " +" , " +
					"tl_parent" + " integer "+

					"); ";

	/**
	 * prefs holds an integer p_co and the text columns p_group, p_key, p_label, p_ref, p_reftype
	 * and p_value. Nothing makes p_key unique, alone or together with p_group or p_co, so the same
	 * key can appear in several rows, and readers must decide which one applies.
	 */
	public final static String prefsTableSql =
			"create table "+"prefs"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +
					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext"+ " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"p_co" + " integer " +" , " +
					"p_group" + " text " +" , " +
					"p_key" + " text " +" , " +
					"p_label" + " text " +" , " +
					"p_ref" + " text " +" , " +
					"p_reftype"+ " text " +" , " +
					"p_value"+ " text "+

					"); ";

	/**
	 * status declares issys after sti rather than among the leading bookkeeping columns. Its
	 * column positions therefore differ from attachment, where issys follows isdel, although both
	 * declare it integer default 0. st_color is text and comes last.
	 */
	public final static String statusTableSql =
			"create table "+"status"+ "( " +
					"_id"+ " integer primary key autoincrement " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +
					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"issys" + " integer default 0 " + " , " +
					"st_cat" + " text " + " , " +
					"st_co"+" integer " + " , " +
					"st_name" + " text " + " , " +
					"st_type" + " integer " + " , " +
					"st_color"+ " text "+

					"); ";

	/**
	 * dbversion places no and code right after _id, and sid and sti before isinactive, so its
	 * column order differs from every other table here. uby is last and carries no separator.
	 */
	public final static String dbversionTableSql =
			"create table "+ "dbversion"+ "( " +
					"_id" + " integer primary key autoincrement " + " , " +

					"no" + " integer " + " , " +
					"code" + " text " + " , " +
					"sid" + " text " + " , " +
					"sti" + " integer " + " , " +

					"isinactive" + " integer default 0 " + " , " +
					"isdel" + " integer default 0 " + " , " +
					"idext" + " text " + " , " +

					"utime" + " integer default 0 " + " , " +
					"ctime" + " integer default 0 " + " , " +
					"cby" + " text " + " , " +
					"uby" + " text " +

					"); ";

}
