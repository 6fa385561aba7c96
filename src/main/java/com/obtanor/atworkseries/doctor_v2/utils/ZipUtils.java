package com.obtanor.atworkseries.doctor_v2.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Provides methods for zipping and unzipping files and folders.
 */
public class ZipUtils {
    /**
     * File path will be added under filePath_to_a_zip_file folder in zip folder
     *
     * @param folderName String path name in zip
     * @param filePath   String path to file to add
     * @param zipDst     ZipOutputStream to destination zipfile
     * @throws IOException if read/write fails
     */
    private static void addToZip(String folderName, String filePath, ZipOutputStream zipDst) throws IOException {
        File inputFile = new File(filePath);

        if (!inputFile.isDirectory()) {
            byte[] buf = new byte[1024];
            int len;
            FileInputStream src = new FileInputStream(filePath);

            try {
                // Each entry is named folderName + "/" + file name. putNextEntry also closes the
                // previous entry.
                zipDst.putNextEntry(new ZipEntry(folderName + "/" + inputFile.getName()));
                while ((len = src.read(buf)) > 0) {
                    zipDst.write(buf, 0, len);
                }
            } finally {
                src.close();
            }
        } else {
            addFolderToZip(folderName, filePath, zipDst);
        }
    }

    /**
     * Files under folderPath folder on file system will be added
     * in sub folder folderName in zip
     *
     * @param folderName String path name in zip file, for instance /thisFolderName/ filePath
     * @param folderPath String path name of src folder on file system
     * @param zipDst     ZipOutputStream
     * @throws IOException if read/write fails
     */
    private static void addFolderToZip(String folderName, String folderPath, ZipOutputStream zipDst) throws IOException {
        File inputFolder = new File(folderPath);
        // list() returns null for a path that is not a readable directory. Empty folders add no
        // entries.
        for (String fileName : inputFolder.list()) {
            // The source folder's own name becomes the top-level folder in the zip. For example,
            // zipping "a/b" gives entries "b/x" and "b/sub/y".
            if (folderName.equals("")) {
                addToZip(inputFolder.getName(), folderPath + "/" + fileName, zipDst);
            } else {
                addToZip(folderName + "/" + inputFolder.getName(), folderPath + "/" + fileName, zipDst);
            }
        }
    }

    private static void writeStreamToFile(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);

        try {
            copyStream(input, output);
        } finally {
            output.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        while (true) {
            int count = in.read(buffer);
            // Only -1 ends the copy. A read of 0 bytes just loops again.
            if (count < 0) {
                break;
            }
            out.write(buffer, 0, count);
        }
    }

    public static void unzip(File zipFile, File destDir) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {
            String destPath = destDir.getCanonicalPath();

            Enumeration<?> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                File zipEntryFile = new File(destDir, entry.getName());

                // Reject entries that would be written outside the destination folder.
                String entryPath = zipEntryFile.getCanonicalPath();
                // The separator is appended so a sibling such as "/dest2" is not taken as being inside
                // "/dest". Canonical paths resolve "../" segments and links before the check.
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry outside of target folder: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    zipEntryFile.mkdirs();
                    continue;
                }

                InputStream input;

                // Make sure the parent is created.
                zipEntryFile.getParentFile().mkdirs();

                input = zf.getInputStream(entry);
                try {
                    writeStreamToFile(input, zipEntryFile);
                } finally {
                    input.close();
                }
            }
        } finally {
            zf.close();
        }
    }

    public static void zip(String srcFolder, String dstFile) throws IOException {
        FileOutputStream dst = new FileOutputStream(dstFile);
        ZipOutputStream zipDst = new ZipOutputStream(dst);
        try {
            addFolderToZip("", srcFolder, zipDst);
            // close() writes the zip's central directory. Without it the archive cannot be read.
            zipDst.flush();
        } finally {
            zipDst.close();
        }
    }
}
