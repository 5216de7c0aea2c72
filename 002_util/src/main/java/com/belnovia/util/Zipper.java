/*
 * Zips a folder tree into a single archive with java.util.zip. A recursive file walk adds each
 * regular file as an entry named by its path relative to the folder. zip returns the target file
 * on success, or prints the error and returns null.
 */
package com.belnovia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
    public static File zip(File folder, File desiredFile) {
        try {
            zipFolder(folder.toPath(), desiredFile.toPath());
            return desiredFile;
        } catch (Exception e) {
            System.out.println("Error creating archive: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static void zipFolder(final Path sourceFolderPath, Path zipPath) throws Exception {
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()));
        java.nio.file.Files.walkFileTree(sourceFolderPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Entry names are relative, so folder/a/b.txt becomes a/b.txt. Only files are
                // visited, so empty directories do not appear in the archive.
                zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(file).toString()));
                java.nio.file.Files.copy(file, zos);
                zos.closeEntry();
                return FileVisitResult.CONTINUE;
            }
        });
        // Closing the stream writes the archive's central directory, and the zip is complete only
        // after this call.
        zos.close();
    }
}
