/*
 * Starts Migrator and XmlWorker in child JVMs, runs shell and psql commands, builds server.xml
 * texts, and reads Derby rows and Certificate attributes back. A round trip goes layOutSource,
 * pack, becomeTarget, unpack, then assertRestored. Every helper that opens the Derby log database
 * shuts it down again in this JVM, because the child Migrator must copy or replace its files. All
 * state lives at fixed places on the real host, so callers share it and depend on these helpers to
 * reset it.
 */
package com.belnovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.dom4j.io.SAXReader;

/**
 * Fixture shared by the three parts' tests: runs a part's main class as a user does, in a child
 * JVM, and lays out on this host (prepared by stubs/setup-host) what a server holds.
 */
final class Host {

    /**
     * These are fixed absolute locations on the host. The tests write them directly, and
     * becomeTarget chowns them, so that step needs the rights to do so.
     */
    static final Path OPT = Path.of("/opt/WiKID");
    static final Path STAGING = OPT.resolve("migration");
    static final Path CONF = OPT.resolve("tomcat/conf");
    static final Path KEYSTORE = OPT.resolve("private/tomcatKeystore");
    static final Path ETC_CONF = Path.of("/etc/WiKID/wikid.conf");
    static final String DERBY_DIR = "/opt/WiKID/log/db/wikid";
    static final String DERBY_URL = "jdbc:derby:" + DERBY_DIR;
    /**
     * Written to log_entry with ids 0 and 1 in this order. derbyRows() must return exactly this
     * list after unpack.
     */
    static final String[] DERBY_ROWS = {"login alice", "logout alice"};
    /**
     * assertRestored expects each of these, wrapped in square brackets, somewhere in
     * migration.log.
     */
    static final String[] LOG_BANNERS = {"Unpack Log", "Postgres Unpack Log", "Derby Unpack Log", "Etc Unpack Log",
            "Cert Unpack Log", "Tomcat Unpack Log", "Unpack Log Phase 2"};

    /**
     * Holds the child's exit code and its standard output and error merged into one text.
     */
    record Run(int exit, String out) {
    }

    private Host() {
    }

    /** Runs mainClass in a child JVM on this module's classpath, in dir, with this JVM's environment. */
    static Run java(Path dir, String mainClass, String... args) throws Exception {
        // Uses the same java binary and classpath as the test JVM, so the child sees the module's
        // main classes and the test dependencies.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        // Merging stderr into stdout and reading it all before waitFor keeps the child from
        // blocking on a full pipe. It also puts error messages into Run.out.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    static Run migrator(Path dir, String... args) throws Exception {
        return java(dir, "com.belnovia.util.Migrator", args);
    }

    /** Runs the XmlWorker driver from sourceXml (written to dir/source.xml) into dir/target.xml, a targetXml(). */
    static Run xmlWorker(Path dir, String sourceXml) throws Exception {
        Path source = dir.resolve("source.xml"), target = dir.resolve("target.xml");
        Files.writeString(source, sourceXml);
        // The target is rewritten on every call, so each of several calls in one test starts again
        // from targetXml().
        Files.writeString(target, targetXml());
        return java(dir, "com.belnovia.util.XmlWorker", source.toString(), target.toString());
    }

    /** Runs a command that must succeed and returns its standard output, trimmed. */
    static String sh(String... command) throws Exception {
        // Only stdout is captured, because stderr goes to the test's console. A non-zero exit
        // fails the test with the command line as the message.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), String.join(" ", command));
        return out;
    }

    static String psql(String sql) throws Exception {
        // -q, -t and -A print bare, unaligned rows with columns joined by '|'. That format is why
        // assertRestored compares against "f|f".
        return sh("psql", "-h", "127.0.0.1", "-U", "wikidadmin", "-d", "wikid", "-qtAc", sql);
    }

