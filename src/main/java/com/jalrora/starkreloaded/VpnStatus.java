/*
 * Acts as a process-wide static hub that holds the last VPN state, the byte totals and the debug
 * log lines. It fans out each update to registered listeners. The add methods ignore duplicates,
 * and most of them immediately replay current data to the new listener: state if any, byte totals,
 * or the whole debug log. Message listeners get no replay. Producers call updateState,
 * setByteCount, the updateByte methods, logDebug or sendMessage. These write the shared value
 * first and then notify every listener in registration order.
 */
package com.jalrora.starkreloaded;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class VpnStatus {
    private static Vector<VpnStateListener> mStateListeners = new Vector<>();
    private static Vector<VpnMessageListener> mMessageListeners = new Vector<>();

    public enum VpnState {
        CONNECTING, RECONNECTING, CONNECTION_ERROR, AUTHENTICATING, CONNECTED, DISCONNECTED, WAITING_NETWORK
    }

    public interface VpnStateListener {
        void onUpdateState(VpnState state);
    }

    public interface VpnMessageListener {
        void onMessageReceived(String message);
    }

    /**
     * Stays null until the first updateState call, which is why addVpnStateListener and
     * isConnected test for null.
     */
    static public VpnState mLastState = null;

    private static final Vector<ByteCountListener> mByteCountListeners;
    // [0] = bytes out, [1] = bytes in
    public static long[] mLastByteCount = {0L, 0L};

    private static Vector<DebugListener> mDebugListeners = new Vector<>();
    public static final List<String> mLastDebug = new ArrayList<>();

    static {
        mByteCountListeners = new Vector<>();
    }

    /**
     * Any state other than DISCONNECTED counts as connected, including CONNECTING, WAITING_NETWORK
     * or CONNECTION_ERROR.
     */
    public static boolean isConnected() {
        return mLastState != null && !mLastState.equals(VpnState.DISCONNECTED);
    }

    public interface ByteCountListener {
        void onByteCount(long outBytes, long inBytes);
    }

    public interface DebugListener {
        void onDebugReceived(String message);

        void onDebugRestore(List<String> message);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!VpnStatus.mByteCountListeners.contains(listener)) {
            VpnStatus.mByteCountListeners.add(listener);
            // The listener is brought up to date at once, for example receiving (100, 250) if
            // those are the current totals.
            listener.onByteCount(VpnStatus.mLastByteCount[0], VpnStatus.mLastByteCount[1]);
        }
    }

    public static void addDebugListener(DebugListener listener) {
        synchronized (mLastDebug) {
            if (!VpnStatus.mDebugListeners.contains(listener)) {
                VpnStatus.mDebugListeners.add(listener);
                // The listener receives the shared mLastDebug list itself, not a copy, and gets it
                // while the mLastDebug lock is held.
                listener.onDebugRestore(mLastDebug);
            }
        }
    }

    public static void addMessageListener(VpnMessageListener listener) {
        if (!VpnStatus.mMessageListeners.contains(listener)) {
            VpnStatus.mMessageListeners.add(listener);
        }
    }

    /**
     * A listener added before any state exists gets nothing until the next updateState call.
     */
    public static void addVpnStateListener(VpnStateListener listener) {
        if (!VpnStatus.mStateListeners.contains(listener)) {
            VpnStatus.mStateListeners.add(listener);
            if (VpnStatus.mLastState != null) {
                listener.onUpdateState(VpnStatus.mLastState);
            }
        }
    }

    public static void clearDebug() {
        synchronized (mLastDebug) {
            mLastDebug.clear();
        }
    }

    /**
     * Each line is stamped with the local time, so message "up" becomes "[09:05:07] up". Listeners
     * see the line before it is appended to the history that later listeners receive on
     * registration.
     */
    public static synchronized void logDebug(String message) {
        String line = String.format("[%s] %s", DateFormat.format("HH:mm:ss",
                new Date()).toString(), message);
        synchronized (mLastDebug) {
            for (DebugListener listener : VpnStatus.mDebugListeners) {
                listener.onDebugReceived(line);
            }
            mLastDebug.add(line);
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        VpnStatus.mByteCountListeners.remove(listener);
    }

    public static void removeDebugListener(DebugListener ls) {
        VpnStatus.mDebugListeners.remove(ls);
    }

    public static void removeMessageListener(VpnMessageListener ls) {
        VpnStatus.mMessageListeners.remove(ls);
    }

    public static void removeVpnStateListener(VpnStateListener ls) {
        VpnStatus.mStateListeners.remove(ls);
    }

    public static synchronized void sendMessage(String msg) {
        for (VpnMessageListener listener : VpnStatus.mMessageListeners) {
            listener.onMessageReceived(msg);
        }
    }

    /**
     * Replaces the totals outright rather than adding to them, so it suits a source that reports
     * cumulative counts.
     */
    public static synchronized void setByteCount(long outBytes, long inBytes) {
        VpnStatus.mLastByteCount[0] = outBytes;
        VpnStatus.mLastByteCount[1] = inBytes;
        // Holding the Vector's own monitor blocks the Vector's add and remove methods while the
        // listeners are iterated.
        synchronized (mByteCountListeners) {
            for (ByteCountListener listener : VpnStatus.mByteCountListeners) {
                listener.onByteCount(VpnStatus.mLastByteCount[0], VpnStatus.mLastByteCount[1]);
            }
        }
    }

    /**
     * Adds deltas to the running totals. From {100, 200}, updateByteRx(50) yields {100, 250}, and
     * every listener is called with (100, 250).
     */
    private static synchronized void updateByteCount(long outBytes, long inBytes) {
        VpnStatus.mLastByteCount[0] += outBytes;
        VpnStatus.mLastByteCount[1] += inBytes;
        synchronized (mByteCountListeners) {
            for (ByteCountListener listener : VpnStatus.mByteCountListeners) {
                listener.onByteCount(VpnStatus.mLastByteCount[0], VpnStatus.mLastByteCount[1]);
            }
        }
    }

    public static void updateByteRx(long inBytes) {
        updateByteCount(0L, inBytes);
    }

    public static void updateByteTx(long outBytes) {
        updateByteCount(outBytes, 0L);
    }

    /**
     * The state is stored before listeners run, so a listener that queries mLastState or
     * isConnected sees the new value.
     */
    public static synchronized void updateState(VpnState state) {
        VpnStatus.mLastState = state;
        for (VpnStateListener listener : VpnStatus.mStateListeners) {
            listener.onUpdateState(state);
        }
    }
}
