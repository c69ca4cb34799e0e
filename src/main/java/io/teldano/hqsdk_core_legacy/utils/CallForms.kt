package io.teldano.hqsdk_core_legacy.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

// The forms in which the SDK's files call the helpers of Utils.kt. They sit in their own file
// because beside their namesakes they would clash on the JVM.

fun debug(msg: String, tag: String): String = msg.debug(tag)
fun error(msg: String, tag: String): String = msg.error(tag)
fun getDebug(msg: String): String = msg.getDebug()
fun getError(msg: String): String = msg.getError()
fun hqmSp(context: Context): SharedPreferences = context.hqmSp()
fun getGson(): Gson = gson
fun getId(context: Context): String? = context.getId()
/**
 * A getter, so each read calls getReflectedApplication() again.
 */
val reflectedApplication: Application? get() = getReflectedApplication()
/**
 * The same call, with the receiver string moved to the first argument.
 */
suspend fun String.guard(tag: String, function: suspend () -> Unit) = guard(this, tag, function)
fun requestPermission(permissions: Array<out String>, ctx: Activity, code: Int): Boolean = permissions.requestPermission(ctx, code)
