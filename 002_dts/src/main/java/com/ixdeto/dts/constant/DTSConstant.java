/*
 * Shared constants: a root node path and two-digit result codes, "00" for success and "11" to "23"
 * each marking a different failing operation.
 */
package com.ixdeto.dts.constant;

public class DTSConstant {
	
	/**
	 * Ends in a slash, so a child name appends directly: "/dts/" + "app" gives "/dts/app".
	 */
	public final static String ZK_ROOT_NODE = "/dts/";
	
	public final static String CODE_SUCCESS = "00";
	public final static String CODE_QUERY_APP_ERROR = "11";
	public final static String CODE_SEARCH_ERROR = "12";
	public final static String CODE_QUERY_SUBSCRIBER_ERROR = "13";
	public final static String CODE_ADD_SUBSCRIBER_ERROR = "14";
	public final static String CODE_QUERY_DTSINFO_ERROR = "15";
	public final static String CODE_SUBSCIBER_NOT_EXIST = "16";
	public final static String CODE_SUBSCIBER_START_ERROR = "17";
	public final static String CODE_SUBSCIBER_CANNOT_START = "18";
	public final static String CODE_SUBSCIBER_STOP_ERROR = "19";
	public final static String CODE_QUERY_DATARULE_ERROR = "20";
	public final static String CODE_RETRY_RECORD_ERROR = "21";
	public final static String CODE_SKIP_RECORD_ERROR = "22";
	public final static String CODE_QUERY_RECORD_ERROR = "23";
}
