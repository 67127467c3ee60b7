/*
 * Binds to a PdfService subclass and hands callers its IPdfServiceInterface, queuing work until
 * the binding is up. runWhenConnected() runs a task at once when a service is held; otherwise it
 * queues the task and calls bindService. onServiceConnected() then stores the interface and
 * submits every queued task to the app's scheduled executor. The service field alone marks the
 * connection: it is set on connect and cleared when the binding dies or disconnects.
 */
package com.obnomex.pdf.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.obnomex.p4p.core.App;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

public class PdfServiceConnector {
    /**
     * Shared instances chosen by getConnector(); a replaced instance keeps its own queue and
     * binding.
     */
    private static PdfServiceConnector thumbConnector;
    private static PdfServiceConnector tileConnector;
    protected IPdfServiceInterface service;
    /**
     * Guarded by its own monitor, because callers add tasks and the connection callback drains
     * them.
     */
    protected LinkedList<Runnable> pendingTasks = new LinkedList<>();
    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onBindingDied(ComponentName name) {
            // The dead binding's service is dropped, so isConnected() turns false.
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IPdfServiceInterface connectedService;
            if (binder == null) {
                connectedService = null;
            } else {
                // An in-process service returns its own implementation here; a binder from another
                // process is wrapped in a proxy.
                IInterface localInterface = binder.queryLocalInterface("com.obnomex.pdf.service.IPdfServiceInterface");
                connectedService = localInterface instanceof IPdfServiceInterface ? (IPdfServiceInterface) localInterface : new IPdfServiceInterface.Stub.IPdfServiceProxy(binder);
            }
            PdfServiceConnector.this.service = connectedService;
            // Tasks run on the executor rather than on the callback thread, and the list is
            // cleared inside the same lock.
            synchronized (pendingTasks) {
                for (Runnable pendingTask : pendingTasks) {
                    App.getInstance().getScheduledExecutor().execute(pendingTask);
                }
                pendingTasks.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service makes the next runWhenConnected() queue its task and rebind.
            service = null;
        }
    };
    protected Class<? extends PdfService> serviceClass;
    protected Map<String, Integer> pageByPath;

    public PdfServiceConnector(Class<? extends PdfService> serviceClass) {
        this.serviceClass = serviceClass;
        new HashMap<>();
        pageByPath = new HashMap<>();
    }

    /**
     * Any name other than "thumb", compared ignoring case, selects the tile service, and a null
     * name throws NullPointerException. A connector without a service is replaced, so until a
     * binding completes each call returns a new instance.
     */
    public static PdfServiceConnector getConnector(String string) {
        if (string.equalsIgnoreCase("thumb")) {
            if (thumbConnector == null) {
                thumbConnector = new PdfServiceConnector(PdfThumbService.class);
            } else if (!thumbConnector.isConnected()) {
                Objects.requireNonNull(thumbConnector);
                thumbConnector = new PdfServiceConnector(PdfThumbService.class);
            }
            return thumbConnector;
        } else {
            if (tileConnector == null || !tileConnector.isConnected()) {
                tileConnector = new PdfServiceConnector(PdfTileService.class);
            } else if (!tileConnector.isConnected()) {
                Objects.requireNonNull(tileConnector);
                tileConnector = new PdfServiceConnector(PdfThumbService.class);
            }
            return tileConnector;
        }
    }

    public boolean isConnected() {
        return service != null;
    }

    public PdfServiceBitmapInputStream openBitmapStream(String pdfPath, int pageIndex, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom) throws RemoteException {
        // Requires a connected instance, since service is used without a check. When the binder
        // has died, a rebind starts and null is returned, so the caller has to retry.
        if (service.asBinder().isBinderAlive()) {
            int requestId = service.enqueueRequest(pdfPath, pageIndex, selectPageHint, renderedPageWidth, renderedPageHeight, left, top, right, bottom, 0);
            return new PdfServiceBitmapInputStream(requestId, pdfPath);
        } else {
            Context context = App.getInstance();
            context.bindService(new Intent(context, serviceClass), connection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
        }
        return null;
    }

    public void renderPage(final String pdfPath, final int page, final int width) {
        // The task swallows every Throwable, so runWhenConnected() never sees an
        // IllegalStateException from it and never requeues it.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    IPdfServiceInterface pdfServiceInterface = service;
                    String path = pdfPath;
                    int pageIndex = page, pageWidth = width;
                    Objects.requireNonNull(PdfServiceConnector.this);
                    pdfServiceInterface.checkCache(path, pageIndex, pageWidth, 0);
                } catch (Throwable throwable) {
                }
            }
        });


    }

    public void runWhenConnected(final Runnable runnable) {
        // A connected call runs on the caller's thread. An IllegalStateException falls through to
        // queue the task and rebind; other exceptions reach the caller.
        if (isConnected()) {
            try {
                runnable.run();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        synchronized (pendingTasks) {
            pendingTasks.addLast(runnable);
        }
        Context context = App.getInstance();
        context.bindService(new Intent(context, serviceClass), connection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns null when not connected, or on a RemoteException other than DeadObjectException,
     * which is rethrown as IllegalStateException. On success the fd is stored in pageByPath under
     * the returned id.
     */
    public String setup(String pdfPath, int fd, String socketIdPrefix, boolean memOnly) {
        if (isConnected()) {
            try {
                String id = service.startServer(pdfPath, fd, null, memOnly);
                pageByPath.put(id, fd);
                return id;
            } catch (RemoteException e) {
                if (e instanceof DeadObjectException) {
                    throw new IllegalStateException("PdfServiceConnector.setup( pdfPath=" + pdfPath + ", ... )", e);
                }
            }
        }
        return null;
    }
}
