// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink;

public abstract class DSLinkHandler {
    public abstract boolean isRequester();

    public abstract boolean isResponder();

    public abstract void onResponderInitialized(DSLink link);

    public abstract void onResponderConnected(DSLink link);

    public abstract void onRequesterInitialized(DSLink link);

    public abstract void onRequesterConnected(DSLink link);
}
