/*
 * Its one method must run before anything touches the Application, because fetching the
 * Application is what makes it start and bind the service. The binder registered first is what the
 * Application's bind receives, and the service is then driven through create and onStartCommand
 * using the start intent the Application queued.
 */
package com.lorravan.smartdiaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import com.lorravan.smartdiaper.bt.bleService;
import java.lang.reflect.Method;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Does for the app what Android does and Robolectric leaves out: the install-time permissions are
 * granted, and the bleService that the Application starts and binds is created, started and bound.
 * Classes that use it run with {@code @LazyApplication(LazyLoad.ON)}, so that the binder is in
 * place before the Application is created by the host.
 */
public final class Phone {

  public static bleService bootApp() throws Exception {
    bleService service = new bleService();
    // This ShadowInstrumentation method is not public, so it is reached by reflection; if
    // Robolectric renames it, this fails with NoSuchMethodException.
    Method bind = ShadowInstrumentation.class.getDeclaredMethod(
        "setComponentNameAndServiceForBindService", ComponentName.class, IBinder.class);
    bind.setAccessible(true);
    // The component name must match the one the app binds to, or the bind gets no binder.
    bind.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
        new ComponentName(BuildConfig.APPLICATION_ID, bleService.class.getName()), service.onBind(null));
    // With lazy loading, this call is what creates the Application, after the binder above is
    // registered.
    Application app = RuntimeEnvironment.getApplication();
    // The manifest's install-time permissions, which Android grants when the app is installed.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE);
    // Takes the start intent the Application queued; it is consumed, so a later
    // getNextStartedService will not return it.
    Intent started = shadowOf(app).getNextStartedService();
    // Flags 0 and start id 1, as for a first start.
    ServiceController.of(service, started).create().startCommand(0, 1);
    // Runs work that onCreate and onStartCommand posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }
}
