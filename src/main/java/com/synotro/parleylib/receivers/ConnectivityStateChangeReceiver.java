/*
 * Turns each received connectivity broadcast into a notification to every observer of one shared,
 * lazily created observable. onReceive ignores the intent contents, so observers only learn that
 * something changed and get no argument describing the new state.
 */
package com.synotro.parleylib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * ConnectivityStateChangeReceiver receives connectivity broadcasts and notifies its observers.
 */
public class ConnectivityStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        getObservable().connectivityStateChanged();
    }

    public static ConnectivityStateObservable getObservable() {
        return ConnectivityStateObservable.getInstance();
    }

    public static class ConnectivityStateObservable extends Observable {

        /**
         * Created on the first getInstance call and then kept in this static field, so all callers
         * share it.
         */
        private static ConnectivityStateObservable instance;

        public void connectivityStateChanged() {
            // setChanged must come first, because Observable.notifyObservers does nothing while
            // the changed flag is unset.
            setChanged();
            notifyObservers();
        }

        public static ConnectivityStateObservable getInstance() {
            if (instance == null) {
                instance = new ConnectivityStateObservable();
            }
            return instance;
        }
    }
}
