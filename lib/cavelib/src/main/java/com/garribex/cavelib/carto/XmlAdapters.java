package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * JAXB adapters for the JavaFX values held by the cartography model.
 */
public final class XmlAdapters {

    private XmlAdapters() {
    }

    /** A colour is written as its web form, e.g. 0xff0000ff. */
    public static class PaintAdapter extends XmlAdapter<String, Paint> {
        @Override
        public Paint unmarshal(String v) {
            // An empty or missing attribute reads as null instead of reaching Color.web.
            return v == null || v.isEmpty() ? null : Color.web(v);
        }

        @Override
        public String marshal(Paint v) {
            // Color.toString gives the 0xRRGGBBAA form that Color.web reads back.
            return v == null ? null : v.toString();
        }
    }

    /** An element refers to its layer by name; the cave file links it back to its layer list. */
    public static class LayerAdapter extends XmlAdapter<String, Layer> {
        @Override
        public Layer unmarshal(String v) {
            // Each element gets its own Layer holding only the name. Two elements on one layer
            // stay distinct objects until they are linked.
            return v == null ? null : new Layer(v);
        }

        @Override
        public String marshal(Layer v) {
            return v == null ? null : v.getName();
        }
    }
}
