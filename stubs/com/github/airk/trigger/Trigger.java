/*
 * Stand-in for the Trigger job library: runs each scheduled job's action on a background thread
 * once the device has a network, and again later while the action fails, until it succeeds or is
 * cancelled by its tag.
 */
package com.github.airk.trigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Trigger {
    private static Trigger instance;
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "trigger");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final Map<String, Job> jobs = new HashMap<String, Job>();

    private Trigger(Context context) {
        this.context = context;
    }

    /** The scheduler of the application that the context belongs to. */
    public static synchronized Trigger getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Trigger(app);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** Runs the job in the background, now or as soon as the device has a network. */
    public void schedule(Job job) {
        synchronized (jobs) {
            jobs.put(job.getTag(), job);
        }
        run(job, 0);
    }

    /** Drops the job under this tag, if it has not finished. */
    public void cancel(String tag) {
        synchronized (jobs) {
            Job job = jobs.remove(tag);
            if (job != null) {
                job.cancel();
            }
        }
    }

    private void run(final Job job, long delay) {
        executor.schedule(new Runnable() {
            public void run() {
                if (job.isCancelled()) {
                    return;
                }
                if (!hasNetwork()) {
                    Trigger.this.run(job, 1000);
                    return;
                }
                try {
                    job.getAction().act();
                    synchronized (jobs) {
                        if (jobs.get(job.getTag()) == job) {
                            jobs.remove(job.getTag());
                        }
                    }
                } catch (Exception e) {
                    Trigger.this.run(job, job.nextRetryDelay());
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
