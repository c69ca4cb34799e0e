package sdk.internal.util;

import io.teldano.hqsdk_core_legacy.HQSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's error reports: each is queued as an hqm_error event, as the SDK's managers queue
 * theirs, and goes out with the next upload.
 */
public class ErrorReporter {

    public static void report(Throwable e) {
        Map<String, Object> data = new HashMap<>();
        // A null message shows as "null"; the trace is one line of frames joined by ", " in
        // brackets.
        data.put("error", e.getLocalizedMessage() + "\n" + Arrays.toString(e.getStackTrace()));
        data.put("utc", System.currentTimeMillis());
        HQSdk.logEvent("hqm_error", data);
    }
}
