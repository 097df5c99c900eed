// Stand-in for autoimageslider's com.smarteist.autoimageslider.IndicatorAnimations (not served).
package com.smarteist.autoimageslider;

/**
 * Only WORM is defined here, and the library has many more indicator animations.
 */
public enum IndicatorAnimations {
    /** The selected dot of the stand-in SliderView's indicator stretches towards the next one. */
    WORM
}
