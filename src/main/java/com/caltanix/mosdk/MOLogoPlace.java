package com.caltanix.mosdk;

/**
 * Screen corner where the logo is placed.
 */
public enum MOLogoPlace {
    /** Left-Lower */
    LEFT_LOWER,
    /** Left-Upper */
    LEFT_UPPER,
    /** Right-Lower */
    RIGHT_LOWER,
    /** Right-Upper */
    RIGHT_UPPER,
}
