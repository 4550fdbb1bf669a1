/**
 * Numeric constants for classes that implement this interface. Values above 127 are declared int
 * or short because a byte can't hold them.
 */
public interface ColorConstants {
	public final static byte COLOR_1 = 'P';

	/**
	 * 176 and 208 are the same numbers as LAYOUT_1 and LAYOUT_2 and as the last two arguments
	 * CreditsScreen passes to drawLoading.
	 */
	public final static int COLOR_2 = 176;

	public final static int COLOR_3 = 208;

	public final static int COLOR_4 = 170;

	public final static int COLOR_5 = 150;

	public final static short COLOR_6 = 134;

	public final static short COLOR_7 = 152;

	public final static byte COLOR_8 = 18;

	public final static byte COLOR_9 = 18;

	public final static byte COLOR_10 = 14;

	public final static byte COLOR_11 = 18;

	public final static byte COLOR_12 = 10;

	public final static int COLOR_13 = 30912;

	public final static int COLOR_14 = 3978492;

	public final static int COLOR_15 = 12648192;

	public final static int COLOR_16 = 15164672;

	public final static int COLOR_17 = 16777215;

	/**
	 * Equal to COLOR_17.
	 */
	public final static int COLOR_18 = 16777215;

	public final static int COLOR_19 = 13226;

	public final static int COLOR_20 = 5246820;
}
