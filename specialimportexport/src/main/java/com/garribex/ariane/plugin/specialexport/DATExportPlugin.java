/*
 * Writes a cave survey as fixed-width text, one block per section, starting with the section that
 * holds the first START record. export groups the survey records by section, then writes a header
 * for each block: cave name, section name, the date of the section's last record and the explorer
 * of its first record. It then writes one row for each record that has a from-ID, using findByID
 * to look up the from-station's depth for the inclination. Lines end in CR LF through
 * WindowsBufferedWriter, and the stream ends with char 26.
 */
package com.garribex.ariane.plugin.specialexport;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.api.SurveyDataInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DATExportPlugin implements ExportPlugin {

    /**
     * Returns the ID of the first record typed "START". Optional.get throws NoSuchElementException
     * when there is none, and export does not catch that.
     */
    public int getFirstStartId(CaveSurveyInterface cs)
    {      
        SurveyDataInterface station=cs.getSurveyDataInterface().stream().filter(s -> "START".equals(s.getType())).findFirst().get();
        return station.getID();
    }
    
    /**
     * Pads on the left with pad until the text has at least length characters; longer text is
     * kept whole, e.g. padLeft(8," ",12) gives six spaces then "12".
     */
    public static String padLeft(int length, String pad, Object value)
    {
        StringBuilder temp=new StringBuilder(String.valueOf(value));  
        while (temp.length()<length)
        {
            temp.insert(0, pad);  
        }
           return temp.toString();
    }
        
    /**
     * Scales by 1000, rounds to the nearest long and scales back, e.g. 12.34567 gives 12346 / 1000
     * = 12.346.
     */
    public static double roundTo3Decimal(Number d) {
		return Math.round(d.doubleValue() * 1000d) / 1000d;
	}
       
    /**
     * Linear scan over all survey records; returns null when no record has the ID.
     */
    public SurveyDataInterface findByID(CaveSurveyInterface csi, int id) {   
            return csi.getSurveyDataInterface().stream().filter(s -> s.getID() == id).findAny().orElse(null);}
        
    /**
     * Marks an absent from-ID or closure-ID in the survey records.
     */
    public static final int NOT_DEFINED = -1;
 
    @Override
    public String getFileTypeName(){
        return "DAT File";
    }

    @Override
    public String getFileExtension() {
        return "*.dat";
    }
    
        @Override
    public boolean export(CaveSurveyInterface cs, List<StationInterface> list, OutputStream outStream) {
    // OutputStreamWriter without a charset encodes with the platform default; closing stwr closes
    // this writer and outStream too.
    Writer out = new BufferedWriter(new OutputStreamWriter(outStream));
        try (WindowsBufferedWriter stwr = new WindowsBufferedWriter(out)) {
            // distinct keeps the order in which sections first appear, so the remaining blocks
            // follow the data order.
            List<String> Sectdist=cs.getSurveyDataInterface().stream()
            .map(SurveyDataInterface::getSection)
            .distinct()
            .collect(Collectors.toList());
            // The section holding the first START station is written first
            List<String> Sectdistordered=new ArrayList<>();
            String nameFirstStartSection=findByID(cs,getFirstStartId(cs)).getSection();
            Sectdistordered.add(nameFirstStartSection);
            Sectdist.stream()
            .filter(s -> !s.equals(nameFirstStartSection))
            .forEach(Sectdistordered::add);
            
            for (String s:Sectdistordered)
            {
            List<String> datelist=cs.getSurveyDataInterface().stream()
            .filter(c -> c.getSection().equals(s))
            .map(SurveyDataInterface::getDate)
            .collect(Collectors.toList());
            // LocalDate.parse needs ISO text; the date is written below as month, day and year
            // without zero padding.
            LocalDate date= LocalDate.parse(datelist.get(datelist.size()-1));
            stwr.write(cs.getCaveName());stwr.newLine();
            stwr.write("SURVEY NAME: "+s);stwr.newLine();       
            stwr.write("SURVEY DATE: "+date.getMonthValue()+" "+date.getDayOfMonth()+" "+date.getYear()+"  COMMENT:Exported from Ariane v19");stwr.newLine();
            List<String> explo=cs.getSurveyDataInterface().stream()
            .filter(c -> c.getSection().equals(s))
            .map(SurveyDataInterface::getExplorer)
            .collect(Collectors.toList());
            // The team line is the explorer of the section's first record; the list cannot be
            // empty, since the section name came from a record.
            stwr.write("SURVEY TEAM: ");stwr.newLine();stwr.write(explo.get(0));stwr.newLine();
            stwr.write("DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00");stwr.newLine();
            stwr.write("");
            stwr.newLine();
            stwr.write("    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS");
            stwr.newLine();
            stwr.write("");
            stwr.newLine();
            List<SurveyDataInterface> segm=cs.getSurveyDataInterface().stream()
            .filter(c -> c.getSection().equals(s))
                    .collect(Collectors.toList());
            for (SurveyDataInterface item:segm)
                    {
                    // Records without a from-ID, such as a start station, produce no row.
                    if (item.getFromID()!=NOT_DEFINED)
                    {
                    // Ordinary shot from FROM to this record's ID. Inclination example: depth 10,
                    // from-depth 5, length 10 gives asin(0.5) = 30 degrees, negated to -30, so a
                    // descending shot is negative. A ratio outside -1..1, or a zero length, gives
                    // NaN and writes 0.0.
                    if (item.getClosureToID()==NOT_DEFINED)
                    {
                    // Inclination in degrees from the depth difference, 0 when undefined
                    stwr.write(padLeft(8," ",item.getFromID())+" "+padLeft(8, " ",item.getID())+" "+
                            padLeft(8," ", item.getLength())+" "+padLeft(8, " ",item.getAzimut())
                            +" "+padLeft(8," ",roundTo3Decimal(
                            Double.isNaN(Math.asin((item.getDepth()-findByID(cs,item.getFromID()).getDepth())/
                            item.getLength()))
                            ? 0.0
                            : - Math.asin((item.getDepth()-findByID(cs,item.getFromID()).getDepth())/
                            item.getLength())*360/(2*Math.PI)))
                            +" "+padLeft(8," ", item.getLeft())+" "+padLeft(8," ",item.getUp())
                            +" "+padLeft(8," ",item.getDown())+" "+padLeft(8," ",item.getRight())+(item.getComment().isEmpty()?"":" "+item.getComment().trim()));
                            stwr.newLine();}
                    else
                    {
                    // Closure shot: the row links FROM to the closure ID, with all seven
                    // measurement columns set to 0.
                    stwr.write(padLeft(8," ",item.getFromID())+" "+padLeft(8, " ",item.getClosureToID())+" "+
                            padLeft(8," ", 0)+" "+padLeft(8, " ",0)
                            +" "+padLeft(8," ",0)
                            +" "+padLeft(8," ", 0)+" "+padLeft(8," ",0)
                            +" "+padLeft(8," ",0)+" "+padLeft(8," ",0)+(item.getComment().isEmpty()?"":" "+item.getComment().trim()));
                            stwr.newLine();}   
                    }
                   }
            // A form feed on its own line ends each section block.
            stwr.write("\f");stwr.newLine();           
            }
            // End-of-file marker, the single char 26
            stwr.write(26);
        } catch (IOException ex) {ex.printStackTrace(); return false;}
        // True once every write succeeded; an IO error is printed and gives false.
        return true;
    
    }
        
    @Override
    public void showSettings() {
 
    }    
        
    public String getName(){return "DAT (No name) Export";}

    @Override
    public PluginType getType() {return PluginType.EXPORT;}
    
    /**
     * Ends lines with CR LF whatever the platform separator is.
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
