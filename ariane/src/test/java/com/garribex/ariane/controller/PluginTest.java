package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.api.SurveyDataInterface;
import com.garribex.types.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plug-ins: found in the Plugins folder as the program starts, joined to its menus, and used. */
class PluginTest {

    private static List<String> items(String menu) throws Exception {
        return ((MenuButton) MainView.load().lookup("#" + menu)).getItems().stream().map(MenuItem::getText)
                .collect(Collectors.toList());
    }

    private static String export(String pluginName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(pluginName, out);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static boolean export(String pluginName, OutputStream out) throws Exception {
        ExportPlugin plugin = Ariane.pluginContainer.getExportPlugins().stream()
                .filter(p -> p.getName().equals(pluginName)).findFirst().orElseThrow();
        // As the plug-in's export menu item does, on the file the user chose
        return fx(() -> plugin.export(core.mainCaveFile, core.mainCaveFile.getGeoCoordinateList(), out));
    }

    /** As the plug-in's import menu item does, the user pressing OK on each dialog as it comes. */
    private static boolean importing(String pluginName, CaveFile cave, String file) throws Exception {
        ImportPlugin plugin = Ariane.pluginContainer.getImportPlugins().stream()
                .filter(p -> p.getName().equals(pluginName)).findFirst().orElseThrow();
        return Program.confirming(() -> plugin.importFile(cave, new ByteArrayInputStream(file.getBytes(StandardCharsets.ISO_8859_1))),
                "Latitude ( Decimal degrees ):", "Longitude ( Decimal degrees ):", "Direction of dive :");
    }

    /** A JDZ data row: X in column 23, Y in column 24, Z in column 26. */
    private static String jdz(int x, int y) {
        return ",".repeat(23) + x + "," + y + ",,0\n";
    }

    /** What onAddPlugin does with each chosen jar. */
    @BeforeAll
    static void addPlugins() throws Exception {
        Path folder = Files.createDirectories(Path.of(Constant.ARIANE_ROOT_DIR, "Plugins"));
        for (String jar : System.getProperty("plugin.jars").split(File.pathSeparator)) {
            Files.copy(Path.of(jar), folder.resolve(Path.of(jar).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    void pluginsCopiedToThePluginsFolderAreFoundAndGetMenuItems() throws Exception {
        // What Ariane.start does
        fx(() -> {
            Ariane.pluginContainer.loadPlugins();
            core.mainController.updateUIforPlugin();
            return null;
        });
        // The plug-ins come from the folder, in their own layer.
        assertTrue(Stream.concat(Ariane.pluginContainer.getImportPlugins().stream(), Ariane.pluginContainer.getExportPlugins().stream())
                .anyMatch(p -> p.getClass().getModule().getLayer() != ModuleLayer.boot()));
        assertTrue(fx(() -> items("exportMenuButton")).containsAll(List.of("DAT (NO NAME) EXPORT", "CSV COORD LIST")));
        assertTrue(fx(() -> items("importMenuButton")).containsAll(List.of("CSV (JDZ) IMPORT", "ENC2V2 (CSV) IMPORT")));
    }

    @Test
    void exportPluginsWriteTheComputedSurvey() throws Exception {
        fx(() -> {
            Ariane.pluginContainer.loadPlugins();
            return null;
        });
        Program.show(Program.square());
        String dat = export("DAT (No name) Export");
        assertTrue(dat.startsWith("Square\r\nSURVEY NAME: main\r\n"), dat);
        // S5 (ID 5) from S2 (ID 2): 5 long, azimuth 90, 3 deeper
        assertTrue(dat.lines().anyMatch(l -> l.trim().split("\\s+").length > 4
                && List.of(l.trim().split("\\s+")).subList(0, 5).equals(List.of("2", "5", "5.0", "90.0", "-36.87"))), dat);
        // S1 (ID 1) is 10 m north of S0 at 45 N 5 E
        String csv = export("CSV coord list").replace(',', '.');
        String[] s1 = csv.lines().filter(l -> l.startsWith("1;")).findFirst().orElseThrow().split(";");
        assertEquals(5.0, Double.parseDouble(s1[1]), 1e-6);
        assertEquals(45 + 10 / 111_132.0, Double.parseDouble(s1[2]), 2e-6);
        assertEquals(0.0, Double.parseDouble(s1[3]), 1e-6);
    }

    @Test
    void exportPluginsReportWhetherTheyWroteTheSurvey() throws Exception {
        fx(() -> {
            Ariane.pluginContainer.loadPlugins();
            return null;
        });
        Program.show(Program.square());
        assertTrue(export("DAT (No name) Export", new ByteArrayOutputStream()));
        // The disk is full
        assertFalse(export("CSV coord list", new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        }));
    }

    /** The user leaves the start position blank in both import plug-ins' dialogs. */
    @Test
    void importPluginsGoOnPastABlankStartPositionAndReportSuccess() throws Exception {
        fx(() -> {
            Ariane.pluginContainer.loadPlugins();
            return null;
        });
        // JDZ uses every tenth line after the header: 10 north (bearing 0), then 10 east (bearing 90)
        CaveFile jdz = new CaveFile();
        assertTrue(importing("CSV (JDZ) Import", jdz, "header\n" + jdz(0, 0) + "\n".repeat(9) + jdz(0, 10) + "\n".repeat(9) + jdz(10, 10)));
        assertEquals(List.of(0.0, 0.0, 90.0), jdz.getSurveyDataInterface().stream().map(SurveyDataInterface::getAzimut).collect(Collectors.toList()));
        // ENC2: five header lines, then index, comment, X, Y, Z
        CaveFile enc2 = new CaveFile();
        assertTrue(importing("ENC2v2 (CSV) Import", enc2, "h\nh\nh\nh\nh\n0,entry,0,0,0\n1,pool,0,10,2\n"));
        assertEquals(2, enc2.getSurveyDataInterface().size());
    }
}
