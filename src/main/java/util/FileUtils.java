/*
 * Static helpers for cache, pack and archive folders. Copying, zipping and unzipping all go
 * through the private copy loop with an 8 KB buffer, and the streams they open are closed in
 * finally blocks so a failure does not leave them open. isAnimatedWebp walks the RIFF chunks with
 * readFully and skipFully, which report a short file as false instead of throwing. trimCacheDir
 * only deletes what is already there, so after the caller writes a new file the folder can hold
 * one more than its limit.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: copying, moving, deleting, zip archives, cache folders and WebP inspection.
 */
public class FileUtils {

    public static void copyFile(File src, File dest) throws IOException {
        // The input stream opened here is closed by copyStream.
        copyStream(new FileInputStream(src), dest);
    }

    /**
     * Writes the whole stream into dest, replacing what it held. The stream is closed afterwards.
     */
    public static void copyStream(InputStream in, File dest) throws IOException {
        OutputStream out = null;
        try {
            // Opening dest truncates it; if opening fails, the finally block still closes in.
            out = new FileOutputStream(dest);
            copy(in, out);
        } finally {
            if (out != null) out.close();
            in.close();
        }
    }

    /**
     * Renames when it can; across file systems the file is copied and the source deleted.
     */
    public static void moveFile(File src, File dest) throws IOException {
        // renameTo returns false instead of throwing, for example across file systems, and only
        // then is the file copied.
        if (src.renameTo(dest)) {
            return;
        }
        copyFile(src, dest);
        // If the delete fails the copy at dest stays, so the file then exists in both places.
        if (!src.delete()) {
            throw new IOException("cannot delete " + src);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null) return;
        // listFiles returns null for a plain file or a missing path, so the same call handles
        // files and folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result of delete is ignored, so a file that cannot be removed stays without notice.
        file.delete();
    }

    /**
     * A WebP is animated when its VP8X chunk has the animation flag set, or when it holds an ANIM
     * or ANMF chunk. Files that are not RIFF/WEBP are not animated.
     */
    public static boolean isAnimatedWebp(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] header = new byte[12];
            // Files shorter than the twelve header bytes count as not animated.
            if (!readFully(in, header)) return false;
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WEBP".equals(new String(header, 8, 4, "US-ASCII"))) {
                return false;
            }
            byte[] chunk = new byte[8];
            while (readFully(in, chunk)) {
                String fourCC = new String(chunk, 0, 4, "US-ASCII");
                // Chunk sizes are little-endian 32-bit values, built from unsigned bytes in a long
                // so a size above 2^31 stays positive.
                long size = (chunk[4] & 0xffL) | ((chunk[5] & 0xffL) << 8)
                        | ((chunk[6] & 0xffL) << 16) | ((chunk[7] & 0xffL) << 24);
                if ("ANIM".equals(fourCC) || "ANMF".equals(fourCC)) {
                    return true;
                }
                // RIFF pads odd chunks to an even length: a chunk of size 13 is followed by one
                // padding byte, so 14 bytes are skipped.
                long skip = size + (size & 1);
                if ("VP8X".equals(fourCC)) {
                    // The flags byte is the first payload byte of VP8X; since it has been read,
                    // one byte less is skipped afterwards.
                    int flags = in.read();
                    if (flags < 0) return false;
                    if ((flags & 0x02) != 0) return true;
                    skip--;
                }
                // A chunk cut short by the end of the file ends the search with false.
                if (!skipFully(in, skip)) return false;
            }
            return false;
        } finally {
            in.close();
        }
    }

    /**
     * Returns the folder name under the cache dir, created if needed. Only its newest maxFiles
     * files (by modification time) are kept; older ones are deleted.
     */
    public static File trimCacheDir(Context context, String name, int maxFiles) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        File[] files = dir.listFiles();
        // Newest first by lastModified, so entries from index maxFiles on are the oldest; with a
        // limit of 10 and 13 entries, the three oldest go, folders with their contents.
        if (files != null && files.length > maxFiles) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (int i = maxFiles; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
        }
        return dir;
    }

    /**
     * Extracts every entry of the archive into dir. The stream is closed afterwards. An entry
     * whose path leads outside dir stops the extraction. Data that is no zip (no entry) throws.
     */
    public static void unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            // The separator is appended so that a sibling folder whose name merely starts with
            // dir's name does not pass the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) throw new IOException("no zip entries");
            for (; entry != null; entry = zip.getNextEntry()) {
                File out = new File(dir, entry.getName());
                // getCanonicalPath resolves ".." in the entry name first, so the test sees where
                // the file would land; an entry named "../x" resolves outside dir and throws.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Archives may list a file without its folder entry, so the parent folders are
                    // created for every file.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        // copy stops at the end of the current entry, since ZipInputStream reports
                        // -1 there.
                        copy(zip, os);
                    } finally {
                        os.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Writes the given files into one archive, each under its own name (no folders).
     */
    public static void zip(File[] files, File zipFile) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            if (files != null) {
                for (File file : files) {
                    // Folders and missing paths are skipped; two files with the same name make
                    // putNextEntry throw, as ZipOutputStream allows each entry name once.
                    if (!file.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, zip);
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            // read may return fewer bytes than asked, so it repeats until the buffer is full; the
            // end of the stream before that returns false.
            int read = in.read(buffer, off, buffer.length - off);
            if (read < 0) return false;
            off += read;
        }
        return true;
    }

    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may skip nothing without being at the end, so one byte is read to tell the two
            // apart, and -1 there means the stream ended early.
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) return false;
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }
}
