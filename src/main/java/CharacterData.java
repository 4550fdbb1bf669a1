/**
 * Builds a 24-byte stat record for a card type and level. The type's seven-byte row from the
 * canvas fills indices 17 to 23, and two of those bytes are then adjusted by level. The canvas's
 * rollCards then works on the record, before modifiers is allocated.
 */
public final class CharacterData {
	final byte LENGTH = 24;

	final byte IDX_0 = 0;

	final byte IDX_1 = 1;

	final byte IDX_2 = 2;

	final byte IDX_11 = 11;

	final byte IDX_12 = 12;

	final byte IDX_13 = 13;

	final byte IDX_14 = 14;

	final byte IDX_15 = 15;

	final byte IDX_16 = 16;

	final byte IDX_17 = 17;

	final byte IDX_18 = 18;

	final byte IDX_19 = 19;

	final byte IDX_20 = 20;

	final byte IDX_21 = 21;

	final byte IDX_22 = 22;

	final byte IDX_23 = 23;

	byte[] stats;

	byte[][] modifiers;

	public CharacterData(CardBattleCanvas canvas, int type, int level) {
		stats = new byte[24];
		stats[15] = (byte) type;
		stats[11] = (byte) level;
		// Base values of the type fill indices 17..23
		System.arraycopy(canvas.getCardRow(type), 0, stats, 17, 7);
		// A base of 120 at level 5 gives 120 - 100 + 10 - 4 = 26 before the random term; if the
		// sum leaves -128..127, the byte cast keeps only its low eight bits.
		stats[17] = (byte) (stats[17] - 100 + (level * 2) - 4
				+ GameCanvas.randomInt(8));
		stats[18] = (byte) (stats[18] + (level >> 1) - 2
				+ GameCanvas.randomInt(4));
		stats[16] = stats[17];
		stats[13] = -1;
		stats[14] = -100;
		// modifiers is still null while rollCards runs; it is allocated on the next line.
		canvas.rollCards(this, 0);
		modifiers = new byte[4][2];
	}

	/**
	 * This constructor leaves stats and modifiers null.
	 */
	public CharacterData() {
	}

	public CharacterData(CardBattleCanvas canvas, int type, int level,
			int unused) {
		stats = new byte[24];
		stats[15] = (byte) type;
		stats[11] = (byte) level;
		System.arraycopy(canvas.getCardRow(type), 0, stats, 17, 7);
		// There is no random term: base 120 and level 5 give 120-100+10+10 = 40.
		stats[17] = (byte) (stats[17] - 100 + (level * 2) + 10);
		// At level 5 this adds 2 - 2 + 4 = 4.
		stats[18] = (byte) (stats[18] + (level >> 1) - 2 + 4);
		stats[16] = stats[17];
		stats[13] = -1;
		stats[14] = -100;
		canvas.rollCards(this, 0);
		modifiers = new byte[4][2];
	}
}
