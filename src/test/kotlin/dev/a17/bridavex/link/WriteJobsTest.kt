/*
 * Exercises the blocking write handoff. WriteJobs.write registers a job, calls back with it, then
 * waits until its result future is completed or the timeout passes, and in both cases the job is
 * removed afterwards.
 */
package dev.a17.bridavex.link

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class WriteJobsTest {
    @Test
    fun theRequestGetsWhatThePromptCompletes() {
        var id = ""
        val done = Report("written", JSONObject().put("written", true))
        val r = WriteJobs.write("https://example.org", 5_000) { job ->
            id = job.id
            // The prompt finds the job by the id in its intent and completes it from its thread.
            Thread {
                val found = WriteJobs.get(job.id)!!
                assertEquals("https://example.org", found.text)
                // Completing the future from another thread is what unblocks the waiting write.
                found.result.complete(done)
            }.start()
        }
        // write returns the very Report passed to complete, not an equal one.
        assertSame(done, r)
        assertNull(WriteJobs.get(id))
    }

    @Test
    fun aPromptThatNeverAnswersTimesOut() {
        var id = ""
        // The callback never completes the job, so write gives up once the 200 limit passes.
        val r = WriteJobs.write("text", 200) { id = it.id }
        assertFalse(r.json.getBoolean("written"))
        assertEquals("timeout", r.json.getString("reason"))
        assertNull(WriteJobs.get(id))
    }
}
