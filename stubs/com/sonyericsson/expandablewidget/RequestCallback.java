/* Stand-in for the home-screen host's API: the answer to a request made to the host. */
package com.sonyericsson.expandablewidget;

public interface RequestCallback {
    void onCallback(Object result);
}
