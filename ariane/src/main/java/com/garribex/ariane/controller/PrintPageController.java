package com.garribex.ariane.controller;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageLayout;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.transform.Scale;

/**
 * FXML Controller class printer
 *
 */
public final class PrintPageController implements Initializable {

    @FXML
    private Label titleLabel;
    @FXML
    private Label dateLabel;
    @FXML
    private AnchorPane mainAnchorPane;
    @FXML
    private HBox cartoucheHBox;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    void setTitle(String text) {
        titleLabel.setText(text);
    }

    /**
     * scale the node to 80% of the page and place it with a 10% margin
     */
    void setMainNode(Node node) {
        // Position and transforms are reset so the bounds are measured unscaled and repeated calls
        // do not compound scales.
        node.setLayoutX(0);
        node.setLayoutY(0);
        node.getTransforms().clear();

        // The same factor is used on both axes to keep the aspect ratio. For a 500x400 pane and a
        // 1000x200 node, scaleX is 0.4 and scaleY is 1.6, so 0.4 is used. A node of zero width or
        // height gives an infinite factor.
        double scaleX = mainAnchorPane.getWidth() * 8d / 10d / node.getBoundsInParent().getWidth();
        double scaleY = mainAnchorPane.getHeight() * 8d / 10d / node.getBoundsInParent().getHeight();
        node.getTransforms().add(new Scale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY)));
        mainAnchorPane.getChildren().add(node);
        // The margin is 10% of the pane. For the 500x400 pane above, that is 50 on the left and 40
        // at the top.
        AnchorPane.setLeftAnchor(node, mainAnchorPane.getWidth() * 1d / 10d);
        AnchorPane.setTopAnchor(node, mainAnchorPane.getHeight() * 1d / 10d);

    }

    void removeMainNode(Node node) {
        mainAnchorPane.getChildren().remove(node);
    }

    /**
     * set size for fiting printer page
     *
     * @param pageLayout layout giving the printable area
     */
    void setArea(PageLayout pageLayout) {
        double printableAreaWidth = pageLayout.getPrintableWidth();
        double printableAreaHeight = pageLayout.getPrintableHeight();
        // Setting equal min and max pins the pane to the printable area, so autosize cannot grow
        // or shrink it.
        mainAnchorPane.setMaxWidth(printableAreaWidth);
        mainAnchorPane.setMinWidth(printableAreaWidth);
        mainAnchorPane.setMaxHeight(printableAreaHeight);
        mainAnchorPane.setMinHeight(printableAreaHeight);
        mainAnchorPane.autosize();
    }

    /**
     * put borders around the page and the title block
     */
    void setBorder() {
        mainAnchorPane.setStyle("-fx-border-color: #000000; -fx-border-width: 1;");
        cartoucheHBox.setStyle("-fx-border-color: #000000; -fx-border-width: 1;");
    }

    /**
     * set the displayed date
     *
     * @param localDate date shown in ISO format
     */
    void setDate(LocalDate localDate) {
        // Shown in yyyy-MM-dd form.
        dateLabel.setText(localDate.format(DateTimeFormatter.ISO_LOCAL_DATE));
    }

}
