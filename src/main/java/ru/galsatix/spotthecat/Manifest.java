/*
 * Holds the permission name string as a constant for code that refers to it.
 */
package ru.galsatix.spotthecat;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.galsatix.spotthecat.permission.C2D_MESSAGE";
    }
}
