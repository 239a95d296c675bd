/*
 * Runs the provisioning steps in order: extras, then policies, then finish. It sets the result
 * before calling finish() so that the caller receives RESULT_OK.
 */
package dev.a17.bridavex.link

import android.app.Activity
import android.os.Bundle

/** Applies the provisioning extras and policies on create, then finishes with RESULT_OK. */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Provisioning.fromBundle(this, Provisioning.extras(intent))
        Provisioning.applyPolicies(this)
        Provisioning.finish(this)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
