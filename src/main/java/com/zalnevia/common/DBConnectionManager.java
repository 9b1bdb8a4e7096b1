/*
 * Keeps one shared manager that holds a list of open MySQL JDBC connections. The static
 * initializer builds the instance when the class loads; the constructor reads the URL and pool
 * limits, loads the driver and opens the initial connections. getConnection hands out the oldest
 * pooled connection after a validity check, or opens a new one when the list is empty, and
 * returnConnection puts connections back up to the maximum. All the pool fields are static and are
 * set by the constructor.
 */
package com.zalnevia.common;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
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
	private static String cnxnString = null;
	private static List<Connection> pool = null;
	private static int initialConnection, maxConnection;

	static {
		// A failure here is only logged, so class loading still succeeds; dbMngr stays null and
		// the next getInstance call tries again.
		initConnection();
	}

	private DBConnectionManager() throws DatabaseException {
		// The credentials are handed to the driver apart from the URL (addConnection), so a
		// character such as '&' or '%' in them is taken as it is.
		cnxnString = ConfigurationLoader.getProperty("db.url");

		

		// Missing properties default to "0"; a non-numeric value throws NumberFormatException,
		// which is not wrapped in DatabaseException.
		initialConnection = Integer.valueOf(ConfigurationLoader.getProperty(
				"INITIAL_ACTIVE_CONNECTION", "0"));
		maxConnection = Integer.valueOf(ConfigurationLoader.getProperty(
				"MAX_ACTIVE_CONNECTION", "0"));

		// Negative values are clamped, e.g. -3 becomes 0, which opens no connections up front and,
		// for the maximum, leaves the pool unbounded.
		initialConnection = initialConnection < 0 ? 0 : initialConnection;
		maxConnection = maxConnection < 0 ? 0 : maxConnection;

		pool = new ArrayList<Connection>();

		try {
			// Driver loading errors are wrapped with code 5, but init catches its own failures, so
			// a failed pre-open only logs and leaves a smaller pool.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			init();
		} catch (Exception e) {
			throw new DatabaseException(e, 5);
		}
	}

	private void init() {
		try {
			if (initialConnection > 0) {
				logger.info("Creating init connection " + initialConnection
						+ " with url = " + ConfigurationLoader.getProperty("db.url"));
				for (int i = 0; i < initialConnection; i++) {
					pool.add(addConnection());
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	private static void initConnection() {
		try {
			DBConnectionManager.getInstance();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The instance is created on first use when the static initializer could not build it.
	 */
	public static DBConnectionManager getInstance() throws DatabaseException {
		if (dbMngr == null) {
			dbMngr = new DBConnectionManager();
		}
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException {
		try {
			Connection conn = DriverManager.getConnection(cnxnString, ConfigurationLoader.getProperty("db.user"),
					ConfigurationLoader.getProperty("db.password"));
			logger.debug("Creating new db connection");
			return conn;
		} catch (SQLException e) {
			throw new DatabaseException(e, 10);
		}
	}

	/**
	 * default pool
	 * 
	 * @return connection from connection pool
	 * @throws DatabaseException
	 */
	public synchronized Connection getConnection() throws DatabaseException {
		logger.debug("Current pool size  = " + pool.size());
		// Connections are taken from the front of the list, so the oldest returned connection is
		// reused first.
		if (pool.size() == 0) {
			return addConnection();
		} else {
			Connection conn = pool.remove(0);
			try {
				// isValid waits up to 5 seconds. A dead pooled connection is closed and replaced.
				if (conn != null && !conn.isClosed() && conn.isValid(5)) {
					return conn;
				} else {
					DBHelper.getInstance().close(conn);
					return addConnection();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}

			// If the validity check itself throws, the error is logged and the taken connection is
			// handed out as it is.
			return conn;
		}
	}

	/**
	 * connection with url, user, password
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection(String url, String user, String password)
			throws SQLException {
		// This opens a separate connection that the pool does not hold or track.
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * return back connection in pool
	 * 
	 * @param conn
	 */
	public synchronized void returnConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		// With a maximum of 5, a sixth connection returned to a full pool is closed instead of
		// kept; with a maximum of 0 every returned connection is kept.
		if (maxConnection > 0) {
			if (pool.size() < maxConnection)
				pool.add(conn);
			else
				DBHelper.getInstance().close(conn);
		} else {
			pool.add(conn);
		}
		logger.debug("Current pool size = " + pool.size());

	}

	@Override
	public void finalize() {
		for (Connection conn : pool) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	
}
