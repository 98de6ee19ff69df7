/*
 * Watches for the stop file that the -stop option creates and, when it appears, shuts down the
 * shared scheduler in LorviVex and exits the JVM. run hands control to chkForShutdown, which polls
 * every ten seconds while the static running flag is true. updateStatusLogRecord does the same
 * stop check and also writes a rising "Running..." counter into the smnswr_log row for
 * CheckForCerts.iLogGUID. Both methods need LorviVex.sched to be assigned before the file appears.
 */
package lorvivex;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

class updateCollectorStatus implements Runnable {

    /**
     * Both loops test this shared flag, and nothing in this class sets it false, so they end only
     * through System.exit.
     */
    static boolean running = true;
    /**
     * Static counter shared by all calls. It is increased before each write, so the first value
     * written is "Running...1".
     */
    private static Integer iCounter = 0;
    private static final Logger _log = Logger.getLogger(CheckForCerts.class);

    public updateCollectorStatus() {
    }

    @Override
    public void run() {
        chkForShutdown();
    }

    public static void updateStatusLogRecord(Connection con) {
        /*  Not called at the moment; it updates the log record to show that
        * the collector is running.
        */
        while (running) {
            if (CheckForCerts.iLogGUID != null) {
                String updatelog = "Select smnswr_log_GUID,smnswr_log_Status,smnswr_log_EndTime,smnswr_log_Results from smnswr_log where smnswr_log_GUID=" + CheckForCerts.iLogGUID;
                try {

                    // A scrollable, updatable result set lets first() position the row and
                    // updateRow change it in place.
                    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    ResultSet rs_updateLog = stmt.executeQuery(updatelog);


                    iCounter++;

                    // The query selects by GUID, so only that one row is edited.
                    rs_updateLog.first();
                    rs_updateLog.updateString("smnswr_log_Results", "Running..." + iCounter);
                    rs_updateLog.updateRow();
                    rs_updateLog.close();
                    stmt.close();
                    try {
                        File fStop = new File(".mUamHftVFq");
                        if (fStop.exists()) {
                            _log.info("Collector shut down");
                            // The scheduler is stopped before exit so that no further job run
                            // starts.
                            LorviVex.sched.shutdown();
                            /*
                             * setting this to deleteOnExit so that if
                             * there is a next time, the system will
                             * not be stuck on shutdown
                             */
                            fStop.deleteOnExit();
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        _log.error("Error shutting down: " + e.getMessage());
                    }
                    try {
                        // Ten-second pause between polls, so a stop request can take up to about
                        // ten seconds to act on.
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        // do nothing
                    }
                } catch (SQLException es) {
                    // The failing SQL is logged with the error. The sleep is skipped on this path,
                    // so the next attempt follows at once.
                    _log.error("Update Status: " + updatelog + "\n" + es.getMessage());
                }

            }
        }
    }

    public static void chkForShutdown() {
        while (running) {
            try {
                File fStop = new File(".mUamHftVFq");
                if (fStop.exists()) {
                    // Shutdown happens before exit, and the file is deleted only when the JVM
                    // ends.
                    LorviVex.sched.shutdown();
                    /*
                     * setting this to deleteOnExit so that if
                     * there is a next time, the system will
                     * not be stuck on shutdown
                     */
                    fStop.deleteOnExit();
                    _log.info("Collector shutting down");
                    System.exit(0);
                }
            } catch (Exception e) {
                // Any failure while stopping is logged, and polling goes on.
                _log.error("Error shutting down: " + e.getMessage());
            }
            try {
                Thread.sleep(10000);
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
