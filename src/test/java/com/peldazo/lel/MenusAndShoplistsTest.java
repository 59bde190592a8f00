package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import backend.Backend;

/** The week's menus and shopping lists: listed page by page, a tap opens the document in a viewer. */
public class MenusAndShoplistsTest extends AppTest {

	static void premium(String username) {
		signIn(username);
		Backend.makePremium(username);
		save("premium", "true");
	}

	/** Scrolls the list down as a user does until it holds this many rows, all pages loaded. */
	static ListView listed(Activity activity, int rows) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		waitFor(() -> {
			list.scrollListBy(list.getHeight());
			return list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
		});
		return list;
	}

	/** Scrolls back to a row and taps it; gives the row's text. */
	static String tapRow(ListView list, int position, int text) {
		list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() == position && list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), position, position);
		return ((TextView) list.getChildAt(0).findViewById(text)).getText().toString();
	}

	@Test
	public void theWeeksDocumentsArePagedAndATapOpensOneInAViewer() throws Exception {
		premium("lea");
		check(MenuListActivity.class, "Semaine 1", "menus-semaine-1.pdf");
		check(ShoplistListActivity.class, "Semaine 1", "courses-semaine-1.pdf");
	}

	private void check(Class<? extends Activity> screen, String firstRow, String document) throws Exception {
		Activity activity = launch(screen);
		// Ten weeks: nine on the first page, the tenth on the next one.
		ListView list = listed(activity, 10);
		assertEquals(firstRow, tapRow(list, 0, R.id.report_index));
		Intent[] viewer = new Intent[1];
		waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
		assertEquals("application/*", viewer[0].getType());
		File pdf = new File(viewer[0].getData().getPath());
		assertEquals(document, pdf.getName());
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}
}
