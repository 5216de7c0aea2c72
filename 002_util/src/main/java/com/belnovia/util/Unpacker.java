/*
 * Restores a migration archive onto this host. It stops the running services, checks and unzips
 * the archive into the staging directory, and restores the PostgreSQL database, the Derby log
 * database, the configuration directory, the certificates and Tomcat's server.xml. It then resets
 * file ownership and deletes the staging data. Each step runs an external command, sends that
 * command's output to its own log file, and appends that log to a consolidated log that stays open
 * in logWriter. The constructor opens that log and cleanup closes it, so one instance serves a
 * single unpack call.
 */
package com.belnovia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Properties;

public class Unpacker {

    /**
     * Shared consolidated log writer. It is written by addToConsolidatedLog after each step and
     * flushed and closed only in cleanup.
     */
    BufferedWriter logWriter;
    public Unpacker() throws MigrationException {
        try {
            // FileWriter without the append flag truncates any consolidated log left by an earlier
            // run.
            logWriter = new BufferedWriter(new FileWriter(Files.fullUnpackLog));
        } catch(Exception e){
            throw new MigrationException("Could not open log file.", e);
        }
    }

	/**
	 * Must be a zip file that can be unpacked by the unzip command.
	 * 
	 * @param f the migration archive to restore
	 */
	public void unpack(File f) throws MigrationException {
	    // Services are stopped before any data is replaced. Only a failure to launch the command,
	    // or an interrupt, aborts here; the command's exit code is not checked.
	    stopWikid();
		// This must run before the restore steps, because it fills the staging directory they read
		// from. Its return value is dropped because every failure is thrown.
		testPackageFile(f);
        /*
        Order of restoration is:
        1. Postgres (WiKID Core DB)
        2. Derby (WiKID Log DB)
        3. etc/WiKID ($WIKID_HOME)
        4. private data (server certificates)
        5. tomcat conf (server.xml)
        6. permissions
         */
        restorePostgres();
        restoreDerby();
        restoreEtcWikid();
        restoreCerts();
        restoreTomcat();
        // Ownership is set after every restore step, so the chown covers all files just written
        // under the two trees.
        setPerms();
        // Staging is removed last because every earlier step reads from it. This also closes
        // logWriter.
        cleanup();
        Migrator.printStatus(1, "Unpack", "Consolidated log for unpack operations: " + Files.fullUnpackLog.getAbsolutePath());
	}

	private void stopWikid() throws MigrationException {
        try {
            Runtime.getRuntime().exec(new String[]{"wikidctl", "stop"}).waitFor();
        } catch (IOException | InterruptedException e) {
            throw new MigrationException("Error attempting to stop WiKID services", e);
        }

	}

	/**
	 * Deletes the whole staging tree with rm -rf and then flushes and closes the consolidated log.
	 * The exit code of rm is not inspected.
	 */
	private void cleanup() throws MigrationException {
        Migrator.printStatus(1, "Unpack", "Cleaning up migration resources ...");
        try {
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", Files.stagingDir.getAbsolutePath()}).waitFor();
            Migrator.printStatus(1, "Unpack", "Removed temporary staging data.");
            logWriter.flush(); logWriter.close();
        } catch (IOException | InterruptedException e) {
            throw new MigrationException("Error removing staging directory " + Files.stagingDir.getAbsolutePath(), e);
        }
	}

