/*
 * Reads sky conditions from packed RGB pixel arrays and estimates sun position, exposure and rain
 * odds. The cheap `classify` pass and the fuller `features` pass each turn a frame into ratios.
 * `kind` maps `Features` to a label through an ordered rule list. `warmShift` feeds `features` by
 * raising its red/blue cloud thresholds near sunset. `sunElevation`, `solarHour` and
 * `hoursToSunset` share one low-precision solar model. `rainChance` blends a `Forecast` prior with
 * `Local` measurements in log-odds.
 */
package dev.a17.bridavex.link

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Sky image and sun-position math on plain arrays. */
object SkyMath {

    /**
     * skyShare is sky pixels over all scanned pixels, cover is neutral over sky, dark is capped at
     * 1, and luma is the mean luma scaled to 0..1, all taken over the top two thirds of rows only.
     */
    data class Sky(val skyShare: Double, val cover: Double, val dark: Double, val luma: Double)

    /** Cheap sky read over the upper two thirds of the frame: sky share, neutral (cloud) share, dark share, mean luma. */
    fun classify(px: IntArray, w: Int, h: Int): Sky {
        /**
         * Holds the max channel of each neutral pixel; its percentiles drive the dark measure.
         */
        val sats = ArrayList<Int>()
        val yEnd = h * 2 / 3
        var bluish = 0; var neutral = 0; var other = 0; var lumaSum = 0.0
        for (y in 0 until yEnd) for (x in 0 until w) {
            val c = px[y * w + x]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
            val sat = if (mx == 0) 0.0 else (mx - mn).toDouble() / mx
            lumaSum += 0.299 * r + 0.587 * g + 0.114 * b
            when {
                // Bluish is tested first, so a pixel counts in exactly one bucket and bluish +
                // neutral + other equals the scanned pixel count.
                b > 1.12 * r && b >= g * 0.95 && sat > 0.12 && mx > 50 -> bluish++
                sat < 0.16 && mx > 45 -> { neutral++; sats.add(mx) }
                else -> other++
            }
        }
        val sky = bluish + neutral
        val total = max(other + sky, 1)
        /**
         * With no sky pixels, sats is empty, so the percentile steps below are skipped.
         */
        if (sky == 0) return Sky(0.0, 0.0, 0.0, lumaSum / total / 255)
        sats.sort()
        /**
         * Index of the 90th percentile, clamped to the last element; for 100 entries this is index
         * 90.
         */
        val p90 = sats.getOrElse(minOf((sats.size * 0.9).toInt(), sats.size - 1)) { 255 }
        /**
         * Counts neutral pixels under 60 % of p90, e.g. below 60 when p90 is 100.
         */
        val dark = sats.count { it < p90 * 0.6 }
        // A dim neutral field (90th percentile below 110) adds half its pixels as dark.
        val dark2 = dark + if (p90 < 110) sats.size / 2 else 0
        /**
         * dark counts neutral pixels only but is divided by all sky pixels; e.g. 60 dark of 200
         * sky gives 0.3.
         */
        return Sky(sky.toDouble() / total, neutral.toDouble() / sky,
            min(1.0, dark2.toDouble() / sky), lumaSum / total / 255)
    }

    /** Warm-light bias in [0..0.12], growing as the sun drops below +12° and full from 0° down. */
    fun warmShift(elev: Double?): Double = when {
        // Example: elevation 6° gives (12 − 6) · 0.01 = 0.06; −3° clamps to 0 and gives the full
        // 0.12.
        elev == null || elev >= 12.0 -> 0.0
        else -> (12.0 - maxOf(0.0, elev)) * 0.12 / 12.0
    }

