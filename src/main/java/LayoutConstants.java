/**
 * Layout numbers for implementing classes such as GameScreen. LAYOUT_1 and LAYOUT_2 are int
 * because 176 and 208 exceed the byte maximum of 127; every other value fits a byte.
 */
public interface LayoutConstants {
	/**
	 * Equal to ColorConstants.COLOR_2, as LAYOUT_2 equals COLOR_3; the pair matches the last two
	 * drawLoading arguments in CreditsScreen.
	 */
	public final static int LAYOUT_1 = 176;

	public final static int LAYOUT_2 = 208;

	/**
	 * 88 and 104 are half of LAYOUT_1 and LAYOUT_2.
	 */
	public final static byte LAYOUT_3 = 88;

	public final static byte LAYOUT_4 = 104;

	/**
	 * 16 matches the 16 by 16 size that GameScreen passes to its crop calls.
	 */
	public final static byte LAYOUT_5 = 16;

	public final static byte LAYOUT_6 = 16;

	public final static byte LAYOUT_7 = 15;

	public final static byte LAYOUT_8 = 15;

	public final static byte LAYOUT_9 = 8;

	public final static byte LAYOUT_10 = 8;

	public final static byte LAYOUT_11 = 11;

	public final static byte LAYOUT_12 = 13;

	public final static byte LAYOUT_13 = 12;

	public final static byte LAYOUT_14 = 14;

	public final static byte LAYOUT_15 = 6;

	public final static byte LAYOUT_16 = 7;

	/**
	 * LAYOUT_17 to LAYOUT_31 run from 0 to 6, then 8, then 10 to 16, leaving out 7 and 9.
	 */
	public final static byte LAYOUT_17 = 0;

	public final static byte LAYOUT_18 = 1;

	public final static byte LAYOUT_19 = 2;

	public final static byte LAYOUT_20 = 3;

	public final static byte LAYOUT_21 = 4;

	public final static byte LAYOUT_22 = 5;

	public final static byte LAYOUT_23 = 6;

	public final static byte LAYOUT_24 = 8;

	public final static byte LAYOUT_25 = 10;

	public final static byte LAYOUT_26 = 11;

	public final static byte LAYOUT_27 = 12;

	public final static byte LAYOUT_28 = 13;

	public final static byte LAYOUT_29 = 14;

	public final static byte LAYOUT_30 = 15;

	public final static byte LAYOUT_31 = 16;

	/**
	 * LAYOUT_32 to LAYOUT_35 step by 3 from 0 to 9.
	 */
	public final static byte LAYOUT_32 = 0;

	public final static byte LAYOUT_33 = 3;

	public final static byte LAYOUT_34 = 6;

	public final static byte LAYOUT_35 = 9;

	/**
	 * LAYOUT_36 is 0, LAYOUT_37 to LAYOUT_41 count down from 4 to 0, and LAYOUT_42 is 4 again.
	 */
	public final static byte LAYOUT_36 = 0;

	public final static byte LAYOUT_37 = 4;

	public final static byte LAYOUT_38 = 3;

	public final static byte LAYOUT_39 = 2;

	public final static byte LAYOUT_40 = 1;

	public final static byte LAYOUT_41 = 0;

	public final static byte LAYOUT_42 = 4;

	/**
	 * The values 0, 1, 3, 2, 4, 5 have their middle pair swapped.
	 */
	public final static byte LAYOUT_43 = 0;

	public final static byte LAYOUT_44 = 1;

	public final static byte LAYOUT_45 = 3;

	public final static byte LAYOUT_46 = 2;

	public final static byte LAYOUT_47 = 4;

	public final static byte LAYOUT_48 = 5;

	public final static byte LAYOUT_49 = 3;

	public final static byte LAYOUT_50 = 2;

	public final static byte LAYOUT_51 = 4;

	public final static byte LAYOUT_52 = 2;

	public final static byte LAYOUT_53 = 3;

	public final static byte LAYOUT_54 = 4;

	public final static byte LAYOUT_55 = 5;

	public final static byte LAYOUT_56 = 0;

	public final static byte LAYOUT_57 = 1;

	/**
	 * LAYOUT_58 to LAYOUT_68 run from 0 to 8, then 10 and 11, leaving out 9.
	 */
	public final static byte LAYOUT_58 = 0;

	public final static byte LAYOUT_59 = 1;

	public final static byte LAYOUT_60 = 2;

	public final static byte LAYOUT_61 = 3;

	public final static byte LAYOUT_62 = 4;

	public final static byte LAYOUT_63 = 5;

	public final static byte LAYOUT_64 = 6;

	public final static byte LAYOUT_65 = 7;

	public final static byte LAYOUT_66 = 8;

	public final static byte LAYOUT_67 = 10;

	public final static byte LAYOUT_68 = 11;

	/**
	 * 'c' is 99.
	 */
	public final static byte LAYOUT_69 = 'c';
}
