/*
 * Writes small Excel workbooks with Apache POI and loads them through CaveFile.loadXLSXFile. The
 * checks cover the header-mapped columns, the start row, the depth chain and comma decimals. A
 * missing azimuth column or a non-numeric length must throw IllegalArgumentException.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Excel sheet import (the sheets are written here with the same library). */
class XLSXFormatTest {

    /**
     * Each call writes the same file name in dir, so a later sheet overwrites the previous one;
     * the first row is the header.
     */
    private static File sheet(Path dir, Object[]... rows) throws Exception {
        File file = dir.resolve("Dive log.xlsx").toFile();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("Shots");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Number cells are stored as doubles; every other value is cast to String, so
                    // only Numbers and Strings may be passed.
                    if (rows[r][c] instanceof Number n) {
                        row.createCell(c).setCellValue(n.doubleValue());
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            book.write(out);
        }
        return file;
    }

    @Test
    void sheetShotsAreReadWithDepthsAndStart(@TempDir Path dir) throws Exception {
        // The first data row has empty From, Length and Azimut, making P0 the start with depth 2
        // and a position. Rows shorter than the header simply leave the trailing cells absent.
        File file = sheet(dir,
                new Object[]{"From", "To", "Length", "Azimut", "Depth", "Left", "Section", "Latitude", "Longitude"},
                new Object[]{"", "P0", "", "", 2, 0, "", 42.5, 3.25},
                new Object[]{"P0", "P1", 12.5, 45, 5, 1.5, "Sump 1"},
                new Object[]{"P1", "P2", "3,5", 90, 5, 0, "Sump 1"});
        CaveFile cave = new CaveFile();
        cave.loadXLSXFile(file);
        // The cave name is the file name without its .xlsx extension.
        assertEquals("Dive log", cave.getCaveName());
        // No unit is set before the load, yet metres come back.
        assertEquals("m", cave.getUnit());
        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("P0", "P1", "P2"), data.stream().map(SurveyData::getName).toList());
        assertEquals(List.of(2.0, 42.5, 3.25), List.of(data.get(0).getDepth(), data.get(0).getLatitude(), data.get(0).getLongitude()));
        SurveyData p1 = data.get(1);
        // P1 starts from P0 at index 0, and its depthIn of 2 is P0's depth.
        assertEquals(List.of(0, 12.5, 45.0, 5.0, 2.0, 1.5, "Sump 1"), List.of(p1.getFromID(), p1.getLength(), p1.getAzimut(),
                p1.getDepth(), p1.getDepthIn(), p1.getLeft(), p1.getSection()));
        // The text cell "3,5" is read with a comma decimal separator and gives 3.5.
        assertEquals(3.5, data.get(2).getLength());
    }

    @Test
    void misformattedSheetFails(@TempDir Path dir) throws Exception {
        // No azimuth column is present, so the sheet is rejected.
        File noAzimuth = sheet(dir, new Object[]{"From", "To", "Length", "Depth"}, new Object[]{"A", "B", 1, 1});
        assertThrows(IllegalArgumentException.class, () -> new CaveFile().loadXLSXFile(noAzimuth));
        // The Length cell holds the text x, which cannot be parsed as a number.
        File badNumber = sheet(dir, new Object[]{"From", "To", "Length", "Azimuth", "Clino"}, new Object[]{"A", "B", "x", 1, 1});
        assertThrows(IllegalArgumentException.class, () -> new CaveFile().loadXLSXFile(badNumber));
    }
}
