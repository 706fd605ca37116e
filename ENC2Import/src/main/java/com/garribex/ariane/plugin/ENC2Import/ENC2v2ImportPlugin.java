package com.garribex.ariane.plugin.ENC2Import;

import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.ProfileType;
import com.garribex.cavelib.api.TypeShot;
import com.garribex.cavelib.api.Unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.paint.Color;

/**
 * Imports ENC2v2 dive files exported as CSV.
 * <p>
 * The first five lines are skipped; every following line is read as a record whose
 * second column is used as comment and whose third to fifth columns are the X, Y and Z position.
 *
 * @see com.garribex.cavelib.api.CaveSurveyInterface
 * @see ImportPlugin
 */
public class ENC2v2ImportPlugin implements ImportPlugin {
    /**
     * Marks "no station added yet" for fromID, and is also passed to addStation for unset numeric
     * arguments.
     */
    private static final int UNDEFINED = -1;
    /**
     * Converts radians to degrees, so Math.PI gives 180.
     */
    public static double convertRadiantoDegree(double angle)
    {
        return 180*angle/(Math.PI);
    }

    /**
     * Will round the double to remove some amount of decimal to appear lighter.
     * <pre>
     * E.g : 0.65485566 → 0.65
     * </pre>
     */
    private double roundTo2Decimal(Number d) {
        return Math.round(d.doubleValue() * 100.0) / 100.0;
    }

    @Override
    public String getFileTypeName() {
        return "CSV File";
    }

    @Override
    public String getFileExtension() {
        return "*.csv";
    }

