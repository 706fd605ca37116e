/**
 * Exports the IGRF package to other modules and requires the typedef module.
 */
module com.garribex.IGRF {
    requires com.garribex.typedef;

    exports com.garribex.IGRF;
}
