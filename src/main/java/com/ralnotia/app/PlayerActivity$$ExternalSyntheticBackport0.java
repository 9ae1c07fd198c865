package com.ralnotia.app;

/**
 * Empty class with no members or behavior.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticBackport0 {
}
