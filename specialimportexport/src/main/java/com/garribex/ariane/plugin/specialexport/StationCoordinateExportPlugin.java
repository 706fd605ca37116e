/*
 * Writes the given stations as semicolon-separated rows under a header: ID, longitude, latitude
 * and absolute elevation, with CR LF line endings. The survey argument is not read. An I/O failure
 * prints its stack trace and returns false.
 */
package com.garribex.ariane.plugin.specialexport;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;

public class StationCoordinateExportPlugin implements ExportPlugin{
    @Override
    public String getFileTypeName() {
        return "CSV File";
    }

    @Override
    public String getFileExtension() {
        return "*.csv";
    }

    @Override
    public boolean export(CaveSurveyInterface survey, List<StationInterface> stations, OutputStream outStream) {
    Writer out = new BufferedWriter(new OutputStreamWriter(outStream));
        try (WindowsBufferedWriter stwr = new WindowsBufferedWriter(out)) {
            stwr.write("StationID;Longitude(DD);Latitude(DD);Elevation(m);");stwr.newLine();
            stations.stream().forEach(s ->{
                // %f uses the default locale and six decimals, so some locales write a comma as
                // the decimal separator.
                String str=String.format("%d;%f;%f;%f;",s.getID(),s.getLongitude(),s.getLatitude(),s.getAbsoluteElevation());
                // A failed row ends the export; the lambda cannot throw the checked exception, so it
                // goes out unchecked.
                try {stwr.write(str);stwr.newLine();}catch (IOException e){throw new UncheckedIOException(e);}
            }
            );
        } catch (IOException | UncheckedIOException ex) {ex.printStackTrace(); return false;}
        return true;    
    }
    
    @Override
    public String getName(){return "CSV coord list";}

    @Override
    public PluginType getType() {return PluginType.EXPORT;}
    
    @Override
    public void showSettings() {
 
    }    
       
    /**
     * Same CR LF writer as the one in the DAT exporter.
     */
    public static class WindowsBufferedWriter extends BufferedWriter {
        public WindowsBufferedWriter(Writer out) {
            super(out);
        }
        @Override
        public void newLine() throws IOException {
            write("\r\n");
        }
    }
}
