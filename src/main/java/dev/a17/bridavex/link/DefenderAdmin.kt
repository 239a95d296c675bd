/*
 * On provisioning completion, passes the intent's extras to Provisioning, runs its policy and
 * finish steps in that order, then opens MainActivity.
 */
package dev.a17.bridavex.link

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import dev.a17.bridavex.MainActivity

/**
 * Device-admin receiver that completes provisioning and opens the main screen.
 */
class DefenderAdmin : DeviceAdminReceiver() {
    override fun onProfileProvisioningComplete(ctx: Context, intent: Intent) {
        Provisioning.fromBundle(ctx, Provisioning.extras(intent))
        Provisioning.applyPolicies(ctx)
        Provisioning.finish(ctx)
        // A receiver's context is not an Activity, so a new task is required.
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
