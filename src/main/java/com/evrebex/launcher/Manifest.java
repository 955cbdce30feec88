/*
 * Holds the launcher's custom permission names as string constants, for installing and removing
 * shortcuts and for reading and writing its settings, so code can use them without repeating the
 * literal strings.
 */
package com.evrebex.launcher;

public final class Manifest {
    public static final class permission {
        public static final String INSTALL_SHORTCUT="com.evrebex.launcher.permission.INSTALL_SHORTCUT";
        public static final String READ_SETTINGS="com.evrebex.launcher.permission.READ_SETTINGS";
        public static final String UNINSTALL_SHORTCUT="com.evrebex.launcher.permission.UNINSTALL_SHORTCUT";
        public static final String WRITE_SETTINGS="com.evrebex.launcher.permission.WRITE_SETTINGS";
    }
}
