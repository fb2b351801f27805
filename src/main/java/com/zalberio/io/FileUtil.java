package com.zalberio.io;

import java.io.File;

/**
 * Finds the companion files of a table (.tab, .dat, .map, .id, .ind, ...) next to a base path.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * Same as addExtension(basePath, extension, true).
     */
    public static String addExtension(String basePath, String extension)
    {
        return addExtension(basePath, extension, true);
    }

    /**
     * Returns the path of the existing file named basePath plus the extension, whatever the case
     * of the extension on disk: for "dir/roads" and ".tab" it may be "dir/roads.TAB". When there
     * is no such file, returns basePath plus the extension as given if orDefault is true, and
     * null otherwise.
     */
    public static String addExtension(String basePath, String extension, boolean orDefault)
    {
        String path = basePath + extension;
        if (new File(path).exists())
            return path;
        File base = new File(basePath);
        String baseName = base.getName();
        File dir = base.getAbsoluteFile().getParentFile();
        String[] names = (dir == null) ? null : dir.list();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (name.length() == baseName.length() + extension.length()
                    && name.startsWith(baseName)
                    && name.substring(baseName.length()).equalsIgnoreCase(extension))
                    return basePath + name.substring(baseName.length());
            }
        }
        return orDefault ? path : null;
    }
}
