package lorvivex;

public class CollectorStatus {

    /**
     * Starts the thread that watches for a shutdown request.
     */
    public static void main() {
        
        // Non-daemon thread, so the JVM stays alive after main returns.
        Thread t = new Thread(new updateCollectorStatus());

        t.start();

    }

}
