package com.lorvivio.android.newsplus.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.lorvivio.android.reader.api.internal.IReaderExtension;
import com.lorvivio.android.util.AndroidUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Binds to a single extension service by component name. Operations are queued and then run on
 * this host's own background looper once the remote interface is available.
 */
public class ExtensionHost {

    /**
     * One unit of work against the remote extension. A RemoteException is reported and the
     * remaining queued operations still run.
     */
    public interface Operation {

        void run(IReaderExtension extension) throws RemoteException;
    }

    public volatile IReaderExtension mClientService;
    private final Context mContext;
    private ClientConnection mClientConnection;
    private static final String TAG = "ExtensionHost";
    private ComponentName mComponentName;
    private volatile Handler mAsyncHandler;
    private volatile Looper mAsyncLooper;
    private volatile boolean mConnectionBinded = false;

    // ============================================================================================
    // Methods for general use.
    // ============================================================================================

    public ExtensionHost(Context context, ComponentName componentName) {
        mContext = context;
        mComponentName = componentName;

        // Each host owns a dedicated thread. destroy() quits its looper, so one host never shares
        // its thread with another.
        HandlerThread handlerThread = new HandlerThread("ExtensionHost");
        handlerThread.start();
        mAsyncLooper = handlerThread.getLooper();
        mAsyncHandler = new Handler(mAsyncLooper);
    }

    public void destroy() {
        mConnectionBinded = false;
        mClientService = null;

        mAsyncLooper.quit();
        mAsyncLooper = null;

        if (mContext != null) {
            try {
                mContext.unbindService(mClientConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public String getPackageName() {
        return mComponentName.getPackageName();
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public String getComponentNameString() {
        return mComponentName.flattenToShortString();
    }

    public boolean isBinded() {
        return mConnectionBinded && mClientService != null;
    }

    /**
     * Blocks the caller until a connect or disconnect callback calls doNotify(). Binding callbacks
     * are delivered on the main thread, so calling this from the main thread would never wake. An
     * interrupt only logs and returns.
     */
    public void doWait() {
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void doNotify() {
        synchronized (this) {
            notifyAll();
        }
    }

    // ============================================================================================
    // Binding and operation execution.
    // ============================================================================================

    public synchronized void init() {
        // Returns at once if already bound. Otherwise it starts binding (unless a bind is already
        // waiting for its connection) and blocks until the service connects or disconnects; a
        // failed bind returns at once. The lock is held from the bind to wait(), so the callback's
        // doNotify() cannot come before the wait.
        if (isBinded()) {
            // nothing to do
        } else {
            try {
                if (!mConnectionBinded) {
                    mClientConnection = new ClientConnection();
                    Intent clientIntent = new Intent().setComponent(mComponentName);
                    mConnectionBinded = mContext.bindService(clientIntent, mClientConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mConnectionBinded) doWait();
        }
    }

    /**
     * If not yet bound, the operation waits in the queue until onServiceConnected drains it; a
     * bind that is still connecting is not made again. If bindService returns false, the
     * operation is dropped and an error is reported.
     */
    public synchronized void execute(Operation op) {
        if (!mConnectionBinded) {
            try {
                mClientConnection = new ClientConnection();
                Intent clientIntent = new Intent().setComponent(mComponentName);
                boolean bindResult = mContext.bindService(clientIntent, mClientConnection, Context.BIND_AUTO_CREATE);
                if (bindResult) {
                    mConnectionBinded = true;
                    mDeferredOps.offer(op);
                } else {
                    AndroidUtils.onError(TAG, "Could not bind to service.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mDeferredOps.offer(op);
            runDefferedOps();
        }
    }

    final Queue<Operation> mDeferredOps = new ConcurrentLinkedQueue<Operation>();

    /**
     * Does nothing while there is no service proxy, so operations stay queued. One posted runnable
     * drains the whole queue in FIFO order on the host thread, and stops while the service is
     * disconnected, leaving the rest queued.
     */
    private void runDefferedOps() {
        if (mClientService != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    IReaderExtension service;
                    while ((service = mClientService) != null) {
                        Operation op = mDeferredOps.poll();
                        if (op == null) {
                            break;
                        }
                        try {
                            op.run(service);
                        } catch (RemoteException e) {
                            AndroidUtils.onError(TAG, "RemoteException in runOp.");
                        }
                    }
                }
            };
            mAsyncHandler.post(runnable);
        }
    }

    private class ClientConnection implements ServiceConnection {

        /**
         * The proxy must be stored before draining the queue, because the drain is skipped while
         * mClientService is null. Waiters in init() are woken last.
         */
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            mConnectionBinded = true;
            mClientService = IReaderExtension.Stub.asInterface(iBinder);
            runDefferedOps();
            doNotify();
        }

        /**
         * Queued operations stay put until a reconnect. Waking waiters here keeps init() from
         * blocking forever when the service goes away.
         */
        public void onServiceDisconnected(ComponentName name) {
            mConnectionBinded = false;
            mClientService = null;
            doNotify();
        }
    }

    // ============================================================================================
    // Supported Protocol Versions
    // ============================================================================================

    /**
     * Initial version.
     */
    private static final int CURRENT_EXTENSION_PROTOCOL_VERSION = 1;

    /**
     * @param protocolVersion
     * @return True if the specified version is supported by this host.
     */
    public static boolean supportsProtocolVersion(int protocolVersion) {
        // Accepts 1 through the current version. 0 is what a missing protocolVersion meta-data
        // entry reads as, and it is rejected along with negatives.
        return protocolVersion > 0 && protocolVersion <= CURRENT_EXTENSION_PROTOCOL_VERSION;
    }

}
