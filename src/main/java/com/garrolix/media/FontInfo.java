package com.garrolix.media;

import com.alibaba.fastjson.JSONObject;

/**
 * Built from one entry of the "fonts" array returned by MediaTools.listFonts.
 */
public class FontInfo {

	private String filePath = null;
	private String fontName = null;
	private boolean supportTestChars = false;
	
	public FontInfo(JSONObject jsonObject) {
		filePath = jsonObject.getString("filePath");
		fontName = jsonObject.getString("fontName");
		// A missing key gives false.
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

	/**
	 * Equal when font names match ignoring case; a null name is never equal, not even to the same
	 * object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FontInfo)) {
			return false;
		}
		FontInfo fi = (FontInfo) obj;
		return fontName != null && fontName.equalsIgnoreCase(fi.getFontName());
	}
}
