/*
 * Checks where each entry of the three hub screens leads, with and without a premium account.
 * check() walks its arguments as pairs of label and expected screen, so each case lists its
 * entries in one call. Without premium, the gated entries of the first two hubs open the discovery
 * page while the free ones open their own screens. With premium they open the real lists, and the
 * method hub's buttons are laid out as squares.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import backend.Backend;

/** The hubs: Recommandations, Méthode chocolat and Outils, behind the premium gate as the code routes it. */
public class PremiumHubsTest extends AppTest {

	/**
	 * Arguments must come as label and class pairs, since an odd count makes the last label read
	 * past the end of the array. The label doubles as the assertion message, so a failure names
	 * the entry.
	 */
	private static void check(Activity hub, Object... textThenScreen) {
		for (int i = 0; i < textThenScreen.length; i += 2) {
			Ui.click(hub, (String) textThenScreen[i]);
			assertEquals((String) textThenScreen[i], textThenScreen[i + 1], started(hub));
		}
	}

	@Test
	public void withoutPremiumThePremiumEntriesLeadToTheDiscoveryPage() {
		signIn("lea");
		Class<?> discover = DiscoverChocolateMethodActivity.class;
		check(launch(RecommandationsActivity.class), "Mes bilans", discover, "Mes menus", discover,
				"Mes listes de courses", discover, "La vidéo de la semaine", discover,
				"La fiche de la semaine", ArticlesHomeActivity.class);
		check(launch(ChocolateMethodHomeActivity.class), "Mes courbes", CurvesActivity.class,
				"Mon carnet alimentaire", FoodNotebookListActivity.class, "Mon sport", SportListActivity.class,
				"Mes bilans", discover, "Mes listes de courses", discover, "Mes menus", discover, "Mes vidéos", discover);
		check(launch(ToolsHomeActivity.class), "Calcul de l'IMC", IMCActivity.class,
				"Compteur de calories", CalOMeterActivity.class);
	}

	@Test
	public void aPremiumAccountOpensThePremiumScreens() {
		signIn("lea");
		Backend.makePremium("lea");
		// The account is made premium on the server and also marked premium in local storage
		// before any hub opens.
		save("premium", "true");
		Activity recommandations = launch(RecommandationsActivity.class);
		assertEquals("Les conseils de la semaine",
				((TextView) recommandations.findViewById(R.id.activity_title)).getText().toString());
		check(recommandations, "Mes bilans", ReportListActivity.class, "Mes menus", MenuListActivity.class,
				"Mes listes de courses", ShoplistListActivity.class, "La vidéo de la semaine", MultimediasHomeActivity.class);
		Activity method = launch(ChocolateMethodHomeActivity.class);
		check(method, "Mes bilans", ReportListActivity.class, "Mes listes de courses", ShoplistListActivity.class,
				"Mes menus", MenuListActivity.class, "Mes vidéos", MultimediasHomeActivity.class);
		// After the first layout pass the eight buttons are squares as wide as the first one.
		waitFor(() -> method.findViewById(R.id.imageButton8).getHeight() > 0);
		View first = method.findViewById(R.id.imageButton1), last = method.findViewById(R.id.imageButton8);
		assertEquals(first.getWidth(), last.getHeight());
		assertEquals(first.getWidth(), last.getWidth());
	}
}
