/*
 * Two nulls are equal; otherwise a non-null a decides through its equals.
 */
package unnamed;

/**
 * Null-safe equality.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