	/**
	 * Reads the service account from /etc/WiKID/security and runs chown -R user:user on /opt/WiKID
	 * and then on /etc/WiKID. A non-zero exit copies the command's stderr into unpackLog and fails
	 * the step.
	 */
	private void setPerms() throws MigrationException {
        Migrator.printStatus(1, "Unpack", "Setting filesystem permissions");
        Runtime rt = Runtime.getRuntime();
        Process p;
        BufferedWriter errorLog;
        Properties s = new Properties();
        try {
            try (FileReader r = new FileReader("/etc/WiKID/security")) { s.load(r); }
            // Quotes are stripped from the value, so WIKID_USER="svc" becomes svc and the owner
            // argument becomes svc:svc. A missing key gives null here, and the resulting exception
            // is wrapped at the catch below.
            String usr = s.getProperty("WIKID_USER").replace("\"","");
            p = rt.exec(new String[]{"chown", "-R", usr+":"+usr, "/opt/WiKID"});
            p.waitFor();
            if (p.exitValue() != 0) {
                // FileWriter truncates unpackLog. That file still holds the archive unzip output,
                // which was already copied into the consolidated log.
                errorLog = new BufferedWriter(new FileWriter(Files.unpackLog));
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                while ((line = reader.readLine()) != null) {
                    errorLog.write(line);
                    errorLog.newLine();
                }
                errorLog.flush(); errorLog.close(); reader.close();
                throw new MigrationException("Setting file permissions for /opt/WiKID returned a failure. Exit code: " + p.exitValue());
            }
            p = rt.exec(new String[]{"chown", "-R", usr+":"+usr, "/etc/WiKID"});
            p.waitFor();
            if (p.exitValue() != 0) {
                errorLog = new BufferedWriter(new FileWriter(Files.unpackLog));
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                while ((line = reader.readLine()) != null) {
                    errorLog.write(line);
                    errorLog.newLine();
                }
                errorLog.flush(); errorLog.close(); reader.close();
                throw new MigrationException("Setting file permissions for /etc/WiKID returned a failure. Exit code: " + p.exitValue());
            }
        } catch (Exception e) {
            throw new MigrationException("Error setting filesystem permissions", e);
        }
        addToConsolidatedLog("Unpack Log Phase 2", Files.unpackLog);
        Migrator.printStatus(1, "Unpack", "Filesystem permissions updated");
	}

