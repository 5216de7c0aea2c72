/*
 * Runs every shared MigratorJobs test plus the attribute-form keystore tests in this module.
 */
package com.belnovia.util;

import java.nio.file.Path;

class MigratorTest extends MigratorJobs implements AttributeFormJobs {

    @Override
    public Path work() {
        return work;
    }
}
