package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.aggregator.StationIDLink;
import com.garribex.cavelib.component.Station;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public final class MapController implements Initializable {

    private final BuilderContext builder = BuilderContext.getInstance();

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    AnchorPane editModeAnchorPane;

    @FXML
    Pane mainMapPane;

    LinkedVideo linkedVideo;

    private AtomicInteger lastAnimationHash = new AtomicInteger();

    @FXML
    private ListView videoLinkListView;

    @FXML
    private SimpleDoubleProperty videoProgressProperty = new SimpleDoubleProperty();
    private MediaPlayer.Status statusMediaPlayer;
    private File videoFile;

    private Circle linkedVideoCursor;

    /**
     * Loads a video, wires the time slider to playback, and loads or creates its station links.
     */
    public void loadVideo(String filePath) {

        // The previous player is stopped before a new one replaces it in the media view.
        MediaPlayer loadedMediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (loadedMediaPlayer != null) {
            loadedMediaPlayer.stop();
        }

        videoFile = new File(filePath);

        Media media = new Media(videoFile.toURI().toString());
        MediaPlayer mediaPlayer = new MediaPlayer(media);

        core.mainController.mediaView.setMediaPlayer(mediaPlayer);

        core.mainController.videoBorderPane.setVisible(true);

        mediaPlayer.currentTimeProperty().addListener((obs, oldValue, newValue) -> {
            // Progress is a 0..1 fraction of the total length. Example: 30 s of a 120 s video
            // gives 0.25.
            videoProgressProperty.set(newValue.toSeconds() / mediaPlayer.getTotalDuration().toSeconds());
            // Formats the time as mm:ss. Example: 125 s gives "02:05". Minutes are not wrapped at
            // 60, so 3725 s gives "62:05".
            core.mainController.videoTimeLabel.setText(String.format("%02d:%02d", (int) newValue.toMinutes(), (int) (newValue.toSeconds() % 60)));
            positionMapVideoCursor(newValue);
            core.map3DController.position3DMapVideoCursor(newValue);
        });

        core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);

        ChangeListener<Number> numberChangeListener = (obs, oldValue, newValue) -> {
            mediaPlayer.seek(Duration.seconds(newValue.doubleValue() * mediaPlayer.getTotalDuration().toSeconds()));
        };

        // While the user drags, the slider is unbound so it can be moved by hand. The listener
        // then seeks the player on every value change. The prior status is saved so the release
        // handler knows whether to resume.
        core.mainController.linkedVideoTimeSlider.setOnMousePressed(event -> {
            statusMediaPlayer = mediaPlayer.getStatus();
            mediaPlayer.pause();
            core.mainController.linkedVideoTimeSlider.valueProperty().unbind();
            core.mainController.linkedVideoTimeSlider.valueProperty().addListener(numberChangeListener);
        });

        core.mainController.linkedVideoTimeSlider.setOnMouseReleased(event -> {
            mediaPlayer.seek(Duration.seconds(core.mainController.linkedVideoTimeSlider.getValue()
                    * mediaPlayer.getTotalDuration().toSeconds()));
            // The listener must be removed before rebinding. Otherwise each playback progress
            // update would feed back into a seek.
            core.mainController.linkedVideoTimeSlider.valueProperty().removeListener(numberChangeListener);
            core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
            if (statusMediaPlayer == MediaPlayer.Status.PLAYING) {
                mediaPlayer.play();
            }
        });

        // Links are kept in a sidecar file named after the video plus ".vlnk". If none exists, an
        // empty link set is started under the video's file name.
        if (Files.exists(Paths.get(filePath + ".vlnk"))) {
            linkedVideo = LinkedVideo.loadLinkedVideo(filePath + ".vlnk");
        } else {
            linkedVideo = new LinkedVideo(videoFile.getName());
        }

        updateLinkPanel();

        MainController.showLinkedVideo = true;

        displayLinkedVideo();
    }

    /**
     * Position a cursor on the map corresponding to the video position
     *
     * @param time Time of video
     */
    private void positionMapVideoCursor(Duration time) {

        StationTimeLink highTimeLink = linkedVideo.getNextStation(time);
        StationTimeLink lowTimeLink = linkedVideo.getPreviousStation(time);

        Station highStation = null;
        Station lowStation = null;
        if (highTimeLink != null) {
            // Links are matched to stations by their AGG station ID. If no station has that ID,
            // the result is null.
            highStation = core.mainCaveFile.getListStation().stream().filter(s -> (s.IDStation == highTimeLink.getAGGstationID())).findFirst().orElse(null);
        }
        if (lowTimeLink != null) {
            lowStation = core.mainCaveFile.getListStation().stream().filter(s -> (s.IDStation == lowTimeLink.getAGGstationID())).findFirst().orElse(null);
        }

        Point2D cursorCoordinates;
        if (highStation != null && lowStation != null) {
            Point2D highStationCoordinates = getDisplayCoordinates(highStation);
            Point2D lowStationCoordinates = getDisplayCoordinates(lowStation);
            // Both links resolve to the same station, so the cursor is placed on it directly
            // instead of interpolating.
            if (highStation == lowStation) {
                cursorCoordinates = lowStationCoordinates;
            } else {
                // Linear interpolation between the two linked stations by video time. Example: low
                // link at 10 s, high link at 20 s, time 15 s gives a factor of 0.5, so the cursor
                // sits halfway between the two stations.
                cursorCoordinates = lowStationCoordinates.add(highStationCoordinates.subtract(lowStationCoordinates).multiply((time.toSeconds() - lowTimeLink.getDuration()) / (highTimeLink.getDuration() - lowTimeLink.getDuration())));
            }
        } else if (highStation == null && lowStation != null) {
            cursorCoordinates = getDisplayCoordinates(lowStation);
        } else if (highStation != null && lowStation == null) {
            cursorCoordinates = getDisplayCoordinates(highStation);
        } else {
            // Neither neighbouring link matches a known station, so the cursor is left where it
            // was.
            return;
        }

        linkedVideoCursor.setCenterX(cursorCoordinates.getX());
        linkedVideoCursor.setCenterY(cursorCoordinates.getY());

    }

    void onPlayPauseLinkedVideo(final ActionEvent actionEvent) {

        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {

            MediaPlayer.Status status = mediaPlayer.getStatus();

            if (status == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_play.png")));
            } else {
                mediaPlayer.play();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_pause.png")));
            }

        }
    }

    /**
     * Hiding only happens when a player is loaded. It clears the player from the view and resets
     * the show flag.
     */
    void onHideLinkedVideo(final ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            core.mainController.mediaView.setMediaPlayer(null);
            core.mainController.videoBorderPane.setVisible(false);
            MainController.showLinkedVideo = false;
        }

    }

    void onLinkEditModeAction(final ActionEvent actionEvent) {
        // A width of 0 collapses the link editing panel when edit mode is off.
        editModeAnchorPane.setPrefWidth(core.mainController.editModeCheckBox.isSelected() ? 160 : 0);
        updateLinkPanel();
    }

    public void onAddLinkAction(ActionEvent actionEvent) {

        // A link is added only when both interactions are set and refer to the same station ID.
        // Otherwise the user is asked to select a station.
        if (core.mapController.stationInteraction.isFirstInteraction()
                && core.mapController.stationInteraction.isSecondInteraction()
                && core.mapController.stationInteraction.getIDFirstInteraction() == core.mapController.stationInteraction.getIDSecondInteraction()) {

            MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
            if (mediaPlayer == null) {
                return;
            }
            Duration time = mediaPlayer.getCurrentTime();

            StationIDLink sourceStation = AggregatorController.aggregation.getStationSourceIDLink(core.mapController.stationInteraction.getIDFirstInteraction());

            // The cast truncates the time to whole seconds. Example: 12.9 s is stored as 12.
            linkedVideo.getStationTimeLinks().add(new StationTimeLink(sourceStation.getProjectName(), sourceStation.getID(), core.mapController.stationInteraction.getIDFirstInteraction(),
                    (int) time.toSeconds()));

            updateLinkPanel();

        } else {
            core.mainController.showMessage("SELECT STATION");
        }

    }

    private void updateLinkPanel() {

        videoLinkListView.getItems().clear();

        linkedVideo.getStationTimeLinks().stream().forEach(s -> {
            Label link = new Label();
            // Example: a link at 125 s is shown as "02:05".
            String duration = String.format("%02d:%02d", s.getDuration() / 60, s.getDuration() % 60);

            // The name is uppercased first, so the extensions match whatever case the file used.
            // ".TMLU" is stripped before ".TML"; the reverse order would leave a stray "U".
            link.setText(s.getAGGstationID() + " (" + s.getStationID() + ")" + " - "
                    + s.getStationFileName().toUpperCase().replace(".TMLU", "").replace(".TML", "") + " @ " + duration);

            // Each label carries its link, so removal can find the exact link object.
            link.setUserData(s);

            videoLinkListView.getItems().add(link);
        });

    }

    public void onRemoveLinkAction(ActionEvent actionEvent) {

        videoLinkListView.getSelectionModel().getSelectedItems().stream().forEach(s -> 
                linkedVideo.getStationTimeLinks().remove(((Node) s).getUserData()) );

        updateLinkPanel();
    }

    public void onSaveLinkFileAction(ActionEvent actionEvent) {

        String uri = videoFile.getPath() + ".vlnk";

        try {
            JAXBContext context = JAXBContext.newInstance(LinkedVideo.class
            );
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Try-with-resources closes the output stream even if marshalling fails.
            try (FileOutputStream outstream = new FileOutputStream(uri)) {
                m.marshal(linkedVideo, outstream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JAXBException ex) {
            Logger.getLogger(CoreContext.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void muteVideo(boolean b) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setMute(b);
    }

    private EventHandler<MouseEvent> onLinkVideoStationMouseClicked() {
        return me -> {
            // Consuming the click stops it from reaching handlers further along the event route.
            seekLinkStation((Node) me.getSource());
            me.consume();
        };
    }

    private void seekLinkStation(Node node) {
        int idStation = Common.getIdStation(node);
        linkedVideo.getStationTimeLinks().stream()
                .filter(s -> (s.getAGGstationID() == idStation))
                .findFirst()
                .ifPresent(s -> {
                    Duration duration = Duration.seconds(s.getDuration());
                    core.mainController.mediaView.getMediaPlayer().seek(duration);
                    positionMapVideoCursor(duration);
                    core.map3DController.position3DMapVideoCursor(duration);
                    // Update the media progress bar slider 
                    MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
                    if (mediaPlayer != null) {
                        // The slider is bound to this property, so it is set here to move the
                        // slider to the seeked link's position.
                        videoProgressProperty.set(s.getDuration() / mediaPlayer.getTotalDuration().toSeconds());
                    }
                });

    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseEntered() {
        return event -> ((Circle) event.getSource()).setFill(Color.YELLOW);
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseExited() {
        return event -> ((Circle) event.getSource()).setFill(Color.TRANSPARENT);
    }

    public void onPreviousStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink previousStation = linkedVideo.getPreviousStation(currentTime);
        // If the player sits exactly on the previous link's second, it searches again from one
        // second earlier. This makes the button move back to an earlier station instead of
        // re-seeking to the current spot. Because the stored time is an int, equality holds only
        // at whole-second positions.
        if (previousStation != null && previousStation.getDuration() == currentTime.toSeconds()) {
            previousStation = linkedVideo.getPreviousStation(currentTime.subtract(Duration.seconds(1)));
        }
        if (previousStation != null) {
            mediaPlayer.seek(Duration.seconds(previousStation.getDuration()));
        }

    }

    public void onNextStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink nextStation = linkedVideo.getNextStation(currentTime);
        // Same rule as the previous-station button, mirrored: when already on a link's second,
        // search from one second later.
        if (nextStation != null && nextStation.getDuration() == currentTime.toSeconds()) {
            nextStation = linkedVideo.getNextStation(currentTime.add(Duration.seconds(1)));
        }
        if (nextStation != null) {
            mediaPlayer.seek(Duration.seconds(nextStation.getDuration()));
        }

    }

}
