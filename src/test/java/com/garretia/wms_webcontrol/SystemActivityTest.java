package com.garretia.wms_webcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest extends AppHost {

    private static String text(System_Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstScreenShowsSearchVersionAndPrivacyPage() {
        System_Activity activity = launch();

        assertEquals(activity.getString(R.string.suche_webcontrol), text(activity, R.id.tvStatusSystem));
        assertFalse(activity.findViewById(R.id.txtIPAddressSystem).isEnabled());
        assertEquals("App: 2.2.0", text(activity, R.id.tvAppversionSystem));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webViewDataPrivacy)).getLastLoadedUrl()
                .startsWith("file:///android_asset/data-privacy-statement/"));
    }

    @Test
    public void connectsByHostNameAndSyncsRooms() throws Exception {
        startStub(PROJECT, "127.0.0.1");
        System_Activity activity = launch();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);

        assertEquals(activity.getString(R.string.webcontrol_gefunden), text(activity, R.id.tvStatusSystem));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLadeProjekt).getVisibility());
        assertEquals(2, Infrastruktur.getInstance().getRoomCount());
        assertEquals("Kueche", Infrastruktur.getInstance().getRaumAtIndex(1).getName());
        assertEquals(4, Infrastruktur.getInstance().getRaumAtIndex(0).getKanalCount());
        assertEquals(7, Infrastruktur.getInstance().getProjectVersion());
    }
}
