package com.nortafen.m2m;

/**
 * The SDK configuration as handed to the publisher by M2MBeaconMonitor.getConfig().
 */
public interface M2MConfig {
}
