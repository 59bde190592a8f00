package com.peldazo.lel;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;

/** Articles: listed newest first, a page of eight, the rest loaded as the list scrolls. */
public class ArticlesTest extends AppTest {

	@Test
	public void articlesAreListedAndPaged() {
		signIn("marie");
		ArticlesHomeActivity articles = launch(ArticlesHomeActivity.class);
		ListView list = (ListView) articles.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 8);
		TextView date = (TextView) list.getChildAt(0).findViewById(R.id.article_date);
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.article_title);
		assertEquals("08/03", date.getText().toString());
		assertEquals("Le stress et la faim", title.getText().toString());

		list.setSelection(7);
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 10);
		assertEquals("Bien démarrer son régime", ((HashMap<?, ?>) list.getItemAtPosition(9)).get("title"));
	}
}
