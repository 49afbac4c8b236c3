package solrafen.transfer.proxy;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service wrapper entry points for running the Trap daemon as a Windows service.
 */
public class TrapDaemonService  {

    /**
     * One shared instance, so the static start and stop entry points work on the same semaphores
     * and thread field.
     */
    private static TrapDaemonService sInstance = new TrapDaemonService();

    /**
     * for windows service wrapper.
     * @param p_Args args to pass to command line
     */
    public static void windowsServiceStart(final String[] p_Args) {
        sInstance.start(p_Args);
    }

    /**
     * for windows service wrapper: stops the service.
     * @param p_Args unused
     */
    public static void windowsServiceStop(final String[] p_Args) {
        sInstance.stop();
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(TrapDaemonService.class);
    }

    //--- Actual command line parsing + service start

    /** semaphore blocking the main thread until the service is stopped. */
    private Semaphore mMainThreadSemaphore = new Semaphore(0);

    /** semaphore released once the shutdown of the main thread is done. */
    private Semaphore mStopThreadSemaphore = new Semaphore(0);

    /** keep the thread for interrupting if the service is stopped before being initialized.
     * Set to null once the init and start are done. */
    private volatile Thread mMainThread;

    /**
     * Start the daemon (from service wrapper).
     * @param pArgs the args from the command line.
     */
    private void start(final String[] pArgs) {
        // Recorded so stop() can interrupt a start that is still initializing.
        mMainThread = Thread.currentThread();
        final TrapDaemonMain tdm = new TrapDaemonMain();
        try {
            getLogger().debug("Initializing Solrafen 'TRAPD'.");
            tdm.initService(pArgs);
            tdm.start();
            mMainThread = null; // we are not in an initializing mode anymore
            // (MUST be set AFTER daemon.start() because of race with stop called while starting)
            getLogger().debug("Solrafen 'TRAPD' starting..");
        } catch (InterruptedException ex) {
            mStopThreadSemaphore.release(); // let the stop that interrupted us return
            return;
        } catch (Throwable ex) {
            getLogger().error("Cannot start Solrafen 'TRAPD' service: " + ex);
            getLogger().debug("Full stacktrace: ", ex);
            mStopThreadSemaphore.release(); // no daemon to stop: let stop return
            return;
        }
        //---- lock forever or until stopped
        mMainThreadSemaphore.acquireUninterruptibly();
        Thread.interrupted(); // a stop's interrupt is for the init only, not for the wait below

        try {
            final Thread destroyer = new Thread("Solrafen 'TRAPD'-destroyer") {
                @Override
                    public void run() {
                    tdm.stop();
                    tdm.destroy();
                }
            };
                // Background destroy daemon and wait up to 3 seconds to exit
            destroyer.start();
            try {
                // Waits up to 3000 ms for stop and destroy, then goes on either way so the service
                // can exit.
                destroyer.join(3000);
            } catch (InterruptedException _e) {
                // Nothing to do
            }
            if (destroyer.isAlive()) {
                getLogger().warn("Solrafen 'TRAPD' shutdown not complete. Exiting anyway");
            } else {
                getLogger().info("Solrafen 'TRAPD' main thread exiting");
            }
        } finally {
            // Finally, let the service-stop thread know
            mStopThreadSemaphore.release();
        }
    }

    /**
     * Stop called from service wrapper.
     */
    private void stop() {
        getLogger().info("Solrafen 'TRAPD' stopping");
        // The volatile field is read once, so the null check and the interrupt use the same
        // thread.
        final Thread mainThread = mMainThread;
        if (mainThread != null) { // if not null, the start method did not complete yet
            getLogger().warn("Solrafen 'TRAPD' was not completely initialized, stopping anyway.");
            mainThread.interrupt();
        }
        mMainThreadSemaphore.release(); // release the main thread blocked until stop
        // block until the main thread has finished the shutdown
        mStopThreadSemaphore.acquireUninterruptibly();
    }
}
