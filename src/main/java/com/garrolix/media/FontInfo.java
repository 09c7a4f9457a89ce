/*
 * Holds one font entry read from a JSON object (file path, font name and a supportTestChars flag)
 * and makes instances compare and hash by font name without regard to case, so they behave
 * consistently as keys in hash-based collections.
 */
package com.garrolix.media;

import com.alibaba.fastjson.JSONObject;

public class FontInfo {

	private String filePath = null;
	private String fontName = null;
	private boolean supportTestChars = false;
	
	public FontInfo(JSONObject jsonObject) {
		filePath = jsonObject.getString("filePath");
		fontName = jsonObject.getString("fontName");
		// getBooleanValue gives false when the key is absent, so a missing flag reads as
		// unsupported.
		supportTestChars = jsonObject.getBooleanValue("supportTestChars");
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFontName() {
		return fontName;
	}

	public boolean getSupportTestChars() {
		return supportTestChars;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FontInfo)) {
			return false;
		}
		FontInfo fi = (FontInfo) obj;
		// A null fontName makes this object unequal to everything, itself included; otherwise the
		// names are compared ignoring case.
		return fontName != null && fontName.equalsIgnoreCase(fi.getFontName());
	}

	@Override
	public int hashCode() {
		if (fontName == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < fontName.length(); ) {
			int cp = fontName.codePointAt(i);
			// Folding each code point to upper and then lower case lets names that equals accepts,
			// such as "Arial" and "ARIAL", produce the same hash.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
}
