package com.nordetix.lightspeed.interfaces;

public interface ICache {
    void persistCache();

    void persistAndClearCache();
}
