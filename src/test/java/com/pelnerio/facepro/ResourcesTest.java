package com.pelnerio.facepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Links of every scheme the app handles open the launcher activity, as AppFlags expects. */
    @Test
    public void appLinksOpenMain() {
        Context context = RuntimeEnvironment.getApplication();
        for (String scheme : new String[] {"facepro", "esfp", "esfpcgn", "esfpccs", "esfpcsi"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://join?id=1"));
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo info = context.getPackageManager().resolveActivity(view, 0);
            assertNotNull(scheme, info);
            assertEquals("com.pelnerio.norlevan.Main", info.activityInfo.name);
        }
    }

    /** The resource ids the code writes as numbers still name a drawable and the call ringtone. */
    @Test
    public void literalIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ic_presence_online", context.getResources().getResourceEntryName(2131231377));
        assertNotNull(context.getDrawable(2131231377));
        assertEquals("raw", context.getResources().getResourceTypeName(2131820552));
    }
}
