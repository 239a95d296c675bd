package dev.a17.bridavex.link

import android.Manifest
import android.app.Application
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EyesHubTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun noPhotoWithoutCameraPermissionOrCamera() {
        LinkState.camReady = true
        // Not permitted: the alert goes out without a photo.
        assertNull(Clips.photo(app))
        assertNull(EyesHub.snapshot(app, false))
        // Permitted, but the phone has no back camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertNull(EyesHub.snapshot(app, false))
        assertNull(EyesHub.waitForFrame(EyesHub.frameNo, 10))
    }
}
