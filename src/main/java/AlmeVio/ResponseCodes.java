/*
 * Groups package-private integer constants whose values equal the number in their names. The codes
 * run from 100 to 301 with gaps, so code that checks a value must not assume consecutive ranges.
 */
package AlmeVio;

/**
 * Response codes.
 */

public class ResponseCodes {
	/**
	 * These static final ints have constant initializers, so the compiler inlines them into the
	 * classes that use them. Changing a value means recompiling those classes as well.
	 */
	static final int CODE_100 = 100;
	static final int CODE_101 = 101;
	static final int CODE_102 = 102;
	static final int CODE_103 = 103;
	static final int CODE_104 = 104;
	static final int CODE_105 = 105;
	static final int CODE_106 = 106;	

	static final int CODE_111 = 111;

	static final int CODE_112 = 112;

	static final int CODE_113 = 113;
	
	static final int CODE_114 = 114;
	
	static final int CODE_115 = 115;
	
	static final int CODE_116 = 116;
	
	static final int CODE_117 = 117;

	static final int CODE_118 = 118;
	
	static final int CODE_119 = 119;
	
	static final int CODE_120 = 120;
	
	static final int CODE_121 = 121;
	
	static final int CODE_122 = 122;
	
	/**
	 * No CODE_123 exists; the sequence goes straight from 122 to 124.
	 */
	static final int CODE_124 = 124;	
	
	static final int CODE_125 = 125;	
	
	static final int CODE_126 = 126;	
	
	static final int CODE_127 = 127;
	
	static final int CODE_128 = 128;
	
	static final int CODE_129 = 129;
	
	static final int CODE_130 = 130;
	
	static final int CODE_131 = 131;
	
	static final int CODE_132 = 132;

	static final int CODE_133 = 133;
	
	static final int CODE_134 = 134;
	
	static final int CODE_135 = 135;
	
	static final int CODE_150 = 150;
	
	static final int CODE_151 = 151;
	
	static final int CODE_152 = 152;
	
	static final int CODE_153 = 153;
	
	static final int CODE_154 = 154;
	
	static final int CODE_155 = 155;
	
	static final int CODE_156 = 156;
	
	static final int CODE_199 = 199;
	
	static final int CODE_250 = 250;
	
	static final int CODE_300 = 300;
	
	static final int CODE_301 = 301;
}
