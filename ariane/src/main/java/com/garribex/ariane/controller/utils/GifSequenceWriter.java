package com.garribex.ariane.controller.utils;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF frame by frame on the image I/O GIF writer: every frame is shown for the
 * same delay, and the animation repeats forever when asked to loop.
 */
public final class GifSequenceWriter {

    private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private final ImageWriter writer;
    private final ImageWriteParam param;
    private final IIOMetadata metadata;

    /**
     * @param output    the stream the GIF goes to; the caller closes it after close().
     * @param imageType BufferedImage type of the frames (all frames share it).
     * @param delayMs   display time of each frame in milliseconds (GIF keeps hundredths).
     * @param loop      true to repeat the animation endlessly.
     */
    public GifSequenceWriter(ImageOutputStream output, int imageType, int delayMs, boolean loop) throws IOException {
        // This takes the first writer registered for the gif suffix. If none is registered, next()
        // throws NoSuchElementException.
        writer = ImageIO.getImageWritersBySuffix("gif").next();
        param = writer.getDefaultWriteParam();
        // One metadata object serves every frame, so all frames share the same delay and
        // extensions.
        metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), param);

        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_FORMAT);
        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        // GIF delay is in hundredths of a second, and the integer division truncates: 250 ms gives
        // 25, 5 ms gives 0.
        control.setAttribute("delayTime", Integer.toString(Math.max(0, delayMs / 10)));
        control.setAttribute("transparentColorIndex", "0");

        // The NETSCAPE2.0 application block holds the repeat count: 0 repeats forever.
        IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
        application.setAttribute("applicationID", "NETSCAPE");
        application.setAttribute("authenticationCode", "2.0");
        int loops = loop ? 0 : 1;
        // The first byte is the sub-block ID, then comes the repeat count, low byte first. Looping
        // writes {1, 0, 0}.
        application.setUserObject(new byte[]{0x1, (byte) (loops & 0xFF), (byte) ((loops >> 8) & 0xFF)});
        child(root, "ApplicationExtensions").appendChild(application);
        // Edits to the tree take effect only once it is written back into the metadata.
        metadata.setFromTree(METADATA_FORMAT, root);

        writer.setOutput(output);
        // This must come before any writeToSequence call.
        writer.prepareWriteSequence(null);
    }

    /**
     * Appends one frame.
     */
    public void writeToSequence(RenderedImage img) throws IOException {
        writer.writeToSequence(new IIOImage(img, null, metadata), param);
    }

    /**
     * Ends the sequence (writes the GIF trailer); the output stream stays open.
     */
    public void close() throws IOException {
        writer.endWriteSequence();
        // After dispose, the writer cannot be used, so close must be the last call.
        writer.dispose();
    }

    /**
     * Returns the child whose name matches, ignoring case, or appends an empty one, so callers can
     * always set attributes on it.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
