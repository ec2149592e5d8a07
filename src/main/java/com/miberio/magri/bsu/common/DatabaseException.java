/*
 * Checked exception whose message is looked up from a fixed table of numeric error codes,
 * optionally with the cause and an extra action line. A code missing from the table yields a null
 * message.
 */
package com.miberio.magri.bsu.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseException extends Exception {

	private static final long serialVersionUID = -3284805967606706202L;

	public static final int DB_DRIVER_LOAD_FAILED = 5;
	public static final int DB_INFO_FIND_FAILED = 7;
	public static final int DB_CONNECTION_FAILED = 10;
	public static final int QUERY_FAILED = 15;
	public static final int DML_FAILED = 20;
	public static final int USER_NOT_FOUND = 30;
	
	/**
	 * The table is filled by an anonymous HashMap subclass's initializer and wrapped read-only.
	 */
	private static final Map<Integer, String> ERRORS_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>(){		
		private static final long serialVersionUID = 3955188657739976283L;

	{
		put(DB_DRIVER_LOAD_FAILED, "Unable to load Database driver.");
		put(DB_INFO_FIND_FAILED, "Unable to locate Database info.");
		put(DB_CONNECTION_FAILED, "Unable to connect to Database.");
		put(QUERY_FAILED, "Database query failed.");
		put(DML_FAILED, "DML operation failed.");
		put(USER_NOT_FOUND, "User not found.");	
	}});
	
	public DatabaseException(int errorCode) {
		super(ERRORS_MAP.get(errorCode));
	}
	
	public DatabaseException(Exception e, int errorCode) {
		super(ERRORS_MAP.get(errorCode), e);
	}

	public DatabaseException(Exception e, int errorCode, String action) {
		// For example, code 15 with action "select x" gives "Database query failed.\nselect x".
		// With an unknown code the text starts with "null".
		super(ERRORS_MAP.get(errorCode) + (action != null ? "\n" + action : ""), e);
	}

}
