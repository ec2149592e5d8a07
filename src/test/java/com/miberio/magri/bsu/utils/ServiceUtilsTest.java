/*
 * Checks that ServiceUtils.getInteger trims spaces before parsing and gives null, rather than
 * throwing, for text that is not a number or is only blanks.
 */
package com.miberio.magri.bsu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServiceUtilsTest {

	@Test
	public void getIntegerTrimsAndGivesNullForWhatIsNoNumber() {
		assertEquals(Integer.valueOf(42), ServiceUtils.getInteger(" 42 "));
		assertNull(ServiceUtils.getInteger("4x"));
		assertNull(ServiceUtils.getInteger(" "));
	}
}
