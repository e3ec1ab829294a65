/*
 * Checks two static rules without launching any screen. The first is how a settings item name,
 * with an optional deep link, becomes a navigation action. The second is how a JSON list of
 * conditions becomes the set of auth states in which a row appears.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth.VagueAuthState;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	@Test
	public void deepLinksResolveToTheItemsDestinations() {
		// edittimelines and version get their own actions, and saved passes a group and subGroup.
		// help rewrites the /t/settings/help link to its page, keeps the query string and marks
		// the page unmanaged. darkmode and unknown names give null, since there is nothing to
		// navigate to.
		BoltConfig.CustomTab settings = App.getConfig().tab("settings");
		assertEquals(R.id.settings_to_edit_timelines, SettingsFragment.navDirection(settings, "edittimelines", null).getActionId());
		assertEquals(R.id.settings_to_custom_settings, SettingsFragment.navDirection(settings, "version", null).getActionId());
		NavDirections saved = SettingsFragment.navDirection(settings, "saved", null);
		assertEquals("settings", saved.getArguments().getString("group"));
		assertEquals("saved", saved.getArguments().getString("subGroup"));
		NavDirections help = SettingsFragment.navDirection(settings, "help", Uri.parse("http://localhost:18473/t/settings/help?section=2"));
		assertEquals("http://localhost:18473/pages/help.html?section=2", help.getArguments().getString("url"));
		assertEquals(true, help.getArguments().getBoolean("isUnmanaged"));
		assertNull(SettingsFragment.navDirection(settings, "darkmode", null));
		assertNull(SettingsFragment.navDirection(settings, "nothing", null));
	}

	@Test
	public void conditionsNameTheAuthStatesARowShowsIn() {
		// A null array means every state. Names match without regard to case, and duplicates
		// collapse into one. An empty array means no state at all.
		assertEquals(EnumSet.allOf(VagueAuthState.class), BoltConfig.loadConditions(null));
		assertEquals(Collections.singleton(VagueAuthState.subscriber), BoltConfig.loadConditions(new JSONArray().put("subscriber").put("Subscriber")));
		assertEquals(Collections.emptySet(), BoltConfig.loadConditions(new JSONArray()));
	}
}
