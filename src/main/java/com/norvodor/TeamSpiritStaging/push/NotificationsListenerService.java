/*
 * GCM listener whose onMessageReceived ignores the sender and data, so incoming pushes do nothing
 * here.
 */
package com.norvodor.TeamSpiritStaging.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Handles messages from GCM
 */
public class NotificationsListenerService extends GcmListenerService 
{
  @Override
  public void onMessageReceived(String from, Bundle data) 
  {
  }
}
