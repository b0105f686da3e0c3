/* Stand-in for ConnectionBuddy's ConnectivityEvent (ConnectionBuddy is not served by any
 * registry): the connectivity state after a change. */
package com.zplesac.connectionbuddy.models;

public class ConnectivityEvent {

    private final ConnectivityState state;

    public ConnectivityEvent(ConnectivityState state) {
        this.state = state;
    }

    public ConnectivityState getState() {
        return state;
    }
}
