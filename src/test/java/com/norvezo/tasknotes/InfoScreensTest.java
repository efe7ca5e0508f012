/*
 * Builds three information screens under Robolectric and checks what each shows. The licences
 * screen should hold one row per entry of the third_party_licences array. The permissions screen
 * should mark granted and missing permissions, and ask for a missing one on tap. The
 * getting-started screen should carry its own title.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void licencesScreenListsEachLibrary() {
        ThirdPartyLicencesActivity screen = Robolectric.buildActivity(ThirdPartyLicencesActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.licence_list);
        // Row count must equal the array length, so each array entry gets exactly one child view.
        assertEquals(app.getResources().getStringArray(R.array.third_party_licences).length, list.getChildCount());
        // Index 2 ties this check to the order of the array: its third entry must begin with
        // Glide.
        assertTrue(((TextView) list.getChildAt(2)).getText().toString().startsWith("Glide"));
    }

    @Test
    public void permissionsScreenShowsEachStateAndAsksOnTap() {
        // Only the camera is granted, so its row should read granted, while the microphone, never
        // granted, should read required.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionMonitorActivity screen = Robolectric.buildActivity(PermissionMonitorActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The RecyclerView creates no child rows until it is measured and laid out; the 4000-pixel
        // height leaves room for the rows checked below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String granted = app.getString(R.string.permission_is_already_granted);
        String required = app.getString(R.string.permission_required);
        RecyclerView.ViewHolder camera = null, microphone = null;
        // Rows are found by title rather than by position, so the test does not depend on the
        // order of the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            String title = ((TextView) row.itemView.findViewById(R.id.permission_title)).getText().toString();
            if (title.equals(app.getString(R.string.camera))) camera = row;
            if (title.equals(app.getString(R.string.record_audio))) microphone = row;
        }
        assertEquals(granted, ((TextView) camera.itemView.findViewById(R.id.permission_status)).getText().toString());
        assertEquals(required, ((TextView) microphone.itemView.findViewById(R.id.permission_status)).getText().toString());
        // Tapping a row that is not granted asks for that permission; the shadow records the
        // request instead of showing a system dialog.
        microphone.itemView.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    }

    @Test
    public void gettingStartedOpensItsPage() {
        GettingStartedActivity screen = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        assertEquals(app.getString(R.string.title_activity_start_up), screen.getTitle().toString());
    }
}
