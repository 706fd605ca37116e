/*
 * Builds a survey from a comma-separated position log. It asks for the start latitude and
 * longitude in two dialogs, then sets the cave name, metres and non-magnetic azimuth. After the
 * header, each usable row gives X, Y and Z from columns 23, 24 and 26. The first row becomes a
 * START station at the entered coordinates. Each later sampled row becomes a REAL shot from the
 * previous station, with length and azimuth taken from the move and depth set to -Z. formerX/Y/Z
 * and fromID carry the previous point from one row to the next.
 */
package com.garribex.ariane.plugin.specialimport;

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
import java.util.Optional;

import javafx.scene.control.TextInputDialog;
import javafx.scene.paint.Color;

public class JDZCSVImport implements ImportPlugin{
    
    
    /**
     * Serves as "no station yet" for fromID and as the value passed for closure ID and the
     * unlabeled argument.
     */
    private static final int UNDEFINED=-1;
    
    /**
     * Example: Math.PI / 2 gives 90.
     */
    public static double convertRadiantoDegree(double angle){
	return angle * 180 / Math.PI;
	}
    
    @Override
    public String getFileTypeName() {return "CSV File";}

    @Override
    public String getFileExtension() { return "*.csv";}

    @Override
    public boolean importFile(CaveSurveyInterface survey, InputStream inStream){
        // Both stay 0 unless the dialogs return a number.
        double longitude=0;
        double latitude=0;
        TextInputDialog dialogLatitude = new TextInputDialog();
        dialogLatitude.setTitle("JDZ CSV Import");
        dialogLatitude.setHeaderText("Start position:");
        dialogLatitude.setContentText("Latitude ( Decimal degrees ):");
        Optional<String> resultLatitude = dialogLatitude.showAndWait();
        // A cancelled dialog, or text that is not a number, keeps 0.
        if (resultLatitude.isPresent()){try {latitude=Double.parseDouble(resultLatitude.get());} catch (NumberFormatException e) {e.printStackTrace();}}
        TextInputDialog dialogLongitude = new TextInputDialog();
        dialogLongitude.setTitle("JDZ CSV Import");
        dialogLongitude.setHeaderText("Start position:");
        dialogLongitude.setContentText("Longitude ( Decimal degrees ):");
        Optional<String> result = dialogLongitude.showAndWait();
        if (result.isPresent()){try {longitude=Double.parseDouble(result.get());} catch (NumberFormatException e) {e.printStackTrace();}}
        survey.setCaveName("Import JDZ CSV");
        survey.setUnit(Unit.m.name());
        survey.setUseMagneticAzimuth(false);
        boolean useXYZ=true;
        if (useXYZ){
        
        // Closing the reader also closes inStream.
        try (BufferedReader strd = new BufferedReader(new InputStreamReader(inStream))){
        
        try {
            //Escape Header
            strd.readLine();
            String temp= strd.readLine();
            int fromID=UNDEFINED;
        double formerX=0;
        double formerY=0;
        double formerZ=0;
            while (temp!=null){
                String[] parts =temp .split(","); 
                // A short row is skipped by reading just the next line, not ten.
                if (parts.length<27) {temp= strd.readLine(); continue;}
                //X: parts[23] //Y:parts[24] //Z:parts[26]
                double posX=Double.parseDouble(parts[23]);
                double posY=Double.parseDouble(parts[24]);
                double posZ=Double.parseDouble(parts[26]);
                double marker = 0;
                // marker is fixed at 0, so comment is always the empty string.
                String comment=marker < 0 ? String.valueOf(-marker) : "";
                //Adding first station
                if (fromID==UNDEFINED)
                {
                // addStation returns the new station's ID, which becomes the from-ID of the next
                // shot.
                fromID=survey.addStation(
                              "main",// Section
                              "Diver",// Explorer
                              LocalDate.now(),// Date
                              "", // SurveyMember
                              0.0, // Azimuth
                              0.0, // Length
                              roundTo2Decimal(-posZ),
                              roundTo2Decimal(-posZ), // Depth
                              UNDEFINED, // FromID
                              UNDEFINED, // Closure ID
                              TypeShot.START.name(), // TypeShot
                              Color.BLUE, // Color
                              longitude, // Longitude
                              latitude, // Latitude
                              0.0, // NorthSouth
                              0.0, // EastWest
                              0.0, // bedrock
                              0.0, // slope
                              comment, // comment
                              ProfileType.VERTICAL.name(), // prof
                              false); // isTerminal
                }
                //Adding intermediate stations
                else{        
                //Calculate point-point length
                double distance=Math.sqrt(Math.pow((posX-formerX),2.0)+Math.pow((posY-formerY),2.0)+Math.pow((posZ-formerZ),2.0));
                //convert Azimuth
                double vectorX = 0;
                // Length is the 3D distance from the previous point, e.g. (0,0,0) to (3,4,0) gives
                // 5.
                double vectorY = 0;
                vectorX=posX-formerX;
                vectorY=posY-formerY;
                // Round up to min value to avoid divison by 0
                double magnitude = Math.max(0.01,Math.sqrt(Math.pow(vectorX, 2) + Math.pow(vectorY, 2)));
                // angle is between the move and the Y axis, in 0..90, because |vectorY| is used.
                double angle = convertRadiantoDegree(Math.acos(Math.abs(vectorY) / magnitude));
                double correctedAngle = angle;
                // Example (1,1): magnitude is √2 and acos(1/√2) = 45; this branch gives 135, and
                // the mirror below gives 45. (-1,-1) gives 315, then -135 + 360 = 225. A purely
                // vertical move has magnitude 0.01 and acos(0) = 90, so it ends at 90.
                if (vectorX >= 0 && vectorY >= 0) {
                correctedAngle= 180 - angle;
                }else if (vectorX >= 0 && vectorY < 0) {
                correctedAngle= angle;
                }else if (vectorX < 0 && vectorY < 0) {
                correctedAngle=  360 - angle;
                }else if (vectorX < 0 && vectorY >= 0) {
                correctedAngle= 180 + angle;
                }
                // Quadrant fix (measured from -Y) plus the mirror maps the move to 0..360 with +Y as
                // 0 and +X as 90, e.g. (1,0) gives 90 and (0,-1) gives 180.
                correctedAngle = 180 - correctedAngle;
                if (correctedAngle < 0) {
                correctedAngle += 360;
                }
                
                // The shot runs from the previous station's ID and stores no longitude or latitude
                // of its own.
                fromID=survey.addStation(
                              "main",// Section
                              "Diver",// Explorer
                              LocalDate.now(),// Date
                              "", // SurveyMember
                              roundTo2Decimal(correctedAngle), // Azimuth
                              roundTo2Decimal(distance), // Length
                              UNDEFINED,
                              roundTo2Decimal(-posZ), // Depth
                              fromID, // FromID
                              UNDEFINED, // Closure ID
                              TypeShot.REAL.name(), // TypeShot
                              Color.BLUE, // Color
                              0.0, // Longitude
                              0.0, // Latitude
                              0.0, // NorthSouth
                              0.0, // EastWest
                              0.0, // bedrock
                              0.0, // slope
                              comment, // comment
                              ProfileType.VERTICAL.name(), // prof
                              false);} // isTerminal
            
                // Kept so that the next sampled row's deltas are measured from this point.
                formerX=posX;
                formerY=posY;
                formerZ=posZ;
                // Only every tenth line is used
                for (int i=0;i<10;i++) temp= strd.readLine();
            }
        }catch (IOException ex) {ex.printStackTrace(); return false;} }catch (IOException e) {e.printStackTrace(); return false;}
        
        // Reached once readLine returns null, so the whole file was consumed.
        return true;}
        return true;
    }  

    /**
     * Example: 3.14159 becomes 314 / 100 = 3.14.
     */
    private double roundTo2Decimal(Number d) {return Math.round(d.doubleValue() * 100d) / 100d;}

    @Override
    public void showSettings() {}

    @Override
    public String getName() {return "CSV (JDZ) Import";}

    @Override
    public PluginType getType() {return PluginType.IMPORT;}
}
