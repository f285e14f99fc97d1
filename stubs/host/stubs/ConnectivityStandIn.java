// Stand-in for the host's hidden ConnectivityManager.getActiveLinkProperties(), which Robolectric
// does not shadow (it returns null there): the link properties that the run set for the active
// network. Everything else is Robolectric's ShadowConnectivityManager. Set as a shadow in
// src/test/resources/robolectric.properties.
package stubs;

import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ConnectivityStandIn extends ShadowConnectivityManager {
    @Implementation
    protected LinkProperties getActiveLinkProperties() {
        // Returns only what the run stored for that network; nothing is queried.
        return getLinkProperties(getActiveNetwork());
    }
}
