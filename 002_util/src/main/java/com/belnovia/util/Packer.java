/*
 * Builds the migration archive on the source server. pack first makes sure the staging directory
 * is empty or new. It then dumps PostgreSQL with pg_dump and backs up Derby, online through its
 * backup procedure or offline with tar when the network server does not answer. Next it passes the
 * directories named in its messages as /etc/WiKID, /opt/WiKID/private and /opt/WiKID/tomcat/conf
 * to Zipper. Finally the staging directory goes to Zipper to produce Files.packageFile and is
 * deleted with rm -rf. Every step reports through Migrator.printStatus, and any MigrationException
 * stops the steps after it.
 */
package com.belnovia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Objects;

import org.apache.derby.drda.NetworkServerControl;

public class Packer {

    public Packer(){}

    /**
     * The staging check runs before anything is written, and the dumps and per-directory zips come
     * before the final zip of the staging directory. A failure leaves staging in place, and if it
     * is left non-empty the next run stops in setupMigrationDir until it is removed.
     */
    public File pack() throws MigrationException{
        setupMigrationDir();

        //Dump databases
        if (dumpPostgres() != 0)
            throw new MigrationException("Database dump failed.  Check " + Files.postgresSub.getAbsolutePath() + " for errors.");
        // This runs only after pg_dump exited with 0, and dumpDerby throws on failure instead of
        // returning a status.
        dumpDerby();

        //Zip up /etc/WiKID
        zipEtcWikid();

        //Zip up /opt/WiKID/private
        zipCerts();

        //Zip up /opt/WiKID/tomcat/conf
        zipTomcat();

        Migrator.printStatus(1, "Package", "Packaging server configuration.");
        Zipper.zip( Files.stagingDir, Files.packageFile);

        try {
            // waitFor blocks until rm has finished, so the archive file is returned only after the
            // staging removal completes.
            Runtime.getRuntime().exec(new String[] { "rm", "-rf",  Files.stagingDir.getAbsolutePath() }).waitFor();
            Migrator.printStatus(1, "Package", "Removed temporary staging data.");
        }catch (IOException | InterruptedException e){
            throw new MigrationException("Error removing staging directory " +  Files.stagingDir.getAbsolutePath(), e);
        }

        return Files.packageFile;
    }

    /**
     * Creates the backup subfolder with single-level mkdir when it is missing, so its parent must
     * already exist, and reuses an existing one as it is.
     */
    private void zipTomcat() throws MigrationException{
        if(! Files.tomcatSub.exists()){
            if(! Files.tomcatSub.mkdir())
                throw new MigrationException("Failed to create backup of /opt/WiKID/private directory " +  Files.tomcatSub.getAbsolutePath());
        }
        Migrator.printStatus(2, "Tomcat", "Storing server configuration from /opt/WiKID/tomcat/conf");
        Zipper.zip( Files.tomcatDir, Files.tomcatBackupZip);
        Migrator.printStatus(2, "Tomcat", "Backup of /opt/WiKID/tomcat/conf complete.");
    }

    /**
     * Follows the same create-then-zip pattern as zipTomcat.
     */
    private void zipCerts() throws MigrationException{
        if(! Files.privateSub.exists()){
            if(! Files.privateSub.mkdir())
                throw new MigrationException("Failed to create backup of /opt/WiKID/private directory " +  Files.privateSub.getAbsolutePath());
        }
        Migrator.printStatus(2, "Cert", "Storing server configuration from /opt/WiKID/private");
        Zipper.zip( Files.privateDir, Files.privateBackupZip);
        Migrator.printStatus(2, "Cert", "Backup of /opt/WiKID/private complete.");

    }

    /**
     * Follows the same create-then-zip pattern as zipTomcat.
     */
    private void zipEtcWikid() throws MigrationException{
        if(! Files.etcWikidSub.exists()){
            if(! Files.etcWikidSub.mkdir())
                throw new MigrationException("Failed to create backup of /etc/WiKID directory " +  Files.etcWikidSub.getAbsolutePath());
        }
        Migrator.printStatus(2, "Etc", "Storing server configuration from /etc/WiKID");

        Zipper.zip( Files.etcWikidDir, Files.etcBackupZip);

        Migrator.printStatus(2, "Etc", "Backup of /etc/WiKID complete.");
    }

