package com.peldazo.lel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Flows a text around an icon: the icon sits over the top left corner of the text view, and the
 * first lines of the text start right of it.
 */
public class FlowTextHelper {

	/**
	 * Puts the text into messageView. When the icon leaves room beside it, the lines next to the
	 * icon are indented by its width plus addPadding pixels; otherwise the text is set as is.
	 */
	public static void tryFlowText(Spanned text, LinearLayout thumbnailView, TextView messageView, Display display, int addPadding) {
		thumbnailView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = thumbnailView.getMeasuredHeight();
		int width = thumbnailView.getMeasuredWidth() + addPadding;
		float lineHeight = messageView.getPaint().getFontSpacing();

		// No room: an icon wider than half the screen, or nothing to flow around.
		if (height == 0 || lineHeight <= 0 || width >= display.getWidth() / 2) {
			messageView.setText(text);
			return;
		}

		int lines = (int) Math.ceil(height / lineHeight);
		SpannableString flowing = new SpannableString(text);
		flowing.setSpan(new MarginSpan(lines, width), 0, flowing.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		messageView.setText(flowing);
	}

	/**
	 * Indents the first lines by the margin and leaves the following ones at full width.
	 */
	private static class MarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
		private int lines;
		private int margin;

		MarginSpan(int lines, int margin) {
			this.lines = lines;
			this.margin = margin;
		}

		@Override
		public int getLeadingMargin(boolean first) {
			return first ? margin : 0;
		}

		@Override
		public int getLeadingMarginLineCount() {
			return lines;
		}

		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {}
	}
}
