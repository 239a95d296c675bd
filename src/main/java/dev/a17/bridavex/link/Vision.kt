/*
 * Runs an object detector on camera frames and reduces the result to one coarse kind. A JPEG goes
 * through detect, is decoded and passed to the bitmap overload. That overload loads the shared
 * interpreter on first use, packs the frame as RGB bytes, runs the model and keeps the best score
 * per class that clears the threshold. kind then collapses the list to person, animal, vehicle or
 * nothing and stores it with its time, and json serialises a list for sending. Model loading and
 * inference both hold lock, so one frame is processed at a time.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * On-phone object detection: COCO EfficientDet-Lite0. The model ships in assets.
 * The class-score output is picked by its shape, and whether its values are
 * logits or probabilities is decided from their range on each run.
 */
object Vision {
    /**
     * One detected class with its best score; detect always fills the four box fields with zero,
     * so json writes a box of four zeros.
     */
    data class Seen(val label: String, val score: Float, val top: Float, val left: Float, val bottom: Float, val right: Float)

    private const val MODEL = "models/efficientdet_lite0.tflite"
    private const val TAG = "BridavexLink"
    // Minimum score for a detection; "person" may use a lower floor.
    private const val MIN_SCORE = 0.45f

    /**
     * Created once by load and then reused; written only while lock is held.
     */
    @Volatile private var interpreter: Interpreter? = null
    /**
     * Set only through kind, together with lastAt in epoch milliseconds, and volatile because
     * other threads read them.
     */
    @Volatile var lastKind: String? = null
        private set
    @Volatile var lastAt: Long = 0
        private set
    /**
     * Makes the score summary get logged on the first inference only.
     */
    @Volatile private var logged = false

    /**
     * Label groups that classify maps to a kind; labels in none of them count as nothing.
     */
    private val PEOPLE = setOf("person")
    private val ANIMALS = setOf("bird", "cat", "dog", "horse", "sheep", "cow")
    private val VEHICLES = setOf("bicycle", "car", "motorcycle", "bus", "truck")

    private val lock = Any()

    // COCO labels, index-true (90 slots; unused ones are "???").
    private val COCO = ("person,bicycle,car,motorcycle,airplane,bus,train,truck,boat,traffic light," +
            "fire hydrant,???,stop sign,parking meter,bench,bird,cat,dog,horse,sheep," +
            "cow,elephant,bear,zebra,giraffe,???,backpack,umbrella,???,???," +
            "handbag,tie,suitcase,frisbee,skis,snowboard,sports ball,kite,baseball bat,baseball glove," +
            "skateboard,surfboard,tennis racket,bottle,???,wine glass,cup,fork,knife,spoon," +
            "bowl,banana,apple,sandwich,orange,broccoli,carrot,hot dog,pizza,donut," +
            "cake,chair,couch,potted plant,bed,???,dining table,???,???,toilet," +
            "???,tv,laptop,mouse,remote,keyboard,cell phone,microwave,oven,toaster," +
            "sink,refrigerator,???,book,clock,vase,scissors,teddy bear,hair drier,toothbrush").split(",")

    /**
     * Holds the same lock as detect; Kotlin monitors are reentrant, so the call from inside detect
     * does not block, and the null check inside the lock means two first calls still build one
     * interpreter.
     */
    private fun load(ctx: Context): Interpreter = synchronized(lock) {
        interpreter ?: run {
            // Map the model straight out of the asset file.
            val buf = ctx.assets.openFd(MODEL).use { afd ->
                // The mapping covers only the model's byte range inside the asset file, given by
                // startOffset and declaredLength.
                FileInputStream(afd.fileDescriptor).use { s ->
                    s.channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
                }
            }
            val opts = Interpreter.Options().setNumThreads(2)
            val model = Interpreter(buf, opts)
            interpreter = model
            // Logs the input shape and type and each output's name, shape and type, which shows
            // which tensor detect will pick as the class scores.
            val ins = model.getInputTensor(0).shape().toList()
            val inType = model.getInputTensor(0).dataType()
            val outs = (0 until model.outputTensorCount).joinToString { i ->
                "${model.getOutputTensor(i).name()} ${model.getOutputTensor(i).shape().toList()} " +
                    "${model.getOutputTensor(i).dataType()}"
            }
            Log.i(TAG, "vision: model in $ins $inType; outs $outs")
            model
        }
    }

    /** Detect objects in one JPEG frame. Returns [] when nothing clears the bar. */
    fun detect(ctx: Context, jpeg: ByteArray): List<Seen> {
        // Any exception, including a model with no output whose last dimension exceeds 4, is
        // logged by class name only and turns into an empty list.
        return runCatching {
            // An undecodable buffer makes decodeByteArray return null, which returns an empty list
            // early.
            val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return emptyList()
            detect(ctx, bmp).also { bmp.recycle() }
        }.onFailure { Log.w(TAG, "vision: ${it.javaClass.simpleName}") }.getOrDefault(emptyList())
    }

