package com.telrefen.burung.tekukurderkuku;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
