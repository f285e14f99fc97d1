// Stand-in for HiddenApiBypass under Robolectric: the real class reflects on ART internals and
// throws there. Set as a shadow in src/test/resources/robolectric.properties; the app keeps the real
// library.
package stubs;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class HiddenApiBypassStandIn {
    @Implementation
    protected static void __staticInitializer__() {}

    /**
     * Always true; unlike the real library, nothing gets exempted.
     */
    @Implementation
    protected static boolean addHiddenApiExemptions(String... signaturePrefixes) { return true; }
}
