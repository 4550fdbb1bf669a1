/**
 * Constants only, used unqualified by implementing classes such as GameScreen; every value fits a
 * byte except the two declared short. Many names share a value: KEY_16, KEY_26 and KEY_147 are all
 * 1, for example. Two such names can't both be case labels in one switch.
 */
public interface KeyCodes {
	/**
	 * KEY_UP to KEY_SOFT_RIGHT equal the values BaseCanvas.keyToAction returns for up, down, left
	 * and right, then for codes 22 and 21; -5 has no constant here.
	 */
	public final static byte KEY_UP = -1;

	/**
	 * A byte constant widens to int with its sign kept, so KEY_DOWN compared with an int result of
	 * keyToAction matches its -2.
	 */
	public final static byte KEY_DOWN = -2;

	public final static byte KEY_LEFT = -3;

	public final static byte KEY_RIGHT = -4;

	public final static byte KEY_SOFT_LEFT = -6;

	public final static byte KEY_SOFT_RIGHT = -7;

	/**
	 * KEY_NUM1 to KEY_NUM9 are the characters '1' to '9', which is 49 to 57, the MIDP Canvas codes
	 * of the same names. The 53 that keyToAction returns for FIRE equals KEY_NUM5.
	 */
	public final static byte KEY_NUM1 = '1';

	public final static byte KEY_NUM2 = '2';

	public final static byte KEY_NUM3 = '3';

	public final static byte KEY_NUM4 = '4';

	public final static byte KEY_NUM5 = '5';

	public final static byte KEY_NUM6 = '6';

	public final static byte KEY_NUM7 = '7';

	public final static byte KEY_NUM8 = '8';

	public final static byte KEY_NUM9 = '9';

	/**
	 * KEY_16 to KEY_23 run from 1 to 8, then KEY_24 jumps to 17 rather than continuing at 9.
	 */
	public final static byte KEY_16 = 1;

	public final static byte KEY_17 = 2;

	public final static byte KEY_18 = 3;

	public final static byte KEY_19 = 4;

	public final static byte KEY_20 = 5;

	public final static byte KEY_21 = 6;

	public final static byte KEY_22 = 7;

	public final static byte KEY_23 = 8;

	public final static byte KEY_24 = 17;

	/**
	 * KEY_25 to KEY_41 run from 0 to 16 without gaps, seventeen values.
	 */
	public final static byte KEY_25 = 0;

	public final static byte KEY_26 = 1;

	public final static byte KEY_27 = 2;

	public final static byte KEY_28 = 3;

	public final static byte KEY_29 = 4;

	public final static byte KEY_30 = 5;

	public final static byte KEY_31 = 6;

	public final static byte KEY_32 = 7;

	public final static byte KEY_33 = 8;

	public final static byte KEY_34 = 9;

	public final static byte KEY_35 = 10;

	public final static byte KEY_36 = 11;

	public final static byte KEY_37 = 12;

	public final static byte KEY_38 = 13;

	public final static byte KEY_39 = 14;

	public final static byte KEY_40 = 15;

	public final static byte KEY_41 = 16;

	/**
	 * Four slot values, 0 to 3, as many as the first dimension of the modifiers array that
	 * CharacterData allocates as byte[4][2].
	 */
	public final static byte SLOT_0 = 0;

	public final static byte SLOT_1 = 1;

	public final static byte SLOT_2 = 2;

	public final static byte SLOT_3 = 3;

	// Same layout as the stat array of CharacterData
	public final static byte STAT_LENGTH = 24;

	/**
	 * Only 16 of the 24 positions have a name; 3 to 10 have none, as with CharacterData's IDX
	 * names.
	 */
	public final static byte STAT_0 = 0;

	public final static byte STAT_1 = 1;

	public final static byte STAT_2 = 2;

	public final static byte STAT_11 = 11;

	public final static byte STAT_12 = 12;

	public final static byte STAT_13 = 13;

	public final static byte STAT_14 = 14;

	public final static byte STAT_15 = 15;

	public final static byte STAT_16 = 16;

	public final static byte STAT_17 = 17;

	public final static byte STAT_18 = 18;

	public final static byte STAT_19 = 19;

	public final static byte STAT_20 = 20;

	public final static byte STAT_21 = 21;

	public final static byte STAT_22 = 22;

	public final static byte STAT_23 = 23;

	/**
	 * KEY_42 to KEY_65 run from 0 to 23, one value for each index below STAT_LENGTH.
	 */
	public final static byte KEY_42 = 0;

	public final static byte KEY_43 = 1;

	public final static byte KEY_44 = 2;

