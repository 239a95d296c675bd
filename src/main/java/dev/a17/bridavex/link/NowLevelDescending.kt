/*
 * Orders scan results by signal level, strongest first.
 */
package dev.a17.bridavex.link

import android.net.wifi.ScanResult

class NowLevelDescending : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = b.level.compareTo(a.level)
}
