/*
 * Stand-in for the castify common library's ShutdownHook, which no package registry serves:
 * a small replacement written from its callers in this project.
 */
package com.castify.common.util;

/**
 * Work to run once when the JVM exits, or earlier when started by hand. Shutdown waits at most
 * the given time for the work to end.
 */
public abstract class ShutdownHook extends Thread
{
    private final long mMaxWaitMillis;
    private volatile boolean mRegistered;

    protected ShutdownHook(long pMaxWaitMillis)
    {
        super("shutdown-hook");
        mMaxWaitMillis = pMaxWaitMillis;
    }

    /**
     * The work of the hook.
     */
    protected abstract void shutdown();

    /**
     * Runs the work when the JVM exits.
     */
    public void register()
    {
        Runtime.getRuntime().addShutdownHook(this);
        mRegistered = true;
    }

    /**
     * Runs the hook now; it then no longer runs at JVM exit.
     */
    @Override
    public synchronized void start()
    {
        if (mRegistered && Thread.currentThread() != this)
        {
            try
            {
                Runtime.getRuntime().removeShutdownHook(this);
                mRegistered = false;
            }
            catch (IllegalStateException e)
            {
                // the JVM is exiting and starts its hooks through this method: run once
                if (getState() != State.NEW) return;
            }
        }
        super.start();
    }

    @Override
    public final void run()
    {
        Thread worker = new Thread(this::shutdown, getName() + "-work");
        worker.setDaemon(true);
        worker.start();
        try
        {
            worker.join(mMaxWaitMillis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
