/*
 * Checks that every app theme resolves each action-bar icon attribute to a drawable, and that dark
 * and light themes pick the matching art. For each theme, check builds a plain activity, applies
 * the theme, and resolves every attribute in ICONS through ActionBarHelper. It then reads two of
 * the attributes' resource ids directly from the theme.
 */
package com.dalsanex.hideitprokey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.util.TypedValue;

import com.actionbar.ActionBarHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/**
	 * Each theme must define all of these attributes. A theme that leaves one out fails the
	 * assertNotNull, and the failure message names the theme and attribute ids.
	 */
	private static final int[] ICONS = { R.attr.ic_action_add, R.attr.ic_action_add_contact,
			R.attr.ic_action_arrow, R.attr.ic_action_back, R.attr.ic_action_backspace,
			R.attr.ic_action_block, R.attr.ic_action_cancel, R.attr.ic_action_check,
			R.attr.ic_action_delete, R.attr.ic_action_edit, R.attr.ic_action_help,
			R.attr.ic_action_home, R.attr.ic_action_list, R.attr.ic_action_mail,
			R.attr.ic_action_move, R.attr.ic_action_refresh, R.attr.ic_action_search,
			R.attr.ic_action_selectall, R.attr.ic_action_send_now, R.attr.ic_action_settings,
			R.attr.ic_action_unhide };

	// Every theme that PrefManager.changeThemes applies gives each icon attribute a drawable, the
	// dark themes the *_dark art and the light themes the *_light art.
	@Test
	public void actionIconsResolveUnderEveryTheme() {
		// These are the dark themes; the list after them holds the light ones.
		check(new int[] { R.style.MyTheme, R.style.MyThemeOffice, R.style.MyThemeLinen,
				R.style.MyThemeCarbon, R.style.MyThemeHexabump },
				R.drawable.ic_action_select_all_dark, R.drawable.ic_action_list_dark);
		check(new int[] { R.style.MyThemeLight, R.style.MyThemeLightGrey, R.style.MyThemeLightSwirl,
				R.style.MyThemeLightNet, R.style.MyThemeLightGrid },
				R.drawable.ic_action_select_all_light, R.drawable.ic_action_list_light);
	}

	private void check(int[] themes, int selectAll, int list) {
		for (int theme : themes) {
			// A fresh activity per theme keeps one theme's styling from carrying into the next
			// check.
			Activity a = Robolectric.buildActivity(Activity.class).get();
			a.setTheme(theme);
			for (int attr : ICONS) {
				assertNotNull(theme + "/" + attr, ActionBarHelper.getDrawableFromAttr(a, attr));
			}
			TypedValue v = new TypedValue();
			// Because resolveRefs is true, the lookup follows references down to the final
			// drawable id, which must be the dark or light art expected for the group.
			a.getTheme().resolveAttribute(R.attr.ic_action_selectall, v, true);
			assertEquals(selectAll, v.resourceId);
			a.getTheme().resolveAttribute(R.attr.ic_action_list, v, true);
			assertEquals(list, v.resourceId);
		}
	}
}
