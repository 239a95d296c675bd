/*
 * Small top-level helpers the screens share: the keyed string lookup, sentence case for labels
 * written in capitals, the field-kit switch that the Home screen's long press stores, and the
 * package manager questions (is an app installed, how to launch it).
 */
package dev.a17.bridavex

import android.content.Context
import android.content.Intent

/** The string stored under [key]; this build carries no keyed table, so the key comes back as it is. */
fun strap(key: String): String = key

/**
 * A label written in capitals, in sentence case: "HOLD A TAG\nTO THE BACK" gives
 * "Hold a tag\nto the back", "+ WATCH" gives "+ Watch". The word "I" stays upper case.
 */
fun sentence(s: String): String {
    val low = s.lowercase().replace(Regex("\\bi\\b"), "I")
    val first = low.indexOfFirst { it.isLetter() }
    return if (first < 0) low else low.substring(0, first) + low[first].uppercaseChar() + low.substring(first + 1)
}

/** The owner's field kit (extra, owner-only content) is shown; Home's long press toggles it. */
fun fieldKit(ctx: Context): Boolean =
    ctx.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("fieldKit", false)

/** The app [pkg] is installed on this phone. */
fun isInstalled(ctx: Context, pkg: String): Boolean =
    runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess

/** The intent that opens the app [pkg], or null when it is not installed or has no launcher entry. */
fun launchIntent(ctx: Context, pkg: String): Intent? = ctx.packageManager.getLaunchIntentForPackage(pkg)