	public final static byte KEY_45 = 3;

	public final static byte KEY_46 = 4;

	public final static byte KEY_47 = 5;

	public final static byte KEY_48 = 6;

	public final static byte KEY_49 = 7;

	public final static byte KEY_50 = 8;

	public final static byte KEY_51 = 9;

	public final static byte KEY_52 = 10;

	public final static byte KEY_53 = 11;

	public final static byte KEY_54 = 12;

	public final static byte KEY_55 = 13;

	public final static byte KEY_56 = 14;

	public final static byte KEY_57 = 15;

	public final static byte KEY_58 = 16;

	public final static byte KEY_59 = 17;

	public final static byte KEY_60 = 18;

	public final static byte KEY_61 = 19;

	public final static byte KEY_62 = 20;

	public final static byte KEY_63 = 21;

	public final static byte KEY_64 = 22;

	public final static byte KEY_65 = 23;

	/**
	 * KEY_66 to KEY_68 are 0 to 2, and KEY_69 then skips to 10.
	 */
	public final static byte KEY_66 = 0;

	public final static byte KEY_67 = 1;

	public final static byte KEY_68 = 2;

	public final static byte KEY_69 = 10;

	/**
	 * KEY_70 to KEY_84 climb in magnitude, 1 and 2 and then 11 to 22, except KEY_78 at 24. Six of
	 * them are negated: -12, -24, -17, -18, -20 and -21.
	 */
	public final static byte KEY_70 = 1;

	public final static byte KEY_71 = 2;

	public final static byte KEY_72 = 11;

	public final static byte KEY_73 = -12;

	public final static byte KEY_74 = 13;

	public final static byte KEY_75 = 14;

	public final static byte KEY_76 = 15;

	public final static byte KEY_77 = 16;

	public final static byte KEY_78 = -24;

	public final static byte KEY_79 = -17;

	public final static byte KEY_80 = -18;

	public final static byte KEY_81 = 19;

	public final static byte KEY_82 = -20;

	public final static byte KEY_83 = -21;

	public final static byte KEY_84 = 22;

	/**
	 * KEY_86 is the character '!', which is 33.
	 */
	public final static byte KEY_85 = 3;

	public final static byte KEY_86 = '!';

	/**
	 * KEY_87 to KEY_116 run from 0 to 29, thirty values.
	 */
	public final static byte KEY_87 = 0;

	public final static byte KEY_88 = 1;

	public final static byte KEY_89 = 2;

	public final static byte KEY_90 = 3;

	public final static byte KEY_91 = 4;

	public final static byte KEY_92 = 5;

	public final static byte KEY_93 = 6;

	public final static byte KEY_94 = 7;

	public final static byte KEY_95 = 8;

	public final static byte KEY_96 = 9;

	public final static byte KEY_97 = 10;

	public final static byte KEY_98 = 11;

	public final static byte KEY_99 = 12;

	public final static byte KEY_100 = 13;

	public final static byte KEY_101 = 14;

	public final static byte KEY_102 = 15;

	public final static byte KEY_103 = 16;

	public final static byte KEY_104 = 17;

	public final static byte KEY_105 = 18;

	public final static byte KEY_106 = 19;

	public final static byte KEY_107 = 20;

	public final static byte KEY_108 = 21;

	public final static byte KEY_109 = 22;

	public final static byte KEY_110 = 23;

	public final static byte KEY_111 = 24;

	public final static byte KEY_112 = 25;

	public final static byte KEY_113 = 26;

	public final static byte KEY_114 = 27;

	public final static byte KEY_115 = 28;

	public final static byte KEY_116 = 29;

	public final static byte KEY_117 = 50;

	public final static byte KEY_118 = 5;

	public final static byte KEY_119 = -10;

	/**
	 * '2' is 50, so KEY_120 equals KEY_117 and KEY_NUM2; likewise KEY_173 equals KEY_NUM1.
	 */
	public final static byte KEY_120 = '2';

	/**
	 * 'c' is 99 and 'd' is 100; KEY_175 is also 'd' and LAYOUT_69 is also 'c'.
	 */
	public final static byte KEY_121 = 'c';

	public final static byte KEY_122 = 'd';

	/**
	 * -11 is the same number as BaseCanvas.ACTION_CANCEL.
	 */
	public final static byte KEY_123 = -11;

	/**
	 * KEY_124 to KEY_129 step down by 10 from -30 to -80; KEY_130 to KEY_135 then fall unevenly:
	 * -85, -87, -88, -89, -91, -93.
	 */
	public final static byte KEY_124 = -30;

