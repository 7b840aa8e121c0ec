/*
 * STAND-IN FOR: the system's runtime-permission dialog (the PermissionController app).
 * Robolectric's ShadowActivity records Activity.requestPermissions (which ActivityResultContracts.RequestMultiplePermissions
 * reaches through ActivityCompat.requestPermissions) and shows nothing. answer() plays the person's choice: it grants the
 * chosen permissions in ShadowApplication and delivers the result to the activity, whose ActivityResultRegistry passes it
 * to the app's rememberLauncherForActivityResult callback.
 * Input: a test calls PermissionDialogStandIn.answer(activity) { it == CAMERA }; a launcher may instead grant up front
 * with -Dstandin.permissions=all (see grantFromProperty), so the request returns at once without a dialog.
 */
package com.example.stubs

import android.app.Activity
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object PermissionDialogStandIn {
    /** Answers the activity's last permission request; returns the permissions that were asked. */
    fun answer(activity: Activity, grant: (String) -> Boolean): List<String> {
        val req = shadowOf(activity).lastRequestedPermission ?: error("no permission request is pending")
        val perms = req.requestedPermissions
        shadowOf(activity.application).grantPermissions(*perms.filter(grant).toTypedArray())
        shadowOf(activity.application).denyPermissions(*perms.filterNot(grant).toTypedArray())
        // The system's answer also ends the pending request; without this, Activity answers the
        // next request at once with an empty result.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(req.requestCode, perms,
            IntArray(perms.size) { if (grant(perms[it])) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        return perms.toList()
    }

    /** -Dstandin.permissions=all or a comma list: grants before the app starts (no request is then shown). */
    fun grantFromProperty(app: android.app.Application, manifestPermissions: Array<String>) {
        val p = System.getProperty("standin.permissions") ?: return
        shadowOf(app).grantPermissions(*(if (p == "all") manifestPermissions else p.split(",").map { it.trim() }.toTypedArray()))
    }
}
