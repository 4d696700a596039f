/*
 * Adds to the cache hook a readable, replaceable map from resource name to an existence flag.
 */
package com.nordetix.lightspeed.interfaces;

import java.util.Map;

public interface IPackResources extends ICache {
    Map<String, Boolean> lightspeed$getExistenceByResource();

    void lightspeed$setExistenceByResource(Map<String, Boolean> existenceByResource);
}
