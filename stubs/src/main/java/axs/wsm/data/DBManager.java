// Stand-in for the WSM host's database manager (axs.wsm), which this project does not hold: connections to the database
// named by the system properties wsm.db.url, wsm.db.user and wsm.db.password.
package axs.wsm.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBManager {

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(System.getProperty("wsm.db.url"), System.getProperty("wsm.db.user", ""),
					System.getProperty("wsm.db.password", ""));
		} catch (SQLException e) {
			throw new IllegalStateException("No connection to the WSM database: " + e.getMessage(), e);
		}
	}
}
