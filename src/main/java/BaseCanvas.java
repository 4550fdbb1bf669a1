/*
 * An abstract full-screen MIDP canvas for subclasses to build on. keyToAction folds keypad digits,
 * the four directions and the soft keys into small signed codes. loadImages cuts eleven images out
 * of one packed resource and calls the subclass's onImagesLoaded as it goes. The graphics, font,
 * images and data fields are for subclasses to fill and use.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

	final byte ACTION_UP = -1;

	final byte ACTION_DOWN = -2;

	final byte ACTION_LEFT = -3;

	final byte ACTION_RIGHT = -4;

	final byte ACTION_SOFT_LEFT = -6;

	final byte ACTION_SOFT_RIGHT = -7;

	final byte ACTION_FIRE = -5;

	final byte ACTION_CANCEL = -11;

	final byte ACTION_1 = 1;

	final byte ACTION_2 = 2;

	final byte ACTION_3 = 3;

	final byte ACTION_5B = 5;

	final byte ACTION_4 = 4;

	final byte ACTION_6 = 6;

	Graphics graphics;

	static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	protected BaseCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * The tests run in order, and a code that matches none, such as KEY_NUM5 (53), comes back
	 * unchanged. Soft keys are matched by absolute value, so both 21 and -21 become
	 * ACTION_SOFT_RIGHT.
	 */
	public int keyToAction(int key_code) {
		if (key_code == KEY_NUM2 || key_code == getKeyCode(UP)) {
			key_code = ACTION_UP;
		} else if (key_code == KEY_NUM4 || key_code == getKeyCode(LEFT)) {
			key_code = ACTION_LEFT;
		} else if (key_code == KEY_NUM6 || key_code == getKeyCode(RIGHT)) {
			key_code = ACTION_RIGHT;
		} else if (key_code == KEY_NUM8 || key_code == getKeyCode(DOWN)) {
			key_code = ACTION_DOWN;
		} else if (key_code == getKeyCode(FIRE)) {
			// FIRE yields KEY_NUM5 (53), the value key 5 itself passes through with, rather than
			// ACTION_FIRE (-5).
			key_code = KEY_NUM5;
		} else if (Math.abs(key_code) == 21) {
			key_code = ACTION_SOFT_RIGHT;
		} else if (Math.abs(key_code) == 22) {
			key_code = ACTION_SOFT_LEFT;
		}
		return key_code;
	}

	void loadImages() {
		// Start offsets of the packed images in resource "/5"
		short[] indices = new short[] { 0, 1294, 1531, 2237, 2911, 3379, 3695,
				3901, 4505, 5833, 6035, 6215 };
		try {
			DataInputStream c = new DataInputStream(getClass()
					.getResourceAsStream("/5"));
			// One leading byte comes before the first image, so the offsets count from just after
			// it.
			c.skip(1);
			for (int i = 0; i < images.length; i++) {
				// Image i spans indices[i] to indices[i+1]; image 1, for example, is 1531 - 1294 =
				// 237 bytes. indices has one more entry than images has slots, so i + 1 stays in
				// range.
				byte[] b = new byte[indices[(i + 1)] - indices[i]];
				c.readFully(b);
				images[i] = Image.createImage(b, 0, b.length);
				// This fires after images 1, 3, 5, 7 and 9, five times in all, and not after the
				// last image, 10.
				if (i % 2 == 1)
					onImagesLoaded();
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	abstract void onImagesLoaded();

	Painter frame;

	CardBattleCanvas stage;

	final byte TAB_0 = 0;

	final byte TAB_1 = 1;

	final byte TAB_2 = 2;

	final byte TAB_3 = 3;

	final byte TAB_4 = 4;

	final byte TAB_5 = 5;

	final byte TAB_6 = 6;

	final byte TAB_7 = 7;

	final byte TAB_10 = 10;

	Image[] images = new Image[11];

	byte[] data;
}
