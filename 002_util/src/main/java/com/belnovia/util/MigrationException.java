/*
 * Checked exception that carries a failure message and an optional cause.
 */
package com.belnovia.util;

public class MigrationException extends Exception{

    public MigrationException(String message, Throwable cause){
        super(message, cause);
    }

    public MigrationException(String message){
        super(message);
    }

}
