package com.belnovia.util;

import com.sun.istack.internal.Nullable;

import java.io.File;

/**
 * The WiKID Migrator is a simple utility used for capturing the system configuration
 * for a previous WiKID installation and transferring it to a new installation.
 */
public class Migrator {

    /**
     * Entry point of the migration utility.
     *
     * @param args <pack | unpack>
     */
    public static void main(String[] args) {
        try {
            // Exactly one argument is accepted; a missing, extra or unknown argument exits with
            // status 1 through printUsage, while a MigrationException exits with -1.
            if (args.length != 1) {
                printUsage();
            } else if (args[0].equalsIgnoreCase("pack")) {
                Migrator.printStatus(0, "Migrator", "Beginning server data and configuration packaging.");
                Packer packer = new Packer();
                File packageFile = packer.pack();

                Migrator.printStatus(0, "Migrator", "System configuration packed into archive " + packageFile.getAbsolutePath());
            } else if (args[0].equalsIgnoreCase("unpack")) {
                Migrator.printStatus(0, "Migrator", "Unpacking server data and configuration.");
                Unpacker unpacker = new Unpacker();
                // Unpack always reads the fixed relative package path, so it depends on the
                // working directory matching the one used for pack.
                unpacker.unpack(Files.packageFile);
                Migrator.printStatus(0, "Migrator", "Server configuration successfully transferred.");
            } else {
                printUsage();
            }
        } catch (MigrationException me) {
            // Only MigrationException is caught here; any other runtime exception escapes main
            // with the default JVM handling.
            printError(me.getMessage(), me);
            System.exit(-1);
        }
    }

    /**
     * prints general usage for the migrator utility
     */
    private static void printUsage() {
        System.out.println("Usage: migrator <pack | unpack>");
        // Exits the JVM, so callers never continue after printing usage.
        System.exit(1);
    }

    /**
     * Utility method for printing status of migration steps.
     *
     * @param indention The indentation of this status message
     * @param prefix The provider of information
     * @param message The message to print to the user
     */
    static void printStatus(int indention, String prefix, String message) {
        StringBuilder sb = new StringBuilder();
        // Each indention level adds one tab, e.g. indention 2 gives two tabs before "[ prefix ] -
        // message".
        for (int i = 0; i < indention; i++) {
            sb.append("\t");
        }

        sb.append("[ ").append(prefix).append(" ] - ");
        sb.append(message);

        System.out.println(sb);
    }

    /**
     * Utility method for printing error messages and appropriate subordinate exceptions
     *
     * @param message The descriptive error message
     * @param e The exception which triggered the need to print the error to the user
     */
    static void printError(String message, @Nullable Exception e) {
        System.out.println("[ ERROR ] - " + message);

        // Only the cause's stack trace is printed, because the wrapping MigrationException message
        // is already shown above.
        if (e != null && e.getCause() != null) {
            e.getCause().printStackTrace();
        }
    }



}
