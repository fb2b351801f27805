package com.zalberio.tab.io;

import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One file of a table, memory-mapped on first use: read only when the table is opened
 * READ_ONLY, read-write otherwise. The buffer is one object for the life of the file; growing the
 * file keeps it, so references taken earlier stay valid.
 */
public abstract class FileAccess {

    /**
     * The number of blocks a .MAP or .IND file grows by at a time.
     */
    public static final int EXPAND_SIZE = 8;

    private File file = null;
    private int mode = MapInfoTable.READ_ONLY;
    private MapInfoTable table = null;
    private RandomAccessFile access = null;
    private MIByteBuffer buffer = null;

    /**
     * For files that are read and written as text; set the file with setFile.
     */
    protected FileAccess() {
    }

    /**
     * @param file an existing file
     * @param mode the table's access mode
     * @param table the table the file belongs to
     */
    protected FileAccess(File file, int mode, MapInfoTable table) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
        this.mode = mode;
        this.table = table;
    }

    /**
     * The same file, in the source's mode, for another table.
     */
    protected FileAccess(FileAccess source, MapInfoTable table) throws IOException {
        this(source.file, source.mode, table);
    }

    protected MIByteBuffer getBuffer() throws IOException {
        if (buffer == null) {
            boolean readOnly = (mode == MapInfoTable.READ_ONLY);
            access = new RandomAccessFile(file, readOnly ? "r" : "rw");
            buffer = new MIByteBuffer(file.getPath(), access.getChannel(),
                readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE);
        }
        return buffer;
    }

    /**
     * Appends bytes of the given value to the file; the buffer's limit becomes the new size.
     */
    protected void expandFile(int bytes, byte fill) throws IOException {
        getBuffer().expand(bytes, fill);
    }

    protected int getFileSize() {
        return (int) file.length();
    }

    /**
     * Puts the remaining bytes of data at the buffer's current position.
     */
    protected void writeBuffer(ByteBuffer data) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        getBuffer().put(bytes);
    }

    protected TableDescriptor getMetaData() throws IOException {
        try {
            return table.getMetaData();
        }
        catch (TABException e) {
            throw new IOException(e);
        }
    }

    public void flush() throws IOException {
        if (buffer != null) {
            buffer.force();
        }
    }

    /**
     * Writes changes out and closes the file.
     */
    public void dispose() throws IOException {
        if (buffer != null) {
            flush();
            buffer.dispose();
            buffer = null;
        }
        if (access != null) {
            access.close();
            access = null;
        }
    }

    public void copyTo(File target) throws IOException {
        flush();
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public File getFile() {
        return file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getPath();
    }
}
