/**
 * Declares the graph module, which requires and exports nothing.
 */
module com.garribex.graph {
}
