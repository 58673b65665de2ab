/*
 * Shortens text to fit maxWidth as measured by the given Paint, appending trailingMark when cut;
 * extraWidth is subtracted twice, as padding on both sides. Empty content or a non-positive width
 * returns null, and text that already fits is returned unchanged.
 */
package com.galvavio.phone.paper.view.activity;

import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 截取字符串，超过则末尾显示...
 * 
 */
public class TextViewUtils {

	public static String trimString(String content, int maxWidth, Paint paint,
			String trailingMark, int extraWidth) {
		if (TextUtils.isEmpty(content) || maxWidth <= 0) {
			return null;
		} else if (!isOverMaxWidth(paint, content, maxWidth - extraWidth * 2)) {
			return content;
		} else {
			float textWidth = paint.measureText(trailingMark);
			float maxTextWidth = maxWidth - textWidth - extraWidth * 2;
			while (content.length() > 0 && isOverMaxWidth(paint, content, maxTextWidth)) {
				// Cuts one character per pass, so the result can end up as the mark alone.
				content = content.substring(0, Math.max(0, content.length() - 1));
			}
			return content + trailingMark;
		}
	}

	private static boolean isOverMaxWidth(Paint paint, String content,
			float maxTextWidth) {
		return paint.measureText(content) > maxTextWidth;
	}

}
