package AlmeVio;

import crmstub.CrmStandIn;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the job tests: starts the CRM service's stand-in on 127.0.0.1 and opens connections to
 * it through DriverManager with a jdbc:salesforce: URL.
 */
abstract class StandInJobs {
    static CrmStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = CrmStandIn.start(0, 0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    static String url(String password, String more) {
        return "jdbc:salesforce:User=admin@example.com;Password=" + password + ";SecurityToken=TOKEN123;LoginURL=https://127.0.0.1:"
                + standIn.getHttpsPort() + "/services/Soap/c/51.0;SSLServerCert=" + standIn.getCertPath() + ";" + more;
    }

    static Connection connect(String more) throws SQLException {
        return DriverManager.getConnection(url("admin-pass", more));
    }

    /**
     * The rows of a result, each as the text of its columns in order.
     */
    static List<List<String>> rows(ResultSet rs) throws SQLException {
        List<List<String>> rows = new ArrayList<List<String>>();
        while (rs.next()) {
            List<String> row = new ArrayList<String>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.add(rs.getString(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
