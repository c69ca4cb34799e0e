/*
 * Static facade over HQSdk in which each method forwards to the matching HQSdk call, passing the
 * application context wherever a context is taken. init logs the initialization outcome to logcat,
 * and the two group lookups flatten the synchronous user group list into string arrays. Any call
 * order HQSdk needs applies unchanged.
 */
package io.teldano.hq_unity;

import android.content.Context;
import android.util.Log;

import io.teldano.hqsdk_core_legacy.HQSdk;
import io.teldano.hqsdk_core_legacy.api.interfaces.HqmCallback;
import io.teldano.hq_core.models.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HqmUnity {

    public static void init(Context context, String appToken, boolean needDebug) {
        // Passing the application context rather than the caller's keeps the SDK from holding a
        // short-lived context such as an activity.
        HQSdk.init(context.getApplicationContext(), appToken, needDebug, new HqmCallback<Void>() {
            @Override
            public void onSuccess(Void item) {
                // Success is logged at error level, the same level as failure.
                Log.e("HQMonitor", "HQM init successful");
            }

            @Override
            public void onError(Throwable t) {
                Log.e("HQMonitor", "HQM init failed: " + t.getMessage());
            }
        });
    }

    public static void logEvent(String eventName, String value) {
        HQSdk.logEvent(eventName, value);
    }

    public static void logEvent(String eventName, Map<String, String> data) {
        HQSdk.logEvent(eventName, data);
    }

    /**
     * Blocks on HQSdk.getUserGroupsSync. A null list yields a one-element array holding an empty
     * string, while an empty list yields a zero-length array; three groups give three ids in list
     * order, with any null id copied as null.
     */
    public static String[] getGroupIdList(Context context) {
        ArrayList<String> segment_id_list = new ArrayList<>();
        List<UserGroup> userGroupList = HQSdk.getUserGroupsSync(context.getApplicationContext());
        if (userGroupList == null) return new String[] {""};
        for (UserGroup userGroup: userGroupList)
            segment_id_list.add(userGroup.segment_id);
        return segment_id_list.toArray(new String[0]);
    }

    /**
     * Same null, empty and ordering behaviour as getGroupIdList, but collecting segment_name.
     */
    public static String[] getGroupNameList(Context context) {
        ArrayList<String> segment_name_list = new ArrayList<>();
        List<UserGroup> userGroupList = HQSdk.getUserGroupsSync(context.getApplicationContext());
        if (userGroupList == null) return new String[] {""};
        for (UserGroup userGroup: userGroupList)
            segment_name_list.add(userGroup.segment_name);
        return segment_name_list.toArray(new String[0]);
    }

    public static void start(Context context) {
        HQSdk.start(context.getApplicationContext());
    }

    public static void requestUserData(String email) {
        HQSdk.requestUserData(email);
    }

    public static void deleteUserData() {
        HQSdk.deleteUserData();
    }

    public static String getUuid() {
        return HQSdk.getUuid();
    }
}
