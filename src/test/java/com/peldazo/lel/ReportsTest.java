/*
 * Covers the coach's reports: the premium list, one report's date and text, and a comment written
 * in a dialog that stays with the report and comes back on later visits. open() launches a report
 * and waits until its date is filled in, which marks the load as done. commentBox() opens the
 * comment dialog and returns its field. Without premium, the comment button leads to the discovery
 * page.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The coach's reports: the list, one report's text and date, and the comment on the coming report. */
public class ReportsTest extends AppTest {

	private static ReportActivity open(Intent intent) {
		ReportActivity report = launch(ReportActivity.class, intent);
		waitFor(() -> ((TextView) report.findViewById(R.id.report_date)).length() > 0);
		return report;
	}

	private static EditText commentBox(ReportActivity report) {
		Ui.click(report, "Commenter");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (EditText) dialog.findViewById(R.id.comment);
	}

	@Test
	public void aReportIsReadAndCommentedAndTheCommentComesBack() {
		MenusAndShoplistsTest.premium("lea");
		ReportListActivity list = launch(ReportListActivity.class);
		// Ten reports, the latest first: eight on the first page, two on the next one.
		ListView rows = MenusAndShoplistsTest.listed(list, 10);
		assertEquals("Bilan 10", MenusAndShoplistsTest.tapRow(rows, 0, R.id.report_index));
		assertEquals("11/03", ((TextView) rows.getChildAt(0).findViewById(R.id.report_date)).getText().toString());
		Intent next = shadowOf(list).getNextStartedActivity();
		// The first row, the latest report, starts the report screen with its id, 10, as an extra.
		assertEquals(10, next.getIntExtra("id", 0));

		ReportActivity report = open(next);
		assertEquals("11/03", ((TextView) report.findViewById(R.id.report_date)).getText().toString());
		String text = ((TextView) report.findViewById(R.id.content)).getText().toString();
		assertTrue(text, text.startsWith("Réponse de la coach minceur"));
		assertTrue(text, text.contains("Essayez de dîner un peu plus tôt pour mieux dormir."));

		EditText box = commentBox(report);
		assertEquals("", box.getText().toString());
		box.setText("Je dîne à 19 h désormais.");
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reopening the dialog on the same screen shows the text just entered.
		assertEquals("Je dîne à 19 h désormais.", commentBox(report).getText().toString());

		// Sent to the server on the coming report: a new visit of the report shows it again.
		String[] shown = new String[1];
		waitFor(() -> !(shown[0] = commentBox(open(next)).getText().toString()).isEmpty());
		assertEquals("Je dîne à 19 h désormais.", shown[0]);
	}

	@Test
	public void withoutPremiumCommentingLeadsToTheDiscoveryPage() {
		signIn("lea");
		Intent intent = new Intent().putExtra("id", 10);
		ReportActivity report = launch(ReportActivity.class, intent);
		Ui.click(report, "Commenter");
		assertEquals(DiscoverChocolateMethodActivity.class, started(report));
	}
}
