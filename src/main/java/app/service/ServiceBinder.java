/*
 * Binds a context to a service with one fixed set of flags, running connection callbacks on the
 * supplied executor and returning whether the bind was started.
 */
package app.service;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;

import support.BoundServiceConnection;

public abstract class ServiceBinder {
  public static boolean bindService(Context context, Intent intent, Executor executor, BoundServiceConnection serviceConnection) {
      return context.bindService(intent,
              Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_INCLUDE_CAPABILITIES,
              executor, serviceConnection);
  }
}
