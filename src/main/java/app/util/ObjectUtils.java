/*
 * Null-safe equality: the same reference or both null gives true, otherwise first.equals(second);
 * a null first with a non-null second gives false.
 */
package app.util;

public abstract class ObjectUtils {
    public static boolean areEqual(Object first, Object second) {
        if (first != second) {
            return first != null && first.equals(second);
        }
        return true;
    }
}
