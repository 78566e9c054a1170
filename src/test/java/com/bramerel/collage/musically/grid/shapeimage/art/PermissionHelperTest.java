/*
 * Checks PermissionHelper's two routes to an image pick. Without READ_MEDIA_IMAGES, requestImage
 * asks for that permission under the caller's request code and also starts an activity for result
 * under the same code. A denied result then starts nothing, while a granted one starts a chooser
 * that wraps an ACTION_GET_CONTENT pick. When the permission is already granted, no request is
 * made and the chooser starts at once.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes the next activity started for result, checks its request code, and unwraps the
     * chooser's EXTRA_INTENT to reach the inner pick intent.
     */
    private void assertChooserStarted(int code) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    @Test
    public void asksWithoutPermissionThenPicksOnlyOnGrant() {
        PermissionHelper.requestImage(activity, 2407);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2407, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Takes the activity that was started along with the permission request, so the null check
        // after the denial only sees what the denial itself started.
        assertEquals(2407, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        PermissionHelper.onRequestPermissionsResult(activity, 2407,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PermissionHelper.onRequestPermissionsResult(activity, 2407,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertChooserStarted(2407);
    }

    @Test
    public void picksAtOnceWithPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        PermissionHelper.requestImage(activity, 2407);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertChooserStarted(2407);
    }
}
