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
  public static boolean bindService(Context context, Intent intent, Executor executorService, BoundServiceConnection serviceConnection) {
      // BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY | BIND_INCLUDE_CAPABILITIES
      return context.bindService(intent, 4225, executorService, serviceConnection);
  }
}
