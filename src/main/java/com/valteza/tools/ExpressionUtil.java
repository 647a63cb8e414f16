/*
 * Turns emoticon names found by a caller's pattern into inline images, looking each name up as a
 * drawable in the app's own package.
 */
package com.valteza.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows emoticon names in a text as their images.
 */
public class ExpressionUtil {

	private ExpressionUtil() {
	}

	/**
	 * The text with an ImageSpan over every match of regex that names a drawable (for example
	 * "f_static_012"). The characters stay as they are; a match without a drawable stays plain
	 * text.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			// The whole match is used as the resource name, so the pattern must match names
			// exactly; getIdentifier returns 0 when no such drawable exists.
			int resId = context.getResources().getIdentifier(matcher.group(), "drawable", context.getPackageName());
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// Bounds are set to the intrinsic size because a drawable without bounds has zero size
			// and the span would show nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// ALIGN_BOTTOM lines the image up with the bottom of the text line.
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
