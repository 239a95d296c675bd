/*
 * The NFC write requests waiting for a tag. write() queues a job under a random id, lets its
 * caller bring up the prompt (NfcWriteActivity finds the job by that id), and waits for the
 * Report the prompt completes; a prompt that closes without an answer leaves the wait to time
 * out. The job is forgotten once the wait ends either way.
 */
package dev.a17.bridavex.link

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

object WriteJobs {
    /** One tag to write: [text] (a link or plain text) and the [result] the prompt completes. */
    class Job(val id: String, val text: String) {
        val result = CompletableFuture<Report>()
    }

    private val jobs = ConcurrentHashMap<String, Job>()

    /** The waiting job with this id, or null when it is unknown or already over. */
    fun get(id: String): Job? = jobs[id]

    /**
     * Queues [text], calls [show] with the new job, and returns the prompt's Report, or a
     * `written:false` one with reason "timeout" after [waitMs].
     */
    fun write(text: String, waitMs: Long, show: (Job) -> Unit): Report {
        val job = Job(randomId(), text)
        jobs[job.id] = job
        return try {
            show(job)
            job.result.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            Report("⏱ No tag was held to Defender in time. Nothing was written.",
                JSONObject().put("written", false).put("reason", "timeout"))
        } finally {
            jobs.remove(job.id)
        }
    }
}
