/*
 * Two browse stages: pick a category, then pick a channel.
 */
package com.ralnotia.app;

public enum BrowseStep {
    CATEGORIES,
    CHANNELS
}
