/*
 * Declares one hook that writes out a holder's cached data and then clears it.
 */
package com.nordetix.lightspeed.interfaces;

public interface ICache {
    void lightspeed$persistAndClearCache();
}
