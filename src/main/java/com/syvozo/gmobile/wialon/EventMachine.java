/*
 * Delivers app-wide notifications, each an int event code plus a payload, to every registered
 * listener on the Android main thread. There is one shared instance. Listeners register with
 * addListener and leave with removeListener or clearListeners. fireEvent either calls them
 * directly or posts the call to the main looper. The listener list is a plain ArrayList with no
 * locking, so it is meant to be touched from the main thread.
 */
package com.syvozo.gmobile.wialon;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class EventMachine {

    public static final int RESOURCES_UPDATED = 0;
    public static final int UNITS_UPDATED = 1;
    public static final int LAYERS_UPDATED = 2;
    public static final int UNITS_ADDRESS_UPDATED = 3;
    public static final int UNITS_IMAGE_UPDATED = 4;
    public static final int REPORT_EXECUTED = 5;
    public static final int UNIT_UPDATED = 6;
    public static final int UNITS_LIST_UPDATED = 7;
    public static final int TRACK_CREATED = 8;
    public static final int INVALID_SESSION = 9;
    public static final int GOT_GEOFENCE_DATA = 10;

    /**
     * Source-only marker for int parameters that carry one of the constants above; it is dropped
     * at compile time, so nothing checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WialonApiEvent {}

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EventMachine ourInstance = new EventMachine();

    public static EventMachine getInstance() {
        return ourInstance;
    }

    public interface EventListener{
        void onEvent(@WialonApiEvent int event, Object data);
    }

    private List<EventListener> listeners;

    private EventMachine() {
        listeners = new ArrayList<>();
    }

    public void addListener(EventListener listener){
        listeners.add(listener);
    }

    public void removeListener(EventListener listener){
        listeners.remove(listener);
    }

   /**
    * On the main thread the listeners run before fireEvent returns; from any other thread they run
    * later, after fireEvent has returned, so callers must not rely on listeners having seen the
    * event.
    */
   public void fireEvent(final @WialonApiEvent int event, final Object object){
       if(Looper.getMainLooper() == Looper.myLooper()){
           notifyListeners(event, object);
       } else {
           new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                   notifyListeners(event, object);
               }
           });
       }
   }

    /**
     * Calls go in registration order, and a listener added twice is called twice, because
     * ArrayList.add keeps duplicates and remove drops only the first copy.
     */
    private void notifyListeners(@WialonApiEvent int event, Object object) {
        for (EventListener listener: listeners) {
            listener.onEvent(event, object);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