	public final static byte KEY_125 = -40;

	public final static byte KEY_126 = -50;

	public final static byte KEY_127 = -60;

	public final static byte KEY_128 = -70;

	public final static byte KEY_129 = -80;

	public final static byte KEY_130 = -85;

	public final static byte KEY_131 = -87;

	public final static byte KEY_132 = -88;

	public final static byte KEY_133 = -89;

	public final static byte KEY_134 = -91;

	public final static byte KEY_135 = -93;

	/**
	 * KEY_136 to KEY_141 are -22, -19, -15, -16, 18 and 20, not in sorted order.
	 */
	public final static byte KEY_136 = -22;

	public final static byte KEY_137 = -19;

	public final static byte KEY_138 = -15;

	public final static byte KEY_139 = -16;

	public final static byte KEY_140 = 18;

	public final static byte KEY_141 = 20;

	/**
	 * KEY_142 to KEY_146 step down by 10 from -25 to -65.
	 */
	public final static byte KEY_142 = -25;

	public final static byte KEY_143 = -35;

	public final static byte KEY_144 = -45;

	public final static byte KEY_145 = -55;

	public final static byte KEY_146 = -65;

	/**
	 * KEY_147 to KEY_153 run from 1 to 7. KEY_154 and KEY_155 take 11 and 12 before KEY_156 to
	 * KEY_158 fill in 8 to 10, and KEY_159 is 16.
	 */
	public final static byte KEY_147 = 1;

	public final static byte KEY_148 = 2;

	public final static byte KEY_149 = 3;

	public final static byte KEY_150 = 4;

	public final static byte KEY_151 = 5;

	public final static byte KEY_152 = 6;

	public final static byte KEY_153 = 7;

	public final static byte KEY_154 = 11;

	public final static byte KEY_155 = 12;

	public final static byte KEY_156 = 8;

	public final static byte KEY_157 = 9;

	public final static byte KEY_158 = 10;

	public final static byte KEY_159 = 16;

	/**
	 * The space character, 32.
	 */
	public final static byte KEY_160 = ' ';

	/**
	 * KEY_161 to KEY_166 are 1, 0, 2, 3, 1, 0, so KEY_161 equals KEY_165 and KEY_162 equals
	 * KEY_166.
	 */
	public final static byte KEY_161 = 1;

	public final static byte KEY_162 = 0;

	public final static byte KEY_163 = 2;

	public final static byte KEY_164 = 3;

	public final static byte KEY_165 = 1;

	public final static byte KEY_166 = 0;

	/**
	 * The character escape here has code 139, above the byte maximum of 127, so this constant must
	 * be a short. KEY_168, '>' or 62, would fit a byte but is also a short.
	 */
	public final static short KEY_167 = '\u008b';

	public final static short KEY_168 = '>';

	/**
	 * '(' is 40, 'v' is 118 and 'Z' is 90, all within byte range, so these char literals are
	 * accepted as byte constants.
	 */
	public final static byte KEY_169 = '(';

	public final static byte KEY_170 = 'v';

	public final static byte KEY_171 = 'Z';

	public final static byte KEY_172 = 28;

	public final static byte KEY_173 = '1';

	/**
	 * -100 is the value both CharacterData constructors store at stat index 14, and KEY_175 is its
	 * magnitude, 100.
	 */
	public final static byte KEY_174 = -100;

	public final static byte KEY_175 = 'd';

	/**
	 * KEY_176 to KEY_183 hold small values from 2 to 10 with repeats; 3 appears three times.
	 */
	public final static byte KEY_176 = 4;

	public final static byte KEY_177 = 3;

	public final static byte KEY_178 = 7;

	public final static byte KEY_179 = 3;

	public final static byte KEY_180 = 10;

	public final static byte KEY_181 = 3;

	public final static byte KEY_182 = 4;

	public final static byte KEY_183 = 2;

	/**
	 * -1 is the value CharacterData stores at stat index 13, and it equals KEY_UP.
	 */
	public final static byte KEY_184 = -1;

	public final static byte KEY_185 = 1;

	/**
	 * KEY_186 to KEY_189 run from 0 to 3, the same values as SLOT_0 to SLOT_3.
	 */
	public final static byte KEY_186 = 0;

	public final static byte KEY_187 = 1;

	public final static byte KEY_188 = 2;

	public final static byte KEY_189 = 3;

	/**
	 * 11, 23 and 24 equal STAT_11, STAT_23 and STAT_LENGTH.
	 */
	public final static byte KEY_190 = 11;

	public final static byte KEY_191 = 23;

	public final static byte KEY_192 = 24;
}
