/*
 * Broadcast receiver that accepts any intent and does nothing with it.
 */
package de.zenrotec.dreamepg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteControlReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Intentionally does nothing.
  }

}
