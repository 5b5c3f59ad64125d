package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push service's base class (Firebase Cloud Messaging is not served here and its
 * service is not rebuilt). The real library calls onNewToken and onMessageReceived from its own
 * service; here a run or a test calls them on the service that Robolectric builds.
 */
public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Null; the library returns a binder.
    return null;
  }
}
