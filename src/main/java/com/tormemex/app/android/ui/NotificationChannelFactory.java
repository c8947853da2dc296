/*
 * Wraps the NotificationChannel constructor in a static, non-instantiable helper, passing id, name
 * and importance through unchanged.
 */
package com.tormemex.app.android.ui;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    private NotificationChannelFactory() {}
  public static NotificationChannel create(String id, CharSequence name, int importance){
    return new NotificationChannel(id,name,importance);
  }
}
