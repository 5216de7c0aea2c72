/*
 * Runs only the shared MigratorJobs tests, without the attribute-form keystore tests.
 */
package com.belnovia.util;

class MigratorTest extends MigratorJobs {
}
