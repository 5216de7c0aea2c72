/*
 * Supplies JUnit tests as default methods that a MigratorTest mixes in and feeds with a working
 * folder through work(). Each test drives the module's XmlWorker or Migrator in a child JVM
 * through Host, then reads the resulting server.xml with cert().
 */
package com.belnovia.util;

import static com.belnovia.util.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The keystore jobs of the parts whose XmlWorker also reads a 443 connector in the attribute form
 * (001_util, 002_util): its keystoreType lands as certificateKeystoreType, and unpack copies a
 * keystore kept outside the default place back to its path.
 */
interface AttributeFormJobs {

    Path work();

    @Test
    default void xmlWorkerReadsAttributeForm() throws Exception {
        assertEquals(0, xmlWorker(work(), sourceXml(attributes443("/etc/ssl/custom.jks", "customPass", "JKS"))).exit());
        Path target = work().resolve("target.xml");
        assertEquals("/etc/ssl/custom.jks", cert(target, "443", "certificateKeystoreFile"));
        assertEquals("customPass", cert(target, "443", "certificateKeystorePassword"));
        assertEquals("JKS", cert(target, "443", "certificateKeystoreType"));

        // keystoreType may be left out; the target then keeps its own.
        assertEquals(0, xmlWorker(work(), sourceXml(attributes443("/etc/ssl/custom.jks", "customPass", "JKS").replace(" keystoreType=\"JKS\"", ""))).exit());
        assertEquals("customPass", cert(target, "443", "certificateKeystorePassword"));
        // The 443 Certificate in targetXml() has no certificateKeystoreType, so keeping the
        // target's own value means cert() finds nothing and returns an empty string.
        assertEquals("", cert(target, "443", "certificateKeystoreType"));
    }

    @Test
    default void unpackCopiesCustomKeystoreBack() throws Exception {
        // The keystore sits in the Tomcat conf folder rather than at KEYSTORE, so only the path
        // written in server.xml tells unpack where to put it back.
        Path custom = CONF.resolve("custom.jks");
        layOutSource(attributes443(custom.toString(), "customPass", "JKS"));
        Files.writeString(custom, "custom keystore\n");
        assertEquals(0, migrator(work(), "pack").exit());
        becomeTarget();
        // Deleting the file after becomeTarget leaves migrate.zip as the only copy, so the read
        // below passes only if unpack restored it.
        Files.delete(custom);
        Run unpack = migrator(work(), "unpack");
        assertEquals(0, unpack.exit(), unpack.out());
        assertEquals("custom keystore\n", Files.readString(custom));
        Path xml = CONF.resolve("server.xml");
        assertEquals(custom.toString(), cert(xml, "443", "certificateKeystoreFile"));
        assertEquals("JKS", cert(xml, "443", "certificateKeystoreType"));
    }
}
