/*
 * Checks DBConnectionManager's pool against MAX_ACTIVE_CONNECTIONS. Borrowing max + 2 connections
 * must give distinct objects. Returning them must leave indexes 1 to max-1 open and close the last
 * two. A connection closed before its return must not be handed out again.
 */
package com.miberio.magri.bsu.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;

public class DBConnectionManagerTest {

	@Test
	public void poolHandsOutDistinctConnectionsKeepsAtMostMaxIdleAndReplacesClosedOnes() throws Exception {
		DBConnectionManager manager = DBConnectionManager.getInstance();
		int max = Integer.parseInt(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTIONS"));
		// More than the pool can hold idle, so the last ones come from an empty pool.
		Connection[] borrowed = new Connection[max + 2];
		// The identity set counts objects by reference, so a size equal to the array length shows
		// that no connection was handed out twice.
		Set<Connection> distinct = Collections.newSetFromMap(new IdentityHashMap<Connection, Boolean>());
		for (int i = 0; i < borrowed.length; i++) {
			borrowed[i] = manager.getConnection();
			distinct.add(borrowed[i]);
		}
		assertEquals(borrowed.length, distinct.size());

		// The first connection is closed by hand so the final step can check that the pool
		// replaces it.
		borrowed[0].close();
		for (Connection conn : borrowed)
			manager.returnConnection(conn);
		for (int i = 1; i < max; i++)
			assertFalse(borrowed[i].isClosed());
		assertTrue(borrowed[max].isClosed());
		assertTrue(borrowed[max + 1].isClosed());

		Connection replacement = manager.getConnection();
		assertNotSame(borrowed[0], replacement);
		assertFalse(replacement.isClosed());
		// Gives the connection back to the shared singleton pool.
		manager.returnConnection(replacement);
	}
}
