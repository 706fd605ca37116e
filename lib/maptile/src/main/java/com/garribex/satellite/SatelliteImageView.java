package com.garribex.satellite;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.beans.value.WritableValue;
import javafx.scene.image.ImageView;

/**
 * The view that the map places for a satellite tile. It shows the tile's image as soon as it is
 * loaded and then sets the trigger that refreshes the download info.
 */
public class SatelliteImageView extends ImageView {

    private final SatelliteImage satelliteImage;
    /** Kept here so that the weak listener on the tile lives as long as this view. */
    private final ChangeListener<Number> onTileChanged;

    public SatelliteImageView(SatelliteImage satelliteImage, WritableValue<Boolean> updateInfoTrigger) {
        this.satelliteImage = satelliteImage;
        setImage(satelliteImage.getImage());
        onTileChanged = (observable, oldValue, newValue) -> {
            setImage(satelliteImage.getImage());
            updateInfoTrigger.setValue(true);
        };
        satelliteImage.changes.addListener(new WeakChangeListener<>(onTileChanged));
    }

    public SatelliteImage getSatelliteImage() {
        return satelliteImage;
    }
}
