/*
 * Stand-in for the com.agiserver helper library's DBHelper, which can't be had here. Written from
 * its callers: plain JDBC on the connection it is given, which it leaves open.
 */
package com.agiserver.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper {

	private static final DBHelper instance = new DBHelper();

	public static DBHelper getInstance() {
		return instance;
	}

	/**
	 * One map a row, from column label to value.
	 */
	public List<Map<String, Object>> query(String sql, Connection conn, Object[] params) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement stmt = prepare(sql, conn, params); ResultSet rs = stmt.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Returns the number of rows changed.
	 */
	public int executeDml(String sql, Connection conn, Object[] params) throws SQLException {
		try (PreparedStatement stmt = prepare(sql, conn, params)) {
			return stmt.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, Connection conn, Object[] params) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			stmt.setObject(i + 1, params[i]);
		return stmt;
	}
}