    /**
     * Picks the backup method by pinging the Derby network server on localhost:1527. A failed ping
     * means an offline tar, and a successful one means an online backup over JDBC on the same
     * port. The outer catch rewraps every exception inside, including the MigrationExceptions
     * thrown here, keeping the original as the cause.
     */
    private void dumpDerby() throws MigrationException{

        final String jdbcUrl = "jdbc:derby://localhost:1527//opt/WiKID/log/db/wikid";

        int exitValue;
        File logFile =  new File( Files.derbySub, "dump.log");
        Process tar;

        try {
            if(! Files.derbySub.exists()){
                if(! Files.derbySub.mkdir())
                    throw new MigrationException("Failed to create Derby backup directory " +  Files.derbySub.getAbsolutePath());
                // Grants write permission to all users, not only the owner; if that fails, only a
                // warning is printed and packing continues.
                if(! Files.derbySub.setWritable(true, false))
                    Migrator.printStatus(1, "Derby", "WARN: Could not set write permission for " +  Files.derbySub.getAbsolutePath());
            }

            // ping throws when no server answers, and any exception from it is treated as the
            // database being offline.
            NetworkServerControl derbyControl = new NetworkServerControl(InetAddress.getByName("localhost"),1527);

            try {
                derbyControl.ping();
            }catch(Exception e){
                Migrator.printStatus(2, "Derby", "Cannot connect to running derby DB.  Performing offline backup.");

                // This tars the "wikid" directory relative to derbyDbDirectory, with tar's output
                // and errors going to dump.log. A nonzero exit value stops packing.
                ProcessBuilder tarBuilder = new ProcessBuilder("tar", "-czf", Files.derbyBackupFile.getAbsolutePath(),
                        "wikid");
                tarBuilder.directory(Files.derbyDbDirectory);
                tarBuilder.redirectErrorStream(true);
                tarBuilder.redirectOutput(logFile);
                tar = tarBuilder.start();
                tar.waitFor();
                exitValue = tar.exitValue();
                Migrator.printStatus(2, "Derby", "Offline derby database dump process completed.  Exit value " + exitValue);
                if (exitValue != 0)
                    throw new MigrationException("Offline derby database dump failed.  Check " + logFile.getAbsolutePath() + " for errors.");

                // Returning here skips the online JDBC backup below.
                return;
            }

            Migrator.printStatus(2, "Derby", "Derby database is online.  Performing online backup.");


            Class.forName("org.apache.derby.jdbc.ClientDriver");
            // SYSCS_BACKUP_DATABASE copies the running database into the directory given as its
            // single argument, and try-with-resources closes the statement and connection even
            // when it fails.
            try (Connection con = DriverManager.getConnection(jdbcUrl);
                 CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
                cs.setString(1, Files.derbySub.getAbsolutePath());
                cs.execute();
            }

            Migrator.printStatus(2, "Derby", "Backed up Derby database to " +  Files.derbySub.getAbsolutePath());

        }catch(Exception e){
            throw new MigrationException("Error dumping WiKIDAdmin logs", e);
        }
    }

