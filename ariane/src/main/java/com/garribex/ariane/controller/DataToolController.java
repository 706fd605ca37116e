/*
 * Builds a panel of survey data editing tools: a choice box lists named tools, and picking one
 * fills a VBox with input controls described by that tool's entry list, ending in an apply button
 * bound to the tool's handler. Each handler reads its inputs back out of the VBox by child
 * position, so the entry order declared for a tool in initDataTools must match the indices its
 * handler casts and reads. Most handlers call createUndo before changing the cave file held by
 * CoreContext, then set the apply button to DONE and disable it, and redraw or refresh the header.
 * Reloading the tool or selecting another one rebuilds the controls from the current data.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.ComboBoxAutoComplete;
import com.garribex.ariane.controller.utils.DataTool;
import com.garribex.ariane.controller.utils.DataToolEntry;
import com.garribex.ariane.controller.utils.DataToolEntryType;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public final class DataToolController implements Initializable {

    /**
     * Every tool, in the order of the choice box. The box holds only the names, and the handlers
     * look a tool up again by name, so tool names must stay unique.
     */
    private final ArrayList< DataTool > dataTools;

    /**
     * Shared singleton holding the open cave file, the main controller and the satellite image set
     * that the handlers read and change.
     */
    private final CoreContext core = CoreContext.getInstance();
    /**
     * Singleton whose rebuildRedraw is called after survey data changes so the views show the new
     * state.
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    
    /**
     * Raw typed; its items are tool names, and the selected item is compared with DataTool.getName
     * as a String.
     */
    @FXML private ChoiceBox dataToolChoiceBox;
    /**
     * Holds only the controls of the tool shown now, in the tool's entry order. The handlers
     * depend on these positions.
     */
    @FXML private VBox dataToolVBox;

    /**
     * The list starts empty and is filled in initialize, after FXML injection.
     */
    public DataToolController( ) {
    
        this.dataTools = new ArrayList<>( );
    }

    @Override
    public void initialize(URL url, ResourceBundle rb ) {
        
        // Runs after injection, which initDataTools needs because it writes to dataToolChoiceBox
        // and reads nothing before that.
        initDataTools( );
    }

    /**
    * Builds the available data tools and fills the tool choice box
    */
    private void initDataTools() {
        
        
        //Section Tools
        //Section Set Name
        DataTool renameSection = new DataTool( "SECTION -> RENAME" );      
        // These entries become ComboBox at child 0, TextField at 1 and Button at 2, the positions
        // onDataToolRenameSection reads.
        renameSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSECTION, "SECTION" ) );
        renameSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW NAME" ) );
        renameSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        // Each on... method returns a new lambda, stored on the tool. It runs only when the Button
        // built for the APPLY entry is pressed.
        renameSection.setOnApplyActionEvent(onDataToolRenameSection( ));
        
        //Explorer Rename
        DataTool renameExplorer = new DataTool( "EXPLORER -> RENAME AN INSTANCE" );
        // Children become explorer ComboBox at 0, explorer TextField at 1, surveyor TextField at 2
        // and Button at 3.
        renameExplorer.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTEXPLORER, "EXPLORER" ) );
        renameExplorer.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW EXPLORER NAME" ) );
        renameExplorer.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW SURVEYOR NAME" ) );
        renameExplorer.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        renameExplorer.setOnApplyActionEvent(onDataToolRenameExplorer( ));
        
        //Section color
        DataTool changeColorSection = new DataTool( "SECTION -> CHANGE THE COLOR" );
        // LISTSECTION controls ignore the display name, so this still gives the section ComboBox
        // at 0 that the color handler reads as a section name, with ColorPicker at 1 and Button at
        // 2.
        changeColorSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSECTION, "EXPLORER" ) );
        changeColorSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.COLORCHOOSER, "NEW COLOR" ) );
        changeColorSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        changeColorSection.setOnApplyActionEvent(onDataToolChangeColorSection( ));
        
        //Section Rename Explorer
        DataTool renameExplorerOfSection = new DataTool( "SECTION -> RENAME EXPLORER" );
        // Same four-child layout as the explorer rename, but the list at 0 holds tag-free section
        // names.
        renameExplorerOfSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSECTION, "SECTION" ) );
        renameExplorerOfSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW EXPLORER NAME" ) );
        renameExplorerOfSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW SURVEYOR NAME" ) );
        renameExplorerOfSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        renameExplorerOfSection.setOnApplyActionEvent(onDataToolRenameExplorerOfSection( ));
        
        //Section Delete
        DataTool deleteSection = new DataTool( "SECTION -> DELETE" );
        // Section ComboBox at 0 and Button at 1.
        deleteSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSECTION, "SECTION" ) );
        deleteSection.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        deleteSection.setOnApplyActionEvent(onDataToolDeleteSection( ));
        
        //station tools
        //Station name delete
        DataTool deleteStationName = new DataTool( "STATION -> DELETE ALL NAMES" );
        // Only a Button, so its handler finds the button at child 0.
        deleteStationName.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        deleteStationName.setOnApplyActionEvent(onDataToolDeleteAllStationName( ));
        
        //Set lock
        DataTool lockStationRange = new DataTool( "STATION -> LOCK RANGE" );
        // TEXTLABEL entries add a Label child too, so the two station lists sit at 1 and 3 and the
        // Button at 4.
        lockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "FROM" ) );
        lockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSTATION, "STATION" ) );
        lockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "TO" ) );
        lockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSTATION, "STATION" ) );
        lockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        lockStationRange.setOnApplyActionEvent(onDataToolLockStationRange( ));
        
        //Set unlock
        DataTool unlockStationRange = new DataTool( "STATION -> UNLOCK RANGE" );
        // Same five-child layout as the lock tool, read at the same indices by the unlock handler.
        unlockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "FROM" ) );
        unlockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSTATION, "STATION" ) );
        unlockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "TO" ) );
        unlockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSTATION, "STATION" ) );
        unlockStationRange.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        unlockStationRange.setOnApplyActionEvent(onDataToolUnlockStationRange( ));
        
        //Project Tools
        //Project name
        DataTool renameProject = new DataTool( "PROJECT -> RENAME" );        
        // TextField at 0, Button at 1.
        renameProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW NAME" ) );
        renameProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        renameProject.setOnApplyActionEvent(onDataToolRenameProject( ));
        
        //Geocode Change
        DataTool changeGeocodeProject = new DataTool( "PROJECT -> CHANGE GEOCODE" );        
        // TextField at 0, Button at 1, read by onDataToolChangeGeocodeProject.
        changeGeocodeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "NEW GEOCODE" ) );
        changeGeocodeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        changeGeocodeProject.setOnApplyActionEvent(onDataToolChangeGeocodeProject( ));
        
        //Unit Change
        DataTool changeUnitProject = new DataTool( "PROJECT -> CHANGE UNIT" );        
        // {UNIT} is replaced when the fields are built, with the unit the project would switch to.
        changeUnitProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "CHANGE UNIT TO : {UNIT}" ) );
        changeUnitProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        changeUnitProject.setOnApplyActionEvent(onDataToolChangeUnitProject( ));
        
        //Declination correction mode change
        DataTool changeAzimuthModeProject = new DataTool( "PROJECT -> CHANGE DECLINATION CORRECTION MODE" );        
        // {DECOMODE} becomes mag or geo from the mode in effect when the fields are built. The
        // label is not refreshed when the mode changes.
        changeAzimuthModeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "CURRENT AZIMUTH MODE : {DECOMODE}" ) );
        changeAzimuthModeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        changeAzimuthModeProject.setOnApplyActionEvent(onDataToolChangeAzimuthModeProject( ));
        
        //anonymize
        DataTool anonymizeProject = new DataTool( "PROJECT -> MAKE ANONYMOUS" );        
        // The label counts as child 0, so the ANONYMIZE button is child 1.
        anonymizeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "REMOVE COMMENT,SECTION,EXPLORER,DATE" ) );
        anonymizeProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "ANONYMIZE" ) );
        anonymizeProject.setOnApplyActionEvent(onDataToolAnonymizeProject( ));
        
        //autocorrect
        DataTool autoCorrectProject = new DataTool( "PROJECT -> AUTO-CORRECT INCOHERENT DATA" );        
        // Label at 0 and the ADJUST button at 1.
        autoCorrectProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTLABEL, "CHANGES LENGTH TO AVOID INCOHERENCE" ) );
        autoCorrectProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "ADJUST" ) );
        autoCorrectProject.setOnApplyActionEvent(onDataToolAutoCorrectIncoherenceProject( ));
        
        //replace color
        DataTool exchangeColorProject = new DataTool( "PROJECT -> REPLACE COLOR" );        
        // ComboBox of colored Labels at 0, ColorPicker at 1, Button at 2.
        exchangeColorProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTCOLOR, "TARGET COLOR" ) );
        exchangeColorProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.COLORCHOOSER, "NEW COLOR" ) );
        exchangeColorProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        exchangeColorProject.setOnApplyActionEvent(onDataToolExchangeColorProject( ));
               
        
        //Merge Sections
        DataTool mergeSections = new DataTool( "SECTION -> MERGE" );
        // ListView of CheckBoxes at 0, target section ComboBox at 1, Button at 2.
        mergeSections.getEntries( ).add( new DataToolEntry( DataToolEntryType.CHECKLISTSECTIONS, "SECTION TO BE MERGED" ) );         
        mergeSections.getEntries( ).add( new DataToolEntry( DataToolEntryType.LISTSECTION, "MERGE INTO" ) );
        mergeSections.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        mergeSections.setOnApplyActionEvent(onDataToolMergeSections( ));
        
        //Project Add Default Walls
        DataTool addDefaultWallsToProject = new DataTool( "PROJECT -> ADD DEFAULT WALLS" );         
        // The wall size is typed into the TextField at 0. The Button is at 1.
        addDefaultWallsToProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.TEXTFIELD, "SIZE" ) );
        addDefaultWallsToProject.getEntries( ).add( new DataToolEntry( DataToolEntryType.APPLY, "APPLY" ) );
        addDefaultWallsToProject.setOnApplyActionEvent(onDataToolAddDefaultWallsToProject( ));
        
        
        // This order, not the construction order above, sets the order of the choice box: project
        // tools, then section tools, then station and explorer tools.
        this.dataTools.addAll( FXCollections.observableArrayList(             
            
            //Project Tools
            renameProject,
            changeGeocodeProject,
            changeUnitProject,
            changeAzimuthModeProject,
            anonymizeProject,
            autoCorrectProject,
            exchangeColorProject,
            addDefaultWallsToProject,
            //Section Tools
            renameSection,
            changeColorSection,
            deleteSection,
            renameExplorerOfSection,
            mergeSections,
            //station tools
            deleteStationName,
            lockStationRange,
            unlockStationRange,
            renameExplorer
        ) );
        
        // Only names go into the choice box. The tool is found later by matching the selected
        // name.
        dataTools.forEach((s) -> {
            dataToolChoiceBox.getItems( ).add( s.getName( ) );
        });

        // Registered once. Nothing is selected at start, so the VBox stays empty until a tool is
        // picked.
        dataToolChoiceBox.getSelectionModel().selectedItemProperty().addListener( onDataToolSelectionChanged( ) );

    }
    
    /**
     * Gives each station whose four walls are all under 1 the typed size on every side. Stations
     * with any wall of 1 or more are left as they are. With size 2, walls 0.5, 0, 0.2, 0.9 all
     * become 2, while walls 0.5, 0, 0.2, 1 stay unchanged.
     */
    private EventHandler<ActionEvent> onDataToolAddDefaultWallsToProject() {

        return ( ae ) -> {

            // Double.valueOf throws on empty or non-numeric text. That stops the handler before
            // createUndo and before any wall changes.
            final double sizeWall = Double.valueOf(((TextField)dataToolVBox.getChildren().get(0)).getText());

            // Called before the loop so the undo is taken while the walls still hold their old
            // values.
            core.mainController.createUndo("Auto Wall");
            
            core.mainCaveFile.getSurveyData().forEach((s) -> {

                if(s.getLeft() < 1 && s.getRight() < 1 && s.getUp() < 1 && s.getDown() < 1) {
                
                    s.setLeft(sizeWall);
                    s.setRight(sizeWall);
                    s.setUp(sizeWall);
                    s.setDown(sizeWall);
                }
            });

            //Set btn
            ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
            ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);                
            // Only the header is refreshed; this handler does not call rebuildRedraw, unlike most
            // tools here.
            core.mainController.displayHeader();
        

        };
    }
    
    /**
     * Moves every checked section into the chosen target section by renaming its stations, keeping
     * each station's own section tags.
     */
    private EventHandler<ActionEvent> onDataToolMergeSections() {

        return ( ae ) -> {

            // Collects the text of the checked boxes, which are tag-free section names as built by
            // the CHECKLISTSECTIONS case.
            final List<String> selectedSections = ((ListView<CheckBox>)dataToolVBox.getChildren().get(0)).getItems( ).stream()
                .filter(CheckBox::isSelected)                
                .map(CheckBox::getText)
                .collect(Collectors.toList());
            // Null when no target is chosen, which skips the merge entirely.
            final String selectedSectionTarget = ((ComboBox<String>)dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem();
            
            if(selectedSectionTarget != null && selectedSections != null) {
                
                // Needs a target and at least one checked section. Otherwise nothing changes, no
                // undo is taken and the button stays enabled.
                if(!selectedSectionTarget.isEmpty() && !selectedSections.isEmpty()) {
                    
                    core.mainController.createUndo("Merge Sections");
                    
                    //Overwrite values
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> selectedSections.contains(s.getSectionNoTags()))
                        .forEach(s -> {

                            // Only the name part changes. getSectionTags is appended so each
                            // station keeps its tags under the new name.
                            s.setSection(selectedSectionTarget + s.getSectionTags());
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(2)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(2)).setDisable(true);                
                    builder.rebuildRedraw();
                }      
            }
        };
    }
    
    /**
     * Replaces one color with another on every station that carries the selected color.
     */
    private EventHandler<ActionEvent> onDataToolExchangeColorProject() {

        return ( ae ) -> {

            // Items are Labels whose text is the stored color string, so that text, not the
            // swatch, is what gets matched.
            final Label selectedLabel = ((ComboBox<Label>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            final String selectedColor = selectedLabel == null ? null : selectedLabel.getText();
            // JavaFX Color.toString gives a 0x-prefixed hex form with alpha, such as 0xff0000ff
            // for opaque red. That text is stored as the new color.
            final String newColor = String.valueOf(((ColorPicker)dataToolVBox.getChildren().get(1)).getValue().toString());

            if(selectedColor != null && newColor != null) {
                
                // An empty selection skips the replacement and the undo.
                if(!selectedColor.isEmpty() && !newColor.isEmpty()) {
                    
                    core.mainController.createUndo("Exchange Color");
                    
                    //Overwrite values
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getColor().equals(selectedColor))
                        .forEach(s -> {

                            // Matching uses exact string equality on getColor, so only stations
                            // whose stored text equals the label text are changed.
                            s.setColor(newColor);
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(2)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(2)).setDisable(true);                
                    builder.rebuildRedraw();
                }      
            }
        };
    }

    /**
     * Rebuilds the selected tool's fields from the current data, which also brings back an enabled
     * apply button after DONE. Picking the same name again in the choice box would not fire the
     * change listener, so this is the way to redo a tool.
     */
    @FXML
    private void onReloadTool(ActionEvent event) {
        //Change the Vbox
        if(dataToolChoiceBox.getSelectionModel().getSelectedItem() !=  null) {
        
            // findFirst().get() relies on each choice box item being a name taken from dataTools.
            updateToolDataFields(this.dataTools.stream( )
                .filter(s -> { return s.getName( ).equals(dataToolChoiceBox.getSelectionModel().getSelectedItem()); })
                .findFirst( ).get( ));
        
        }
    }
    
    /**
     * Takes an undo, then leaves all correction work to the cave file's own method. This handler
     * only adds button state and the redraw around it.
     */
    private EventHandler<ActionEvent> onDataToolAutoCorrectIncoherenceProject() {

        return ( ae ) -> {
            
            core.mainController.createUndo("AutoCorrect");

            // Works on the whole cave file at once; there is no input field, so the ADJUST button
            // is child 1.
            this.core.mainCaveFile.correctDataInconsistency();          
             
            //Set btn
            ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
            ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);         
            
            builder.rebuildRedraw();
            
            ae.consume();
        };
    }
    
    /**
     * Replaces explorer, non-empty comments and section with the decimal text of their
     * String.hashCode, and sets every date to today.
     */
    private EventHandler<ActionEvent> onDataToolAnonymizeProject() {

        return ( ae ) -> {
            
            core.mainController.createUndo("Anonymize");

            core.mainCaveFile.getSurveyData().forEach(s -> {

                // Equal inputs give equal hashes, so stations that shared an explorer still share
                // one anonymous value. The same holds for the section below.
                s.setExplorer(String.valueOf(s.getExplorer().hashCode()));

                // Empty comments stay empty instead of becoming a hash string.
                if(!s.getComment().isEmpty()) {
                    s.setComment(String.valueOf(s.getComment().hashCode()));               
                }
                // LocalDate.toString gives the ISO form yyyy-MM-dd, the same value for every
                // station.
                s.setDate(LocalDate.now().toString());
                // getSection is hashed here, not getSectionNoTags.
                s.setSection(String.valueOf(s.getSection().hashCode()));
               
            });

            //Set btn
            ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
            ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);                
            builder.rebuildRedraw();
            
            ae.consume();
        };
    }
    
    /**
     * Raw ChangeListener wrapping a String listener. On each change it finds the tool whose name
     * equals the new value and rebuilds the fields for it.
     */
    private ChangeListener onDataToolSelectionChanged() {
        
        return (ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            
            // get() throws if no tool carries newValue as its name.
            updateToolDataFields(this.dataTools.stream()
                .filter(s -> s.getName().equals(newValue))
                .findFirst().get( ));
        };
    }
    
    /**
     * Clears the VBox and adds one control per entry in entry order, so each entry's index equals
     * its control's child index. List controls are filled from the survey data as it is at this
     * moment, so later edits show only after a rebuild.
     */
    private void updateToolDataFields( final DataTool dataTool ) {
        
        dataToolVBox.getChildren().clear();
        
        for( final DataToolEntry entrytype : dataTool.getEntries( ) ) {
            
            switch( entrytype.entryType ) {
                
                // Tag-free section names, distinct and sorted alphabetically. Stations in sections
                // B, A, B give the items A then B.
                case LISTSECTION:
                    ComboBox<String> cba = new ComboBox<>( );
                    core.mainCaveFile.getSurveyData().stream()
                        .map(SurveyData::getSectionNoTags)
                        .distinct()
                        .sorted()
                        .forEach(s -> cba.getItems().add(s));        
                    
                    cba.getStyleClass().add("tooldatafield"); 
                    
                    dataToolVBox.getChildren( ).add( cba );
                    
                    // The ComboBoxAutoComplete instance is created for its effect on cba and is
                    // not stored here.
                    new ComboBoxAutoComplete<String>(cba);
                    
                    break;
                    
                // One CheckBox per distinct, sorted tag-free section. The merge handler reads
                // their text and selected state.
                case CHECKLISTSECTIONS:
                    ListView<CheckBox> cbcks = new ListView<>( );
                    
                    core.mainCaveFile.getSurveyData().stream()
                        .map(SurveyData::getSectionNoTags)
                        .distinct()
                        .sorted()
                        .forEach(s -> {
                            CheckBox checkBox = new CheckBox();
                            checkBox.setText(s);
                            // Mnemonic parsing is off so an underscore in a section name is shown
                            // as written rather than taken as a mnemonic marker.
                            checkBox.setMnemonicParsing(false);
                            cbcks.getItems().add(checkBox);
                        });
                    
                    cbcks.getStyleClass().add("tooldatafield"); 
                    
                    dataToolVBox.getChildren( ).add( cbcks );                    
           
                    break;
                    
                // Explorer values in first-seen order, unsorted. The rename handler matches them
                // against getExplorer exactly.
                case LISTEXPLORER:
                    ComboBox<String> cbb = new ComboBox<>( );
                    
                    core.mainCaveFile.getSurveyData().stream()
                        .map(SurveyData::getExplorer)
                        .distinct()
                        .forEach(s -> cbb.getItems().add(s));
                    
                    cbb.getStyleClass().add("tooldatafield"); 
                    
                    dataToolVBox.getChildren( ).add( cbb );  
                    
                    new ComboBoxAutoComplete<String>(cbb);
           
                    break;
                    
                case LISTSTATION:
                    // Raw ComboBox holding station IDs as getID returns them. Handlers turn the
                    // selection back into an int with String.valueOf and Integer.parseInt.
                    ComboBox cbc = new ComboBox<String>( );
                    
                    core.mainCaveFile.getSurveyData().stream()
                        .map( SurveyData::getID )
                        .distinct( )
                        .forEach( s -> cbc.getItems( ).add( s ) );
                    
                    cbc.getStyleClass( ).add( "tooldatafield" );
                    
                    dataToolVBox.getChildren( ).add( cbc );
           
                    break;
                    
                case TEXTFIELD :
                    
                    TextField tf = new TextField( );
                    // The display name becomes the prompt text, so the field starts empty.
                    tf.setPromptText( entrytype.displayName );
                    tf.getStyleClass( ).add( "tooldatafield" ); 
                    dataToolVBox.getChildren( ).add( tf );
                    break;
                    
                case APPLY:
                    
                    Button button = new Button( );
                    button.setText( entrytype.displayName );
                    // The button's action is the tool's stored handler. A fresh button is built on
                    // every rebuild, which is why a reload re-enables a tool after DONE.
                    button.setOnAction( dataTool.getOnApplyActionEvent( ) );
                    button.getStyleClass( ).add( "tooldatafield" ); 
                    dataToolVBox.getChildren( ).add( button );
                    break;
                    
                case COLORCHOOSER :

                    // A new ColorPicker starts at white, so its getValue is set before the user
                    // picks a color.
                    ColorPicker cp = new ColorPicker( );

                    cp.getStyleClass().add("tooldatafield");

                    dataToolVBox.getChildren( ).add( cp );
                    break;
                    
                case TEXTLABEL:
                    
                    Label lb = new Label( );
                    // {UNIT} becomes the other unit: a file whose unit contains the feet symbol
                    // shows the meter symbol, and any other shows feet. {DECOMODE} becomes mag
                    // when magnetic azimuth is in use, else geo. Labels without placeholders are
                    // unchanged.
                    lb.setText( entrytype.displayName.replace( "{UNIT}", core.mainCaveFile.getUnit( ).contains( Constant.FEETUNIT.getSymbol( ) ) ? Constant.METERUNIT.getSymbol( ) : Constant.FEETUNIT.getSymbol( ) ).replace( "{DECOMODE}", core.mainCaveFile.getUseMagneticAzimuth( ) ? "mag" : "geo" ) );
                    lb.getStyleClass( ).add( "texttoolbar" );
                    dataToolVBox.getChildren( ).add( lb );
                    break;
                    
                case LISTCOLOR:
                    // Each distinct color string becomes a Label filled with that color as a
                    // swatch, its text kept for matching.
                    ComboBox<Label> cbd = new ComboBox<>( );
                    
                    core.mainCaveFile.getSurveyData().stream()
                        .map(SurveyData::getColor)
                        .distinct()
                        .forEach(s -> {
                            Label label = new Label();
                            label.setText(s);
                            // Color.valueOf throws on a string it cannot parse, which would stop
                            // the field building at this entry.
                            label.setBackground(new Background(new BackgroundFill(Color.valueOf(s), new CornerRadii(0), Insets.EMPTY)));

                            cbd.getItems().add(label);
                        });
                    
                    cbd.getStyleClass().add("tooldatafield"); 
                    
                    dataToolVBox.getChildren( ).add( cbd );                  
           
                    break;
            }
        }
    }
    
    /**
     * Renames one section on all its stations, keeping each station's tags.
     */
    private EventHandler<ActionEvent> onDataToolRenameSection() {
        
        return ( ae ) -> {
            
            // The selected tag-free section name, or null when nothing is chosen.
            final String selectedSection = ((ComboBox<String>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            final String newName = String.valueOf(((TextField)dataToolVBox.getChildren().get(1)).getText());
            
            if(selectedSection != null && newName != null) {
                
                // The selection and the new name must both be non-empty. A name made only of
                // spaces still passes.
                if(!selectedSection.isEmpty() && !newName.isEmpty()) {
                    
                    core.mainController.createUndo("Rename Section");
                    
                    //Overwrite values
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getSectionNoTags().equals(selectedSection))
                        .forEach(s -> {
                            
                            // The new name replaces only the tag-free part.
                            s.setSection(newName + s.getSectionTags());
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(2)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(2)).setDisable(true);                
                    builder.rebuildRedraw();
                }      
            }
            
            ae.consume();         
        };
    }
    
    /**
     * Replaces the whole stored explorer value of every station that matches the chosen one with a
     * value built from the two new names.
     */
    private EventHandler<ActionEvent> onDataToolRenameExplorer() {
        
        return ( ae ) -> {
            
            final String selectedExplorer = ((ComboBox<String>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            final String newExplorerName = String.valueOf(((TextField)dataToolVBox.getChildren().get(1)).getText());
            final String newSurveyorName = String.valueOf(((TextField)dataToolVBox.getChildren().get(2)).getText());
            
            if(selectedExplorer != null && newExplorerName != null && newSurveyorName != null) {
                
                // At least one name must be given. Unlike the per-section version, an empty name
                // is passed on as empty rather than kept from the station.
                if(!selectedExplorer.isEmpty() && ( !newExplorerName.isEmpty() || !newSurveyorName.isEmpty())) {
                    
                    core.mainController.createUndo("Rename Explorer");
                    
                    //Overwrite values
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getExplorer().equals(selectedExplorer))
                        .forEach(s -> {
                            
                            // Every matched station gets the same value, built by
                            // SurveyData.getExplorerSurveyorXML from both fields.
                            s.setExplorer(SurveyData.getExplorerSurveyorXML(newExplorerName, newSurveyorName));
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(3)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(3)).setDisable(true);                
                    builder.rebuildRedraw();
                }
            }
            
            ae.consume();         
        };
    }
    
    /**
     * Sets one color on every station of the chosen section.
     */
    private EventHandler<ActionEvent> onDataToolChangeColorSection() {
        
        return ( ae ) -> {
            
            final String selectedSection = ((ComboBox<String>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            // A JavaFX Color, encoded to a stored string by Utils.encodeWebColor before it is set.
            final Color newColor = ((ColorPicker)dataToolVBox.getChildren().get(1)).getValue();
            
            if(selectedSection != null && newColor != null) {
                
                // Only the section is tested for emptiness; the color needs just the null test
                // above.
                if(!selectedSection.isEmpty()) {
                    
                    core.mainController.createUndo("ChangeColor");
                    
                    //Overwrite values
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getSectionNoTags( ).equals( selectedSection ))
                        .forEach(s -> {
                            
                            s.setColor(Utils.encodeWebColor(newColor));
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(2)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(2)).setDisable(true);                
                    builder.rebuildRedraw();
                }      
            }
            
            ae.consume();         
        };
    }
    
    /**
     * Changes the explorer, the surveyor or both on every station of a section, keeping
     * per-station values for any field left blank.
     */
    private EventHandler<ActionEvent> onDataToolRenameExplorerOfSection() {
        
        return ( ae ) -> {
            
            final String selectedSection = ((ComboBox<String>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            final String newExplorerName = String.valueOf(((TextField)dataToolVBox.getChildren().get(1)).getText());
            final String newSurveyorName = String.valueOf(((TextField)dataToolVBox.getChildren().get(2)).getText());
           
            
            if(selectedSection != null && newExplorerName != null && newSurveyorName != null) {
                
                // The guard uses isEmpty but the loop uses isBlank. A field holding only spaces
                // passes this guard and is then treated as blank, so the station keeps its own
                // value. With explorer of two spaces and surveyor X, each station keeps its
                // explorer and gets surveyor X.
                if(!selectedSection.isEmpty() && ( !newExplorerName.isEmpty() || !newSurveyorName.isEmpty())) {
                    
                    core.mainController.createUndo("Rename Explorer of a Section");
                    
                    //Overwrite values, keeping the current explorer or surveyor when left blank
                    core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getSectionNoTags( ).equals(selectedSection))
                        .forEach(s -> {
                            
                            // Declared per station so a fallback taken for one station does not
                            // carry over to the next.
                            String nvExplo = newExplorerName;
                            String nvSurveyor = newSurveyorName;
                            
                            if(newExplorerName.isBlank( )) {
                                nvExplo = s.getXMLExplorer( );
                            }
                            
                            if(newSurveyorName.isBlank( )) {
                                nvSurveyor = s.getXMLSurveyor( );
                            }

                            s.setExplorer(SurveyData.getExplorerSurveyorXML(nvExplo, nvSurveyor));
                        });

                    //Set btn
                    ((Button)dataToolVBox.getChildren().get(3)).setText("DONE");
                    ((Button)dataToolVBox.getChildren().get(3)).setDisable(true);                
                    builder.rebuildRedraw();
                }
            }
            
            ae.consume();         
        };
    }
    
    /**
     * Removes every station of the chosen section from the survey data list.
     */
    private EventHandler<ActionEvent> onDataToolDeleteSection() {
        
        return ( ae ) -> {
            
            final String selectedSection = ((ComboBox<String>)dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            
            if(selectedSection != null) {
                
                if(!selectedSection.isEmpty()) {
                    
                    // The undo is taken before removal because the stations are gone from the list
                    // afterwards.
                    core.mainController.createUndo("Delete Section");
                    
                    //Remove the stations of the section
                    core.mainCaveFile.getSurveyData().removeIf(s -> s.getSectionNoTags( ).equals(  selectedSection ));

                    //Set btn
                    ((Button) dataToolVBox.getChildren( ).get( 1 )).setText( "DONE" );
                    ((Button) dataToolVBox.getChildren( ).get( 1 )).setDisable( true );
                    builder.rebuildRedraw();
                }      
            }
            
            ae.consume();         
        };
    }
    
    /**
     * Sets every station name to an empty string. There is no input, so the button is child 0.
     */
    private EventHandler<ActionEvent> onDataToolDeleteAllStationName() {
        
        return ( ae ) -> {
            
            core.mainController.createUndo("Delete All Station Name");
            
            //Overwrite values
            core.mainCaveFile.getSurveyData().forEach(s -> {
                
                s.setName("");
            });

            //Set btn
            ((Button) dataToolVBox.getChildren( ).get( 0 )).setText( "DONE" );
            ((Button) dataToolVBox.getChildren( ).get( 0 )).setDisable( true );
            builder.rebuildRedraw();

            ae.consume();         
        };
    }
    
    /**
     * Locks every station whose ID lies in the inclusive range chosen in the two lists.
     */
    private EventHandler<ActionEvent> onDataToolLockStationRange() {
        
        return ( ae ) -> {
            
            // Nothing is locked, and no undo entry is recorded, until both stations are chosen.
            if(((ComboBox)dataToolVBox.getChildren().get(1)).getSelectionModel().isEmpty() || ((ComboBox)dataToolVBox.getChildren().get(3)).getSelectionModel().isEmpty()) {
                return;
            }
            core.mainController.createUndo("Lock Range Station");
            
            // The selected items are the IDs put in by LISTSTATION. String.valueOf then parseInt
            // turns them back into ints.
            final int fromID = Integer.parseInt(String.valueOf(((ComboBox)dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem()));
            final int toID = Integer.parseInt(String.valueOf(((ComboBox)dataToolVBox.getChildren().get(3)).getSelectionModel().getSelectedItem()));
           
            //Overwrite values
            core.mainCaveFile.getSurveyData().stream()
                .filter(s -> s.getID() >= fromID && s.getID() <= toID )
                .forEach(s -> {
                
                // The range is inclusive at both ends: from 5 to 8 locks 5, 6, 7 and 8. If from is
                // above to, nothing matches, but the undo has already been taken.
                s.setLocked(true);
            });

            //Set btn
            ((Button) dataToolVBox.getChildren( ).get( 4 )).setText( "DONE" );
            ((Button) dataToolVBox.getChildren( ).get( 4 )).setDisable( true );
            builder.rebuildRedraw();

            ae.consume();         
        };
    }
    
    /**
     * Mirrors the lock handler, setting locked to false over the same inclusive range.
     */
    private EventHandler<ActionEvent> onDataToolUnlockStationRange() {
        
        return ( ae ) -> {
            
            // Returns without an undo when either station is not chosen.
            if(((ComboBox)dataToolVBox.getChildren().get(1)).getSelectionModel().isEmpty() || ((ComboBox)dataToolVBox.getChildren().get(3)).getSelectionModel().isEmpty()) {
                return;
            }
            core.mainController.createUndo("Unlock Range Station");
            
            final int fromID = Integer.parseInt(String.valueOf(((ComboBox)dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem()));
            final int toID = Integer.parseInt(String.valueOf(((ComboBox)dataToolVBox.getChildren().get(3)).getSelectionModel().getSelectedItem()));
           
            //Overwrite values
            core.mainCaveFile.getSurveyData().stream()
                .filter(s -> s.getID() >= fromID && s.getID() <= toID )
                .forEach(s -> {
            
                    s.setLocked(false);
            });

            //Set btn
            ((Button) dataToolVBox.getChildren( ).get( 4 )).setText( "DONE" );
            ((Button) dataToolVBox.getChildren( ).get( 4 )).setDisable( true );
            builder.rebuildRedraw();

            ae.consume();         
        };
    }
    
    /**
     * Sets the cave name. Only the header needs refreshing, so no redraw is done.
     */
    private EventHandler<ActionEvent> onDataToolRenameProject() {

        return ( ae ) -> {

            final String newName = String.valueOf(((TextField)dataToolVBox.getChildren().get(0)).getText());

            // Empty text skips the rename and the undo, and leaves the button enabled.
            if(!newName.isEmpty()) {

                core.mainController.createUndo("Rename Project");

                //Overwrite values
                core.mainCaveFile.setCaveName(newName);
                
                //Set btn
                ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
                ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);                
                    
                core.mainController.displayHeader();
            }

            ae.consume();
        };
    }
    
    /**
     * Toggles between magnetic and geographic azimuth on each press. No undo is taken and the
     * button is not disabled, so pressing again switches back. The label keeps the mode from when
     * the fields were built until a reload.
     */
    private EventHandler<ActionEvent> onDataToolChangeAzimuthModeProject() {
        
        return ( ae ) -> {
            
            //switch mode
            core.mainCaveFile.setUseMagneticAzimuth( !core.mainCaveFile.getUseMagneticAzimuth( ) );

            //update ui
            core.mainController.displayHeader();
            
            // Set to null before rebuildRedraw, as the unit change also does.
            core.satelliteImageSet = null;

            builder.rebuildRedraw();
            
            ae.consume();
        };
    }
    
    /**
     * Stores the typed text as the project's geocode and refreshes the header.
     */
    private EventHandler<ActionEvent> onDataToolChangeGeocodeProject() {

        return ( ae ) -> {

            final String newGeocode = String.valueOf(((TextField)dataToolVBox.getChildren().get(0)).getText());

            // Empty text skips the change and the undo.
            if(!newGeocode.isEmpty()) {

                core.mainController.createUndo("Change Geocode Project");

                //Overwrite values
                core.mainCaveFile.setGeoCoding(newGeocode);
                
                //Set btn
                ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
                ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);                
                    
                core.mainController.displayHeader();
            }

            ae.consume();
        };
    }
    
    /**
     * Converts all lengths, depths and walls between meters and feet. No undo entry is created, and
     * pressing again converts back.
     */
    private EventHandler<ActionEvent> onDataToolChangeUnitProject() {

        return ( ae ) -> {
            
            //meters are converted to feet, anything else to meters
            final double conversionFactor;

            // The test looks for the meter symbol in the unit string, so any other unit is treated
            // as feet. 10 m becomes 32.8083989 before rounding to one decimal, and 32.8 ft becomes
            // 9.99744 before rounding to two.
            if(core.mainCaveFile.getUnit().contains(Constant.METERUNIT.getSymbol())) {

                conversionFactor = 3.28083989;
                core.mainCaveFile.setUnit(Constant.FEETUNIT.getSymbol());

            } else {

                conversionFactor = 0.3048;
                core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
            }
 
            //Overwrite values
            core.mainCaveFile.getSurveyData().forEach(s -> {

                // Exact equality holds because conversionFactor holds the same literal it was
                // assigned above, so this picks the meters-to-feet branch. Feet values get one
                // decimal and meter values two.
                if(conversionFactor == 3.28083989) {
                    
                    s.setLength(Utils.roundTo1Decimal(s.getLength() * conversionFactor));
                    s.setDepth(Utils.roundTo1Decimal(s.getDepth() * conversionFactor));
                    s.setDepthIn(Utils.roundTo1Decimal(s.getDepthIn() * conversionFactor));
                    s.setLeft(Utils.roundTo1Decimal(s.getLeft() * conversionFactor));
                    s.setRight(Utils.roundTo1Decimal(s.getRight() * conversionFactor));
                    s.setUp(Utils.roundTo1Decimal(s.getUp() * conversionFactor));
                    s.setDown(Utils.roundTo1Decimal(s.getDown() * conversionFactor));
                    
                    // Shape radii are scaled with the same factor and rounding so they stay in the
                    // same unit as the other lengths.
                    s.getShape().getRadiusCollection().forEach(t -> {
                        t.setLength(Utils.roundTo1Decimal(t.getLength() * conversionFactor));
                    });
                    
                } else {
                    
                    s.setLength(Utils.roundTo2Decimal(s.getLength() * conversionFactor));
                    s.setDepth(Utils.roundTo2Decimal(s.getDepth() * conversionFactor));
                    s.setDepthIn(Utils.roundTo2Decimal(s.getDepthIn() * conversionFactor));
                    s.setLeft(Utils.roundTo2Decimal(s.getLeft() * conversionFactor));
                    s.setRight(Utils.roundTo2Decimal(s.getRight() * conversionFactor));
                    s.setUp(Utils.roundTo2Decimal(s.getUp() * conversionFactor));
                    s.setDown(Utils.roundTo2Decimal(s.getDown() * conversionFactor));
                    
                    s.getShape().getRadiusCollection().forEach(t -> {
                        t.setLength(Utils.roundTo2Decimal(t.getLength() * conversionFactor));
                    });
                }        
            });

            //Set btn
            ((Button)dataToolVBox.getChildren().get(1)).setText("DONE");
            ((Button)dataToolVBox.getChildren().get(1)).setDisable(true);                
                    
            core.mainController.displayHeader();
            
            // Set to null as in the azimuth switch, before the rebuild.
            core.satelliteImageSet = null;
            
            builder.rebuildRedraw();

            ae.consume();
        };
    }
}
