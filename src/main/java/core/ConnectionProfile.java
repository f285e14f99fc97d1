package core;

/**
 * What the tunnel core connects with; the app's Config is the profile.
 */
public interface ConnectionProfile {
}
