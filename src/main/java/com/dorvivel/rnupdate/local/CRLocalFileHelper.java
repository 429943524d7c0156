/*
 * File helpers for hot-update packages, whose directories live under the app's files dir and which
 * are zips handled as Okio ByteStrings. CRLocalManager uses getDir and delete to reset the staging
 * dir, and write to store a downloaded zip. It uses the zip overload of read and assetsMd5 to
 * check the zip's contents against the server's hashes, and unzip to lay the files out beside it.
 */
package com.dorvivel.rnupdate.local;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * 本地文件：目录在 App 的 files 目录下；包是含 index.bundle 与资源的 zip
 */
public class CRLocalFileHelper {
    public static final String BUNDLE = "index.bundle";

    public static String getFilePath(Context context, String dirName, String fileName) {
        return new File(getDir(context, dirName), fileName).getAbsolutePath();
    }

    static File getDir(Context context, String dirName) {
        return new File(context.getFilesDir(), dirName);
    }

    /**
     * Deletes depth-first. listFiles gives null for a plain file or a missing path, which ends the
     * recursion, and a directory is emptied before its own delete runs.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Reads the whole file into memory.
     */
    public static ByteString read(File file) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteString();
        }
    }

    /**
     * The entry must exist, because getEntry yields null for a missing name; callers check for
     * index.bundle before reading it.
     */
    public static ByteString read(ZipFile zip, String name) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(zip.getInputStream(zip.getEntry(name))))) {
            return source.readByteString();
        }
    }

    static void write(File file, ByteString bytes) throws IOException {
        // Creates missing parent directories, so an entry path such as assets/a.png can be written
        // under a fresh dir.
        file.getParentFile().mkdirs();
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.write(bytes);
        }
    }

    /**
     * 资源MD5：除 index.bundle 外所有文件的内容按文件名顺序连在一起的MD5
     */
    public static String assetsMd5(ZipFile zip) throws IOException {
        List<String> names = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && !BUNDLE.equals(entry.getName())) {
                names.add(entry.getName());
            }
        }
        // Sorting makes the hash independent of entry order in the zip: entries assets/b.png then
        // assets/a.txt are hashed as a.txt's bytes followed by b.png's. A zip holding nothing but
        // index.bundle hashes zero bytes.
        Collections.sort(names);
        Buffer all = new Buffer();
        for (String name : names) {
            all.write(read(zip, name));
        }
        return all.md5().hex();
    }

    static void unzip(ZipFile zip, File dir) throws IOException {
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            // Directory entries are skipped because write creates the parents of each file.
            if (!entry.isDirectory()) {
                write(new File(dir, entry.getName()), read(zip, entry.getName()));
            }
        }
    }
}
