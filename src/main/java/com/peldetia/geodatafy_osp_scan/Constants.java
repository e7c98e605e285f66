package com.peldetia.geodatafy_osp_scan;

public interface Constants {

	/**
	 * Operator names as plain text; the negated forms spell "doesnot" as one word, so any code
	 * matching on these strings must use them exactly as written.
	 */
	String EQUAL = "equal";
	String NOTEQUAL = "not equal";

	String IN = "in";
	String NOTIN = "not in";

	String LESS = "less";
	String LESSOREQUAL = "less or equal";
	String GREATER = "greater";
	String GREATEROREQUAL = "greater or equal";

	String BETWEEN = "between";
	String NOTBETWEEN = "not between";
	String ISNULL = "is null";
	String ISNOTNULL = "is not null";
	String ISEMPTY = "is empty";
	String ISNOTEMPTY = "is not empty";

	String BEGINWITH = "begin with";
	String NOTBEGINWITH = "doesnot begin with";

	String CONTAINS = "contains";
	String NOTCONTAINS = "doesnot contains";

	String ENDSWITH = "end with";
	String NOTENDSWITH = "doesnot end with";

	/**
	 * Field type names carried as strings; most carry a "p" prefix while STRING, BOOLEAN and
	 * GEOMETRY do not, and GEOMETRY alone is capitalised.
	 */
	String TINT = "pint";
	String TLONG = "plong";
	String TFLOAT = "pfloat";
	String TDOUBLE = "pdouble";
	String STRING = "string";
	String TDATE = "pdate";
	String BOOLEAN = "boolean";
	String GEOMETRY = "Geometry";
	String LOCATIONRPT = "location_rpt";

	// ---------------Criteria Attributes---------------
	// displayOrder , _version_, LastModified, CreateDate, visible

	public static final String DISPLAYORDER = "displayOrder";
	/**
	 * Criteria attribute names; matching on them is case-sensitive.
	 */
	public static final String VERSION = "_version_";
	public static final String LASTMODIFIED = "LastModified";
	public static final String CREATEDDATE = "CreateDate";
	public static final String VISIBLE = "visible";
}
