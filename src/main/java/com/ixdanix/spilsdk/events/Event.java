package com.ixdanix.spilsdk.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * An event sent to the SDK's backend: a name, data (the values the SDK stamps on every event and
 * the event's own values), custom data given by the game, and the queued flag of an event that is
 * sent again after it got no response in time. The event id tags its sending job.
 */
public class Event {

    private String name;
    private JSONObject data = new JSONObject();
    private JSONObject customData = new JSONObject();
    private boolean queued = false;
    private final String eventId = UUID.randomUUID().toString();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData() {
        return data;
    }

    public void addCustomData(String key, Object value) {
        try {
            customData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public String getEventId() {
        return eventId;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    /**
     * The event as the backend receives it: {"name", "data", "customData", "queued"}.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("data", data);
            json.put("customData", customData);
            json.put("queued", queued);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
