/*
 * Holds the qualified names of NeoForge mod-scanning classes and two accessor names of
 * ModAnnotation$EnumHolder as strings, so this module names them without linking against them.
 */
package com.nordetix.lightspeed.bootstrap.runtime.scan;

public final class ScanRuntimeTypes {
    public static final String SCAN_DATA = "net.neoforged.neoforgespi.language.ModFileScanData";
    public static final String CLASS_VISITOR = "net.neoforged.fml.loading.modscan.ModClassVisitor";
    public static final String ENUM_HOLDER = "net.neoforged.fml.loading.modscan.ModAnnotation$EnumHolder";
    public static final String ENUM_DESCRIPTOR_GETTER = "desc";
    public static final String ENUM_VALUE_GETTER = "value";

    private ScanRuntimeTypes() {}
}
