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

/**
 * Restores a migration archive onto this host. The order in unpack() matters. testPackageFile
 * extracts the archive that the restore steps read from. setPerms runs after every restore so
 * restored files get the service owner. cleanup() closes bw, so no addToConsolidatedLog call may
 * follow it.
 */
public class Unpacker {
	BufferedWriter bw;

	/**
	 * Opens the consolidated unpack log.
	 * @throws MigrationException
	 */
	public Unpacker() throws MigrationException {
		try {
			// FileWriter without append truncates any consolidated log left by an earlier run.
			bw = new BufferedWriter(new FileWriter(Files.fullUnpackLog));
		} catch (Exception e) {
			throw new MigrationException("Could not open log file.", e);
		}
	}

	/**
	 * Stops WiKID, extracts the package file to the staging area and restores the
	 * databases, configuration settings, certificates and tomcat configuration
	 * from it, using references from the {@link Files} file creation/naming
	 * factory.
	 * 
	 * @param packageFile the migration archive
	 * @throws MigrationException
	 */
	public void unpack(File packageFile) throws MigrationException {

		/*
		 * Stop WiKID server
		 */
		stopWikid();

		/*
		 * Create staging area and extract archive
		 */
		testPackageFile(packageFile);

		/*
		 * Restore Postgres database
		 */
		restorePostgres();

		/*
		 * Restore Derby database logs
		 */
		restoreDerby();

		/*
		 * Restore WiKID configuration settings
		 */
		restoreEtcWikid();

		/*
		 * Restore certificates
		 */
		restoreCerts();

		/*
		 * Restore tomcat configuration
		 */
		restoreTomcat();

		/*
		 * Set ownership of /opt/WiKID and /etc/WiKID
		 */
		setPerms();

		/*
		 * Cleanup temp resources
		 */
		cleanup();

		/*
		 * Success. Notify user of consolidated log file.
		 */
		Migrator.printStatus(1, "Unpack", "Consolidated log for unpack operations: " + Files.fullUnpackLog.getAbsolutePath());
	}

	/**
	 * Stops all WiKID services.
	 * 
	 * @throws MigrationException
	 */
	private void stopWikid() throws MigrationException {
		try {
			// Only a launch failure or an interruption aborts here; wikidctl's exit status is not
			// read.
			Process p = Runtime.getRuntime().exec(new String[] { "wikidctl", "stop" });
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new MigrationException("Error attempting to stop WiKID services", e);
		}
	}

	/**
	 * Removes all imported content from the staging directory.
	 * 
	 * @throws MigrationException
	 */
	private void cleanup() throws MigrationException {
		Migrator.printStatus(1, "Unpack", "Cleaning up migration resources ...");

		try {
			Process p = Runtime.getRuntime()
					.exec(new String[] { "rm", "-rf", Files.stagingDir.getAbsolutePath() });
			p.waitFor();

			Migrator.printStatus(1, "Unpack", "Removed temporary staging data.");

			// bw is closed here, which ends all logging for this instance.
			bw.flush();
			bw.close();
		} catch (IOException | InterruptedException e) {
			throw new MigrationException("Error removing staging directory " + Files.stagingDir.getAbsolutePath(), e);
		}

	}

	/**
	 * Runs chown command to set user for WiKID directories to match the user set
	 * for the default service user in /etc/WiKID/security.
	 * 
	 * @throws MigrationException
	 */

	private void setPerms() throws MigrationException {

		Migrator.printStatus(1, "Unpack", "Setting filesystem permissions");
		Process p;
		Properties properties = new Properties();
		try {
			// The file is parsed as Java properties and loaded after restoreEtcWikid has run in
			// unpack().
			try (FileReader reader = new FileReader("/etc/WiKID/security")) {
				properties.load(reader);
			}
			String wikidUser = properties.getProperty("WIKID_USER");
			// Shell-style quoting survives properties parsing, so WIKID_USER="wikid" yields
			// "wikid" with quotes. Stripping them gives chown the owner wikid:wikid. A missing key
			// makes wikidUser null, and the resulting NullPointerException is wrapped by the catch
			// below.
			wikidUser = wikidUser.replace("\"", "");

			/*
			 * Recursively change ownership of /opt/WiKID and /etc/WiKID to match service
			 * user.
			 */
			p = Runtime.getRuntime().exec(new String[] { "chown", "-R", wikidUser + ":" + wikidUser, "/opt/WiKID" });
			p.waitFor();

			if (p.exitValue() != 0) {
				// writeToErrorLog replaces the contents of Files.unpackLog with the failing
				// chown's stderr. The MigrationException thrown next is caught below and wrapped
				// again.
				writeToErrorLog(p, Files.unpackLog);
				throw new MigrationException(
						"Setting file permissions for /opt/WiKID returned a failure. Exit code: " + p.exitValue());
			}

			p = Runtime.getRuntime().exec(new String[] { "chown", "-R", wikidUser + ":" + wikidUser, "/etc/WiKID" });

			p.waitFor();

			if (p.exitValue() != 0) {
				writeToErrorLog(p, Files.unpackLog);
				throw new MigrationException(
						"Setting file permissions for /etc/WiKID returned a failure. Exit code: " + p.exitValue());
			}

		} catch (Exception e) {
			throw new MigrationException("Error setting filesystem permissions", e);
		}

		addToConsolidatedLog("Unpack Log Phase 2", Files.unpackLog);

		Migrator.printStatus(1, "Unpack", "Filesystem permissions updated");
	}

