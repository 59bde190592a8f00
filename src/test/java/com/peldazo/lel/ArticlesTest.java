/*
 * Drives ArticlesHomeActivity against the backend replacement. One test waits for the first page
 * of eight articles and checks the first row's title, date and opening lines. It then scrolls to
 * load the rest and waits for the footer to disappear once all ten are there. The other test
 * empties the articles and waits for the message dialog. Footer views are subtracted from every
 * count, so only article rows are compared.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Articles: newest first with their date and opening lines, the next page loaded as the list scrolls; none: a message. */
public class ArticlesTest extends AppTest {

	@Test
	public void articlesListNewestFirstAndPageAsTheListScrolls() {
		signIn("marie");
		ArticlesHomeActivity home = launch(ArticlesHomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.listView1);
		// The first page holds eight rows; the loading footer is taken out of the count.
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 8);
		View first = list.getChildAt(0);
		assertEquals("Le stress et la faim", ((TextView) first.findViewById(R.id.article_title)).getText().toString());
		assertEquals("08/03", ((TextView) first.findViewById(R.id.article_date)).getText().toString());
		assertEquals("Le stress pousse à manger sans faim. La respiration et la marche sont de bonnes alternatives.",
				((TextView) first.findViewById(R.id.article_content)).getText().toString());

		// Selecting the last row of the first page makes the list load the next page, bringing the
		// count to ten.
		list.setSelection(7);
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 10);
		list.setSelection(9);
		// With no page left, the footer tagged "FOOTER" becomes GONE, and the count stays at ten.
		waitFor(() -> list.findViewWithTag("FOOTER").getVisibility() == View.GONE);
		assertEquals(10, list.getCount() - list.getFooterViewsCount());
	}

	@Test
	public void withNoArticleTheScreenSaysSo() {
		signIn("marie");
		Backend.removeArticles();
		launch(ArticlesHomeActivity.class);
		// A ProgressDialog is also an alert dialog and shows while loading, so the wait ignores it
		// and stops only on the message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Aucun article pour le moment.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
