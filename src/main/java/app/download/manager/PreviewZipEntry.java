/*
 * A ZipIssueEntry variant that keeps nothing on disk: it passes a null directory to the
 * superclass, so no pack or info paths are ever set. Progress and state always read 0 and the file
 * list is always empty. Each handle it gives out does nothing when started or stopped. Its
 * identity rests only on the uid kept in entryId, which also serves as its file name.
 */
package app.download.manager;

import java.io.File;

class PreviewZipEntry extends ZipIssueEntry {
        @Override
        public synchronized int getPartSize(final int total) {
            return 0;
        }

        @Override
        public synchronized Download getOrCreateHandle(boolean free) {
            // Each call builds a new inert handle and stores none of them, so getHandle() keeps
            // returning null.
            return new Download() {
                @Override
                public ZipIssueEntry getTask() {
                    return PreviewZipEntry.this;
                }

                @Override
                public boolean start() {
                    // Reports that nothing was started, so isComplete() on this entry is always
                    // false.
                    return false;
                }

                @Override
                public void stop() {
                }
            };
        }


        String entryId;

        @Override
        public void selectName(int i) {

        }

        @Override
        public File[] getFiles() {
            return new File[0];
        }

        @Override
        public int getId() {
            try {
                // The whole uid is tried first. On failure the ".preview.zip" suffix is cut off,
                // so "57.preview.zip" gives 57. Any other form, including a null entryId, falls
                // through to -1.
                return Integer.parseInt(entryId);
            } catch (Throwable th) {
                try {
                    return Integer.parseInt(entryId.substring(0, entryId.length() - ".preview.zip".length()));
                } catch (Throwable th1) {
                }
            }
            return -1;
        }

        @Override
        public String getFileName() {
            return entryId;
        }

        @Override
        public synchronized Download getHandle() {
            return null;
        }

        @Override
        void setState(int i) {
        }

        @Override
        public int getState() {
            return 0;
        }

        PreviewZipEntry(DownloadManager mngr, File dir, String uid, String version, String hash, long packSize) {
            // The dir argument is dropped. With a null directory, updateFromFile skips its path
            // setup, so directory, packFile and infoPackFile stay null.
            super(mngr, (File) null, uid, version, hash, packSize);
            this.entryId = uid;
        }

        PreviewZipEntry(DownloadManager mngr, File dir, String uid, String[] url_alt, String hash,long packSize) {
            super(mngr,(File) null, uid,  url_alt, hash,packSize);
            this.entryId = uid;
        }
    }