	/**
	 * Copies the finished process's stderr into logFile line by line, overwriting what the file
	 * held.
	 */
	private static void writeToErrorLog(Process process, File logFile) throws IOException {
		BufferedWriter log = new BufferedWriter(new FileWriter(logFile));
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getErrorStream()));

		for (String line = input.readLine(); line != null; line = input.readLine()) {
			log.write(line);
			log.newLine();
		}
		log.flush();
		log.close();
		input.close();
	}

	/**
	 * Restores the server.xml file from the tomcat setting archive.
	 * 
	 * @throws MigrationException
	 */
	private void restoreTomcat() throws MigrationException {

		// The source is the staged copy from the archive, and the target is the live Tomcat
		// configuration.
		File sourceXmlFile = new File(Files.tomcatSub, "server.xml");
		File targetXmlFile = new File(Files.tomcatDir, "server.xml");

		/*
		 * Extract tomcat archive to tomcat settings subdirectory of staging area.
		 */
		try {
			Migrator.printStatus(2, "Tomcat", "Restoring tomcat configuration");
			ProcessBuilder builder = new ProcessBuilder("unzip", "-X", "-q", Files.tomcatBackupZip.getAbsolutePath(),
					"-d", Files.tomcatSub.getAbsolutePath());
			builder.directory(Files.stagingDir.getParentFile());
			builder.redirectErrorStream(true);
			builder.redirectOutput(Files.tomcatRestoreLog);
			Process p = builder.start();
			p.waitFor();
			// Reported but not tested. A failed extraction shows up when readValues cannot parse
			// the absent server.xml.
			int exitVal = p.exitValue();

			/*
			 * The current server.xml file is an XML configuration file we need to copy
			 * certain values over to the new server.xml.
			 */

			/* Read in the settings from the original backup file. */
			XmlWorker xw = new XmlWorker();
			Properties sourceValues = xw.readValues(sourceXmlFile);

			/*
			 * If a non-standard certificate configuration was detected we can copy it to
			 * the same location as it existed on the source server.
			 */
			if (sourceValues.getProperty("httpsCert") != null) {
				// A keystore path containing "tomcatKeystore" counts as the default location. Any
				// other path is restored to the same absolute path it had on the source server.
				if (!sourceValues.getProperty("httpsCert").contains("tomcatKeystore")) {
					moveCustomCert(sourceValues.getProperty("httpsCert"));
				}
			}
			/* Write updated values to target file. */
			xw.writeValues(targetXmlFile, sourceValues);

			addToConsolidatedLog("Tomcat Unpack Log", Files.tomcatRestoreLog);
			Migrator.printStatus(2, "Tomcat", "Restored server certificates. Exit value: " + exitVal);

		} catch (Exception e) {
			// Every failure in this step, including XmlWorker's, ends up as this message with no
			// cause attached.
			throw new MigrationException("Unzipping the migration archive failed.  Check "
					+ Files.fullUnpackLog.getAbsolutePath() + " for errors.");
		}
	}

	/**
	 * The staged copy is found by file name alone. For httpsCert /etc/ssl/my.jks, tomcatSub/my.jks
	 * is copied to /etc/ssl/my.jks. A missing source is logged and does not fail the unpack.
	 */
	private void moveCustomCert(String httpsCert) throws MigrationException {
		File destinationFile = new File(httpsCert);
		File sourceCert = new File(Files.tomcatSub, destinationFile.getName());

		Migrator.printStatus(2, "tomcat", "Copying non-standard cert from " + sourceCert + " to " + destinationFile);

		if (sourceCert.exists()) {

			try {

				Process p = Runtime.getRuntime()
						.exec(new String[] { "cp", sourceCert.getAbsolutePath(), destinationFile.getAbsolutePath() });
				p.waitFor();

			} catch (Exception e) {
				e.printStackTrace();
				throw new MigrationException("Error copying custom certificate", e);
			}

		} else {
			Migrator.printStatus(2, "tomcat", "Source cert does not exist");
		}

	}

	/**
	 * Restores the certificate archive to the private certificate directory. This
	 * overwrites any existing certificates.
	 * 
	 * @throws MigrationException
	 */
	private void restoreCerts() throws MigrationException {
		try {
			Migrator.printStatus(2, "Cert", "Restoring server certificates to " + Files.privateDir.getAbsolutePath());
			// -o replaces existing files without prompting; these targets are already populated.
			ProcessBuilder builder = new ProcessBuilder("unzip", "-X", "-q", "-o",
					Files.privateBackupZip.getAbsolutePath(), "-d", Files.privateDir.getAbsolutePath());
			builder.directory(Files.stagingDir.getParentFile());
			builder.redirectErrorStream(true);
			builder.redirectOutput(Files.certRestoreLog);
			Process p = builder.start();
			p.waitFor();
			int exitVal = p.exitValue();
			Migrator.printStatus(2, "Cert", "Restored server certificates. Exit value: " + exitVal);
			addToConsolidatedLog("Cert Unpack Log", Files.certRestoreLog);
			if (exitVal != 0) {
				throw new MigrationException("Unzip returned failure code " + exitVal);
			}
		} catch (Exception e) {
			throw new MigrationException("Unzipping the migration archive failed.  Check "
					+ Files.fullUnpackLog.getAbsolutePath() + " for errors.");
		}
	}

	/**
	 * Restores the system configurations settings to the /etc/WiKID directory. This
	 * overwrites all existing configuration settings.
	 * 
	 * @throws MigrationException
	 */
	private void restoreEtcWikid() throws MigrationException {
		try {
			Migrator.printStatus(2, "Etc", "Restoring configuration settings to " + Files.etcWikidDir.getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder("unzip", "-X", "-q", "-o",
					Files.etcBackupZip.getAbsolutePath(), "-d", Files.etcWikidDir.getAbsolutePath());
			builder.directory(Files.stagingDir.getParentFile());
			builder.redirectErrorStream(true);
			builder.redirectOutput(Files.etcRestoreLog);
			Process p = builder.start();
			p.waitFor();
			int exitVal = p.exitValue();
			addToConsolidatedLog("Etc Unpack Log", Files.etcRestoreLog);
			if (exitVal != 0) {
				throw new MigrationException("Unzip returned failure code " + exitVal);
			}
			Migrator.printStatus(2, "Etc", "Restored system configuration setting. Exit value: " + exitVal);
		} catch (Exception e) {
			throw new MigrationException("Unzipping the migration archive failed.  Check "
					+ Files.fullUnpackLog.getAbsolutePath() + " for errors.");
		}

	}

	/**
	 * Restores the Derby database from a online or offline backup archive.
	 * 
	 * 
	 * @throws MigrationException
	 */
	private void restoreDerby() throws MigrationException {
		Process p;

		// An online backup is a directory named wikid inside derbySub.
		File onlineFile = new File(Files.derbySub, "wikid");
		/* Remove the DB. */
		try {
			// Both restore paths need derbyDbDirectory present and free of an old wikid database.
			// mkdir creates one level only, so missing parents make it fail.
			if (!Files.derbyDbDirectory.exists()) {
				boolean result = Files.derbyDbDirectory.mkdir();
				if (!result) {
					throw new MigrationException(
							"Derby DB directory (" + Files.derbyDbDirectory.getAbsolutePath() + ") did not exist and could not be created.");
				}
			} else {
				File dbDir = new File(Files.derbyDbDirectory, "wikid");
				if (dbDir.exists()) {
					p = Runtime.getRuntime().exec(new String[] { "rm", "-rf", dbDir.getAbsolutePath() });
					p.waitFor();
				}
			}
		} catch (Exception e) {
			throw new MigrationException("Error restoring Derby DB", e);
		}

		/* Restore archived database files to derby db directory. */

		try {

			// The offline tarball wins over the online copy. If neither exists, nothing is
			// restored and no error is raised.
			if (Files.derbyBackupFile.exists()) {
				Migrator.printStatus(2, "Derby", "Restoring Derby log DB from offline backup.");

				// Entries extract relative to derbyDbDirectory, so the paths stored in the tarball
				// decide where files land.
				ProcessBuilder builder = new ProcessBuilder("tar", "-xzf", Files.derbyBackupFile.getAbsolutePath());
				builder.directory(Files.derbyDbDirectory);
				builder.redirectErrorStream(true);
				builder.redirectOutput(Files.derbyRestoreLog);
				p = builder.start();
				p.waitFor();

				int exitVal = p.exitValue();

				if (exitVal == 0) {
					Migrator.printStatus(2, "Derby",
							"Offline derby database restore process completed.  Exit value " + exitVal);
				} else {
					// printError with null prints only the message. The exception below is caught
					// and wrapped at the end of this method.
					Migrator.printError(
							"Derby restore returned an error exit value: " + exitVal + " Check "
									+ Files.fullUnpackLog.getAbsolutePath() + " for errors.", null);
					throw new MigrationException("Migration failed restoring Derby DB.");
				}
				addToConsolidatedLog("Derby Unpack Log", Files.derbyRestoreLog);
			} else if (onlineFile.exists()) {
				Migrator.printStatus(2, "Derby", "Restoring Derby log DB from online backup.");

				// This yields derbyDbDirectory/wikid. The removal above keeps an old wikid
				// directory from blocking the move.
				ProcessBuilder builder = new ProcessBuilder("mv", onlineFile.getAbsolutePath(),
						Files.derbyDbDirectory.getAbsolutePath());
				builder.directory(Files.derbyDbDirectory);
				builder.redirectErrorStream(true);
				builder.redirectOutput(Files.derbyRestoreLog);
				p = builder.start();
				p.waitFor();

				int exitVal = p.exitValue();

				if (exitVal != 0) {
					Migrator.printError(
							"Derby restore returned an error exit value: " + exitVal + " Check "
									+ Files.fullUnpackLog.getAbsolutePath() + " for errors.", null);
					throw new MigrationException("Migration failed restoring Derby DB.");
				}

				Migrator.printStatus(2, "Derby", "Online derby database restore process completed.  Exit value " + exitVal);

				addToConsolidatedLog("Derby Unpack Log", Files.derbyRestoreLog);
			}

		} catch (Exception e) {
			throw new MigrationException("Error restoring Derby DB", e);
		}
	}

	/**
	 * Restores the postgres database from the staged postgres backup.
	 * 
	 * @return the exit value of the restore process
	 * @throws MigrationException
	 */
	private int restorePostgres() throws MigrationException {
		try {

			// postgresSub exists only if testPackageFile extracted it from the archive.
			if (!Files.postgresSub.exists()) {
				throw new MigrationException(
						"Failed to locate postgres backup directory " + Files.postgresSub.getAbsolutePath());
			}

			/* Unzip occurred earlier. */

			/* Start postgres service */
			Process p;
			p = Runtime.getRuntime().exec(new String[] { "systemctl", "start", "postgresql" });
			p.waitFor();
			// A fixed five-second wait gives the server time to accept connections; readiness is
			// not checked.
			Thread.sleep(5000);

			/* Drop the wikid database */
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "postgres",
					"-c", "drop database wikid;" });
			p.waitFor();
			/*
			 * Allow wikidadmin to create databases.
			 */
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "postgres",
					"-c", "ALTER ROLE wikidadmin CREATEDB;" });
			p.waitFor();
			
			/* Create the wikid database. */
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "wikidadmin", "-d", "postgres",
					"-c", "create database wikid;" });
			p.waitFor();
			

			/*
			 * Grant the postgres and tomcat roles to wikidadmin for migration. The postgres role and
			 * the trust in the c language below are taken back once the dump is loaded.
			 */
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid",
					"-c", "GRANT postgres, tomcat TO wikidadmin WITH ADMIN OPTION;" });
			p.waitFor();

			
			/*
			 * Allow c trusted language
			 */
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid",
					"-c", "UPDATE pg_language SET lanpltrusted = true WHERE lanname LIKE 'c';" });
			p.waitFor();

			// Files.postgresData is fed as a SQL script on stdin, stderr goes to pgRestoreLog and
			// stdout, a status line for each statement, is discarded.
			// Without ON_ERROR_STOP, psql exits 0 even when individual statements fail, so those
			// errors appear only in the log.
			ProcessBuilder builder = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "wikidadmin", "-d",
					"wikid");
			
			builder.directory(Files.postgresSub);
			builder.redirectError(Files.pgRestoreLog);
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.redirectInput(Files.postgresData);

			Migrator.printStatus(2, "Postgres", "Beginning postgres database restore...");

			p = builder.start();
			p.waitFor();

			int exitVal = p.exitValue();

			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid",
					"-c", "UPDATE pg_language SET lanpltrusted = false WHERE lanname LIKE 'c';" });
			p.waitFor();
			p = Runtime.getRuntime().exec(new String[] { "psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "wikid",
					"-c", "REVOKE postgres FROM wikidadmin;" });
			p.waitFor();

			if (exitVal == 0) {
				Migrator.printStatus(2, "Postgres", "Database restore process completed.  Exit value " + exitVal);
			} else {
				Migrator.printError(
						"Database restore returned an error exit value: " + exitVal + " Check "
								+ Files.fullUnpackLog.getAbsolutePath() + " for errors.",
						null);
				throw new MigrationException("Migration failed restoring postgres DB.");
			}

			addToConsolidatedLog("Postgres Unpack Log", Files.pgRestoreLog);

			return exitVal;
		} catch (Exception e) {
			throw new MigrationException("Unexpected error restoring postgres DB.  Check "
					+ Files.fullUnpackLog.getAbsolutePath() + " for details.", e);
		}
	}

	/**
	 * Performs verification tests on the input package file. Creates the staging
	 * directory.
	 * 
	 * @throws MigrationException
	 */
	private int testPackageFile(File packageFile) throws MigrationException {

		Migrator.printStatus(1, "Unpack", "Verifying environment ...");
		/*
		 * Staging directory check
		 */
		int exitVal = -1;

		if (!packageFile.exists()) {
			throw new MigrationException("The import package " + packageFile.getAbsolutePath() + " was not found.");
		}
		if (!packageFile.canRead()) {
			throw new MigrationException("The import package " + packageFile.getAbsolutePath() + " cannot be read.");
		}

		// listFiles returns null when stagingDir is not a directory. requireNonNull then throws
		// NullPointerException rather than MigrationException.
		if (Files.stagingDir.exists() && Objects.requireNonNull(Files.stagingDir.listFiles()).length > 0) {
			throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath()
					+ " exists and is not empty.  Cancelling.");
		}

		if (Files.stagingDir.exists() && !Files.stagingDir.canWrite()) {
			throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath()
					+ " exists but cannot be written.  Cancelling.");
		}

		if (!Files.stagingDir.exists()) {
			boolean result = Files.stagingDir.mkdir();
			if (!result) {
				throw new MigrationException("The staging directory " + Files.stagingDir.getAbsolutePath()
						+ " could not be created.  Cancelling.");
			}
		}

			Migrator.printStatus(1, "Unpack", "Unzipping migration archive ...");
			/*
			 * Extract database archive to staging area.
			 */
			try {
				Process p;
				ProcessBuilder builder = new ProcessBuilder("unzip", "-X", "-q", packageFile.getAbsolutePath(), "-d",
						Files.stagingDir.getAbsolutePath());
				builder.directory(Files.stagingDir.getParentFile());
				builder.redirectErrorStream(true);
				builder.redirectOutput(Files.unpackLog);

				p = builder.start();
				p.waitFor();
				exitVal = p.exitValue();

				if (exitVal == 0) {
					Migrator.printStatus(1, "Unpack", "Migration archive successfully unpacked.");
				} else {
					// The catch below turns this into a MigrationException without the exit code
					// or cause.
					throw new RuntimeException("Unpacking archive returned failure code " + exitVal);
				}
			} catch (Exception e) {
				throw new MigrationException("Unzipping the migration archive failed.  Check "
						+ Files.fullUnpackLog.getAbsolutePath() + " for errors.");
			}
		addToConsolidatedLog("Unpack Log", Files.unpackLog);
		return exitVal;
	}

	/**
	 * Adds an unpack step log to the unified log file.
	 * 
	 * @param label
	 * @param tempLog
	 * @throws MigrationException
	 */
	private void addToConsolidatedLog(String label, File tempLog) throws MigrationException {
		BufferedReader br = null;
		try {

			// Each merge adds one second, so a full unpack with a Derby backup spends at least
			// seven seconds here.
			Thread.sleep(1000);
			bw.write("- - - - - - - - - - - - - [" + label + "] - - - - - - - - - - - - -\n");

			// A missing tempLog raises FileNotFoundException, reported as a MigrationException.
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
				if (br != null)
					br.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

}
