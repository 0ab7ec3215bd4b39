package com.solrirel.etextbooks2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as the system would: each service the manifest declares
 * is created once per application, bindService hands out the binder of its onBind, and the intents
 * given to startService reach onStartCommand (deliverStarts, called after the looper idles).
 */
public final class ServiceHost {

    private static Application owner;
    private static final Map<String, ServiceController<? extends Service>> SERVICES =
            new HashMap<String, ServiceController<? extends Service>>();
    private static int lastStartId;

    private ServiceHost() {
    }

    /** Makes the manifest's services bindable; once per application (per test). */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner == app) {
            return;
        }
        owner = app;
        SERVICES.clear();
        lastStartId = 0;
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (info.services == null) {
            return;
        }
        for (ServiceInfo each : info.services) {
            Intent intent = new Intent().setClassName(app, each.name);
            IBinder binder = controller(each.name).get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** Hands every intent passed to startService so far to its service's onStartCommand. */
    public static void deliverStarts() {
        install();
        Intent intent;
        while ((intent = shadowOf(owner).getNextStartedService()) != null) {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++lastStartId);
        }
    }

    /** The running instance of a service, created on first use. */
    public static <T extends Service> T get(Class<T> type) {
        install();
        return type.cast(controller(type.getName()).get());
    }

    private static ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = SERVICES.get(className);
        if (controller == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(className).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller = Robolectric.buildService(type).create();
            SERVICES.put(className, controller);
        }
        return controller;
    }
}
