/*
 * Holds the mod's own identifier and the identifiers of other mods checked for at startup.
 */
package com.nordetix.lightspeed;

public class ModConstants {

    public static final String MOD_ID = "lightspeed";

    public static final String JSON_THINGS_ID = "jsonthings";
    public static final String SOPHISTICATED_STORAGE_ID = "sophisticatedstorage";
    public static final String MULTIBLOCKED_ID = "multiblocked";

}
