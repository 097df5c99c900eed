// Stand-in for autoimageslider's com.smarteist.autoimageslider.SliderAnimations (not served).
package com.smarteist.autoimageslider;

/**
 * Only one value is defined here, and the library has many more transformations.
 */
public enum SliderAnimations {
    /** Slides move side by side (the stand-in SliderView switches slides without animating). */
    SIMPLETRANSFORMATION
}
