/*
 * Runs the collector as its own JVM, started by TestSupport.collector in a temporary work folder
 * that holds copies of the repository's settings, and watches it only through the database and the
 * process exit codes. Each test first seeds the rows the collector reads: an agent row, a stored
 * store password and a scanlist row whose RunNow is true. It then polls smnswr_log by the scan's
 * name until the run shows up. TestSupport.connect must run before thisCollector, because it fills
 * CheckForCerts.myAgent from the settings. The last test also changes CheckForCerts' static file
 * paths in this JVM and puts them back in a finally block.
 */
package lorvivex;

import static lorvivex.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collector run as a user runs it: a separate process in a folder holding the repository's settings. */
class CollectorEndToEndTest {

    /**
     * Inserted into smnswr_keystorepwds so the collector has this password to try on stores; b.p12
     * and c.kdb are made with it, and d.pfx uses one that is not stored.
     */
    private static final String STORE_PASSWORD_ENCRYPTED = "0OU4XOL9s8gUd7mSw8H/cR=="; // "storepass"
    /**
     * Set on the agent row by agentRow and used as the coalesce fallback in the host query, so a
     * host row without an owner of its own compares as this owner.
     */
    private static final int COLLECTOR_OWNER = 7;

    @Test
    void startScanThisHostAndStop(@TempDir Path work, @TempDir Path scanned) throws Exception {
        // The collector runs with work as its working directory, so both settings files must be
        // there before it starts.
        copySettings(work);
        Files.createFile(work.resolve(".mUamHftVFq")); // a stale stop request, removed at start
        // A folder with no permissions, so listing it fails; when the tests run as root,
        // TestSupport.collector drops the read-override capabilities so that it stays unreadable.
        Files.createDirectory(scanned.resolve("locked"), PosixFilePermissions.asFileAttribute(Set.of()));
        // d.pfx is expected to yield no rows, since its password is not in smnswr_keystorepwds.
        TestSupport.store(scanned, "a.jks", "JKS", "anything", "jkskey");
        TestSupport.store(scanned, "b.p12", "PKCS12", "storepass", "p12key");
        TestSupport.store(scanned, "c.kdb", "PKCS12", "storepass", "kdbkey");
        TestSupport.store(scanned, "d.pfx", "PKCS12", "otherpass", "pfxkey");
        // A PEM copy of b.p12's certificate, so the subject CN=p12key appears a second time, there
        // with no alias; f.crt holds no certificate and adds nothing.
        TestSupport.keytool(scanned, "-exportcert", "-rfc", "-keystore", "b.p12", "-storepass", "storepass", "-alias", "p12key", "-file", "e.crt");
        Files.writeString(scanned.resolve("f.crt"), "not a certificate");
        // Unreadable folders until one is listed before the stores: the walk goes on past it.
        for (int i = 0; !Files.list(scanned).findFirst().get().getFileName().toString().startsWith("locked"); i++) {
            // Files.list gives no sorted order, so names locked0, locked1 and so on are added
            // until one of them comes first.
            Files.createDirectory(scanned.resolve("locked" + i), PosixFilePermissions.asFileAttribute(Set.of()));
        }

        String ownAddress = InetAddress.getLocalHost().getHostAddress();
        // The nanoTime suffix keeps this run's log and scanlist rows apart from earlier runs; the
        // finally block deletes the scanlist row.
        String scanName = "end-to-end " + System.nanoTime();
        try (Connection db = TestSupport.connect()) {
            // thisCollector reads CheckForCerts.myAgent, which the readPropertiesFile call inside
            // TestSupport.connect has just set.
            int agent = TestSupport.agentRow(db, thisCollector(), COLLECTOR_OWNER);
            // The row is inserted only when it is absent, so repeated runs add no duplicate
            // password.
            if (!sql(db, "select 1 from smnswr_keystorepwds where smnswr_pwds_Passwords = ?", STORE_PASSWORD_ENCRYPTED).next()) {
                sql(db, "insert into smnswr_keystorepwds values (?)", STORE_PASSWORD_ENCRYPTED);
            }
            // A name that cannot be found stands before this host's address: it is skipped, and the scan goes on.
            TestSupport.addScan(db, agent, scanName, 1, "nosuchhost.invalid," + ownAddress, scanned.toString(), tomorrow(), true);

            // NextRun is tomorrow, so only the RunNow flag can make this scan due.
            Process running = TestSupport.collector(work);
            try {
                String status = null;
                // Polls once a second for up to 60 seconds; status stays null while no log row
                // exists.
                for (int i = 0; i < 60 && !"Complete".equals(status); i++) {
                    Thread.sleep(1000);
                    ResultSet log = sql(db, "select smnswr_log_Status from smnswr_log where smnswr_log_Process = ?", scanName);
                    status = log.next() ? log.getString(1) : null;
                }
                // The collector's own log is the failure message, so a failed run shows why it
                // failed.
                assertEquals("Complete", status, Files.readString(work.resolve("collector.log")));
                ResultSet log = sql(db, "select smnswr_log_Results from smnswr_log where smnswr_log_Process = ?", scanName);
                log.next();
                // Four certificates: from a.jks, b.p12, c.kdb and e.crt.
                assertEquals("Total certificates: 4", log.getString(1));

                ResultSet host = sql(db, "select smnswr_host_GUID, smnswr_host_Name, coalesce(smnswr_host_OwnerId, ?)"
                        + " from smnswr_host where smnswr_host_IPAddress = ?", COLLECTOR_OWNER, ownAddress);
                assertTrue(host.next());
                // The stored host name must match the reverse lookup of the address.
                assertEquals(InetAddress.getByName(ownAddress).getHostName(), host.getString(2));
                // Every certificate row must carry this host GUID and owner.
                String hostAndOwner = host.getInt(1) + " " + host.getInt(3);

                List<String> certificates = new ArrayList<>();
                // The LIKE restricts the query to this run's temporary folder, and ordering by
                // path gives a, b, c, then e.
                ResultSet rows = sql(db, "select smnswr_temp_Alias, smnswr_temp_Subject, smnswr_temp_Path, smnswr_temp_HostID, smnswr_temp_OwnerID"
                        + " from smnswr_certificatestemp where smnswr_temp_Path like ? order by smnswr_temp_Path", scanned + "/%");
                while (rows.next()) {
                    certificates.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3) + " " + rows.getInt(4) + " " + rows.getInt(5));
                }
                // For e.crt the alias column is SQL NULL, which string concatenation turns into
                // "null".
                assertEquals(List.of(
                        "jkskey CN=jkskey " + scanned.resolve("a.jks") + " " + hostAndOwner,
                        "p12key CN=p12key " + scanned.resolve("b.p12") + " " + hostAndOwner,
                        "kdbkey CN=kdbkey " + scanned.resolve("c.kdb") + " " + hostAndOwner,
                        "null CN=p12key " + scanned.resolve("e.crt") + " " + hostAndOwner), certificates);

                ResultSet scan = sql(db, "select smnswr_scan_RunNow from smnswr_scanlist where smnswr_scan_Name = ?", scanName);
                scan.next();
                // The collector clears RunNow once it has run the scan.
                assertFalse(scan.getBoolean(1));

                // A second process with -stop must exit 0. The running collector must then exit 0
                // too, and the stale stop file created before the start must be gone.
                Process stop = TestSupport.collector(work, "-stop");
                assertTrue(stop.waitFor(20, TimeUnit.SECONDS));
                assertEquals(0, stop.exitValue());
                assertTrue(running.waitFor(20, TimeUnit.SECONDS), "the collector did not stop");
                assertEquals(0, running.exitValue());
                assertFalse(Files.exists(work.resolve(".mUamHftVFq")));
            } finally {
                // Kills the collector if an assertion failed while it was still running; if it has
                // already exited, this does nothing.
                running.destroyForcibly();
                sql(db, "delete from smnswr_scanlist where smnswr_scan_Name = ?", scanName);
            }
        }
    }

    @Test
    void stopCancelsARunningScan(@TempDir Path work, @TempDir Path scanned) throws Exception {
        copySettings(work);
        String scanName = "cancelled " + System.nanoTime();
        try (Connection db = TestSupport.connect()) {
            int agent = TestSupport.agentRow(db, thisCollector(), COLLECTOR_OWNER);
            // Addresses with no ssh server behind them: a few seconds each, so the scan is still running at the stop.
            TestSupport.addScan(db, agent, scanName, 1, "127.0.0.3-60", scanned.toString(), tomorrow(), true);
            Process running = TestSupport.collector(work);
            try {
                ResultSet log = null;
                // Waits up to 30 seconds for the scan's first log row, the sign that it has
                // started; the row is consumed by next().
                for (int i = 0; i < 30 && (log == null || !log.next()); i++) {
                    Thread.sleep(1000);
                    log = sql(db, "select 1 from smnswr_log where smnswr_log_Process = ?", scanName);
                }
                // Waits with no timeout for the stop process and requires exit code 0.
                assertEquals(0, TestSupport.collector(work, "-stop").waitFor());
                assertTrue(running.waitFor(20, TimeUnit.SECONDS), "the collector did not stop");
                assertEquals(0, running.exitValue());
                log = sql(db, "select smnswr_log_Status, smnswr_log_Results from smnswr_log where smnswr_log_Process = ?", scanName);
                assertTrue(log.next());
                // Status and results are joined, so both are checked in one assertion.
                assertEquals("Cancelled Incomplete", log.getString(1) + " " + log.getString(2));
            } finally {
                running.destroyForcibly();
                sql(db, "delete from smnswr_scanlist where smnswr_scan_Name = ?", scanName);
            }
        }
    }

    @Test
    void theCollectorNameComesFromCollectorNameDatOrElseTheCollectorExits(@TempDir Path work) throws Exception {
        // With (?s), .* also matches newlines. Being greedy, it removes everything from the first
        // <CollectorInfo> to the last </CollectorInfo>.
        String settings = Files.readString(Path.of("LorviVexJ.properties")).replaceAll("(?s)<CollectorInfo>.*</CollectorInfo>", "");
        Files.writeString(work.resolve("LorviVexJ.properties"), settings);
        Files.copy(Path.of("log4j.properties"), work.resolve("log4j.properties"));

        Process collector = TestSupport.collector(work);
        assertTrue(collector.waitFor(20, TimeUnit.SECONDS), "the collector did not exit");
        // Exit code 2 is what the collector gives when it finds no collector name.
        assertEquals(2, collector.exitValue());

        Files.writeString(work.resolve("CollectorName.dat"), "<Collector><CollectorInfo><CollectorName>FROMDAT</CollectorName></CollectorInfo></Collector>");
        // From here on the check runs in this JVM, pointing the static paths at the work folder's
        // files.
        CheckForCerts.propertiesFile = work.resolve("LorviVexJ.properties").toFile();
        CheckForCerts.oldAgentFile = work.resolve("CollectorName.dat").toFile();
        try {
            CheckForCerts.readPropertiesFile();
            assertEquals("FROMDAT", CheckForCerts.myAgent);
            // The database password still comes from the properties file, which keeps everything
            // outside CollectorInfo.
            assertEquals("lorvivex", CheckForCerts.myPassword);
        } finally {
            // Restores the relative default paths, so later tests in this JVM read the
            // repository's files again.
            CheckForCerts.propertiesFile = new File("LorviVexJ.properties");
            CheckForCerts.oldAgentFile = new File("CollectorName.dat");
        }
    }

    /** The name the collector registers under: this host's name upper-cased, "_", the CollectorName of the settings. */
    private static String thisCollector() throws Exception {
        return InetAddress.getLocalHost().getHostName().toUpperCase() + "_" + CheckForCerts.myAgent;
    }

    private static Timestamp tomorrow() {
        // A NextRun one day ahead never makes a scan due by schedule alone.
        return Timestamp.valueOf(LocalDateTime.now().plusDays(1));
    }

    /**
     * The source paths are relative, so they resolve against the test JVM's working directory.
     */
    private static void copySettings(Path work) throws Exception {
        Files.copy(Path.of("LorviVexJ.properties"), work.resolve("LorviVexJ.properties"));
        Files.copy(Path.of("log4j.properties"), work.resolve("log4j.properties"));
    }
}
