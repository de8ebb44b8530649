/*
 * Wraps Set.of for one, three, five or seven elements. Set.of returns an unmodifiable set and
 * throws on a null or duplicate element.
 */
package store.vstrecha.pilot;

import java.util.Set;

public final class MainActivity$$ExternalSyntheticBackport0 {
    public static Set m(Object item) {
        return Set.of(item);
    }

    public static Set m(Object first, Object second, Object third) {
        return Set.of(first, second, third);
    }

    public static Set m(Object first, Object second, Object third, Object fourth, Object fifth) {
        return Set.of(first, second, third, fourth, fifth);
    }

    public static Set m(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        return Set.of(first, second, third, fourth, fifth, sixth, seventh);
    }
}
