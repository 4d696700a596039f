/*
 * Lookup tables, indexed by character code below 128, that mark which ASCII characters a namespace
 * and a path may contain.
 */
package com.nordetix.lightspeed.startup.compat;

public final class ResourceLocationLookupSupport {
    public static final boolean[] PATH_CHARS = new boolean[128];
    public static final boolean[] NAMESPACE_CHARS = new boolean[128];

    static {
        NAMESPACE_CHARS['_'] = true;
        NAMESPACE_CHARS['-'] = true;
        NAMESPACE_CHARS['.'] = true;
        for (int i = 'a'; i <= 'z'; i++) {
            NAMESPACE_CHARS[i] = true;
        }
        for (int i = '0'; i <= '9'; i++) {
            NAMESPACE_CHARS[i] = true;
        }
        // The path table copies the namespace table and then also allows '/'.
        System.arraycopy(NAMESPACE_CHARS, 0, PATH_CHARS, 0, 128);
        PATH_CHARS['/'] = true;
    }

    private ResourceLocationLookupSupport() {
    }
}
