/*
 * Runs as a Quartz job that finds X.509 certificates on the hosts named in a database scan
 * schedule and records them in the smnswr_certificatestemp table. A run pauses its trigger and
 * reads the XML properties file for database and collector settings. It then resolves the local
 * machine and, for each due scan row, expands the address list and resolves each address to a
 * host. Each resolved host's directory tree is walked locally, through a UNC path on Windows, or
 * through an sshfs mount, and matching keystores or single certificate files are inserted in
 * batches. Nearly all state lives in static fields shared between the methods: the connection, the
 * current host, the file-type flags, the file list and the open log row id. Those fields must be
 * set in the order readinAllCertificates sets them before the helper methods are called.
 */
package lorvivex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Quartz calls execute on each firing; because every field is static, values such as iRowCount,
 * listofFiles and the settings read from the properties file carry over from one firing to the
 * next.
 */
public class CheckForCerts implements Job{

    /**
     * Relative to the working directory; despite the extension, readPropertiesFile parses it as
     * XML with ConnectionInfo and CollectorInfo elements.
     */
    public static File propertiesFile = new File("LorviVexJ.properties");
    /**
     * Read by readAgentFile only when the properties file has no CollectorInfo element.
     */
    public static File oldAgentFile = new File("CollectorName.dat");    
    /**
     * Fixed once at class load with a five-digit random suffix, for example "/LorviVexTmp48213",
     * and kept for the life of the JVM; it is the sshfs mount point and the prefix that
     * addDBRecords and addSingleCertificate strip from stored paths.
     */
    public static String tempMount = "/LorviVexTmp" + randomnumber();
    /**
     * Filled by readPropertiesFile; myPassword holds the already decrypted database password.
     */
    public static String myDriver, myConnection, myUserID, myPassword, myDBType;
    /**
     * myHostName is the upper-cased local host name; joined as myHostName + "_" + myAgent it forms
     * the collector key used in the agent table, the scan-list filter and the prefix of every
     * temp-table row GUID.
     */
    public static String myAgent, myHostName, myIPAddress;
    /**
     * Numeric suffix for temp-table row GUIDs; readCertificateStore resets it to the current
     * temp-row count before each keystore, and each inserted certificate increments it.
     */
    public static Integer iRowCount = 0;
    /**
     * Host currently being scanned; addDBRecords, addSingleCertificate and checkForHostRecord read
     * it instead of taking it as a parameter.
     */
    public static HostInfo clsHostInfo;
    public static String [] strPasswords; 
    public static String myOperatingSystem;
    /**
     * iJKS, iP12, iKDB and iCRT come from the current scan row, and a value of 1 enables that file
     * type in readfiletree; iAgentOwnerID is the fallback owner when a host row has no owner of
     * its own.
     */
    public static Integer iJKS,iP12,iKDB,iCRT,iHostOwnerID, iAgentOwnerID;
    /**
     * Id of the smnswr_log row for the scan job in progress; null between jobs, which tells the
     * shutdown hook there is nothing to mark as cancelled.
     */
    public static Integer iLogGUID = null;
    /**
     * Seconds passed to Connection.isValid.
     */
    public static Integer iValidConnTimeout = 15;
    /**
     * Accumulates error text for one scan job; if it is still empty at the end, the job is logged
     * as Complete, otherwise as Failed with this text.
     */
    public static String strLogResults;
    /**
     * Reset for each scan job and incremented once per certificate added to a batch; reported in
     * the Complete log entry.
     */
    public static Long lngTotalCertificates;
    /**
     * Shared accumulator that the readfiletree visitor appends to and returns; callers clear it
     * before each walk so files from an earlier host are not processed again.
     */
    public static List<String> listofFiles = new ArrayList<>();
    public static Connection mycon;
    /**
     * File-name suffixes taken from agview_SingleCerts split on ';'; refreshed only for scan rows
     * with iCRT equal to 1 and read only in that case.
     */
    public static String [] listofCerts;
    public static File tempDir;
    /**
     * Formatting to whole seconds and parsing back in utilDateToSqlDate drops fractions, so
     * 12:00:05.789 is stored as 12:00:05.0.
     */
    private static final DateFormat sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Logger _log = Logger.getLogger(CheckForCerts.class);    
    /**
     * Ensures the shutdown hook body runs at most once.
     */
    private static Boolean bStopping = false;
   
