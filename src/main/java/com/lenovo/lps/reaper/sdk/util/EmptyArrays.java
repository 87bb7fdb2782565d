/*
 * A shared zero-length String array; because it has no elements, one instance can serve every
 * caller.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class EmptyArrays {

    public static final String[] EMPTY = new String[0];
}
