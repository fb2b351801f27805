package com.zalberio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File name and resource helpers.
 */
public final class FileUtilities
{
    private FileUtilities()
    {
    }

    /**
     * Opens the named file, or when there is no such file, the resource of that name on the
     * class path (such as the shipped micsys.txt). Returns null if neither exists.
     */
    public static InputStream getFileAsStream(String name) throws IOException
    {
        File file = new File(name);
        if (file.isFile())
            return new FileInputStream(file);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = (loader == null) ? null : loader.getResourceAsStream(name);
        return (in != null) ? in : FileUtilities.class.getClassLoader().getResourceAsStream(name);
    }

    /**
     * The file name of a path without its directories and its extension: "C:\maps\world.tab"
     * and "/maps/world.tab" both give "world".
     */
    public static String getBaseFilenameFromPath(String path)
    {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }
}
