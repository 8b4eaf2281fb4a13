/*
 * Catalogue of the error codes and messages that the extension code reports, grouped by area: Play
 * Services and request handling, In-App Billing setup, purchases, inventory queries, queued
 * requests, consumption, input checks and Facebook login. Each constant pairs a numeric code with
 * a readable message, which getCode and getMessage read back.
 */
package com.ixdanix.TopLeagueManager;

public enum ExtensionError {
	
	// Google Play Services Errors, Unspecified (Initial) error codes
	PLAY_SERVICES_IO_ERROR(1, "Google Play Services IO Error."),
	PLAY_SERVICES_NOT_AVAILABLE(2, "Google Play Services not available."),
	UUID_GENERAL_ERROR(3, "Could not obtain uuid."),
	REQUEST_FINISHED_ERROR(10, "General error on request finished."),
	XWALK_EVENT_JSON_ERROR(21, "XWalk event, error parsing json."),
	
	SPIL_EVENT_JSON_ERROR(31, "Spil event, error parsing json."),
	ERROR_RESUMING_FROM_AD(41, "Error resuming from ad."),
	
	// In App Billing Error codes
	IAB_NOT_AVAILABLE(50, "In-App Billing object not available."),
	IAB_SETUP_FAILURE(51, "Could not initialize In-App Billing."),
	IAB_JSON_ERROR(52, "In-App Billing initialization error parsing json."),
	IAB_ILLEGAL_STATE(53, "In-App Billing initialization error illegal state (already initialzed?)."),
	
	// Purchasing product
	PURCHASE_ERROR(60, "In-App Purchase error."),
	PURCHASE_ERROR_ITEM_TYPE(61, "In-App Purchase error, wrong item type."),
	PURCHASE_ERROR_NON_CONSUMABLE(62, "In-App Purchase error for non consumable item."),
	PURCHASE_ERROR_STATE(63, "In-App Purchase error item state."),
	PURCHASE_JSON_ERROR(64, "In-App Billing initialization error parsing json."),
	PURCHASE_ILLEGAL_STATE(65, "In-App Billing initialization error illegal state (already initialzed?)."),
	
	// Query products
	QUERY_PRODUCTS_INVENTORY_ERROR(71, "In-App Billing query inventory error."),
	QUERY_PRODUCTS_ILLEGAL_STATE(71, "In-App Billing query inventory illegal state."),
	
	// Queue request
	QUEUE_REQUEST_ERROR(80, "In-App Billing queue request error."),
	
	// Consume async error
	CONSUME_ASYNC_ERROR(91, "In-App Billing consume async error."),
	CONSUME_ASYNC_ERROR_WRONG_STATE(92, "In-App Billing consume async error, wrong state."),
	CONSUME_ASYNC_JSON_ERROR(93, "In-App Billing consume async json error."),
	CONSUME_ASYNC_ILLEGAL_STATE(94, "In-App Billing consume async illegal state."),

	ILLEGAL_JSON(100, "No valid input JSON"),
	
	FACEBOOK_LOGIN_ERROR(141, "Facebook login error."),
	FACEBOOK_ACESS_TOKEN_ERROR(142, "Facebook login error."),

	/**
	 * Declaration order is not numeric order, so a constant's ordinal() does not follow its code;
	 * use getCode wherever the number is sent or stored.
	 */
	ILLEGAL_METHOD(110, "Unknown method provided");
	
	/**
	 * Both fields are fixed per constant at declaration and never change, so the getters return
	 * the same values for the life of the process.
	 */
	private final int errorCode;
	private final String message;
	ExtensionError(int code, String message) {
		this.errorCode = code;
		this.message = message;
	}
	
	public String getMessage() { 
		return this.message; 
	}
	
	public int getCode() { 
		return this.errorCode; 
	}

}
