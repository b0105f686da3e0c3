/* Stand-in for ConnectionBuddy's ConnectivityChangeListener (ConnectionBuddy is not served by
 * any registry): told of each change of network connectivity while registered. */
package com.zplesac.connectionbuddy.interfaces;

import com.zplesac.connectionbuddy.models.ConnectivityEvent;

public interface ConnectivityChangeListener {

    void onConnectionChange(ConnectivityEvent event);
}
