package com.zalnevia.common;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;

import java.lang.reflect.Method;
import java.sql.Connection;

import org.junit.Test;

/**
 * The pool's new connections log in with db.user and db.password as they are written in the
 * settings, whatever characters the password holds.
 */
public class DBConnectionManagerTest {

	private static final String USER = "zalnevia_pw", PASSWORD = "p&ss=w%rd?#";

	@Test
	public void passwordWithUrlCharactersLogsIn() throws Exception {
		TestDb.exec("CREATE USER IF NOT EXISTS '" + USER + "'@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "'",
				"CREATE USER IF NOT EXISTS '" + USER + "'@'localhost' IDENTIFIED BY '" + PASSWORD + "'",
				"GRANT SELECT ON telenor_agri.* TO '" + USER + "'@'127.0.0.1'", "GRANT SELECT ON telenor_agri.* TO '" + USER + "'@'localhost'");
		String user = ConfigurationLoader.getProperty("db.user"), password = ConfigurationLoader.getProperty("db.password");
		TestSettings.set("db.user", USER);
		TestSettings.set("db.password", PASSWORD);
		try {
			// a new connection, as getConnection makes when no pooled one is left
			Method addConnection = DBConnectionManager.class.getDeclaredMethod("addConnection");
			addConnection.setAccessible(true);
			Connection conn = (Connection) addConnection.invoke(DBConnectionManager.getInstance());
			assertEquals(USER, DBHelper.getInstance().singleResult("SELECT substring_index(current_user(), '@', 1)", conn));
			conn.close();
		} finally {
			TestSettings.set("db.user", user);
			TestSettings.set("db.password", password);
		}
	}
}
