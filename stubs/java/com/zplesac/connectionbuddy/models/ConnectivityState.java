/* Stand-in for ConnectionBuddy's connectivity state (ConnectionBuddy is not served by any
 * registry): connected has the value 1, which is what the app compares against. */
package com.zplesac.connectionbuddy.models;

public enum ConnectivityState {
    CONNECTED(1),
    DISCONNECTED(0);

    private final int value;

    ConnectivityState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
