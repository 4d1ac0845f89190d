/*
 * Strips HTML down to plain text with regular expressions, making passes over the string in a
 * fixed order.
 */
package com.lorvivio.android.util;

import java.util.regex.Pattern;

public class HtmlUtils {
	private static final Pattern SCRIPT_STYLE = Pattern.compile("<(script|style)[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern SPACES = Pattern.compile("\\s+");

	public static String stripTags(String html) {
		return stripTags(html, false);
	}

	/**
	 * Removes markup: comments, script and style elements with their text, and every other tag
	 * (its text stays). Entities are left as they are. With collapseSpaces, each run of white
	 * space (line breaks included) becomes one space and the ends are trimmed. Null gives an empty
	 * string.
	 */
	public static String stripTags(String html, boolean collapseSpaces) {
		if (html == null) return "";
		// Comments go first, so a commented-out script or tag can leave no text behind and cannot
		// unbalance the later passes.
		String s = COMMENT.matcher(html).replaceAll("");
		// \1 requires a closing tag of the same name, and the lazy .*? stops at the first one, so
		// text between two scripts survives. This pass runs before TAG so that script code is
		// dropped rather than kept as text.
		s = SCRIPT_STYLE.matcher(s).replaceAll("");
		// e.g. "<p>a</p><script>x()</script> b" is now "<p>a</p> b" and becomes "a b".
		s = TAG.matcher(s).replaceAll("");
		if (collapseSpaces) {
			s = SPACES.matcher(s).replaceAll(" ").trim();
		}
		return s;
	}
}
