/*
 * Smoke checks run under Robolectric. They confirm that the manifest's Application class is
 * created and exposes an HTTP API client, and that each main layout inflates with its key views
 * present and of the expected view types. A renamed id or a swapped widget class in a layout fails
 * here before any screen test runs.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application from the manifest starts, and the layouts inflate with the ids R.java pins. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromTheManifestStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RalnoTiaApp);
        assertTrue(HttpClientFactory.getApiClient() != null);
    }

    @Test
    public void layoutsInflateWithPinnedIds() {
        // The layouts are inflated under the app's no-action-bar theme, so their theme attributes
        // resolve as they would inside an activity.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar));
        // The FrameLayout parent is passed with attachToRoot false, so layout params are generated
        // for a FrameLayout while each inflated view stays detached.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View player = inflater.inflate(R.layout.activity_player, parent, false);
        assertTrue(player.findViewById(R.id.player_surface) instanceof SafeTextureView);
        assertTrue(player.findViewById(R.id.admin_post_banner) instanceof AdminPostBannerView);
        assertTrue(player.findViewById(R.id.player_channel_list) instanceof VerticalGridView);
        View main = inflater.inflate(R.layout.activity_main, parent, false);
        assertTrue(main.findViewById(R.id.country_list) instanceof VerticalGridView);
        // For item_channel only the presence of the accent line is checked, not its view type.
        assertTrue(inflater.inflate(R.layout.item_channel, parent, false).findViewById(R.id.channel_accent_line) != null);
        assertTrue(inflater.inflate(R.layout.item_country, parent, false).findViewById(R.id.country_flag_container) instanceof FrameLayout);
    }
}
