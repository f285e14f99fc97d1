/*
 * Maps one fixed key, group and index triple to TunnelCore.
 */
package core;

/**
 * Hands out the core's classes by key; the service reaches the tunnel core only through it.
 */
public final class ClassResolver {

    private ClassResolver() {
    }

    public static Class<?> resolve(char key, int group, int index) {
        if (key == '\uc0c2' && group == 4 && index == 170) {
            return TunnelCore.class;
        }
        // Every other combination ends up here.
        throw new IllegalArgumentException("No class under this key");
    }
}
