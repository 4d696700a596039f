/*
 * Contract with a single boolean-returning method, lightspeed$closeIfReady, whose behaviour comes
 * from the implementing types.
 */
package com.nordetix.lightspeed.client.startup;

public interface ImmediateOverlayClose {
    boolean lightspeed$closeIfReady();
}
