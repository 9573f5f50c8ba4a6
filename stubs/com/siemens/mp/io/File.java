/*
 * Stand-in for the phone maker's file API (com.siemens.mp.io.File), which no registry serves.
 * It has only the members the browser calls and does real file work in one host folder: the drive
 * "a:/" (any case) and names without a drive resolve in the folder named by the system property
 * file.root, or in the working directory when it is unset. Like the phone's firmware it is not
 * packed into the MIDlet jar but put on the emulator's classpath.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class File {
    private static int nextDescriptor = 0;
    private static final Map<Integer, RandomAccessFile> OPEN = new HashMap<Integer, RandomAccessFile>();

    private static java.io.File host(String name) {
        if (name.toUpperCase().startsWith("A:")) {
            name = name.substring(2);
        }
        String root = System.getProperty("file.root");
        return new java.io.File(root == null ? "." : root, name);
    }

    /** 0 or more when the name exists, less than 0 otherwise. */
    public static int exists(String name) {
        return host(name).exists() ? 0 : -1;
    }

    public static boolean isDirectory(String name) throws IOException {
        return host(name).isDirectory();
    }

    /** Entry names of a folder, folders without a trailing slash. */
    public static String[] list(String name) throws IOException {
        String[] names = host(name).list();
        if (names == null) {
            throw new IOException("Not a folder: " + name);
        }
        java.util.Arrays.sort(names);
        return names;
    }

    public static void delete(String name) throws IOException {
        if (!host(name).delete()) {
            throw new IOException("Cannot delete " + name);
        }
    }

    /** Opens or creates the file at its start; less than 0 when it cannot be opened. */
    public int open(String name) throws IOException {
        try {
            RandomAccessFile file = new RandomAccessFile(host(name), "rw");
            synchronized (OPEN) {
                OPEN.put(++nextDescriptor, file);
                return nextDescriptor;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private static RandomAccessFile file(int fd) throws IOException {
        RandomAccessFile file;
        synchronized (OPEN) {
            file = OPEN.get(fd);
        }
        if (file == null) {
            throw new IOException("Bad descriptor " + fd);
        }
        return file;
    }

    /** The count read, 0 or less at the end. */
    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        return file(fd).read(buf, off, len);
    }

    public void write(int fd, byte[] buf, int off, int len) throws IOException {
        file(fd).write(buf, off, len);
    }

    public int length(int fd) throws IOException {
        return (int) file(fd).length();
    }

    /** Closing a descriptor that is already closed does nothing. */
    public void close(int fd) throws IOException {
        RandomAccessFile file;
        synchronized (OPEN) {
            file = OPEN.remove(fd);
        }
        if (file != null) {
            file.close();
        }
    }
}
