/*
 * Opens HomePageActivity, closes the popup ActivitiesHelper may show, then presses "Menu" to open
 * the fan and its expandable list. Every tap goes through tap. It turns a packed group or child
 * position into a flat position, clicks that row's adapter view and returns the started activity's
 * class. It returns null when the row only expands or shows a toast. The tests check which screen
 * each entry opens for free and premium accounts, the files logout clears, and the discovery
 * page's link to the premium offer.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The fan menu (FlyableActivity, FanView, ExpandListAdapter, ExpandListHelper) and the discovery page. */
public class FanMenuTest extends AppTest {

	/**
	 * Set by openMenu or by the test itself; tap reads the started activity from it.
	 */
	private HomePageActivity home;
	/**
	 * The menu's expandable list, found in openMenu.
	 */
	private ExpandableListView list;

	@Test
	public void theMenuButtonOpensItAndATapOnTheContentClosesIt() {
		signIn("anna");
		openMenu();
		FanView fan = (FanView) home.findViewById(R.id.fan_view);
		assertTrue(fan.isOpen());
		assertEquals(View.VISIBLE, list.getVisibility());
		((ViewGroup) fan).getChildAt(1).performClick();
		assertFalse(fan.isOpen());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void eachEntryOpensItsScreenAndPremiumOnesTheDiscoveryPage() {
		signIn("anna");
		openMenu();
		assertEquals(ProfileActivity.class, tapGroup(0));
		assertEquals(HomePageActivity.class, tapGroup(1));
		assertEquals(RecipesHomeActivity.class, tapGroup(4));
		assertEquals(ArticlesHomeActivity.class, tapGroup(5));
		// Group 2 opens no screen but expands, so its children can be tapped next.
		assertNull(tapGroup(2));
		Class<?> discover = DiscoverChocolateMethodActivity.class;
		// Without premium, children 2, 3, 4 and 6 all lead to the discovery page.
		Class<?>[] coaching = {CurvesActivity.class, FoodNotebookListActivity.class, discover, discover, discover,
				SportListActivity.class, discover};
		for (int c = 0; c < coaching.length; c++)
			assertEquals(coaching[c], tapChild(2, c));
		assertNull(tapGroup(3));
		assertEquals(IMCActivity.class, tapChild(3, 0));
		assertEquals(CalOMeterActivity.class, tapChild(3, 1));
	}

	@Test
	public void aPremiumAccountOpensThePremiumScreens() {
		signIn("anna");
		Backend.makePremium("anna");
		save("premium", "true");
		openMenu();
		// Group 2 is expanded first so its children are in the list.
		tapGroup(2);
		assertEquals(MenuListActivity.class, tapChild(2, 2));
		assertEquals(ShoplistListActivity.class, tapChild(2, 3));
		assertEquals(MultimediasHomeActivity.class, tapChild(2, 4));
		assertEquals(ReportListActivity.class, tapChild(2, 6));
	}

	@Test
	public void connectedObjectsShowTheirToastAndLogOutEndsTheSession() {
		signIn("anna");
		openMenu();
		// Group 6 opens nothing and only shows the toast.
		assertNull(tapGroup(6));
		assertEquals("Cette fonctionnalité sera disponible très prochainement", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, tapGroup(7));
		// Logging out deletes these saved files, so each reads back as null.
		for (String file : new String[] {"auth_token", "userid", "premium", "last_known_weight", "last_known_objective"})
			assertNull(file, APIHelper.getData(home, file));
		// Signed out, the home page sends back to the welcome screen.
		assertEquals(MainActivity.class, started(launch(HomePageActivity.class)));
	}

	@Test
	public void theDiscoveryPageOpensThePremiumPageWithItsCampaignAndToken() {
		int id = signIn("anna");
		home = launch(HomePageActivity.class);
		// The intent the home page started is launched as it is, so the discovery screen gets
		// whatever the home page put in it.
		Ui.click(home, home.getString(R.string.methode_chocolat));
		Intent intent = shadowOf(home).getNextStartedActivity();
		DiscoverChocolateMethodActivity discover = launch(DiscoverChocolateMethodActivity.class, intent);
		Ui.click(discover, discover.getString(R.string.methode_chocolat));
		Intent browser = shadowOf(discover).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri page = browser.getData();
		// The query is stripped to compare the page address, then each parameter is checked on its
		// own, the token being the signed-in user's.
		assertEquals("https://localhost/coaching-expert/service-premium-public.php.html", page.toString().replaceAll("\\?.*", ""));
		assertEquals("poids-mobile", page.getQueryParameter("slug"));
		assertEquals("homepage", page.getQueryParameter("utm_campaign"));
		assertEquals("CTA", page.getQueryParameter("utm_medium"));
		assertEquals(Backend.token(id), page.getQueryParameter("token"));
	}

	@Test
	public void aPremiumHomePageHidesTheOffer() {
		signIn("anna");
		save("premium", "true");
		home = launch(HomePageActivity.class);
		assertEquals(View.GONE, home.findViewById(R.id.premium_btn).getVisibility());
	}

	private void openMenu() {
		home = launch(HomePageActivity.class);
		// The home page's popup is closed so the tap on "Menu" reaches the menu.
		ActivitiesHelper.dismiss();
		list = (ExpandableListView) home.findViewById(R.id.fan_exp_list);
		Ui.click(home, "Menu");
	}

	private Class<?> tapGroup(int group) {
		return tap(ExpandableListView.getPackedPositionForGroup(group), group);
	}

	private Class<?> tapChild(int group, int child) {
		return tap(ExpandableListView.getPackedPositionForChild(group, child), child);
	}

	/** Taps the menu row at this packed position; gives the screen it opened, if any. */
	private Class<?> tap(long packed, long id) {
		// The flat position depends on which groups are expanded, so it is computed at the moment
		// of the tap.
		int flat = list.getFlatListPosition(packed);
		// The row view is built by the adapter and passed with the flat position, the group or
		// child index serving as id.
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, id);
		return started(home);
	}
}