    static {
        // If the JVM stops while a scan job's log row is open, for example through System.exit in
        // readPropertiesFile or a kill, the row is closed with status Cancelled, results
        // Incomplete and the current time.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                if (!bStopping) {
                    bStopping = true;
                    if (iLogGUID != null) {
                        try {
                            Calendar calEndDateTime = Calendar.getInstance();
                            // The ParseException is swallowed so the hook still reaches the final
                            // log line.
                            updateLogRecord(iLogGUID,utilDateToSqlDate(calEndDateTime.getTime()),"Cancelled", "Incomplete");
                        } catch (ParseException pe) {
                        
                        }
                    }
                    _log.info("Collector shut down!");
                }
            }
        });
    }

    /**
     * Entry point Quartz calls on each firing of the trigger.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {   
        // Logging is reconfigured from log4j.properties on every firing. Any Exception from that
        // call or from getCerts is printed to standard error and not rethrown, so Quartz receives
        // no JobExecutionException.
        try {
            PropertyConfigurator.configure("log4j.properties");      
            getCerts();
        } catch (Exception e) {
            System.err.print("Unable to read log4j property file: " + e.getMessage());
        }
    }

    /**
     * Drives one collection pass. Each step traps its own errors, so the trigger resume at the end
     * is reached even when reading the properties, resolving the host or scanning fails.
     */
    public void getCerts(){
        try {
            _log.debug("Pausing scheduler during processing");
            // Pausing the trigger keeps further firings from starting while this pass runs; a long
            // scan can outlast the schedule interval.
            LorviVex.sched.pauseTrigger(LorviVex.trigger.getKey());
        } catch (SchedulerException se) {
            _log.error("Error pausing scheduler: " + se.getMessage());
        }
                
        try{
            // Sets the database settings and myAgent; if this fails, the static fields keep their
            // values from an earlier firing, or stay null on the first one, and connectToDB then
            // logs the failure.
            readPropertiesFile();
        }catch(IllegalArgumentException ie){
            _log.error("Illegal Argument: " + ie.getMessage());
        }catch(IllegalStateException ise){
            _log.error("Illegal State: " + ise.getMessage());
        }catch(NullPointerException npe){
            _log.error("Null Pointer: " + npe.getMessage());
        }
        
        try{
            // myIPAddress is later compared with each scanned host's IPv4 address to choose
            // between a direct local walk and an sshfs mount.
            InetAddress localMachine = InetAddress.getLocalHost();
            myHostName = localMachine.getHostName().toUpperCase();
            myIPAddress = localMachine.getHostAddress();
            myOperatingSystem = System.getProperty("os.name");
            
            _log.debug("HostName   : " + myHostName);
            _log.debug("MyIPAddress: " + myIPAddress);
            _log.debug("My OS      : " + myOperatingSystem);

        }catch(UnknownHostException uhe){
            _log.error("Unknown Host: " + uhe.getMessage());
        }
        
        _log.debug("About to read certificates");
        
        try{
            // ParseException and runtime errors end the whole pass here, but control still
            // continues to the trigger resume.
            readinAllCertificates();
        } catch (ParseException | RuntimeException ex) {
            _log.error("Error reading certificates: ",ex);    
        }
        
        try {
            _log.debug("Resuming scheduler after processing");
            // Resumes the trigger paused at the start so the next scheduled firing can run.
            LorviVex.sched.resumeTrigger(LorviVex.trigger.getKey());
        } catch (SchedulerException se) {
            _log.error("Error resuming scheduler: " + se.getMessage());
        }         
    }
    
    /**
     * Processes every enabled scan row for this collector that is due. For each row it opens a log
     * record, scans each resolved host and inserts the certificates it finds. It then advances the
     * schedule or clears RunNow and closes the log record. A fresh connection is opened here and
     * closed in the finally block, and every helper that touches the database uses it through
     * mycon.
     */
    public static void readinAllCertificates() throws ParseException
    {
        Boolean success;
        Boolean bRunNow = false;
        Statement stmt = null;
        ResultSet rsSchedule = null; 
        // Pause after mkdir, after the sshfs command and after each unmount.
        Long sleeptime = 2L; // Sleeptime in seconds after exec call
        // Passed to executeCommandLine as the join timeout in milliseconds, so sshfs gets 10
        // seconds to return.
        Long sshfstimeout = 10000L; // SSHFS timeout value in milliseconds
        
        tempDir = new File(tempMount);
        
        // connectToDB returns null on failure, which the check below treats as "skip the whole
        // pass".
        mycon=connectToDB(myConnection, myUserID, myPassword);
        
        try {
            // A null or invalid connection skips all scanning without an extra log line;
            // connection errors have already been logged by connectToDB.
            if (mycon != null && mycon.isValid(iValidConnTimeout)) 
            {
                // Makes sure this collector has a row in smnswr_agent before its scan list is
                // read.
                checkForAgentRecord();

                stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

                //Read in AgentScanList table
                _log.debug("Host_Collector  : " + myHostName + "_" + myAgent);
                // Selects only enabled rows whose agent name equals the collector key, for example
                // "SRV01_Collector1".
                rsSchedule = stmt.executeQuery("Select * from agentscanlist_view where agview_enabled='1' and agview_agentname='" + myHostName + "_" + myAgent + "'");
            
                while (rsSchedule.next())  
                {
                    // RunNow forces the job to run regardless of its next-run time, and it also
                    // selects how the schedule is updated afterwards.
                    bRunNow = rsSchedule.getBoolean("agview_RunNow");

                    Calendar calCurrentDate = Calendar.getInstance();

                    // A job is due when NextRun is at or before now or RunNow is set; for example,
                    // NextRun 08:00 with the current time 09:15 runs the job.
                    if ((rsSchedule.getTimestamp("agview_NextRun").before(calCurrentDate.getTime())) || (rsSchedule.getTimestamp("agview_NextRun").equals(calCurrentDate.getTime())) || (bRunNow == true)) 
                    {
                        // Per-job counters are reset before the log row is written, so the totals
                        // and error text belong to this job only.
                        lngTotalCertificates = 0L;
                        _log.info("Processing scan job [" + rsSchedule.getString("agview_scanname").trim() + "] Started");
                        strLogResults = "";
                        // The log row starts as "Running..." with the job's start time; its id is
                        // held in iLogGUID so the shutdown hook can close it.
                        iLogGUID = addLogRecord(rsSchedule.getString("agview_scanname").trim(),utilDateToSqlDate(calCurrentDate.getTime()),"Running...");
                        
                        // strPath is rewritten in place for each host below; the separator and
                        // leading-slash conversions give the same result when applied again, so
                        // reuse across hosts keeps it stable.
                        String strPath=rsSchedule.getString("agview_certPath");
                        iJKS=rsSchedule.getInt("agview_TrustedRootCA_JKS");
                        iP12=rsSchedule.getInt("agview_TrustedPublishers_P12");
                        iKDB=rsSchedule.getInt("agview_IntermediateCA_KDB");
                        iCRT=rsSchedule.getInt("agview_ThirdPartyCA_Cert");
                        // Suffix list for single-certificate files, read by readfiletree.
                        if (iCRT==1) {
                            listofCerts = rsSchedule.getString("agview_SingleCerts").split(";");
                        }

                        // Kept as the owner fallback when a host row has no owner.
                        iAgentOwnerID = rsSchedule.getInt("agview_OwnerID");   // Save Agent owner ID

                        // Returns a single IP Address, a range of IP addresses, or a list of IP addresses
                        String strCertHostIP = rsSchedule.getString("agview_IPAddress") ;
                        _log.debug("IP Address from table: " + strCertHostIP);
 
                        ArrayList<String> strIPAddressList;
                        // Expands commas and dash ranges into individual address strings; see
                        // getIPAddressRange.
                        strIPAddressList = getIPAddressRange(strCertHostIP);

                        // On non-Windows systems the mount directory is created for each job.
                        // mkdir returns false if the directory already exists or cannot be
                        // created, and in that case no host of this job is scanned.
                        if (!myOperatingSystem.contains("Windows")){
                            _log.debug("Temp Directory: " + tempMount);
                            success = tempDir.mkdir();  // Create the temp directory for mounting scanned hosts
                            Thread.sleep(sleeptime * 1000);
                        } else {
                            success = true;
                        }
                         
                        if (success) 
                        {
                            for (String strIPAddress : strIPAddressList) {

                                // An empty host name means resolution failed, and that address is
                                // skipped.
                                clsHostInfo = getHostFromIPAddress(strIPAddress.trim());
                                
                                if (!clsHostInfo.strHostName.isEmpty()) {
                                    
                                    try {

                                        // Builds a UNC path: "certs/app" becomes "\certs\app" and
                                        // then "\\HOST\certs\app" when passed to readfiletree.
                                        if (myOperatingSystem.contains("Windows")) {
                                            strPath = strPath.replace("/","\\");
                                            if (!strPath.startsWith("\\")) {
                                                strPath = "\\" + strPath;
                                            }
                                            _log.debug("Windows path: \\\\" + clsHostInfo.strHostName + strPath);
                                            // Clears results from the previous host, because
                                            // readfiletree appends to the shared list.
                                            listofFiles.clear();
                                            
                                            List<String> listReturned;
                                            listReturned = readfiletree("\\\\" + clsHostInfo.strHostName + strPath, clsHostInfo);
                                            
                                            Iterator<String> iterator = listReturned.iterator();
                                            while(iterator.hasNext()){
                                                String returnedFile = iterator.next();

                                                // Dispatches on extension: ".jks" as JKS, ".p12" and
                                                // ".pfx" as PKCS12, ".kdb" as CMSKS. Any other
                                                // returned file can only be a match against
                                                // listofCerts and is read as a single certificate.
                                                if (returnedFile.toLowerCase().endsWith(".jks")) {
                                                    readCertificateStore(returnedFile, strPath, "JKS");
                                                } else if (returnedFile.toLowerCase().endsWith(".p12")||returnedFile.toLowerCase().endsWith(".pfx")) {
                                                    readCertificateStore(returnedFile, strPath, "PKCS12");
                                                } else if (returnedFile.toLowerCase().endsWith(".kdb")) {
                                                    readCertificateStore(returnedFile, strPath, "CMSKS");
                                                } else {
                                                    addSingleCertificate(returnedFile, strPath, randomnumber(), returnedFile);
                                                }
                                            }                                                
                                        } else {    // Not Windows
                                            _log.debug("IPAddress in list:" + clsHostInfo.strIPAddress.trim());
                                            _log.debug("My IPAddress     :" + myIPAddress);
                                            // The scanned host is this machine when its resolved
                                            // IPv4 address equals the local address, so its files
                                            // are read directly without a mount.
                                            if (clsHostInfo.strIPAddress.trim().equals(myIPAddress)) {
                                                listofFiles.clear();

                                                // Normalises to a rooted Unix path, for example
                                                // "etc\pki" becomes "/etc/pki".
                                                strPath = strPath.replace("\\","/");
                                                if (!strPath.startsWith("/")) {
                                                    strPath = "/" + strPath;
                                                }
                                                
                                                List<String> listReturned;
                                                listReturned = readfiletree(strPath, clsHostInfo);

                                                Iterator<String> iterator = listReturned.iterator();
                                                while(iterator.hasNext()){
                                                    String returnedFile = iterator.next();
                                                    _log.debug("Certificate store to process: " + returnedFile);

                                                    if (returnedFile.toLowerCase().endsWith(".jks")) {
                                                        readCertificateStore(returnedFile, strPath, "JKS");
                                                    } else if (returnedFile.toLowerCase().endsWith(".p12")||returnedFile.toLowerCase().endsWith(".pfx")) {
                                                        readCertificateStore(returnedFile, strPath, "PKCS12");
                                                    } else if (returnedFile.toLowerCase().endsWith(".kdb")) {
                                                        readCertificateStore(returnedFile, strPath, "CMSKS");
                                                    } else {
                                                        addSingleCertificate(returnedFile, strPath, randomnumber(), returnedFile);
                                                    }
                                                }                                                
                                            } else { // On another host and not on my local machine
                                                // Unmount hosts if left mounted for failed host
                                                Runtime.getRuntime().exec("umount " + tempMount);

                                                // Mounts the remote root at tempMount.
                                                // StrictHostKeyChecking=accept-new records unknown
                                                // host keys on first contact, and -s runs sshfs
                                                // single-threaded.
                                                String strSSHcmdToExecute = "sshfs " + clsHostInfo.strHostName + ":/ " + tempMount + " -o StrictHostKeyChecking=accept-new -o no_readahead -s";
                                                
                                                try {
                                                    _log.debug(strSSHcmdToExecute);
                                                                                                    
                                                    int executeReturn;
                                                    
                                                    // A TimeoutException after 10 seconds or a nonzero
                                                    // exit code means the host is not scanned;
                                                    // executeCommandLine destroys the process in both
                                                    // cases.
                                                    executeReturn = executeCommandLine(strSSHcmdToExecute, false, false, sshfstimeout);
                                                    Thread.sleep(sleeptime * 1000);
                                                    _log.debug("Map drive: [" + clsHostInfo.strHostName + "] Return code: [" + executeReturn + "]");
                                                    
                                                    if (executeReturn == 0) {
                                                        listofFiles.clear();
                                                        strPath = strPath.replace("\\","/");
                                                        if (!strPath.startsWith("/")) {
                                                            strPath = "/" + strPath;
                                                        }
                                                        
                                                        List<String> listReturned;
                                                        // Walks the remote path under the mount, for example
                                                        // "/LorviVexTmp48213/etc/pki"; the insert methods
                                                        // later strip the tempMount prefix again.
                                                        listReturned = readfiletree(tempMount + strPath, clsHostInfo);

                                                        Iterator<String> iterator = listReturned.iterator();
                                                        while(iterator.hasNext()){
                                                            String returnedFile = iterator.next();
                                                            _log.debug("Certificate store to process: " + returnedFile);

                                                            if (returnedFile.toLowerCase().endsWith(".jks")) {
                                                                readCertificateStore(returnedFile, strPath, "JKS");
                                                            } else if (returnedFile.toLowerCase().endsWith(".p12")||returnedFile.toLowerCase().endsWith(".pfx")) {
                                                                readCertificateStore(returnedFile, strPath, "PKCS12");
                                                            } else if (returnedFile.toLowerCase().endsWith(".kdb")) {
                                                                readCertificateStore(returnedFile, strPath, "CMSKS");
                                                            } else {
                                                                addSingleCertificate(returnedFile, strPath, randomnumber(), returnedFile);
                                                            }
                                                        }                                                              
                                                    } else {
                                                        _log.debug("Unable to map drive to [" + clsHostInfo.strHostName + "] Return code: [" + executeReturn + "] Host may be unavailable");
                                                    }
                                                } catch (IOException | InterruptedException | TimeoutException ex) {
                                                    // Connection failures are logged at debug level only
                                                    // and are not added to strLogResults, so they do not
                                                    // make the job Failed.
                                                    _log.debug("Connect to host [" + clsHostInfo.strHostName + "] failed: " + ex.getMessage());
                                                }
                                                
                                                // Unmount hosts 
                                                Runtime.getRuntime().exec("umount " + tempMount);
                                                Thread.sleep(sleeptime * 1000);
                                            }
                                        }
                                    } catch (IOException ioe){
                                        // The IOException here comes from launching the umount
                                        // commands; readfiletree handles its own walk errors.
                                        // Adding it to strLogResults makes the job end as Failed.
                                        _log.error("Unable to map drive: " + ioe.getMessage());
                                        strLogResults+= calCurrentDate.getTime() + ", " + "Error mapping drive: " + ioe.getMessage();
                                    }
                                }
                            }
                        } else {
                                _log.error("Create temp directory failed!");
                            }

                        if (!myOperatingSystem.contains("Windows")) {
                            // Removes the mount directory once all hosts are done; delete fails if
                            // it is still mounted or not empty, and that is only logged.
                            success = tempDir.delete();
                            if(!success){
                                _log.error("Remove temp directory failed!");
                            }
                        }

                        Statement updatestmt = null;
                        ResultSet updateSchedule = null; 

                        try {
                            updatestmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            // Re-reads the scan row from the base table by GUID, because the
                            // schedule update is applied through this updatable result set rather
                            // than through the view.
                            updateSchedule = updatestmt.executeQuery("Select smnswr_scan_guid,smnswr_scan_NextRun, smnswr_scan_RunNow from smnswr_scanlist where smnswr_scan_GUID=" + rsSchedule.getInt("agview_GUID"));

                            updateSchedule.first();
                            // For a scheduled run, NextRun moves forward by Frequency days until
                            // it is no longer before now. Example: NextRun Monday 08:00, Frequency
                            // 7 and now Wednesday gives the following Monday 08:00, so missed runs
                            // are not repeated.
                            if (bRunNow==false) {
                                Calendar calScheduleDate = Calendar.getInstance();
                                calScheduleDate.setTime(rsSchedule.getTimestamp("agview_NextRun"));
                                Calendar calcurrenttime = Calendar.getInstance();       
                                while (calScheduleDate.getTime().before(calcurrenttime.getTime())) {
                                    calScheduleDate.add(Calendar.DATE,rsSchedule.getInt("agview_Frequency"));
                                } 
                                updateSchedule.updateTimestamp("smnswr_scan_NextRun",utilDateToSqlDate(calScheduleDate.getTime()));
                            } else {
                                // A forced run leaves NextRun untouched and only clears the RunNow
                                // flag.
                                updateSchedule.updateBoolean("smnswr_scan_RunNow",Boolean.FALSE);
                            }
                            updateSchedule.updateRow(); 
                        } catch (SQLException | ParseException e) {
                            _log.error("Error updating record: " + e.getMessage());
                            strLogResults+= calCurrentDate.getTime() + "Error updating record: " + e.getMessage();
                        } finally {
                            if (updateSchedule != null) {
                              try {
                                  updateSchedule.close();
                              } catch (SQLException ignore) {}
                            }
                            if (updatestmt != null) {
                                try {
                                    updatestmt.close();
                                } catch (SQLException ignore) {}
                            }
                        }
                        // The end time is taken after the schedule update, so update errors are
                        // included in the Failed results.
                        Calendar calEndDateTime = Calendar.getInstance();  
                        
                        if (strLogResults.isEmpty()) {
                            updateLogRecord(iLogGUID,utilDateToSqlDate(calEndDateTime.getTime()),"Complete", "Total certificates: " + lngTotalCertificates);
                        } else {
                            updateLogRecord(iLogGUID,utilDateToSqlDate(calEndDateTime.getTime()),"Failed", strLogResults);
                        }
                        _log.info("Processing scan job [" + rsSchedule.getString("agview_scanname").trim() + "] Complete");
                    }
                }
                // Cleared after all rows so a later shutdown does not mark an already closed log
                // row as cancelled.
                iLogGUID = null;
            }
        } catch (SQLException | InterruptedException e) {
            // An SQLException or interruption ends the remaining scan rows for this pass.
            _log.error( e.getMessage());
        } finally {
            if (rsSchedule != null) {
              try {
                  rsSchedule.close();
              } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
            if (mycon != null) {
                // The connection is closed at the end of each pass; the next pass opens a new one.
                closeDBconnection(mycon);
            }
        }
    }

    /**
     * Parses an XML string into a DOM Document. A document that contains a DOCTYPE declaration
     * makes the parse throw instead of being processed.
     */
    public static Document loadXMLFromString(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    /**
     * Runs a command and waits at most timeout milliseconds for it to exit, returning the exit
     * code. Runtime.exec splits the command line on whitespace without shell interpretation. A
     * Worker thread blocks in waitFor while this thread joins it. If exit is still null after the
     * join, the command is treated as timed out. The process is destroyed in every case, which has
     * no effect if it has already exited.
     */
    public static int executeCommandLine(final String commandLine, final boolean printOutput, final boolean printError, final long timeout) throws IOException, InterruptedException, TimeoutException {
        final Runtime runtime = Runtime.getRuntime();
        final Process process = runtime.exec(commandLine);
        final Worker worker = new Worker(process);
        
        worker.start();
        
        try{
            // Returns when the worker finishes or after timeout milliseconds; a timeout of 0 would
            // wait without limit.
            worker.join(timeout);
            
            if (worker.exit == null) {
                throw new TimeoutException();
            } else {
                return worker.exit;
            }
        } catch(InterruptedException ex) {
            // Stops the worker and restores this thread's interrupt flag before rethrowing, so
            // callers up the stack can still see the interruption.
            worker.interrupt();
            Thread.currentThread().interrupt();
            throw ex;
        } finally{
            process.destroy();
        }
    }

    /**
     * Waits for the process on its own thread so the caller can bound the wait with join.
     */
    private static class Worker extends Thread {
        private final Process process;
        /**
         * Stays null until waitFor returns; the caller reads it after join, which makes the
         * worker's write visible.
         */
        private Integer exit;

        private Worker(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            try { 
                // If the worker is interrupted, exit stays null and the caller reports a timeout.
                exit = process.waitFor();
            }catch (InterruptedException ignore) {
                
            }
        }
    }

    /**
     * Takes seconds and converts them to milliseconds; a failed sleep is only logged.
     */
    public static void sleepawhile(long sleeptime) {
        try{
            _log.debug("Sleeping for " + sleeptime + " seconds");
            Thread.sleep(sleeptime * 1000);
        }catch(Exception e){
            _log.debug("Sleep failed: " + e.getMessage());
        } 
    }

    /**
     * Inserts this collector into smnswr_agent when no row has its collector key; an existing row
     * is left unchanged.
     */
    public static void checkForAgentRecord(){
        String query;
        Statement stmt = null;
        ResultSet rsAgent = null;
        
        try{ 
            _log.debug("Check if connection is null");
            if (mycon.isValid(iValidConnTimeout))
            {
                _log.debug("Connection is valid");
               
                stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                rsAgent = stmt.executeQuery("Select * from smnswr_agent where smnswr_agent_Server_Agent='" + myHostName + "_" + myAgent + "'");
                // On a scrollable result set, moving to the last row makes getRow return the row
                // count, and 0 means no match.
                rsAgent.last();
           
                if (rsAgent.getRow() == 0){
                    _log.debug("Adding Collector to table"); 
                    query = "Insert into smnswr_agent (smnswr_agent_Name,smnswr_agent_Server,smnswr_agent_Server_Agent,smnswr_agent_Type) values (?,?,?,?)";	
                    try ( PreparedStatement prprdstmt = mycon.prepareStatement(query)) 
                    {
                        prprdstmt.setString(1, myAgent);
                        prprdstmt.setString(2, myHostName);
                        prprdstmt.setString(3, myHostName+ "_" + myAgent);
                        // Marks the collector type with the fixed value "Java".
                        prprdstmt.setString(4, "Java");
                        prprdstmt.executeUpdate();
                        prprdstmt.close();
                    }catch(SQLException es){
                        _log.error(es.getMessage());
                    }
                }
            }	
        }catch(Exception e){
            _log.error(e.getMessage());
        } finally {
            if (rsAgent != null) {
                try {
                    rsAgent.close();
                } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }            
    }

    /**
     * Inserts or refreshes the smnswr_Host row for the given host, matching on host name, IPv4
     * address or IPv6 address.
     */
    public static void checkForHostRecord(HostInfo clsCheckHostInfo){

        PreparedStatement stmt = null;
        ResultSet rsHost = null;
       
        try{
            if (mycon != null) {
                String selectquery="Select smnswr_host_GUID,smnswr_host_Name,smnswr_host_IPAddress,smnswr_host_IPv6Address from smnswr_Host where smnswr_host_Name=? or smnswr_host_IPAddress=? or smnswr_host_IPv6Address=?";
            
                stmt = mycon.prepareStatement(selectquery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                stmt.setString(1,clsCheckHostInfo.strHostName);
                stmt.setString(2,clsCheckHostInfo.strIPAddress);
                stmt.setString(3,clsCheckHostInfo.strIPv6Address);
                rsHost = stmt.executeQuery();
                // After last(), the cursor sits on the last matching row, so when several rows
                // match, that is the row that gets updated.
                rsHost.last();
           
                if (rsHost.getRow() == 0){
                    _log.debug("Adding Host to table");
	    			String query = "Insert into smnswr_Host (smnswr_host_Name,smnswr_host_IPAddress,smnswr_host_IPv6Address) values (?,?,?)";	
                    try ( PreparedStatement prprdstmt = mycon.prepareStatement(query)) {

                        prprdstmt.setString(1, clsCheckHostInfo.strHostName);
                        prprdstmt.setString(2, clsCheckHostInfo.strIPAddress);
                        prprdstmt.setString(3, clsCheckHostInfo.strIPv6Address);
                        prprdstmt.executeUpdate();
                        prprdstmt.close();

                    }catch(SQLException es) {
                        _log.error(es.getMessage());
                    }				
                }else{
                    _log.debug("Updating existing Host");

                    try {
                        // Overwrites all three columns with the freshly resolved values, so a host
                        // whose address changed is refreshed under its existing GUID.
                        rsHost.updateString("smnswr_host_Name",clsCheckHostInfo.strHostName);
                        rsHost.updateString("smnswr_host_IPAddress",clsCheckHostInfo.strIPAddress);
                        rsHost.updateString("smnswr_host_IPv6Address",clsCheckHostInfo.strIPv6Address);
                        rsHost.updateRow();
                    }catch(SQLException es){
                       _log.error("Error checking for host record:" + es.getMessage());
                    }
                }   
            }
        }catch(Exception e){
            _log.error("Error connecting to host:" + e.getMessage());
        } finally {
            if (rsHost != null) {
                try {
                    rsHost.close();
                } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Resolves an address or name into a HostInfo. getHostName performs a reverse lookup. When it
     * yields a name, that name is forward-resolved and the IPv4 and IPv6 fields take the last
     * address of each family in the returned list. An UnknownHostException leaves an empty host
     * name, which the caller treats as "skip this address".
     */
    public static HostInfo getHostFromIPAddress(String strIPAddress) {

        HostInfo hostInfo = new HostInfo();
        InetAddressValidator validateIPAddress = new InetAddressValidator();          
        
        try {
            _log.debug("getHostFromIPAddress - IP address: " + strIPAddress);
            
            InetAddress hostAddress = InetAddress.getByName(strIPAddress);
            _log.debug("Host name: " + hostAddress.getHostName());
            // With an empty name, only the input itself is recorded, in the IPv4 or IPv6 field
            // according to the validator.
            if (hostAddress.getHostName().isEmpty() ) {
                hostInfo.strHostName = "";
                if (validateIPAddress.isValidInet4Address(strIPAddress)) {
                    _log.debug("IPv4 host address: " + strIPAddress);
                    hostInfo.strIPAddress = strIPAddress;
                } else if (validateIPAddress.isValid(strIPAddress)) {
                    _log.debug("IPv6 host address: " + strIPAddress);
                    hostInfo.strIPv6Address = strIPAddress;
                }
            } else {
                hostInfo.strHostName = hostAddress.getHostName();
                InetAddress[] allAddresses = InetAddress.getAllByName(hostInfo.strHostName);
                for (InetAddress singleAddress : allAddresses) {
                    if (singleAddress instanceof Inet4Address) {
                        _log.debug("IPv4 host address: " + singleAddress.getHostAddress());
                        hostInfo.strIPAddress = singleAddress.getHostAddress();
                    } else if (singleAddress instanceof Inet6Address) {
                        _log.debug("IPv6 host address: " + singleAddress.getHostAddress());
                        hostInfo.strIPv6Address = singleAddress.getHostAddress();
                    }
                }                
            } 
  
        } catch (UnknownHostException e) {
            _log.error("Get Host from IP error: " + e.getMessage());
            hostInfo.strHostName = "";
        } 
        return hostInfo;
    }

    public static ArrayList<String> getIPAddressRange(String strCertHostIP){

        ArrayList<String> strReturnList = new ArrayList<>();
        InetAddressValidator validateIPAddress = new InetAddressValidator();
           
        // Check for a list of addresses by looking for commas
        String[] strIPAddressRange = strCertHostIP.split(",");
        _log.debug("Addresses in range:" + strIPAddressRange.length);
            
        for (String strSingleEntry : strIPAddressRange) {
            _log.debug("Single IP Entry:" + strSingleEntry);
            // Check for an IP address range by looking for dashes
            String[] strDashSplitIPs = strSingleEntry.split("-");
            _log.debug("Entries in range:" + strDashSplitIPs.length);

            try {
                if (strDashSplitIPs.length == 1) {
                    // If it's not an address range then there's no dash so we can add the single element to the return array
                    strReturnList.add(strDashSplitIPs[0]);
                } else {
                    _log.debug("Here's the first address:"+strDashSplitIPs[0]);
                    if (validateIPAddress.isValidInet4Address(strDashSplitIPs[0])) {
                        // IP v4
                        Integer iLastElement = strDashSplitIPs[0].lastIndexOf(".");
                        String strAddressStart = strDashSplitIPs[0].substring(0, iLastElement+1);
                        // The digits after the last dot are the start value, and the second dash
                        // part is the end value of the final octet.
                        Long lngLastOctet = Long.parseLong(strDashSplitIPs[0].substring(iLastElement+1),10);
                        Long lngLastInRange = Long.parseLong(strDashSplitIPs[1],10);
                        _log.debug("Start of the address:" + strAddressStart);
                        _log.debug("IPv4 Last Octet of first address:" + lngLastOctet);
                        _log.debug("IPv4 Last address octet in range:" + lngLastInRange);
                        // Inclusive range; an end lower than the start adds nothing.
                        for (long i=lngLastOctet; i<lngLastInRange+1; i++) {
                            strReturnList.add(strAddressStart + i);
                            _log.debug("IPv4 address returned=" + strAddressStart + i);
                        }
                    } else {
                        // IP v6
                        Integer iLastElement = strDashSplitIPs[0].lastIndexOf(":");
                        String strAddressStart = strDashSplitIPs[0].substring(0, iLastElement+1);
                        // Parses the last colon group and the range end as base 16; the output is
                        // written back as lowercase hex without leading zeros.
                        Long lngLastOctet = Long.parseLong(strDashSplitIPs[0].substring(iLastElement+1),16);
                        Long lngLastInRange = Long.parseLong(strDashSplitIPs[1],16);
                        _log.debug("IPv6 Last Octet of first address:" + lngLastOctet);
                        _log.debug("IPv6 Last address octet in range:" + lngLastInRange);
                        for (long i=lngLastOctet; i<lngLastInRange+1; i++) {
                                String strHexString= Long.toHexString(i);

                                strReturnList.add(strAddressStart + strHexString);
                                _log.debug("IPv6 address returned=" + strAddressStart + strHexString);
                        }                  
                    }
                }
            } catch (NumberFormatException numberFormatException) {
                // A malformed number drops only this entry; the other comma entries are still
                // expanded.
                _log.error("Error parsing IP addresses: " + numberFormatException);
            }
        }
            
        return strReturnList;
    }

    /**
     * Loads one keystore file of the given type and passes it to addDBRecords. JKS stores are
     * loaded with a null password. Other types are tried with each password from
     * smnswr_keystorepwds, decrypted by Decrypter, until one load succeeds. Only a successful load
     * sets bPassword, so stores with no matching password are skipped.
     */
    public static void readCertificateStore(String strCertStore, String strOriginalPath, String storetype){
        Boolean bPassword = false;
        
        try{
            // Throws KeyStoreException when no provider supports the type, which ends up in the
            // outer catch.
            KeyStore ks = KeyStore.getInstance(storetype);
            FileInputStream fis = null;
            
            try 
            {
                fis = new FileInputStream(strCertStore);
                
                if (storetype.matches("JKS")) {
                    bPassword=true;
                    // Loading JKS with a null password skips the integrity check but still reads
                    // the certificates.
                    ks.load(fis, null);
                }
                else
                {
                    Statement stmt = null;
                    ResultSet rsPwds = null;
                    try {
                        stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        rsPwds = stmt.executeQuery("Select smnswr_pwds_Passwords from smnswr_keystorepwds");
                        // The row count comes from last() and getRow(), and beforeFirst() then
                        // rewinds so that next() starts at the first password.
                        rsPwds.last();

                        if (rsPwds.getRow() > 0) {
                            rsPwds.beforeFirst();
                            _log.debug("Store type=" + storetype);
                            _log.debug("Certificate Store=" + strCertStore);

                            while(rsPwds.next()){
                                try {
                                    String strPassword = Decrypter.decrypt(rsPwds.getString("smnswr_pwds_Passwords"));
                                    ks.load(fis, strPassword.toCharArray());
                                    bPassword=true;
                                    break;
                                }catch (IOException | NoSuchAlgorithmException | CertificateException e){
                                    _log.debug(e);
                                    // A failed load has already consumed part of the stream, so
                                    // the file is reopened before the next password is tried.
                                    fis.close();
                                    fis = new FileInputStream(strCertStore);

                                    if (rsPwds.isLast()) {
                                        break;
                                    }
                                }
                            }
                        }
                    } 
                    catch (Exception e) {
                        // Any other exception, including one from Decrypter, stops all remaining
                        // password attempts for this store.
                        _log.debug(e);
                    } 
                    finally {
                        if (rsPwds != null) {
                            try {
                                rsPwds.close();
                            } catch (SQLException ignore) {}
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException ignore) {}
                        }
                    }
                }

                if (bPassword) {
                    // Resetting iRowCount to this collector's current temp-row count makes new
                    // GUID suffixes continue after the existing ones; with 40 rows present, the
                    // next certificates get suffixes 41, 42 and so on.
                    iRowCount = countTempDBRecords();
                    _log.debug("Certificates in temp table:" + iRowCount);
                    addDBRecords(strCertStore, strOriginalPath, randomnumber(), ks);
                }
                else{
                    _log.debug("Password not found.");
                }
            }catch (CertificateException e){	
                _log.error("CertificateException=" +e.getMessage());
            } catch (NoSuchAlgorithmException e){	
                _log.error("NoSuchAlgorithmException=" +e.getMessage());
            } catch (FileNotFoundException e){	
                _log.error("FileNotFoundException=" +e.getMessage());
            } catch (IOException e) {
                _log.warn("IOException for " + strCertStore + ": " + e.getMessage());
            }finally{
                if (fis != null){
                    fis.close();
                }
            }
        }catch (KeyStoreException | IOException e){
            _log.error("Error opening keystore: " + e.getMessage());
        }
    }

    /**
     * Loads the driver class by name and opens a connection; returns null on failure, which
     * readinAllCertificates checks before doing anything else.
     */
    public static Connection connectToDB(String strDBConnection, String strUser, String strPassword){  
        try{
            Class.forName(myDriver); 
            return DriverManager.getConnection(strDBConnection, strUser, strPassword);
        }catch (ClassNotFoundException e1){	
            _log.error("Class Not Found: " + e1.getMessage());
            return null;
        }catch (SQLException e2){	
            _log.error("Connect to database SQLException: " + e2.getMessage());
            return null;
        }
    } 

    /**
     * Errors while closing are only logged.
     */
    public static void closeDBconnection(Connection con){  
        try{
            con.close();
        }catch (Exception e){
            _log.error("Close database connection: "+e.getMessage());
        }
    } 

    /**
     * Inserts every alias of a loaded keystore as one batch into smnswr_certificatestemp for the
     * current host. Paths under the mount lose the tempMount prefix. With tempMount
     * "/LorviVexTmp48213", "/LorviVexTmp48213/etc/pki/a.jks" is stored as "/etc/pki/a.jks". When
     * the scan path ends in "/", for example "/etc/pki/", one more character is cut, giving
     * "etc/pki/a.jks". Local and UNC paths are stored unchanged.
     */
    public static void addDBRecords(String strCertPath, String strOriginalPath, Integer rndNumber, KeyStore ks) {
        String strSubOriginalPath;
        
        if ((strCertPath.startsWith(tempMount))) {
            if (strOriginalPath.endsWith("/") && !strOriginalPath.equals("/")){
                strSubOriginalPath = strCertPath.substring(tempMount.length()+1); // +1 so we don't get leading /
            } else {
                strSubOriginalPath = strCertPath.substring(tempMount.length());
            }
        } else {
            strSubOriginalPath = strCertPath;    // This is for reading certificates on the local host
        }
        
        Integer iHost =0;
        PreparedStatement stmt = null;
        ResultSet rsHost = null;
        
        try{          
            // Upserts the host first so the following select finds its GUID and owner.
            checkForHostRecord(clsHostInfo);
            
            stmt = mycon.prepareStatement("Select * from smnswr_host where smnswr_host_Name=? or smnswr_host_IPAddress=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            stmt.setString(1, clsHostInfo.strHostName);
            stmt.setString(2, clsHostInfo.strIPAddress);
            rsHost = stmt.executeQuery();
            rsHost.first();
            // If no row matches, reading from the empty result throws SQLException, which is
            // logged, and iHost stays 0.
            iHost=rsHost.getInt("smnswr_host_GUID");
            iHostOwnerID = rsHost.getInt("smnswr_host_OwnerId");
            // wasNull refers to the owner column just read; a null owner falls back to the scan
            // row's agent owner.
            if (rsHost.wasNull()) {
                iHostOwnerID=iAgentOwnerID; // Use Agent owner if host doesn't have one
            }                        
        } catch (SQLException e) {
            _log.error("Add database record SQLException: " +e.getMessage());
        } finally {
            if (rsHost != null) {
              try {
                  rsHost.close();
              } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }
        
        PreparedStatement prprdstmt = null;
               
        try{
            String query = "Insert into smnswr_certificatestemp (smnswr_temp_GUID,smnswr_temp_HostID,smnswr_temp_Alias,smnswr_temp_Path,smnswr_temp_Issuer,smnswr_temp_Subject,smnswr_temp_Algorithm,smnswr_temp_SerialNumber,smnswr_temp_Version,smnswr_temp_NotBeforeDate,smnswr_temp_NotAfterDate,smnswr_temp_OwnerID,smnswr_temp_LastScanDate) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";	
            Enumeration<String> enumCerts = ks.aliases();
            prprdstmt = mycon.prepareStatement(query);

            while(enumCerts.hasMoreElements())
            {
                iRowCount++;
                String alias = enumCerts.nextElement();
                _log.debug("Processing certificate: " + alias);
                // Since b is then set to true, every alias is inserted, key entries as well as
                // trusted certificate entries.
                boolean b =ks.isCertificateEntry(alias);
                b = true;

                if(b==true)
                {
                    // For a key entry, getCertificate returns the first certificate of its chain.
                    X509Certificate x509cert = (X509Certificate) ks.getCertificate(alias);
                    int i = 1;	

					// Row GUID is collector key, then the store's random number, then the row
					// counter; for example "SRV01_Collector1", 48213 and 41 give
					// "SRV01_Collector14821341". countTempDBRecords relies on the collector-key
					// prefix.
					prprdstmt.setString(i++, myHostName + "_" + myAgent + rndNumber + String.valueOf(iRowCount)); 
					prprdstmt.setInt(i++, iHost);
					prprdstmt.setString(i++, alias);
                    prprdstmt.setString(i++,strSubOriginalPath);
					prprdstmt.setString(i++, x509cert.getIssuerX500Principal().toString());
					prprdstmt.setString(i++, x509cert.getSubjectX500Principal().toString());
					prprdstmt.setString(i++, x509cert.getSigAlgName());
					prprdstmt.setString(i++, x509cert.getSerialNumber().toString());
					prprdstmt.setInt(i++, x509cert.getVersion());
					prprdstmt.setTimestamp(i++,utilDateToSqlDate(x509cert .getNotBefore()));
					prprdstmt.setTimestamp(i++,utilDateToSqlDate(x509cert.getNotAfter()));
                    prprdstmt.setInt(i++, iHostOwnerID);
                    // Last scan date keeps milliseconds, because it does not pass through
                    // utilDateToSqlDate.
                    prprdstmt.setTimestamp(i++,new java.sql.Timestamp(new java.util.Date().getTime()));
                    prprdstmt.addBatch();
                    lngTotalCertificates++;
                 }
             }
            _log.debug("Adding certificates to temp table");
            // One batch per keystore; if any statement fails, the SQLException is logged and the
            // rest of this store is not retried.
            prprdstmt.executeBatch();
        }catch(SQLException | ParseException | KeyStoreException es){
            _log.error(es.getMessage());
        } finally {
            try {
                if (prprdstmt != null) {
                    prprdstmt.close();
                }
            } catch (SQLException ex) {
                _log.error("Error closing prepared statement: ",ex);          
            }
        }
    }

    /**
     * Inserts one certificate file into smnswr_certificatestemp, using the same path stripping and
     * host lookup as addDBRecords but without an alias column. The host select here also matches
     * on the IPv6 address. iRowCount is not reset here, so the GUID suffix continues from its last
     * value.
     */
    public static void addSingleCertificate(String strCertPath, String strOriginalPath, Integer rndNumber, String strCert) {
        String strSubOriginalPath;
        PreparedStatement prprdstmt = null;    
        
        if ((strCertPath.startsWith(tempMount))) {
            if (strOriginalPath.endsWith("/") && !strOriginalPath.equals("/")){
                strSubOriginalPath = strCertPath.substring(tempMount.length()+1); // +1 so we don't get leading /
            } else {
                strSubOriginalPath = strCertPath.substring(tempMount.length());
            }
        } else {
            _log.debug("This is a single certificate on the local machine");
            strSubOriginalPath = strCertPath;    // This is for reading single certificates on the local host
        }
        
        Integer iHost =0;
        PreparedStatement stmt = null;
        ResultSet rsHost = null;
        
        try{             
                _log.debug("Checking for the host in the host table: Hostname:" + clsHostInfo.strHostName + ", IPv4:" + clsHostInfo.strIPAddress + ", IPv6:" + clsHostInfo.strIPv6Address);
                checkForHostRecord(clsHostInfo);
                
                stmt = mycon.prepareStatement("Select * from smnswr_host where smnswr_host_Name=? or smnswr_host_IPAddress=? or smnswr_host_IPv6Address=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                stmt.setString(1, clsHostInfo.strHostName);
                stmt.setString(2, clsHostInfo.strIPAddress);
                stmt.setString(3, clsHostInfo.strIPv6Address);
                rsHost = stmt.executeQuery();
                
                _log.debug("Got results back, going to first record");
                rsHost.first();
                iHost=rsHost.getInt("smnswr_host_GUID");
                iHostOwnerID = rsHost.getInt("smnswr_host_OwnerId");
                    if (rsHost.wasNull()) {
                        iHostOwnerID=iAgentOwnerID; // Use Agent owner if host doesn't have one
                   }                        
                _log.debug("Host owner ID:" + iHostOwnerID);
        } catch (SQLException e) {
            _log.error("Add database record SQLException: " + e);
        } finally {
            if (rsHost != null) {
              try {
                  rsHost.close();
              } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }
        
	String query = "Insert into smnswr_certificatestemp (smnswr_temp_GUID,smnswr_temp_HostID,smnswr_temp_Path,smnswr_temp_Issuer,smnswr_temp_Subject,smnswr_temp_Algorithm,smnswr_temp_SerialNumber,smnswr_temp_Version,smnswr_temp_NotBeforeDate,smnswr_temp_NotAfterDate,smnswr_temp_OwnerID,smnswr_temp_LastScanDate) values (?,?,?,?,?,?,?,?,?,?,?,?)";
        
        _log.debug("Single Certificate file: " + strCert);
        
        // try-with-resources closes the file stream even when parsing or the insert fails.
        try(FileInputStream inStream = new FileInputStream(strCert))
        {
            prprdstmt = mycon.prepareStatement(query);
            iRowCount++;
            
            // generateCertificate reads only the first certificate in the file, in DER or PEM
            // form.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509cert = (X509Certificate) cf.generateCertificate(inStream);
            int i = 1;	

            prprdstmt.setString(i++,myHostName + "_" + myAgent + rndNumber + String.valueOf(iRowCount));
            prprdstmt.setInt(i++, iHost);
            prprdstmt.setString(i++,strSubOriginalPath);
            prprdstmt.setString(i++, x509cert.getIssuerX500Principal().toString());
            prprdstmt.setString(i++, x509cert.getSubjectX500Principal().toString());
            prprdstmt.setString(i++, x509cert.getSigAlgName());
            prprdstmt.setString(i++, x509cert.getSerialNumber().toString());
            prprdstmt.setInt(i++, x509cert.getVersion());
            prprdstmt.setTimestamp(i++,utilDateToSqlDate(x509cert .getNotBefore()));
            prprdstmt.setTimestamp(i++,utilDateToSqlDate(x509cert.getNotAfter()));
            prprdstmt.setInt(i++, iHostOwnerID);
            prprdstmt.setTimestamp(i++,new java.sql.Timestamp(new java.util.Date().getTime()));
            _log.debug("Adding certificate to batch");
            prprdstmt.addBatch();
            lngTotalCertificates++;
            _log.debug("Adding certificate to temp table");
            prprdstmt.executeBatch();
        } catch(SQLException | ParseException | CertificateException | IOException es){
            _log.error("Error adding single certificate: " + es);
        } finally {
            try {
                if (prprdstmt != null) {
                    prprdstmt.close();
                }
            } catch (SQLException ex) {    
            }
        }
    }

    /**
     * Inserts a log row with process name, start time and status, and returns its GUID, or 0 if it
     * cannot be read back. For Oracle, the id is read as the current value of the LOG_GUIDGEN
     * sequence on the same connection. Otherwise it is read from the driver's generated keys.
     */
    public static Integer addLogRecord(String strProcess, java.sql.Timestamp dateStartTime, String strStatus) {
        Integer intLogRecord = 0;
        String guidquery;
        
        _log.debug("Adding record to activity log");
        String query = "Insert into smnswr_log (smnswr_log_Process,smnswr_log_StartTime,smnswr_log_Status) values (?,?,?)";
        PreparedStatement prprdstmt = null;
        
        try{
            prprdstmt = mycon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            
            prprdstmt.setString(1, strProcess);
            prprdstmt.setTimestamp(2,utilDateToSqlDate(dateStartTime));
            prprdstmt.setString(3, strStatus);
            prprdstmt.executeUpdate();
            
            // The database type is matched case-insensitively, so "oracle" and "Oracle" both take
            // the sequence path.
            if (myDBType.toUpperCase().equals("ORACLE")) {
                guidquery = "Select LOG_GUIDGEN.currval from dual";
            
                Statement stmt = null;
                ResultSet rs = null;

                try
                {
                    stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    rs = stmt.executeQuery(guidquery);
                    if (rs.next()) {
                        intLogRecord = rs.getInt (1);
                    }
                    rs.close();
                } catch (SQLException se) {
                    _log.error("Error retrieving GUID: " + se);	
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException ignore) {}
                    }
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException ignore) {}
                    }
                }
            } else {
                ResultSet rsGUID = null;

                try  {
                    rsGUID  = prprdstmt.getGeneratedKeys();               
                    if (rsGUID.next()) {
                        intLogRecord = rsGUID.getInt (1);
                    }
                    rsGUID.close();
                } catch (SQLException se) {
                    _log.error("Error retrieving GUID: " + se);	
                } finally {
                    if (rsGUID != null) {
                        try {
                                rsGUID.close();
                        } catch (SQLException ignore) {}
                    }
                }
            }
            _log.debug("Current activity log GUID: " + intLogRecord);
        }catch(SQLException | ParseException es){
            _log.error( "Error updating log record: " + es.getMessage());
        } finally {
            if (prprdstmt != null) {
                try {
                    prprdstmt.close();
                } catch (SQLException ignore) {}
            }
        }
        return intLogRecord;
    }

    /**
     * Sets the status, end time and results of the log row with the given GUID through an
     * updatable result set. If iLogGUID is null, the WHERE clause compares with null and matches
     * no row; the update then fails with an SQLException that is only logged.
     */
    public static void updateLogRecord(Integer iLogGUID, java.sql.Timestamp dateEndTime, String strStatus, String strResults) {

        String updatelog = "Select smnswr_log_GUID,smnswr_log_Status,smnswr_log_EndTime,smnswr_log_Results from smnswr_log where smnswr_log_GUID="+iLogGUID;	
        Statement stmt = null;
        ResultSet rs_updateLog = null;
        
        try{
           stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
           rs_updateLog = stmt.executeQuery(updatelog);
    
            rs_updateLog.first();
    
            rs_updateLog.updateString("smnswr_log_Status",strStatus);
            rs_updateLog.updateTimestamp("smnswr_log_EndTime",dateEndTime);
            rs_updateLog.updateString("smnswr_log_Results",strResults);
            rs_updateLog.updateRow();
        }catch(SQLException es){	
            _log.error("Update Log record: " + updatelog + "\n" + es.getMessage());
        } finally {
            if (rs_updateLog != null) {
              try {
                  rs_updateLog.close();
              } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }    
    }

    /**
     * Counts temp rows whose GUID starts with the collector key; in LIKE, the underscore between
     * host and agent matches any single character. Returns 0 when the query fails.
     */
    public static Integer countTempDBRecords() {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "Select COUNT(1) as \"TempRows\" from smnswr_certificatestemp where smnswr_temp_GUID Like '"+myHostName+"_"+myAgent+"%'";
        try
		{
            stmt = mycon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = stmt.executeQuery(query);
            rs.next();
            Integer iTempRows = rs.getInt("TempRows");
            rs.close();
            return iTempRows;
        } catch (SQLException es) {
			_log.error( "Error counting Temp database records: " + es.getMessage());
            return 0;
        } finally {
            if (rs != null) {
              try {
                  rs.close();
              } catch (SQLException ignore) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Reads the XML properties file. When several ConnectionInfo elements exist, the last one's
     * values remain. Without a CollectorInfo element, the collector name comes from readAgentFile,
     * and if that also fails the JVM exits with status 2, which runs the shutdown hook. strMessage
     * records the current step so a missing tag, which throws in getTagValue, is logged with the
     * element name.
     */
    public static void readPropertiesFile() {  
        Element eElement;
        NodeList nList, nCollectorList;
        Boolean bFoundAgentFile;
        String strMessage = "";
        
        if (propertiesFile.exists()){
            try{
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(propertiesFile);
                doc.getDocumentElement().normalize();
                strMessage="Finding node ConnectionInfo";
                nList = doc.getElementsByTagName("ConnectionInfo");
                              
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    strMessage="Reading node list";
                    Node nNode = nList.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) { 
                        eElement = (Element) nNode;
                        
                        strMessage="Reading Driver Element";
                        myDriver = getTagValue("Driver", eElement);
                        strMessage="Reading Connection Element";
                        myConnection = getTagValue("Connection", eElement);
                        strMessage="Reading DBType Element";
                        myDBType = getTagValue("DBType", eElement);
                        strMessage="Reading UserID Element";
                        myUserID = getTagValue("UserID", eElement);
                        strMessage="Reading Password Element";
                        // The stored password is decrypted here, and only the plain value is kept
                        // in myPassword.
                        myPassword = Decrypter.decrypt(getTagValue("Password", eElement));

                        _log.debug("Driver     : " + myDriver);
                        _log.debug("Connection : " + myConnection);
                        _log.debug("DBType     : " + myDBType);
                        _log.debug("User ID    : " + myUserID);
                        _log.debug("Password   : <suppressed>");
                    }
                }
                
                _log.debug("Reading CollectorName");
                nCollectorList = doc.getElementsByTagName("CollectorInfo");
                
                if (nCollectorList.getLength()>0) {
                    for (int temp = 0; temp < nCollectorList.getLength(); temp++) {               
                        Node nCollectorNode = nCollectorList.item(temp);
                        if (nCollectorNode.getNodeType() == Node.ELEMENT_NODE) { 
                            eElement = (Element) nCollectorNode;

                            myAgent = getTagValue("CollectorName", eElement);
                            _log.debug("Collector  : " + myAgent);
                        }
                    }
                } else {
                    bFoundAgentFile = readAgentFile();
                    
                    if (!bFoundAgentFile) {
                        _log.error("Error reading properties file. Collector shut down!");
                        System.exit(2);           
                    }
                }
            } catch (Exception e) {
                _log.error("Read property error: " + strMessage + ": " + e.getMessage());
            }
        } else {
            _log.error("Property File does not exist.");
        }
    }

    /**
     * Reads the collector name from the first CollectorInfo element of the fallback file and
     * returns true; returns false when the file is missing, unreadable or has no such element.
     */
    public static boolean readAgentFile() {
        if (oldAgentFile.exists()){
            try{
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(oldAgentFile);
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("CollectorInfo");
                 
                for (int temp = 0; temp < nList.getLength(); temp++) {               
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) { 
                        Element eElement = (Element) nNode;
                        myAgent = getTagValue("CollectorName", eElement);
                        _log.debug("Collector  : " + myAgent);
                        return(true);
                    }
                }            
            }catch(ParserConfigurationException | SAXException | IOException e){
                _log.error("Read Collector property error: " + e.getMessage());
            }
        } 
        return(false);
    }

    /**
     * Returns the value of the first child node of the first descendant element named sTag. A
     * missing tag or an empty element gives a null item and throws a NullPointerException, which
     * callers catch as a general Exception.
     */
    public static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes(); 
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();    
    }

    /**
     * Converts a Date to a Timestamp by formatting to whole seconds and parsing back, so
     * fractional seconds are dropped.
     */
    public static java.sql.Timestamp utilDateToSqlDate(java.util.Date uDate) throws ParseException {
        return java.sql.Timestamp.valueOf(sqlDateFormatter.format(uDate));
    }

    /**
     * Walks the tree under startlocation and appends matching files to the shared listofFiles,
     * then returns that same list. Files that cannot be visited are skipped by visitFileFailed. An
     * IOException for the walk as a whole is logged and the files found so far are returned.
     * Because the return is in finally, any other exception from the walk is discarded as well.
     */
    public static List<String> readfiletree(String startlocation, HostInfo hstinfoWarnInfo) throws IOException {

        try {
            Path start = FileSystems.getDefault().getPath(startlocation);

            _log.debug("Read files starting location: [" + hstinfoWarnInfo.strHostName + "] " + start.toString());

            Files.walkFileTree(start,new SimpleFileVisitor<Path>(){
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Keystore extensions are added only when the matching type flag from the scan
                    // row is 1.
                    if (file.toString().toLowerCase().endsWith(".jks")){
                        if (iJKS==1) {
                            listofFiles.add(file.toString());
                        }
                    } else if (file.toString().toLowerCase().endsWith(".p12")||file.toString().toLowerCase().endsWith(".pfx")) { 
                        if (iP12==1) {
                            listofFiles.add(file.toString());
                        }
                    } else if (file.toString().toLowerCase().endsWith(".kdb")) {
                        if (iKDB==1) {                        
                            listofFiles.add(file.toString());
                        }
                    } else {   // Probably a single certificate
                        if (iCRT==1) {
                            // A file is matched by suffix; with listofCerts ["server.pem",
                            // ".crt"], "/etc/pki/a.crt" matches ".crt". A file that matches
                            // several suffixes is added once per match.
                            for (String listofCert : listofCerts) {
                                if (file.toString().toLowerCase().endsWith(listofCert.toLowerCase())) {
                                _log.debug("Adding single certificate to the list: " + file.toString());
                                listofFiles.add(file.toString());
                                }
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;	
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ioe) {
                _log.debug("IOException: [" + hstinfoWarnInfo.strHostName + "] " + ioe.getMessage());
        }finally{
            return listofFiles;
        }
    }  

    /**
     * Returns a uniformly chosen five-digit number: nextInt(90000) gives 0 to 89999, shifted to
     * 10000 to 99999.
     */
    public static Integer randomnumber() {
        Random rand = new Random();
        int min=10000;
        int max=99999;
        return rand.nextInt((max - min) + 1) + min;
    }

}
