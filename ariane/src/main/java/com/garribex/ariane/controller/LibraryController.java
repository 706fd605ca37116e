/*
 * Shows a library of recent cave projects in a table, plus a geocode tree for choosing which
 * projects are loaded as background data. The table is backed by an observable copy of
 * core.recentProjects.listProjects. updateProjects reads the survey data of each visible, not yet
 * loaded project from its zip file, drops projects that yield no data and then rebuilds the
 * geocode tree. Checking geocodes and refreshing marks the matching projects visible, which again
 * goes through updateProjects. Double-clicking a row or using the open action loads a project as
 * the main file, asking first when current data would be replaced.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.RecentProject;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.types.tools.Utils;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;

public final class LibraryController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    public AnchorPane projectsPane;
    @FXML
    public TableView<RecentProject> projectsTableView;

    /**
     * A copy of listProjects, not a view of it. Each change to listProjects is followed by a fresh
     * copy, and removals in updateProjects touch only this copy.
     */
    private ObservableList<RecentProject> recentProjectsObservableList;
    @FXML
    private TreeView geocodeTreeView;
    @FXML
    private CheckBox libraryShowCheckBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        recentProjectsObservableList = FXCollections.observableArrayList(core.recentProjects.listProjects);
        initProjects();
        geocodeTreeView.setCellFactory(CheckBoxTreeCell.forTreeView());
        updateProjects();
    }

    private void initProjects() {
        // Every row gets a double-click handler. Empty rows past the last item are ignored.
        projectsTableView.setRowFactory(tableView -> {
            final TableRow<RecentProject> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    if (projectsTableView.getSelectionModel().isEmpty()) {
                        return;
                    }

                    final RecentProject project = projectsTableView.getSelectionModel().getSelectedItem();
                    // When data is already open, the user must confirm before the project replaces
                    // it.
                    if (core.mainCaveFile.hasData()) {
                        openDialogLibraryProject(project);
                    } else {
                        openLibraryProject(project);
                    }
                }
            });
            return row;
        });

        projectsTableView.setItems(recentProjectsObservableList);
        // Only the Visible column is editable, and its checkboxes work because the table itself is
        // made editable below. PropertyValueFactory finds each value by the property name given.
        TableColumn<RecentProject, Boolean> visibleCol = new TableColumn<>("Visible");
        visibleCol.setCellValueFactory(new PropertyValueFactory<>("visible"));
        visibleCol.setCellFactory(CheckBoxTableCell.forTableColumn(visibleCol));
        visibleCol.setEditable(true);
        TableColumn<RecentProject, String> caveNameCol = new TableColumn<>("CaveName");
        caveNameCol.setCellValueFactory(new PropertyValueFactory<>("caveName"));
        caveNameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        caveNameCol.setEditable(false);
        TableColumn<RecentProject, String> caveGeocodeCol = new TableColumn<>("Geocode");
        caveGeocodeCol.setCellValueFactory(new PropertyValueFactory<>("geocode"));
        caveGeocodeCol.setCellFactory(TextFieldTableCell.forTableColumn());
        caveGeocodeCol.setEditable(false);
        TableColumn<RecentProject, String> urlCol = new TableColumn<>("Url");
        urlCol.setCellValueFactory(new PropertyValueFactory<>("url"));
        urlCol.setCellFactory(TextFieldTableCell.forTableColumn());
        urlCol.setEditable(false);
        projectsTableView.setEditable(true);
        projectsTableView.getColumns().addAll(visibleCol, caveNameCol, caveGeocodeCol, urlCol);

        // Any change of the selected row reruns updateProjects, which loads the visible projects
        // whose survey data is still empty.
        projectsTableView.getSelectionModel().selectedItemProperty().addListener(onBackgroundProjectSelectionChanged());
    }

    @FXML
    private void onScrollProjectPane(ScrollEvent event) {
        // Consuming the scroll keeps it from reaching the parent nodes.
        event.consume();
    }

    @FXML
    private void onRemoveProject(ActionEvent event) {
        final RecentProject projectrem = projectsTableView.getSelectionModel().getSelectedItem();
        core.recentProjects.listProjects.remove(projectrem);
        // A fresh copy is needed, and updateProjects then refreshes the table and the geocode
        // tree.
        recentProjectsObservableList = FXCollections.observableArrayList(core.recentProjects.listProjects);
        updateProjects();
        event.consume();
    }

    void addProject(CaveFile project) {
        // Duplicates are found by URL, null-aware: two projects that both have a null URL count as
        // the same.
        if (recentProjectsObservableList.stream().anyMatch((s) -> (s.getUrl() == null ? project.url == null : s.getUrl().equals(project.url)))) {
            return;
        }
        RecentProject projectadd = new RecentProject();
        projectadd.setCaveName(project.getCaveName());
        projectadd.setUrl(project.url);
        // New projects start hidden, so updateProjects does not load their data yet.
        projectadd.setVisible(false);
        projectadd.setGeocode(project.getGeoCoding());
        core.recentProjects.listProjects.add(projectadd);
        recentProjectsObservableList = FXCollections.observableArrayList(core.recentProjects.listProjects);
        updateProjects();
    }

    private ChangeListener<RecentProject> onBackgroundProjectSelectionChanged() {
        return (observable, oldValue, newValue) -> {
            updateProjects();
        };
    }

    void updateProjects() {
        ArrayList<String> badurl = new ArrayList<>();
        // Only projects that are visible and have no survey data yet are read, so a project
        // already loaded is not read again. Each project read sets the redraw flag.
        recentProjectsObservableList.stream().filter(s -> s.isVisible() && s.getCavefile().getSurveyData().isEmpty()).forEach(item -> {
            core.setNeedRedraw(true);
            try (InputStream theFile = new FileInputStream(item.getUrl())) {
                // Only the first entry of the zip is read as the TML document. try-with-resources
                // closes the underlying file stream.
                ZipInputStream stream = new ZipInputStream(theFile);
                stream.getNextEntry();
                item.getCavefile().loadTMLFile(stream, false);
            } catch (IOException | JAXBException | NullPointerException e) {
                // A project without URL (null) cannot be opened either.
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
            } finally {
                // Projects that could not be loaded are dropped from the list
                if (item.getCavefile().getSurveyData().isEmpty()) {
                    // Failed URLs are collected and removed after the stream ends, because
                    // removing from the list while streaming over it could break the iteration.
                    badurl.add(item.getUrl());
                } else {
                    try {
                        // Display data is built only for projects that loaded. A drawing failure
                        // is logged, and the project still counts as finished loading.
                        item.getCavefile().buildDisplayData(true);
                    } catch (DrawingException e) {
                        Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
                    }
                    item.loadingFinished();
                }
            }

        });

        // Removal goes by URL, so every entry with a failed URL is dropped, and only from the
        // observable copy.
        recentProjectsObservableList.removeIf(s -> badurl.contains(s.getUrl()));
        // The table is reset because the field may refer to a newly built list after an add or
        // remove.
        projectsTableView.setItems(recentProjectsObservableList);
        updateGeocodeTreeView();

    }

    /**
     * The listener reaches its tree item through the property's bean and pushes the new checked
     * state to the direct children. Those children carry the same listener, so the change cascades
     * through the whole subtree. The items are independent, so JavaFX itself does not propagate
     * the check.
     */
    private ChangeListener onGeocodeTreeViewCheckBoxChange() {
        return (ChangeListener) (observable, oldValue, newValue) -> {
            BooleanProperty booleanProperty = (BooleanProperty) observable;
            CheckBoxTreeItem checkBox = (CheckBoxTreeItem) booleanProperty.getBean();

            checkBox.getChildren().forEach(item -> {
                ((CheckBoxTreeItem) item).setSelected((Boolean) newValue);
            });
        };
    }

    @FXML
    private void onGeocodeTreeRefresh() {
        // Gathers the names of all checked items at any depth; the root itself is never included.
        ArrayList<String> geocodeKeyWords = new ArrayList<>();
        geocodeKeyWords = getGeocodeKeyWords(geocodeTreeView.getRoot(), geocodeKeyWords);
        final ArrayList<String> keywords = geocodeKeyWords;

        projectsTableView.getItems().forEach(s -> {
            // A project becomes visible when its trimmed, upper-cased geocode contains any checked
            // name as a substring; otherwise it is hidden. For example, "Doubs, France" becomes
            // "DOUBS, FRANCE" and matches FRANCE. A null geocode is always hidden.
            s.setVisible(s.getGeocode() != null && keywords.stream().anyMatch(kw -> s.getGeocode().trim().toUpperCase().contains(kw)));
        });
        // updateProjects then loads the projects that have just become visible.
        updateProjects();
    }

    /**
     * Walks depth-first, parents before their children, adding to and returning the same list.
     */
    private ArrayList<String> getGeocodeKeyWords(TreeItem item, ArrayList<String> keyWords) {
        for (Object s : item.getChildren()) {
            if (((CheckBoxTreeItem) s).isSelected()) {
                keyWords.add(((CheckBoxTreeItem) s).getValue().toString());
            }
            keyWords = getGeocodeKeyWords((TreeItem) s, keyWords);
        }

        return keyWords;
    }


    @FXML
    private void onOpenLibraryProject() {
        // The table is reached through the controller instance registered in the core context.
        if (core.libraryController.projectsTableView.getSelectionModel().isEmpty()) {
            return;
        }
        final RecentProject project = core.libraryController.projectsTableView.getSelectionModel().getSelectedItem();

        if (core.mainCaveFile.hasData()) {
            openDialogLibraryProject(project);
        } else {
            openLibraryProject(project);
        }

    }

    private void openDialogLibraryProject(RecentProject project) {
        // With no buttons given, a confirmation alert shows its default OK and Cancel buttons.
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "This will erase current data.", new ButtonType[0]);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(core.root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        // Only OK goes on; Cancel or closing the dialog does nothing. The table selection is
        // checked again after the modal wait.
        alert.showAndWait().filter((ButtonType response) -> response == ButtonType.OK).ifPresent((ButtonType response) -> {
            if (core.libraryController.projectsTableView.getSelectionModel().isEmpty()) {
                return;
            }
            openLibraryProject(project);
        });
    }

    private void openLibraryProject(RecentProject project) {
        final File file = new File(project.getUrl());
        // A missing file is removed from both the table and listProjects, and an error message is
        // shown.
        if (!file.exists()) {
            // The project does not exist anymore.
            // Remove the project from the list.
            projectsTableView.getItems().remove(project);
            core.recentProjects.listProjects.remove(project);
            core.mainController.showMessage("ERROR- MISSING FILE -");
            return;
        }

        // An undo entry labelled Open File is recorded before the load is queued.
        core.mainController.createUndo("Open File");
        // runLater defers the load to a later pass of the FX thread, so this handler returns
        // first. Errors from the load are only logged.
        Platform.runLater(() -> {
            try {
                core.mainController.loadTMLFile(file);
                System.gc();
                core.mapController.collapseCenterPane();
            } catch (Exception e) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
            }
        });
    }

    private void updateGeocodeTreeView() {
        // The geocodes checked in the old tree are checked again in the new one.
        final ArrayList<String> checked = geocodeTreeView.getRoot() == null ? new ArrayList<>() : getGeocodeKeyWords(geocodeTreeView.getRoot(), new ArrayList<>());
        // On the first call there is no root yet, so nothing was checked to carry over.
        initGeocodeTree();

        // Geocodes are comma separated, most general part last
        projectsTableView.getItems().stream().map(RecentProject::getGeocode)
                .filter(geocode -> geocode != null && !geocode.isEmpty())
                .map(geocode -> geocode.split(","))
                .forEach((String[] codes) -> {
                    // Each geocode is walked from the root, most general code first, so codes that
                    // share parents share nodes. For example, "Doubs, France" and "Jura, France"
                    // give WORLD, then FRANCE, with DOUBS and JURA under the single FRANCE node.
                    TreeItem startItem = geocodeTreeView.getRoot();
                    for (int i = (codes.length - 1); i >= 0; i--) {
                        String code = codes[i].trim().toUpperCase();
                        if (startItem.getChildren().isEmpty() ||
                                startItem.getChildren().stream().noneMatch(s -> ((CheckBoxTreeItem<String>) s).getValue().equals(code))) {
                            CheckBoxTreeItem<String> item = new CheckBoxTreeItem<>(code);
                            item.setIndependent(true);
                            item.setExpanded(true);
                            // A new node regains its earlier checked state by name, so a name
                            // checked anywhere checks every node of that name. The state is set
                            // before the listener is added, so restoring it does not cascade to
                            // children.
                            item.setSelected(checked.contains(code));
                            item.selectedProperty().addListener(onGeocodeTreeViewCheckBoxChange());
                            startItem.getChildren().add(item);
                            startItem = item;

                        } else {
                            // The existing child with this code becomes the parent for the next,
                            // more specific code.
                            startItem = (TreeItem) startItem.getChildren().stream().filter(s -> ((CheckBoxTreeItem) s).getValue().equals(code)).findFirst().get();

                        }
                    }
                });
    }

    private void initGeocodeTree() {
        // Rebuilding the tree replaces the root and its checkbox states; updateGeocodeTreeView
        // checks the formerly checked geocodes again.
        CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("WORLD");
        // This listener lets checking WORLD check every node below it.
        rootItem.selectedProperty().addListener(onGeocodeTreeViewCheckBoxChange());
        rootItem.setIndependent(true);
        rootItem.setExpanded(true);
        geocodeTreeView.setRoot(rootItem);
    }

    void updateUIMapFromSettings() {
        // Binds the checkbox to the setting that shows the library at startup, each side updating
        // the other.
        libraryShowCheckBox.selectedProperty().bindBidirectional(core.settings.showProjectLibraryAtStartProperty());
    }

    @FXML
    private void onCenterPaneMouseEnter(MouseEvent event) {
        // The hovered pane fades to full opacity.
        Utils.paneFadeTo((AnchorPane) event.getSource(), 1.0d);
    }

    @FXML
    private void onCenterPaneMouseExit(MouseEvent event) {
        final double transparency = 0.3d;
        // On exit the pane fades back to 0.3 opacity.
        Utils.paneFadeTo((AnchorPane) event.getSource(), transparency);
    }

}
