package com.garribex.ariane.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point3D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * Test support: the program's main view loaded once, a small survey entered as the import
 * plug-ins enter theirs, and bounded waits on the background builds.
 */
final class Program {

    static final CoreContext core = CoreContext.getInstance();
    static final BuilderContext builder = BuilderContext.getInstance();
    static final LocalDate DATE = LocalDate.of(2020, 6, 1);

    private Program() {
    }

    static <T> T fx(Callable<T> work) throws Exception {
        MainView.load();
        return MainView.onFxThread(work);
    }

    /**
     * Runs a handler on the FX thread while another thread presses OK, for up to 20 s, on the
     * dialogs it shows whose text is one of the given texts. Other dialogs are left alone.
     */
    static <T> T confirming(Callable<T> handler, String... texts) throws Exception {
        List<String> wanted = List.of(texts);
        Thread presser = new Thread(() -> {
            long end = System.nanoTime() + 20_000_000_000L;
            while (System.nanoTime() < end) {
                Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                        .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                        .filter(p -> p instanceof DialogPane d && wanted.contains(d.getContentText()))
                        .map(p -> ((DialogPane) p).lookupButton(ButtonType.OK)).filter(Objects::nonNull).toList()
                        .forEach(b -> ((Button) b).fire()));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        presser.setDaemon(true);
        presser.start();
        try {
            return fx(handler);
        } finally {
            presser.interrupt();
        }
    }

    /** Polls the condition on the FX thread for up to 20 s. */
    static void await(Callable<Boolean> condition, String what) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!fx(condition)) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the builder has computed a newly loaded survey and finished its background builds. */
    static void awaitBuilt() throws Exception {
        await(() -> !core.mainCaveFile.getListStation().isEmpty() && builder.isAllDataReady(), "the survey build");
    }

    /**
     * A flat square from S0 (north 10, east 10, south 10, then west only 9: S4 is 1 m east of S0)
     * and a branch S5 from S2, 5 long going 3 down (4 horizontal) to the east.
     */
    static CaveFile square() {
        CaveFile cave = new CaveFile();
        cave.setCaveName("Square");
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        int s0 = cave.addStation("main", "Diver", DATE, "S0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(),
                Color.RED, 5.0, 45.0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        int s1 = shot(cave, s0, "S1", 0, 10, 0);
        int s2 = shot(cave, s1, "S2", 90, 10, 0);
        int s3 = shot(cave, s2, "S3", 180, 10, 0);
        shot(cave, s3, "S4", 270, 9, 0);
        shot(cave, s2, "S5", 90, 5, 3);
        return cave;
    }

    static int shot(CaveFile cave, int from, String name, double azimuth, double length, double depth) {
        return cave.addStation("main", "Diver", DATE, name, azimuth, length, -1, depth, from, -1,
                TypeShot.REAL.name(), Color.RED, 0, 0, 1, 1, 1, 1, "", ProfileType.VERTICAL.name(), false);
    }

    /** Shows a survey as the import plug-in menu does, then waits for its build. */
    static void show(CaveFile cave) throws Exception {
        fx(() -> {
            core.mainCaveFile = cave;
            core.resetFilterArrayToTrue();
            core.mainController.initHeaderAndDataView();
            core.mainController.postLoadActions();
            return null;
        });
        awaitBuilt();
    }

    /** Closes the loop from one station to another as the action pane does (uniform, auto-close on) and waits for it. */
    static void closeLoop(String from, String to) throws Exception {
        fx(() -> {
            core.settings.loopClosingAlgorithName = "UNIFORM";
            core.settings.setLoopAutoCloseMode(true);
            core.mapController.stationInteraction.setIDFirstinteraction(id(from));
            core.mapController.stationInteraction.setIDSecondInteraction(id(to));
            return call(core.actionPaneController, "onCloseLoopAction", new ActionEvent());
        });
        await(() -> !core.mainCaveFile.listLoop.isEmpty() && core.mainCaveFile.listLoop.stream().allMatch(l -> l.closed)
                && builder.isAllDataReady(), "the loop closing");
    }

    static int id(String name) {
        return core.mainCaveFile.getSurveyData().stream().filter(s -> s.getName().equals(name))
                .mapToInt(SurveyData::getID).findFirst().orElseThrow();
    }

    /** The computed position of a station of the main survey, relative to station from. */
    static Point3D at(String name, String from) {
        return core.mainCaveFile.getCoordinateStation(id(name)).subtract(core.mainCaveFile.getCoordinateStation(id(from)));
    }

    static void assertNear(double x, double y, double z, Point3D actual) {
        assertTrue(actual.distance(x, y, z) < 1e-3, "expected (" + x + ", " + y + ", " + z + ") but was " + actual);
    }

    /** A (private) field of a controller, such as a view it fills. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /** Calls a (private) handler of a controller, as its FXML event or menu would. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ex ? ex : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
