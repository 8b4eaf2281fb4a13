/*
 * Posts one event's JSON to the backend and hands the parsed reply back to a listener. addJob
 * reads the backend URL from the manifest once, wraps the sender in a Job keyed by the event id,
 * and schedules that Job; the Trigger later runs act, which does the blocking HTTP exchange. The
 * job field is written by addJob after construction and read when the reply is delivered, so act
 * relies on addJob having set it first.
 */
package com.ixdanix.spilsdk.sender;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.airk.trigger.Action;
import com.github.airk.trigger.Job;
import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an event to the SDK's backend as a Trigger job tagged with the event id. The backend's
 * address is the app's manifest meta-data com.ixdanix.spilsdk.BACKEND_URL. A failed send is run
 * again by the Trigger; the reply is built with ResponseEvent.Build and handed to the listener on
 * the main thread, unless the job was cancelled meanwhile.
 */
public class DataSenderJob implements Action {

    private static final String TAG = "SpilSDK";
    public static final String BACKEND_URL = "com.ixdanix.spilsdk.BACKEND_URL";

    /**
     * Resolved once when the job is scheduled, so a changed manifest value does not affect jobs
     * already queued.
     */
    private final String url;
    private final Event event;
    private final EventActionListener listener;
    /**
     * Not final because the Job is built with this sender as its action, so it can only be made
     * after the sender exists.
     */
    private Job job;

    private DataSenderJob(String url, Event event, EventActionListener listener) {
        this.url = url;
        this.event = event;
        this.listener = listener;
    }

    /**
     * @param listener receives the reply; with null the reply is dropped
     */
    public static void addJob(Trigger trigger, Event event, EventActionListener listener) {
        DataSenderJob sender = new DataSenderJob(getBackendUrl(trigger.getContext()), event, listener);
        sender.job = new Job(event.getEventId(), sender);
        trigger.schedule(sender.job);
    }

    private static String getBackendUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(BACKEND_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void act() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 10 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // UTF-8 bytes, matching the charset named in the Content-Type header.
            out.write(event.toJSONString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws for an HTTP error status, so that exception, like any other
            // here, leaves act and reaches the Trigger.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two 4096-byte chunks still decodes correctly.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            final String reply = body.toString("UTF-8");
            Log.i(TAG, "sent " + event.getName() + ", reply " + reply);
            if (listener != null) {
                // The listener runs on the main thread, not on the thread that ran act.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Cancellation is checked when the reply is delivered, so a job cancelled
                        // after the reply arrived still has its reply dropped. Build returns null
                        // for a reply that is not JSON or has no name, so the listener can receive
                        // null.
                        if (!job.isCancelled()) {
                            listener.onResponse(ResponseEvent.Build(reply));
                        }
                    }
                });
            }
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect();
        }
    }
}
