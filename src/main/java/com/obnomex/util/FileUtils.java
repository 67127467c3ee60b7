/*
 * Static helpers that delete files and directory trees, store per-path modification times in app
 * preferences, open password-based AES or rolling-XOR streams over files, read a full buffer, and
 * extract zip archives into a directory. The encrypting and XOR openers come in pairs: data
 * written by one is read back by its partner with the same password or key bytes. Most methods
 * catch throwables and report failure as -1 or false. openDecrypted and readFully instead pass
 * checked exceptions on unchanged through sneakyThrow.
 */
package com.obnomex.util;

import android.content.Context;

import com.obnomex.p4p.core.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {

    /**
     * Deletes a directory and everything in it.
     * @return the number of bytes deleted, or -1 on failure.
     */
    public static long deleteRecursive(File f) {
        // Renaming to a del<time>- name first frees the original name at once, so a new directory
        // can be made there while the old contents are removed; if the rename fails, the tree is
        // deleted in place.
        try {
            if (f != null && f.exists() && f.isDirectory()) {
                String temp = "del" + System.currentTimeMillis() + "-";
                File fileTemp = new File(f.getParentFile(), temp + f.getName());
                if (f.renameTo(fileTemp)) {
                    f = fileTemp;
                }
                File[] children = f.listFiles();
                // Only positive results are added, so failed deletes (-1) and empty files add
                // nothing. The directory itself adds no bytes, and total is returned even if its
                // own delete fails.
                long total = 0;
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        long d = -1;
                        if (children[i].isDirectory()) {
                            d = deleteRecursive(children[i]);
                            if(d > 0){
                                total+=d;
                            }
                        } else if ((d = deleteFile(children[i]))>0) {
                            total+=d;
                        }
                    }
                }
                f.delete();
                return total;
            }
            // Null, missing or non-directory arguments give -1; plain files go through deleteFile.
            return -1;
        } catch (Throwable t) {

        }
        return -1;
    }

    /**
     * Deletes a file.
     * @return the size of the deleted file, or -1 on failure.
     */
    public static long deleteFile(File f) {
        // The size is read before deleting. A directory or any failure gives -1, and a deleted
        // empty file gives 0.
        if (!f.isDirectory()) {
            try {
                long filesize = f.length();
                String temp = "del" + System.currentTimeMillis() + "-";
                File fileTemp = new File(f.getParentFile(), temp + f.getName());
                // When the rename fails, the file is deleted under its own name. When the rename
                // works but the delete fails, the result is -1 and the file stays under the
                // temporary name.
                if (f.renameTo(fileTemp)) {
                    if (fileTemp.delete()) {
                        return filesize;
                    }

                } else if (f.delete()) {
                    return filesize;
                }
            } catch (Throwable t) {

            }
        }
        return -1;
    }

    /**
     * Returns the modified time recorded for a file.
     */
    public static long getModifiedTime(File file){
        // The value comes from the filesModified preferences keyed by absolute path, as stored by
        // setModifiedTime, not from the file system; 0 when nothing was stored.
        if(file!=null){
            return App.getInstance().getSharedPreferences("filesModified", Context.MODE_PRIVATE).getLong(file.getAbsolutePath(), 0);
        }
        return 0;
    }

    /**
     * Opens a file and decrypts.
     */
    public static InputStream openDecrypted(File file, String password) {
        try {
            // Key bytes come from the password in the platform default charset, passed through
            // CryptoUtil.normalizeKey as in openEncrypted, so both sides must use the same
            // charset.
            BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
            byte[] keyData = password.getBytes();
            SecretKey key;
            key = new SecretKeySpec(CryptoUtil.normalizeKey(keyData), "AES");
            // The bare AES transformation leaves mode and padding to the provider's defaults, so
            // reader and writer must use the same transformation string.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new CipherInputStream(fin, cipher);
        } catch (Throwable t) {
            // Failures such as a missing file or a bad key reach the caller as their own exception
            // even though none is declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Opens a file and encrypts.
     */
    public static OutputStream openEncrypted(File file, String password) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // An existing file is truncated by FileOutputStream. The returned stream must be closed,
        // so that CipherOutputStream writes the final block and the buffer is flushed.
        if (!file.exists())
            file.createNewFile();
        file.canWrite();
        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
        byte[] keyData = password.getBytes();
        Key key = new SecretKeySpec(CryptoUtil.normalizeKey(keyData), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new CipherOutputStream(fos, cipher);
    }

    /**
     * Opens a file and XOR's.
     */
    public static InputStream openXorInput(final File file, byte[] xorData) throws FileNotFoundException {
        // The key is copied because reading changes it, which leaves the caller's array untouched.
        // xorData must not be empty, or the first read indexes past its end.
        final FileInputStream fin = new FileInputStream(file);
        final BufferedInputStream bfin = new BufferedInputStream(fin, 16 * 1024);
        final byte[] byteData = new byte[xorData.length];
        System.arraycopy(xorData, 0, byteData, 0, xorData.length);
        InputStream is = new InputStream() {
            // Position in the rolling key, shared by both read methods so calls to them can be
            // mixed.
            int bi = 0;

            @Override
            public final int read() throws IOException {
                int r = bfin.read();
                if (r >= 0) {
                    // Each byte is XORed with the next key byte. After a full pass, every key byte
                    // is XORed with the last raw file byte, the same byte openXorOutput wrote
                    // last, so both sides change the key alike. Example: with key {k0,k1} and file
                    // bytes c0,c1 the output is c0^k0, c1^k1, and the key becomes {k0^c1, k1^c1}.
                    int v = r ^ byteData[bi++];
                    v&=0xff;
                    if (bi >= byteData.length) {
                        bi = 0;
                        for (int i = 0; i < byteData.length; i++) {
                            byteData[i] = (byte) (byteData[i] ^ r);
                            byteData[i]&=0xff;
                        }
                    }
                    return v;
                }
                return r;
            }

            @Override
            public void close() throws IOException {
                // Closes the file stream directly; bytes still held by the buffered wrapper are
                // dropped.
                fin.close();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // The bulk path applies the same rule byte by byte and changes the key with the
                // raw byte b read before decoding.
                int r = bfin.read(buffer, offset, length);
                if (r >= 0) {
                    for (int i = 0; i < r; i++) {
                        byte b = buffer[i + offset];
                        buffer[i + offset] = (byte) ((b ^ byteData[bi++]));
                        buffer[i + offset]&=0xff;
                        if (bi >= byteData.length) {
                            bi = 0;
                            for (int j = 0; j < byteData.length; j++) {
                                byteData[j] = (byte) (byteData[j] ^ b);
                                byteData[j]&=0xff;
                            }
                        }
                    }
                    return r;
                }
                return r;
            }
        };
        return is;
    }

    /**
     * Opens a file for writing and XOR's.
     * @throws IOException if the file can't be created or opened
     */
    public static OutputStream openXorOutput(final File file, byte[] xorData) throws IOException {

        // Mirrors openXorInput: the key is copied, an existing file is truncated, and xorData must
        // not be empty.
        if (!file.exists())
            file.createNewFile();
        file.canWrite();
        final FileOutputStream fout = new FileOutputStream(file);
        final BufferedOutputStream bfout = new BufferedOutputStream(fout, 16 * 1024);
        final byte[] byteData = new byte[xorData.length];
        System.arraycopy(xorData, 0, byteData, 0, xorData.length);
        // Only write(int) is overridden, so OutputStream's default bulk writes pass every byte
        // through it and the key rolls exactly as it does for reads.
        OutputStream os = new OutputStream() {

            int bi = 0;

            @Override
            public final void write(int oneByte) throws IOException {
                int v = oneByte ^ byteData[bi++];
                v&=0xFF;
                bfout.write(v);
                // After a full pass the key is XORed with v, the encoded byte just written, which
                // the reader sees as its raw byte.
                if (bi >= byteData.length) {
                    bi = 0;
                    for (int i = 0; i < byteData.length; i++) {
                        byteData[i] = (byte) (byteData[i] ^ v);
                        byteData[i]&=0xff;
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // the buffered stream is closed first so pending data is flushed to the file
                bfout.close();
                fout.close();
            }

            @Override
            public void flush() throws IOException {
                bfout.flush();
            }
        };
        return os;
    }

    /**
     * Deletes the contents of a directory recursively; the directory itself is deleted too if deleteRootToo is true.
     */
    public static boolean deleteTree(File file, boolean deleteRootToo) {
        // Null, missing or non-directory input gives false.
        try {
            if (file != null && file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                boolean ok = true;
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].isDirectory()) {
                            if (!deleteTree(children[i], true)) {
                                ok = false;
                            }
                        } else {
                            if (!children[i].delete()) {
                                ok = false;
                            }
                        }
                    }
                }
                // With deleteRootToo, the result is only whether the root itself was deleted,
                // which fails if any child remained; without it, the result is whether every child
                // was removed.
                return deleteRootToo?file.delete():ok;
            }
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * Reads until the buffer is full or the stream ends.
     */
    public static int readFully(InputStream is, byte[] buffer) {
        // A first read of 0 or -1 is returned as is. Otherwise reading goes on until the buffer is
        // full or a read returns 0 or -1, and the byte count is returned. Example: a 10-byte
        // buffer read as 4 then 6 gives 10, and 4 then -1 gives 4.
        try {
            int remaining = buffer.length;
            int r = is.read(buffer);
            if (r <= 0)
                return r;
            int done = 0;

            while (r > 0 && remaining > 0) {
                done += r;
                remaining -= r;
                r = is.read(buffer, done, remaining);
            }
            return done;
        } catch (Throwable t) {
            // An IOException reaches the caller unchanged although the method declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Records the modified time of a file.
     */
    public static boolean setModifiedTime(File file, long time) {
        if(file!=null){
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background; any non-null file gives true.
            App.getInstance().getSharedPreferences("filesModified", Context.MODE_PRIVATE).edit().putLong(file.getAbsolutePath(), time).apply();
           return true;
        }
        return false;
    }
    /**
     * Uncompress a zip file.
     */
    public static boolean unzip(File from, File to, boolean deleteAfterUnzip) {

        // Creates the destination and extracts every entry. The first failure returns false and
        // leaves the entries already written. The archive is deleted only after a full success.
        final int BUFFER = 8192;

        if (!to.isDirectory()) {
            to.mkdirs();
        }

        ZipInputStream zis = null;

        try {
            byte data[] = new byte[BUFFER];
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(from), 8192));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                {
                    File f = new File(to, entry.getName());

                    //security check
                    String canonicalPath = f.getCanonicalPath();
                    String canonicalID = to.getCanonicalPath();
                    // An entry that resolves outside the destination, for instance through ../ in
                    // its name, throws and aborts the whole extraction with false.
                    if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator)) {
                        throw new SecurityException("zt");
                    }

                    if (entry.isDirectory()) {
                        if (!f.isDirectory()) {
                            f.mkdirs();
                        }
                    } else {
                        if (!f.getParentFile().isDirectory()) {
                            f.getParentFile().mkdirs();
                        }
                        int count;
                        FileOutputStream fos = new FileOutputStream(f, false);//must come after mkdirs
                        BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
                        try {
                            // Reading stops at -1 at the end of the current entry; an existing
                            // file with the same path is overwritten.
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            zis.closeEntry();
                        } finally {
                            dest.flush();
                            dest.close();    
                        }
                    }
                }
            }
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                // zis is still null if the archive could not be opened, and the resulting
                // exception is ignored here.
                zis.close();
            } catch (Throwable t) {
            }
        }
        if (deleteAfterUnzip) {
            from.delete();
        }
        return true;
    }

    public static final FilenameFilter JSON_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Matches the extension in any letter case, so DATA.JSON is accepted.
            return filename.toLowerCase().endsWith(".json");
        }
    };

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        // The cast to E is erased, so the throwable is thrown as is. The RuntimeException return
        // type lets callers write throw sneakyThrow(t) where the compiler needs the branch to end.
        throw (E) t;
    }
}
