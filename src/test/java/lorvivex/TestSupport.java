package lorvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the database named by the repository's settings, keytool and the collector as a process. */
final class TestSupport {

    private static final String JAVA_BIN = Path.of(System.getProperty("java.home"), "bin").toString();

    /** Reads the repository's LorviVexJ.properties the way a firing does, and connects as it names. */
    static Connection connect() throws Exception {
        CheckForCerts.readPropertiesFile();
        return DriverManager.getConnection(CheckForCerts.myConnection, CheckForCerts.myUserID, CheckForCerts.myPassword);
    }

    /** Runs one statement with its values as parameters; a query's rows are returned, else null. */
    static ResultSet sql(Connection db, String statement, Object... values) throws Exception {
        PreparedStatement prepared = db.prepareStatement(statement);
        for (int i = 0; i < values.length; i++) {
            prepared.setObject(i + 1, values[i]);
        }
        return prepared.execute() ? prepared.getResultSet() : null;
    }

    /** The collector's smnswr_agent row, added where missing, with the given owner; returns its GUID. */
    static int agentRow(Connection db, String collector, int owner) throws Exception {
        ResultSet row = sql(db, "select smnswr_agent_GUID from smnswr_agent where smnswr_agent_Server_Agent = ?", collector);
        if (!row.next()) {
            row = sql(db, "insert into smnswr_agent (smnswr_agent_Server_Agent) values (?) returning smnswr_agent_GUID", collector);
            row.next();
        }
        sql(db, "update smnswr_agent set smnswr_agent_OwnerID = ? where smnswr_agent_GUID = ?", owner, row.getInt(1));
        return row.getInt(1);
    }

    /** A scan of path every two days for the agent, reading all store types and .crt/.pem files; returns its GUID. */
    static int addScan(Connection db, int agent, String name, int enabled, String addresses, String path, Timestamp nextRun, boolean runNow) throws Exception {
        ResultSet scan = sql(db, "insert into smnswr_scanlist (smnswr_scan_AgentID, smnswr_scan_Name, smnswr_scan_Enabled, smnswr_scan_IPAddress,"
                + " smnswr_scan_CertPath, smnswr_scan_TrustedRootCA_JKS, smnswr_scan_TrustedPublishers_P12, smnswr_scan_IntermediateCA_KDB,"
                + " smnswr_scan_ThirdPartyCA_Cert, smnswr_scan_SingleCerts, smnswr_scan_Frequency, smnswr_scan_NextRun, smnswr_scan_RunNow)"
                + " values (?, ?, ?, ?, ?, 1, 1, 1, 1, '.crt;.pem', 2, ?, ?) returning smnswr_scan_GUID",
                agent, name, enabled, addresses, path, nextRun, runNow);
        scan.next();
        return scan.getInt(1);
    }

    static void keytool(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA_BIN + "/keytool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    /** A new store in dir holding one key pair whose certificate's subject is CN=alias. */
    static void store(Path dir, String file, String type, String password, String alias) throws Exception {
        keytool(dir, "-genkeypair", "-keystore", file, "-storetype", type, "-storepass", password, "-keypass", password,
                "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA");
    }

    /** Runs lorvivex.LorviVex in dir, as `java -jar` would, appending its output to dir/collector.log. */
    static Process collector(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name"))) {
            // Without root's right to read any file, so that an unreadable folder stays unreadable.
            command.addAll(List.of("setpriv", "--bounding-set=-dac_override,-dac_read_search"));
        }
        command.addAll(List.of(JAVA_BIN + "/java", "-cp", System.getProperty("java.class.path")));
        if (System.getProperty("java.security.properties") != null) {
            command.add("-Djava.security.properties=" + System.getProperty("java.security.properties"));
        }
        command.add("lorvivex.LorviVex");
        command.addAll(List.of(args));
        File log = dir.resolve("collector.log").toFile();
        return new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }
}