    /**
     * Returns pg_dump's exit code rather than throwing on it, so pack makes that decision; only
     * setup, launch or wait failures raise here, each rewrapped with its cause.
     */
    private int dumpPostgres() throws MigrationException{
        int exitValue;

        File logFile =  new File( Files.postgresSub, "error.log");

        try {
            if(! Files.postgresSub.exists()){
                if (!Files.postgresSub.mkdir())
                    throw new MigrationException("Failed to create postgres backup directory " + Files.postgresSub.getAbsolutePath());
            }
            // The server has to be running before pg_dump connects over TCP to 127.0.0.1.
            checkPostgresState();

            // Dumps the wikid database as user postgres; stdout, which carries the dump, goes to
            // Files.postgresData and stderr goes to error.log.
            ProcessBuilder postgres = new ProcessBuilder("pg_dump", "-h", "127.0.0.1", "-U", "postgres", "wikid");
            postgres.directory( Files.postgresSub);
            postgres.redirectError(logFile);
            postgres.redirectOutput( Files.postgresData);

            Migrator.printStatus(2, "Postgres", "Beginning postgres database dump...");

            Process p = postgres.start();
            p.waitFor();

            // The exit value is reported and returned; pack stops on a nonzero one.
            exitValue = p.exitValue();
            Migrator.printStatus(2, "Postgres", "Database dump process completed.  Exit value " + exitValue);
        }catch(Exception e){
            throw new MigrationException("Unexpected error dumping postgres DB", e);
        }
        return exitValue;
    }

    /**
     * Reads only the first output line of systemctl is-active and compares it with "active",
     * ignoring case; any other state starts the server through the service command.
     */
    private void checkPostgresState() throws MigrationException{
        Migrator.printStatus(2, "Postgres", "Checking the status of postgres");
        try{

            //Get the status of the postgres application
            Process p1 = Runtime.getRuntime().exec(new String[]{"systemctl", "is-active", "postgresql"});

            p1.waitFor();
            BufferedReader postgresStateReader = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            String response = postgresStateReader.readLine();
            postgresStateReader.close();

            if(response.equalsIgnoreCase("active")){
                Migrator.printStatus(2, "Postgres", "Postgres server is running");
            }else{
                Migrator.printStatus(2, "Postgres", "Postgres server is not running.  Starting postgres");

                Process p2 = Runtime.getRuntime().exec(new String[]{ "service", "postgresql", "start"});

                p2.waitFor();
                int exitVal = p2.exitValue();

                //Give postgres two seconds to start
                Thread.sleep(2000L);

                Migrator.printStatus(2, "Postgres", "Start postgres process returned exit value of " + exitVal);

                // A nonzero exit from the start command stops packing, while a zero exit is
                // accepted after the two-second pause without checking the state again.
                if(exitVal != 0)
                    throw new MigrationException("Failed to start postgres.  Process exited with return value " + exitVal);
            }

        }catch(IOException | InterruptedException e){
            throw new MigrationException("Error checking postgres status", e);
        }
    }

    /**
     * The checks run in order: a non-empty directory is refused first, then a non-directory, then
     * missing read or write permission. An existing empty, accessible directory passes unchanged,
     * and a missing one is created with single-level mkdir.
     */
    private void setupMigrationDir() throws MigrationException{
        if( Files.stagingDir.exists() &&  Files.stagingDir.isDirectory()
                && Objects.requireNonNull( Files.stagingDir.listFiles()).length > 0){
            throw new MigrationException("Migration staging directory exists and is not empty.  " +
                    "If a previous migration has failed please remove " +  Files.stagingDir.getAbsolutePath() +
                    " and try again.");
        }else if( Files.stagingDir.exists() && ! Files.stagingDir.isDirectory())
            throw new MigrationException("Migration staging location is not a directory.  Please remove " +
                    Files.stagingDir.getAbsolutePath() + " and try again.");
        else if( Files.stagingDir.exists() && (! Files.stagingDir.canRead() || ! Files.stagingDir.canWrite()))
            throw new MigrationException("Insufficient permission to staging directory " +
                    "to perform migration.  Ensure access rights for " + Files.stagingDir.getAbsolutePath());
        else if( ! Files.stagingDir.exists()) {
            Migrator.printStatus(1, "Pack", "Creating staging directory " +  Files.stagingDir.getAbsolutePath());
            boolean result =  Files.stagingDir.mkdir();
            if(result)
                Migrator.printStatus(1, "Pack", "Created staging directory.");
            else
                throw new MigrationException("Failed to create staging directory " + Files.stagingDir.getAbsolutePath());
        }
    }
}
