/*
 * Android service that exposes the writeEvent binder to clients and forwards each event string to
 * the shared analytics tracker. On creation it runs the one-time update check and initializes the
 * tracker with this service. On destruction it uninitializes the tracker.
 */
package com.lenovo.lps.service.send;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.service.AutoUpdateService;

public class SingleSendService extends Service {
    private static final String TAG = "SingleSendService";
    private static int count = 0;
    private AnalyticsTracker tracker = AnalyticsTracker.getInstance();
    private ISingleSendProcess.Stub mBinder = new ISingleSendProcess.Stub() {
        @Override
        public boolean writeEvent(String eventStr) throws RemoteException {
            // For calls from other processes this runs on a binder thread, and the tracker's
            // result reaches the caller through the reply parcel.
            return SingleSendService.this.tracker.trackEventStr(eventStr);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind " + intent.toString() + " " + this.mBinder.toString());
        return this.mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        AutoUpdateService.getInstance(getApplicationContext()).start();
        this.tracker.initialize(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind " + intent.toString());
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        this.tracker.unInitialize(false);
    }
}