    @Override
    public boolean importFile(CaveSurveyInterface survey, InputStream inStream) {
        double longitude = 0.0;
        double latitude = 0.0;

        // Asking user the start position to be able to save it and put it into the file directly.
        final TextInputDialog dialogLatitude = new TextInputDialog();
        dialogLatitude.setTitle("ENC2 Import");
        dialogLatitude.setHeaderText("Start position:");
        dialogLatitude.setContentText("Latitude ( Decimal degrees ):");
        final Optional<String> resultLatitude = dialogLatitude.showAndWait();
        // Cancelling either coordinate dialog, or entering text that is not a number, leaves that
        // coordinate at 0.0.
        if (resultLatitude.isPresent()) {
            try {
                latitude = Double.parseDouble(resultLatitude.get());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        final TextInputDialog dialogLongitude = new TextInputDialog();
        dialogLongitude.setTitle("ENC2 Import");
        dialogLongitude.setHeaderText("Start position:");
        dialogLongitude.setContentText("Longitude ( Decimal degrees ):");
        final Optional<String> result = dialogLongitude.showAndWait();
        if (result.isPresent()) {
            try {
                longitude = Double.parseDouble(result.get());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        // Asking user the direction of the dive since the program has no way to know.
        final List<String> directions = List.of("IN", "OUT");
        final ChoiceDialog<String> choiceDialog = new ChoiceDialog<>("IN", directions);
        choiceDialog.setTitle("Direction");
        choiceDialog.setContentText("Direction of dive :");
        Optional<String> resultDirection = choiceDialog.showAndWait();

        // To remember in the end to which cave it was imported.
        survey.setCaveName("Import ENC2");
        survey.setUnit(Unit.m.name());

        // Azimuths are not magnetic.
        survey.setUseMagneticAzimuth(false);

        List<String> listLines = new ArrayList<>();

        // Starting to read the file from the InputStream
        try (BufferedReader strd = new BufferedReader(new InputStreamReader(inStream))) {
            try {
                // Five header lines are skipped, so a file shorter than that yields no records and
                // no stations.
                strd.readLine();
                strd.readLine();
                strd.readLine();
                strd.readLine();
                strd.readLine();

                String temp = strd.readLine();

                // Getting data in memory first to be able to go from the bottom up if asked by the user.
                // That way we can use the same code and go from the bottom.
                while (temp != null) {
                    listLines.add(temp);
                    temp = strd.readLine();
                }

                int fromID = UNDEFINED;
                double formerX = 0.0,formerY = 0,formerZ = 0;

                // Any answer other than "IN", including a cancelled dialog, processes the records
                // from the last line upward.
                final boolean direction = resultDirection.orElse("").equals("IN");
                final int incremement = direction ? 1 : -1;
                for (int index = direction ? 0 : listLines.size() - 1; direction ? index < listLines.size() : index >= 0; index += incremement) {
                    temp = listLines.get(index);
                    // Each line needs at least five comma-separated fields, and a comma inside the
                    // comment field shifts every later column.
                    String[] parts = temp.split(",");
                    // Columns 2 to 4 hold the X, Y and Z position.
                    final double posX = Double.parseDouble(parts[2]);
                    final double posY = Double.parseDouble(parts[3]);
                    final double posZ = Double.parseDouble(parts[4]);

                    final String comment = parts[1];

                    // The first processed record becomes the START station and carries the entered
                    // latitude and longitude.
                    if (fromID == UNDEFINED) {
                        fromID = survey.addStation("main", "Diver",
                                LocalDate.now(), "",
                                0, 0, roundTo2Decimal(posZ), roundTo2Decimal(posZ),
                                UNDEFINED, UNDEFINED,
                                TypeShot.START.name(), Color.BLUE,
                                longitude, latitude, 0, 0, 0, 0,
                                comment, ProfileType.VERTICAL.name(), false);
                    } else {
                        // Shot length is the straight 3D distance between consecutive positions.
                        final double distance = Math.sqrt(Math.pow(posX - formerX, 2) + Math.pow(posY - formerY, 2) + Math.pow(posZ - formerZ, 2));

                        // Code to get true north angle with it's x and y.
                        final double moveX = posX - formerX;
                        final double moveY = posY - formerY;
                        // The 0.01 floor prevents a division by zero on a purely vertical step,
                        // which then gets azimuth 0. Because the ratio below can never exceed 1,
                        // acos stays defined.
                        final double magnitude = Math.max(0.01, Math.sqrt(Math.pow(moveX, 2) + Math.pow(moveY, 2)));
                        // The angle is between 0 and 90 degrees, measured from the Y axis
                        // regardless of quadrant.
                        double angle = convertRadiantoDegree(Math.acos((Math.abs(moveY)) / (magnitude)));
                        double correctedAngle = angle;
                        // It gets the angle according to the x and y to set the angle between 0 and 360.
                        if (moveX >= 0 && moveY >= 0) {
                            correctedAngle = 180 - angle;
                        } else if (moveX >= 0 && moveY < 0) {
                            correctedAngle = angle;
                        } else if (moveX < 0 && moveY < 0) {
                            correctedAngle = 360 - angle;
                        } else if (moveX < 0 && moveY >= 0) {
                            correctedAngle = 180 + angle;
                        }

                        // The canvas come from -90 however 0 is 90 in real life.
                        correctedAngle = correctedAngle - 90;
                        if (correctedAngle < 0) {
                            correctedAngle += 360;
                        }
                        // Each later station links to the ID returned for the previous one, so the
                        // stations form a single chain in processing order.
                        fromID = survey.addStation("main", "Diver",
                                LocalDate.now(), "",
                                roundTo2Decimal(correctedAngle), roundTo2Decimal(distance), UNDEFINED, roundTo2Decimal(posZ),
                                fromID, UNDEFINED,
                                TypeShot.REAL.name(), Color.BLUE,
                                0, 0, 0, 0, 0, 0,
                                comment, ProfileType.VERTICAL.name(), false);
                    }
                    // The previous position is kept to compute the next shot's length and
                    // direction.
                    formerX = posX;
                    formerY = posY;
                    formerZ = posZ;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getName() {
        return "ENC2v2 (CSV) Import";
    }

    @Override
    public PluginType getType() {
        return PluginType.IMPORT;
    }

    @Override
    public void showSettings() {
        // Nothing to configure
    }
}
