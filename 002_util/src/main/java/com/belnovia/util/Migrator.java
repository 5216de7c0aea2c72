/*
 * Command-line entry point that takes exactly one argument, pack or unpack in any letter case, and
 * runs Packer or Unpacker. Packer.pack returns Files.packageFile, the same file unpack reads. A
 * MigrationException from either path prints its message and exits with -1, while bad usage exits
 * with 1. printStatus and printError are the console helpers that Packer also calls.
 */
package com.belnovia.util;

import java.io.File;

public class Migrator {

    private static final String VERSION = "1.2";

    public static void main(String[] args){
        System.out.println("Migrator version " + VERSION);

        try{
            if(args.length != 1)
                printUsage();
            else if(args[0].equalsIgnoreCase("pack")){
                printStatus(0, "Migrator", "Beginning server data and configuration packaging.");
                Packer packer = new Packer();
                File packaged = packer.pack();
                printStatus(0, "Migrator", "System configuration packed into archive " + packaged.getAbsolutePath());
            }else if(args[0].equalsIgnoreCase("unpack")){
                printStatus(0, "Migrator", "Unpacking server data and configuration.");
                Unpacker unpacker = new Unpacker();
                unpacker.unpack(Files.packageFile);
                printStatus(0, "Migrator", "Server configuration successfully transferred.");
            }else
                printUsage();
        }catch(MigrationException e){
            printError(e.getMessage(), e);
            System.exit(-1);
        }
    }


    private static void printUsage(){
        System.out.println("Usage: migrator <pack | unpack>");
        System.exit(1);
    }

    /**
     * Indents with one tab per depth level, so depth 2, subcomp "Tomcat" and message "done" print
     * two tabs, then "[ Tomcat ] - done".
     */
    static void printStatus(int depth, String subcomp, String message){
        StringBuilder builder = new StringBuilder();
        for(int j=0; j<depth; j++)
            builder.append("\t");
        builder.append("[ ").append(subcomp).append(" ] - ");
        builder.append(message);
        System.out.println(builder);
    }

    /**
     * Only the cause's stack trace is printed, so an exception built without a cause shows just
     * its message.
     */
    static void printError(String message, Exception e){
        System.out.println("[ ERROR ] - " + message);
        if(e != null && e.getCause() != null){
            e.getCause().printStackTrace();
        }
    }

}
