package com.nortafen.m2m.data;

/**
 * Base of the SDK's constants; the build may add generated values here.
 */
public class Constants_BuildGenerated {
}
