package com.agiserver.helper;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside DB helper library: plain JDBC on the caller's connection. It never
 * closes the connection (but in close) and never touches autocommit; values are bound by
 * position.
 */
public class DBHelper {

	private static final DBHelper instance = new DBHelper();

	public static DBHelper getInstance() {
		return instance;
	}

	/** All rows, each keyed by column label; empty when there are none. */
	public List<Map<String, Object>> query(String sql, Connection conn, Object... params) throws DatabaseException {
		try (PreparedStatement ps = prepare(sql, conn, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new DatabaseException(e, e.getErrorCode());
		}
	}

	public Map<String, Object> firstRow(String sql, Connection conn, Object... params) throws DatabaseException {
		List<Map<String, Object>> rows = query(sql, conn, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object singleResult(String sql, Connection conn, Object... params) throws DatabaseException {
		Map<String, Object> row = firstRow(sql, conn, params);
		return row == null || row.isEmpty() ? null : row.values().iterator().next();
	}

	/**
	 * Runs any statement but a query: the generated key when an INSERT made one, else the number
	 * of rows it changed.
	 */
	public Integer executeDml(String sql, Connection conn, Object... params) throws DatabaseException {
		try (PreparedStatement ps = prepare(sql, conn, params)) {
			int count = ps.executeUpdate();
			List<Object> keys = generatedKeys(sql, ps);
			return keys.isEmpty() ? count : toInteger(keys.get(0));
		} catch (SQLException e) {
			throw new DatabaseException(e, e.getErrorCode());
		}
	}

	/** Runs an INSERT and returns the keys it generated. */
	public List<Object> insert(String sql, Connection conn, Object... params) throws DatabaseException {
		try (PreparedStatement ps = prepare(sql, conn, params)) {
			ps.executeUpdate();
			return generatedKeys(sql, ps);
		} catch (SQLException e) {
			throw new DatabaseException(e, e.getErrorCode());
		}
	}

	public void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// closing quietly
		}
	}

	private PreparedStatement prepare(String sql, Connection conn, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}

	private List<Object> generatedKeys(String sql, PreparedStatement ps) throws SQLException {
		List<Object> keys = new ArrayList<Object>();
		if (sql.trim().toLowerCase().startsWith("insert")) {
			try (ResultSet rs = ps.getGeneratedKeys()) {
				while (rs.next()) {
					keys.add(rs.getObject(1));
				}
			}
		}
		return keys;
	}

	private Integer toInteger(Object key) {
		return key instanceof BigInteger ? ((BigInteger) key).intValue() : Integer.valueOf(((Number) key).intValue());
	}
}
