/*
 * Bound Android service that exposes a uuid through the IHqmUuid binder: each getUuid call asks
 * HQSdk.fetchUuid with the application context and returns null if that throws.
 */
package io.teldano.hq_core.services;

import sdk.internal.util.ErrorReporter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import io.teldano.hqsdk_core_legacy.HQSdk;
import io.teldano.hq_core.IHqmUuid;

public class HqmUuidService extends Service {

    /**
     * One binder instance per service, handed to every client in onBind.
     */
    public final IHqmUuid.Stub uuidBinder = new IHqmUuid.Stub() {
        @Override
        public String getUuid() {

            String result;
            try {
                result = HQSdk.fetchUuid(getApplicationContext());
            } catch (Exception e) {
                // The exception is reported and swallowed, so the caller receives null rather than
                // a failure.
                ErrorReporter.report(e);
                result = null;
            }

            return result;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return uuidBinder;
    }
}
