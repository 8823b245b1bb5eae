/*
 * Stand-in for the device's bookkeeping of broadcast receivers: a device keeps each registration
 * with the context it was made on, and unregisterReceiver on a context drops that context's
 * registrations of the receiver only (IllegalArgumentException when it has none there). Robolectric
 * drops the receiver's registrations on every context at the first unregister. This shadow of
 * ContextImpl drops the calling context's only. The start and the tests that need it register it
 * (@Config(shadows = ReceiverPerContextStandIn.class)); an activity has a context of its own, as
 * on a device, with robolectric.createActivityContexts=true.
 */
package androidcontext;

import android.content.BroadcastReceiver;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ReceiverPerContextStandIn extends ShadowContextImpl {

    @RealObject
    private Context self;

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        ShadowInstrumentation host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowApplication.Wrapper> all = ReflectionHelpers.getField(host, "registeredReceivers");
        synchronized (all) {
            if (all.removeIf(w -> w.broadcastReceiver == receiver && w.context == self)) return;
        }
        throw new IllegalArgumentException("Receiver not registered: " + receiver);
    }
}
