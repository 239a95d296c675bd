/*
 * Tells motion from a stream of small luminance grids (64×36 from Frames.grey). The first grid
 * after construction or reset only becomes the reference. Each later grid is compared cell by
 * cell with the reference after taking out the overall brightness shift (an exposure or lamp
 * change moves every cell alike), and the share of cells that moved by more than a fixed step is
 * kept as lastArea. A share of at least MIN_AREA is motion. The reference then drifts a quarter
 * of the way toward the new grid, so slow light changes never add up to motion.
 */
package dev.a17.bridavex.link

import kotlin.math.abs

/** Motion between successive luminance grids; not thread-safe, one per watcher. */
class MotionDiff {
    private var ref: IntArray? = null

    /** Share of cells (0..1) that changed in the last grid fed. */
    var lastArea = 0.0
        private set

    /** True when [grid] differs from what came before over at least [MIN_AREA] of its cells. */
    fun feed(grid: IntArray): Boolean {
        val r = ref
        if (r == null || r.size != grid.size || grid.isEmpty()) {
            ref = grid.copyOf()
            return false
        }
        // The median difference is the overall brightness shift; cells are judged past it.
        val shift = grid.indices.map { grid[it] - r[it] }.sorted()[grid.size / 2]
        var moved = 0
        for (i in grid.indices) {
            if (abs(grid[i] - r[i] - shift) > STEP) moved++
            r[i] = (r[i] * 3 + grid[i]) / 4
        }
        lastArea = moved.toDouble() / grid.size
        return lastArea >= MIN_AREA
    }

    /** Forgets the reference; the next grid fed starts afresh. lastArea stays until then, so
     *  the motion just seen can still be told. */
    fun reset() { ref = null }

    private companion object {
        /** Luminance levels (of 255) a cell must move by to count. */
        const val STEP = 24
        /** Share of the picture that must move: 2 %, about 46 of 2304 cells. */
        const val MIN_AREA = 0.02
    }
}
