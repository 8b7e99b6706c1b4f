/*
 * Builds one instance of each service the screens use and registers their binders for the intents
 * the screens bind with. Started intents wait in the shadow application until pump() hands them,
 * one at a time, to their service, idling the main looper between them. Tests call pump after each
 * action, so results posted to the main thread and the intents those results start are handled
 * before the assertions run.
 */
package com.cyvario.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

//Runs the app's services for the screens under Robolectric as Android would: a screen's bind reaches the one
//AudioService or AudioCacheService, and every intent the code starts is handled by its service, in order.
class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audio;
  final AudioCacheService cache;
  /**
   * Keyed by class name, so the component named in a started intent finds the same instance the
   * screens are bound to.
   */
  private final Map<String, Service> services = new HashMap<>();

  AppHost() {
    //A task's doInBackground runs at execute(); its result waits for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Runs before the services are created, so anything registered from here on goes to a fresh
    // LocalBroadcastManager.
    close();
    AudioCacheService.putCache("audio_cache.dat", null);
    audio = service(AudioService.class.getName());
    cache = service(AudioCacheService.class.getName());
    //The screens bind with no action, START or PLAY.
    for (String action : new String[] {null, "com.cyvario.acc.audio.action.START", "com.cyvario.acc.audio.action.PLAY"}) {
      for (Service s : new Service[] {audio, cache}) {
        // Three actions times two services register six intents, each resolved to the binder that
        // service's onBind returns for it.
        Intent intent = new Intent(action, null, app, s.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
      }
    }
  }

  //Each test has a new Application, but LocalBroadcastManager keeps its first instance, and with it the receivers
  //of the screens and services a test leaves running: the next test gets a new one.
  void close() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  @SuppressWarnings("unchecked")
  private <S extends Service> S service(String name) {
    if (!services.containsKey(name)) {
      try {
        // Built once per class; create() runs the service's onCreate.
        services.put(name, Robolectric.buildService((Class<S>) Class.forName(name)).create().get());
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    return (S) services.get(name);
  }

  //Delivers what is due on the main thread, then each started intent to its service, until nothing is left. An
  //IntentService's job runs here as on its worker thread; a cancel goes to onStartCommand, which takes it at once.
  void pump() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      Service s = service(i.getComponent().getClassName());
      if (s instanceof IntentService && (i.getAction() == null || !i.getAction().endsWith(".CANCEL"))) {
        try {
          // getDeclaredMethod looks only at the service's own class, so that class must declare
          // onHandleIntent itself; otherwise the test stops with an AssertionError.
          Method job = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
          job.setAccessible(true);
          job.invoke(s, i);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      } else {
        // Every other start goes through onStartCommand with flags 0 and start id 1.
        s.onStartCommand(i, 0, 1);
      }
    }
  }
}
