package lorvivex;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Entry point. With -stop it only asks a running collector to stop; otherwise it starts a
 * collector that runs CheckForCerts every 60 seconds until the stop file appears.
 */
public class LorviVex {

    public static SchedulerFactory sf = new StdSchedulerFactory();
    public static Scheduler sched;
    public static JobDetail job;
    public static SimpleTrigger trigger;

    public static void main(String[] args) throws Exception {

        /* This checks for a shutdown request passed in on the command line with -stop */
        try {
            if (args.length > 0) {

                if (args[0].equals("-stop")) {
                    // The stop request is just this marker file in the working directory. The
                    // running process's watcher thread sees it within about 10 seconds.
                    File fStop = new File(".mUamHftVFq");
                    fStop.createNewFile();
                    System.exit(0);
                }
            }
        } catch (IOException ex) {
            System.err.print("Unable to process stop request: "
                + ex.getMessage());
            System.exit(1);
        }
        try
        {
            Logger log = Logger.getLogger(LorviVex.class);
            PropertyConfigurator.configure("log4j.properties");
            sched = sf.getScheduler();

            job = JobBuilder.newJob(CheckForCerts.class).withIdentity("ScheduledJob", "default").build();

            // Fires now, then every 60 seconds without end. A missed firing is skipped to the next
            // slot, not run late.
            trigger = TriggerBuilder.newTrigger().withIdentity("Trigger", "default").startNow().withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionNextWithRemainingCount()
                    .withIntervalInSeconds(60).repeatForever()).build();
            
            sched.scheduleJob(job, trigger);

            sched.start();

            log.info("Collector started!");
             /* after scheduling the job, you want to remove the shutdown file from the directory
             * otherwise it will immediately shut the collector down.
             */
            try
            {
                File fStop = new File(".mUamHftVFq");

                if (fStop.exists()) {
                    // If deletion fails, the watcher will find the file and shut down at once.
                    fStop.delete();
                }
            }
            catch(Exception e)
            {
                log.error("Error removing shut down file: " + e.getMessage());
            }
            // main returns after this. The non-daemon watcher thread keeps the process alive until
            // it calls System.exit.
            CollectorStatus.main();

        }
        catch(SchedulerException se)
        {
                // Scheduler errors are only printed, and the watcher thread is never started.
                System.err.print("Scheduler exception: "
                    + se.getMessage());
        }

    }
}
