/*
 * Defines a Binder IPC contract for ten bookmark operations and the two halves that carry calls
 * between processes. A caller turns an IBinder into an ICloudBookmarksService with
 * Stub.asInterface and gets either the service object itself, when it lives in the same process,
 * or a Proxy. Each Proxy method writes the interface token and its arguments into a Parcel and
 * sends them under a fixed transaction code. On the service side, Stub.onTransact checks the
 * token, reads the arguments back in the same order, calls the concrete method and writes the
 * result. Both sides must agree on the codes, the argument order and the descriptor.
 */
package app.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException, because a call made through a Proxy can fail in
 * transport; a service that extends Stub implements these methods directly.
 */
public interface ICloudBookmarksService extends IInterface {

    /**
     * Arguments travel as int, int, long, int in exactly this order, and onTransact reads them
     * with the same types in the same order; changing a type or position on one side only misreads
     * that field and every field after it.
     */
    public void updateBookmark(int def, int itemId, long value, int flag) throws RemoteException;

    public void removeBookmark(int def, int itemId) throws RemoteException;

    public void renameBookmark(int def, int itemId, String newName) throws RemoteException;

    /**
     * Crosses the process boundary as an int: 1 for true and 0 for false.
     */
    public boolean isBookmarked(int def, int itemId) throws RemoteException;

    public void syncBookmarks() throws RemoteException;

    public void markBookmark(int def, int itemId) throws RemoteException;

    public int getBookmarkCount(int def) throws RemoteException;

    public boolean isBookmarkNamed(int def, int itemId, String name) throws RemoteException;

    public void createBookmark(int def, int itemId, String name) throws RemoteException;

    /**
     * Both the argument and the result may be null, since Parcel writes and reads a null string as
     * null.
     */
    public String fetchBookmarks(String arg) throws RemoteException;

    /**
     * Abstract base for the service side: a subclass supplies the ten methods, and Binder delivers
     * each incoming call to onTransact, which dispatches to them.
     */
    public abstract static class Stub extends Binder implements ICloudBookmarksService {

        /** Flags passed with every outgoing transaction. */
        public static final int FLAG_NONE = 0;

        /**
         * Interface token that every request writes first and that enforceInterface checks; both
         * processes must use the identical string, or each call is rejected before its arguments
         * are read.
         */
        private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when the caller and the service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds a local
         * ICloudBookmarksService, it returns that object, so calls run directly on the service
         * with no Parcel copying. Otherwise it returns a new Proxy that marshals every call.
         */
        public static ICloudBookmarksService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICloudBookmarksService))) {
                return ((ICloudBookmarksService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so passing it to another process exposes this service
            // object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateBookmark: {
                    // Rejects a request whose leading token differs from DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    long _arg2;
                    _arg2 = data.readLong();
                    int _arg3;
                    _arg3 = data.readInt();
                    this.updateBookmark(_arg0, _arg1, _arg2, _arg3);
                    // The no-exception marker must precede any result, because every Proxy method
                    // calls readException before it reads a value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.removeBookmark(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_renameBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    this.renameBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBookmarked: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.isBookmarked(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans are written as ints, true as 1 and false as 0; the Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_syncBookmarks: {
                    data.enforceInterface(DESCRIPTOR);
                    this.syncBookmarks();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.markBookmark(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBookmarkCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // This code carries a single int argument, and its result is a plain int
                    // written after the no-exception marker.
                    int _result = this.getBookmarkCount(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isBookmarkNamed: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _result = this.isBookmarkNamed(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_createBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    this.createBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchBookmarks: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.fetchBookmarks(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not matched here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service is in another process. It holds only
         * the remote IBinder and turns each call into one transact; because FLAG_NONE is 0 and not
         * the one-way flag, each call blocks until the service replies.
         */
        private static class Proxy implements ICloudBookmarksService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this, so the Proxy can be passed back
                // through asInterface.
                return this.mRemote;
            }

            @Override
            public void updateBookmark(int type, int id, long time, int stars) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block, so
                // they return to the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    _data.writeLong(time);
                    _data.writeInt(stars);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateBookmark, _data, _reply, Stub.FLAG_NONE);
                    // Rethrows, on the caller's side, an exception that the service reported in
                    // the reply, before anything else is read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeBookmark(int type, int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_removeBookmark, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void renameBookmark(int type, int id, String newName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    _data.writeString(newName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_renameBookmark, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBookmarked(int type, int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isBookmarked, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                    // Any nonzero int decodes as true, which matches the 1 or 0 that the Stub
                    // writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void syncBookmarks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_syncBookmarks, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void markBookmark(int type, int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_markBookmark, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getBookmarkCount(int stars) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(stars);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBookmarkCount, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isBookmarkNamed(int type, int id, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isBookmarkNamed, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void createBookmark(int type, int id, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(id);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_createBookmark, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String fetchBookmarks(String arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(arg);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_fetchBookmarks, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                    // Reads the string the Stub wrote after the no-exception marker; a null result
                    // from the service comes back as null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Each transaction code is a fixed offset from FIRST_CALL_TRANSACTION and is numbered
         * independently of the order in which the methods are declared. For example,
         * updateBookmark is FIRST_CALL_TRANSACTION + 0 (value 1) and syncBookmarks is + 9 (value
         * 10). The service process must map the same numbers to the same methods, or calls reach
         * the wrong method.
         */
        static final int TRANSACTION_updateBookmark = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_markBookmark = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isBookmarked = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_renameBookmark = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_createBookmark = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_isBookmarkNamed = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_removeBookmark = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getBookmarkCount = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_fetchBookmarks = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_syncBookmarks = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }

}
