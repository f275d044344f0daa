package com.cyrero.kidswatch.ui.map;

import android.content.ContentResolver;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync scheduler for the map's periodic sync request, which Robolectric leaves out: the
 * request is taken and not run (tests start syncs themselves).
 */
@Implements(ContentResolver.class)
public class HostSync extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(SyncRequest request) {
    }
}
