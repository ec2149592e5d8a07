/*
 * Checks DatabaseException's messages. The six codes must give six different texts, and the code
 * DB_CONNECTION_FAILED must give an exact text. An action argument is added after a newline, and
 * nothing is added when it is null.
 */
package com.miberio.magri.bsu.common;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DatabaseExceptionTest {

	@Test
	public void eachCodeHasItsOwnMessage() {
		int[] codes = {DatabaseException.DB_DRIVER_LOAD_FAILED, DatabaseException.DB_INFO_FIND_FAILED, DatabaseException.DB_CONNECTION_FAILED,
				DatabaseException.QUERY_FAILED, DatabaseException.DML_FAILED, DatabaseException.USER_NOT_FOUND};
		Set<String> messages = new HashSet<String>();
		// A repeated message would shrink the set, so the size check fails if any two codes share
		// a text.
		for (int code : codes)
			messages.add(new DatabaseException(code).getMessage());
		assertEquals(codes.length, messages.size());
		assertEquals("Unable to connect to Database.", new DatabaseException(null, DatabaseException.DB_CONNECTION_FAILED).getMessage());
	}

	@Test
	public void actionIsAddedOnItsOwnLine() {
		assertEquals("DML operation failed.\nUPDATE list_1", new DatabaseException(null, DatabaseException.DML_FAILED, "UPDATE list_1").getMessage());
		assertEquals("DML operation failed.", new DatabaseException(null, DatabaseException.DML_FAILED, null).getMessage());
	}
}
