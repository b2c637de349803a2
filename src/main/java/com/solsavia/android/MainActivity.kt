package com.solsavia.android

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.solsavia.android.ui.OpenbaseApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only works if the manifest names OpenbaseApplication, whose onCreate has
        // already set the container.
        val container = (application as OpenbaseApplication).container
        setContent {
            // Nothing is requested here; the prompt appears only when OpenbaseApp invokes the
            // callback. The call starts once the answer is in, with the microphone granted.
            val permissions = rememberMultiplePermissionsState(
                listOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS,
                ),
                onPermissionsResult = { granted ->
                    if (granted[Manifest.permission.RECORD_AUDIO] == true) container.callCoordinator.startCall()
                },
            )
            OpenbaseApp(
                container = container,
                requestCallPermissions = { permissions.launchMultiplePermissionRequest() },
            )
        }
    }
}
