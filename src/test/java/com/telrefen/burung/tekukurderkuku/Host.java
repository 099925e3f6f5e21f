/*
 * Gives each Robolectric test a fresh local broadcast bus, a list that records matching
 * broadcasts, and services whose binders the shadow application hands back on bind. Call reset
 * before collect, because collect registers on whatever LocalBroadcastManager instance exists at
 * that moment. Call bindServices or bind before the activity is built, so that the binds it makes
 * find the registered binders.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for tests what Android does for the app's services and Robolectric does not: creates a
 * service and hands its binder to whoever binds it.
 */
final class Host {

    private Host() {
    }

    /**
     * Starts a test with a new LocalBroadcastManager, so no receiver of an earlier test's screen
     * or service hears this test's broadcasts (the host keeps static state between tests).
     */
    static void reset() throws ReflectiveOperationException {
        // Clearing the private static singleton makes the next getInstance build a new manager
        // with no receivers. The field is found by name, so a support library that renames it
        // makes this throw NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Gathers the local broadcasts that match filter, in the order they arrive.
     */
    static List<Intent> collect(IntentFilter filter) {
        // The list stays live: the anonymous receiver appends each broadcast as it is delivered.
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so callers
        // idle the main looper before reading the list.
        final List<Intent> broadcasts = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Launches the playlist screen with its playback and cache services bound.
     */
    static Audio211870 launch() {
        // setup takes the activity through create, start and resume, so any bind made in those
        // steps needs its binder registered beforehand.
        bindServices();
        return Robolectric.buildActivity(Audio211870.class).setup().get();
    }

    /**
     * Makes the screen's playback and cache services answer its binds.
     */
    static void bindServices() {
        bind(AudioService.class, "com.telrefen.burung.tekukurderkuku.audio.action.START");
        bind(AudioCacheService.class, "com.telrefen.burung.tekukurderkuku.AudioCache.action.START");
    }

    /**
     * The service answers binds made with an intent of this action.
     */
    static <S extends Service> S bind(Class<S> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow keys its answer by this intent, so only a bind with a matching intent (same
        // action and component) receives this service's binder.
        Intent intent = new Intent(action, null, app, serviceClass);
        // create runs onCreate before onBind is called below, the same order Android uses.
        S service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }
}