    /** Same, one bitmap. [personFloor] can lower the bar for "person". */
    fun detect(ctx: Context, bmp: android.graphics.Bitmap, personFloor: Float = MIN_SCORE): List<Seen> = synchronized(lock) {
        val model = load(ctx)
            // The input tensor is read as [1, height, width, channels], so index 2 is width and
            // index 1 is height.
            val w = model.getInputTensor(0).shape()[2]
            val h = model.getInputTensor(0).shape()[1]
            val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
            // One byte per channel, three channels, no normalisation: a 4 by 4 input takes 48
            // bytes.
            val bb = ByteBuffer.allocateDirect(w * h * 3).order(ByteOrder.nativeOrder())
            val px = IntArray(w * h)
            scaled.getPixels(px, 0, w, 0, 0, w, h)
            // createScaledBitmap may hand back the same bitmap when the size already matches; only
            // a new copy is recycled, leaving the caller's bitmap alone.
            if (scaled != bmp) scaled.recycle()
            // Each ARGB int is split into red, green and blue bytes in that order and alpha is
            // dropped, so 0xFF102030 gives 0x10, 0x20, 0x30.
            for (p in px) {
                bb.put(((p shr 16) and 0xff).toByte())
                bb.put(((p shr 8) and 0xff).toByte())
                bb.put((p and 0xff).toByte())
            }
            bb.rewind()
            // The class-score tensor is the output whose last dimension exceeds 4
            val clsIdx = (0 until model.outputTensorCount).first { i ->
                val s = model.getOutputTensor(i).shape()
                s.last() > 4
            }
            // The shape is read as [1, n, classes]: n candidate rows, each with one score per
            // class.
            val clsShape = model.getOutputTensor(clsIdx).shape()
            val n = clsShape[1]
            val classes = clsShape[2]
            val outs = HashMap<Int, Any>()
            // Every output needs a buffer in the map, so the others get float arrays sized from
            // their own shapes, although only the class scores are read afterwards.
            val cls = Array(1) { Array(n) { FloatArray(classes) } }
            outs[clsIdx] = cls
            for (i in 0 until model.outputTensorCount) {
                if (i == clsIdx) continue
                val s = model.getOutputTensor(i).shape()
                outs[i] = Array(1) { Array(s[1]) { FloatArray(s[2]) } }
            }
            model.runForMultipleInputsOutputs(arrayOf(bb), outs)
            // Best score per class; any value outside [0, 1] means the
            // scores are logits, which then get a sigmoid
            val max = FloatArray(classes) { Float.NEGATIVE_INFINITY }
            val clsMat = cls[0]
            var logits = false
            // Reduces the n rows to a per-class maximum starting from negative infinity; a single
            // value below 0 or above 1 anywhere marks the whole tensor as logits.
            for (row in clsMat.indices) for (c in 0 until classes) {
                val v = clsMat[row][c]
                if (v > max[c]) max[c] = v
                if (v < 0f || v > 1f) logits = true
            }
            // The sigmoid is monotonic, so applying it to the maximum equals the maximum of the
            // sigmoids; a logit of 0 becomes 0.5 and a logit of 2 about 0.88.
            if (logits) for (c in 0 until classes) max[c] = (1.0 / (Math.exp(-max[c].toDouble()) + 1.0)).toFloat()
            // Logs the three best classes of the first frame only, as label=score pairs.
            if (!logged) {
                logged = true
                val top = max.withIndex().sortedByDescending { it.value }.take(3)
                    .joinToString { "${COCO.getOrNull(it.index)}=${"%.2f".format(it.value)}" }
                Log.i(TAG, "vision: ${if (logits) "logits" else "probabilities"}; top $top")
            }
            // The person threshold is the lower of personFloor and MIN_SCORE, so 0.3 gives 0.3
            // while 0.6 still gives 0.45. Indexes past the 90 labels or on a ??? slot are dropped,
            // and the result is sorted highest score first.
            max.withIndex().filter { it.value >= (if (COCO.getOrNull(it.index) == "person") personFloor.coerceAtMost(MIN_SCORE) else MIN_SCORE) }
                .mapNotNull { (c, v) -> Seen(COCO.getOrNull(c)?.takeIf { it != "???" } ?: return@mapNotNull null, v, 0f, 0f, 0f, 0f) }
                .sortedByDescending { it.score }
    }

    /** Reduce to a kind and remember it. */
    fun kind(seen: List<Seen>): String = classify(seen).also { lastKind = it; lastAt = System.currentTimeMillis() }
    /**
     * Checks people, then animals, then vehicles, so a frame with a person and a dog is person; an
     * empty list gives nothing.
     */
    fun classify(seen: List<Seen>): String = when {
        seen.any { it.label in PEOPLE } -> "person"
        seen.any { it.label in ANIMALS } -> "animal"
        seen.any { it.label in VEHICLES } -> "vehicle"
        else -> "nothing"
    }

    /**
     * Builds one object per detection with label, score and box in top, left, bottom, right order.
     */
    fun json(seen: List<Seen>): JSONArray = JSONArray().apply {
        for (s in seen) put(JSONObject()
            .put("label", s.label)
            .put("score", s.score.toDouble())
            .put("box", JSONArray(listOf(s.top, s.left, s.bottom, s.right))))
    }
}
