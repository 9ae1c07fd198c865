/*
 * Three browse layout densities: TV, mobile and mobile landscape.
 */
package com.ralnotia.app;

public enum BrowseDensityMode {
    TV,
    MOBILE,
    MOBILE_LANDSCAPE
}
