/*
 * Turns text that may contain HTML into styled Spanned text, and makes links in a TextView
 * clickable.
 */
package travel.opas.client.util;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.widget.TextView;

public class HtmlHelper {

	private static final String LOG_TAG = "HtmlHelper";

	public static Spanned fromHtml(String source){
		if(TextUtils.isEmpty(source)){
			return new SpannedString("");
		}
		// Html.fromHtml treats raw newlines as plain whitespace, so they become break tags to keep
		// the line breaks.
		source = source.replace("\n", "<br >");
		return Html.fromHtml(source);
	}

	/**
	 * If parsing throws, the raw source is returned unchanged. Null or empty input yields an empty
	 * Spanned, not null.
	 */
	public static CharSequence fromHtmlOrOriginal(String source) {
		CharSequence cs = source;
		Spanned spanned = null;
		try {
			spanned = fromHtml(source);
		} catch (Exception e) {
			Log.e(LOG_TAG, e);
		}
		if(spanned != null){
			cs = spanned;
		}
		return cs;
	}

	/**
	 * Clickable spans already in the text, such as anchors from parsed HTML, are kept and made
	 * clickable through SafeLinkMovementMethod. Only text without any clickable span is scanned by
	 * Linkify with the given flags.
	 */
	public static void linkify(TextView textView, int linkifyFlags){
		boolean add = true;
		CharSequence cs = textView.getText();
		if(cs instanceof Spanned){
			Spanned spanned = (Spanned) cs;
			ClickableSpan[] clickables = spanned.getSpans(0, cs.length(), ClickableSpan.class);
			if(clickables.length != 0){
				add = false;
				textView.setLinksClickable(true);
				textView.setMovementMethod(SafeLinkMovementMethod.getInstance());
			}
		}
		if(add) {
			Linkify.addLinks(textView, linkifyFlags);
		}
	}

}
