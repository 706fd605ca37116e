package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.types.Constant;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * An Excel sheet of shots (.xlsx), read from its first sheet: a title row naming the columns, in
 * any order and case, then one shot per row. Needed: From, To, Length, Azimuth (or Azimut,
 * Bearing) and Inclination (or Clino) or Depth (absolute depth of the To station). Optional:
 * Left, Right, Up, Down, Section, Explorer, Date, Comment, and Latitude, Longitude for the
 * station placed at a row with no From station (a start). Lengths are in the cave file's unit
 * (metres when it has none).
 */
public final class XLSXFormat {

    /**
     * Title cells are matched after trimming and lower-casing. Several spellings map to one key:
     * Azimut and Bearing become azimuth, Clino becomes inclination.
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("from", "from"), Map.entry("to", "to"), Map.entry("length", "length"),
            Map.entry("azimuth", "azimuth"), Map.entry("azimut", "azimuth"), Map.entry("bearing", "azimuth"),
            Map.entry("inclination", "inclination"), Map.entry("clino", "inclination"), Map.entry("depth", "depth"),
            Map.entry("left", "left"), Map.entry("right", "right"), Map.entry("up", "up"), Map.entry("down", "down"),
            Map.entry("section", "section"), Map.entry("explorer", "explorer"), Map.entry("date", "date"),
            Map.entry("comment", "comment"), Map.entry("latitude", "latitude"), Map.entry("longitude", "longitude"));

    private XLSXFormat() {
    }

    /**
     * Reads the sheet into the cave file, replacing its survey; the cave is named after the file.
     *
     * @throws IllegalArgumentException when the sheet is misformatted (no title row with the
     *                                  needed columns, a value that is no number)
     * @throws UncheckedIOException     when the file cannot be read
     */
    public static void readXLSX(CaveFile caveFile, File file) {
        // The unit is set before any row is read, so a file with no unit takes the sheet's lengths
        // as metres.
        if (caveFile.getUnit() == null) {
            caveFile.setUnit(Constant.METERUNIT.getSymbol());
        }
        // Locale.ROOT keeps formatted numbers and dates the same whatever the machine's default
        // locale is.
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        ShotNetwork network = new ShotNetwork();
        double latitude = 0;
        double longitude = 0;
        // The workbook is opened read-only, with no password.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> columns = null;
            for (Row row : sheet) {
                // The first row the sheet yields is taken as the title row, even when it is not
                // the sheet's first line. Every row after it is a shot.
                if (columns == null) {
                    columns = titles(row, formatter);
                    continue;
                }
                String from = text(row, columns.get("from"), formatter);
                String to = text(row, columns.get("to"), formatter);
                // A row with no To station is skipped whole, so a blank or note row adds nothing.
                if (to.isEmpty()) {
                    continue;
                }
                // Row numbers are 0-based, so 1 is added to match the number Excel shows.
                String rowName = "Row " + (row.getRowNum() + 1);
                // The depth is set only when the cell holds something. A blank cell leaves the
                // depth unset rather than 0.
                if (columns.containsKey("depth") && !text(row, columns.get("depth"), formatter).isEmpty()) {
                    network.depth(to, number(row, columns.get("depth"), rowName));
                }
                // Walls are set for start rows too. A missing or blank column gives 0.
                network.walls(to, number(row, columns.get("left"), rowName), number(row, columns.get("right"), rowName),
                        number(row, columns.get("up"), rowName), number(row, columns.get("down"), rowName));
                // A row with no From station is a start. If several rows are starts, only the last
                // one's latitude and longitude are kept.
                if (from.isEmpty()) {
                    latitude = number(row, columns.get("latitude"), rowName);
                    longitude = number(row, columns.get("longitude"), rowName);
                    network.entrance(to);
                    continue;
                }
                ShotNetwork.Shot shot = new ShotNetwork.Shot();
                shot.from = from;
                shot.to = to;
                shot.length = number(row, columns.get("length"), rowName);
                shot.azimuth = number(row, columns.get("azimuth"), rowName);
                shot.inclination = number(row, columns.get("inclination"), rowName);
                shot.section = text(row, columns.get("section"), formatter);
                shot.explorer = text(row, columns.get("explorer"), formatter);
                shot.comment = text(row, columns.get("comment"), formatter);
                shot.date = date(row, columns.get("date"), formatter);
                network.add(shot);
            }
            // This is reached only when the sheet yields no row at all.
            if (columns == null) {
                throw new IllegalArgumentException("The sheet is empty");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (network.isEmpty()) {
            throw new IllegalArgumentException("No shot in the sheet");
        }
        // Only the last extension is dropped: "cave.v2.xlsx" gives "cave.v2".
        caveFile.setCaveName(file.getName().replaceFirst("\\.[^.]*$", ""));
        Surveys.replace(caveFile, network.build(0, latitude, longitude));
    }

    private static Map<String, Integer> titles(Row row, DataFormatter formatter) {
        Map<String, Integer> columns = new HashMap<>();
        for (Cell cell : row) {
            String name = NAMES.get(formatter.formatCellValue(cell).trim().toLowerCase(Locale.ROOT));
            if (name != null) {
                // When a name appears twice, the leftmost column wins.
                columns.putIfAbsent(name, cell.getColumnIndex());
            }
        }
        for (String needed : new String[]{"from", "to", "length", "azimuth"}) {
            if (!columns.containsKey(needed)) {
                throw new IllegalArgumentException("No " + needed + " column in the title row");
            }
        }
        // One of inclination or depth is enough; the other column may be absent.
        if (!columns.containsKey("inclination") && !columns.containsKey("depth")) {
            throw new IllegalArgumentException("No inclination or depth column in the title row");
        }
        return columns;
    }

    private static String text(Row row, Integer column, DataFormatter formatter) {
        return column == null ? "" : formatter.formatCellValue(row.getCell(column)).trim();
    }

    /** The number of the cell, 0 when the column or the value is absent. */
    private static double number(Row row, Integer column, String rowName) {
        Cell cell = column == null ? null : row.getCell(column);
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return 0;
        }
        // For a formula, the result cached in the file is used. The workbook is not recalculated.
        if (cell.getCellType() == CellType.NUMERIC || cell.getCellType() == CellType.FORMULA
                && cell.getCachedFormulaResultType() == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        }
        // Booleans, errors and formulas with a text result give "", which reads as 0.
        String text = cell.getCellType() == CellType.STRING ? cell.getStringCellValue().trim() : "";
        try {
            // A decimal comma is accepted: "12,5" reads as 12.5. "1,234.5" becomes "1.234.5" and
            // is rejected.
            return text.isEmpty() ? 0 : Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(rowName + ": '" + text + "' is no number", e);
        }
    }

    private static LocalDate date(Row row, Integer column, DataFormatter formatter) {
        Cell cell = column == null ? null : row.getCell(column);
        if (cell == null) {
            return null;
        }
        // A date-formatted number is read directly. Anything else must be an ISO date such as
        // 2020-03-14. A blank or unreadable date gives null, not an error.
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return cell.getLocalDateTimeCellValue().toLocalDate();
        }
        try {
            return LocalDate.parse(formatter.formatCellValue(cell).trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
