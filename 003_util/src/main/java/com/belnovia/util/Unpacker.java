/*
 * Restores a server from a migration zip package by running external commands in a fixed order. It
 * stops the services, checks the package and extracts it into the staging directory, then restores
 * the postgres database, the Derby log database, /etc/WiKID, the certificates and the Tomcat
 * settings, then fixes ownership and removes the staging data. The restore steps read from staging
 * paths in Files, so extraction has to come first. setPerms reads /etc/WiKID/security, so it has
 * to follow restoreEtcWikid. Each step sends its command output to its own temporary log, which
 * addToConsolidatedLog appends to the shared writer bw; cleanup closes that writer, so it has to
 * run last. Any failure throws MigrationException, and the steps after it do not run.
 */
package com.belnovia.util;

import static com.belnovia.util.Files.*;
import static com.belnovia.util.Migrator.printError;
import static com.belnovia.util.Migrator.printStatus;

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
	 * Writer for the consolidated log, shared by every step through addToConsolidatedLog. It is
	 * opened once by the constructor and closed by cleanup, so each instance can serve only one
	 * unpack call.
	 */
	BufferedWriter bw;
	
	/**
	 * FileWriter without append truncates fullUnpackLog, so the consolidated log begins empty for
	 * each instance; any failure to open it is wrapped in a MigrationException.
	 */
	public Unpacker() throws MigrationException {
		try {
			bw = new BufferedWriter(new FileWriter(Files.fullUnpackLog));			
		} catch (Exception e) {
			throw new MigrationException("Could not open log file.", e);
		}
	}
	
	/**
	 * Entry point to begin unpack phase
	 * @param packageFile
	 * @throws MigrationException
	 */
	public void unpack(File packageFile) throws MigrationException {
		//stop WiKID 
		stopWikid();
		//ensure staging area is clean
		//extract archive to staging area
		testPackageFile(packageFile);
		//restore postgres
		restorePostgres();
		//restore log data (Derby)
		restoreDerby();
		//restore /etc/WiKID
		restoreEtcWikid();
		//restore server certificates
		restoreCerts();
		//restore tomcat
		restoreTomcat();
		//fix perms
		setPerms();
		//cleanup
		cleanup();
		// Only the path is reported here; cleanup has already closed the consolidated log.
		printStatus(1, "Unpack", "Consolidated log for unpack operations: " + fullUnpackLog.getAbsolutePath());
	}
	
	/**
	 * waitFor blocks until wikidctl exits, so the services have stopped before the restore steps
	 * replace the files they use.
	 */
	private void stopWikid() throws MigrationException {		
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"wikidctl", "stop"});
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new MigrationException("Error attempting to stop WiKID services", e);
		}
	}

	/**
	 * Closes bw after removing the staging directory, so no step that writes to the consolidated
	 * log may run after this.
	 */
	private void cleanup() throws MigrationException {
		printStatus(1, "Unpack", "Cleaning up migration resources ...");		
		try {
			Process p = Runtime.getRuntime()
				.exec(new String[]{"rm", "-rf", Files.stagingDir.getAbsolutePath()});
			p.waitFor();		
			printStatus(1, "Unpack", "Removed temporary staging data.");
			bw.flush();
			bw.close();
		} catch (IOException | InterruptedException e) {
			throw new MigrationException("Error removing staging directory " + Files.stagingDir.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads WIKID_USER from the restored /etc/WiKID/security properties file and recursively
	 * chowns /opt/WiKID and then /etc/WiKID to that user and the group of the same name.
	 */
	private void setPerms() throws MigrationException {
		printStatus(1, "Unpack", "Setting filesystem permissions");
		Process process;
		Properties properties = new Properties();
		String wikidUser = null;
		try {
			try (FileReader reader = new FileReader("/etc/WiKID/security")) {
				properties.load(reader);
			}
			// Property values can be quoted, so the quotes are stripped; for example
			// WIKID_USER="wikid" gives wikid and the owner argument wikid:wikid. A missing key
			// makes replace throw a NullPointerException, which the outer catch wraps.
			wikidUser = properties.getProperty("WIKID_USER").replace("\"","");
			process = Runtime.getRuntime().exec(new String[]{"chown", "-R", wikidUser+":"+wikidUser, "/opt/WiKID"});
			process.waitFor();
			if (process.exitValue() != 0) {
				// On failure, the chown stderr replaces the contents of unpackLog before the
				// exception is thrown.
				writeToErrorLog(process, unpackLog);
				throw new MigrationException("Setting file permissions for /opt/WiKID returned a failure. Exit code: " + process.exitValue());
			}

			process = Runtime.getRuntime().exec(new String[]{"chown", "-R", wikidUser+":"+wikidUser, "/etc/WiKID"});
			process.waitFor();
			if (process.exitValue() != 0) {
				writeToErrorLog(process, unpackLog);
				throw new MigrationException("Setting file permissions for /etc/WiKID returned a failure. Exit code: " + process.exitValue());
			}
		} catch (Exception e) {
			// Also wraps the MigrationExceptions thrown above, so the exit-code message is kept as
			// the cause.
			throw new MigrationException("Error setting filesystem permissions", e);
		}	
		
		// Reached only when both chown calls exit with 0, so unpackLog still holds what earlier
		// steps wrote to it.
		addToConsolidatedLog("Unpack Log Phase 2", unpackLog);
		printStatus(1, "Unpack", "Filesystem permissions updated");
	}
	
	/**
	 * Copies the process's stderr into logFile one line at a time until readLine returns null;
	 * FileWriter without append replaces what the file held.
	 */
	private static void writeToErrorLog(Process process, File logFile) throws IOException {
		BufferedWriter log = new BufferedWriter(new FileWriter(logFile));
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		String err = input.readLine();
		while (err != null) {
			log.write(err);
			log.newLine();
			err = input.readLine();
		}
		log.flush();
		log.close();
		input.close();
	}

	/**
	 * Extracts the Tomcat backup into tomcatSub, then copies the connector keystore settings from
	 * the extracted server.xml into the live one in tomcatDir through XmlWorker.
	 */
	private void restoreTomcat() throws MigrationException {
		File sourceXmlFile = new File(tomcatSub, "server.xml");
		File targetXmlFile = new File(tomcatDir, "server.xml");
		
		try{
			printStatus(2, "Tomcat", "Restoring tomcat configuration");
			ProcessBuilder processBuilder = new ProcessBuilder("unzip", "-X", "-q", tomcatBackupZip.getAbsolutePath(), "-d", tomcatSub.getAbsolutePath());
			processBuilder.directory(stagingDir.getParentFile());
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectOutput(tomcatRestoreLog);
			Process process = processBuilder.start();
			process.waitFor();
			// The exit value appears only in the status message below; the XML step that follows
			// reads the extracted server.xml.
			int exitVal = process.exitValue();	
			
			XmlWorker xw = new XmlWorker();
			Properties sourceValues = xw.readValues(sourceXmlFile);
			xw.writeValues(targetXmlFile, sourceValues);
			
			addToConsolidatedLog("Tomcat Unpack Log", tomcatRestoreLog);
			printStatus(2, "Tomcat", "Restored server certificates. Exit value: " + exitVal);
		} catch (Exception e) {
			// Any failure, from unzip or from XmlWorker, surfaces with a message that points at
			// tomcatRestoreLog.
			throw new MigrationException("Unzipping the migration archive failed.  Check " + tomcatRestoreLog.getAbsolutePath() + " for errors.");
		}		
	}
	
	private void restoreCerts() throws MigrationException {
	
		ProcessBuilder processBuilder;
		Process process;
		int exitVal;
		
		try{			
			printStatus(2, "Cert", "Restoring server certificates to " + privateDir.getAbsolutePath());	
			// -o overwrites existing certificates without prompting; the exit value is reported
			// and a failure aborts once its output is in the consolidated log.
			processBuilder = new ProcessBuilder("unzip", "-X", "-q", "-o", privateBackupZip.getAbsolutePath(), "-d", privateDir.getAbsolutePath());
			processBuilder.directory(stagingDir.getParentFile());
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectOutput(certRestoreLog);
			process = processBuilder.start();
			process.waitFor();
			exitVal = process.exitValue();						
			printStatus(2, "Cert", "Restored server certificates. Exit value: " + exitVal);
			addToConsolidatedLog("Cert Unpack Log", certRestoreLog);
			if (exitVal != 0) {
				throw new MigrationException("Unzip returned failure code " + exitVal);
			}
			
		} catch (Exception e) {
			// This also catches the MigrationException for a nonzero exit and replaces it with one
			// that names certRestoreLog.
			throw new MigrationException("Unzipping the migration archive failed.  Check " + certRestoreLog.getAbsolutePath() + " for errors.");
		}
	}
	
	/**
	 * Extracts the configuration backup into etcWikidDir; setPerms later reads
	 * /etc/WiKID/security, so this step has to run before it.
	 */
	private void restoreEtcWikid() throws MigrationException {
		ProcessBuilder processBuilder;
		Process process;
		int exitVal;
		
		try{
			printStatus(2, "Etc","Restoring configuration settings to " + etcWikidDir.getAbsolutePath());	
			// Same as the cert restore: overwrite existing files, and a nonzero exit aborts.
			processBuilder = new ProcessBuilder("unzip", "-X", "-q", "-o", etcBackupZip.getAbsolutePath(), "-d", etcWikidDir.getAbsolutePath());
			processBuilder.directory(stagingDir.getParentFile());
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectOutput(etcRestoreLog);
			process = processBuilder.start();
			process.waitFor();
			exitVal = process.exitValue();						
			addToConsolidatedLog("Etc Unpack Log", etcRestoreLog);
			if (exitVal != 0) {
				throw new MigrationException("Unzip returned failure code " + exitVal);
			}
			// Unlike restoreCerts, the success status is printed only after the exit check passes.
			printStatus(2, "Etc","Restored system configuration setting. Exit value: " + exitVal);
			
		} catch (Exception e) {
			throw new MigrationException("Unzipping the migration archive failed.  Check " + etcRestoreLog.getAbsolutePath() + " for errors.");
		}
	}

	/**
	 * Removes any existing wikid database under derbyDbDirectory, then restores it from the
	 * offline tar backup if one exists, or else by moving the extracted online copy. When neither
	 * exists, nothing is restored and no error is raised.
	 */
	private void restoreDerby() throws MigrationException {
	
		File onlineFile = new File(derbySub, "wikid");		
		try {
			if (!derbyDbDirectory.exists()) {
				// mkdir creates only the last directory level, so the parent of derbyDbDirectory
				// must already exist.
				if(!derbyDbDirectory.mkdir()) {
					throw new MigrationException("Derby DB directory (" + derbyDbDirectory.getAbsolutePath() + ") did not exist and could not be created.");
				}				
			} else {
				File dbDir = new File(derbyDbDirectory, "wikid");
				if (dbDir.exists()) {
					// The old database is removed first so that the extract or move below places a
					// fresh wikid directory; mv cannot move a directory onto an existing non-empty
					// one of the same name.
					Process process = Runtime.getRuntime().exec(new String[]{"rm", "-rf", dbDir.getAbsolutePath()});		
					process.waitFor();
				}
			}			
			
			if (derbyBackupFile.exists()) {
				
				printStatus(2, "Derby", "Restoring Derby log DB from offline backup.");		
				// tar runs with derbyDbDirectory as its working directory, so the archive's
				// relative entries are unpacked there.
				ProcessBuilder processBuilder = new ProcessBuilder("tar", "-xzf", derbyBackupFile.getAbsolutePath());
				processBuilder.directory(derbyDbDirectory);
				processBuilder.redirectErrorStream(true);
				processBuilder.redirectOutput(derbyRestoreLog);
				Process process = processBuilder.start();
				process.waitFor();
				int exitVal = process.exitValue();				
				if (exitVal == 0) {
					printStatus(2, "Derby", "Offline derby database restore process completed.  Exit value " + exitVal);
					addToConsolidatedLog("Derby Unpack Log", derbyRestoreLog);
				} else {
					printError("Derby restore returned an error exit value: " + exitVal + " Check " + derbyRestoreLog.getAbsolutePath() + " for errors.", null);
					throw new MigrationException("Migration failed restoring Derby DB.");						
				} 
			} else if (onlineFile.exists()) {
				
				printStatus(2, "Derby", "Restoring Derby log DB from online backup.");		
				// Because the target is an existing directory, mv places the copy at
				// derbyDbDirectory/wikid.
				ProcessBuilder processBuilder = new ProcessBuilder("mv", onlineFile.getAbsolutePath(), derbyDbDirectory.getAbsolutePath());
				processBuilder.directory(derbyDbDirectory);
				processBuilder.redirectErrorStream(true);
				processBuilder.redirectOutput(derbyRestoreLog);
				Process process = processBuilder.start();
				process.waitFor();
				int exitVal = process.exitValue();				
				if (exitVal == 0) {
					printStatus(2, "Derby", "Online derby database restore process completed.  Exit value " + exitVal);
					addToConsolidatedLog("Derby Unpack Log", derbyRestoreLog);
				} else {
					printError("Derby restore returned an error exit value: " + exitVal + " Check " + derbyRestoreLog.getAbsolutePath() + " for errors.", null);
					throw new MigrationException("Migration failed restoring Derby DB.");						
				}  
			}
				
		} catch (Exception e) {
			// Also wraps the MigrationExceptions thrown above, which keep their messages as the
			// cause.
			throw new MigrationException("Error restoring Derby DB", e);
		}
	}
	
	/**
	 * Recreates the wikid database from the extracted dump. It starts postgresql, drops wikid as
	 * postgres, grants CREATEDB to wikidadmin, creates wikid as wikidadmin and then loads the dump
	 * into it. It returns 0 on every normal return, because a nonzero restore exit throws.
	 */
	private int restorePostgres() throws MigrationException {

		int exitVal;
		Process process;
		try {
			
			//Check for proper postgres backup directory
			if (!postgresSub.exists()) {
				throw new MigrationException("Failed to locate postgres backup directory " + postgresSub.getAbsolutePath());
			} 
			
			//Restore / recreate the DB
			process = Runtime.getRuntime().exec(new String[]{"systemctl", "start", "postgresql"});
			process.waitFor();
		
			// A fixed five-second pause before the first psql connection to the started server.
			Thread.sleep(5000);
			
			process = Runtime.getRuntime().exec(
			
					new String[]{ "psql",
							"-h", "127.0.0.1",
							"-U", "postgres",
							"-d", "postgres",
							"-c","drop database wikid;"});	
			process.waitFor();
			
			process = Runtime.getRuntime().exec(
					new String[]{ "psql",
							"-h", "127.0.0.1",
							"-U", "postgres",
							"-d", "postgres",
							"-c","ALTER ROLE wikidadmin CREATEDB;"});
			process.waitFor();
			
			// Created as wikidadmin, so that role owns the new database; this depends on the
			// CREATEDB grant just above.
			process = Runtime.getRuntime().exec(
					new String[]{ "psql",
							"-h", "127.0.0.1",
							"-U", "wikidadmin",
							"-d", "postgres",
							"-c","create database wikid;"});
			process.waitFor();
			
			// No -c or -f is given: psql reads the dump from postgresData through the redirected
			// stdin, and only its stderr goes to pgRestoreLog; its stdout, a status line for each
			// statement, is discarded.
			ProcessBuilder processBuilder = new ProcessBuilder("psql",					
					"-h", "127.0.0.1",
					"-U", "wikidadmin",					
					"-d", "wikid");
			processBuilder.directory(postgresSub);
			processBuilder.redirectError(pgRestoreLog);	
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			processBuilder.redirectInput(postgresData);		
			printStatus(2, "Postgres", "Beginning postgres database restore...");		
			process = processBuilder.start();
			process.waitFor();
			exitVal = process.exitValue();				
			if (exitVal != 0) {
				printError("Database restore returned an error exit value: " + exitVal + " Check " + pgRestoreLog.getAbsolutePath() + " for errors.", null);
				throw new MigrationException("Migration failed restoring postgres DB.");
			}
			printStatus(2, "Postgres", "Database restore process completed.  Exit value " + exitVal);
			addToConsolidatedLog("Postgres Unpack Log", pgRestoreLog);
			return exitVal;
			
		} catch (Exception e) {
			throw new MigrationException("Unexpected error restoring postgres DB.  Check " + pgRestoreLog.getAbsolutePath() + " for details.", e);
		}
	}
	
	/**
	 * Checks that the package exists and can be read, and that the staging directory is absent, or
	 * empty and writable. It then extracts the package into the staging directory and returns 0
	 * when it succeeds.
	 */
	private int testPackageFile(File packageFile) throws MigrationException {
		printStatus(1, "Unpack", "Verifying environment ...");
		//check for staging area correctness and extract migration archive there
		int exitVal = -1;		
		if (!packageFile.exists()) {
			throw new MigrationException("The import package " + packageFile.getAbsolutePath() + " was not found.");
		}
		if (!packageFile.canRead()) {
			throw new MigrationException("The import package " + packageFile.getAbsolutePath() + " cannot be read.");
		}
		// listFiles returns null when stagingDir is not a directory or cannot be listed;
		// requireNonNull then throws a NullPointerException rather than a MigrationException.
		if (stagingDir.exists() && Objects.requireNonNull(stagingDir.listFiles()).length > 0) {
			throw new MigrationException("The staging directory " + stagingDir.getAbsolutePath() + " exists and is not empty.  Cancelling.");
		}
		if (stagingDir.exists() && !stagingDir.canWrite()) {
			throw new MigrationException("The staging directory " + stagingDir.getAbsolutePath() + " exists but cannot be written.  Cancelling.");
		}
		if (!stagingDir.exists()) {
			if(!stagingDir.mkdir()) {
				throw new MigrationException("The staging directory " + stagingDir.getAbsolutePath() + " could not be created.  Cancelling.");
			}			
		}
			printStatus(1, "Unpack", "Unzipping migration archive ...");		
			try {
				ProcessBuilder processBuilder = new ProcessBuilder("unzip", "-X", "-q", packageFile.getAbsolutePath(), "-d", stagingDir.getAbsolutePath());
				processBuilder.directory(stagingDir.getParentFile());
				processBuilder.redirectErrorStream(true);
				processBuilder.redirectOutput(unpackLog);
				Process process = processBuilder.start();
				process.waitFor();
				exitVal = process.exitValue();				
				if (exitVal == 0) {
					printStatus(1, "Unpack", "Migration archive successfully unpacked.");
				} else {				
					// Thrown only to reach the catch below, which replaces it with a
					// MigrationException that names unpackLog.
					throw new RuntimeException("Unpacking archive returned failure code " + exitVal);
				}			
			} catch (Exception e) {
				throw new MigrationException("Unzipping the migration archive failed.  Check " + unpackLog.getAbsolutePath() + " for errors.");
			}			
		// unpackLog is the first temporary log appended to the consolidated log.
		addToConsolidatedLog("Unpack Log", unpackLog);
		return exitVal;
	}
	
	/**
	 * Writes a header line holding the label, then copies tempLog line by line into bw and
	 * flushes. The consolidated log is then up to date even if a later step fails; a missing
	 * tempLog surfaces as a wrapped FileNotFoundException.
	 */
	private void addToConsolidatedLog(String label, File tempLog) throws MigrationException {
		BufferedReader br = null;		
		try {
			//brief pause before reading the temporary log
			Thread.sleep(1000);			
			bw.write("- - - - - - - - - - - - - [" + label + "] - - - - - - - - - - - - -\n");
			br = new BufferedReader(new FileReader(tempLog));
			String line = br.readLine();
			while (line != null) {
				bw.write(line);
				bw.newLine();
				line = br.readLine();
			}
			bw.flush();
		} catch (IOException | InterruptedException e) {
			throw new MigrationException("Error writing log file", e);
		} finally {
			try {
				// Errors while closing the reader are ignored, so they cannot hide an exception
				// already thrown.
				if (br != null)br.close();
			} catch (IOException e) { }
		}		
	}
}
