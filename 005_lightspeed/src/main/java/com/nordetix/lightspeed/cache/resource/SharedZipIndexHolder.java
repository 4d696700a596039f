/*
 * Exposes two ZipResourceIndex accessors, one given a ZipFile and one taking no arguments.
 */
package com.nordetix.lightspeed.cache.resource;

import java.util.zip.ZipFile;

public interface SharedZipIndexHolder {
    ZipResourceIndex lightspeed$getOrCreateZipIndex(ZipFile zip);
    ZipResourceIndex lightspeed$getLoadedZipIndex();
}
