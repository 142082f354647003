/*
 * Sets the read-only attribute on a temporary file through DfVDMPlatformUtilsJNI and checks it two
 * ways: by reading the attributes back and by the file's POSIX permissions. It then copies the
 * read-only file.
 */
package com.seldevia.fc.ni.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DfVDMPlatformUtilsJNITest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void setsReadOnlyAndCopiesFiles() throws Exception
    {
        DfVDMPlatformUtilsJNI utils = new DfVDMPlatformUtilsJNI();
        File file = m_folder.newFile("a.txt");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });

        utils.setFileAttributes(file.getPath(), 1);
        // Attribute bit 1 must read back as set and must remove the owner's write permission;
        // getPosixFilePermissions needs a POSIX file system.
        assertEquals(1, utils.getFileAttributes(file.getPath()) & 1);
        assertFalse(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE));

        File copy = new File(m_folder.getRoot(), "b.txt");
        // The copy must hold the same bytes even though its source is read-only.
        utils.copyFile(file.getPath(), copy.getPath());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
    }
}
