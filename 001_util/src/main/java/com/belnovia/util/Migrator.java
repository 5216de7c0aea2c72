/*
 * Command-line entry point: one argument, pack or unpack in any case, runs Packer.pack and prints
 * the archive's absolute path, or runs Unpacker.unpack on Files.packageFile. A MigrationException
 * from either step is shown by printError, and the process then exits with status -1.
 */
package com.belnovia.util;

import com.sun.istack.internal.Nullable;

import java.io.File;

public class Migrator {

	private static final String VERSION = "1.2";

	public static void main(String[] args) {

		System.out.println("Migrator version " + VERSION);

		try {
			// Any argument count other than one, or an unknown word, ends in printUsage, which
			// exits with status 1 instead of returning.
			if (args.length != 1) {
				printUsage();
			} else if (args[0].equalsIgnoreCase("pack")) {
				printStatus(0, "Migrator", "Beginning server data and configuration packaging.");
				Packer p = new Packer();
				File packageFile = p.pack();
				printStatus(0, "Migrator", "System configuration packed into archive " + packageFile.getAbsolutePath());
			} else if (args[0].equalsIgnoreCase("unpack")) {
				printStatus(0, "Migrator", "Unpacking server data and configuration.");
				Unpacker u = new Unpacker();
				u.unpack(Files.packageFile);
				printStatus(0, "Migrator", "Server configuration successfully transferred.");
			} else {
				printUsage();
			}
		} catch (MigrationException me) {
			printError(me.getMessage(), me);
			System.exit(-1);
		}
	}

	/**
	 * Prints usage and exits.
	 */
	private static void printUsage() {
		System.out.println("Usage: migrator <pack | unpack>");
		System.exit(1);
	}

	/**
	 * Prints message and indention tabs for given indention level.
	 * 
	 * @param indention
	 * @param message
	 */
	static void printStatus(int indention, String prefix, String message) {
		StringBuilder sb = new StringBuilder();

		// Writes one tab per level, so indention 2, prefix Tomcat and message x print as two tabs
		// followed by "[ Tomcat ] - x".
		for (int i = 0; i < indention; i++) {
			sb.append("\t");
		}
		sb.append("[ ").append(prefix).append(" ] - ");
		sb.append(message);
		System.out.println(sb);
	}

	/**
	 * Prints error message to stdout along with stack trace if provided.
	 * 
	 * @param message
	 * @param e
	 */
	static void printError(String message, @Nullable Exception e) {
		System.out.println("[ ERROR ] - " + message);
		if (e != null) {
			// Only the cause's stack trace is printed, not that of e itself; with a null e or no
			// cause, only the message line appears.
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			}
		}
	}

}
