package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.DataDisplayMode;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;
import com.garribex.cavelib.utils.ReverseGeoCode;
import com.garribex.mnemo.Mnemo;
import com.garribex.mnemo.Section;
import com.garribex.mnemo.Shot;
import com.garribex.mnemo.SurveyDirection;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

public final class DataWizardController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();
    private final ObservableList<SurveyData> dataWizardSurveyDataCollection
            = FXCollections.observableArrayList();

    private final ArrayList<Section> sectionsMnemo = new ArrayList<>();
    public ListView<CheckBox> explorerSurveyorFormattedNameListView;

    Boolean needFillSectionChoiceBox = true;
    @FXML
    private Accordion dataWizardAccordion;
    @FXML
    private TitledPane projectNameUnitTitledPane;
    @FXML
    private TextField projectNameTextField;
    @FXML
    private ChoiceBox unitChoiceBox;
    @FXML
    private TitledPane startNewSectionTitledPane;
    @FXML
    private GridPane startGPSTypeGridPane;
    @FXML
    private TextField latitudeStartTextField;
    @FXML
    private TextField longitudeStartTextField;
    @FXML
    private TextField depthStartTextField;
    @FXML
    private Label geocodingLabel;
    @FXML
    private TextField geocodingTextField;
    @FXML
    private GridPane startOtherSectionTypeGridPane;
    @FXML
    private ComboBox sectionStartChoiceBox;
    @FXML
    private ChoiceBox stationStartChoiceBox;
    @FXML
    private TextField azimutInTextField;
    @FXML
    private TextField azimutOutTextField;
    @FXML
    private TextField azimutToleranceTextField;
    @FXML
    private ChoiceBox startTypeChoiceBox;
    @FXML
    private Label startValuesOverviewLabel;
    @FXML
    private TitledPane descriptionNewSectionTitledPane;
    @FXML
    private TextField nameNewSectionTextField;
    @FXML
    private DatePicker dateNewSectionDatePicker;
    @FXML
    private ColorPicker colorNewSectionColorPicker;
    @FXML
    private TextField autoNamingCodeNewSectionTextField;
    @FXML
    private ChoiceBox profileTypeNewSectionChoiceBox;
    @FXML
    private CheckBox virutalNewSectionCheckBox;
    @FXML
    private CheckBox lockedNewSectionTextField;
    @FXML

    private ChoiceBox explorerNewSectionChoiceBox;
    @FXML
    private TextField explorerNewSectionTextField;
    @FXML
    private ChoiceBox surveyorNewSectionChoiceBox;
    @FXML
    private TextField surveyorNewSectionTextField;
    @FXML
    private TextArea descriptionSectionTextArea;
    @FXML
    private Label descriptionValuesOverviewLabel;
    @FXML
    private TitledPane dataNewSectionTitledPane;
    @FXML
    private TableView dataWizardTableView;
    @FXML
    private TextField depthReferenceCorrectionTextField;
    @FXML
    private Spinner countDataWizardSpinner;
    @FXML
    private ListView listSectionMnemo;
    @FXML
    private TitledPane mnemoTitledPane;
    @FXML
    private ChoiceBox baudRateChoiceBox;
    @FXML
    private ChoiceBox directionChoiceBox;
    @FXML
    private ChoiceBox depthChoiceBox;
    @FXML
    private ProgressIndicator mnemoDownloadProgressIndicator;
    @FXML
    private ChoiceBox hemisphereChoiceBox;
    @FXML
    private ChoiceBox zoneChoiceBox;
    @FXML
    private TextField XUTMTextField;
    @FXML
    private TextField YUTMTextField;

    private SpinnerValueFactory spinnerValueFactory;
    private int basicCounter = 0;

    /**
     * Round number with specified decimal
     *
     * @param value
     * @param places
     * @return double
     */
    private static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(double) keeps the exact binary value, so a value like 2.675 may round to
        // 2.67 and not 2.68.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * function to initialise the controller. it will fill the choice boxes,
     * init the table view, set the spinners
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        longitudeStartTextField.focusedProperty().addListener(onCoordinateStartChanged());
        latitudeStartTextField.focusedProperty().addListener(onCoordinateStartChanged());

        explorerNewSectionChoiceBox.getSelectionModel().selectedItemProperty().addListener(onSelectedNewExplorerChanged());
        surveyorNewSectionChoiceBox.getSelectionModel().selectedItemProperty().addListener(onSelectedNewSurveyorChanged());
        core.units.getItems().forEach(s -> unitChoiceBox.getItems().add(s.getName()));
        startTypeChoiceBox.getItems().add("<CHOOSE TYPE>");
        startTypeChoiceBox.getItems().add("DEFINED BY GPS COORDINATES");
        startTypeChoiceBox.getItems().add("STARTING FROM OTHER SECTION");
        startTypeChoiceBox.getSelectionModel().selectFirst();
        startTypeChoiceBox.valueProperty().addListener(onStartTypeValueChanged());
        startOtherSectionTypeGridPane.setOpacity(0.0);
        startGPSTypeGridPane.setOpacity(0.0);

        sectionStartChoiceBox.valueProperty().addListener(onStartSectionValueChanged());
        profileTypeNewSectionChoiceBox.getItems().addAll(Arrays.asList(ProfileType.values()));
        profileTypeNewSectionChoiceBox.getSelectionModel().select(ProfileType.VERTICAL);
        Common.buildSurveyDataTableView(dataWizardTableView, DataDisplayMode.DATAWIZARD);
        dataWizardTableView.setItems(dataWizardSurveyDataCollection);
        dataWizardTableView.getColumns().forEach(s -> ((TableColumn) s).setSortable(false));
        dataWizardTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        //countDataWizardSpinner
        spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 200);
        countDataWizardSpinner.setValueFactory(spinnerValueFactory);
        countDataWizardSpinner.getStyleClass().add("arrows-on-left-horizontal");
        countDataWizardSpinner.valueProperty().addListener(onCountDataWizardChanged());

        projectNameUnitTitledPane.setExpanded(true);
        projectNameUnitTitledPane.expandedProperty().addListener(onProjectNameListener());
        startNewSectionTitledPane.expandedProperty().addListener(onStartNewSectionExpanded());
        descriptionNewSectionTitledPane.expandedProperty().addListener(onDescriptionNewSectionExpanded());
        dataWizardTableView.editingCellProperty().addListener(onDataWizardEditingCellChanged());
        sectionStartChoiceBox.setOnMousePressed((e) -> {
            sectionStartChoiceBox.requestFocus();
        });

        mnemoTitledPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                mnemoImport();
            }
        });
        baudRateChoiceBox.getItems().add("9600");
        baudRateChoiceBox.getItems().add("19200");
        baudRateChoiceBox.getItems().add("38400");
        baudRateChoiceBox.getItems().add("57600");
        baudRateChoiceBox.getSelectionModel().select(0);
        mnemoDownloadProgressIndicator.setVisible(false);
        mnemoDownloadProgressIndicator.setProgress(-1.0);

        directionChoiceBox.getItems().add("IN");
        directionChoiceBox.getItems().add("OUT");
        directionChoiceBox.getItems().add("ONEGO");
        depthChoiceBox.getItems().add("DAV");
        depthChoiceBox.getItems().add("PRESSURE");
        directionChoiceBox.setValue("IN");
        depthChoiceBox.setValue("PRESSURE");

        Arrays.stream(Hemisphere.values()).forEach(s -> hemisphereChoiceBox.getItems().add(s.name()));
        // UTM zones run from 1 to 60.
        IntStream.rangeClosed(1, 60).forEach(s -> zoneChoiceBox.getItems().add(s));
    }

    /**
     * Action called when a surveyor is selected in the choice box : put the
     * value in the surveyorNewSectionTextField
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onSelectedNewSurveyorChanged() {
        return observable -> {
            if (surveyorNewSectionChoiceBox.getSelectionModel().isEmpty()) {
                surveyorNewSectionTextField.setText("");
            } else {
                surveyorNewSectionTextField.setText(String.valueOf(surveyorNewSectionChoiceBox.getSelectionModel().getSelectedItem()));
            }
        };
    }

    /**
     * Listener called when the project name/unit pane is expanded or
     * collapsed. It does nothing for now.
     *
     * @return ChangeListener
     *
     */
    private ChangeListener<? super Boolean> onProjectNameListener() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
            }

        };
    }

    /**
     * Listener used to move the editing to the next row once the edit of a
     * cell is committed.
     *
     * @return ChangeListener
     *
     */
    private ChangeListener<TablePosition> onDataWizardEditingCellChanged() {
        return (ObservableValue<? extends TablePosition> observable,
                TablePosition oldValue, TablePosition newValue) -> {
            // Editing going from a cell to none means a commit or cancel, and either one advances
            // to the next row.
            if (oldValue != null && newValue == null) {
                moveNextRow(oldValue);
            }
        };

    }

    /**
     * Utility function use for editing cells. Manage to move cell to the next
     * row after validating editing. !!! Must use Platform.runlater() because
     * when action is relativ to update the UI.
     *
     * @param oldValue
     * @return void
     *
     */
    private void moveNextRow(TablePosition oldValue) {
        // edit() is deferred because calling it inside the editing-cell change is overridden by
        // the table finishing the current edit.
        Platform.runLater(() -> {
            TableView tableView = oldValue.getTableView();
            tableView.edit(oldValue.getRow() + 1, oldValue.getTableColumn());
        });
    }

    /**
     * Action executed when Apply name/unit button is clicked. The function
     * check if unit and name are not null to apply. Finally, it set the name of
     * the cave file
     *
     * @param event
     * @return void
     */
    @FXML
    private void onApplyNameUnit(ActionEvent event) {
        if (projectNameTextField.getText().trim().isEmpty() || unitChoiceBox.getSelectionModel().isEmpty()) {
            return;
        }
        core.mainCaveFile.setCaveName(projectNameTextField.getText());
        core.mainCaveFile.setUnit(core.units.symbolFromName(String.valueOf(unitChoiceBox.getSelectionModel().getSelectedItem())));

        core.mainController.displayHeader();
    }

    /**
     * Collapses the header pane (project name and unit) when the project is
     * defined, expands it otherwise.
     *
     * @param isDefined
     * @return void
     *
     */
    void dataWizardProjectDefined(boolean isDefined) {
        if (isDefined) {
            projectNameUnitTitledPane.setExpanded(false);
        } else {
            projectNameUnitTitledPane.setExpanded(true);
        }
    }

    /**
     * Reset the wizard data to be used for a new section
     *
     * @return void
     *
     */
    void resetDataWizard() {
        unitChoiceBox.getSelectionModel().clearSelection();
        projectNameTextField.clear();
        fillSectionStartChoiceBox();
    }

    /*=================================================================
    =======================INITIALISTION OF THE SECTION START COMBOX FUNCTIONS=======================
    =================================================================*/
    /**
     * Action called when user Apply data start buttont is clicked. Check
     * validity of the input value (real, min-max) by calling different method
     * of the Common class. When all data are valid, set the description area
     * with summary of values, collpase the start area and open the description
     * pane.
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onApplyStartData(ActionEvent event) {
        String indexSelected = (String) startTypeChoiceBox.getSelectionModel().getSelectedItem();
        if (indexSelected.equals("DEFINED BY GPS COORDINATES")) {
            // Latitude is only accepted between -70 and 70, and depth may be any finite number.
            boolean validateTextFieldLatitude = Common.validateTextField(latitudeStartTextField, -70, 70);
            boolean validateTextFieldLongitude = Common.validateTextField(longitudeStartTextField, -180, 180);
            boolean validateTextFieldDepth = Common.validateTextField(depthStartTextField, -Double.MAX_VALUE, Double.MAX_VALUE);
            if (!validateTextFieldLatitude || !validateTextFieldLongitude || !validateTextFieldDepth) {
                return;
            }
            descriptionNewSectionTitledPane.setExpanded(true);
            startValuesOverviewLabel.setText("Longitude : " + longitudeStartTextField.getText()
                    + " Latitude : " + latitudeStartTextField.getText()
                    + " Depth : " + depthStartTextField.getText());
            startNewSectionTitledPane.setExpanded(false);
            fillSurveyorExplorerChoiceBox();
        }
        if (indexSelected.equals("STARTING FROM OTHER SECTION")) {
            boolean validateStation = validateChoiceBox(stationStartChoiceBox);
            if (validateStation) {
                // The station ID is the text before the first ":" in the station label. Every
                // place that builds these labels must keep "ID : " at the front.
                int stationID = Integer.valueOf(String.valueOf(stationStartChoiceBox.getValue()).split(":")[0].trim());
                String sectionName = core.mainCaveFile.findFastByID(stationID).getSectionNoTags();
                descriptionNewSectionTitledPane.setExpanded(true);
                startValuesOverviewLabel.setText("Section : " + sectionName
                        + " Station : " + String.valueOf(stationStartChoiceBox.getSelectionModel().getSelectedItem()));
                startNewSectionTitledPane.setExpanded(false);
                fillSurveyorExplorerChoiceBox();

            }
        }
    }

    /**
     * Action called when the start type is changed : shows the matching start
     * pane (GPS coordinates or other section)
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onStartTypeValueChanged() {
        return observable -> {
            String indexSelected = (String) startTypeChoiceBox.getSelectionModel().getSelectedItem();
            if (indexSelected.equals("<CHOOSE TYPE>")) {
                Utils.paneFadeOut(startOtherSectionTypeGridPane);
                Utils.paneFadeOut(startGPSTypeGridPane);
                startNewSectionTitledPane.setExpanded(false);
            }
            if (indexSelected.equals("DEFINED BY GPS COORDINATES")) {
                Utils.paneFadeTo(startGPSTypeGridPane, 1);
                Utils.paneFadeOut(startOtherSectionTypeGridPane);
                startNewSectionTitledPane.setExpanded(true);
                startOtherSectionTypeGridPane.setMouseTransparent(true);
                startGPSTypeGridPane.setMouseTransparent(false);
            }
            if (indexSelected.equals("STARTING FROM OTHER SECTION")) {
                // With no data in the project there is nothing to start from, so the choice falls
                // back to GPS. That selection fires this listener again.
                if (!core.mainCaveFile.hasData()) {
                    startTypeChoiceBox.getSelectionModel().select(1);
                } else {
                    Utils.paneFadeTo(startOtherSectionTypeGridPane, 1);
                    Utils.paneFadeOut(startGPSTypeGridPane);
                    startNewSectionTitledPane.setExpanded(true);
                    startOtherSectionTypeGridPane.setMouseTransparent(false);
                    startGPSTypeGridPane.setMouseTransparent(true);
                }
            }
        };
    }

    /**
     * function to fill the section choice box. This function initiates a task
     * searching the list of unique section names.
     *
     * @return void
     *
     */
    private void fillSectionStartChoiceBox() {
        sectionStartChoiceBox.getItems().clear();
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("GetSectionNamesTask");
        }

        initGetSectionNamesTask();
        builder.executeTask(builder.getSearchSectionNamesTask(), "FILL SECTION NAME");

    }

    private void initGetSectionNamesTask() {
        /**
         * This task get the list or section name. It find the section name in
         * the cavefile without the tags and store it in the cave file list
         * named listSectionNames.
         */
        builder.setSearchSectionNamesTask(new Task<Void>() {
            @Override
            public Void call() {
                // The names are made distinct and sorted off the UI thread. The choice box is only
                // filled later, on the FX thread.
                core.mainCaveFile.setListSectionNames(
                        new ArrayList<>(core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSectionNoTags)
                                .distinct().sorted().collect(Collectors.toList()))
                );
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                builder.removeTask(this);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("GetSectionNamesTask", "Task done");
                }
                //calls the function to fill the section choice box
                Platform.runLater(() -> {
                    needFillSectionChoiceBox = true;
                    fillSectionChoiceBox();
                });
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
            }
        });
    }

    /*=================================================================
    =======================INITIALISTION OF THE SECTION START COMBOX FUNCTIONS=======================
    =================================================================*/
    /**
     * function called after the task for getting the section name list is done.
     * this function populated the chooise box
     *
     * @return void
     *
     */
    synchronized void fillSectionChoiceBox() {
        sectionStartChoiceBox.getItems().clear();
        core.mainCaveFile.getListSectionNames().forEach(s -> sectionStartChoiceBox.getItems().add(s));
        needFillSectionChoiceBox = false;
    }

    /**
     * When section start is changed the function add the station with in the
     * section added to the station start search
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onStartSectionValueChanged() {
        return observable -> {
            fillStationStartChoiceBox();
        };
    }

    /**
     * function to populated the station combox box with value retrieved from
     * the station name into the choice box
     *
     * @return void
     *
     */
    private void fillStationStartChoiceBox() {
        stationStartChoiceBox.getItems().clear();
        String selectedSection = String.valueOf(sectionStartChoiceBox.getSelectionModel().getSelectedItem());
        core.mainCaveFile.getSurveyData().stream()
                .filter(s -> s.getSectionNoTags().equals(selectedSection))
                .forEach(s -> {
                    stationStartChoiceBox.getItems().add(s.getID() + " : " + s.getName() + " : "
                            + s.getAzimut() + "° " + s.getLength() + "↔ " + s.getDepth() + "↓");
                });
    }

    /**
     * Apply button when clicked ; check the validity of the sectino name
     * explorer and surveyor and date to then open the data pane TitledPane
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onApplyDescriptionData(ActionEvent event) {
        boolean validateNotEmptyTextField = validateNotEmptyControl(nameNewSectionTextField);
        boolean validateNotEmptyComboBox = validateNotAllEmptyControls(explorerNewSectionTextField, surveyorNewSectionTextField);
        boolean validateNotEmptyDatePicker = validateNotEmptyControl(dateNewSectionDatePicker);
        if (!validateNotEmptyTextField || !validateNotEmptyComboBox || !validateNotEmptyDatePicker) {
            return;
        }
        descriptionValuesOverviewLabel.setText(nameNewSectionTextField.getText()
                + " : (EXP) " + explorerNewSectionTextField.getText() + "(SUR) " + surveyorNewSectionTextField.getText() + " : "
                + dateNewSectionDatePicker.getValue().format(DateTimeFormatter.ISO_DATE)
                + "  (" + autoNamingCodeNewSectionTextField.getText() + " - "
                + String.valueOf(profileTypeNewSectionChoiceBox.getValue())
                + " - Virtual : " + virutalNewSectionCheckBox.isSelected()
                + " - Locked : " + lockedNewSectionTextField.isSelected()
                + ")"
        );
        descriptionValuesOverviewLabel.setStyle("-fx-border-color : "
                + Utils.encodeWebColor(colorNewSectionColorPicker.getValue()));
        dataNewSectionTitledPane.setExpanded(true);
    }

    /**
     * util function which fails only when both controls are empty
     *
     * @param controlA
     * @param controlB
     * @return boolean
     *
     */
    private boolean validateNotAllEmptyControls(TextField controlA, TextField controlB) {
        // This fails only when both fields are blank. A single name is enough, and both fields get
        // highlighted.
        if (controlA.getText().isBlank() && controlB.getText().isBlank()) {
            controlA.setStyle("-fx-background-color: #FF4444");
            controlB.setStyle("-fx-background-color: #FF4444");
            return false;
        } else {
            controlA.setStyle("");
            controlB.setStyle("");
            return true;
        }
    }

    /*=================================================================
    =======================SURVEYOR AND EXPLORER FUNCTIONS=======================
    =================================================================*/
    /**
     * Fill choicebox with the explorer value when the starting section panel is
     * changed
     *
     * @return void
     *
     */
    private void fillSurveyorExplorerChoiceBox() {
        this.explorerNewSectionChoiceBox.getItems().clear();
        core.mainCaveFile.getSurveyData().stream()
                .map(SurveyData::getXMLExplorer)
                .distinct()
                .forEach(s -> this.explorerNewSectionChoiceBox.getItems().add(s));

        this.surveyorNewSectionChoiceBox.getItems().clear();
        core.mainCaveFile.getSurveyData().stream()
                .map(SurveyData::getXMLSurveyor)
                .distinct()
                .forEach(s -> this.surveyorNewSectionChoiceBox.getItems().add(s));

        this.explorerSurveyorFormattedNameListView.getItems().clear();
        // Explorers and surveyors from the XML fields are split on ";" or ",", then trimmed and
        // capitalized. Plain explorer values are used only for rows with both XML fields empty.
        List<String> listRawExplorerInXML = core.mainCaveFile.getSurveyData().stream().map(SurveyData::getXMLExplorer).distinct().toList();
        List<String> listRawSurveyorInXML = core.mainCaveFile.getSurveyData().stream().map(SurveyData::getXMLSurveyor).distinct().toList();
        List<String> listRawExplorerSurveyorNotXML = core.mainCaveFile.getSurveyData().stream().filter(e -> e.getXMLExplorer().isEmpty() && e.getXMLSurveyor().isEmpty()).map(SurveyData::getExplorer).distinct().toList();
        List<String> formattedExploNameList = new ArrayList<>();
        for (String exploRaw : listRawSurveyorInXML) {
            String[] listName = exploRaw.replace(";", ",").split(",");
            for (String nameExplo : listName) {
                formattedExploNameList.add(capitalizeName(nameExplo.trim()));
            }
        }
        for (String exploRaw : listRawExplorerInXML) {
            String[] listName = exploRaw.replace(";", ",").split(",");

            for (String nameExplo : listName) {
                formattedExploNameList.add(capitalizeName(nameExplo.trim()));
            }
        }
        for (String exploRaw : listRawExplorerSurveyorNotXML) {
            String[] listName = exploRaw.replace(";", ",").split(",");
            for (String nameExplo : listName) {

                formattedExploNameList.add(capitalizeName(nameExplo.trim()));
            }
        }
        // Blank fragments and duplicates are dropped after capitalizing, so "jane doe" and "Jane
        // Doe" give a single checkbox.
        formattedExploNameList.stream().filter(s -> !s.isBlank()).distinct().sorted().forEach(e -> {
            explorerSurveyorFormattedNameListView.getItems().add(new CheckBox(e));
        });

    }

    /**
     * Function to capitalize each name for explorer and surveyor value : take
     * the string and capitilize each first letter of the word
     *
     * @param fullName
     * @return String
     *
     */
    private String capitalizeName(String fullName) {
        char[] charArray = fullName.toCharArray();
        boolean foundSpace = true;
        for (int i = 0; i < charArray.length; i++) {

            // If the char is a letter
            if (Character.isLetter(charArray[i])) {
                // If space is found
                if (foundSpace) {
                    // Letter is uppercase
                    charArray[i] = Character.toUpperCase(charArray[i]);
                    foundSpace = false;
                }
            } else {
                // Set space found is true
                foundSpace = true;
            }
        }

        // Convert the letter array to string
        fullName = String.valueOf(charArray);
        return fullName;
    }

    /**
     * Action called when an explorer is selected in the choice box : put the
     * value in the explorerNewSectionTextField
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onSelectedNewExplorerChanged() {
        return observable -> {
            if (explorerNewSectionChoiceBox.getSelectionModel().isEmpty()) {
                explorerNewSectionTextField.setText("");
            } else {
                explorerNewSectionTextField.setText(String.valueOf(explorerNewSectionChoiceBox.getSelectionModel().getSelectedItem()));
            }
        };
    }

    /**
     * Action called when the spiner is changed : call the refresh table view
     * Function.
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onCountDataWizardChanged() {
        return observable -> {
            refreshDataWizardTableView();
        };
    }

    /**
     * Action with refresh the table view and check the number of line which is
     * given by the number of spinner argument. It also constructed the
     * different fields of the surveydata necess ary. IF spinner is greater than
     * table view, it add lines ; otherwise it removes some.
     *
     * @return void
     *
     */
    private void refreshDataWizardTableView() {
        // Rows are removed from the end, so rows already typed at the top are kept when the count
        // shrinks.
        while (dataWizardTableView.getItems().size() > (int) countDataWizardSpinner.getValue()) {
            dataWizardTableView.getItems().remove(dataWizardTableView.getItems().size() - 1);
        }
        while (dataWizardTableView.getItems().size() < (int) countDataWizardSpinner.getValue()) {
            // New rows take the virtual, locked and profile settings as they are at this moment.
            // Existing rows are not updated when those options change.
            SurveyData survey = new SurveyData();
            if (virutalNewSectionCheckBox.isSelected()) {
                survey.setType(TypeShot.VIRTUAL.name());
            } else {
                survey.setType(TypeShot.REAL.name());
            }
            if (lockedNewSectionTextField.isSelected()) {
                survey.setLocked(true);
            }
            survey.setProfileType(String.valueOf(profileTypeNewSectionChoiceBox.getValue()));
            dataWizardTableView.getItems().add(survey);
        }
        // This also clears a table left non-empty through deleteLine, so a count of 0 always gives
        // no rows.
        if ((int) countDataWizardSpinner.getValue() == 0) {
            dataWizardTableView.getItems().clear();
        }
        autoNameNewStations();
    }

    /**
     * Action called when refresh table view or frombook. This function add
     * ID/name for each station according to ID
     *
     * @return void
     *
     */
    private void autoNameNewStations() {
        // The IDs restart at 1 on each pass, in table order. Names are overwritten only when an
        // auto-naming code is given, so "ST" gives ST1, ST2 and so on.
        int counter = 1;
        for (Object item : dataWizardTableView.getItems()) {
            SurveyData surveydata = (SurveyData) item;
            if (!autoNamingCodeNewSectionTextField.getText().isEmpty()) {
                surveydata.setName(autoNamingCodeNewSectionTextField.getText() + counter);
            }
            surveydata.setID(counter);
            counter++;
        }
    }

    /**
     * Validate the push of the secion to Cavefile. The function ckeck the
     * validity of the depth difference and asks the user for confirmation.
     * Action called when button add section inside the cave structure is
     * clicked, it concatenate all info of the different fields (texts and
     * choice boxes) to create the new leg / section and to send this data to
     * the cavefile. THis function use the getExplorerSurveyorXML from the
     * surveyData file. If the starting point is define by gps coordinates, it
     * use the longitude and atitude and depth to create the first station.
     * Otherwise, the new section starts from the chosen station.
     *
     * @return void
     *
     */
    @FXML
    private void onAddSection(ActionEvent event) {
        if (core.mainCaveFile.getUnit() == null || core.mainCaveFile.getUnit().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Name or unit have not been defined for the project.", ButtonType.OK);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(core.root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }
        int indexIncoherentData = validateLengthDataWizard();
        if (indexIncoherentData != -1) {
            dataWizardTableView.getSelectionModel().select(indexIncoherentData);
            Alert alertLength = new Alert(Alert.AlertType.INFORMATION, "The length of the shot are not coherent with the depth variation.");
            alertLength.initModality(Modality.APPLICATION_MODAL);
            alertLength.initOwner(core.root.getScene().getWindow());
            alertLength.getDialogPane().setHeaderText(null);
            alertLength.showAndWait();
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Add this section to the project ?");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(core.root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();
        // Only CANCEL or CLOSE aborts. A missing result, or any other button, lets the add go
        // ahead.
        if (result.isPresent() && (result.get() == ButtonType.CANCEL || result.get() == ButtonType.CLOSE)) {
            return;
        }

        if (core.mainCaveFile.isSectionExisting(nameNewSectionTextField.getText().trim())) {
            Alert alertLength = new Alert(Alert.AlertType.CONFIRMATION, "A section with the same name already exists. Push it ?");
            alertLength.initModality(Modality.APPLICATION_MODAL);
            alertLength.initOwner(core.root.getScene().getWindow());
            alertLength.getDialogPane().setHeaderText(null);
            Optional<ButtonType> resultsectionexist = alertLength.showAndWait();
            if (resultsectionexist.isPresent() && (resultsectionexist.get() == ButtonType.CANCEL || resultsectionexist.get() == ButtonType.CLOSE)) {
                return;
            }
        }
        // The undo point is created after every confirmation, so a cancelled dialog never leaves
        // an empty undo step.
        core.mainController.createUndo("Add Section to project");
        if (!geocodingTextField.getText().isEmpty()) {
            core.mainCaveFile.setGeoCoding(geocodingTextField.getText());
        }
        int comesFromID;
        Object[] data = dataWizardTableView.getItems().toArray();
        boolean isStartFromOtherSection = startTypeChoiceBox.getValue().equals("STARTING FROM OTHER SECTION");
        if (isStartFromOtherSection) {
            // The new section hangs off the chosen existing station. Otherwise a START station is
            // created first, and its ID becomes the anchor.
            comesFromID = Integer.valueOf(String.valueOf(stationStartChoiceBox.getValue()).split(":")[0].trim());
        } else {
            // The description tags are attached to the START station name, so the section
            // description is stored once. Depth in and out both use the typed start depth.
            comesFromID = core.mainCaveFile.addStation(nameNewSectionTextField.getText() + (descriptionSectionTextArea.getText().isBlank() ? "" : "<SectionDescription>" + descriptionSectionTextArea.getText() + "</SectionDescription>"),
                    SurveyData.getExplorerSurveyorXML(explorerNewSectionTextField.getText(), surveyorNewSectionTextField.getText()),
                    dateNewSectionDatePicker.getValue(),
                    autoNamingCodeNewSectionTextField.getText().isEmpty() ? "START" : autoNamingCodeNewSectionTextField.getText() + "0",
                    0.0,
                    0.0,
                    Double.parseDouble(depthStartTextField.getText().trim()),
                    Double.parseDouble(depthStartTextField.getText().trim()),
                    -1,
                    -1,
                    TypeShot.START.name(),
                    colorNewSectionColorPicker.getValue(),
                    Double.parseDouble(longitudeStartTextField.getText().trim()),
                    Double.parseDouble(latitudeStartTextField.getText().trim()),
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    TypeShot.START.name(),
                    ProfileType.VERTICAL.name(),
                    true
            );
        }
        // Each row is chained to the station added just before it, so the table order sets the
        // section topology.
        for (int i = 0; i < dataWizardTableView.getItems().size(); i++) {
            SurveyData sdata = (SurveyData) data[i];
            // When starting from another section there is no START station, so the description
            // goes on the first row instead.
            comesFromID = core.mainCaveFile.addStation(nameNewSectionTextField.getText() + ((isStartFromOtherSection && i == 0) ? (descriptionSectionTextArea.getText().isBlank() ? "" : "<SectionDescription>" + descriptionSectionTextArea.getText() + "</SectionDescription>") : ""),
                    SurveyData.getExplorerSurveyorXML(explorerNewSectionTextField.getText(), surveyorNewSectionTextField.getText()),
                    dateNewSectionDatePicker.getValue(),
                    sdata.getName(),
                    sdata.getAzimut(),
                    sdata.getLength(),
                    -1.0,
                    sdata.getDepth(),
                    comesFromID,
                    -1,
                    sdata.getType(),
                    colorNewSectionColorPicker.getValue(),
                    0.0,
                    0.0,
                    sdata.getUp(),
                    sdata.getDown(),
                    sdata.getLeft(),
                    sdata.getRight(),
                    sdata.getComment(),
                    sdata.getProfileType(),
                    sdata.isLocked()
            );
        }
        Alert alertLength = new Alert(Alert.AlertType.INFORMATION, "Section was successfully added");
        alertLength.initModality(Modality.APPLICATION_MODAL);
        alertLength.initOwner(core.root.getScene().getWindow());
        alertLength.getDialogPane().setHeaderText(null);
        alertLength.showAndWait();
        // The reset runs after the add, and it clears the unit choice and reloads the section
        // names, including the new one.
        resetDataWizard();
        builder.rebuildRedraw();
        core.mainController.initHeaderAndDataView();
        core.dataTableController.resetDataFilters();
        core.mainController.goToMap();
    }

    /**
     * Utility function check the coherecny of lenght and depth variation for
     * each line by comparing this value to the previous leg.
     *
     * @return int : -1 if no error, othewise the index on the line with error
     *
     */
    private int validateLengthDataWizard() {
        double comesFromDepth;
        if (startTypeChoiceBox.getValue().equals("DEFINED BY GPS COORDINATES")) {
            comesFromDepth = Double.valueOf(depthStartTextField.getText().trim());
        } else {
            comesFromDepth = extractDepthFromStartChoice();
        }
        for (int i = 0; i < dataWizardTableView.getItems().size(); i++) {
            // Each shot must be at least as long as the change in depth from the previous station.
            // For example, a shot of length 3 can't go from depth 10 to depth 15. The first row is
            // compared with the start depth.
            if (((SurveyData) dataWizardTableView.getItems().get(i)).getLength()
                    < Math.abs(((SurveyData) dataWizardTableView.getItems().get(i)).getDepth() - comesFromDepth)) {
                return i;
            } else {
                // The reference only moves forward on valid rows. The first invalid row is
                // returned and ends the check.
                comesFromDepth = ((SurveyData) dataWizardTableView.getItems().get(i)).getDepth();
            }
        }
        return -1;
    }

    /**
     * Action called when titled pane for start new section is expanded :
     * display the geocoding field only when the project has no data yet.
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onStartNewSectionExpanded() {
        return observable -> {
            if (startNewSectionTitledPane.isExpanded()) {
                geocodingTextField.setVisible(!core.mainCaveFile.hasData());
                geocodingLabel.setVisible((!core.mainCaveFile.hasData()));
            }
        };
    }

    /**
     * Action called when titled pane for description is expanded : does
     * nothing for now.
     *
     * @return InvalidationListener
     *
     */
    private InvalidationListener onDescriptionNewSectionExpanded() {
        return observable -> {
            if (descriptionNewSectionTitledPane.isExpanded()) {
            }
        };
    }

    /**
     * Validate Choice box
     *
     * @param choiceBox
     * @return boolean
     *
     */
    private boolean validateChoiceBox(ChoiceBox choiceBox) {
        if (choiceBox.getValue() == null) {
            choiceBox.setStyle("-fx-background-color: #FF4444");
            return false;
        }

        choiceBox.setStyle("");
        return true;

    }

    /**
     * validate properly not empty controls
     *
     * @param control
     * @return boolean
     *
     */
    private boolean validateNotEmptyControl(TextField control) {
        if (control.getText().isEmpty()) {
            control.setStyle("-fx-background-color: #FF4444");
            return false;
        }
        control.setStyle("");
        return true;
    }

    /**
     * Validate Datepicker controls
     *
     * @param control
     * @return boolean
     *
     */
    private boolean validateNotEmptyControl(DatePicker control) {
        if (control.getValue() == null) {
            control.setStyle("-fx-background-color: #FF4444");
            return false;
        }
        control.setStyle("");
        return true;
    }

    /**
     * Utility function which return depth choosed in the the combobox of the
     * stations
     *
     * @return double and depth
     *
     */
    private double extractDepthFromStartChoice() {

        // This parses the depth back out of the "ID : name : az° len↔ depth↓" label, between ↔ and
        // ↓. Changing that label format anywhere it is built breaks this parse.
        return Double.valueOf(((String) stationStartChoiceBox.getSelectionModel().getSelectedItem()).split("↔")[1].split("↓")[0]);

    }

    /**
     * Action called when the view Start station button is clicked. It move the
     * map view to the position of the station and call the animation object to
     * see the station amid a crowd
     *
     * @return void
     *
     */
    @FXML
    private void onViewStartStation() {
        core.mainController.goToMap();
        try {
            int stationID = Integer.valueOf(String.valueOf(stationStartChoiceBox.getValue()).split(":")[0].trim());
            core.mapController.centerView(stationID);
            core.mapController.animateStation(stationID);
        } catch (Exception e) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Action called when search station from azimut is clicked. The function
     * check/validate the value correctness and search in all values is station
     * match a incoming azimut
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onSearchStartStation(ActionEvent event) {

        sectionStartChoiceBox.getSelectionModel().clearSelection();
        stationStartChoiceBox.getItems().clear();
        // The tolerance may be up to 180°, and 180 matches every azimut.
        boolean validateTextField = Common.validateTextField(azimutInTextField, -360, 360);
        boolean validateTextField1 = Common.validateTextField(azimutOutTextField, -360, 360);
        boolean validateTextField2 = Common.validateTextField(azimutToleranceTextField, 0, 180);
        if (!validateTextField || !validateTextField1 || !validateTextField2) {
            return;
        } else {
            double azimutIn = Double.parseDouble(azimutInTextField.getText());
            double azimutOut = Double.parseDouble(azimutOutTextField.getText());
            double tolerance = Double.parseDouble(azimutToleranceTextField.getText());

            Stream<SurveyData> obs = core.mainCaveFile.getSurveyData().stream()
                    .filter(s -> ((Math.abs(s.getAzimut() - azimutIn)) <= tolerance));
            // A station matches when its own azimut is within the tolerance of IN and at least one
            // station shot from it is within the tolerance of OUT. The differences are not wrapped
            // at 360.
            Stream<SurveyData> foundStation = obs.filter(s -> core.mainCaveFile.getSurveyData().stream()
                    .filter(t -> t.getFromID() == s.getID()).anyMatch(t -> (Math.abs(t.getAzimut() - azimutOut)) <= tolerance));
            List<String> foundStationsString = foundStation.map(
                    s -> s.getID() + " : " + s.getName() + " : " + s.getAzimut() + "° " + s.getLength() + "↔ " + s.getDepth() + "↓")
                    .collect(Collectors.toList());
            stationStartChoiceBox.setItems(FXCollections.observableArrayList(foundStationsString));
            stationStartChoiceBox.show();
        }
    }

    /**
     * Action called when convert depth Feet to Meter is clicked. THe function
     * convert the depth value by calling the round2decimal function from Utils
     * class
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertDepthFTtoM(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setDepth(Utils.roundTo2Decimal(((SurveyData) s).getDepth() * 0.3048)));
    }

    /**
     * Action called when convert left-right-up-down from Feet to Meter is
     * clicked. THe function convert the depth value by calling the
     * round2decimal function from Utils class for each of the left-right-etc
     * value of the table view
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertLRUDFTtoM(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> {
            ((SurveyData) s).setUp(Utils.roundTo2Decimal(((SurveyData) s).getUp() * 0.3048));
            ((SurveyData) s).setDown(Utils.roundTo2Decimal(((SurveyData) s).getDown() * 0.3048));
            ((SurveyData) s).setRight(Utils.roundTo2Decimal(((SurveyData) s).getRight() * 0.3048));
            ((SurveyData) s).setLeft(Utils.roundTo2Decimal(((SurveyData) s).getLeft() * 0.3048));
        });
    }

    /**
     * Action called when convert left-right-up-down to Feet from meter is
     * clicked. THe function convert the depth value by calling the
     * round2decimal function from Utils class for each of the left-right-etc
     * value of the table view
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertLRUDMtoFT(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> {
            ((SurveyData) s).setUp(Utils.roundTo2Decimal(((SurveyData) s).getUp() * 3.28083989));
            ((SurveyData) s).setDown(Utils.roundTo2Decimal(((SurveyData) s).getDown() * 3.28083989));
            ((SurveyData) s).setRight(Utils.roundTo2Decimal(((SurveyData) s).getRight() * 3.28083989));
            ((SurveyData) s).setLeft(Utils.roundTo2Decimal(((SurveyData) s).getLeft() * 3.28083989));
        });
    }

    /**
     * Action called when convert depth from Meter to Feet is clicked. The
     * function multiplies the depth value by the meter to feet factor and
     * rounds it to 2 decimals
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertDepthMtoFT(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setDepth(Utils.roundTo2Decimal(((SurveyData) s).getDepth() * 3.28083989)));
    }

    /**
     * Action called when convert DVec to Pressure is clicked. The function
     * calls the convert inclination degree to depth function
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertInclinationDtoP(ActionEvent event) {
        convertInclinationDegreetoDepth();
    }

    /**
     * Function to convert the inclination (degree) stored as depth into depth
     * values : starting from the start depth, each depth is decreased by the
     * length of the shot multiplied by sin(inclination)
     *
     * @return void
     * @throws NumberFormatException
     *
     */
    private void convertInclinationDegreetoDepth() throws NumberFormatException {
        double comesFromDepth;
        if (startTypeChoiceBox.getValue().equals("DEFINED BY GPS COORDINATES")) {
            comesFromDepth = Double.valueOf(depthStartTextField.getText().trim());
        } else {
            comesFromDepth = extractDepthFromStartChoice();
        }
        double lastdepth = comesFromDepth;
        for (Object s : dataWizardTableView.getItems()) {
            // Before this runs, the depth column holds the inclination in degrees. Each depth is
            // the previous depth minus length·sin(inclination), rounded to 2 decimals. For
            // example, starting at 0 with length 10 and 30°, the result is -5.0. Running it twice
            // corrupts the values.
            lastdepth = Utils.roundTo2Decimal(lastdepth - ((SurveyData) s).getLength()
                    * Math.sin(((SurveyData) s).getDepth() / 360 * java.lang.Math.PI * 2));
            ((SurveyData) s).setDepth(lastdepth);
        }
    }

    /**
     * Action called when convert Pressure to DVec is clicked. The depth value
     * is a slope in percent : it is converted to degrees by using the Atan
     * function, then the convert inclination degree to depth function is
     * called
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertInclinationPtoD(ActionEvent event) {
        // The percent slope is turned into degrees with atan(p/100); for example, 100% becomes
        // 45°. Only then are the degrees turned into depths.
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setDepth(Utils.roundTo2Decimal(
                Math.atan(((SurveyData) s).getDepth() / 100)
                        * 180 / Math.PI
        )));
        convertInclinationDegreetoDepth();
    }

    /**
     * Action called when convert Length Feet to Meter is clicked. The function
     * multiplies the length value by the feet to meter factor and calls the
     * roundTo2Decimal
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertLengthFTtoM(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setLength(Utils.roundTo2Decimal(
                ((SurveyData) s).getLength() * 0.3048
        )));
    }

    /**
     * Action called when convert Length Meter to Feet is clicked. The function
     * multiplies the length value by the meter to feet factor and calls the
     * roundTo2Decimal
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onConvertLengthMtoFT(ActionEvent event) {
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setLength(Utils.roundTo2Decimal(
                ((SurveyData) s).getLength() * 3.28083989
        )));
    }

    /**
     * Correct the depth references by using the depth of the first start
     * station of the cave file
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onCorrectionDepthReference(ActionEvent event) {
        boolean blnValidation = Common.validateTextField(depthReferenceCorrectionTextField, -200, 200);
        if (!blnValidation) {
            return;
        } else {
            double correction = Double.parseDouble(depthReferenceCorrectionTextField.getText());
            double refdepth = core.mainCaveFile.findFastByID(core.mainCaveFile.getFirstStartId()).getDepthIn();
            // Every depth is shifted by (first start station's depth-in minus the entered
            // correction). The correction must be within -200 to 200.
            double corr = refdepth - correction;
            dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setDepth(((SurveyData) s).getDepth() + corr));

        }
    }

    /**
     * Action called when reverse azimut button is clicked. The function uses
     * the 360 modulo to reverse the azimut
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onReverseAzimut(ActionEvent event) {
        // Adding 180 and taking % 360 keeps the result between 0 and 360 for non-negative input;
        // for example, 270 becomes 90.
        dataWizardTableView.getItems().forEach(s -> ((SurveyData) s).setAzimut((((SurveyData) s).getAzimut() + 180) % 360));
    }

    /**
     * After confirmation, empties the section wizard : clears the data table,
     * collapses the description and data panes, expands the start pane and
     * resets the start and description fields.
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onResetSection(ActionEvent event) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Reset the Section Wizard ?");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(core.root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.CANCEL || result.get() == ButtonType.CLOSE)) {
            return;
        }

        dataWizardTableView.getItems().clear();
        dataNewSectionTitledPane.setExpanded(false);
        descriptionNewSectionTitledPane.setExpanded(false);
        startNewSectionTitledPane.setExpanded(true);

        startTypeChoiceBox.getSelectionModel().select(0);
        sectionStartChoiceBox.getSelectionModel().clearSelection();
        stationStartChoiceBox.getSelectionModel().clearSelection();
        startValuesOverviewLabel.setText("");
        descriptionValuesOverviewLabel.setText("");
        descriptionValuesOverviewLabel.setStyle("");

        nameNewSectionTextField.setText("");
        autoNamingCodeNewSectionTextField.setText("");
        explorerNewSectionChoiceBox.getSelectionModel().clearSelection();
        surveyorNewSectionChoiceBox.getSelectionModel().clearSelection();
        dateNewSectionDatePicker.setValue(null);
        colorNewSectionColorPicker.setValue(Color.WHITE);

    }

    /**
     * Listener changing the content of geocoding text field if online buy
     * inspecting changing in the value for longitude / latitude of the
     * beginning of a cave.
     *
     * @return ChangeListener
     *
     */
    private ChangeListener onCoordinateStartChanged() {
        return (observable, oldValue, newValue) -> {
            // Geocoding is only looked up for the first section of an empty project. That matches
            // the field only being shown in that case.
            if (core.mainCaveFile.hasData()) {
                return;
            }

            try {
                double latitude = Double.parseDouble(latitudeStartTextField.getText());
                double longitude = Double.parseDouble(longitudeStartTextField.getText());

                if (!Utils.testInet("www.google.com")) {
                    return;
                }
                // Non-numeric or empty coordinates are silently ignored by the catch below, so
                // focus changes while typing never raise errors.
                builder.executeTask(new retrieveGeoCodeTask(latitude, longitude), "Get Geocode");
            } catch (NumberFormatException | NullPointerException e) {
            }

        };
    }

    /**
     * Function use by other component (typically mapcontroller) to set the
     * dataWizard to start from another section choosed by the user. This is
     * done by populating the station start field with the station chosen by
     * the user. Function execute the application of the section/station start
     * and reinitialize the new section informations. StationInteraction is
     * here to select the final station for the a section start
     *
     * @param stationInteraction
     * @return void
     *
     */
    void startNewSection(StationInteraction stationInteraction) {

        startTypeChoiceBox.getSelectionModel().select("STARTING FROM OTHER SECTION");

        List<String> foundStationsString = core.mainCaveFile.getSurveyData().stream().filter(
                s -> (s.getID() == (stationInteraction.getIDFirstInteraction())))
                .map(
                        s -> s.getID() + " : " + s.getName() + " : " + s.getAzimut() + "° " + s.getLength() + "↔ " + s.getDepth() + "↓")
                .collect(Collectors.toList());
        stationStartChoiceBox.setItems(FXCollections.observableArrayList(foundStationsString));
        stationStartChoiceBox.getSelectionModel().selectFirst();

        startNewSectionTitledPane.setExpanded(true);
        // Passing null is fine because onApplyStartData never reads the event.
        onApplyStartData(null);
        nameNewSectionTextField.clear();
        explorerNewSectionTextField.clear();
        surveyorNewSectionTextField.clear();
        descriptionSectionTextArea.clear();

    }

    /**
     * Function which pushes the name and the color of the section, e.g. It use
     * the identifying station by the stationInteraction for identifying the
     * section name and section color and push it to the widget
     *
     * @param stationInteraction
     * @return void
     *
     */
    void pushSection(StationInteraction stationInteraction) {
        startTypeChoiceBox.getSelectionModel().select("STARTING FROM OTHER SECTION");
        final SurveyData station = core.mainCaveFile.getSurveyData().stream().filter(
                s -> (s.getID() == (stationInteraction.getIDFirstInteraction()))).findFirst().get();
        List<String> foundStationsString = core.mainCaveFile.getSurveyData().stream().filter(
                s -> (s.getID() == (stationInteraction.getIDFirstInteraction())))
                .map(
                        s -> s.getID() + " : " + s.getName() + " : " + s.getAzimut() + "° " + s.getLength() + "↔ " + s.getDepth() + "↓")
                .collect(Collectors.toList());
        stationStartChoiceBox.setItems(FXCollections.observableArrayList(foundStationsString));
        stationStartChoiceBox.getSelectionModel().selectFirst();
        onApplyStartData(null);
        nameNewSectionTextField.setText(station.getSectionNoTags());
        // The section name and color are taken from the clicked station, so the new data continues
        // that section.
        colorNewSectionColorPicker.setValue(Color.valueOf(station.getColor()));

    }

    /*
    Expands the project name/unit pane
    */
    void resetDataWizardPane() {
        projectNameUnitTitledPane.setExpanded(true);
    }

    //LOAD MNEMO DATA BY DMP AND DISPLAY
    @FXML
    private void onLoadDMPFile(ActionEvent event) {
        FileChooser fileOpenChooser = new FileChooser();
        fileOpenChooser.setTitle("Open DMP File");

        fileOpenChooser.getExtensionFilters().addAll(
                com.garribex.ariane.Constant.EXTFILTER_DMP
        );
        File selectedFileOpen = fileOpenChooser.showOpenDialog(null);

        if (selectedFileOpen != null) {
            listSectionMnemo.getItems().clear();
            sectionsMnemo.clear();
            Mnemo.loadMnemoDMP(sectionsMnemo, selectedFileOpen);
            fillMnemoSectionList();
        }
    }

    //SAVE MNEOM MEMORY DMP FILE
    /**
     * Call function to save the transfer buffer of the mnemo. Users are asked
     * for a file name
     *
     * @param event
     * @return void
     *
     */
    @FXML
    private void onSaveDMPFile(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Memeory (DMP)");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("DMP Files", "*.dmp")
        );

        File selectedFile = fileChooser.showSaveDialog(null);

        if (selectedFile != null) {
            Mnemo.saveTransferBuffer(selectedFile);
        }
    }

    /**
     * Shows the progress indicator, empties the mnemo section list and starts
     * the task downloading the Mnemo data
     *
     */
    private void mnemoImport() {
        mnemoDownloadProgressIndicator.setVisible(true);
        listSectionMnemo.getItems().clear();
        sectionsMnemo.clear();
        builder.executeTask(new mnemoImportTask(), "Load Mnemo Data");
    }

    /**
     * fill the list with the sections which have been retrieved from the
     * mnemo. Clicking a section label loads its data in the table.
     *
     *
     */
    private void fillMnemoSectionList() {

        mnemoDownloadProgressIndicator.setVisible(false);
        basicCounter = 0;
        sectionsMnemo.forEach((section) -> {
            Label label = new Label();
            // A heading-in of 9999 or more marks a shot with no incoming azimut, so the whole
            // section is flagged as one-go.
            section.setOneGo(section.getShots().stream().anyMatch(shot -> (shot.getHeadingIn() >= 9999)));
            // Every section named BAS gets a running number so the entries in the list can be told
            // apart. basicCounter is reset on each fill so the numbering restarts at 0.
            if (section.getName().equals("BAS")) {
                label.setText(section.getName() + basicCounter++
                        + (section.isOneGo() ? "( ONE-GO )" : (section.getDirection() == SurveyDirection.SURVEY_IN ? " ( IN )" : " ( OUT )")));
            } else {
                label.setText(section.getName() + (section.isOneGo() ? "( ONE-GO )" : (section.getDirection() == SurveyDirection.SURVEY_IN ? " ( IN )" : " ( OUT )")));
            }
            label.setMinWidth(100);
            label.setUserData(section);
            label.setOnMousePressed((MouseEvent event) -> {
                //loads the section of the clicked label
                loadMnemoData((Section) ((Label) event.getSource()).getUserData());
            });
            listSectionMnemo.getItems().add(label);
        });
    }

    /**
     * Load mnemo data into different fields of the data wizard tables. the data
     * wizard table is refreshed to put the appropriate number of line. In the
     * loop, the majority of datas are set or corrected according to the
     * survey direction, the depth mode and the unit.
     *
     * @param section
     */
    private void loadMnemoData(Section section) {
        int nbRow = section.getShots().size();
        SurveyData rowData;
        // Setting the spinner fires onCountDataWizardChanged, which already resizes the table. The
        // explicit refresh call after it makes sure there are exactly nbRow rows even when the
        // value doesn't change.
        spinnerValueFactory.setValue(nbRow);
        refreshDataWizardTableView();
        boolean useInclination = false;
        double conversionFactor = 1.0;
        // A unit containing the feet symbol turns on the meter-to-feet factor (3.28083989) for
        // every length, depth and LRUD value below.
        if (core.mainCaveFile.getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            conversionFactor *= 3.28083989;
        }

        String direction = directionChoiceBox.getValue().toString();
        // ONEGO is surveyed in the IN direction. It differs from IN only by the one-go flag set
        // just below, which a section with a missing heading-in (9999) keeps whatever is chosen.
        if (direction.equals("IN") || direction.equals("ONEGO")) {
            section.setDirection(SurveyDirection.SURVEY_IN);
        } else {
            section.setDirection(SurveyDirection.SURVEY_OUT);
        }
        section.setOneGo(direction.equals("ONEGO") || section.getShots().stream().anyMatch(shot -> (shot.getHeadingIn() >= 9999)));
        String depthIndication = depthChoiceBox.getValue().toString();
        if (depthIndication.equals("DAV")) {
            useInclination = true;
        }
        Shot shot;

        for (int ind = 0; ind < nbRow; ind++) {
            // For an OUT survey, the rows are filled in reverse, so row 0 of the table receives
            // the last shot. The table then always reads in the direction the section is built.
            if (section.getDirection() == SurveyDirection.SURVEY_IN) {
                rowData = (SurveyData) dataWizardTableView.getItems().get(ind);
            } else {
                rowData = (SurveyData) dataWizardTableView.getItems().get(nbRow - 1 - ind);
            }

            rowData.setType(TypeShot.REAL.name());
            shot = section.getShots().get(ind);

            //ONE-GO MODE WITH NO INCOMING AZIMUT
            if (section.isOneGo()) {
                shot.setHeadingIn(shot.getHeadingOut());
            }
            //DEPTH/slope filling
            if (useInclination) {
                // In DAV mode the pitch fields hold tenths of a degree and are stored in the depth
                // columns as degrees. For OUT shots, in and out swap and the sign flips, because
                // the shot was measured in the opposite direction.
                if (section.getDirection() == SurveyDirection.SURVEY_OUT) {
                    rowData.setDepth(round(-(shot.getPitchIn() / 10.0),
                            2));
                    rowData.setDepthIn(round(-(shot.getPitchOut() / 10.0),
                            2));

                } else {

                    rowData.setDepthIn(round((shot.getPitchIn() / 10.0), 2));
                    rowData.setDepth(round((shot.getPitchOut() / 10.0), 2));

                }

            } else {
                // Pressure depths are scaled to feet only when the project unit is feet. For OUT
                // shots the in and out depths swap, for the same reason as above.
                if (section.getDirection() == SurveyDirection.SURVEY_OUT) {
                    rowData.setDepth(round((shot.getDepthIn() * conversionFactor),
                            2));
                    rowData.setDepthIn(round(shot.getDepthOut() * conversionFactor,
                            2));
                } else {
                    rowData.setDepthIn(round(shot.getDepthIn() * conversionFactor,
                            2));
                    rowData.setDepth(round(shot.getDepthOut() * conversionFactor,
                            2));
                }
            }

            rowData.setLength(round(shot.getLength() * conversionFactor, 2));

            //LRUD : CONSIDER IN SURVEY
            if (section.getDirection() == SurveyDirection.SURVEY_IN) {
                rowData.setLeft(round(shot.getLeft() * conversionFactor, 2));
                rowData.setRight(round(shot.getRight() * conversionFactor, 2));
            } else {
                rowData.setRight(round(shot.getLeft() * conversionFactor, 2));
                rowData.setLeft(round(shot.getRight() * conversionFactor, 2));
            }

            rowData.setUp(round(shot.getUp() * conversionFactor, 2));
            rowData.setDown(round(shot.getDown() * conversionFactor, 2));
            if ((shot.getHeadingOut() < 900) && (shot.getHeadingIn() > 2700)) {
                // Headings here are in tenths of a degree, so 900 is 90° and 2700 is 270°. When
                // OUT is below 90° and IN above 270°, the two readings straddle north, and 3600 is
                // added before averaging so they don't average to the opposite side. For example,
                // OUT 100 (10°) and IN 3500 (350°) give (100+3600+3500)/20 = 360, and % 360 makes
                // that 0°, not 180°.
                rowData.setAzimut(round(((shot.getHeadingOut() + 3600 + shot.getHeadingIn())
                        / 20.0) % 360, 2));
                // Subtracting 3600 unwraps IN so it can be compared with OUT across north. A gap
                // above 50 tenths (5°) keeps both raw readings in the comment.
                if (Math.abs(shot.getHeadingOut() - (shot.getHeadingIn() - 3600)) > 50) {
                    rowData.setComment("AzIN=" + (shot.getHeadingIn() / 10.0)
                            + " AzOUT=" + (shot.getHeadingOut() / 10.0)
                    );
                } else {
                    rowData.setComment("");
                }

            } else if ((shot.getHeadingIn() < 900) && (shot.getHeadingOut() > 2700)) {
                // This is the mirror case: IN is below 90° and OUT above 270°. The sum is the
                // same, so the wrapped average comes out the same.
                rowData.setAzimut(round(((shot.getHeadingOut() + 3600 + shot.getHeadingIn())
                        / 20.0) % 360, 2));
                if (Math.abs(shot.getHeadingIn() - (shot.getHeadingOut() - 3600)) > 50) {
                    rowData.setComment("AzIN=" + (shot.getHeadingIn() / 10.0) + " AzOUT=" + (shot.getHeadingOut() / 10.0));
                } else {
                    rowData.setComment("");
                }
            } else {
                // When neither heading straddles north, a plain average works. The sum of two
                // tenth-degree values is divided by 20, giving degrees; for example, 1200 and 1220
                // give 121.0.
                rowData.setAzimut(round((shot.getHeadingOut() + shot.getHeadingIn())
                        / 20.0, 2));
                // Any IN/OUT spread above 5° (50 tenths) is kept in the comment so the survey can
                // be checked later.
                if (Math.abs(shot.getHeadingIn() - shot.getHeadingOut()) > 50) {
                    rowData.setComment("AzIN=" + (shot.getHeadingIn() / 10.0) + " AzOUT=" + (shot.getHeadingOut() / 10.0)
                    );
                } else {
                    rowData.setComment("");
                }
            }

            // Shots taken on the way out point backward, so their azimut is reversed by 180°. This
            // happens after the averaging above, so the wrap and comment logic always works on the
            // raw device headings.
            if (section.getDirection() == SurveyDirection.SURVEY_OUT) {
                rowData.setAzimut(round((rowData.getAzimut() + 180) % 360, 2));
            }
            // Only a marker index above zero is appended. The #...# wrapping is added after the
            // azimut comment, so a heading note and a marker can both appear.
            if (shot.getMarkerIndex() > 0) {
                rowData.setComment(rowData.getComment() + "#Marker " + shot.getMarkerIndex() + "#");
            }
        }
    }

    @FXML
    private void onDeleteLine(ActionEvent event) {
        dataWizardTableView.getItems().removeAll(dataWizardTableView.getSelectionModel().getSelectedItems());
        dataWizardTableView.getSelectionModel().clearSelection();
    }

    @FXML
    private void onConvertUTMAction(ActionEvent event) {
        try {
            Point2D coordinates = GeoUTMConverter.ToLatLon(
                    Double.parseDouble(XUTMTextField.getText()),
                    Double.parseDouble(YUTMTextField.getText()),
                    Integer.parseInt(zoneChoiceBox.getValue().toString()),
                    Hemisphere.valueOf(hemisphereChoiceBox.getValue().toString())
            );
            longitudeStartTextField.setText(String.valueOf(coordinates.getX()));
            latitudeStartTextField.setText(String.valueOf(coordinates.getY()));
        } catch (NumberFormatException ex) {
            Alert errorNumber = new Alert(Alert.AlertType.ERROR, "The Easting(X) or Northing(Y) are not formatted correctly.");
            errorNumber.initModality(Modality.APPLICATION_MODAL);
            errorNumber.initOwner(core.root.getScene().getWindow());
            errorNumber.getDialogPane().setHeaderText(null);
            errorNumber.showAndWait();
        }
    }

    public void onBuildFormattedExplorerNameAction(ActionEvent actionEvent) {
        StringBuilder sb = new StringBuilder("");
        List<String> listNames = explorerSurveyorFormattedNameListView.getItems().stream().filter(s -> s.isSelected()).map(s -> s.getText()).sorted().toList();
        // The selected names are joined in sorted order with commas, and no comma follows the last
        // one. With nothing selected the field is cleared.
        for (int i = 0; i < listNames.size() - 1; i++) {
            sb.append(listNames.get(i));
            sb.append(",");
        }
        if (!listNames.isEmpty()) {
            sb.append(listNames.get(listNames.size() - 1));
        }
        explorerNewSectionTextField.setText(sb.toString());
    }

    public void onBuildFormattedSurveyorNameAction(ActionEvent actionEvent) {
        StringBuilder sb = new StringBuilder("");
        List<String> listNames = explorerSurveyorFormattedNameListView.getItems().stream().filter(s -> s.isSelected()).map(s -> s.getText()).sorted().toList();
        for (int i = 0; i < listNames.size() - 1; i++) {
            sb.append(listNames.get(i));
            sb.append(",");
        }
        if (!listNames.isEmpty()) {
            sb.append(listNames.get(listNames.size() - 1));
        }
        surveyorNewSectionTextField.setText(sb.toString());
    }

    /**
     * Task to import mnemo data by using the Mnemo class. It reads the mnemo
     * sections at the chosen baud rate, then fills the mnemo section list. If
     * no device is connected or a COM error occurs, the list shows it.
     *
     */
    private class mnemoImportTask extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            // The section list is filled only after the read finishes. An interrupted read shows
            // "COM error" and leaves the list empty.
            if (Mnemo.initMnemo()) {
                // The sections are read into a list of this task's own and handed over on the FX
                // thread, which alone touches sectionsMnemo.
                ArrayList<Section> sectionsRead = new ArrayList<>();
                try {
                    Mnemo.readMnemoData(sectionsRead, Integer.parseInt(baudRateChoiceBox.getSelectionModel().getSelectedItem().toString()));
                } catch (InterruptedException ex) {
                    Logger.getLogger(DataWizardController.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(() -> {
                        mnemoDownloadProgressIndicator.setVisible(false);
                        listSectionMnemo.getItems().clear();
                        listSectionMnemo.getItems().add("COM error");
                    });
                    return null;
                }
                Platform.runLater(() -> {
                    listSectionMnemo.getItems().clear();
                    sectionsMnemo.clear();
                    sectionsMnemo.addAll(sectionsRead);
                    fillMnemoSectionList();
                });

            } else {
                Platform.runLater(() -> {
                    mnemoDownloadProgressIndicator.setVisible(false);
                    listSectionMnemo.getItems().clear();
                    listSectionMnemo.getItems().add("No device connected");
                });
            }

            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            builder.removeTask(this);

        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
            Platform.runLater(() -> core.mainController.showMessage("ERROR MNEMO"));
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }

    }

    /**
     * Task retrieving the geocode of the given latitude / longitude and
     * putting it in the geocoding text field.
     *
     */
    private class retrieveGeoCodeTask extends Task<Void> {

        private final double latitude;
        private final double longitude;

        retrieveGeoCodeTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Void call() throws Exception {

            String geocode = ReverseGeoCode.fromLatLong(latitude, longitude);

            Platform.runLater(() -> {

                geocodingTextField.setText(geocode);

            });
            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
            // Any lookup failure is reported with this fixed message.
            Platform.runLater(()
                    -> core.mainController.showMessage("ERROR LICENSE CHECK"));

        }

        @Override
        protected void cancelled() {
            super.cancelled();

            builder.removeTask(this);
        }
    }
}
