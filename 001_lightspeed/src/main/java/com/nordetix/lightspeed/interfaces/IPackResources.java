package com.nordetix.lightspeed.interfaces;

import java.util.Map;

public interface IPackResources extends ICache {
    Map<String, Boolean> getExistenceByResource();

    void setExistenceByResource(Map<String, Boolean> existenceByResource);
}
