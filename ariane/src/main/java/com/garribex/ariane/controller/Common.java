/*
 * Shared static helpers for the JavaFX controllers. They add formatted lines to a text flow, print
 * nodes one page each through an FXML print template, check numeric text fields, and build the
 * editable survey-data table. The table builder creates every column on each call, then installs
 * the subset and order chosen by the display mode. Most edit-commit handlers check the new value,
 * record an undo entry on the main controller, write the row's SurveyData and set the core
 * context's redraw flag. A rejected value writes the old value back, with no undo entry and no
 * redraw.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.DataDisplayMode;
import com.garribex.ariane.controller.utils.DateTableCell;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.types.tools.Utils;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point3D;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Transform;

final class Common {

    /**
     * Singleton context read by most helpers here: the open cave file, the main controller used
     * for undo entries, the settings and the redraw flag.
     */
    private static final CoreContext core = CoreContext.getInstance();

    static double minX = Double.POSITIVE_INFINITY;
    static double maxY = Double.NEGATIVE_INFINITY;
    static double minY = Double.POSITIVE_INFINITY;
    static double maxX = Double.NEGATIVE_INFINITY;

    /**
     * This method adds a line of formatted text to the given flow
     *
     * @param flow     the textflow to add the line to
     */
    static void addTextToFlow(TextFlow flow, String text, double fontsize, boolean isbold, boolean isunderline) {
        // A monospaced font gives every character the same width, so text laid out in columns
        // stays aligned from line to line.
        Font font = Font.font("Monospaced", isbold ? FontWeight.BOLD : FontWeight.NORMAL, FontPosture.REGULAR, fontsize);
        Text textControl = new Text(text);
        textControl.setFont(font);
        textControl.setUnderline(isunderline);
        flow.getChildren().add(textControl);
        // A TextFlow lays its Text children one after another on the same line, so a separate Text
        // holding the platform line separator ends each line and the next call starts a new one.
        flow.getChildren().add(new Text(System.lineSeparator()));
    }

    /**
     * Loads the print template once and fills in its title, border, today's date and printable
     * area from the job's page layout. It then prints each node as its own page, in list order,
     * and ends the job. The caller creates the job beforehand. An empty list ends the job with no
     * pages printed.
     */
    static void printNodes(ArrayList<Node> nodes, PrinterJob job, Object caller) throws IOException {

        // The leading slash makes the lookup start at the classpath root rather than the caller's
        // package, so any caller class finds the same template.
        URL location = caller.getClass().getResource("/fxml/PrintPage.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        Parent printRoot = fxmlLoader.load(location.openStream());
        PrintPageController printController = fxmlLoader.getController();
        printController.setTitle(core.mainCaveFile.getCaveName());
        printController.setBorder();
        printController.setDate(LocalDate.now());
        PageLayout pageLayout = job.getJobSettings().getPageLayout();
        printController.setArea(pageLayout);

        nodes.forEach((node) -> {
            // The node's transforms and layout position are saved before it goes onto the print
            // page and restored afterward, so it returns to its on-screen placement whatever the
            // print controller changed. The copy is a separate list, so clearing the live list
            // below does not empty it.
            ObservableList<Transform> originalTransform = FXCollections.observableArrayList(node.getTransforms());
            double layoutX = node.getLayoutX();
            double layoutY = node.getLayoutY();
            printController.setMainNode(node);
            job.printPage(printRoot);
            // The node is taken off the print page before its placement is restored, and only then
            // is the next node placed.
            printController.removeMainNode(node);
            node.getTransforms().clear();
            node.getTransforms().addAll(originalTransform);
            node.setLayoutX(layoutX);
            node.setLayoutY(layoutY);
        });

        // Ends the job only once, after every page has been sent.
        job.endJob();
    }

    /**
     * Returns true and clears the style only when the text parses as a double within min to max
     * inclusive. For min 0 and max 360, "12.5" passes, while "361", "abc" and null text
     * (parseDouble throws NullPointerException on null) all tint the field and return false.
     */
    static boolean validateTextField(TextField textField, double min, double max) {
        try {
            double value = Double.parseDouble(textField.getText());
            if (value < min || value > max) {
                // An out-of-range value is thrown as a parse failure, so both cases share the same
                // tint and return path.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException | NullPointerException e) {
            textField.setStyle("-fx-background-color: #FF9999");
            return false;
        }
        // Clearing the style removes a tint left by an earlier failed check on the same field.
        textField.setStyle("");
        return true;
    }

    /**
     * Each PropertyValueFactory name is looked up by reflection on SurveyData, first as
     * nameProperty() and then as getName(), so the strings must match those accessors exactly. Any
     * column given its own onEditCommit loses TableColumn's default handler, which writes the new
     * value into the cell's property. Columns without one, such as Name and Comment, keep the
     * default: it writes the value with no undo entry and no redraw.
     */
    static void buildSurveyDataTableView(TableView tableview, DataDisplayMode mode) {

        TableColumn<SurveyData, Integer> IDCol = new TableColumn("ID");
        IDCol.setCellValueFactory(new PropertyValueFactory("ID"));
        IDCol.setPrefWidth(40.0);

        TableColumn NameCol = new TableColumn("Name");
        NameCol.setCellValueFactory(new PropertyValueFactory("Name"));
        NameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        NameCol.setEditable(true);

        TableColumn SectionCol = new TableColumn("Section");
        SectionCol.setCellValueFactory(new PropertyValueFactory("Section"));
        SectionCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Section edits go to the rows in the table's selection rather than to the edited row by
        // position, with no undo entry or redraw.
        SectionCol.setOnEditCommit(multiSelectApplySectionChange());
        SectionCol.setEditable(true);

        TableColumn<SurveyData, String> ColorCol = new TableColumn("Color");
        ColorCol.setCellValueFactory(new PropertyValueFactory("Color"));
        // The constructor takes the column, so ColorTableCell::new fits the cell-factory callback
        // directly.
        ColorCol.setCellFactory(ColorTableCell::new);
        ColorCol.setOnEditCommit(multiSelectApplyColorChange());
        ColorCol.setEditable(true);

        TableColumn ExplorerCol = new TableColumn("Explorer");
        ExplorerCol.setCellValueFactory(new PropertyValueFactory("Explorer"));
        ExplorerCol.setCellFactory(TextFieldTableCell.forTableColumn());
        ExplorerCol.setOnEditCommit(multiSelectApplyExplorerChange());
        ExplorerCol.setEditable(true);

        TableColumn<SurveyData, String> DateCol = new TableColumn("Date");
        DateCol.setCellValueFactory(new PropertyValueFactory("Date"));
        DateCol.setCellFactory(DateTableCell::new);
        DateCol.setOnEditCommit(validateDateCell());
        DateCol.setEditable(true);

        TableColumn FromIDCol = new TableColumn("FromID");
        FromIDCol.setCellValueFactory(new PropertyValueFactory("FromID"));
        // The edit commit below checks the converted Integer before it reaches the row.
        FromIDCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.integerStringConverter));
        FromIDCol.setEditable(true);
        FromIDCol.setOnEditCommit(validateFromIDCell());
        FromIDCol.setPrefWidth(40.0);

        TableColumn ClosureToIDCol = new TableColumn("ClosureToID");
        ClosureToIDCol.setCellValueFactory(new PropertyValueFactory("ClosureToID"));
        ClosureToIDCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.integerStringConverter));
        ClosureToIDCol.setEditable(true);
        ClosureToIDCol.setOnEditCommit(validateClosureToIDCell());
        ClosureToIDCol.setPrefWidth(40.0);

        TableColumn TypeCol = new TableColumn("Type");
        TypeCol.setCellValueFactory(new PropertyValueFactory("Type"));
        // The choices are enum constant names, so the Type property holds strings that match
        // TypeShot names.
        TypeCol.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.observableArrayList(
                TypeShot.START.name(),
                TypeShot.REAL.name(),
                TypeShot.VIRTUAL.name(),
                TypeShot.CLOSURE.name())));
        TypeCol.setEditable(true);
        TypeCol.setPrefWidth(40.0);

        TableColumn LengthCol = new TableColumn("Length");
        LengthCol.setCellValueFactory(new PropertyValueFactory("Length"));
        LengthCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        LengthCol.setEditable(true);
        LengthCol.setOnEditCommit(validateLengthCell());
        LengthCol.setPrefWidth(60.0);

        TableColumn AzimutCol = new TableColumn("Azimut");
        AzimutCol.setCellValueFactory(new PropertyValueFactory("Azimut"));
        AzimutCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        AzimutCol.setEditable(true);
        AzimutCol.setOnEditCommit(validateAzimutCell());
        AzimutCol.setPrefWidth(60.0);

        TableColumn DepthCol = new TableColumn("Depth");
        DepthCol.setCellValueFactory(new PropertyValueFactory("Depth"));
        DepthCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        DepthCol.setEditable(true);
        DepthCol.setOnEditCommit(validateDepthCell());
        DepthCol.setPrefWidth(60.0);

        TableColumn DepthInCol = new TableColumn("DepthIn");
        DepthInCol.setCellValueFactory(new PropertyValueFactory("DepthIn"));
        DepthInCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        DepthInCol.setEditable(true);

        TableColumn LeftCol = new TableColumn("Left");
        LeftCol.setCellValueFactory(new PropertyValueFactory("Left"));
        LeftCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        LeftCol.setEditable(true);
        LeftCol.setOnEditCommit(validateLeftCell());
        LeftCol.setPrefWidth(60.0);

        TableColumn RightCol = new TableColumn("Right");
        RightCol.setCellValueFactory(new PropertyValueFactory("Right"));
        RightCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        RightCol.setEditable(true);
        RightCol.setOnEditCommit(validateRightCell());
        RightCol.setPrefWidth(60.0);

        TableColumn UpCol = new TableColumn("Up");
        UpCol.setCellValueFactory(new PropertyValueFactory("Up"));
        UpCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        UpCol.setEditable(true);
        UpCol.setOnEditCommit(validateUpCell());
        UpCol.setPrefWidth(60.0);

        TableColumn DownCol = new TableColumn("Down");
        DownCol.setCellValueFactory(new PropertyValueFactory("Down"));
        DownCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        DownCol.setEditable(true);
        DownCol.setOnEditCommit(validateDownCell());
        DownCol.setPrefWidth(60.0);

        TableColumn LongitudeCol = new TableColumn("Longitude");
        LongitudeCol.setCellValueFactory(new PropertyValueFactory("Longitude"));
        LongitudeCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        LongitudeCol.setEditable(true);

        TableColumn LatitudeCol = new TableColumn("Latitude");
        LatitudeCol.setCellValueFactory(new PropertyValueFactory("Latitude"));
        LatitudeCol.setCellFactory(TextFieldTableCell.forTableColumn(Utils.doubleStringConverter));
        LatitudeCol.setEditable(true);

        TableColumn CommentCol = new TableColumn("Comment");
        CommentCol.setCellValueFactory(new PropertyValueFactory("Comment"));
        CommentCol.setCellFactory(TextFieldTableCell.forTableColumn());
        CommentCol.setPrefWidth(200.0);
        CommentCol.setEditable(true);

        TableColumn ProfileTypeCol = new TableColumn("Profile types");
        // The property name is looked up exactly as written here, separately from the column
        // title, so it must match the SurveyData accessor's spelling.
        ProfileTypeCol.setCellValueFactory(new PropertyValueFactory("Profiletype"));
        ProfileTypeCol.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.observableArrayList(
                ProfileType.VERTICAL.name(),
                ProfileType.HORIZONTAL.name(),
                ProfileType.PERPENDICULAR.name(),
                ProfileType.BISECTION.name())));
        ProfileTypeCol.setEditable(true);

        TableColumn<SurveyData, Boolean> LockedCol = new TableColumn("Locked");
        LockedCol.setCellValueFactory(new PropertyValueFactory("Locked"));
        // The column-based factory binds each checkbox to the cell's own observable value, so a
        // toggle writes back only if that value is writable.
        LockedCol.setCellFactory(CheckBoxTableCell.forTableColumn(LockedCol));
        LockedCol.setEditable(true);

        TableColumn<SurveyData, Boolean> ExcludedCol = new TableColumn("Excluded");
        ExcludedCol.setCellValueFactory(new PropertyValueFactory("excluded"));
        // A checkbox fires no edit commit, so each cell's box gets a property of its own that
        // writes the row and commits the edit, for excludedCommit to run.
        ExcludedCol.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
            // The callback receives the row index of the cell being filled and reads the item at
            // that index. Because cells are reused, a fresh property and listener are made each
            // time the cell is bound.
            SurveyData data = (SurveyData) tableview.getItems().get(row);
            BooleanProperty excluded = new SimpleBooleanProperty(data.isExcluded());
            excluded.addListener((o, was, now) -> {
                // The row is written before the event fires, so the commit handler finds the
                // excluded flag already changed.
                data.setExcluded(now);
                // The event carries the table, a position built from this row and column, the
                // edit-commit event type and the new flag. Firing it at the column reaches the
                // handler set with setOnEditCommit.
                Event.fireEvent(ExcludedCol, new TableColumn.CellEditEvent<>(tableview, new TablePosition<>(tableview, row, ExcludedCol), TableColumn.editCommitEvent(), now));
            });
            return excluded;
        }));
        ExcludedCol.setEditable(true);
        ExcludedCol.setOnEditCommit(excludedCommit());

        tableview.getColumns().clear();
        // The mode selects which of the built columns appear, and in what order. MINIMAL shows 12
        // columns and drops Explorer, Date, Color and the Left/Right/Up/Down columns. ACTIONTABLE
        // puts Excluded last. DATAWIZARD shows 11 columns, without Excluded or Locked. Columns
        // left out are built and then discarded. A mode not handled here leaves the table with no
        // columns after the clear.
        switch (mode) {
            case COMPLETE:
                tableview.getColumns().setAll(ExcludedCol, IDCol, NameCol, FromIDCol, ClosureToIDCol, SectionCol, TypeCol, ExplorerCol, DateCol, ColorCol, LengthCol, AzimutCol, DepthCol, DepthInCol, ProfileTypeCol, LeftCol, RightCol, UpCol, DownCol, LongitudeCol, LatitudeCol, CommentCol, LockedCol);
                break;
            case COMPACT:
                tableview.getColumns().setAll(ExcludedCol, IDCol, NameCol, FromIDCol, ClosureToIDCol, SectionCol, TypeCol, ExplorerCol, LengthCol, AzimutCol, DepthCol, DepthInCol, LeftCol, RightCol, UpCol, DownCol, LongitudeCol, LatitudeCol, CommentCol, LockedCol);
                break;
            case MINIMAL:
                tableview.getColumns().setAll(ExcludedCol, IDCol, NameCol, FromIDCol, SectionCol, TypeCol, LengthCol, AzimutCol, DepthCol, LongitudeCol, LatitudeCol, CommentCol);
                break;
            case ACTIONTABLE:
                tableview.getColumns().setAll(IDCol, NameCol, FromIDCol, SectionCol, TypeCol, ExplorerCol, LengthCol, AzimutCol, DepthCol, LeftCol, RightCol, UpCol, DownCol, CommentCol, LockedCol, ExcludedCol);
                break;
            case DATAWIZARD:
                tableview.getColumns().setAll(IDCol, NameCol, TypeCol, LengthCol, AzimutCol, DepthCol, CommentCol, LeftCol, RightCol, UpCol, DownCol);
                break;
        }
    }

    /**
     * Each selected row whose section differs from the new value gets it. Rows that already match
     * are skipped. For example, with three rows selected holding "A", "B" and "A" and a new value
     * of "A", only the "B" row is set.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, String>> multiSelectApplySectionChange() {
        return p -> {
            ObservableList<SurveyData> datas = p.getTableView().getSelectionModel().getSelectedItems();
            datas.stream().filter(data -> !data.getSection().equals(p.getNewValue())).forEach(data -> data.setSection(p.getNewValue()));
        };
    }

    /**
     * Same rule for the explorer field: each selected row that differs takes the new value, with
     * no undo entry or redraw.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, String>> multiSelectApplyExplorerChange() {
        return p -> {
            ObservableList<SurveyData> datas = p.getTableView().getSelectionModel().getSelectedItems();
            datas.stream().filter(data -> !data.getExplorer().equals(p.getNewValue())).forEach(data -> data.setExplorer(p.getNewValue()));
        };
    }

    /**
     * The new value is the string ColorTableCell commits, which Color.web reads back when the cell
     * redraws. It goes to each selected row whose color differs.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, String>> multiSelectApplyColorChange() {
        return p -> {
            ObservableList<SurveyData> datas = p.getTableView().getSelectionModel().getSelectedItems();
            datas.stream().filter(data -> !data.getColor().equals(p.getNewValue())).forEach(data -> data.setColor(p.getNewValue()));
        };
    }

    /**
     * The undo entry is created before any row changes. The edited row is set by position, whether
     * or not it is selected. Then each selected row whose date differs is set, which skips the
     * edited row if it is also selected, since it already matches. Finally a redraw is requested.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, String>> validateDateCell() {
        return p -> {
            core.mainController.createUndo("Data Changed");
            p.getTableView().getItems().get(p.getTablePosition().getRow()).setDate(p.getNewValue());
            ObservableList<SurveyData> datas = p.getTableView().getSelectionModel().getSelectedItems();
            datas.stream().filter(data -> !data.getDate().equals(p.getNewValue())).forEach(data -> data.setDate(p.getNewValue()));
            core.setNeedRedraw(true);
        };
    }

    /**
     * The checkbox's property writes the excluded flag before the commit, so this only asks for a
     * redraw. No undo entry is recorded.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Boolean>> excludedCommit() {
        // Returns a handler that does nothing but set the redraw flag.
        return p -> {
            core.setNeedRedraw(true);
        };
    }

    /**
     * Accepts -1 and any value above it. A lower value, such as -3, writes the old value back,
     * leaving the row as it was with no undo entry and no redraw.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Integer>> validateClosureToIDCell() {

        return p -> {
            if (p.getNewValue() >= -1) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setClosureToID(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setClosureToID(p.getOldValue());
            }
        };
    }

    /**
     * Same bound as ClosureToID: values of -1 or more are recorded, lower ones write the old value
     * back.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Integer>> validateFromIDCell() {

        return p -> {
            if (p.getNewValue() >= -1) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setFromID(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setFromID(p.getOldValue());
            }
        };
    }

    /**
     * Zero is accepted, so a zero-length shot passes; any negative length writes the old value
     * back.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateLengthCell() {
        return p -> {
            if (p.getNewValue() >= 0) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setLength(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setLength(p.getOldValue());
            }
        };
    }

    /**
     * Both ends are inclusive: 0 and 360 are accepted, while 360.5 or -0.1 write the old value
     * back.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateAzimutCell() {
        return p -> {
            if (p.getNewValue() >= 0 && p.getNewValue() <= 360) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setAzimut(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setAzimut(p.getOldValue());
            }
        };
    }

    /**
     * Depth has no bound check: any value, negative ones included, records an undo entry, is
     * written and requests a redraw.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateDepthCell() {
        return p -> {
            core.mainController.createUndo("Data Changed");
            p.getTableView().getItems().get(p.getTablePosition().getRow()).setDepth(p.getNewValue());
            core.setNeedRedraw(true);
        };
    }

    /**
     * The Right, Left, Up and Down handlers share one rule: zero or more is recorded with an undo
     * entry and a redraw, and a negative value writes the old value back.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateRightCell() {

        return p -> {
            if (p.getNewValue() >= 0) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setRight(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setRight(p.getOldValue());
            }
        };
    }

    /**
     * Left distance follows the same nonnegative rule as Right.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateLeftCell() {

        return p -> {
            if (p.getNewValue() >= 0) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setLeft(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setLeft(p.getOldValue());
            }
        };
    }

    /**
     * Up distance follows the same nonnegative rule.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateUpCell() {
        return p -> {
            if (p.getNewValue() >= 0) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setUp(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setUp(p.getOldValue());
            }
        };
    }

    /**
     * Down distance follows the same nonnegative rule.
     */
    private static EventHandler<TableColumn.CellEditEvent<SurveyData, Double>> validateDownCell() {
        return p -> {
            if (p.getNewValue() >= 0) {
                core.mainController.createUndo("Data Changed");
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setDown(p.getNewValue());
                core.setNeedRedraw(true);
            } else {
                p.getTableView().getItems().get(p.getTablePosition().getRow()).setDown(p.getOldValue());
            }
        };
    }

    /**
     * Repaints the event's source label yellow when selected, grey otherwise
     */
    static void displayToggleLabelRepaint(MouseEvent event, boolean selected) {
        // The event source is cast to Label, so this overload suits only handlers registered on a
        // Label; any other source throws ClassCastException.
        if (selected) {
            ((Label) event.getSource()).setTextFill(Paint.valueOf("YELLOW"));
        } else {
            ((Label) event.getSource()).setTextFill(Paint.valueOf("#C9B0B0"));
        }
    }

    /**
     * Repaints the label yellow when selected, grey otherwise
     */
    static void displayToggleLabelRepaint(Label label, boolean selected) {
        // Uses the same two colours as the event overload, for callers that hold the label
        // directly.
        if (selected) {
            label.setTextFill(Paint.valueOf("YELLOW"));
        } else {
            label.setTextFill(Paint.valueOf("#C9B0B0"));
        }
    }

    /**
     * The station id is read from the node's user data. The cast unboxes an Integer, so null user
     * data throws NullPointerException and a non-Integer value throws ClassCastException.
     */
    static int getIdStation(Node node) {
        return (int) node.getUserData();
    }

    /**
     * Only the depth axis is scaled before the lookup. For example, z of -10 with a multiplier of
     * 2 passes -20, along with the station's IDStart, x and y, to the cave file's getOffset, whose
     * point is returned.
     */
    static Point3D getDisplay3DCoordinates(Station item) {
        return core.mainCaveFile.getOffset(item.IDStart, item.position.getX(),
                item.position.getY(),
                item.position.getZ() * core.settings.getDepthMultiplier());
    }

    /**
     * Each cell owns one ColorPicker, reused for every item the cell shows as the table scrolls.
     */
    static final class ColorTableCell<T> extends TableCell<T, String> {

        private final ColorPicker colorPicker;
        /**
         * Creates a ColorTableCell to be placed in a color column
         *
         * @param column: the column in which the cell is
         */
        ColorTableCell(TableColumn<T, String> column) {
            colorPicker = new ColorPicker();

            // Both bindings follow the column's editable flag, so a read-only column shows a
            // disabled picker that cannot be opened.
            colorPicker.editableProperty().bind(column.editableProperty());
            colorPicker.disableProperty().bind(column.editableProperty().not());

            // Opening the picker selects this row and starts editing it, because the value
            // listener below commits only while the cell is editing.
            colorPicker.setOnShowing(event -> {
                final TableView<T> tableView = getTableView();
                //Select the correct item when opening the ColorPicker
                tableView.getSelectionModel().select(getTableRow().getIndex());
                //Edit for being able to change the value
                tableView.edit(tableView.getSelectionModel().getSelectedIndex(), column);
            });
            //When the picker value changes, notify the table of the new commit item if the cell is being edited
            colorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
                // updateItem sets the picker's value when a cell is refilled, which also fires
                // this listener. The isEditing guard keeps that refill from being committed as a
                // user edit.
                if (isEditing()) {
                    // String.valueOf uses Color.toString, a hex form that Color.web parses back in
                    // updateItem, so the value survives the round trip through the String column.
                    commitEdit(String.valueOf(newValue));
                }
            });

            // GRAPHIC_ONLY shows only the picker, never the text.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        /**
         * Updates the colorPicker to show the newly selected color.
         *
         * @param item  : the value of the new color.
         * @param empty : if the cell is empty.
         */
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Text is cleared on every update, because only the picker should show.
            setText(null);
            if (empty) {
                setGraphic(null);
            } else {
                // A non-empty item must be a color string Color.web can parse, otherwise it throws
                // here.
                colorPicker.setValue(Color.web(item));
                setGraphic(colorPicker);
            }
        }
    }
}
