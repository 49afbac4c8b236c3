/*
 * Wraps a Callable so that a worker thread can run it once while a listener follows it. The
 * constructor calls actionStarts, and run then reports actionFailed or actionCompleted. cancel and
 * run meet through two volatile fields, so a cancel made before run makes it fail without calling
 * the work.
 */
package solrafen.frameworks.browse.job;

import java.util.concurrent.Callable;

/**
 * One browse operation, run once on a worker thread. Its listener hears that it starts, then that
 * it completed or failed; a cancelled action fails unless it had already completed.
 */
public class BrowseAction<V> implements Runnable {
    private final Callable<V> mWork;
    private final BrowseActionListener<V> mListener;
    private volatile boolean mCanceled;
    private volatile Thread mRunner;
    private V mResult;

    public BrowseAction(final Callable<V> pWork, final BrowseActionListener<V> pListener) {
        mWork = pWork;
        mListener = pListener;
        // The listener hears the start before the constructor returns, so before the action can be
        // handed to any worker.
        mListener.actionStarts(this);
    }

    @Override
    public void run() {
        // mRunner is written before mCanceled is read, and cancel writes mCanceled before it reads
        // mRunner. With both volatile, a concurrent cancel is either seen here or finds the runner
        // to interrupt.
        mRunner = Thread.currentThread();
        try {
            if (mCanceled) {
                throw new InterruptedException("Cancelled before it started");
            }
            mResult = mWork.call();
        } catch (Throwable t) {
            // Any Throwable, errors included, goes to actionFailed. This catch runs before the
            // finally, so mRunner is still set during actionFailed, while actionCompleted runs
            // after it is cleared.
            mListener.actionFailed(this, t.getMessage(), t);
            return;
        } finally {
            mRunner = null;
            // Clears any interrupt left by cancel so that it does not reach the next task run by
            // the worker thread.
            Thread.interrupted();
        }
        mListener.actionCompleted(this);
    }

    /**
     * Null until the work returns; it stays null when the work fails.
     */
    public V getResult() {
        return mResult;
    }

    /**
     * Marks the action cancelled and interrupts its worker.
     */
    public void cancel() {
        mCanceled = true;
        final Thread runner = mRunner;
        if (runner != null) {
            runner.interrupt();
        }
    }

    public boolean isActionCanceled() {
        return mCanceled;
    }

    @Override
    public String toString() {
        return "BrowseAction [canceled: " + mCanceled + ", result: " + mResult + "]";
    }
}
