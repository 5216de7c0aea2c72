/*
 * Fixed filesystem locations used when packing and unpacking a server's configuration. A staging
 * directory holds one subdirectory per source. Each source has a live location and an archive or
 * dump inside its staging subdirectory, along with a per-step restore log. Packer fills the
 * staging tree, zips it into packageFile and deletes it. Migrator hands packageFile to Unpacker
 * when unpacking.
 */
package com.belnovia.util;

import java.io.File;

/**
 * Repository of static files used in the migration utility.
 */
public class Files {

    static final File stagingDir = new File("/opt/WiKID/migration");
    static final File postgresSub = new File(stagingDir, "postgres");
    static final File derbySub = new File(stagingDir, "derby");
    static final File etcWikidSub = new File(stagingDir, "etc_wikid");
    static final File privateSub = new File(stagingDir, "private");
    static final File tomcatSub = new File(stagingDir, "tomcat");
    /**
     * Relative path, so it resolves against the working directory of the process. Pack writes
     * migrate.zip where the migrator is run, and unpack looks for it in the same place.
     */
    static final File packageFile = new File("migrate.zip");

    //BEGIN CONFIG FILE INFORMATION
    static final File tomcatDir = new File("/opt/WiKID/tomcat/conf");
    /**
     * Backup archives are placed under staging subdirectories so that zipping stagingDir carries
     * them into packageFile.
     */
    static final File tomcatBackupZip = new File(tomcatSub, "tomcat.zip");

    static final File privateDir = new File("/opt/WiKID/private");
    static final File privateBackupZip = new File(privateSub, "private.zip");

    static final File etcWikidDir = new File("/etc/WiKID");
    static final File etcBackupZip = new File(etcWikidSub, "etcWikid.zip");

    static final File derbyDbDirectory = new File("/opt/WiKID/log/db");
    static final File derbyBackupFile = new File(derbySub, "derby.tgz");

    static final File postgresData = new File(postgresSub, "postgres.data");

    // END CONFIG FILE INFORMATION

    //LOG FILES

    static final File unpackLog = new File(stagingDir, "unpack.log");
    static final File pgRestoreLog = new File(postgresSub, "postgres_unpack.log");
    static final File derbyRestoreLog = new File(derbySub, "derby_unpack.log");
    static final File etcRestoreLog = new File(etcWikidSub, "etc_unpack.log");
    static final File certRestoreLog = new File(privateSub, "cert_unpack.log");
    static final File tomcatRestoreLog = new File(tomcatSub, "tomcat_unpack.log");

    //PERMANENT LOCATION FOR LOGS
    static final File fullUnpackLog = new File("/opt/WiKID/log/migration.log");
}
