/*
 * Runs submitted Runnables in first-in, first-out order on a fixed pool of worker threads started
 * by the constructor. schedule appends to a shared LinkedList under one lock and wakes a waiting
 * worker. Each worker loops: it takes the head of the queue under that lock, then runs the task
 * outside the lock. stop sets a shared flag that makes every worker exit at its next check, and
 * can optionally join the threads.
 */
package oracle.cloud.mobile.sync.internal;

import java.util.LinkedList;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

public final class Scheduler {
    /**
     * The class name without its package prefix; for example, a.b.Scheduler gives Scheduler.
     */
    private static String TAG = Scheduler.class.getName().substring(Scheduler.class.getPackage().getName().length() + 1);

    private int maxThreadCount;
    private LinkedList runnables = new LinkedList();
    private Object lock = new Object();
    private Thread[] runThreads;
    private boolean stop = false;

    public Scheduler(String name) {
        // Defaults to a single worker, so tasks run one at a time in submission order.
        this(name, 1);
    }

    public Scheduler(String name, int max) {
        maxThreadCount = max;
        initializeRunThreads(name);
    }

    public void schedule(Runnable runnable) {
        synchronized (lock) {
            // Appending to the tail, while workers remove from the head, keeps submission order.
            runnables.addLast(runnable);
            //notify anyone waiting
            lock.notify();
        }
    }

    public void stop(boolean waitForCompletion) {

        synchronized (lock) {

            // set the stop flag
            if (runThreads != null) {

                for (int i = 0; i < maxThreadCount; i++) {

                    if (runThreads[i] != null) {
                        // The flag is set and notify is called once per live thread, so each
                        // worker waiting on lock can wake and see the flag.
                        stop = true;
                        lock.notify();
                    }
                }
            }
        }

        // Join all threads - outside synchronized block in order not to cause a deadlock.
        if (waitForCompletion && runThreads != null) {
            for (int i = 0; i < maxThreadCount; i++) {

                if (runThreads[i] != null) {

                    try {
                        runThreads[i].join();
                    } catch (InterruptedException e) {
                        // keep the caller's interrupt status, so it knows the wait was cut short
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        // reset the run threads array
        runThreads = null;
    }

    private void initializeRunThreads(final String name) {

        runThreads = new Thread[maxThreadCount];

        for (int i = 0; i < maxThreadCount; i++) {

            // A worker holds the lock only while picking a task; run executes unlocked, so several
            // workers can run tasks at the same time and schedule is not blocked.
            runThreads[i] = new Thread() {

                public void run() {
                    Runnable runnable;
                    if (Logger.isLoaggable(Logger.DEBUG))
                        Logger.debug(TAG, "Created " + name);

                    while (true) {
                        try {
                            //query the next thing to run in a synchronized block and wait until stop or there is more work to do
                            runnable = null;
                            synchronized (lock) {
                                // The stop flag is checked before the queue, so once it is set,
                                // any tasks still queued are never run; a task already running
                                // finishes first.
                                if (stop) {
                                    if (Logger.isLoaggable(Logger.DEBUG))
                                        Logger.debug(TAG, "Terminating " + name);
                                    break;
                                } else if (runnables.size() > 0) {
                                    runnable = (Runnable) runnables.removeFirst();
                                } else {
                                    //wait for stop or more work
                                    try {
                                        // wait releases the lock until schedule or stop notifies;
                                        // after waking, the loop checks stop and the queue again.
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        //Interrupted, will retest top of loop
                                    }
                                }
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                        } catch (Exception e) {
                            // Exceptions from a task are logged and the worker keeps looping, so
                            // one failing task does not end the thread; Errors are not caught
                            // here.
                            if (Logger.isLoaggable(Logger.ERROR))
                                Logger.error(TAG, "Exception in thread name: " + name, e);
                        }
                    }
                }
            };

            // Threads are named name.0, name.1 and so on, one for each slot.
            runThreads[i].setName(name + "." + i);

            runThreads[i].start();
        }
    }
}
