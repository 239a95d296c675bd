/*
 * Exercises the link's provisioning paths and a few small state rules under Robolectric. A test
 * broadcast, the device-owner admin callback and the policy compliance activity each deliver a
 * key, relay URL and home SSID, and the shared provisioned check asserts that all of them landed.
 * The other tests cover the newest-first link log and what protected mode turns off and prunes.
 * Cloud is stopped after each test, so a dial to the refused relay port doesn't carry over into
 * the next test.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import dev.a17.bridavex.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LinkCoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    // a closed loopback port: Cloud dials it and gets refused
    private val relay = "http://127.0.0.1:9"

    @After fun cloudOff() = Cloud.stop()

    private fun provisioned(key: String) {
        assertTrue(Provisioning.done(ctx))
        assertTrue(LinkState.enabled(ctx))
        assertEquals(key, LinkState.key(ctx))
        assertEquals(relay, Cloud.url(ctx))
        assertEquals("Home-5G", Home.ssid(ctx))
    }

    @Test
    fun testBroadcastProvisionsThePhoneAndOneWithoutKeyDoesNot() {
        ctx.sendBroadcast(Intent(ctx, TestProvisionReceiver::class.java))
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Provisioning.done(ctx))

        // The cloud URL is sent with a trailing slash, and provisioned expects it stored without
        // one.
        ctx.sendBroadcast(
            Intent(ctx, TestProvisionReceiver::class.java)
                .putExtra("key", "k-123").putExtra("cloud", "$relay/")
                .putExtra("name", "Hall phone").putExtra("home", "Home-5G")
        )
        shadowOf(Looper.getMainLooper()).idle()
        provisioned("k-123")
    }

    private fun adminExtras() = PersistableBundle().apply {
        putString("key", "k-admin"); putString("cloud", relay); putString("home", "Home-5G")
    }

    @Test
    fun deviceAdminProvisionsAppliesPoliciesAndOpensTheApp() {
        val admin = ComponentName(ctx, DefenderAdmin::class.java)
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        // The shadow must see DefenderAdmin as device owner for the permission policy and grant
        // asserted below to hold.
        shadowOf(dpm).setDeviceOwner(admin)
        DefenderAdmin().onProfileProvisioningComplete(
            ctx, Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras())
        )
        provisioned("k-admin")
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin))
        assertEquals(
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, ctx.packageName, Manifest.permission.RECORD_AUDIO)
        )
        // Provisioning ends by starting MainActivity, which the shadow application records as the
        // next started activity.
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun policyComplianceActivityProvisionsAndAnswersOk() {
        val intent = Intent(ctx, PolicyComplianceActivity::class.java)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras())
        val activity = Robolectric.buildActivity(PolicyComplianceActivity::class.java, intent).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        provisioned("k-admin")
    }

    @Test
    fun logIsNewestFirst() {
        LinkState.record("cloud", "first", true)
        LinkState.record("100.64.0.2", "second", false)
        // The first two entries are destructured, and the record made later must come first.
        val (a, b) = LinkState.log
        assertEquals("second" to false, a.what to a.ok)
        assertEquals("first", b.what)
        // Both records can land in the same millisecond, so the timestamps may tie.
        assertTrue(a.at >= b.at)
    }

    @Test
    fun protectedModeTurnsOffThirdPartyPathsAndKeepsEvidenceShort() {
        val prefs = ctx.getSharedPreferences("protected", Context.MODE_PRIVATE)
        // ntfy backup is switched on in its own prefs so that protected mode's override of it can
        // be seen.
        ctx.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit().putBoolean("ntfyBackup", true).commit()
        // The file is backdated 25 hours. While protected mode is off, tick keeps it; once the
        // mode is on, tick deletes it and keeps the new clip.
        val old = File(Clips.dir(ctx), "old.wav").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
        val fresh = File(Clips.dir(ctx), "new.wav").apply { writeText("x") }
        Protected.tick(ctx)
        assertTrue(old.exists())
        assertTrue(AlertSettings.ntfyBackup(ctx))
        assertTrue(JevAsk.allowed(ctx))

        // Only the on flag in the protected prefs is written, and every getter below already
        // reflects it with no further call.
        prefs.edit().putBoolean("on", true).commit()
        assertFalse(AlertSettings.ntfyBackup(ctx))
        assertFalse(JevAsk.allowed(ctx))
        assertTrue(Protected.mapsPeopleOff(ctx))
        assertFalse(Protected.offline(ctx))
        Protected.tick(ctx)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
