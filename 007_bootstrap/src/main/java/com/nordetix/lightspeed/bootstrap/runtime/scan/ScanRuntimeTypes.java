/*
 * Holds the fully qualified names of the mod-loader scan classes and the method names used to read
 * enum annotation values, so other code can refer to them without linking against those types.
 */
package com.nordetix.lightspeed.bootstrap.runtime.scan;

public final class ScanRuntimeTypes {
    public static final String SCAN_DATA = "net.minecraftforge.forgespi.language.ModFileScanData";
    public static final String CLASS_VISITOR = "net.minecraftforge.fml.loading.moddiscovery.ModClassVisitor";
    public static final String ENUM_HOLDER = "net.minecraftforge.fml.loading.moddiscovery.ModAnnotation$EnumHolder";
    public static final String ENUM_DESCRIPTOR_GETTER = "getDesc";
    public static final String ENUM_VALUE_GETTER = "getValue";
    private ScanRuntimeTypes() {}
}
