/**
 * Declares no required modules, so the GPU class needs nothing beyond java.base.
 */
module com.garribex.cuda {
    exports com.garribex.cuda;
}
