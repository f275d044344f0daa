/*
 * Takes one safe zone through its life on the fence screen, against the hosted backend: added from
 * the map, reopened without a zoom, renamed, switched off and deleted. After each save the test
 * waits for the fence_saved toast, then reads the fences straight from the server through
 * HttpClient. Each step is therefore checked in the stored data, not only on screen. The field
 * dora is set at the start of the test and read by stored().
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.openMap;
import static com.cyrero.kidswatch.ui.map.MapKit.row;
import static com.cyrero.kidswatch.ui.map.MapKit.saved;
import static com.cyrero.kidswatch.ui.map.MapKit.started;
import static com.cyrero.kidswatch.ui.map.MapKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetFenceResponse;
import com.cyrero.kidswatch.type.FenceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Store;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSync.class)
public class SafeZonesTest {

    /**
     * Set by the test before stored() is first called; stored() reads its kid_id.
     */
    private Store.Kid dora;

    /** The kid's safe zones as the server keeps them. */
    private List<FenceItem> stored() {
        // The callback fills this reference, and waiting until it is set turns the asynchronous
        // call into a return value.
        AtomicReference<List<FenceItem>> fences = new AtomicReference<>();
        HttpClient.get().getFence(dora.kid_id, KidsWatchApp.getInstance().getAccessToken(), new Callback<GetFenceResponse>() {
            @Override
            public void success(GetFenceResponse response, Response raw) {
                fences.set(response.fences);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed call rethrows the Retrofit error from inside the callback.
                throw error;
            }
        });
        Robo.waitFor(() -> fences.get() != null);
        return fences.get();
    }

    @Test
    public void safeZonesAreAddedEditedSwitchedAndDeleted() {
        dora = kid("Dora", "860000000000101", "{\"time\":1700000000,\"location\":[51.5,-0.12],\"location_desc\":\"Park\",\"power\":55}");
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity kidMap = openMap().get();
        Robo.waitFor(() -> text(kidMap, R.id.battery_tv).equals("55%"));
        kidMap.findViewById(R.id.electric_fence).performClick();
        Intent intent = started(kidMap);
        // Opened from the map, the fence screen gets the map's zoom 16 as an extra.
        assertEquals(16f, intent.getFloatExtra("MAP_ZOOM", 0), 0);
        // The intent the map started is used to build the fence screen, so that screen sees the
        // same extras.
        ActivityController<SetElectronicFenceActivity> first =
                Robolectric.buildActivity(SetElectronicFenceActivity.class, intent).setup();
        SetElectronicFenceActivity screen = first.get();
        // The kid has no fences yet, so the empty view must show.
        Robo.waitFor(() -> screen.findViewById(R.id.fence_empty).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.fence_add).performClick();
        screen.findViewById(R.id.fence_edit_save).performClick();
        // Saving without a name must toast fence_name_empty.
        assertEquals(screen.getString(R.string.fence_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.fence_name_et)).setText("School");
        ((SeekBar) screen.findViewById(R.id.fence_radius_sb)).setProgress(300);
        // Progress 300 must read as 500 m.
        assertEquals("Radius: 500 m", text(screen, R.id.fence_radius_tv));
        saved(R.string.fence_saved, () -> screen.findViewById(R.id.fence_edit_save).performClick());
        FenceItem school = stored().get(0);
        assertEquals("School", school.name);
        // The radius is stored in degrees. Multiplied by 111320 (about the metres in one degree of
        // latitude), it must give back 500 m, so it is stored as roughly 0.00449.
        assertEquals(500, school.radius * 111320, 1e-6);
        // The zone is centred on the kid's latitude, 51.5.
        assertEquals(51.5, school.location.get(0), 1e-9);

        // Left, then opened from a fence notification: no zoom is given.
        first.pause().stop().destroy();
        // Built with no intent, as when opened from a notification; the map must then use zoom 14.
        SetElectronicFenceActivity again = Robolectric.buildActivity(SetElectronicFenceActivity.class).setup().get();
        assertEquals(14f, MapKit.map(again, R.id.fence_map).getCameraPosition().zoom, 0);
        RecyclerView list = (RecyclerView) again.findViewById(R.id.fence_list);
        // The zone list loads from the server, so the test waits until it holds one row.
        Robo.waitFor(() -> list.getAdapter().getItemCount() == 1);
        ElectronicFenceViewHolder fence = (ElectronicFenceViewHolder) row(list, 0);
        assertEquals("School", fence.fenceName.getText().toString());
        // Tapping the row opens the editor with the stored name and radius.
        fence.container.performClick();
        assertEquals("School", text(again, R.id.fence_name_et));
        assertEquals("Radius: 500 m", text(again, R.id.fence_radius_tv));
        ((EditText) again.findViewById(R.id.fence_name_et)).setText("Home");
        saved(R.string.fence_saved, () -> again.findViewById(R.id.fence_edit_save).performClick());
        assertEquals("Home", stored().get(0).name);

        // The switch saves the zone as disabled on the server.
        saved(R.string.fence_saved, () -> ((ElectronicFenceViewHolder) row(list, 0)).switchButton.performClick());
        assertTrue(stored().get(0).disabled);

        // The row is fetched again after each action, since the list may bind a new holder.
        fence = (ElectronicFenceViewHolder) row(list, 0);
        fence.container.performLongClick();
        fence = (ElectronicFenceViewHolder) row(list, 0);
        // A long click must reveal the delete button.
        assertEquals(View.VISIBLE, fence.deleteContainer.getVisibility());
        fence.deleteButton.performClick();
        // Confirming in the dialog deletes the zone. The server list is then empty and the empty
        // view is back.
        saved(R.string.fence_saved, () -> ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick());
        assertEquals(0, stored().size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.fence_empty).getVisibility());
    }
}
