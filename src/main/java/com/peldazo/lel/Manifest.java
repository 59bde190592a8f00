/*
 * Holds the custom C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.peldazo.lel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.peldazo.lel.permission.C2D_MESSAGE";
    }
}
