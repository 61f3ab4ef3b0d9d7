package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.BreakQuestMIDlet;
import app.Phone;

/** TextRenderer: wrapping by whole characters at spaces, and a font frame for every character the texts use. */
public class TextRendererTest {
	private static TextRenderer renderer;

	@BeforeClass
	public static void font() throws Exception {
		Phone.start();
		renderer = TextRenderer.getInstance();
		renderer.setFontByName("FONT_NORMAL");
	}

	private static Object field(Object o, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The text as wrapped in a width of chars characters (plus a part of one), lines joined by '|'. */
	private static String wrap(String text, int chars, int lines) throws Exception {
		// Room for chars whole characters, one pixel short of chars + 1. For example, 10 holds ten
		// and cuts the eleventh.
		int width = renderer.getCharsWidth(chars) + renderer.getCharsWidth(1) - 1;
		assertEquals(text, lines, renderer.countWrappedLines(width, 200, new StringBuffer(text), false));
		return field(renderer, TextRenderer.class, "wrapBuffer").toString().replace('\n', '|');
	}

	@Test
	public void wrapsAtSpacesInWholeCharacters() throws Exception {
		assertEquals("one two|three four|five six", wrap("one two three four five six", 10, 3));
		// A newline in the text is kept as a break.
		assertEquals("aa|bb cc|dd ee", wrap("aa\nbb cc dd ee", 5, 3));
		// a word longer than the line is cut
		assertEquals("abcd|efgh|ijk", wrap("abcdefghijk", 4, 3));
		// Empty text still counts as one line.
		assertEquals("", wrap("", 4, 1));

		// drawn from the second line, centred, in two lines of height
		Image image = Image.createImage(100, 60);
		Graphics g = image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 100, 60);
		int cw = renderer.getCharsWidth(1), lh = renderer.getLinesHeight(1);
		assertEquals(3, renderer.drawWrappedText(g, 10, 20, cw * 8, lh * 2, 1, new StringBuffer("aaaaaaaa bb cccccc"), true));
		int[] rgb = new int[100 * 60];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 60);
		int left = 100, right = 0, top = 60, bottom = 0;
		for (int i = 0; i < rgb.length; i++) {
			// The mask drops alpha; the odd background tells any drawn pixel apart.
			if ((rgb[i] & 0xffffff) != 0x123456) {
				left = Math.min(left, i % 100);
				right = Math.max(right, i % 100);
				top = Math.min(top, i / 100);
				bottom = Math.max(bottom, i / 100);
			}
		}
		// "bb" in the middle of the first line, "cccccc" below it
		assertTrue("left " + left, left >= 10 + cw && left < 10 + cw * 2);
		assertTrue("right " + right, right >= 10 + cw * 6 && right < 10 + cw * 7);
		assertTrue("top " + top, top >= 20 && top < 20 + lh);
		assertTrue("bottom " + bottom, bottom >= 20 + lh && bottom < 20 + lh * 2);
	}

	@Test
	public void everyTextCharacterHasItsFontFrame() throws Exception {
		StringBuffer texts = new StringBuffer(new String(BreakQuestMIDlet.languageCharacters));
		String[] classes = { "app.Config", "app.Fixed" };
		for (int i = 0; i < classes.length; i++) {
			Field[] fields = Class.forName(classes[i]).getFields();
			for (int j = 0; j < fields.length; j++) {
				append(texts, fields[j].get(null));
			}
		}
		String frames = new String((char[]) field(null, TextRenderer.class, "primaryChars")) + new String((char[]) field(null, TextRenderer.class, "secondaryChars"));
		CharHashtable map = (CharHashtable) field(renderer, TextRenderer.class, "charMap");
		for (int i = 0; i < texts.length(); i++) {
			char c = texts.charAt(i);
			if (c != ' ') {
				int frame = map.get(c);
				// Frame 0 counts as none. Frames index primaryChars followed by secondaryChars.
				assertTrue("'" + c + "' has no frame", frame > 0 && frame < frames.length());
				// Case is ignored, so a lower-case letter may use its upper-case frame.
				assertEquals("frame of '" + c + "'", Character.toUpperCase(c), Character.toUpperCase(frames.charAt(frame)));
			}
		}
	}

	/** Appends every StringBuffer in o (arrays of any depth). */
	private static void append(StringBuffer texts, Object o) {
		// Only StringBuffer values count; String fields are passed over.
		if (o instanceof StringBuffer) {
			texts.append(o);
		} else if (o instanceof Object[]) {
			Object[] array = (Object[]) o;
			for (int i = 0; i < array.length; i++) {
				append(texts, array[i]);
			}
		}
	}
}