    /**
     * Filled by `features`: sky is the flood-filled share of the frame, cover is bright cloud over
     * sky, thin is mid cloud over bright, big is the largest core blob over sky, fine is texture,
     * coh is mean coherence, contrast is on a 0..1 luma scale, and lines is the streak count.
     */
    data class Features(
        val sky: Double, val cover: Double, val thin: Double,
        val dark: Double, val big: Double, val blobs: Int,
        val fine: Double, val coh: Double, val contrast: Double, val lines: Int,
        /** Height/width of the bounding box of the largest core-cloud blob. */
        val tall: Double = 0.0,
        /** A small clipped area under a dim, almost fully covered sky: the sun behind a veil. */
        val sunDisc: Boolean = false,
    )

    /**
     * Sky features: a 4-neighbour flood fill from the top row through pixels that look like sky
     * or clipped bright cloud, then cloud masks by red/blue ratio and their texture, orientation,
     * contrast and line measures. [warm] is [warmShift] for the scene elevation.
     */
    fun features(px: IntArray, w: Int, h: Int, warm: Double = 0.0): Features {
        val n = w * h
        val r = DoubleArray(n); val g = DoubleArray(n); val b = DoubleArray(n)
        val lum = DoubleArray(n); val skyC = BooleanArray(n)
        for (i in 0 until n) {
            val c = px[i]
            r[i] = ((c shr 16) and 0xFF).toDouble(); g[i] = ((c shr 8) and 0xFF).toDouble(); b[i] = (c and 0xFF).toDouble()
            val mx = max(r[i], max(g[i], b[i])); val mn = min(r[i], min(g[i], b[i]))
            val sat = if (mx > 0) (mx - mn) / mx else 0.0
            lum[i] = 0.299 * r[i] + 0.587 * g[i] + 0.114 * b[i]
            // Pixels that are bluish, grey or clipped are candidate sky; clipping is included so
            // bright cloud and the sun do not break the fill.
            val isBlue = b[i] >= r[i] && b[i] >= g[i] * 0.9 && mx > 50
            val isGray = sat < 0.16 && mx > 45
            val isClip = mx >= 240
            skyC[i] = isBlue || isGray || isClip
        }
        // flood fill from the top row
        val sky = BooleanArray(n); val st = ArrayDeque<Int>()
        /**
         * Seeding only from the top row means sky regions not 4-connected to it are never marked,
         * even if they pass the colour test.
         */
        for (x in 0 until w) if (skyC[x]) { sky[x] = true; st.add(x) }
        while (st.isNotEmpty()) {
            // removeLast makes the deque a stack, a depth-first fill; the visit order does not
            // change the final mask.
            val p = st.removeLast(); val x = p % w; val y = p / w
            for ((nx, ny) in neighbors) {
                val xx = x + nx; val yy = y + ny
                if (xx in 0 until w && yy in 0 until h) {
                    val q = yy * w + xx
                    if (skyC[q] && !sky[q]) { sky[q] = true; st.add(q) }
                }
            }
        }
        // red/blue ratio: core cloud >= 0.8, thinner cloud >= 0.62, the rest is dim sky (thresholds raised by warm)
        val rb = DoubleArray(n) { r[it] / max(b[it], 1.0) }
        // sun behind a veil: a small clipped share of the upper 85 % of the frame under a dim sky
        val skyMed = (0 until n).filter { sky[it] }.map { lum[it] }.sorted().let { it.getOrNull(it.size / 2) ?: 0.0 }
        /**
         * The upper 85 % of rows, e.g. indices 0 until 8500 for a 100×100 frame.
         */
        val clipRange = 0 until h * 85 / 100 * w
        val clipShare = clipRange.count { lum[it] >= 250.0 }.toDouble() / max(1, clipRange.last + 1)
        /**
         * Example: 50 pixels at luma ≥ 250 in those 8500 give about 0.0059, inside the band, so
         * with a sky median ≤ 120 the frame is a candidate.
         */
        val sunCandidate = clipShare in 0.004..0.03 && skyMed <= 120.0
        var sky1 = 0; var mid = 0; var core = 0
        val warmCore = BooleanArray(n); val bcMask = BooleanArray(n); val bdMask = BooleanArray(n)
        for (i in 0 until n) if (sky[i]) {
            sky1++
            when {
                // warm shifts both cuts up, so at warm 0.12 a pixel needs a ratio of 0.92 to count
                // as core.
                rb[i] >= 0.8 + warm -> { warmCore[i] = true; bcMask[i] = true; core++ }
                rb[i] >= 0.62 + warm -> { bcMask[i] = true; mid++ }
                else -> bdMask[i] = true
            }
        }
        val bright = mid + core
        /**
         * Past this guard bright ≥ 30, so skyLum is non-empty and the divisions by bright and
         * skyLum.size have nonzero divisors.
         */
        if (sky1 < 0.05 * n || bright < 30) {
            return Features(sky1.toDouble() / n, if (sky1 > 0) bright.toDouble() / sky1 else 0.0,
                0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0, 0)
        }
        // core dark = core pixels whose luma is well below core 90th percentile
        val skyLum = (0 until n).filter { bcMask[it] }.map { lum[it] }.sorted()
        /**
         * 90th percentile of bright-cloud luma, clamped to the last index.
         */
        val p90 = skyLum[minOf((skyLum.size * 0.9).toInt(), skyLum.size - 1)]
        val dark = skyLum.count { it < 0.6 * p90 }.toDouble() / skyLum.size

        // connected components of the core mask
        val seen = BooleanArray(n); var bestArea = 0; var bestBBoxW = 0; var bestBBoxH = 0; var blobs = 0
        /**
         * The same stack is reused; it is empty here because the flood fill drained it.
         */
        for (i in 0 until n) if (warmCore[i] && !seen[i]) {
            seen[i] = true; st.add(i); var area = 0; var minX = w; var maxX = 0; var minY = h; var maxY = 0
            while (st.isNotEmpty()) {
                val p = st.removeLast(); area++; val x = p % w; val y = p / w
                if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
                for ((nx, ny) in neighbors) { val xx = x + nx; val yy = y + ny
                    if (xx in 0 until w && yy in 0 until h) { val q = yy * w + xx
                        if (warmCore[q] && !seen[q]) { seen[q] = true; st.add(q) } } }
            }
            // The largest blob is kept regardless of size, while only blobs of at least 0.2 % of
            // sky pixels add to the count.
            if (area > bestArea) { bestArea = area; bestBBoxW = maxX - minX + 1; bestBBoxH = maxY - minY + 1 }
            if (area >= 0.002 * sky1) blobs++
        }
        /**
         * aspect becomes `tall`; with no core pixels the width stays 0 and aspect is 0.
         */
        val aspect = if (bestBBoxW > 0) bestBBoxH.toDouble() / bestBBoxW else 0.0

        // texture: Laplacian energy on bright pixels, normalised by their luma spread
        var lumSum = 0.0
        for (i in 0 until n) if (bcMask[i]) lumSum += lum[i]
        val mean = lumSum / bright
        var lap = 0.0
        /**
         * Border pixels are skipped because the 4-neighbour Laplacian needs all four neighbours,
         * yet the sum is still divided by all bright pixels.
         */
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x; if (!bcMask[i]) continue
            lap += kotlin.math.abs(lum[i - 1] + lum[i + 1] + lum[i - w] + lum[i + w] - 4 * lum[i])
        }
        var spread = 0.0
        for (i in 0 until n) if (bcMask[i]) spread += (lum[i] - mean) * (lum[i] - mean)
        /**
         * Dividing by the standard deviation plus 1 makes the value scale-free and keeps a flat
         * region (spread 0) from dividing by zero.
         */
        val texture = lap / bright / (sqrt(spread / bright) + 1)
        // orientation coherence via structure tensor
        val gx = DoubleArray(n); val gy = DoubleArray(n)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            // Central differences, with the neighbour index clamped at the frame edge so edge
            // gradients use one side.
            gx[i] = (lum[y * w + min(x + 1, w - 1)] - lum[y * w + max(x - 1, 0)]) / 2.0
            gy[i] = (lum[min(y + 1, h - 1) * w + x] - lum[max(y - 1, 0) * w + x]) / 2.0
        }
        // tensor components averaged over a 9x9 box
        val gxx = boxBlur(DoubleArray(n) { gx[it] * gx[it] }, w, h, 4)
        val gyy = boxBlur(DoubleArray(n) { gy[it] * gy[it] }, w, h, 4)
        val gxy = boxBlur(DoubleArray(n) { gx[it] * gy[it] }, w, h, 4)
        var coh = 0.0; var cc = 0
        for (i in 0 until n) if (bcMask[i]) {
            // Computes (λ1 − λ2)/(λ1 + λ2) of the smoothed tensor, ranging from 0 for isotropic to
            // 1 for one dominant direction; pixels with energy ≤ 4 are skipped as too flat to
            // carry a direction.
            if (gxx[i] + gyy[i] > 4.0) { coh += sqrt((gxx[i] - gyy[i]) * (gxx[i] - gyy[i]) + 4 * gxy[i] * gxy[i]) / (gxx[i] + gyy[i] + 1e-6); cc++ }
        }
        /**
         * Fewer than 51 qualifying pixels gives 0 instead of an unstable mean.
         */
        val coherence = if (cc > 50) coh / cc else 0.0

        // contrast = 75th percentile luma of bright cloud minus median luma of dim sky
        val sl = (0 until n).filter { bdMask[it] }.map { lum[it] }.sorted()
        val contrast = if (sl.size > 30) {
            (skyLum[(skyLum.size * 0.75).toInt()] - sl[sl.size / 2]) / 255.0
        } else 0.0

        /**
         * sunDisc also needs at least 90 % of sky pixels to be bright cloud.
         */
        return Features(sky1.toDouble() / n, bright.toDouble() / sky1, mid.toDouble() / bright, dark,
            bestArea.toDouble() / sky1, blobs, texture, coherence, contrast, lines(rb, sky, w, h), aspect,
            sunCandidate && bright >= sky1 * 0.9)
    }

    /**
     * 4-connectivity: diagonal pixels are not neighbours in either fill.
     */
    private val neighbors = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

    /** Mean over a (2k+1)² box clipped to the frame, via a summed-area table. */
    private fun boxBlur(v: DoubleArray, w: Int, h: Int, k: Int): DoubleArray {
        // The table has one extra zero row and column, so rectangle sums need no edge checks.
        val sw = w + 1
        val table = DoubleArray((h + 1) * sw)
        for (y in 0 until h) for (x in 0 until w) {
            val row = (y + 1) * sw + x
            val above = y * sw + x
            table[row + 1] = v[y * w + x] + table[above + 1] + table[row] - table[above]
        }
        val out = DoubleArray(w * h)
        for (i in 0 until w * h) {
            val x = i % w; val y = i / w
            val x0 = max(0, x - k); val x1 = min(w, x + k + 1)
            val y0 = max(0, y - k); val y1 = min(h, y + k + 1)
            val bottom = y1 * sw; val top = y0 * sw
            // Inclusion–exclusion over the table; at corner (0,0) with k = 4 the window is 5×5, so
            // the divisor is 25, not 81.
            out[i] = (table[bottom + x1] - table[top + x1] - table[bottom + x0] + table[top + x0]) / ((x1 - x0) * (y1 - y0))
        }
        return out
    }

    /** Number of distinct straight streaks in the sky's red/blue top-hat residue (Hough transform). */
    private fun lines(rb: DoubleArray, sky: BooleanArray, w: Int, h: Int): Int {
        val n = w * h
        val e = DoubleArray(n); val min1 = DoubleArray(n); val open = DoubleArray(n)
        // A 7×7 erosion then dilation, done separably; min1 is reused and ends up holding the
        // opened map.
        minH(h, w, 3, rb, min1); minV(h, w, 3, min1, e); maxH(h, w, 3, e, open); maxV(h, w, 3, open, min1)
        // Top-hat residue: sky pixels standing above the opened red/blue map
        val lx = ArrayList<Int>(); val ly = ArrayList<Int>()
        // Keeps sky pixels whose ratio exceeds the opened map by more than 0.06, i.e. thin
        // features narrower than the 7-pixel window.
        for (i in 0 until n) if (sky[i] && rb[i] - min1[i] > 0.06) { lx.add(i % w); ly.add(i / w) }
        // Fewer than 30 residue pixels is too little to vote; more than 12 % of sky means broad
        // texture, not streaks.
        if (lx.size < 30 || lx.size.toDouble() > 0.12 * sky.count { it }) return 0
        // Hough on the sparse pixel list
        val maxR = kotlin.math.hypot(w.toDouble(), h.toDouble()).toInt()
        // 90 angle bins over 0..π, 2° each; distance is offset by maxR so negative ρ maps to a
        // valid index.
        val acc = Array(90) { IntArray(2 * maxR + 1) }
        for (t in 0 until 90) {
            val th = kotlin.math.PI * t / 90; val ct = cos(th); val st = sin(th)
            // With θ in [0, π), ρ lies in [−w, w+h], so the truncated index stays within
            // 0..2·maxR.
            for (i in lx.indices) acc[t][(lx[i] * ct + ly[i] * st).toInt() + maxR]++
        }
        val peaks = ArrayList<Triple<Int, Int, Int>>()
        // A line needs votes from at least 30 % of the frame width, e.g. 60 pixels at w = 200.
        for (t in 0 until 90) for (r in acc[t].indices) if (acc[t][r] >= 0.30 * w) peaks.add(Triple(t, r, acc[t][r]))
        // Greedy non-max suppression: keep strongest, drop near-duplicates (angle ±3, r ±6).
        if (peaks.size > 1) peaks.sortByDescending { it.third }
        val kept = ArrayList<Pair<Int, Int>>()
        for ((t, r) in peaks)
            // Three angle bins is ±6°; strongest peaks are visited first, so each kept line
            // absorbs its weaker near-duplicates.
            if (kept.none { kotlin.math.abs(it.first - t) <= 3 && kotlin.math.abs(it.second - r) <= 6 })
                kept.add(t to r)
        return kept.size
    }

    /**
     * These four helpers are 1-D min/max filters of radius k with the index clamped to the edge;
     * src and dst must differ because dst is written while src is read.
     */
    private fun minH(h: Int, w: Int, k: Int, src: DoubleArray, dst: DoubleArray) {
        for (y in 0 until h) for (x in 0 until w) {
            var m = Double.MAX_VALUE
            for (dx in -k..k) m = minOf(m, src[y * w + (x + dx).coerceIn(0, w - 1)]); dst[y * w + x] = m
        }
    }
    private fun minV(h: Int, w: Int, k: Int, src: DoubleArray, dst: DoubleArray) {
        for (y in 0 until h) for (x in 0 until w) {
            var m = Double.MAX_VALUE
            for (dy in -k..k) m = minOf(m, src[(y + dy).coerceIn(0, h - 1) * w + x]); dst[y * w + x] = m
        }
    }
    private fun maxH(h: Int, w: Int, k: Int, src: DoubleArray, dst: DoubleArray) {
        for (y in 0 until h) for (x in 0 until w) {
            var m = -Double.MAX_VALUE
            for (dx in -k..k) m = maxOf(m, src[y * w + (x + dx).coerceIn(0, w - 1)]); dst[y * w + x] = m
        }
    }
    private fun maxV(h: Int, w: Int, k: Int, src: DoubleArray, dst: DoubleArray) {
        for (y in 0 until h) for (x in 0 until w) {
            var m = -Double.MAX_VALUE
            for (dy in -k..k) m = maxOf(m, src[(y + dy).coerceIn(0, h - 1) * w + x]); dst[y * w + x] = m
        }
    }

    /** Convert features to a sky-state label. */
    fun kind(f: Features): String {
        // Rules are tried in order and the first match wins, so moving a rule changes the labels
        // the rules below it can still reach.
        if (f.sky < 0.25) return "unknown"
        if (f.cover < 0.08) return "clear"
        if (f.dark >= 0.35) return "storm"
        if (f.cover >= 0.9 && f.fine < 0.22 && f.contrast < 0.1) {
            return if (f.sunDisc) "veil" else "overcast"
        }
        // Three independent rules can yield "towering": large dark contrasty cores, tall core
        // blobs, or a large smooth core at moderate cover.
        if (f.big >= 0.3 && f.contrast >= 0.45 && f.dark >= 0.18) return "towering"
        if (f.tall >= 0.9 && f.big >= 0.2 && f.cover < 0.9) return "towering"
        if (f.big >= 0.3 && f.thin <= 0.35 && f.cover in 0.45..0.9 && f.contrast < 0.3)
            return "towering"
        if (f.lines >= 3 && f.thin >= 0.6) return "contrails"
        if (f.coh >= 0.7 && f.thin >= 0.45 && f.fine < 0.35) {
            return if (f.coh >= 0.75 && f.cover >= 0.5) "jet-cirrus" else "cirrus"
        }
        if (f.fine >= 0.45 && f.contrast < 0.4 && f.big < 0.4) return "cloudlets"
        if (f.cover >= 0.85 && f.thin < 0.35 && f.contrast >= 0.15) return "stratocumulus"
        if (f.contrast >= 0.3 && f.thin < 0.55) return "cumulus"
        if (f.thin >= 0.6) return "cirrus"
        return "mixed"
    }

    /**
     * Exposure value (EV100) of the metered exposure, shifted by the scene luma
     * relative to 0.46. Null without usable metadata.
     */
    fun ev(fNumber: Double, exposureNs: Long, iso: Int, luma: Double): Double? {
        // Non-positive settings or near-black luma would make a log undefined or meaningless, so
        // null is returned.
        if (exposureNs <= 0 || iso <= 0 || fNumber <= 0 || luma <= 0.01) return null
        val ev100 = log2(fNumber * fNumber / (exposureNs / 1e9)) - log2(iso / 100.0)
        // Example: f/2, 1/100 s, ISO 100, luma 0.46 gives log2(4 / 0.01) ≈ 8.64 with zero shift.
        return ev100 + log2(luma / 0.46)
    }

    /**
     * Natural log divided by ln 2; non-positive input yields NaN or −∞ as Math.log does.
     */
    private fun log2(x: Double) = Math.log(x) / Math.log(2.0)

    /** Local apparent solar time in hours [0, 24) at longitude [lon]. */
    fun solarHour(lon: Double, epochMs: Long): Double {
        // Same day count and solar terms as sunElevation; both must change together to stay
        // consistent.
        val dd = epochMs / 86_400_000.0 + 2440587.5 - 2451545.0
        val g = Math.toRadians((357.529 + 0.98560028 * dd) % 360)
        val q = (280.459 + 0.98564736 * dd) % 360
        val lam = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val ra = atan2(cos(Math.toRadians(23.439 - 3.6e-7 * dd)) * sin(lam), cos(lam))
        val lmst = (18.697374558 + 24.06570982441908 * dd) % 24
        // Adding 720 keeps the modulo argument positive for sums down to −720; the +12 makes hour
        // angle 0 read as 12:00.
        return (((lmst * 15 + lon - Math.toDegrees(ra)) + 720) % 360 / 15 + 12) % 24
    }

    /**
     * Hours until the sun drops below -0.83°, searched in 5-minute steps.
     * 0 if it is already below; null if it does not set within 24 h.
     */
    fun hoursToSunset(lat: Double, lon: Double, epochMs: Long): Double? {
        // Returns 0 when the sun is already below −0.83° rather than searching.
        if (sunElevation(lat, lon, epochMs) < -0.83) return 0.0
        for (minutes in 5..1440 step 5)
            if (sunElevation(lat, lon, epochMs + minutes * 60_000L) < -0.83)
                // The answer falls on the first 5-minute step below the threshold, so it can be up
                // to 5 minutes after the true crossing.
                return minutes / 60.0
        return null
    }

    /** Sun elevation in degrees. */
    fun sunElevation(lat: Double, lon: Double, epochMs: Long): Double {
        val dd = epochMs / 86_400_000.0 + 2440587.5 - 2451545.0
        val g = Math.toRadians((357.529 + 0.98560028 * dd) % 360)
        val q = (280.459 + 0.98564736 * dd) % 360
        val lam = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val eps = Math.toRadians(23.439 - 3.6e-7 * dd)
        // Declination from ecliptic longitude and obliquity; hour angle then follows from local
        // sidereal time minus right ascension.
        val dec = asin(sin(eps) * sin(lam))
        val ra = atan2(cos(eps) * sin(lam), cos(lam))
        val lmst = (18.697374558 + 24.06570982441908 * dd) % 24
        val ha = Math.toRadians(((lmst * 15 + lon - Math.toDegrees(ra)) + 720) % 360)
        val latR = Math.toRadians(lat)
        // Standard altitude relation: sin(alt) = sin(lat)·sin(dec) + cos(lat)·cos(dec)·cos(ha).
        return Math.toDegrees(asin(sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(ha)))
    }

    /**
     * rain1h is used as a probability in 0..1 and cloud is compared directly with the measured
     * cover fraction.
     */
    data class Forecast(val rain1h: Double?, val thunder1h: Double?, val cloud: Double?, val rainMm1h: Double?)

    /**
     * darkTrend30 only counts when positive; darker only counts above 1 and is capped at 3.
     */
    data class Local(val cover: Double, val dark: Double, val darkTrend30: Double, val darker: Double?)

    /**
     * Rain chance in percent: the forecast prior as log-odds, raised by the measured
     * darkness, a rising dark trend, cover above the forecast cloud and [Local.darker],
     * lowered when the measured cover is low. Without [l] the prior alone is returned.
     */
    fun rainChance(f: Forecast, l: Local?): Int {
        /**
         * Without a forecast probability, more than 0.2 mm of rain implies a 0.6 prior, otherwise
         * 0.15.
         */
        val prior = f.rain1h ?: if ((f.rainMm1h ?: 0.0) > 0.2) 0.6 else 0.15
        /**
         * Clamping keeps log-odds finite, so a prior of 0 or 1 still yields a value.
         */
        val p = prior.coerceIn(0.01, 0.99)
        if (l == null) return (p * 100).toInt()
        /**
         * Example: prior 0.6, dark 0.2 and trend 0.1 give ln 1.5 + 0.64 + 0.4 ≈ 1.45.
         */
        var z = Math.log(p / (1 - p)) + (3.2 * l.dark + 4.0 * maxOf(0.0, l.darkTrend30))
        f.cloud?.let { z += 1.2 * maxOf(0.0, l.cover - it) }
        l.darker?.let { z += 0.6 * maxOf(0.0, minOf(3.0, it) - 1.0) }
        /**
         * The penalty scales linearly from 0 at cover 0.3 to 1.8 at cover 0.
         */
        if (l.cover < 0.3) z -= 1.8 * (0.3 - l.cover) / 0.3   // dry ⇒ demote
        // no dark cloud and no darkening: lower the odds a little
        val calm = l.dark < 0.05 && l.darkTrend30 <= 0.0
        val q = if (calm) z - 0.6 else z
        /**
         * Continuing the example with cover 0.5 over cloud 0.4 and darker 2: z ≈ 2.17, giving
         * 100/(1 + e^−2.17) ≈ 89.7, truncated to 89; results stay in 1..99.
         */
        return (100 / (1 + Math.exp(-q))).toInt().coerceIn(1, 99)
    }
}
