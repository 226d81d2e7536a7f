/*
 * Background job, queued on token refresh. It initializes the subscriber list and registers the
 * enabled subscribers again. Afterwards it always sends a local "registrationComplete" broadcast,
 * whether or not registration succeeded.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FcmRegistrationIntentService extends JobIntentService {
 private static final String TAG = ":FcmRegIntent:";
 private static final int JOB_ID = 112713;
 private boolean _theRealMccoy;

 public FcmRegistrationIntentService() {
 }

 private FcmRegistrationIntentService(boolean secret) {
  super();

  _theRealMccoy = true;
 }

 public boolean isTheRealMccoy() {
  return _theRealMccoy;
 }

 // Convenience method for enqueuing work in to this service.
 static void enqueue(Context context, Intent work) {
  // The fixed JOB_ID means every enqueue goes to the same job queue.
  enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, work);
 }

 @Override
 protected void onHandleWork(Intent intent) {
  try {
   // Locking on the shared TAG constant keeps two jobs in this process from initializing and
   // registering at the same time.
   synchronized (TAG) {
    Fcm.initialize();
    Fcm.updateRegistration();

   }
  } catch (Exception e) {
   // no-op
  }

  // Notify UI that registration is complete.
  Intent broadcastIntent = new Intent("registrationComplete");
  LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
 }
}
