/*
 * Two profile build modes, PROGRESSION and GEOMETRIC.
 */
package com.garribex.ariane.controller.utils;

public enum ProfileBuildMode {
    PROGRESSION,
    GEOMETRIC
}
