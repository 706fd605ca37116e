/*
 * Entry point that passes the command-line arguments unchanged to Ariane.launcher.
 */
package com.garribex.ariane;

public class ArianeLauncher {

    public static void main(String[] args) {
        com.garribex.ariane.Ariane.launcher(args);
    }
}
