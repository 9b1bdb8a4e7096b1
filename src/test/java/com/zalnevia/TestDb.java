package com.zalnevia;

import com.agiserver.helper.DBHelper;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Test access to the main database (telenor_agri) through the program's own connection manager;
 * the schema is loaded by bin/db-setup before the tests run.
 */
public final class TestDb {

	private TestDb() {
	}

	public static Connection connection() throws Exception {
		return DBConnectionManager.getInstance().getConnection();
	}

	/** Runs each statement on a connection of its own, e.g. TRUNCATE and seed INSERTs. */
	public static void exec(String... statements) throws Exception {
		Connection conn = connection();
		try {
			for (String sql : statements) {
				DBHelper.getInstance().executeDml(sql, conn);
			}
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
		}
	}

	public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		Connection conn = connection();
		try {
			return DBHelper.getInstance().query(sql, conn, params);
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
		}
	}

	public static Object value(String sql, Object... params) throws Exception {
		Connection conn = connection();
		try {
			return DBHelper.getInstance().singleResult(sql, conn, params);
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
		}
	}
}
