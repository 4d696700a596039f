/*
 * Exposes the list that clearBlockStateCaches splits into index ranges.
 */
package com.nordetix.lightspeed.startup.compat;

import java.util.List;

public interface IdMapperListAccess {
    List<?> lightspeed$getIdToT();
}
