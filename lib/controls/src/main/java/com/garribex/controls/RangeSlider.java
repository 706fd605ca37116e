package com.garribex.controls;

/**
 * Slider with a low and a high thumb choosing a range of values, as used for the depth
 * threshold of the map; the FXML loader builds it with the no-argument constructor.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {
}
