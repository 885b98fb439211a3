/*
 * Loads per-glyph metrics from a font resource and draws strings one glyph at a time. The glyphs
 * come from an image array that callers assign to glyphImages before drawing, indexed by glyph
 * number. stringWidth and drawString use the same advance table, so a measured width matches how
 * far drawing moves across.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Maps a char code (0 to 1499) to its glyph number. Codes that the file never lists stay 0, so
	 * they measure and draw as glyph 0.
	 */
	private short[] charIndex;

	private byte[] glyphOffsetY;
	private byte[] glyphAdvance;

	public byte spaceWidth;

	public Image[] glyphImages;

	public BitmapFont(String path, boolean isShadowFont) {
		try {
			final InputStream is = getClass().getResourceAsStream(path);
			short glyphCount;
			DataInputStream data = new DataInputStream(is);

			// leading header byte is skipped
			data.readByte();

			// Half of this value is the advance for a space. MenuPanel also uses it as its row
			// height.
			spaceWidth = data.readByte();

			charIndex = new short[1500];

			glyphCount = data.readShort();
			glyphOffsetY = new byte[glyphCount];
			glyphAdvance = new byte[glyphCount];

			for (short index = 0; index < glyphCount; index++) {
				// Each record is a char code followed by one offset byte and one advance byte, so
				// the records must appear in this order.
				final short charCode = data.readShort();

				charIndex[charCode] = index;

				glyphOffsetY[index] = data.readByte();
				glyphAdvance[index] = data.readByte();
			}

			data.close();
			is.close();
		} catch (IOException e) {
			
		}
	}
	
	public final int charWidth(final char character) {
		try {
			if (character == ' ') {
				// Example: a spaceWidth of 8 gives a space advance of 4. Any exception, such as a
				// code past the 1500-entry table, makes the width 0.
				return spaceWidth >> 1;
			}

			return glyphAdvance[charIndex[character]];
		} catch (Exception e) {
			return 0;
		}
	}

	public final int stringWidth(final String text) {
		if (text == null) {
			return 0;
		}

		int totalWidth = 0;

		for (int index = 0, length = text.length(); index < length; index++) {
			totalWidth += charWidth(text.charAt(index));
		}

		return totalWidth;
	}

	public final void drawString(final Graphics graphics, int x, final int y, final String text) {
		try {
			for (int index = 0, length = text.length(); index < length; index++) {
				final char character;
				// Line breaks are skipped without moving x. An exception on any character silently
				// stops drawing the rest of the string.
				if ((character = text.charAt(index)) == ' ') {
					x += spaceWidth >> 1;
				} else if (character == '\n' || character == '\r') {
				} else {
					final short characterIndex = charIndex[character];

					graphics.drawImage(glyphImages[characterIndex], x, y + glyphOffsetY[characterIndex], Graphics.TOP | Graphics.LEFT);

					x += glyphAdvance[characterIndex];
				}
			}
		} catch (Exception e) {
		}
	}
}
