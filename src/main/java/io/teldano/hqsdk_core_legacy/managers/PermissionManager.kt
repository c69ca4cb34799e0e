/*
 * Shows a confirmation dialog before asking for runtime permissions: the positive button hands the
 * permissions, activity and request code to the requestPermission utility, and the negative button
 * only closes the dialog.
 */
package io.teldano.hqsdk_core_legacy.managers

import android.app.Activity
import android.app.AlertDialog
import io.teldano.hqsdk_core_legacy.utils.requestPermission

object PermissionManager {


    fun requestPermission(
        context: Activity,
        code: Int,
        permissions: Array<String>,
        title: String = "",
        message: String = "",
        positiveButtonText: String = "",
        negativeButtonText: String = ""
    ) {
        AlertDialog.Builder(context)
            .setPositiveButton(
                positiveButtonText
            ) { _, _ ->
                requestPermission(
                    permissions,
                    context,
                    code
                )
            }
            .setNegativeButton(
                negativeButtonText
            ) { _, _ -> return@setNegativeButton }
            .create()
            .apply {
                setTitle(title)
                setMessage(message)
                show()
            }


    }
}
