/*
 * Shares the phone's camera among its users (motion sentry, sky watch, photos for alerts): acquire
 * opens the back or front camera through camera2 and streams JPEG frames into an ImageReader;
 * each frame is kept as the latest, numbered by frameNo, and the capture results leave their
 * exposure for the sky reading. Every acquire is matched by a release; the camera closes with the
 * last one. snapshot takes one frame, borrowing the running camera when it points the same way.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object EyesHub {
    /** The exposure of a captured frame; [at] is SystemClock.elapsedRealtime. */
    data class Exposure(val at: Long, val fNumber: Double, val exposureNs: Long, val iso: Int)

    private val lock = Object()
    private val opening = Object()
    private var thread: HandlerThread? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var front = false
    private var sensorDeg = 90
    private var latest: ByteArray? = null

    /** How many users hold the camera now. */
    @Volatile var watching = 0
        private set
    /** Number of the latest frame; grows by one per frame. */
    @Volatile var frameNo = 0L
        private set
    /** The exposure of the latest frame that reported one. */
    @Volatile var exposure: Exposure? = null
        private set

    /** The app may use the camera. */
    fun permitted(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Takes a hold on the camera ([front] or back) and starts it when it isn't running; false when
     * it can't be opened. Call [release] afterwards either way.
     */
    fun acquire(ctx: Context, front: Boolean): Boolean {
        synchronized(opening) {
            synchronized(lock) {
                watching++
                if (device != null && this.front == front) return true
                close()
            }
            return try { open(ctx.applicationContext, front) } catch (e: Exception) {
                Log.w("BridavexLink", "eyes: camera failed ${e.javaClass.simpleName}")
                synchronized(lock) { close() }
                false
            }
        }
    }

    /** Gives back one hold; the camera closes when none is left. */
    fun release() = synchronized(lock) {
        watching = (watching - 1).coerceAtLeast(0)
        if (watching == 0) close()
    }

    /** The first frame newer than [lastNo], waiting up to [ms]; null when none came. */
    fun waitForFrame(lastNo: Long, ms: Long): ByteArray? = synchronized(lock) {
        val end = SystemClock.uptimeMillis() + ms
        while (frameNo <= lastNo || latest == null) {
            val left = end - SystemClock.uptimeMillis()
            if (left <= 0 || device == null) return null
            lock.wait(left)
        }
        latest
    }

    /** Degrees to turn a frame clockwise so it stands upright on the phone held in portrait. */
    fun uprightRotation(): Float = sensorDeg.toFloat()

    /** One JPEG from the [front] or back camera; null when not permitted or no frame came. */
    fun snapshot(ctx: Context, front: Boolean): ByteArray? {
        if (!permitted(ctx)) return null
        if (!acquire(ctx, front)) { release(); return null }
        return try {
            // A freshly opened camera needs a few frames to settle its exposure.
            var no = frameNo
            repeat(4) { waitForFrame(no, 3_000) ?: return null; no = frameNo }
            waitForFrame(no, 3_000)
        } finally {
            release()
        }
    }

    private fun open(ctx: Context, front: Boolean): Boolean {
        val cm = ctx.getSystemService(CameraManager::class.java) ?: return false
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: return false
        val chars = cm.getCameraCharacteristics(id)
        // The largest JPEG size no wider than 1280, else 640×480.
        val size = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)
            ?.filter { it.width <= 1280 }?.maxByOrNull { it.width * it.height }
        val ht = HandlerThread("bridavex-eyes").also { it.start() }
        val handler = Handler(ht.looper)
        val ir = ImageReader.newInstance(size?.width ?: 640, size?.height ?: 480, ImageFormat.JPEG, 2)
        ir.setOnImageAvailableListener({ r ->
            val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            try {
                val b = img.planes[0].buffer
                val jpeg = ByteArray(b.remaining()).also { b.get(it) }
                synchronized(lock) { latest = jpeg; frameNo++; lock.notifyAll() }
            } finally {
                img.close()
            }
        }, handler)
        synchronized(lock) {
            thread = ht; reader = ir; this.front = front
            sensorDeg = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        }

        val opened = CountDownLatch(1)
        var failed = false
        cm.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                synchronized(lock) {
                    if (reader !== ir) { d.close(); return }
                    device = d
                }
                @Suppress("DEPRECATION")
                d.createCaptureSession(listOf(ir.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        synchronized(lock) { session = s }
                        val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(ir.surface)
                            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        }.build()
                        runCatching {
                            s.setRepeatingRequest(req, object : CameraCaptureSession.CaptureCallback() {
                                override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
                                    val f = result.get(android.hardware.camera2.CaptureResult.LENS_APERTURE) ?: return
                                    val t = result.get(android.hardware.camera2.CaptureResult.SENSOR_EXPOSURE_TIME) ?: return
                                    val iso = result.get(android.hardware.camera2.CaptureResult.SENSOR_SENSITIVITY) ?: return
                                    exposure = Exposure(SystemClock.elapsedRealtime(), f.toDouble(), t, iso)
                                }
                            }, handler)
                        }.onFailure { failed = true }
                        opened.countDown()
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) { failed = true; opened.countDown() }
                }, handler)
            }
            override fun onDisconnected(d: CameraDevice) { d.close(); synchronized(lock) { if (device === d) close() } }
            override fun onError(d: CameraDevice, error: Int) {
                failed = true; d.close(); opened.countDown()
            }
        }, handler)
        if (!opened.await(5, TimeUnit.SECONDS) || failed) {
            synchronized(lock) { close() }
            return false
        }
        Log.i("BridavexLink", "eyes: camera ${if (front) "front" else "back"} on")
        return true
    }

    // Called with the lock held.
    private fun close() {
        runCatching { session?.close() }
        runCatching { device?.close() }
        runCatching { reader?.close() }
        thread?.quitSafely()
        session = null; device = null; reader = null; thread = null; latest = null
        lock.notifyAll()
    }
}