    /** Runs SQL in the postgres database as the superuser postgres. */
    static String psqlAdmin(String sql) throws Exception {
        return sh("psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "postgres", "-qtAc", sql);
    }

    static String pgRows() throws Exception {
        // Folds the table into one comma-joined string ordered by id, for example the three md5
        // notes that layOutSource creates, so two states compare as plain strings.
        return psql("SELECT string_agg(note, ',' ORDER BY id) FROM migrated");
    }

    static Connection derby(boolean create) throws SQLException {
        Properties p = new Properties();
        // With create=true, layOutSource can make the database after its folder was removed. With
        // false, derbyRows fails on a missing database rather than creating an empty one.
        p.setProperty("create", Boolean.toString(create));
        return new EmbeddedDriver().connect(DERBY_URL, p);
    }

    /** Shuts the log database down in this JVM, so that another process may copy or replace it. */
    static void closeDerby() {
        try {
            new EmbeddedDriver().connect(DERBY_URL + ";shutdown=true", new Properties());
        } catch (SQLException expected) {
            // Derby reports every shutdown, and a database that is not booted, as an SQLException.
        }
    }

    static List<String> derbyRows() throws SQLException {
        List<String> rows = new ArrayList<>();
        // The connection and result set close before the finally block shuts Derby down.
        try (Connection c = derby(false); ResultSet r = c.createStatement().executeQuery("SELECT entry FROM log_entry ORDER BY id")) {
            while (r.next())
                rows.add(r.getString(1));
        } finally {
            closeDerby();
        }
        return rows;
    }

    static String serverXml(String connector443, String wcrPass, String wcrAlias, String wcrType) {
        // The 443 connector is inserted as given. The 8343 connector always has the SSLHostConfig
        // form with a fixed keystore file, and only its password, alias and type vary.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <Server port="8005" shutdown="SHUTDOWN">
                  <Service name="Catalina">
                    <Connector port="80" protocol="HTTP/1.1" redirectPort="443"/>
                    %s
                    <Connector port="8343" SSLEnabled="true">
                      <SSLHostConfig>
                        <Certificate certificateKeystoreFile="/opt/WiKID/private/wcrKeystore" certificateKeystorePassword="%s"
                            certificateKeyAlias="%s" certificateKeystoreType="%s"/>
                      </SSLHostConfig>
                    </Connector>
                  </Service>
                </Server>
                """.formatted(connector443, wcrPass, wcrAlias, wcrType);
    }

    /**
     * Builds the SSLHostConfig form, which has no certificateKeystoreType, so cert() gives an
     * empty string for it.
     */
    static String sslHostConfig443(String file, String pass) {
        return "<Connector port=\"443\" SSLEnabled=\"true\"><SSLHostConfig><Certificate certificateKeystoreFile=\"%s\" certificateKeystorePassword=\"%s\"/></SSLHostConfig></Connector>"
                .formatted(file, pass);
    }

    static String attributes443(String file, String pass, String type) {
        // Builds the older form, with keystore settings as Connector attributes and no Certificate
        // element. XmlWorker must turn these into Certificate attributes in the target.
        return "<Connector port=\"443\" SSLEnabled=\"true\" keystoreFile=\"%s\" keystorePass=\"%s\" keystoreType=\"%s\"/>"
                .formatted(file, pass, type);
    }

    static String sourceXml(String connector443) {
        // The source's 8343 values (srcWcrPass, wcr, PKCS12) all differ from the target's
        // (targetWcrPass, old, JKS), so each check can tell a copied value from a kept one.
        return serverXml(connector443, "srcWcrPass", "wcr", "PKCS12");
    }

    static String targetXml() {
        return serverXml(sslHostConfig443("/opt/WiKID/private/targetKeystore", "targetPass"), "targetWcrPass", "old", "JKS");
    }

    /** The value of a Certificate attribute of the connector on port in a server.xml. */
    static String cert(Path xml, String port, String attribute) throws Exception {
        // dom4j's valueOf returns an empty string when the XPath matches nothing, which the tests
        // use to check that an attribute or connector is absent.
        return new SAXReader().read(xml.toFile())
                .valueOf("/Server/Service/Connector[@port='" + port + "']/SSLHostConfig/Certificate/@" + attribute);
    }

    /** Lays out a source server whose server.xml has the given 443 connector. */
    static void layOutSource(String connector443) throws Exception {
        // Clearing both folders first lets derby(true) create a fresh database, and keeps pack
        // from refusing a staging folder left by an earlier run.
        sh("rm", "-rf", STAGING.toString(), DERBY_DIR);
        // generate_series(1, 3) gives ids 1 to 3 with md5 notes, so every layout starts from the
        // same three rows.
        psql("DROP TABLE IF EXISTS migrated; CREATE TABLE migrated AS SELECT g AS id, md5(g::text) AS note FROM generate_series(1, 3) g");
        try (Connection c = derby(true)) {
            c.createStatement().execute("CREATE TABLE log_entry (id INT, entry VARCHAR(40))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO log_entry VALUES (?, ?)");
            for (int i = 0; i < DERBY_ROWS.length; i++) {
                insert.setInt(1, i);
                insert.setString(2, DERBY_ROWS[i]);
                insert.execute();
            }
        } finally {
            closeDerby();
        }
        // assertRestored later expects OPT and KEYSTORE to be owned by wikid, the user named here.
        Files.writeString(Path.of("/etc/WiKID/security"), "WIKID_USER=\"wikid\"\n");
        Files.writeString(ETC_CONF, "source settings\n");
        Files.writeString(KEYSTORE, "source keystore\n");
        Files.writeString(CONF.resolve("server.xml"), sourceXml(connector443));
    }

    /** Turns the packed server into a fresh target: its data gone or changed, all owned by root. */
    static void becomeTarget() throws Exception {
        // Plain DROP, without IF EXISTS, so pgRows() after unpack can match only if unpack
        // recreated the table.
        psql("DROP TABLE migrated");
        sh("rm", "-rf", DERBY_DIR, KEYSTORE.toString());
        Files.writeString(ETC_CONF, "target settings\n");
        Files.writeString(CONF.resolve("server.xml"), targetXml());
        // Handing everything to root lets assertRestored check that unpack returns ownership to
        // wikid.
        sh("chown", "-R", "root:root", OPT.toString(), "/etc/WiKID");
    }

    /** Checks that unpack succeeded and put back all that layOutSource(SSLHostConfig form) packed. */
    static void assertRestored(Run unpack, String sourceRows) throws Exception {
        assertEquals(0, unpack.exit(), unpack.out());
        assertEquals(sourceRows, pgRows());
        // Checks that after the dump loads, the C language is still untrusted and wikidadmin has
        // not become a member of postgres.
        assertEquals("f|f", psql("SELECT lanpltrusted, pg_has_role('wikidadmin', 'postgres', 'MEMBER') FROM pg_language WHERE lanname = 'c'"));
        assertEquals(List.of(DERBY_ROWS), derbyRows());
        assertEquals("source settings\n", Files.readString(ETC_CONF));
        assertEquals("source keystore\n", Files.readString(KEYSTORE));
        Path xml = CONF.resolve("server.xml");
        assertEquals("/opt/WiKID/private/tomcatKeystore", cert(xml, "443", "certificateKeystoreFile"));
        // srcPass comes from MigratorJobs.SOURCE_443, so this check fits only a source laid out
        // with that connector.
        assertEquals("srcPass", cert(xml, "443", "certificateKeystorePassword"));
        assertEquals("srcWcrPass", cert(xml, "8343", "certificateKeystorePassword"));
        assertEquals("wcr", cert(xml, "8343", "certificateKeyAlias"));
        assertEquals("PKCS12", cert(xml, "8343", "certificateKeystoreType"));
        assertEquals("wikid", Files.getOwner(OPT).getName());
        assertEquals("wikid", Files.getOwner(KEYSTORE).getName());
        String log = Files.readString(OPT.resolve("log/migration.log"));
        for (String banner : LOG_BANNERS)
            assertTrue(log.contains("[" + banner + "]"), banner);
        // Unpack must also remove its staging folder when it finishes.
        assertFalse(Files.exists(STAGING));
    }
}
