/*
 * Receives broadcasts and passes the ones that qualify to GeoOffersService. A boot-completed
 * broadcast is always forwarded. Any other intent is forwarded only if its goToClass extra names
 * GeoOffersService's class. A null intent, or a missing or too-short class name, is logged and
 * dropped before the result code is set.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.gps.GeoOffersService;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

 private static final String TAG = ":AlarmReceiver:";
 public static final String GO_TO_CLASS = "goToClass";

 @Override
 public void onReceive(final Context context, final Intent intent) {
  if (intent == null) {
   Utils.log_d(TAG, "Null Intent - Exiting", false);
   return;
  }
  Utils.log_d(TAG, "10-4 | " + intent, false);
  if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
  {
   GeoOffersService.enqueue(context, intent);
  }
  else
  {
   String toClass = intent.getStringExtra(GO_TO_CLASS);
   // A name shorter than five characters is treated the same as no name at all.
   if (toClass == null || toClass.length() < 5) {
    Utils.log_d(TAG, "No class found - Exiting", false);
    return;
   }

   if (GeoOffersService.class.getName().equals(toClass)) {
    GeoOffersService.enqueue(context, intent);
   }
  }

  setResultCode(Activity.RESULT_OK);

 }


}
