/**
 * Declares the obj module, which requires and exports nothing.
 */
module com.garribex.obj {
}
