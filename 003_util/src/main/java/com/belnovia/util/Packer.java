/*
 * Gathers the server's databases and configuration directories into a staging tree, then packs
 * that tree into one zip. pack runs its steps in a fixed order: first the staging directory is
 * prepared, then the Postgres dump, the Derby backup and the zips of /etc/WiKID,
 * /opt/WiKID/private and the Tomcat conf. Each step creates its own subdirectory with a
 * single-level mkdir, so the steps rely on stagingDir already existing. Every failure surfaces as
 * MigrationException and stops the remaining steps. A failed run leaves the non-empty staging
 * directory behind, and the next run refuses to start until it is removed.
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

    public File pack() throws MigrationException {
        // Must run first: every later step calls mkdir on a child of stagingDir, and that call
        // fails if stagingDir itself is missing.
        setupMigrationDir();
        //dump all databases to temp dir
        if (dumpPostgres() != 0) {
            throw new MigrationException("Database dump failed.  Check " + Files.postgresSub.getAbsolutePath() + " for errors.");
        }
        dumpDerby();
        zipEtcWikid();
        zipCerts();
        zipTomcat();

        Migrator.printStatus(1, "Package", "Packaging server configuration.");
        // Runs only after every step has written into its subdirectory, so the archive holds the
        // complete staging tree.
        Zipper.zip(Files.stagingDir, Files.packageFile);

        try {
            // Deletes the whole staging tree recursively through an external rm. Only a failure to
            // launch rm, or an interruption while waiting, raises MigrationException here.
            Process p = Runtime.getRuntime().exec(new String[] {"rm", "-rf", Files.stagingDir.getAbsolutePath()});
            p.waitFor();
            Migrator.printStatus(1, "Package", "Removed temporary staging data.");
        } catch (IOException | InterruptedException e) {
            throw new MigrationException("Error removing staging directory " + Files.stagingDir.getAbsolutePath(), e);
        }

        return Files.packageFile;
    }

    /**
     * Creates the zip file of the tomcat configuration in the staging directory
     */
    private void zipTomcat() throws MigrationException {
        // mkdir creates one level only, so this relies on setupMigrationDir having created
        // stagingDir. An existing tomcatSub is reused as is.
        if (!Files.tomcatSub.exists()) {
            if (!Files.tomcatSub.mkdir()) {
                throw new MigrationException("Failed to create backup of /opt/WiKID/tomcat/conf directory " + Files.tomcatSub.getAbsolutePath());
            }
        }

        Migrator.printStatus(2, "Tomcat", "Storing server configuration from /opt/WiKID/tomcat/conf");
        Zipper.zip(Files.tomcatDir, Files.tomcatBackupZip);
        Migrator.printStatus(2, "Tomcat", "Backup of /opt/WiKID/tomcat/conf complete.");
    }

    /**
     * Creates the zip file of WiKID certificates in the staging directory
     */
    private void zipCerts() throws MigrationException {
        if (!Files.privateSub.exists()) {
            if (!Files.privateSub.mkdir()) {
                throw new MigrationException("Failed to create backup of /opt/WiKID/private directory " + Files.privateSub.getAbsolutePath());
            }
        }

        Migrator.printStatus(2, "Cert", "Storing server configuration from /opt/WiKID/private");
        Zipper.zip(Files.privateDir, Files.privateBackupZip);
        Migrator.printStatus(2, "Cert", "Backup of /opt/WiKID/private complete.");

    }

    /**
     * Creates zip files of /etc/WiKID in the staging directory.
     *
     * @throws MigrationException
     */
    private void zipEtcWikid() throws MigrationException {
        if (!Files.etcWikidSub.exists()) {
            if (!Files.etcWikidSub.mkdir()) {
                throw new MigrationException("Failed to create backup of /etc/WiKID directory " + Files.etcWikidSub.getAbsolutePath());
            }
        }
        Migrator.printStatus(2, "Etc", "Storing server configuration from /etc/WiKID");
        Zipper.zip(Files.etcWikidDir, Files.etcBackupZip);
        Migrator.printStatus(2, "Etc", "Backup of /etc/WiKID complete.");

    }

    /**
     * Backs up the Derby log database, online through the network server if it
     * answers, otherwise by archiving the database directory.
     *
     * @throws MigrationException
     */
    private void dumpDerby() throws MigrationException {
        final String LOG_DB_URL = "jdbc:derby://localhost:1527//opt/WiKID/log/db/wikid";
        // Receives tar's combined output on the offline path only.
        File dumpLog = new File(Files.derbySub, "dump.log");

        try {
            if (!Files.derbySub.exists()) {
                if (!Files.derbySub.mkdir()) {
                    throw new MigrationException("Failed to create Derby backup directory " + Files.derbySub.getAbsolutePath());
                } else if (!Files.derbySub.setWritable(true, false)) {
                    Migrator.printStatus(1, "Derby", "WARN: Could not set write permission for " + Files.derbySub.getAbsolutePath());
                }
            }

            // Same host and port as LOG_DB_URL, so a successful ping means the online backup below
            // can connect.
            NetworkServerControl serverControl = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);

            try {
                // Any exception from ping, such as no server listening, selects the offline tar
                // backup.
                serverControl.ping();
            } catch (Exception e) {
                Migrator.printStatus(2, "Derby", "Cannot connect to running derby DB.  Performing offline backup.");

                // The working directory is derbyDbDirectory and tar archives the relative name
                // wikid. The entries in derby.tgz therefore start with wikid/ rather than
                // /opt/WiKID/log/db/wikid.
                ProcessBuilder processBuilder = new ProcessBuilder("tar", "-czf", Files.derbyBackupFile.getAbsolutePath(), "wikid");
                processBuilder.directory(Files.derbyDbDirectory);
                processBuilder.redirectErrorStream(true);
                // stderr is merged into stdout, and both overwrite dumpLog.
                processBuilder.redirectOutput(dumpLog);

                Process process = processBuilder.start();

                process.waitFor();
                // A nonzero tar exit value stops packing.
                int exitVal = process.exitValue();

                Migrator.printStatus(2, "Derby", "Offline derby database dump process completed.  Exit value " + exitVal);
                if (exitVal != 0) {
                    throw new MigrationException("Offline derby database dump failed.  Check " + dumpLog.getAbsolutePath() + " for errors.");
                }
                // Returns so the online backup is not attempted after an offline archive.
                return;
            }

            Migrator.printStatus(2, "Derby", "Derby database is online.  Performing online backup.");
            Class.forName("org.apache.derby.jdbc.ClientDriver");
            try (Connection conn = DriverManager.getConnection(LOG_DB_URL);
                 CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
                // Derby writes the backup into a subdirectory named after the database under this
                // path, here derbySub/wikid, not into derbyBackupFile.
                cs.setString(1, Files.derbySub.getAbsolutePath());
                cs.execute();
            }

            Migrator.printStatus(2, "Derby", "Backed up Derby database to " + Files.derbySub.getAbsolutePath());

        } catch (Exception e) {
            // Also catches the MigrationException thrown for mkdir or tar failures inside the try.
            // That exception then becomes the cause, and the printed message is this generic one.
            throw new MigrationException("Error dumping WiKIDAdmin logs", e);
        }
    }

    /**
     * Backs up the entire postgres database to a flat file.  This can be used
     * to restore the DB to the target system if necessary.
     */
    private int dumpPostgres() throws MigrationException {

        // Collects pg_dump's stderr; pack's failure message points at postgresSub so this file can
        // be found.
        File dumpErrorLog = new File(Files.postgresSub, "error.log");

        try {
            if (!Files.postgresSub.exists()) {
                if(!Files.postgresSub.mkdir()) {
                    throw new MigrationException("Failed to create postgres backup directory " + Files.postgresSub.getAbsolutePath());
                }
            }

            // Ensures the postgresql service is active before dumping, starting it if it is not.
            checkPostgresState();
            // Output is not compressed and goes to postgresData; the exit value is printed and
            // returned, and pack stops on a nonzero one.
            ProcessBuilder processBuilder = new ProcessBuilder("pg_dump", "-h", "127.0.0.1", "-U", "postgres", "wikid");

            processBuilder.directory(Files.postgresSub);
            processBuilder.redirectError(dumpErrorLog);
            // stdout, the plain SQL dump, overwrites postgres.data.
            processBuilder.redirectOutput(Files.postgresData);

            Migrator.printStatus(2, "Postgres", "Beginning postgres database dump...");
            Process process = processBuilder.start();

            process.waitFor();
            int exitVal = process.exitValue();

            Migrator.printStatus(2, "Postgres", "Database dump process completed.  Exit value " + exitVal);
            return exitVal;

        } catch (Exception e) {
            // As in dumpDerby, a MigrationException from mkdir or checkPostgresState is wrapped,
            // so its message appears only in the cause's stack trace.
            throw new MigrationException("Unexpected error dumping postgres DB", e);
        }

    }

    /**
     * Check the state of postgres before migrating data
     */
    private void checkPostgresState() throws MigrationException {
        Migrator.printStatus(2, "Postgres", "Checking the status of postgres");

        try {
            // systemctl is-active prints a single state word. The first line is read after the
            // process ends.
            Process postgresCheck = Runtime.getRuntime().exec(new String[]{"systemctl", "is-active", "postgresql"});
            postgresCheck.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(postgresCheck.getInputStream()));
            final String output = reader.readLine();
            reader.close();

            // Any state other than active, such as inactive or failed, leads to a start attempt.
            if (output.equalsIgnoreCase("active")) {
                Migrator.printStatus(2, "Postgres", "Postgres server is running");
            } else {
                Migrator.printStatus(2, "Postgres", "Postgres server is not running.  Starting postgres");
                Process startProc = Runtime.getRuntime().exec(new String[]{"service", "postgresql", "start"});
                startProc.waitFor();
                final int exitVal = startProc.exitValue();
                Thread.sleep(2000); // Wait 2000 ms for start process to complete
                Migrator.printStatus(2, "Postgres", "Start postgres process returned exit value of " + exitVal);

                // The MigrationException thrown here passes out unwrapped, because the catch below
                // handles only IOException and InterruptedException.
                if (exitVal != 0) {
                    throw new MigrationException("Failed to start postgres.  Process exited with return value " + exitVal);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new MigrationException("Error checking postgres status", e);
        }

    }

    /**
     * Creates staging directories
     */
    private void setupMigrationDir() throws MigrationException {
        // The checks are ordered. A non-empty directory is rejected first, then a non-directory,
        // then a directory that cannot be read or written. An existing empty directory with access
        // passes and is reused.
        if (Files.stagingDir.exists() && Files.stagingDir.isDirectory() && Objects.requireNonNull(Files.stagingDir.listFiles()).length > 0) {
            throw new MigrationException("Migration staging directory exists and is not empty.  If a previous migration has failed please remove "
                    + Files.stagingDir.getAbsolutePath() + " and try again.");
        } else if (Files.stagingDir.exists() && !Files.stagingDir.isDirectory()) {
            throw new MigrationException("Migration staging location is not a directory.  Please remove " + Files.stagingDir.getAbsolutePath() + " and try again.");
        } else if (Files.stagingDir.exists() && (!Files.stagingDir.canRead() || !Files.stagingDir.canWrite())) {
            throw new MigrationException("Insufficient permission to staging directory to perform migration.  "
                    + "Ensure access rights for " + Files.stagingDir.getAbsolutePath());
        }

        if(!Files.stagingDir.exists()) {
            Migrator.printStatus(1, "Pack", "Creating staging directory " + Files.stagingDir.getAbsolutePath());
            // Single-level mkdir: /opt/WiKID must already exist, or staging creation fails.
            if (!Files.stagingDir.mkdir()) {
                throw new MigrationException("Failed to create staging directory " + Files.stagingDir.getAbsolutePath());
            } else {
                Migrator.printStatus(1, "Pack", "Created staging directory.");
            }
        }
    }
}
