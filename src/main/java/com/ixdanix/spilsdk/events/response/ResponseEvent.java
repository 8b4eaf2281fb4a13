package com.ixdanix.spilsdk.events.response;

import com.ixdanix.spilsdk.events.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A response of the SDK's backend: {"name", "type", "action", "ts" (ms), "data"}. The type tells
 * what the SDK does with it (see Build).
 */
public class ResponseEvent {

    private String name;
    private String type;
    private String action;
    private long ts = System.currentTimeMillis();
    private JSONObject data = new JSONObject();

    public ResponseEvent() {
    }

    /**
     * Builds the response held in a JSON text: an OverlayResponseEvent for type "overlay", an
     * AdvertisementResponseEvent for "advertisement", a ConfigResponseEvent for "config" and a
     * plain ResponseEvent for any other type.
     * @return the response, or null when the text is not JSON or has no name
     */
    public static ResponseEvent Build(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has("name")) {
                return null;
            }
            String type = jsonObject.optString("type");
            ResponseEvent responseEvent;
            if (type.equals("overlay")) {
                responseEvent = new OverlayResponseEvent();
            } else if (type.equals("advertisement")) {
                responseEvent = new AdvertisementResponseEvent();
            } else if (type.equals("config")) {
                responseEvent = new ConfigResponseEvent();
            } else {
                responseEvent = new ResponseEvent();
            }
            responseEvent.setName(jsonObject.getString("name"));
            responseEvent.setType(type);
            responseEvent.setAction(jsonObject.optString("action"));
            responseEvent.setTs(jsonObject.optLong("ts", responseEvent.getTs()));
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                responseEvent.data = data;
            }
            return responseEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * An event with the response's name and data, to report the response back to the backend.
     */
    public static Event toEvent(ResponseEvent responseEvent) {
        Event event = new Event();
        event.setName(responseEvent.getName());
        Iterator<String> keys = responseEvent.getData().keys();
        while (keys.hasNext()) {
            String key = keys.next();
            event.addData(key, responseEvent.getData().opt(key));
        }
        return event;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public JSONObject getData() {
        return data;
    }

    public void addData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            json.put("action", action);
            json.put("ts", ts);
            json.put("data", data);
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
