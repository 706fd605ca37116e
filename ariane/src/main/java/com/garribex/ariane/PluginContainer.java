package com.garribex.ariane;

import com.garribex.ariane.plugin.api.DataServerPlugin;
import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.TranslationPlugin;
import com.garribex.types.Constant;

import java.io.File;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds the plug-ins found at start: those on the module path and the jars of the Plugins folder
 * under the program's root directory, each loaded through ServiceLoader by its kind.
 */
public final class PluginContainer {

    private static final Logger LOGGER = Logger.getLogger(PluginContainer.class.getName());

    private final List<ImportPlugin> importPlugins = new ArrayList<>();
    private final List<ExportPlugin> exportPlugins = new ArrayList<>();
    private final List<TranslationPlugin> translationPlugins = new ArrayList<>();
    private final List<DataServerPlugin> dataServerPlugins = new ArrayList<>();

    /**
     * Finds every plug-in anew: first the program's own layer, then a layer made of the jars in
     * ARIANE_ROOT_DIR/Plugins.
     */
    public void loadPlugins() {
        // Cleared first, so a second call replaces the plug-ins instead of adding to them. The
        // getters hand out these same lists, so callers holding them see the refill.
        importPlugins.clear();
        exportPlugins.clear();
        translationPlugins.clear();
        dataServerPlugins.clear();
        // getLayer() is null for a class in the unnamed module, and load then falls back to the
        // thread context class loader.
        load(getClass().getModule().getLayer());
        // The folder is made here, so that MainController.onAddPlugin can copy jars into it.
        File pluginDir = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Plugins");
        // If the folder neither exists nor can be made, only the program's own plug-ins are kept
        // and nothing is logged.
        if (pluginDir.isDirectory() || pluginDir.mkdirs()) {
            try {
                ModuleFinder finder = ModuleFinder.of(pluginDir.toPath());
                Set<String> names = finder.findAll().stream()
                        .map(ModuleReference::descriptor).map(d -> d.name()).collect(Collectors.toSet());
                ModuleLayer boot = ModuleLayer.boot();
                // A missing dependency or an unreadable jar throws here, and the whole folder is
                // skipped while the program layer's plug-ins stay.
                Configuration configuration = boot.configuration().resolveAndBind(finder, ModuleFinder.of(), names);
                load(boot.defineModulesWithOneLoader(configuration, getClass().getClassLoader()));
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Plug-ins of " + pluginDir + " could not be loaded", ex);
            }
        }
    }

    /** Adds the providers that a layer (or, with none, the class path) holds, once each. */
    private void load(ModuleLayer layer) {
        collect(layer, ImportPlugin.class, importPlugins);
        collect(layer, ExportPlugin.class, exportPlugins);
        collect(layer, TranslationPlugin.class, translationPlugins);
        collect(layer, DataServerPlugin.class, dataServerPlugins);
    }

    private <T> void collect(ModuleLayer layer, Class<T> service, List<T> into) {
        ServiceLoader<T> loader = layer == null ? ServiceLoader.load(service) : ServiceLoader.load(layer, service);
        // A provider that cannot be instantiated throws ServiceConfigurationError, an Error that
        // the RuntimeException catch in loadPlugins does not take.
        for (T plugin : loader) {
            // A plug-in found both on the module path and in the Plugins folder is kept once.
            if (into.stream().noneMatch(p -> p.getClass().getName().equals(plugin.getClass().getName()))) {
                into.add(plugin);
            }
        }
    }

    public List<ImportPlugin> getImportPlugins() {
        return importPlugins;
    }

    public List<ExportPlugin> getExportPlugins() {
        return exportPlugins;
    }

    public List<TranslationPlugin> getTranslationPlugins() {
        return translationPlugins;
    }

    public List<DataServerPlugin> getDataServerPlugins() {
        return dataServerPlugins;
    }
}
