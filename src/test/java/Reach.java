/*
 * Reads, writes and calls static members of the game's classes by name through reflection, and
 * turns any reflective failure into an AssertionError so the calling test fails with the cause
 * attached.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Test access to the game's private static members. */
final class Reach {
    /**
     * Looks only at fields declared on owner itself, not inherited ones; the null receiver works
     * because the field is static.
     */
    static Object get(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the static method of that name whose parameter count matches. */
    static Object call(Class<?> owner, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods()) {
                // With overloads of equal parameter count, the first in getDeclaredMethods order
                // wins, and that order is unspecified.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps so the failure shows the game's own exception rather than the reflective
            // wrapper.
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }
}
