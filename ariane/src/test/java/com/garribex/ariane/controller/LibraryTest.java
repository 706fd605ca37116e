package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;

import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

/** The project library: recent projects shown in the background and filtered by geocode. */
class LibraryTest {

    @Test
    void aProjectWithoutUrlShownByTheGeocodeFilterIsDroppedAndTheTreeStillUpdates() throws Exception {
        fx(() -> {
            CaveFile project = new CaveFile();
            project.setCaveName("Unsaved");
            project.setGeoCoding("Lyon, France");
            core.libraryController.addProject(project);
            TreeView<String> tree = Program.field(core.libraryController, "geocodeTreeView");
            tree.getRoot().getChildren().stream().filter(i -> i.getValue().equals("FRANCE")).findFirst()
                    .ifPresent(i -> ((CheckBoxTreeItem<String>) i).setSelected(true));
            try {
                Program.call(core.libraryController, "onGeocodeTreeRefresh");
                assertTrue(core.libraryController.projectsTableView.getItems().stream().noneMatch(p -> p.getUrl() == null));
                assertTrue(tree.getRoot().getChildren().stream().noneMatch(i -> i.getValue().equals("FRANCE")));
            } finally {
                core.recentProjects.listProjects.removeIf(p -> p.getUrl() == null);
            }
            return null;
        });
    }
}
