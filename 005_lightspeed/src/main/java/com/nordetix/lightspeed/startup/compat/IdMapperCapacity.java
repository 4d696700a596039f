package com.nordetix.lightspeed.startup.compat;

/** Internal hook for growing a mapper's backing storage to a given capacity. */
public interface IdMapperCapacity {
    /**
     * The argument is the target capacity, not an increment.
     */
    void lightspeed$ensureCapacity(int capacity);
}
