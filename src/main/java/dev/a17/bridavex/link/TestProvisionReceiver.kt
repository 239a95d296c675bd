package dev.a17.bridavex.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Test hook: provisions the agent from the broadcast's extras (key,
 * cloud, name, home), then applies the policies and finishes, as the
 * regular provisioning flow does.
 */
class TestProvisionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        Provisioning.take(
            ctx,
            intent.getStringExtra("key"),
            intent.getStringExtra("cloud"),
            intent.getStringExtra("name"),
            intent.getStringExtra("home"),
        )
        Provisioning.applyPolicies(ctx)
        Provisioning.finish(ctx)
    }
}
