/*
 * Drives CheckForCerts.readinAllCertificates directly in this JVM against the database named by
 * the repository settings. It reads the results back through SQL. The host name, address and
 * operating system are set once on CheckForCerts' static fields. Each test gets a new agent name,
 * so the collector() name, its agent row and every scan name (prefixed with collector()) belong to
 * that test alone. The tests cover single registration of the collector, which scans are due, how
 * NextRun moves on, and a remote host read over sshfs.
 */
package lorvivex;

import static lorvivex.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A firing's scan run in this JVM against the database, for a collector of its own on this host. */
class ScanDatabaseTest {

    /**
     * One connection, opened in connect and shared by every test and helper here.
     */
    private static Connection db;

    @BeforeAll
    static void connect() throws Exception {
        db = TestSupport.connect();
        CheckForCerts.myHostName = "SCANTEST";
        CheckForCerts.myIPAddress = "127.0.0.1";
        CheckForCerts.myOperatingSystem = System.getProperty("os.name");
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
    }

    @BeforeEach
    void newCollector() {
        // A new name for each test means a new agent row. Earlier tests' rows are never deleted,
        // but they do not match.
        CheckForCerts.myAgent = "T" + System.nanoTime();
    }

    private static String collector() {
        return CheckForCerts.myHostName + "_" + CheckForCerts.myAgent;
    }

    private static int addScan(String name, int enabled, String address, String path, Timestamp nextRun, boolean runNow) throws Exception {
        // Creates or reuses the agent row with owner 3. The scan name is prefixed with collector()
        // so that logStatus finds it.
        return TestSupport.addScan(db, TestSupport.agentRow(db, collector(), 3), collector() + name, enabled, address, path, nextRun, runNow);
    }

    private static String logStatus(String name) throws Exception {
        // Status and results are joined with SQL ||. A null return means no log row, so the scan
        // did not run.
        ResultSet log = sql(db, "select smnswr_log_Status || ' ' || smnswr_log_Results from smnswr_log where smnswr_log_Process = ?", collector() + name);
        return log.next() ? log.getString(1) : null;
    }

    @Test
    void theCollectorRegistersItselfOnce() throws Exception {
        CheckForCerts.readinAllCertificates();
        // It is called twice, and the query's count(*) over () must still be 1, so a second call
        // adds no second agent row.
        CheckForCerts.readinAllCertificates();

        ResultSet agent = sql(db, "select smnswr_agent_Name, smnswr_agent_Server, smnswr_agent_Type, count(*) over () from smnswr_agent"
                + " where smnswr_agent_Server_Agent = ?", collector());
        assertTrue(agent.next());
        assertEquals(CheckForCerts.myAgent + " SCANTEST Java 1", agent.getString(1) + " " + agent.getString(2) + " " + agent.getString(3) + " " + agent.getInt(4));
    }

    @Test
    void onlyEnabledScansThatAreDueRunAndTheNextRunMovesOnByTheFrequency(@TempDir Path empty) throws Exception {
        // Truncated to whole seconds so the stored timestamps compare exactly.
        Timestamp threeDaysAgo = Timestamp.valueOf(LocalDateTime.now().minusDays(3).truncatedTo(ChronoUnit.SECONDS));
        Timestamp tomorrow = Timestamp.valueOf(LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.SECONDS));
        int due = addScan("due", 1, "127.0.0.1", empty.toString(), threeDaysAgo, false);
        int later = addScan("later", 1, "127.0.0.1", empty.toString(), tomorrow, false);
        // Disabled but with RunNow true: it must not run, and its RunNow must stay set.
        int disabled = addScan("disabled", 0, "127.0.0.1", empty.toString(), threeDaysAgo, true);

        CheckForCerts.readinAllCertificates();

        assertEquals("Complete Total certificates: 0", logStatus("due"));
        assertEquals(null, logStatus("later"));
        assertEquals(null, logStatus("disabled"));
        ResultSet runs = sql(db, "select smnswr_scan_GUID, smnswr_scan_NextRun, smnswr_scan_RunNow from smnswr_scanlist"
                + " where smnswr_scan_GUID in (?, ?, ?) order by smnswr_scan_GUID", due, later, disabled);
        runs.next();
        // three days ago, every two days: one day ago was still past, so tomorrow
        assertEquals(Timestamp.valueOf(threeDaysAgo.toLocalDateTime().plusDays(4)), runs.getTimestamp(2));
        runs.next();
        // A scan that is not due keeps its NextRun unchanged.
        assertEquals(tomorrow, runs.getTimestamp(2));
        runs.next();
        assertTrue(runs.getBoolean(3));
    }

    @Test
    void anotherHostIsReadThroughSshfsAndStoredUnderItsOwnPath(@TempDir Path scanned) throws Exception {
        Process ssh = new ProcessBuilder("ssh", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=accept-new", "127.0.0.2", "true")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // When sshfs or the login is missing, the test is skipped, not failed.
        assumeTrue(ssh.waitFor() == 0 && new File("/usr/bin/sshfs").exists(), "needs sshfs and a root ssh login to 127.0.0.2 (.ci/run sets them up)");
        TestSupport.store(scanned, "remote.jks", "JKS", "anything", "remotekey");
        addScan("remote", 1, "127.0.0.2", scanned.toString(), Timestamp.valueOf(LocalDateTime.now().plusDays(1)), true);

        CheckForCerts.readinAllCertificates();

        assertEquals("Complete Total certificates: 1", logStatus("remote"));
        ResultSet row = sql(db, "select h.smnswr_host_Name, t.smnswr_temp_Alias from smnswr_certificatestemp t"
                + " join smnswr_host h on h.smnswr_host_GUID = t.smnswr_temp_HostID where t.smnswr_temp_Path = ?", scanned.resolve("remote.jks").toString());
        assertTrue(row.next());
        assertEquals("127.0.0.2 remotekey", row.getString(1) + " " + row.getString(2));
        // CheckForCerts.tempDir is the sshfs mount point, and it must be removed after the scan.
        assertFalse(CheckForCerts.tempDir.exists(), "the mount point is left behind");
    }
}
