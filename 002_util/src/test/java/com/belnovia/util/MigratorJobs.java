/*
 * Tests lay out a source server, pack it, turn the host into a target and unpack, or drive a
 * single failure path. They then check exit codes, printed messages and restored state through
 * Host. All tests share the host's Postgres, Derby folder and /opt/WiKID tree, so they must not
 * run in parallel. Each one relies on layOutSource and the @AfterEach cleanup to reset state, not
 * on test order. JUnit gives every test a new work folder, where pack writes migrate.zip and
 * unpack reads it.
 */
package com.belnovia.util;

import static com.belnovia.util.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs every part has, run through the part's own Migrator and XmlWorker; each module's
 * MigratorTest extends this. A run works in a fresh folder, which holds migrate.zip.
 */
abstract class MigratorJobs {

    /**
     * This is the SSLHostConfig 443 connector that assertRestored expects back: the keystore at
     * KEYSTORE with password srcPass.
     */
    static final String SOURCE_443 = sslHostConfig443("/opt/WiKID/private/tomcatKeystore", "srcPass");

    @TempDir
    Path work;

    @AfterEach
    void removeStaging() throws Exception {
        // Runs after every test, passed or failed, so a half-built staging folder cannot make the
        // next pack refuse to start.
        sh("rm", "-rf", STAGING.toString());
    }

    @Test
    void anythingButPackOrUnpackPrintsUsage() throws Exception {
        // Both an empty argument list and an unknown word must exit with 1 and print the usage
        // line.
        for (String[] args : new String[][] {{}, {"list"}}) {
            Run run = migrator(work, args);
            assertEquals(1, run.exit(), run.out());
            assertTrue(run.out().contains("Usage: migrator <pack | unpack>"), run.out());
        }
    }