	/**
	 * Unzips the Tomcat backup into tomcatSub and reads the HTTPS certificate settings from the
	 * staged server.xml. It copies a custom keystore back if needed and then writes those settings
	 * into the live server.xml. The unzip exit value is only reported, never enforced.
	 */
	private void restoreTomcat() throws MigrationException {
        File sourceXmlFile, targetXmlFile;
        sourceXmlFile = new File(Files.tomcatSub, "server.xml");
        targetXmlFile = new File(Files.tomcatDir, "server.xml");
        try {
            Migrator.printStatus(2, "Tomcat", "Restoring tomcat configuration");
            ProcessBuilder pb = new ProcessBuilder("unzip", "-X", "-q", Files.tomcatBackupZip.getAbsolutePath(), "-d", Files.tomcatSub.getAbsolutePath());
            pb.directory(Files.stagingDir.getParentFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(Files.tomcatRestoreLog);
            Process p = pb.start();
            p.waitFor();
            int ev = p.exitValue();
            XmlWorker x = new XmlWorker();
            Properties options = x.readValues(sourceXmlFile);
            // For example, httpsCert /opt/x/site.jks leads to copying tomcatSub/site.jks to
            // /opt/x/site.jks. A path containing tomcatKeystore copies nothing.
            if (options.getProperty("httpsCert") != null && !options.getProperty("httpsCert").contains("tomcatKeystore")) {
                //We have a non-standard cert -- copy it from the staging location back to its original path,
                //keeping the original filename.
                moveCustomCert(options.getProperty("httpsCert"));
            }
            x.writeValues(targetXmlFile, options);
            addToConsolidatedLog("Tomcat Unpack Log", Files.tomcatRestoreLog);
            Migrator.printStatus(2, "Tomcat", "Restored server certificates. Exit value: " + ev);
        } catch (Exception e) {
            throw new MigrationException("Unzipping the migration archive failed.  Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.");
        }
	}

    /**
     * Finds the staged copy by file name only, inside tomcatSub, and copies it to the absolute
     * path named in server.xml. A missing staged file is only reported and does not fail the
     * restore.
     */
    private void moveCustomCert(String p) throws MigrationException {
        File sourceCert = new File(p);
        File sourceTemp = new File(Files.tomcatSub, sourceCert.getName());
        Migrator.printStatus(2, "tomcat", "Copying non-standard cert from " + sourceTemp + " to " + sourceCert);
        if(sourceTemp.exists()){
            try {
                Runtime.getRuntime().exec(new String[]{"cp", sourceTemp.getAbsolutePath(), sourceCert.getAbsolutePath()}).waitFor();
            } catch(Exception e) {
                e.printStackTrace();
                throw new MigrationException("Error copying custom certificate", e);
            }
        } else {
            Migrator.printStatus(2, "tomcat", "Source cert does not exist");
        }
    }

    /**
     * Unzips the certificate backup directly into privateDir. The -o flag overwrites existing
     * files without prompting. The log is appended before the exit code is checked, so a failed
     * unzip's output still reaches the consolidated log.
     */
    private void restoreCerts() throws MigrationException {
        try {
            Migrator.printStatus(2, "Cert", "Restoring server certificates to " + Files.privateDir.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder("unzip", "-X", "-q", "-o", Files.privateBackupZip.getAbsolutePath(), "-d", Files.privateDir.getAbsolutePath());
            pb.directory(Files.stagingDir.getParentFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(Files.certRestoreLog);
            Process p = pb.start();
            p.waitFor();
            int ev = p.exitValue();
            Migrator.printStatus(2, "Cert", "Restored server certificates. Exit value: " + ev);
            addToConsolidatedLog("Cert Unpack Log", Files.certRestoreLog);
            if (ev != 0) throw new MigrationException("Unzip returned failure code " + ev);
        } catch (Exception e) {
            // This also replaces the exit-code exception thrown above, without a cause.
            throw new MigrationException("Unzipping the migration archive failed.  Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.");
        }
    }

    /**
     * Same pattern as restoreCerts, but the target is etcWikidDir. The success message is printed
     * only after the exit code check passes.
     */
    private void restoreEtcWikid() throws MigrationException {
        try {
            Migrator.printStatus(2, "Etc", "Restoring configuration settings to " + Files.etcWikidDir.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder("unzip", "-X", "-q", "-o", Files.etcBackupZip.getAbsolutePath(), "-d", Files.etcWikidDir.getAbsolutePath());
            pb.directory(Files.stagingDir.getParentFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(Files.etcRestoreLog);
            Process p = pb.start();
            p.waitFor();
            int ev = p.exitValue();
            addToConsolidatedLog("Etc Unpack Log", Files.etcRestoreLog);
            if (ev != 0) throw new MigrationException("Unzip returned failure code " + ev);
            Migrator.printStatus(2, "Etc", "Restored system configuration setting. Exit value: " + ev);
        } catch (Exception e) {
            throw new MigrationException("Unzipping the migration archive failed.  Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.");
        }
    }

    /**
     * Clears the Derby target first. If the directory is missing it is created with mkdir, which
     * makes only one level; if it exists, its wikid subdirectory is deleted. The offline tarball
     * is then preferred. If it is missing, the staged online copy is moved in. If neither exists,
     * the method returns without restoring anything.
     */
    private void restoreDerby() throws MigrationException {
        int ev;
        File onlineDerby = new File(Files.derbySub, "wikid");
        ProcessBuilder pb;
        Process p;
        try {
            if (!Files.derbyDbDirectory.exists()) {
                if (Files.derbyDbDirectory.mkdir()){
                    //no-op here
                } else { // Dir didn't exist AND couldn't be created
                    throw new MigrationException("Derby DB directory (" + Files.derbyDbDirectory.getAbsolutePath() + ") did not exist and could not be created.");
                }
            } else {
                File test = new File(Files.derbyDbDirectory, "wikid");
                if (test.exists()) {
                    // The old database is removed so that the restored copy replaces it rather
                    // than mixing with old files or nesting inside them.
                    Runtime.getRuntime().exec(new String[]{"rm", "-rf", test.getAbsolutePath()}).waitFor();
                }
            }
            if (Files.derbyBackupFile.exists()){
                Migrator.printStatus(2, "Derby", "Restoring Derby log DB from offline backup.");
                // The relative tar extraction relies on the working directory set on the next
                // line, so the archive's paths land under derbyDbDirectory.
                pb = new ProcessBuilder("tar", "-xzf", Files.derbyBackupFile.getAbsolutePath());
                pb.directory(Files.derbyDbDirectory);
                pb.redirectErrorStream(true);
                pb.redirectOutput(Files.derbyRestoreLog);
                p = pb.start();
                p.waitFor();
                ev = p.exitValue();
                if(ev == 0) {
                    Migrator.printStatus(2, "Derby", "Offline derby database restore process completed.  Exit value " + ev);
                    addToConsolidatedLog("Derby Unpack Log", Files.derbyRestoreLog);
                } else {
                    Migrator.printError("Derby restore returned an error exit value: " + ev + " Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.", null);
                    throw new MigrationException("Migration failed restoring Derby DB.");
                }
            } else {
                if(onlineDerby.exists()) {
                    Migrator.printStatus(2, "Derby", "Restoring Derby log DB from online backup.");
                    // Moving derbySub/wikid into the directory yields derbyDbDirectory/wikid, the
                    // same location the pre-clean step emptied.
                    pb = new ProcessBuilder("mv", onlineDerby.getAbsolutePath(), Files.derbyDbDirectory.getAbsolutePath());
                    pb.directory(Files.derbyDbDirectory);
                    pb.redirectErrorStream(true);
                    pb.redirectOutput(Files.derbyRestoreLog);
                    p = pb.start();
                    p.waitFor();
                    ev = p.exitValue();
                    if(ev == 0) {
                        Migrator.printStatus(2, "Derby", "Online derby database restore process completed.  Exit value " + ev);
                        addToConsolidatedLog("Derby Unpack Log", Files.derbyRestoreLog);
                    } else {
                        Migrator.printError("Derby restore returned an error exit value: " + ev + " Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.", null);
                        throw new MigrationException("Migration failed restoring Derby DB.");
                    }
                }
            }
        } catch (Exception e) {
            throw new MigrationException("Error restoring Derby DB", e);
        }
    }

    /**
     * Requires the staged postgres directory. It starts the server, drops and recreates the wikid
     * database owned by wikidadmin, and temporarily widens privileges. It then loads postgresData
     * through psql's stdin and reverts the privileges. Exit codes of the helper commands are
     * ignored; only the main load decides success. The returned exit value is discarded by unpack.
     */
    private int restorePostgres() throws MigrationException {
        int ev = -1;
        ProcessBuilder pb;
        Process ps;
	    try {
	        if(Files.postgresSub.exists()) {
                ps = Runtime.getRuntime().exec(new String[]{"systemctl", "start", "postgresql"});
                ps.waitFor();
                // A fixed five-second pause gives the server time to accept connections. There is
                // no readiness check.
                Thread.sleep(5000);
                // If the database does not exist, this psql call fails, but its exit code is
                // ignored, so a first-time restore proceeds.
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "postgres", "-c", "drop database wikid;"});
                ps.waitFor();
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "postgres", "-c", "ALTER ROLE wikidadmin CREATEDB;"});
                ps.waitFor();
                // Runs as wikidadmin, which needs the CREATEDB granted just before, so the new
                // database is owned by wikidadmin.
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "wikidadmin", "-d", "postgres", "-c", "create database wikid;"});
                ps.waitFor();
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid", "-c", "GRANT postgres, tomcat TO wikidadmin WITH ADMIN OPTION;"});
                ps.waitFor();
                // Marking language c as trusted lets non-superusers such as wikidadmin create
                // functions in it during the load.
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid", "-c", "UPDATE pg_language SET lanpltrusted = true WHERE lanname LIKE 'c';"});
                ps.waitFor();

                pb = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "wikidadmin","-d", "wikid");
                pb.directory(Files.postgresSub);
                pb.redirectError(Files.pgRestoreLog);
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                // The dump is fed as standard input. Only stderr is kept, in pgRestoreLog, and
                // stdout is discarded.
                pb.redirectInput(Files.postgresData);
                Migrator.printStatus(2, "Postgres", "Beginning postgres database restore...");
                ps = pb.start();
                ps.waitFor();
                ev = ps.exitValue();
                // The privilege reverts run before the exit value is checked, so they also happen
                // when the load itself fails.
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid", "-c", "UPDATE pg_language SET lanpltrusted = false WHERE lanname LIKE 'c';"});
                ps.waitFor();
                ps = Runtime.getRuntime().exec(new String[]{"psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid", "-c", "REVOKE postgres FROM wikidadmin;"});
                ps.waitFor();
                if(ev == 0) {
                    Migrator.printStatus(2, "Postgres", "Database restore process completed.  Exit value " + ev);
                    addToConsolidatedLog("Postgres Unpack Log", Files.pgRestoreLog);
                } else {
                    // The exception thrown next is caught below and wrapped in the generic
                    // unexpected-error exception.
                    Migrator.printError("Database restore returned an error exit value: " + ev + " Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.", null);
                    throw new MigrationException("Migration failed restoring postgres DB.");
                }
            } else {
                throw new MigrationException("Failed to locate postgres backup directory " + Files.postgresSub.getAbsolutePath());
            }
        } catch (Exception e) {
            throw new MigrationException("Unexpected error restoring postgres DB.  Check " + Files.fullUnpackLog.getAbsolutePath() + " for details.", e);
        }
	    return ev;
    }

	/**
	 * Does the package exist and can it be read?
	 * Is the staging directory available? Don't overwrite existing migrations.
	 * 
	 * @throws MigrationException 
	 */
	private int testPackageFile(File f) throws MigrationException {
		Migrator.printStatus(1, "Unpack", "Verifying environment ...");
		int ev = -1;

		if(!f.exists()) {
			throw new MigrationException("The import package " + f.getAbsolutePath() + " was not found.");
		}
		
		if(!f.canRead()) {
			throw new MigrationException("The import package " + f.getAbsolutePath() + " cannot be read.");
		}
		
		// A plain file at the staging path makes listFiles return null, so requireNonNull throws
		// NullPointerException instead of MigrationException.
		if(Files.stagingDir.exists() && Objects.requireNonNull(Files.stagingDir.listFiles()).length > 0) {
			throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath() + " exists and is not empty.  Cancelling.");
		}
		
		if(Files.stagingDir.exists() && !Files.stagingDir.canWrite()) {
			throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath() + " exists but cannot be written.  Cancelling.");
		}
		
		if(!Files.stagingDir.exists()) {
			// mkdir creates only the last path element, so the staging directory's parent must
			// already exist.
			if( !Files.stagingDir.mkdir() ) {
				throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath() + " could not be created.  Cancelling.");
			}
		}
		
		/*
		 * We seem to be good. Unzip the archive to populate the staging directory.
		 */
		Migrator.printStatus(1, "Unpack", "Unzipping migration archive ...");

        try {
            ProcessBuilder pb = new ProcessBuilder("unzip", "-X", "-q", f.getAbsolutePath(), "-d", Files.stagingDir.getAbsolutePath());
            pb.directory(Files.stagingDir.getParentFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(Files.unpackLog);
            Process p = pb.start();
            p.waitFor();
            ev = p.exitValue();
            if (ev != 0) {
                // This RuntimeException is caught just below and replaced by a MigrationException
                // without a cause.
                throw new RuntimeException("Unpacking archive returned failure code " + ev);
            }
            Migrator.printStatus(1, "Unpack", "Migration archive successfully unpacked.");

        } catch (Exception e) {
            throw new MigrationException("Unzipping the migration archive failed.  Check " + Files.fullUnpackLog.getAbsolutePath() + " for errors.");
        }
        addToConsolidatedLog("Unpack Log", Files.unpackLog);

		return ev;
	}

    /**
     * Appends one step's log to the consolidated log. It writes a banner line, such as "- - …
     * [Cert Unpack Log] - - …", then copies every line of the file and flushes. Each call adds a
     * fixed one-second pause before reading.
     */
    private void addToConsolidatedLog(String header, File append) throws MigrationException {
        BufferedReader reader = null;
        String line;
        try {
            Thread.sleep(1000);
            logWriter.write("- - - - - - - - - - - - - [" + header + "] - - - - - - - - - - - - -");
            // The banner ends with "\n", while copied lines end with newLine(), the platform line
            // separator.
            logWriter.write("\n");
            reader = new BufferedReader(new FileReader(append));
            while ((line = reader.readLine()) != null) {
                logWriter.write(line);
                logWriter.newLine();
            }
            logWriter.flush();
        } catch(IOException | InterruptedException e){
            throw new MigrationException("Error writing log file", e);
        } finally {
            // Errors while closing the reader are ignored, so they never hide the original
            // failure.
            if(reader != null) try {reader.close(); } catch(IOException e) {}
        }
    }
}
