/*
 * Tests VpnStatus's static byte counts, state, connected check and debug log. Because that state
 * outlives a single test, setUp resets the last state, the counts and the kept debug lines, and
 * every test removes the listener it adds.
 */
package com.jalrora.starkreloaded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {

    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        VpnStatus.mLastState = null;
        VpnStatus.setByteCount(0, 0);
        VpnStatus.clearDebug();
    }

    @Test
    public void byteCountsGoToANewListenerAtOnceAndAddUpOrAreOverwritten() {
        // Counts set before any listener exists are delivered to a listener as soon as it is
        // added: 100/200.
        VpnStatus.setByteCount(100, 200);
        VpnStatus.ByteCountListener listener = (out, in) -> received.add(out + "/" + in);
        VpnStatus.addByteCountListener(listener);
        // Trace: tx +50 gives 150/200, rx +7 gives 150/207, and setByteCount overwrites to 1/2.
        VpnStatus.updateByteTx(50);
        VpnStatus.updateByteRx(7);
        VpnStatus.setByteCount(1, 2);
        VpnStatus.removeByteCountListener(listener);
        // After removal this listener gets nothing, but the kept count still adds up: 1 + 5 = 6
        // out, 2 in.
        VpnStatus.updateByteTx(5);
        assertEquals(List.of("100/200", "150/200", "150/207", "1/2"), received);
        assertArrayEquals(new long[]{6, 2}, VpnStatus.mLastByteCount);
    }

    @Test
    public void aStateListenerIsToldOnlyOnceAStateExists() {
        VpnStatus.VpnStateListener listener = received::add;
        VpnStatus.addVpnStateListener(listener);
        // With no state yet, adding a listener delivers nothing.
        assertTrue(received.isEmpty());
        VpnStatus.updateState(VpnStatus.VpnState.CONNECTING);
        VpnStatus.removeVpnStateListener(listener);
        // Adding the listener again delivers the current state at once, so CONNECTING arrives
        // twice.
        VpnStatus.addVpnStateListener(listener);
        VpnStatus.removeVpnStateListener(listener);
        assertEquals(List.of(VpnStatus.VpnState.CONNECTING, VpnStatus.VpnState.CONNECTING), received);
    }

    @Test
    public void isConnectedForEveryStateButNoneAndDisconnected() {
        // With the state null after setUp, isConnected is false.
        assertFalse(VpnStatus.isConnected());
        VpnStatus.updateState(VpnStatus.VpnState.DISCONNECTED);
        assertFalse(VpnStatus.isConnected());
        VpnStatus.updateState(VpnStatus.VpnState.CONNECTION_ERROR);
        // Only none and DISCONNECTED count as not connected, so even CONNECTION_ERROR counts as
        // connected.
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void aDebugListenerGetsTheKeptLinesThenEachNewOne() {
        VpnStatus.logDebug("first");
        VpnStatus.DebugListener listener = new VpnStatus.DebugListener() {
            @Override
            public void onDebugReceived(String message) {
                received.add(message);
            }

            @Override
            public void onDebugRestore(List<String> messages) {
                received.addAll(messages);
            }
        };
        // On adding, the listener gets the kept line "first" through onDebugRestore; "second" then
        // arrives through onDebugReceived.
        VpnStatus.addDebugListener(listener);
        VpnStatus.logDebug("second");
        VpnStatus.removeDebugListener(listener);
        assertEquals(2, received.size());
        // Each kept line is prefixed with a [hh:mm:ss] timestamp and a space.
        assertTrue(received.get(0).toString().matches("\\[\\d\\d:\\d\\d:\\d\\d] first"));
        assertTrue(received.get(1).toString().endsWith("] second"));
    }
}
