/*
 * Builds and shows an aggregation, a list of member files kept in one static Aggregation that the
 * buttons edit, save and join. onAggregate is the main path: it joins the members into a new cave
 * file and, only if the join has survey data, records an undo step and makes it the main file. It
 * then resets the filter and refreshes the views, and hands the KML members to the map overlays
 * and the OBJ members to the 3D view. After postLoadActions it plays the first video member and
 * switches to the map. loadKML, coordinates and text read KML with plain DOM lookups by tag name.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPoint;
import com.garribex.overlay.KMLPointGroup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.stage.FileChooser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The aggregator tab: builds an aggregation (an .agr list of member files), joins its surveys
 * into the main cave file, shows its KML members on the map, its OBJ members in the 3D view and
 * plays its first video with its station links.
 */
public final class AggregatorController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(AggregatorController.class.getName());

    /**
     * The aggregation being edited; its last join is the main cave file when that is an
     * aggregation.
     */
    public static final Aggregation aggregation = new Aggregation();

    private final CoreContext core = CoreContext.getInstance();

    @FXML public AnchorPane aggregatorAnchorPane;
    @FXML private ListView<Aggregation.Member> membersListView;
    @FXML private Label aggregationInfoLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        updateUI();
    }

    /**
     * Shows the aggregation's file and members.
     */
    public void updateUI() {
        membersListView.getItems().setAll(aggregation.getMembers());
        // Shows, for example, "cave.agr - 3 MEMBER(S)", or "NOT SAVED - 0 MEMBER(S)" before the
        // first save.
        aggregationInfoLabel.setText((aggregation.getFile() == null ? "NOT SAVED" : aggregation.getFile().getName())
                + " - " + aggregation.getMembers().size() + " MEMBER(S)");
    }

    /**
     * Records a loop closure made on the joined file, so the next join makes it again.
     */
    public void addClosure(int from, int to) {
        aggregation.addClosure(from, to);
        updateUI();
    }

    private FileChooser fileChooser(String title, FileChooser.ExtensionFilter filter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().add(filter);
        // The last folder is used only while it still exists as a directory; otherwise the chooser
        // keeps its default folder.
        if (core.settings.lastFolder != null && new File(core.settings.lastFolder).isDirectory()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        return fileChooser;
    }

    @FXML
    private void onNewAggregation(ActionEvent event) {
        aggregation.clear();
        updateUI();
    }

    @FXML
    private void onSaveAggregation(ActionEvent event) {
        FileChooser fileChooser = fileChooser("Save Aggregation", com.garribex.ariane.Constant.EXTFILTER_AGGREGATION);
        // Saving again proposes the aggregation's own file and folder, in place of the last
        // folder.
        if (aggregation.getFile() != null) {
            fileChooser.setInitialDirectory(aggregation.getFile().getParentFile());
            fileChooser.setInitialFileName(aggregation.getFile().getName());
        }
        File file = fileChooser.showSaveDialog(aggregatorAnchorPane.getScene().getWindow());
        if (file != null) {
            try {
                aggregation.save(file);
                core.mainController.showMessage("AGGREGATION SAVED");
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                core.mainController.showMessage("ERROR ! NOT SAVED.");
            }
            updateUI();
        }
    }

    @FXML
    private void onAddMember(ActionEvent event) {
        List<File> files = fileChooser("Add Member", com.garribex.ariane.Constant.EXTFILTER_ALL_AGGREGATIONSUPPORTED)
                .showOpenMultipleDialog(aggregatorAnchorPane.getScene().getWindow());
        if (files != null) {
            files.forEach(file -> {
                // Each chosen file updates the last folder, so the next chooser opens where these
                // files were.
                core.settings.lastFolder = file.getParent();
                // addMember gives null for a file that is already a member; that file is reported
                // and the other chosen files are still added.
                if (aggregation.addMember(file) == null) {
                    core.mainController.showMessage("ALREADY A MEMBER : " + file.getName());
                }
            });
            updateUI();
        }
    }

    @FXML
    private void onRemoveMember(ActionEvent event) {
        Aggregation.Member member = membersListView.getSelectionModel().getSelectedItem();
        if (member != null) {
            aggregation.removeMember(member);
            updateUI();
        }
    }

    /**
     * Joins the members and shows the result in place of the current project.
     */
    @FXML
    private void onAggregate(ActionEvent event) {
        CaveFile joined;
        try {
            // join reads every member, so one unreadable member stops the whole join and leaves
            // the current project as it was.
            joined = aggregation.join();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.ERROR, "A member could not be read: " + ex.getMessage());
            alert.initOwner(aggregatorAnchorPane.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }
        // A join without survey data, for example one made only of KML, OBJ or video members,
        // leaves the project untouched.
        if (!joined.hasData()) {
            core.mainController.showMessage("NO SURVEY MEMBER");
            return;
        }
        // The undo step is taken before mainCaveFile is replaced, so it can bring back the
        // previous project.
        core.mainController.createUndo("Aggregate");
        core.mainCaveFile = joined;
        // The joined file has its own shot IDs, so any filter from the previous file is dropped.
        core.resetFilterArrayToTrue();
        core.mainController.initHeaderAndDataView();
        core.layerController.syncWithFile();

        // The KML members must be in the overlays before the map is drawn.
        core.mapController.getOverlays().clear();
        aggregation.getMembers().stream().filter(m -> m.getType().equals("KML")).forEach(this::loadKML);
        // The OBJ files reach the 3D view before postLoadActions; Map3DController.updateBinding
        // keeps them only while the main file is an aggregation.
        core.map3DController.setAggregationObjects(aggregation.getMembers().stream()
                .filter(m -> m.getType().equals("OBJ")).map(Aggregation.Member::getFile).toList());

        core.mainController.postLoadActions();

        // Only the first AVI or MP4 member is played; it is loaded after the join, so its links
        // can be matched to this join's station IDs.
        aggregation.getMembers().stream().filter(m -> m.getType().equals("AVI") || m.getType().equals("MP4"))
                .findFirst().ifPresent(video -> loadVideo(video.getFile()));
        core.mainController.goToMap();
    }

    /**
     * Plays a video member; its station links are given the IDs of their stations in this join.
     */
    private void loadVideo(File video) {
        core.mapController.loadVideo(video.getAbsolutePath());
        List<StationTimeLink> links = core.mapController.linkedVideo.getStationTimeLinks();
        // Each link's station ID in its own file is looked up in the join; a link whose station is
        // not found (negative ID), or whose ID is already right, is kept as it is, and any other
        // is replaced by a new link with the new ID.
        for (int i = 0; i < links.size(); i++) {
            StationTimeLink link = links.get(i);
            int id = aggregation.getAggregatedID(link.getStationFileName(), link.getStationID());
            if (id >= 0 && id != link.getAGGstationID()) {
                links.set(i, new StationTimeLink(link.getStationFileName(), link.getStationID(), id, link.getDuration()));
            }
        }
        // The map drawn by postLoadActions keeps the linked video layer locked until its tasks end,
        // so the links (with their IDs in this join) and the cursor are drawn once the video is ready.
        core.mainController.mediaView.getMediaPlayer().setOnReady(core.mapController::displayLinkedVideo);
    }

    /**
     * Reads the points, line strings and ground overlays of a KML member into the map overlays.
     */
    private void loadKML(Aggregation.Member member) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace handling, getElementsByTagName matches tag names as written, so
            // unprefixed tags such as Point are found whatever namespace the KML declares.
            factory.setNamespaceAware(false);
            Document document = factory.newDocumentBuilder().parse(member.getFile());

            KMLPointGroup pointGroup = new KMLPointGroup();
            NodeList points = document.getElementsByTagName("Point");
            for (int i = 0; i < points.getLength(); i++) {
                double[] coordinates = coordinates((Element) points.item(i));
                // A point needs at least a longitude and a latitude; a point with fewer values is
                // skipped.
                if (coordinates.length >= 2) {
                    KMLPoint point = new KMLPoint(coordinates[0], coordinates[1]);
                    point.setFill(Color.YELLOW);
                    pointGroup.getChildren().add(point);
                }
            }

            KMLLineStringGroup lineGroup = new KMLLineStringGroup(core.settings.getStrokeThicknessLine());
            NodeList lines = document.getElementsByTagName("LineString");
            for (int i = 0; i < lines.getLength(); i++) {
                double[] coordinates = coordinates((Element) lines.item(i));
                // The flat list gives longitude as x and latitude as y for each vertex of the
                // polyline.
                Polyline polyline = new Polyline(coordinates);
                polyline.setStroke(Color.ORANGE);
                polyline.setMouseTransparent(true);
                lineGroup.getChildren().add(polyline);
            }

            NodeList overlays = document.getElementsByTagName("GroundOverlay");
            for (int i = 0; i < overlays.getLength(); i++) {
                Element overlay = (Element) overlays.item(i);
                String href = text(overlay, "href");
                // A relative href is taken from the KML file's folder: "img/plan.png" next to
                // "survey.kml" becomes that folder's img/plan.png.
                File image = new File(href).isAbsolute() ? new File(href) : new File(member.getFile().getParentFile(), href);
                // text gives "" for a missing bound, which makes parseDouble throw; ground
                // overlays already added for this member stay, while its lines and points are not
                // added.
                core.mapController.getOverlays().add(new KMLOverlayView(new Image(image.toURI().toString()),
                        Double.parseDouble(text(overlay, "north")), Double.parseDouble(text(overlay, "south")),
                        Double.parseDouble(text(overlay, "east")), Double.parseDouble(text(overlay, "west"))));
            }
            core.mapController.getOverlays().add(lineGroup);
            core.mapController.getOverlays().add(pointGroup);
        } catch (Exception ex) {
            // Any failure (missing file, bad XML, bad number or image path) is logged and shown,
            // and the other KML members are still read.
            LOGGER.log(Level.WARNING, "Cannot read " + member.getFile(), ex);
            core.mainController.showMessage("KML NOT READ : " + member.getProjectName());
        }
    }

    /**
     * The "longitude,latitude[,altitude]" tuples of an element's coordinates, as a flat list of
     * longitude, latitude pairs.
     */
    private static double[] coordinates(Element element) {
        // "1.5,43.2,120 1.6,43.3" gives [1.5, 43.2, 1.6, 43.3]: altitudes are dropped, tuples with
        // fewer than two values are skipped, and blank text gives an empty array.
        String[] tuples = text(element, "coordinates").trim().split("\\s+");
        return Arrays.stream(tuples).filter(t -> !t.isEmpty()).map(t -> t.split(","))
                .filter(t -> t.length >= 2)
                .flatMapToDouble(t -> DoubleStream.of(Double.parseDouble(t[0]), Double.parseDouble(t[1])))
                .toArray();
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        // Takes the first matching descendant at any depth, trimmed, or "" when there is none.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
