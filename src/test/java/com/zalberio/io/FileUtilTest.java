/*
 * Checks that FileUtil.addExtension finds an existing file whose base name matches exactly and
 * whose extension matches in any case, and returns the file's name as it is spelled on disk.
 */
package com.zalberio.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    File dir;

    @Test
    void findsTheCompanionFileWhateverTheCaseOfItsExtension() throws IOException {
        new File(dir, "Roads.TAB").createNewFile();
        new File(dir, "Roads.Map").createNewFile();
        new File(dir, "roads.id").createNewFile();
        String base = new File(dir, "Roads").getPath();

        assertEquals(base + ".TAB", FileUtil.addExtension(base, ".tab"));
        // With false, a file that does not exist gives null; the two-argument form instead returns
        // the requested name, as the .ind case at the end shows.
        assertEquals(base + ".Map", FileUtil.addExtension(base, ".map", false));
        // only the extension's case is free: roads.id is not Roads' file
        assertNull(FileUtil.addExtension(base, ".id", false));
        assertNull(FileUtil.addExtension(base, ".ind", false));
        assertEquals(base + ".ind", FileUtil.addExtension(base, ".ind"));
    }
}
