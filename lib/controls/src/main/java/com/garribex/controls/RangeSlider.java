package com.garribex.controls;

import javafx.beans.value.ChangeListener;

/**
 * Slider with a low and a high thumb choosing a range of values, as used for the depth
 * threshold of the map; the FXML loader builds it with the no-argument constructor.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {

    public RangeSlider() {
        // A new range puts the handles at its ends, so values set within it afterwards are not
        // clamped by a handle left from the old range.
        ChangeListener<Number> toEnds = (range, oldValue, newValue) -> {
            setHighValue(getMax());
            setLowValue(getMin());
        };
        minProperty().addListener(toEnds);
        maxProperty().addListener(toEnds);
    }
}
