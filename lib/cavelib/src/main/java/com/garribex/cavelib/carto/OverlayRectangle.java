/*
 * Lays an image file over the box spanned by the two corners of a FixedRectangle, with a
 * designation, a rotation angle and opacity. createMainNode loads the image from the path on first
 * use and caches it; setImagePath clears that cache, so only the next createMainNode picks up the
 * new file. updateGeometry stretches the ImageView over the box, ignoring the image's own
 * proportions, turns it and applies the style opacity.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An image (a scanned survey, a photo...) laid on the map in a rectangle, turned by a rotation
 * angle around its center and drawn with the opacity of its style.
 */
public class OverlayRectangle extends FixedRectangle {

    @XmlAttribute
    private String designation;
    @XmlAttribute
    private String imagePath;
    @XmlAttribute
    private double rotationAngle;
    /**
     * Cache of the loaded image; it is not persisted and not copied by the copy constructor, so a
     * copy loads its own.
     */
    @XmlTransient
    private Image image;

    public OverlayRectangle() {
        super(ElementType.OVERLAY);
    }

    public OverlayRectangle(String designation, String imagePath) {
        this();
        this.designation = designation;
        this.imagePath = imagePath;
    }

    private OverlayRectangle(OverlayRectangle other) {
        super(other);
        designation = other.designation;
        imagePath = other.imagePath;
        rotationAngle = other.rotationAngle;
    }

    @Override
    OverlayRectangle copy() {
        return new OverlayRectangle(this);
    }

    public String getDesignation() {
        return designation;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        image = null;
    }

    /** File name of the image. */
    public String getImageName() {
        // Only the last path part is kept, e.g. "maps/scan.png" gives "scan.png"; a null path
        // gives null.
        return imagePath == null ? null : Paths.get(imagePath).getFileName().toString();
    }

    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    @Override
    protected Node createMainNode() {
        if (image == null && imagePath != null) {
            // The path is read as a local file; the true flag loads in the background, so the view
            // may be empty until loading ends.
            image = new Image(new File(imagePath).toURI().toString(), true);
        }
        ImageView view = new ImageView(image);
        // Width and height are fitted separately below, so the image is stretched to the box.
        view.setPreserveRatio(false);
        return view;
    }

    @Override
    protected void updateGeometry() {
        if (startCorner == null || endCorner == null) {
            return;
        }
        ImageView view = (ImageView) mainNode;
        // Taking minima lets the corners come in any order: start (10,40) and end (30,5) give x
        // 10, y 5, width 20, height 35.
        view.setX(Math.min(startCorner.getPositionX(), endCorner.getPositionX()));
        view.setY(Math.min(startCorner.getPositionY(), endCorner.getPositionY()));
        view.setFitWidth(Math.abs(endCorner.getPositionX() - startCorner.getPositionX()));
        view.setFitHeight(Math.abs(endCorner.getPositionY() - startCorner.getPositionY()));
        // JavaFX turns the node by this many degrees around its center.
        view.setRotate(rotationAngle);
        Double opacity = getStyle() == null ? null : getStyle().getOpacity();
        // Opacity is kept as a percentage: 40 gives 0.4; a missing style or opacity draws it fully
        // opaque.
        view.setOpacity(opacity == null ? 1 : opacity / 100);
    }
}
