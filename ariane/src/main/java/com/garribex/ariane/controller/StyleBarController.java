/*
 * Keeps the style bar's controls and the selected map elements in step in both directions. When
 * the user changes a control, its listener writes the value into the style of each selected
 * element, and most listeners also store it in the core settings. The listener then asks the map
 * controller to redraw if anything was selected. syncWithSelection works the other way: it loads
 * the common style of the selection into the controls and dims each control whose elements
 * disagree. While it runs it sets noSyncMode, so the listeners fired by its own updates skip the
 * redraw; getCurrentStyle and setCurrentStyle copy a whole Style out of or into the controls.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.Style;
import com.garribex.types.LineType;
import com.garribex.types.ToolType;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Callback;

public class StyleBarController implements Initializable {

	private final CoreContext core = CoreContext.getInstance();

	@FXML
	private ColorPicker fillColorPicker;
	@FXML
	private Slider opacitySlider;
	@FXML
	private SplitMenuButton opacitySplitButton;
	@FXML
	private TextField opacityTextField;
	@FXML
	private ColorPicker strokeColorPicker;
	@FXML
	private ComboBox<List<Double>> strokeDashComboBox;
	@FXML
	private Spinner<Double> strokeThicknessSpinner;
	@FXML
	private AnchorPane styleAnchorPane;
	@FXML
	private Slider dashScaleSlider;
	@FXML
	private ChoiceBox lineTypeChoiceBox;
	@FXML
	private Spinner<Double> lineTypeScaleSpinner;

	/**
	 * Set only while syncWithSelection loads values into the controls. The listeners still write
	 * those values into the selected styles but skip displayElements while it is true, so one sync
	 * does not cause one redraw per control.
	 */
	private boolean noSyncMode = false;
	
	/**
	 * Builds a fresh Style from the values the controls show, including dimmed controls. The
	 * result is always present, and the dash array is left unset when the combo box has no
	 * selection.
	 */
	public Optional<Style> getCurrentStyle() {
		final Style style = new Style();
		style.setDashScale(dashScaleSlider.getValue());
		style.setFillColor(fillColorPicker.getValue());
		style.setStrokeColor(strokeColorPicker.getValue());
		style.setStrokeThickness(strokeThicknessSpinner.getValue());
		style.setOpacity(opacitySlider.getValue());
		style.setLineTypeScale(lineTypeScaleSpinner.getValue());
				// The choice box holds LineType names as strings, so toString yields the name that
				// setLineType receives.
				style.setLineType(lineTypeChoiceBox.getSelectionModel().selectedItemProperty().getValue().toString());

		if (!strokeDashComboBox.getSelectionModel().isEmpty()) {
			style.setDashArray(strokeDashComboBox.getSelectionModel().getSelectedItem());
		}
		return Optional.of(style);
	}

	/**
	 * The control listeners are already attached, so each value that differs from what a control
	 * shows also fires that control's listener, which writes it to any selected elements.
	 */
	public void setCurrentStyle(final Style style) {		
		fillColorPicker.setValue((Color) style.getFillColor());
		strokeColorPicker.setValue((Color) style.getStrokeColor());
		strokeThicknessSpinner.getValueFactory().setValue(style.getStrokeThickness());
		opacitySlider.setValue(style.getOpacity());
		strokeDashComboBox.getSelectionModel().select(style.getDashArray());

		// Selects by line type name, matching the string items added in initialize.
		lineTypeChoiceBox.getSelectionModel().select(style.getLineType());
		lineTypeScaleSpinner.getValueFactory().setValue(style.getLineTypeScale());
	}

	@Override
	public void initialize(final URL url, final ResourceBundle rb) {
		// setup Style components

		// stroke thickness spinner
		SpinnerValueFactory<Double> svf
				= new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 500, 1, .25);
		// Thickness ranges from 0 to 500, starts at 1 and steps by 0.25; the line type scale below
		// uses 0.5 to 10 with the same start and step.
		strokeThicknessSpinner.setValueFactory(svf);

		SpinnerValueFactory<Double> svfl
				= new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 10, 1, .25);
		lineTypeScaleSpinner.setValueFactory(svfl);

		// custom cell factory for stroke dash combo box
		strokeDashComboBox.setOnMousePressed(e -> strokeDashComboBox.requestFocus());
		// The empty list comes first and draws a solid line; the other lists alternate dash and
		// gap lengths, so [5, 5] means 5 on and 5 off.
		strokeDashComboBox.getItems().add(new ArrayList<>());
		List<Double> dash = new ArrayList<>();
		dash.add(5d);
		dash.add(5d);
		dash.add(15d);
		strokeDashComboBox.getItems().add(dash);

		List<Double> dashb = new ArrayList<>();
		dashb.add(5d);
		dashb.add(5d);
		strokeDashComboBox.getItems().add(dashb);

		List<Double> dashc = new ArrayList<>();
		dashc.add(2d);
		dashc.add(2d);
		strokeDashComboBox.getItems().add(dashc);

		List<Double> dashd = new ArrayList<>();
		dashd.add(1d);
		dashd.add(1d);
		strokeDashComboBox.getItems().add(dashd);

		strokeDashComboBox.setCellFactory(new Callback<ListView<List<Double>>, ListCell<List<Double>>>() {

			@Override
			public ListCell<List<Double>> call(ListView<List<Double>> p) {
				return new ListCell<List<Double>>() {

					// Each cell owns one 80-pixel Line, which it reuses as its graphic for
					// whichever dash list it shows.
					private final Line line;

					{
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						line = new Line(0, 0, 80, 0);
					}

					@Override
					protected void updateItem(List<Double> item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null || empty) {
							setGraphic(null);
						} else {
							// Cells are reused, so without the clear the previous item's dashes
							// would stay in the pattern.
							line.getStrokeDashArray().clear();
							line.getStrokeDashArray().addAll(item);
							setGraphic(line);
						}
					}
				};
			}
		});

		// use the same renderer in the button cell
		strokeDashComboBox.setButtonCell(strokeDashComboBox.getCellFactory().call(null));

		//Sync the opacity slider and opacity text field
		opacitySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Shows opacity as a whole number: a slider value of 37.6 becomes "38", and the text
			// listener below parses that and moves the slider to 38.0.
			opacityTextField.setText(String.format("%.0f", opacitySlider.getValue()));
		});
		opacityTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue.equals(oldValue)) {
				// Text that is not a number makes parseDouble throw NumberFormatException here and
				// again in onOpacityChanged.
				opacitySlider.setValue(Double.parseDouble(newValue));
			}
		});
		// The default is selected before the listeners are attached, so this initial choice is not
		// written to the settings or to selected elements.
		strokeDashComboBox.getSelectionModel().select(0);

		strokeDashComboBox.getSelectionModel().selectedItemProperty().addListener(onStrokeDashChanged());
		strokeThicknessSpinner.valueProperty().addListener(onStrokeThicknessChanged());
		strokeColorPicker.valueProperty().addListener(onStrokeColorChanged());
		fillColorPicker.valueProperty().addListener(onFillColorChanged());
		// Opacity is handled from the text field rather than the slider, so this listener runs
		// both for typed values and for slider moves mirrored into the text.
		opacityTextField.textProperty().addListener(onOpacityChanged());
		dashScaleSlider.valueProperty().addListener((Observable observable) -> {
			syncAppearance(dashScaleSlider);
			onDashScaleChanged();
		});

		// Items are added in the enum's declaration order, so index 0 below is its first constant.
		Arrays.stream(LineType.values()).forEach(lineType -> {
			lineTypeChoiceBox.getItems().add(lineType.name());
		});
		// As with the dash combo box, the default is chosen before the listener exists so it does
		// not reach the elements.
		lineTypeChoiceBox.getSelectionModel().select(0);
		lineTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(onLineTypeChanged());
		lineTypeScaleSpinner.valueProperty().addListener(onLineTypeScaleChanged());
	}

	/**
	 * Returns a new listener on each call. Every selected element is mapped to true only so that
	 * one entry is collected per update, so a non-empty list means at least one element changed
	 * and a redraw is needed.
	 */
	private InvalidationListener onLineTypeScaleChanged() {
		return observable -> {
			syncAppearance(lineTypeScaleSpinner);
			List<Boolean> answer = core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setLineTypeScale(lineTypeScaleSpinner.getValue());
						return true;
					}).collect(Collectors.toList());
			if (!answer.isEmpty() && !noSyncMode) {
				core.mapController.displayElements();
			}
		};
	}

	private InvalidationListener onLineTypeChanged() {
		return observable -> {						
			syncAppearance(lineTypeChoiceBox);
			// The reduce is used only to learn whether any element was selected. Unlike findFirst,
			// it runs the stream to its end, so every selected element gets the new line type.
			core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setLineType(lineTypeChoiceBox.getSelectionModel().selectedItemProperty().getValue().toString());
						return true;
					}).distinct().reduce(Boolean::logicalOr)
					.ifPresent(s -> {
						if (!noSyncMode) {
							core.mapController.displayElements();
						}
					});
		};
	}

	/**
	 * Half opacity marks a control whose value does not stand for every selected element;
	 * syncAppearance restores full opacity.
	 */
	private void noSyncAppearance(Node component) {
		component.setOpacity(0.5);
	}

	private InvalidationListener onFillColorChanged() {
		return observable -> {
			// String.valueOf stores the Color's text form, not the Color object.
			core.settings.setCartoStyleFillColor(String.valueOf(fillColorPicker.getValue()));
			// With the page adjust tool the fill goes to every PAGE element, selected or not.
			// distinct collapses the true values to at most one, so displayElementsPage runs once
			// when any page exists and not at all otherwise.
			if (core.mapController.getCurrentToolType() == ToolType.PAGEADJUST) {
				syncAppearance(fillColorPicker);
				core.mainCaveFile.getElements().stream()
						.filter(s -> s.getType() == ElementType.PAGE).map(s -> {
							s.getStyle().setFillColor(fillColorPicker.getValue());
							return true;
						}).distinct().forEach(s -> {
							core.mapController.displayElementsPage();
						});
			} else {
				syncAppearance(fillColorPicker);
				Optional<Boolean> answer = core.mainCaveFile.getElements().stream()
						.filter(Element::isSelected).map(s -> {
							s.getStyle().setFillColor(fillColorPicker.getValue());
							return true;
						}).distinct().reduce(Boolean::logicalOr);
				answer.ifPresent(s -> {
					if (!noSyncMode) {
						core.mapController.displayElements();
					}
				});
			}
		};
	}

	private InvalidationListener onOpacityChanged() {
		return observable -> {
			// The settings and each selected style receive the parsed text, which holds a whole
			// number whenever it came from the slider.
			core.settings.setCartoStyleOpacity(Double.parseDouble(opacityTextField.getText()));
			syncAppearance(opacitySplitButton);
			List<Boolean> answer = core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setOpacity(Double.parseDouble(opacityTextField.getText()));
						return true;
					}).collect(Collectors.toList());
			if (!answer.isEmpty() && !noSyncMode) {
				core.mapController.displayElements();
			}
		};
	}

	private InvalidationListener onStrokeColorChanged() {
		return observable -> {
			core.settings.setCartoStyleStrokeColor(String.valueOf(strokeColorPicker.getValue()));
			syncAppearance(strokeColorPicker);

			List<Boolean> answer = core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setStrokeColor(strokeColorPicker.getValue());
						return true;
					}).collect(Collectors.toList());
			if (!answer.isEmpty() && !noSyncMode) {
				core.mapController.displayElements();
			}
		};
	}

	private InvalidationListener onStrokeDashChanged() {
		return observable -> {
			core.settings.setCartoStyleDashArray(strokeDashComboBox.getSelectionModel().getSelectedItem());
			strokeDashComboBox.setButtonCell(strokeDashComboBox.getCellFactory().call(null));
			syncAppearance(strokeDashComboBox);

			List<Boolean> answer = core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setDashArray(strokeDashComboBox.getSelectionModel().getSelectedItem());
						return true;
					}).collect(Collectors.toList());
			if (!answer.isEmpty() && !noSyncMode) {
				core.mapController.displayElements();
			}
		};
	}

	private InvalidationListener onStrokeThicknessChanged() {
		return observable -> {
			core.settings.setCartoStyleStrokeThickness(strokeThicknessSpinner.getValue());
			syncAppearance(strokeThicknessSpinner);

			List<Boolean> answer = core.mainCaveFile.getElements().stream()
					.filter(Element::isSelected).map(s -> {
						s.getStyle().setStrokeThickness(strokeThicknessSpinner.getValue());
						return true;
					}).collect(Collectors.toList());
			if (!answer.isEmpty() && !noSyncMode) {
				core.mapController.displayElements();
			}
		};
	}

	/**
	 * Resets controller's appearance.
	 */
	void resetAppearance() {
		// syncWithSelection calls this when nothing is selected, so no control stays dimmed from
		// an earlier mixed selection.
		syncAppearance(strokeThicknessSpinner);
		syncAppearance(strokeDashComboBox);
		syncAppearance(fillColorPicker);
		syncAppearance(strokeColorPicker);
		syncAppearance(opacitySplitButton);
		syncAppearance(dashScaleSlider);
		syncAppearance(lineTypeChoiceBox);
		syncAppearance(lineTypeScaleSpinner);
	}

	/**
	 * Synchronize controller's appearance.
	 */
	private void syncAppearance(Node component) {
		component.setOpacity(1.0);
	}

	/**
	 * Synchronize controls with the common style of the selected elements
	 *
	 */
	public void syncWithSelection() {
		// Both the early return and the end of the method clear the flag; if it stayed set, later
		// user edits would no longer trigger redraws.
		noSyncMode = true;
		List<Style> styles = core.mainCaveFile.getElements().stream()
				.filter(Element::isSelected).map(Element::getStyle)
				.collect(Collectors.toList());
		if (styles.isEmpty()) {
			resetAppearance();
			noSyncMode = false;
			return;
		}
		// The checks below treat each null field of the common style as having no shared value:
		// the control keeps its current value and is dimmed.
		Style common = Style.getCommonStyle(styles);
		// When an overlay is selected, the stroke, fill, dash and line type controls are dimmed
		// instead of showing values, and so is the line type scale.
		if (core.mainCaveFile.getElements().stream()
				.anyMatch(e -> e.isSelected() && e.getType() == ElementType.OVERLAY)) {
			common.setStrokeThickness(null);
			common.setFillColor(null);
			common.setDashScale(null);
			common.setDashArray(null);
			common.setFillColor(null);
			common.setStrokeColor(null);
			common.setLineType(null);
			common.setLineTypeScale(null);
		}
		if (common.getStrokeThickness() != null) {
			strokeThicknessSpinner.getValueFactory().setValue(common.getStrokeThickness());
			syncAppearance(strokeThicknessSpinner);
		} else {
			noSyncAppearance(strokeThicknessSpinner);
		}
		if (common.getDashScale() != null) {
			dashScaleSlider.setValue(common.getDashScale());
			syncAppearance(dashScaleSlider);
		} else {
			noSyncAppearance(dashScaleSlider);

		}
		if (common.getDashArray() != null) {
			// Matches the common list against the preset items by list equality. If no preset
			// matches, the previous selection stays, yet the control is still shown at full
			// opacity.
			strokeDashComboBox.getItems().stream().filter(s -> s.equals(common.getDashArray()))
					.findFirst().ifPresent(s -> {
						strokeDashComboBox.getSelectionModel().select(s);
					});
			syncAppearance(strokeDashComboBox);
		} else {
			noSyncAppearance(strokeDashComboBox);

		}
		if (common.getFillColor() != null) {
			fillColorPicker.setValue((Color) common.getFillColor());
			syncAppearance(fillColorPicker);
		} else {
			noSyncAppearance(fillColorPicker);

		}
		if (common.getStrokeColor() != null) {
			strokeColorPicker.setValue((Color) common.getStrokeColor());
			syncAppearance(strokeColorPicker);
		} else {
			noSyncAppearance(strokeColorPicker);

		}
		if (common.getOpacity() != null) {
			// Opacity is set through the text field, whose listener parses it back into the
			// slider. It is the one value the overlay case leaves in place.
			opacityTextField.setText(String.format("%.0f", common.getOpacity()));
			syncAppearance(opacitySplitButton);
		} else {
			noSyncAppearance(opacitySplitButton);

		}
		if (common.getLineTypeScale() != null) {
			lineTypeScaleSpinner.getValueFactory().setValue(common.getLineTypeScale());
			syncAppearance(lineTypeScaleSpinner);
		} else {
			noSyncAppearance(lineTypeScaleSpinner);

		}
		if (common.getLineType() != null) {
			lineTypeChoiceBox.getSelectionModel().select(common.getLineType());
			syncAppearance(lineTypeChoiceBox);
		} else {
			noSyncAppearance(lineTypeChoiceBox);
		}
		noSyncMode = false;
	}

	@FXML
	void onTransparentFillAction(ActionEvent event) {
		// Setting the same constant again raises no event, so the listener is also run directly to
		// make sure the settings and selected elements receive the transparent color; when the
		// value did change, the listener runs twice.
		fillColorPicker.setValue(Color.TRANSPARENT);
		onFillColorChanged().invalidated(null);
	}

	@FXML
	void onTransparentStrokeAction(ActionEvent event) {
		strokeColorPicker.setValue(Color.TRANSPARENT);
		onStrokeColorChanged().invalidated(null);
	}

	/**
	 * Writes the dash scale into each selected style and redraws if any element was selected.
	 * Unlike the other handlers, it stores nothing in the settings.
	 */
	private void onDashScaleChanged() {
		List<Boolean> answer = core.mainCaveFile.getElements().stream()
				.filter(Element::isSelected).map(s -> {
					s.getStyle().setDashScale(dashScaleSlider.getValue());
					return true;
				}).collect(Collectors.toList());
		if (!answer.isEmpty() && !noSyncMode) {
			core.mapController.displayElements();
		}
	}
}
