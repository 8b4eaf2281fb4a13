package com.ixdanix.TopLeagueManager;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkExtension;

/**
 * ExtensionActivity can be used to create new platform extensions. All a developer should do
 * to create a new platform is extend ExtensionActivity and implement handleMessage, ensure that 
 * they capture all of the necessary data for the platform implementation, makes sure to pass the 
 * correct data into the context session.
 * The appropriate success and failure callbacks should be passed.
 */

public abstract class ExtensionActivity extends XWalkExtension {
	protected String LOG_TAG = "ExtensionActivity";
	/**
	 * Holds each incoming request by instance ID until its reply is posted; onRequestFinished and
	 * onRequestFailed remove the entry.
	 */
	protected HashMap<Integer, JSONObject> storedResponses;

	public ExtensionActivity(String extensionName, String api) {
		super(extensionName, api);

		storedResponses = new HashMap<Integer, JSONObject>();
	}

	// Activity lifecycle hooks for subclasses to override
	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	/**
	 * Default result for extensions that do not handle the back press.
	 */
	public boolean onBackPressed() {
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onRequestFinished(int instanceId, Object response) {
		this.onRequestFinished(instanceId, response, null);
	}
	
	/**
	 * Builds the same envelope as onRequestFinished but only returns it: nothing is posted and no
	 * stored request is removed. On a JSON error it returns "" and posts a failure for the
	 * instance.
	 */
	public String buildFormatedJsonResponse(
			int instanceId, Object response, 
			HashMap<String,Object> additionalItems, 
			String status, String platform, String errorCode){
		String strJSON = "";
		
		try {
			JSONObject msgJSON = new JSONObject();
			msgJSON.put("status", status);
			msgJSON.put("platform", platform);
			msgJSON.put("errorCode", errorCode);

			msgJSON.put("data", response);

			if (additionalItems != null) {
				for (String key : additionalItems.keySet()) {
					msgJSON.put(key, additionalItems.get(key));
				}
			}

			strJSON = msgJSON.toString();
			
		} catch (JSONException ex) {
			Log.e(LOG_TAG, ex.toString());
			this.onRequestFailed(instanceId, ExtensionError.REQUEST_FINISHED_ERROR, ex.toString());
		}
		
		return strJSON;
	}

	public void onRequestFinished(int instanceId, Object response, HashMap<String,Object> additionalItems) {
		try {
			// Format the message that same across platforms
			JSONObject msgJSON = new JSONObject();
			msgJSON.put("status", "success");
			msgJSON.put("platform", "google");
			msgJSON.put("errorCode", "0");

			msgJSON.put("data", response);

			if (additionalItems != null) {
				// Additional items are written after the standard fields, so a key such as
				// "status" overrides them.
				for (String key : additionalItems.keySet()) {
					msgJSON.put(key, additionalItems.get(key));
				}
			}

			// Get the original JSONObject
			JSONObject originalJSON = this.storedResponses.get(instanceId);

			// The original request is echoed back with a "msg" field holding the envelope as a
			// JSON string, e.g.
			// {"status":"success","platform":"google","errorCode":"0","data":""}.
			if (originalJSON != null) {
				originalJSON.put("msg", msgJSON.toString());
				this.storedResponses.remove(instanceId);
				this.postMessage(instanceId, originalJSON.toString());
			} else {
				// Without a stored request a success cannot be posted, so it becomes an error
				// reply instead.
				this.onRequestFailed(instanceId, ExtensionError.REQUEST_FINISHED_ERROR, "Could not find stored response for instance "+instanceId);
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, ex.toString());
			this.onRequestFailed(instanceId, ExtensionError.REQUEST_FINISHED_ERROR, ex.toString());
		}
	}

	public void onRequestFailed(int instanceId, ExtensionError error, String additionalErrorMessage) {
		try {
			// Format the message that same across platforms
			JSONObject failureJSON = new JSONObject();
			failureJSON.put("status", "error");
			failureJSON.put("platform", "google");
			failureJSON.put("errorCode", error.getCode());

			String errorMessage = error.getMessage();
			if (additionalErrorMessage != null)
				errorMessage = errorMessage + " - " + additionalErrorMessage;

			failureJSON.put("data", errorMessage);

			// Get the original JSONObject
			JSONObject originalJSON = this.storedResponses.get(instanceId);

			// Failures are posted even without a stored request, wrapped in a fresh object that
			// holds only "msg".
			if (originalJSON == null)
				originalJSON = new JSONObject();

			// Add the failure JSON back to the original JSON
			originalJSON.put("msg", failureJSON.toString());

			// Removing the entry marks the request as answered; onMessage and onSyncMessage check
			// the map for that.
			this.storedResponses.remove(instanceId);
			this.postMessage(instanceId, originalJSON.toString());
		} catch (JSONException ex) {
			// If even the failure cannot be built, the request stays unanswered.
			Log.e(LOG_TAG, ex.toString());
		}
	}

	public void onRequestFailed(int instanceId, ExtensionError error) {
		this.onRequestFailed(instanceId, error, null);
	}

	// This should be implemented by the subclass
	// If null is returned, the result must be sent through the request callbacks
	public abstract String handleMessage(int instanceID, JSONObject msg);

	@Override
	public void onMessage(int instanceID, String message) {
		try {
			String out = handleMessage(instanceID, new JSONObject(message));
			// A returned string is posted only when no request is still stored; a stored entry
			// means the reply comes later through the callbacks.
			if (out != null && !this.storedResponses.containsKey(instanceID)){
				postMessage(instanceID, out);
			}
		} catch (JSONException ex) {
			// Unparseable input stores nothing, so the failure reply carries only "msg".
			onRequestFailed(instanceID, ExtensionError.ILLEGAL_JSON);
		}
	}

	@Override
	public String onSyncMessage(int instanceID, String message) {
		String response = "";
		
		try {
			response = handleMessage(instanceID, new JSONObject(message));
			// A sync caller cannot wait for callbacks, so a request that is still stored gets this
			// message instead of a result.
			if(this.storedResponses.containsKey(instanceID))
				response = "This method can only be called asynchronously";
		} catch (JSONException ex) {
			response = "Invalid json";
		}
		
		return response;
	}
}
