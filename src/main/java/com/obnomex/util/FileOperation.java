/*
 * Runs a recursive copy, move or delete of a file tree in two stages: prepare() walks the source
 * and builds a tree of FileNode objects that counts files, directories and bytes, and execute()
 * then walks that tree to copy, delete, or copy and then delete. Progress goes out through
 * EventPoster as a six-element array that EventData.update unpacks, throttled by notifyProgress.
 * Cancellation is cooperative: cancel() sets a shared flag and picks the next state, and each node
 * checks the flag before it works. The resulting IOException unwinds to execute(), which may then
 * undo a partial copy by deleting what was written. The state is read and written under the
 * object's lock, and cancel() also resets the progress counters.
 */
package com.obnomex.util;

import com.obnomex.events.EventPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOperation {

    /**
     * For copy and move, target is the path the source itself is recreated at, not a directory to
     * copy into; it is null for a delete.
     */
    protected File source;
    protected File target;
    protected FileOperation.OpType type;
    /**
     * Null until prepare() runs; cancel() treats null the same as CALCULATING.
     */
    protected FileOperation.OpState state;
    /**
     * Root of the tree built by prepare(); execute() does nothing while it is null.
     */
    protected FileOperation.FileNode rootNode;
    /**
     * Totals are filled in while prepare() builds the tree. The processed counters are reset at
     * the start of each stage and by cancel(), so they describe only the current stage.
     */
    protected int totalFiles = 0;
    protected int totalDirs = 0;
    protected int processedFiles = 0;
    protected int processedDirs = 0;
    protected long totalSize = 0L;
    protected long processedSize = 0L;
    /**
     * Set by cancel() and polled by every FileNode before it works; execute() clears it only
     * before a revert.
     */
    protected AtomicBoolean cancelRequested;
    /**
     * Read by checkCanceled and set through setRootOnlyCancel, separately from the onlyRootCancel
     * argument of cancel().
     */
    protected boolean rootOnlyCancel;
    /**
     * Throttle bookkeeping for notifyProgress, not guarded by the lock.
     */
    long lastNotifyTime;
    OpState lastNotifiedState;

    /**
     * Instances come from forDelete or forMove, or from a subclass through this protected
     * constructor; prepare() must run before execute().
     */
    protected FileOperation(File source, File target, FileOperation.OpType type) {
        this.cancelRequested = new AtomicBoolean(false);
        this.rootOnlyCancel = false;
        this.lastNotifyTime = 0L;
        this.lastNotifiedState = null;
        this.source = source;
        this.target = target;
        this.type = type;
    }

    /**
     * Returns null instead of an operation when the source does not exist at call time, so callers
     * must check the result.
     */
    public static FileOperation forDelete(File src){
        if(src.exists()){
            return new FileOperation(src, null,OpType.DELETE);
        }
        return null;
    }

    /**
     * Only the source is checked; dst is used as given, and a missing source gives null.
     */
    public static FileOperation forMove(File src, File dst){
        if(src.exists()){
            return new FileOperation(src, dst,OpType.MOVE);
        }
        return null;
    }

    /**
     * Totals are kept and only per-stage progress is zeroed, which is why execute() calls this
     * before each stage.
     */
    private void resetCounters() {
        this.processedFiles = 0;
        this.processedDirs = 0;
        this.processedSize = 0L;
    }

    /**
     * Requests cancellation and chooses the state execute() ends in. The flag is set and the
     * counters are reset in every case, but once the state is DONE, REVERT or either canceled
     * state, it is left alone and false is returned.
     */
    public boolean cancel(boolean onlyRootCancel) {
        FileOperation.OpState newState;
        synchronized(this) {
            newState = OpState.CANCELED_DIRTY;
            this.cancelRequested.set(true);
            this.resetCounters();
            // Switches on ordinals in declaration order: 0 is CALCULATING or no state yet, 1 COPY,
            // 2 DELETE, 3 DONE, 4 REVERT, 5 CANCELED, 6 CANCELED_DIRTY, so reordering OpState
            // changes this mapping.
            switch(this.state == null ? 0 : this.state.ordinal()) {
                case 0:
                    // Nothing has been written while calculating, so cancelling here leaves no
                    // changes behind.
                    this.state = OpState.CANCELED;
                    break;
                case 1:
                    // During the copy stage the caller may ask for REVERT, which makes execute()
                    // delete the partial copy afterwards; otherwise the partial copy stays and the
                    // state is CANCELED_DIRTY.
                    if (onlyRootCancel) {
                        this.state = OpState.REVERT;
                    } else {
                        this.state = newState;
                    }
                    break;
                case 2:
                    // Deleted sources cannot be restored, so cancelling the delete stage ends
                    // dirty.
                    this.state = newState;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    return false;
            }
            return true;
        }
    }

    public final int getProcessedCount(){
       return this.processedFiles + this.processedDirs;
    }

    // directories count as 4096 bytes each in the size totals
    public final long getProcessedSize() {
        // Example: 3 processed directories and 10000 copied file bytes report 10000 + 3 * 4096 =
        // 22288.
        return this.processedSize + this.processedDirs * 4096;
    }

    public synchronized FileOperation.OpState getState() {
        return this.state;
    }

    public final int getTotalCount() {
        return this.totalFiles + this.totalDirs;
    }

    public final long getTotalSize() {
        // Directory sizes are not part of totalSize, so their 4096 bytes are added here to match
        // getProcessedSize.
        return this.totalSize + this.totalDirs * 4096;
    }

    public FileOperation.OpType getType() {
        return this.type;
    }

    public synchronized boolean isCanceled() {
        return this.cancelRequested.get();
    }

    /**
     * Reads the state without the lock and always sends the current state along with the caller's
     * counts.
     */
    protected final void notifyProgress(int total, int done, long totalSize, long processedSize) {
        long now = System.currentTimeMillis();
        OpState cstate = this.state;
        // posts at most every 100 ms unless the state changed
        if(this.lastNotifiedState != cstate || now - this.lastNotifyTime > 100L) {
            this.lastNotifyTime = now;
            this.lastNotifiedState = cstate;
            // The array order is what EventData.update expects: operation, state, total count,
            // done count, total size, processed size.
            EventPoster.post("eventFileCopyStatuUpdate", new Object[]{this, cstate, total, done, totalSize, processedSize});
        }

    }

    /**
     * Runs the stages chosen by type on the calling thread and returns true only when they
     * finished without a throwable and no revert was needed. A STAT operation, or one not yet
     * prepared, returns false at once.
     */
    public boolean execute() {
        OpType curType = this.type;
        if(curType != OpType.STAT && this.rootNode != null) {
            boolean b;
            try {
                // Copy stage for COPY and MOVE; the start notification reports the full totals
                // with nothing done.
                if(curType == OpType.COPY || curType == OpType.MOVE) {
                    synchronized(this) {
                        this.state = OpState.COPY;
                    }

                    this.notifyProgress(this.getTotalCount(), 0, this.getTotalSize(), 0L);
                    // Zeroed so the processed counts cover only nodes copied in this stage.
                    this.resetCounters();
                    this.rootNode.copy();
                }

                curType = this.type;
                // For MOVE the source is deleted only after copy() returned normally, because any
                // exception in copy() jumps to the catch block and skips this stage.
                if(curType == OpType.MOVE || curType == OpType.DELETE) {
                    synchronized(this) {
                        this.state = OpState.DELETE;
                    }

                    this.resetCounters();
                    this.notifyProgress(this.getTotalCount(), 0, this.getTotalSize(), 0L);
                    this.rootNode.delete();
                }

                synchronized(this) {
                    // Only the two running states become DONE, so a state that cancel() set during
                    // the final stage is kept.
                    if(this.state == OpState.COPY || this.state == OpState.DELETE) {
                        this.state = OpState.DONE;
                    }
                }

                this.notifyProgress(this.getTotalCount(), this.getProcessedCount(), this.getTotalSize(), this.getProcessedSize());
                b = true;
            } catch (Throwable t) {
                t.printStackTrace();
                b = false;
            }

            // Reached when cancel(true) came during the copy stage and the state was not replaced
            // afterwards, either because copy() threw or because the operation is a plain COPY.
            if(this.state == OpState.REVERT) {
                try {
                    this.resetCounters();
                    // The flag is cleared so checkCanceled does not stop the revert at once. A new
                    // cancel() during the revert sets the flag again, which ends the revert as
                    // CANCELED_DIRTY.
                    this.cancelRequested.set(false);
                    this.rootNode.revert();
                    synchronized(this) {
                        this.state = OpState.CANCELED;
                    }
                } catch (Throwable t) {
                    synchronized(this) {
                        // Whatever a failed revert leaves on disk is reported as dirty.
                        this.state = OpState.CANCELED_DIRTY;
                    }
                }

                b = false;
            }

            return b;
        } else {
            return false;
        }
    }

    /**
     * Builds the node tree on the calling thread and adds to the totals while walking. Returns
     * false if the walk throws, including after cancel(), and rootNode then keeps its previous
     * value.
     */
    public boolean prepare() {
        try {
            synchronized(this) {
                this.state = OpState.CALCULATING;
            }

            // Announces CALCULATING with zero totals before the walk starts.
            this.notifyProgress(0, 0, 0L, 0L);
            this.rootNode = new FileOperation.FileNode((FileOperation.FileNode)null, this.source, this.target);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public void setRootOnlyCancel(boolean rootOnlyCancel) {
        this.rootOnlyCancel = rootOnlyCancel;
    }

    @Override
    public String toString() {
        return "FileOp={type:" + this.type + ",src:" + (this.source != null?this.source.getAbsolutePath():"null") + ",dsr:" + (this.target != null?this.target.getAbsolutePath():"null") + "}";
    }

    /**
     * Unpacks the array posted by notifyProgress. An instance can be reused across events, so
     * stateChanged compares with the previous event's state.
     */
    public static class EventData {
        public Object[] args;

        public FileOperation fileOp;
        public FileOperation.OpState state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] args) {
            this.update(args);
        }

        public boolean update(Object[] args) {
            try {
                this.args = args;
                this.fileOp = (FileOperation)args[0];
                // Compares the stored state with the new one before overwriting it. COPY then COPY
                // gives false, COPY then DELETE gives true, and a fresh instance gives true for
                // any non-null state.
                this.stateChanged = this.state != (this.state = (FileOperation.OpState)args[1]);
                this.totalFiles = ((Integer)args[2]).intValue();
                this.filesCopied = ((Integer)args[3]).intValue();
                this.totalSize = ((Long)args[4]).longValue();
                this.sizeProcessed = ((Long)args[5]).longValue();
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        public String toString() {
            return "EventData{data=" + Arrays.toString(this.args) + ", fileOp=" + this.fileOp + ", state=" + this.state + ", totalFiles=" + this.totalFiles + ", filesCopied=" + this.filesCopied + ", totalSize=" + this.totalSize + ", sizeProcessed=" + this.sizeProcessed + ", stateChanged=" + this.stateChanged + '}';
        }
    }

    /**
     * Declaration order matters because cancel() switches on these ordinals.
     */
    public static enum OpState {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY;
        
    }

    public static enum OpType {
        STAT,
        COPY,
        MOVE,
        DELETE;
        
    }

    /**
     * One node per file or directory, built recursively in its constructor. copy, delete and
     * revert walk the same tree depth first and count a directory only after its children.
     */
    private class FileNode {
        final FileNode parent;
        final boolean isDirectory;
        final File source;
        final File target;
        final long size;
        boolean exists;
        boolean done;
        FileNode[] children;

        protected FileNode(FileNode parent, File src, File target) throws IOException {
            // Checked first, so a cancel during prepare() stops the walk at the next node built.
            this.checkCanceled();
            this.parent = parent;
            this.source = src;
            this.target = target;
            this.isDirectory = src.isDirectory();
            if(this.isDirectory) {
                File[] files = src.listFiles();
                this.children = new FileNode[files.length];

                for(int i = 0; i < files.length; ++i) {
                    File file = files[i];
                    File dst;
                    if(file.isDirectory()) {
                        // Each child's target is its own name inside this node's target, mirroring
                        // the source layout.
                        dst = new File(target, file.getName());
                        this.children[i] = new FileNode(this, file, dst);
                    } else {
                        dst = new File(target, file.getName());
                        this.children[i] = new FileNode(this, file, dst);
                    }
                }

                // Directories get a fixed size of 4096 and are counted only after their whole
                // subtree is built, so the totals grow bottom-up and progress is posted once per
                // directory.
                this.size = 4096L;
                FileOperation.this.totalDirs++;
                FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), 0, FileOperation.this.getTotalSize(), 0L);
            } else {
                // The length is captured at calculation time; copy() later adds this stored size,
                // not the number of bytes actually written.
                this.size = src.length();
                FileOperation.this.totalSize += this.size;
                ++FileOperation.this.totalFiles;
            }

        }

        private void checkCanceled() throws IOException {
            if(FileOperation.this.cancelRequested.get()) {
                // with rootOnlyCancel set, only the direct children of the root node abort
                if(!FileOperation.this.rootOnlyCancel || this.parent == FileOperation.this.rootNode) {
                    throw new IOException("Canceled");
                }
            }
        }

        public void copy() throws IOException {
            this.checkCanceled();
            if(this.isDirectory) {
                // An existing target directory is reused rather than treated as an error.
                this.done = this.target.exists();
                if(!this.done) {
                    this.done = this.target.mkdir();
                }

                if(!this.done) {
                    throw new IOException("Unable to create: " + this.target.getAbsolutePath());
                }

                for(int out = 0; out < this.children.length; ++out) {
                    this.children[out].copy();
                }

                ++FileOperation.this.processedDirs;
                FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
            } else {
                OutputStream out = null;
                InputStream in = null;
                boolean success = false;

                try {
                    if(!this.target.exists()) {
                        this.target.createNewFile();
                    }

                    // FileOutputStream truncates an existing target, so a file copy overwrites
                    // whatever is there.
                    out = new FileOutputStream(this.target);
                    in = new FileInputStream(this.source);
                    // Copies in 64 KB chunks; readFully returns 0 or -1 only when nothing more was
                    // read, which ends the loop.
                    byte[] buffer = new byte[65536];
                    int n = this.readFully(in, buffer);

                    while(n > 0) {
                        out.write(buffer, 0, n);
                        n = this.readFully(in, buffer);
                    }

                    success = true;
                } catch (Throwable t) {
                    ;
                }

                try {
                    in.close();
                } catch (Throwable t) {
                    ;
                }

                try {
                    out.flush();
                } catch (Throwable t) {
                    ;
                }

                try {
                    out.close();
                } catch (Throwable t) {
                    ;
                }

                // Any error inside the copy loop leaves success false, which becomes the
                // IOException below after the streams are closed.
                this.done = success;
                if(!success) {
                    throw new IOException("Unable to copy: " + this.source.getAbsolutePath() + " to " + this.target.getAbsolutePath());
                }

                FileOperation.this.processedSize += this.size;
                ++FileOperation.this.processedFiles;
                FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
            }

        }

        /**
         * Undoes a partial copy by deleting targets, children first. A target that is already
         * absent still counts as processed so progress can reach the total. A directory whose
         * delete fails, as File.delete does for a non-empty one, is left in place and not counted.
         */
        public void revert() throws IOException {
            this.checkCanceled();
            long size;
            if(this.isDirectory) {
                this.done = this.target.exists();
                if(!this.done) {
                    ++FileOperation.this.processedDirs;
                } else {
                    for(int out = 0; out < this.children.length; ++out) {
                        this.children[out].revert();
                    }

                    if(this.deleteFile(this.target)) {
                        this.done = false;
                        ++FileOperation.this.processedDirs;
                    }

                    FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
                }
            } else {
                this.done = this.target.exists();
                if(!this.done) {
                    ++FileOperation.this.processedFiles;
                } else {
                    // The size on disk is read before deleting, so a partly written file counts
                    // what was really written.
                    size = this.target.length();
                    if(this.deleteFile(this.target)) {
                        this.done = false;
                        ++FileOperation.this.processedFiles;
                        FileOperation.this.processedSize += size;
                    }

                    FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
                }
            }

        }

        /**
         * Any exception from File.delete, such as a SecurityException, becomes false.
         */
        protected final boolean deleteFile(File target) {
            try {
                return target.delete();
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Removes the source tree bottom-up. A node whose source has already vanished is skipped
         * without counting or notifying.
         */
        public void delete() throws IOException {
            this.checkCanceled();
            long size;
            if(this.isDirectory) {
                this.exists = this.source.exists();
                if(!this.exists) {
                    return;
                }

                for(int out = 0; out < this.children.length; ++out) {
                    this.children[out].delete();
                }

                if(this.deleteFile(this.source)) {
                    this.exists = false;
                    ++FileOperation.this.processedDirs;
                }

                FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
            } else {
                this.exists = this.source.exists();
                if(!this.exists) {
                    return;
                }

                size = this.source.length();
                if(this.deleteFile(this.source)) {
                    this.exists = false;
                    ++FileOperation.this.processedFiles;
                    FileOperation.this.processedSize += size;
                }

                FileOperation.this.notifyProgress(FileOperation.this.getTotalCount(), FileOperation.this.getProcessedCount(), FileOperation.this.getTotalSize(), FileOperation.this.getProcessedSize());
            }

        }

        /**
         * Keeps reading into the rest of the buffer until it is full or a read returns 0 or -1; a
         * first read of 0 or -1 is returned as is. Example: reads of 40000 and 25536 bytes into
         * the 65536-byte buffer return 65536, and 1000 then -1 return 1000.
         */
        protected int readFully(InputStream is, byte[] out) throws IOException {
            int remaining = out.length;
            int r = is.read(out);
            if(r <= 0) {
                return r;
            } else {
                int done = 0;
                for(; r > 0 && remaining > 0; r = is.read(out, done, remaining)) {
                    done += r;
                    remaining -= r;
                }

                return done;
            }
        }
    }
}
