/*
 * Cuts 16 by 16 icons from resources.sourceImages[2], so resources must be set before either build
 * method runs; buildSmallIcons also reads indexTable.
 */
import javax.microedition.lcdui.Image;

public class GameScreen implements LayoutConstants, KeyCodes, ColorConstants {

	/**
	 * buildSmallIcons replaces this with an eight-slot array.
	 */
	Image[] smallIcons = new Image[9];

	void buildIcons() {
		Image img = resources.sourceImages[2];
		icons = new Image[12];
		for (int i = 0; i < 9; i++) {
			icons[i] = SpriteRenderer.cropImage(img, 0, 16 * i, 16, 16, 0);
		}
		// Icons 9..11 are transformed copies of icons 3..5
		icons[9] = SpriteRenderer.cropImage(icons[3], 0, 0, 16, 16, 4);
		icons[10] = SpriteRenderer.cropImage(icons[4], 0, 0, 16, 16, 4);
		icons[11] = SpriteRenderer.cropImage(icons[5], 0, 0, 16, 16, 4);
	}

	void buildSmallIcons() {
		Image img = resources.sourceImages[2];
		smallIcons = new Image[8];
		// A null indexTable skips the loop. Each row's third byte picks the slot and also gives
		// the 9 + slot passed to cropTile, so it must be 0 to 7 to fit smallIcons.
		for (int i = 0; indexTable != null && i < indexTable.length; i++) {
			smallIcons[indexTable[i][2]] = resources.cropTile(img,
					9 + indexTable[i][2], 16, 16, 0);
		}
	}

	GameCanvas owner;

	byte[][] mapData;

	byte[][] tileData;

	byte[][] indexTable;

	CardBattleCanvas resources;

	Image[] icons;
}