    @Test
    void xmlWorkerCopiesKeystoreSettings() throws Exception {
        Run run = xmlWorker(work, sourceXml(SOURCE_443));
        Path target = work.resolve("target.xml");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("httpsCertPass=srcPass"), run.out());
        // The 8343 password is echoed as XML attribute text, while the 443 password is printed as
        // httpsCertPass.
        assertTrue(run.out().contains("certificateKeystorePassword=\"srcWcrPass\""), run.out());
        assertEquals("/opt/WiKID/private/tomcatKeystore", cert(target, "443", "certificateKeystoreFile"));
        assertEquals("srcPass", cert(target, "443", "certificateKeystorePassword"));
        assertEquals("/opt/WiKID/private/wcrKeystore", cert(target, "8343", "certificateKeystoreFile"));
        assertEquals("srcWcrPass", cert(target, "8343", "certificateKeystorePassword"));
        assertEquals("wcr", cert(target, "8343", "certificateKeyAlias"));
        assertEquals("PKCS12", cert(target, "8343", "certificateKeystoreType"));
    }

    @Test
    void xmlWorkerKeepsWhatTheSourceLeavesOut() throws Exception {
        String source = sourceXml(SOURCE_443);
        // Strips alias and type from the source's 8343 Certificate. The empty results show that
        // the target ends up without them rather than keeping old and JKS.
        Run run = xmlWorker(work, source.replace("certificateKeyAlias=\"wcr\" certificateKeystoreType=\"PKCS12\"", ""));
        Path target = work.resolve("target.xml");
        assertEquals(0, run.exit(), run.out());
        assertEquals("srcWcrPass", cert(target, "8343", "certificateKeystorePassword"));
        assertEquals("", cert(target, "8343", "certificateKeyAlias"));
        assertEquals("", cert(target, "8343", "certificateKeystoreType"));

        // The second run has no 8343 connector in the source. The target's 8343 values stay as
        // targetXml() set them, while the 443 password is still copied.
        run = xmlWorker(work, source.replaceAll("(?s)<Connector port=\"8343\".*?</Connector>", ""));
        assertEquals(0, run.exit(), run.out());
        assertEquals("srcPass", cert(target, "443", "certificateKeystorePassword"));
        assertEquals("targetWcrPass", cert(target, "8343", "certificateKeystorePassword"));
        assertEquals("old", cert(target, "8343", "certificateKeyAlias"));
        assertEquals("JKS", cert(target, "8343", "certificateKeystoreType"));
    }

    @Test
    void packThenUnpackRestoresServer() throws Exception {
        layOutSource(SOURCE_443);
        String rows = pgRows();
        Run pack = migrator(work, "pack");
        assertEquals(0, pack.exit(), pack.out());
        // With no Derby network server running, pack reports an offline backup.
        assertTrue(pack.out().contains("Performing offline backup"), pack.out());
        assertFalse(Files.exists(STAGING));
        becomeTarget();
        assertRestored(migrator(work, "unpack"), rows);
    }

    @Test
    void onlineDerbyBackupIsRestored() throws Exception {
        layOutSource(SOURCE_443);
        String rows = pgRows();
        // With a network server running on localhost port 1527, pack reports an online backup
        // instead.
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
        server.start(null);
        Run pack;
        try {
            // Pings up to 51 times, 100 ms apart (about five seconds), until the server answers,
            // then rethrows the last failure.
            for (int tries = 0; ; tries++) {
                try {
                    server.ping();
                    break;
                } catch (Exception notYet) {
                    if (tries == 50)
                        throw notYet;
                    Thread.sleep(100);
                }
            }
            // Upper-case PACK here and Unpack below show that the command word is matched without
            // regard to case.
            pack = migrator(work, "PACK");
        } finally {
            // Stopping the server and calling closeDerby release the database in this JVM before
            // becomeTarget deletes its folder.
            server.shutdown();
            closeDerby();
        }
        assertEquals(0, pack.exit(), pack.out());
        assertTrue(pack.out().contains("Performing online backup"), pack.out());
        becomeTarget();
        Run unpack = migrator(work, "Unpack");
        assertTrue(unpack.out().contains("Restoring Derby log DB from online backup"), unpack.out());
        assertRestored(unpack, rows);
    }

    @Test
    void unpackFillsAnEmptyStagingFolder() throws Exception {
        layOutSource(SOURCE_443);
        String rows = pgRows();
        assertEquals(0, migrator(work, "pack").exit());
        becomeTarget();
        // Unpack must accept a staging folder that exists but is empty.
        Files.createDirectory(STAGING);
        assertRestored(migrator(work, "unpack"), rows);
    }

    @Test
    void packStartsPostgresWhenItIsDown() throws Exception {
        layOutSource(SOURCE_443);
        // Postgres is started again in finally, even if pack throws, so later tests find it
        // running.
        sh("service", "postgresql", "stop");
        Run pack;
        try {
            pack = migrator(work, "pack");
        } finally {
            sh("service", "postgresql", "start");
        }
        assertEquals(0, pack.exit(), pack.out());
        assertTrue(pack.out().contains("Postgres server is not running"), pack.out());
        // unzip -p prints the postgres/postgres.data entry, which must hold the table that pack
        // dumped.
        String dump = sh("unzip", "-p", work.resolve("migrate.zip").toString(), "postgres/postgres.data");
        assertTrue(dump.contains("CREATE TABLE public.migrated"), dump);
    }

    @Test
    void unpackLoadsADumpOfThousandsOfStatements() throws Exception {
        layOutSource(SOURCE_443);
        // psql prints a line for each statement it loads: more than a pipe holds.
        psql("CREATE SCHEMA bulk; DO $$ BEGIN FOR i IN 1..2500 LOOP EXECUTE format('CREATE TABLE bulk.t%s ()', i); END LOOP; END $$");
        try {
            String rows = pgRows();
            assertEquals(0, migrator(work, "pack").exit());
            becomeTarget();
            // The timeout catches a hang while the 2500-table dump loads.
            // assertTimeoutPreemptively runs the call on another thread and abandons it after
            // three minutes.
            assertRestored(assertTimeoutPreemptively(Duration.ofMinutes(3), () -> migrator(work, "unpack")), rows);
            assertEquals("2500", psql("SELECT count(*) FROM pg_tables WHERE schemaname = 'bulk'"));
        } finally {
            psql("DROP SCHEMA IF EXISTS bulk CASCADE");
        }
    }

    @Test
    void packFailsWhenADatabaseDumpFails() throws Exception {
        layOutSource(SOURCE_443);
        // Renaming the database makes the Postgres dump fail. The finally block renames it back so
        // later tests find wikid.
        psqlAdmin("ALTER DATABASE wikid RENAME TO wikid_away");
        Run pack;
        try {
            pack = migrator(work, "pack");
        } finally {
            psqlAdmin("ALTER DATABASE wikid_away RENAME TO wikid");
        }
        // A failed pack exits with 255, unlike the usage error's 1, and leaves no migrate.zip
        // behind.
        assertEquals(255, pack.exit(), pack.out());
        assertTrue(pack.out().contains("[ ERROR ] - Database dump failed."), pack.out());
        assertFalse(Files.exists(work.resolve("migrate.zip")));

        // With the Derby folder gone, pack fails on the offline Derby dump instead.
        sh("rm", "-rf", STAGING.toString(), DERBY_DIR);
        pack = migrator(work, "pack");
        assertEquals(255, pack.exit(), pack.out());
        assertTrue(pack.out().contains("Offline derby database dump failed."), pack.out());
        assertFalse(Files.exists(work.resolve("migrate.zip")));
    }

    @Test
    void packRefusesStagingFolderThatIsNotEmpty() throws Exception {
        Files.createDirectory(STAGING);
        Files.writeString(STAGING.resolve("leftover"), "from a failed run");
        Run pack = migrator(work, "pack");
        assertEquals(255, pack.exit(), pack.out());
        assertTrue(pack.out().contains("[ ERROR ] - Migration staging directory exists and is not empty."), pack.out());
        // The leftover file is still there, so pack left the existing staging folder untouched.
        assertTrue(Files.exists(STAGING.resolve("leftover")));
        assertFalse(Files.exists(work.resolve("migrate.zip")));
    }

    @Test
    void unpackWithoutArchiveFails() throws Exception {
        Run unpack = migrator(work, "unpack");
        assertEquals(255, unpack.exit(), unpack.out());
        // The message names migrate.zip by its full path in the working folder.
        assertTrue(unpack.out().contains("[ ERROR ] - The import package " + work.resolve("migrate.zip") + " was not found."),
                unpack.out());
    }
}
