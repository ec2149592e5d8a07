/*
 * Keeps one shared pool of MySQL connections built from configuration. The static initializer
 * creates the instance, which builds the connection string, reads and clamps the pool sizes, loads
 * the driver and opens the initial connections. Callers borrow with getConnection and hand back
 * with returnConnection. Both are synchronized on the instance and work on the static list.
 * Borrowing takes the head of the list and swaps a stale connection for a new one. Returning
 * appends, unless the configured maximum is reached, in which case the connection is closed.
 */
package com.miberio.magri.bsu.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBConnectionManager {

	private static final Logger logger = Logger
			.getLogger(DBConnectionManager.class);
	private static DBConnectionManager dbMngr = null;
	private String cnxnString = null;
	private static List<Connection> pool = null;
	private static int initialConnection;
	private static int maxConnection;

	static {
		initConnection();
	}

	private DBConnectionManager() throws DatabaseException {
		// Credentials go into the URL as query parameters. zeroDateTimeBehavior=convertToNull
		// makes the MySQL driver read zero dates as null.
		this.cnxnString = ConfigurationLoader.getProperty("db.url") + "?user=" + ConfigurationLoader.getProperty("db.user") + 
				"&password=" + ConfigurationLoader.getProperty("db.password") + 
				"&zeroDateTimeBehavior=convertToNull";
		// A missing setting falls back to "0". A non-numeric value throws NumberFormatException
		// out of the constructor, which initConnection then logs.
		DBConnectionManager.initialConnection = Integer
				.valueOf(ConfigurationLoader.getProperty(
						"INITIAL_ACTIVE_CONNECTIONS", "0"));
		DBConnectionManager.maxConnection = Integer
				.valueOf(ConfigurationLoader.getProperty(
						"MAX_ACTIVE_CONNECTIONS", "0"));
		
		// Negative values clamp to 0. An initial count of 0 opens nothing up front, and a maximum
		// of 0 means returnConnection never caps the pool.
		initialConnection = initialConnection < 0? 0 : initialConnection;
		maxConnection = maxConnection < 0? 0 : maxConnection;
		
		DBConnectionManager.pool = new ArrayList<Connection>();
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			init();
		} catch (Exception e) {
			throw new DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}
	}
	
	 
	/**
	 * If the third of five connections fails, the loop stops, the error is logged and only two
	 * stay pooled.
	 */
	private void init() {
		try {
			if (initialConnection > 0) {
				logger.info("init db conns: "+ initialConnection +", db url: "+ ConfigurationLoader.getProperty("db.url"));
				for (int i = 0; i < initialConnection; i++) {
					pool.add(addConnection());
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Failures are logged and swallowed, so the class still loads with dbMngr null, and the next
	 * getInstance call tries to construct again.
	 */
	private static void initConnection() {
		try {
		    DBConnectionManager.getInstance();
		} catch (Exception ex) {
			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = ex.getStackTrace();
			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
			for (int i = 0; i < st.length; i++) {
				sb.append("	 at " + st[i].toString() + "\n");
			}
			logger.error("exception while creating burst: " + sb.toString());
			logger.error(ex.getMessage(), ex);
		}
	}

	public static DBConnectionManager getInstance() throws DatabaseException {
		if (dbMngr == null)
			dbMngr = new DBConnectionManager();
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException {

		try {
			Connection conn = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
			return conn;
		} catch (SQLException e) {
			throw new DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		}
	}

	/**
	 * With an empty pool a fresh connection is opened. It joins the list only when returned.
	 */
	public synchronized Connection getConnection() throws DatabaseException {
		Connection conn;
		logger.debug("new conn, current pool size: " + pool.size());
		if (pool.size() == 0)
			return addConnection();
		conn = pool.remove(0);

		try {

			// isValid waits up to 5 seconds. A stale connection is closed and replaced with a new
			// one.
			if (conn == null || conn.isClosed() || !conn.isValid(5)) {
				Helper.closeConnection(conn);
				return addConnection();
			}

		} catch (SQLException e) {
			// If the validity check itself throws, the error is logged and the connection is still
			// handed out.
			logger.error(e.getMessage(), e);
		}

		return conn;

	}

	/**
	 * Bypasses the pool entirely, so the caller must close this connection itself.
	 */
	public Connection getConnection(String url, String username, String pwd)
			throws SQLException {

		return DriverManager.getConnection(url, username, pwd);
	}

	public synchronized void returnConnection(Connection conn) {
		if (conn == null)
			return;
		// With a maximum of 10 and 10 idle connections pooled, an eleventh return is closed
		// instead of kept.
		if (maxConnection > 0) {
			if (pool.size() < maxConnection)
				pool.add(conn);
			else {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else
			pool.add(conn);
		logger.debug("conn returned, current pool size: " + pool.size());

	}

	/**
	 * Closes only idle pooled connections; borrowed ones are not in the list. Close errors are
	 * ignored.
	 */
	@Override
	public void finalize() {
		for (Connection conn : pool)
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException e) {
			}

	}

}
