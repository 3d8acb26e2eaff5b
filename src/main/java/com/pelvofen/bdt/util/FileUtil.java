/*
 * File helpers that read the first lines of a text file, guess a file's character encoding from
 * its opening bytes, skip a leading byte-order mark on a reader, and restrict a file to its owner.
 * The permission method uses POSIX permissions when the file system supports them, otherwise an
 * ACL, otherwise plain java.io.File flags.
 */
package com.pelvofen.bdt.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    public static List<String> readLines(String filepath, final int lineCount) throws Exception {

        // Returns null, not an empty list, when fewer than one line is requested.
        if (lineCount < 1) {
            return null;
        }

        File inputFile = new File(filepath);
        // FileReader decodes with the platform default charset.
        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            String line;
            List<String> lines = new ArrayList<>();
            int count = 0;
            while ((line = br.readLine()) != null) {
                lines.add(line);
                // The check comes after adding, so lineCount 2 returns the first two lines of a
                // longer file and all lines of a shorter one.
                if (lineCount == (count + 1)) {
                    break;
                }
                count++;
            }
            return lines;
        } catch (IOException ioe) {
            throw ioe;
        }

    }

    public static String detectEncoding(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            UniversalDetector detector = new UniversalDetector(null);
            int nread;
            // Only one read of up to 4096 bytes is examined, so the guess rests on the file's
            // opening bytes.
            nread = fis.read(buf);
            detector.handleData(buf, 0, nread);
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();
            detector.reset();

            if (encoding != null) {
                return encoding;
            } else {
                // When no charset is recognized, UTF-8 is assumed.
                return StandardCharsets.UTF_8.name();
            }
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    public static void skipBom(BufferedReader br) {
        // skip UTF BOM header
        try {
            // The one-character mark lets reset step back over the first character when it is not
            // a BOM, so ordinary text is not lost.
            br.mark(1);
            char[] possibleBOM = new char[1];
            int actualLen = br.read(possibleBOM);
            if (possibleBOM.length != actualLen) {
                // stream ended before a character could be read
                throw new IOException();
            }
            if (possibleBOM[0] != '\uFEFF') {
                br.reset();
            }
        } catch (Exception e) {
            // Failures, including an empty stream, are only logged, so the caller carries on
            // reading.
            logger.warn("error while skipping BOM from input stream");
        }
    }


    public static void setOwnerReadWriteOnlyPermissions(File file) throws IOException {
        //set posix file permission first
        if (file == null) {
            // A null file is ignored without error.
            return;
        }

        Path filePath = file.toPath();
        FileSystem fileSystem = filePath.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();


        if (supportedAttr.contains("posix")) {
            logger.debug("Set posix file permissions. File path {}", filePath);
            Files.setPosixFilePermissions(filePath, PosixFilePermissions.fromString("rw-------"));
        } else if (supportedAttr.contains("acl")) {
            logger.debug("Set acl permissions. File path {}", filePath);
            //create acl view on windows
            restrictAccess(filePath);
        } else {
            logger.debug("Set file permssions using java set read/write. File path {}", filePath);
            boolean rv = true;
            // Clears read, write and execute for everyone, then grants read and write back to the
            // owner only; the && chain stops at the first refused call, and failure is logged
            // rather than thrown.
            rv = rv && file.setReadable(false, false);
            rv = rv && file.setWritable(false, false);
            rv = rv && file.setExecutable(false, false);
            rv = rv && file.setReadable(true, true);
            rv = rv && file.setWritable(true, true);
            if (!rv) {
                logger.error("Failed to set owner only read/writer permissions on file {}", filePath);
            }
        }
    }
    
    
    private static void restrictAccess(Path path) throws IOException {
        UserPrincipal user = Files.getOwner(path);
    
        AclFileAttributeView aclAttr = Files.getFileAttributeView(path,
                AclFileAttributeView.class);
    
        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setPermissions(
                EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.READ_ACL,
                        AclEntryPermission.SYNCHRONIZE));
        builder.setPrincipal(user);
        builder.setType(AclEntryType.ALLOW);
        // The single-entry list replaces the whole ACL with one ALLOW entry for the file's owner,
        // so no other principal keeps an entry; the owner gets data, attribute and ACL-reading
        // rights, but not execute, delete or ACL-changing rights.
        aclAttr.setAcl(Collections.singletonList(builder.build()));
    }
}
