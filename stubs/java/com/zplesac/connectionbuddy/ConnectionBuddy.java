/* Stand-in for ConnectionBuddy (com.zplesac.connectionbuddy, not served by any registry):
 * answers whether there is a network connection from Android's ConnectivityManager, and
 * tells registered listeners (on the main thread) when connectivity changes, from a
 * CONNECTIVITY_ACTION receiver. No init is needed: the context is taken from the first
 * object registered, or the application's when asked before any registration. */
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionBuddy {

    private static ConnectionBuddy instance;

    private final Map<Object, ConnectivityChangeListener> listeners = new LinkedHashMap<>();
    private Context context;
    private boolean receiving;
    private boolean connected;

    public static synchronized ConnectionBuddy getInstance() {
        if (instance == null) {
            instance = new ConnectionBuddy();
        }
        return instance;
    }

    public boolean hasNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** object is the Activity or support Fragment that the listener belongs to. */
    public synchronized void registerForConnectivityEvents(Object object, ConnectivityChangeListener listener) {
        if (context == null) {
            Context own = object instanceof Context ? (Context) object : ((Fragment) object).getActivity();
            context = own.getApplicationContext();
        }
        if (!receiving) {
            receiving = true;
            connected = hasNetworkConnection();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    changed(hasNetworkConnection());
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        listeners.put(object, listener);
    }

    public synchronized void unregisterFromConnectivityEvents(Object object) {
        listeners.remove(object);
    }

    private void changed(boolean now) {
        List<ConnectivityChangeListener> told;
        synchronized (this) {
            // The receiver also gets the current state when registered (a sticky broadcast);
            // only a real change is passed on.
            if (now == connected) {
                return;
            }
            connected = now;
            told = new ArrayList<>(listeners.values());
        }
        ConnectivityEvent event = new ConnectivityEvent(now ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED);
        for (ConnectivityChangeListener listener : told) {
            listener.onConnectionChange(event);
        }
    }

    private synchronized Context context() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("no application context yet", e);
            }
        }
        return context;
    }
}
