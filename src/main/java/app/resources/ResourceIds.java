/*
 * Holds a flat table of int constants and int arrays, grouped under letter headings, that other
 * code reads by name; nothing here computes anything. Each heading has a main member plus numbered
 * siblings. The plain ints are all small, from 0 to 74, and read like positions. The arrays hold
 * large values in strictly ascending order, with any values near 16.8 million placed before those
 * near 2.13 billion. The class is abstract and has no methods, so nothing creates an instance and
 * every member is reached through the class name. Values repeat freely across headings, so equal
 * numbers are not tied together by anything in this class.
 */
package app.resources;

// Attribute index constants and attribute resource id arrays.
public abstract class ResourceIds {
	
	// A ----------------------------------------------------------------------------------
	
	public final static int ID_A = 10;
	/**
	 * ID_A0 opens a column that rises by one per upper-case heading: ID_A0 is 4, ID_B0 is 5, and
	 * so on up to ID_Z0 at 29. A heading inserted mid-run breaks that sequence unless every later
	 * value moves as well.
	 */
	public final static int ID_A0 = 4;
	/**
	 * Each plain int here is a static final primitive with a constant initializer, which makes it
	 * a compile-time constant. javac copies the value into every class that reads it, so a changed
	 * value reaches a caller only once that caller is recompiled.
	 */
	public final static int ID_A1 = 1;
	/**
	 * Six entries in strictly ascending order, the two smaller values first. An index applied to
	 * this array must be 0 to 5, since 6 or more throws ArrayIndexOutOfBoundsException. Its last
	 * two values, 2130904197 and 2130904208, recur in many later arrays, such as IDS_B1, IDS_H2,
	 * IDS_M3 and IDS_O4.
	 */
	public final static int[] IDS_A2 = new int[]{16842766, 16843027, 2130903221, 2130903755, 2130904197, 2130904208};
	public final static int ID_A3 = 8;
	public final static int ID_A4 = 0;
	/**
	 * ID_A5 through ID_S5 climb by one from 22 to 40. The T and U headings hold arrays in that
	 * slot. From ID_V5 at 0 a second run climbs to ID_Z5 at 4.
	 */
	public final static int ID_A5 = 22;
	/**
	 * ID_A6 starts a run that climbs by one to ID_L6 at 26. The M and O headings hold arrays in
	 * this slot, and ID_N6 and ID_P6 are both 0. The run then climbs again from ID_Q6 at 1 to
	 * ID_Z6 at 10.
	 */
	public final static int ID_A6 = 15;
	/**
	 * ID_A7 through ID_Z7 run from 37 to 62 with no gap. ID_LOWER_A7 through ID_LOWER_Z7 run from
	 * 11 to 36. Together the two seventh-suffix columns cover 11 to 62 once each, so any value
	 * picked inside that span for a new entry repeats one already used.
	 */
	public final static int ID_A7 = 37;
	
	// B ----------------------------------------------------------------------------------
	
	public final static int ID_B = 11;
	public final static int ID_B0 = 5;
	/**
	 * Seventeen entries, with only the first from the smaller band, so valid indexes are 0 to 16.
	 * Its leading value, 16842766, is also the first entry of IDS_A2, IDS_H2, IDS_O6 and
	 * IDS_LOWER_E5.
	 */
	public final static int[] IDS_B1 = new int[]{16842766, 2130903143, 2130903144, 2130903188, 2130903558, 2130903575, 2130903628, 2130903629, 2130903706, 2130903722, 2130904007, 2130904146, 2130904171, 2130904197, 2130904208, 2130904229, 2130904517};
	public final static int ID_B2 = 0;
	public final static int ID_B3 = 9;
	/**
	 * Same length as IDS_B1, but with four values from the smaller band instead of one. The two
	 * arrays share 2130903143 and 2130903558, yet at different positions: 2130903143 sits at index
	 * 1 in IDS_B1 and at index 4 here. An index is only meaningful for the one array it is applied
	 * to.
	 */
	public final static int[] IDS_B4 = new int[]{16842804, 16843039, 16843087, 16843088, 2130903143, 2130903510, 2130903512, 2130903558, 2130903690, 2130903707, 2130903890, 2130903891, 2130904085, 2130904283, 2130904284, 2130904397, 2130904452};
	public final static int ID_B5 = 23;
	public final static int ID_B6 = 16;
	public final static int ID_B7 = 38;
	
	// C ----------------------------------------------------------------------------------
	
	public final static int ID_C = 12;
	public final static int ID_C0 = 6;
	/**
	 * A single entry, so 0 is the only index that reads it. Its value, 2130903167, is also the
	 * first entry of IDS_LOWER_Y1.
	 */
	public final static int[] IDS_C1 = new int[]{2130903167};
	public final static int ID_C2 = 1;
	public final static int ID_C3 = 10;
	/**
	 * Twenty-nine entries: seven from the smaller band at indexes 0 to 6, then twenty-two larger
	 * ones at 7 to 28. Because the order is ascending, adding any smaller-band value would shift
	 * every larger entry up by one position.
	 */
	public final static int[] IDS_C4 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903113, 2130903114, 2130903126, 2130903133, 2130903143, 2130903297, 2130903385, 2130903511, 2130903695, 2130903698, 2130903707, 2130903732, 2130903807, 2130904152, 2130904153, 2130904182, 2130904183, 2130904184, 2130904291, 2130904301, 2130904518, 2130904529};
	public final static int ID_C5 = 24;
	public final static int ID_C6 = 17;
	public final static int ID_C7 = 39;
	
	// D ----------------------------------------------------------------------------------
	
	public final static int ID_D = 13;
	public final static int ID_D0 = 7;
	public final static int ID_D1 = 0;
	public final static int ID_D2 = 2;
	public final static int[] IDS_D3 = new int[]{2130904274, 2130904275};
	/**
	 * Ten entries taken from two consecutive runs, 2130903431 to 2130903435 and 2130903438 to
	 * 2130903442. Neither 2130903436 nor 2130903437 appears, so index 5 reads 2130903438.
	 */
	public final static int[] IDS_D4 = new int[]{2130903431, 2130903432, 2130903433, 2130903434, 2130903435, 2130903438, 2130903439, 2130903440, 2130903441, 2130903442};
	public final static int ID_D5 = 25;
	public final static int ID_D6 = 18;
	public final static int ID_D7 = 40;
	
	// E ----------------------------------------------------------------------------------
	
	public final static int ID_E = 14;
	public final static int ID_E0 = 8;
	/**
	 * Its last four entries, 2130903941 and 2130903943 to 2130903945, reappear in the same order
	 * at the start of IDS_K1. 2130903941 therefore sits at index 1 here and at index 0 there.
	 */
	public final static int[] IDS_E1 = new int[]{2130903143, 2130903941, 2130903943, 2130903944, 2130903945};
	public final static int ID_E2 = 3;
	/**
	 * Five entries: four lie between 2130903522 and 2130903530, and the last, 2130903806, lies
	 * well above them, which keeps the array ascending.
	 */
	public final static int[] IDS_E3 = new int[]{2130903522, 2130903527, 2130903528, 2130903530, 2130903806};
	public final static int ID_E4 = 0;
	public final static int ID_E5 = 26;
	public final static int ID_E6 = 19;
	public final static int ID_E7 = 41;
	
	// F ----------------------------------------------------------------------------------
	
	public final static int ID_F = 15;
	public final static int ID_F0 = 9;
	public final static int[] IDS_F1 = new int[]{2130903717, 2130903895};
	public final static int ID_F2 = 4;
	public final static int ID_F3 = 0;
	public final static int ID_F4 = 1;
	public final static int ID_F5 = 27;
	public final static int ID_F6 = 20;
	public final static int ID_F7 = 42;
	
	// G ----------------------------------------------------------------------------------
	
	public final static int ID_G = 16;
	public final static int ID_G0 = 10;
	/**
	 * Three entries, two from the smaller band and then one larger. Index 2 reads the last one,
	 * 2130903691.
	 */
	public final static int[] IDS_G1 = new int[]{16843017, 16843264, 2130903691};
	public final static int ID_G2 = 5;
	public final static int ID_G3 = 1;
	public final static int ID_G4 = 2;
	public final static int ID_G5 = 28;
	public final static int ID_G6 = 21;
	public final static int ID_G7 = 43;
	
	// H ----------------------------------------------------------------------------------
	
	public final static int ID_H = 17;
	public final static int ID_H0 = 11;
	public final static int ID_H1 = 0;
	/**
	 * Eight entries that begin with the same two values as IDS_A2, 16842766 and 16843027. Both
	 * arrays also hold 2130903755, 2130904197 and 2130904208, but at different positions:
	 * 2130904197 sits at index 4 in IDS_A2 and at index 5 here.
	 */
	public final static int[] IDS_H2 = new int[]{16842766, 16843027, 2130903252, 2130903755, 2130904189, 2130904197, 2130904208, 2130904242};
	public final static int ID_H3 = 2;
	public final static int ID_H4 = 3;
	public final static int ID_H5 = 29;
	public final static int ID_H6 = 22;
	public final static int ID_H7 = 44;
	
	// I ---------------------------------------------------------------------------------
	
	public final static int ID_I = 18;
	public final static int ID_I0 = 12;
	public final static int ID_I1 = 1;
	public final static int ID_I2 = 0;
	public final static int ID_I3 = 3;
	public final static int ID_I4 = 4;
	public final static int ID_I5 = 30;
	public final static int ID_I6 = 23;
	public final static int ID_I7 = 45;
	
	// J ---------------------------------------------------------------------------------
	
	public final static int ID_J = 19;
	public final static int ID_J0 = 13;
	public final static int ID_J1 = 2;
	/**
	 * Equal to ID_J1. As compile-time constants with the same value, the two could not both label
	 * cases in one switch, because javac rejects duplicate case labels.
	 */
	public final static int ID_J2 = 2;
	/**
	 * Two entries. The second, 2130904519, is also the last entry of IDS_LOWER_S3 and the only
	 * entry of IDS_LOWER_H6. The first, 2130903224, also appears in IDS_LOWER_S3.
	 */
	public final static int[] IDS_J3 = new int[]{2130903224, 2130904519};
	public final static int ID_J4 = 5;
	public final static int ID_J5 = 31;
	public final static int ID_J6 = 24;
	public final static int ID_J7 = 46;
	
	// K ---------------------------------------------------------------------------------
	
	public final static int ID_K = 20;
	public final static int ID_K0 = 14;
	/**
	 * Nine entries. After the four values shared with IDS_E1 come 2130904106, 2130904108,
	 * 2130904109, 2130904111 and 2130904113. All of these except 2130904111 also occur in IDS_V.
	 */
	public final static int[] IDS_K1 = new int[]{2130903941, 2130903943, 2130903944, 2130903945, 2130904106, 2130904108, 2130904109, 2130904111, 2130904113};
	public final static int ID_K2 = 4;
	public final static int ID_K3 = 0;
	public final static int ID_K4 = 6;
	public final static int ID_K5 = 32;
	public final static int ID_K6 = 25;
	public final static int ID_K7 = 47;
	
	// L ---------------------------------------------------------------------------------
	
	public final static int ID_L = 21;
	public final static int ID_L0 = 15;
	public final static int[] IDS_L1 = new int[]{2130903742, 2130903749, 2130904499, 2130904501, 2130904502};
	public final static int ID_L2 = 7;
	public final static int ID_L3 = 1;
	/**
	 * ID_E4 through ID_N4 climb by one from 0 to 9, and ID_P4 restarts at 0 and climbs to ID_V4 at
	 * 6. Here ID_L4 and ID_L2 are both 7.
	 */
	public final static int ID_L4 = 7;
	public final static int ID_L5 = 33;
	public final static int ID_L6 = 26;
	public final static int ID_L7 = 48;
	
	// M ---------------------------------------------------------------------------------
	
	public final static int ID_M = 22;
	public final static int ID_M0 = 16;
	public final static int[] IDS_M1 = new int[]{2130903393, 2130903394, 2130903409, 2130903747, 2130903751};
	/**
	 * Eleven entries, ending with 2130904559, the largest value in the class. It still sits below
	 * Integer.MAX_VALUE, 2147483647, with 16579088 to spare, so every entry fits in a positive
	 * int.
	 */
	public final static int[] IDS_M2 = new int[]{16843277, 2130903143, 2130903504, 2130903505, 2130903506, 2130903507, 2130904091, 2130904156, 2130904557, 2130904558, 2130904559};
	/**
	 * Holds only the pair that also closes IDS_A2. The pair sits at indexes 0 and 1 here but at 4
	 * and 5 in IDS_A2.
	 */
	public final static int[] IDS_M3 = new int[]{2130904197, 2130904208};
	public final static int ID_M4 = 8;
	public final static int ID_M5 = 34;
	/**
	 * A single entry, 2130904405, placed in the sixth-suffix slot that most upper-case headings
	 * fill with a small int.
	 */
	public final static int[] IDS_M6 = new int[]{2130904405};
	public final static int ID_M7 = 49;
	
	// N -----------------------------------------------------------------------------
	
	public final static int ID_N = 23;
	public final static int ID_N0 = 17;
	/**
	 * Five entries: the consecutive values 2130903136 to 2130903139, then 2130903143, which recurs
	 * in many other arrays here.
	 */
	public final static int[] IDS_N1 = new int[]{2130903136, 2130903137, 2130903138, 2130903139, 2130903143};
	public final static int ID_N2 = 1;
	public final static int ID_N3 = 0;
	public final static int ID_N4 = 9;
	public final static int ID_N5 = 35;
	public final static int ID_N6 = 0;
	public final static int ID_N7 = 50;
	
	// O ----------------------------------------------------------------------------------
	
	public final static int ID_O = 24;
	public final static int ID_O0 = 18;
	public final static int ID_O1 = 0;
	public final static int ID_O2 = 2;
	public final static int ID_O3 = 1;
	/**
	 * Eleven entries. A run of seven consecutive values, 2130903419 to 2130903425, fills indexes 0
	 * to 6. Index 7 reads 2130904197.
	 */
	public final static int[] IDS_O4 = new int[]{2130903419, 2130903420, 2130903421, 2130903422, 2130903423, 2130903424, 2130903425, 2130904197, 2130904208, 2130904283, 2130904284};
	public final static int ID_O5 = 36;
	/**
	 * The longest array in the class, at seventy-five entries, so any index read from it must be 0
	 * to 74. Seven entries come from the smaller band at indexes 0 to 6. The rest are mostly short
	 * runs of consecutive values, such as 2130903196 to 2130903206.
	 */
	public final static int[] IDS_O6 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903196, 2130903197, 2130903198, 2130903199, 2130903200, 2130903201, 2130903202, 2130903203, 2130903204, 2130903205, 2130903206, 2130903443, 2130903444, 2130903445, 2130903446, 2130903447, 2130903448, 2130903490, 2130903491, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581, 2130903582, 2130903584, 2130903585, 2130903593, 2130903701, 2130903702, 2130903703, 2130903704, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130904118, 2130904119, 2130904120, 2130904121, 2130904122, 2130904131, 2130904132, 2130904133, 2130904142, 2130904143, 2130904144, 2130904197, 2130904208, 2130904262, 2130904263, 2130904264, 2130904265, 2130904266, 2130904267, 2130904268, 2130904298, 2130904299, 2130904300};
	public final static int ID_O7 = 51;
	
	// P -----------------------------------------------------------------------------------
	
	public final static int ID_P = 25;
	public final static int ID_P0 = 19;
	public final static int ID_P1 = 1;
	public final static int ID_P2 = 3;
	public final static int[] IDS_P3 = new int[]{2130903503, 2130904282};
	public final static int ID_P4 = 0;
	public final static int ID_P5 = 37;
	public final static int ID_P6 = 0;
	public final static int ID_P7 = 52;
	
	// Q ---------------------------------------------------------------------------------
	
	public final static int ID_Q = 26;
	public final static int ID_Q0 = 20;
	public final static int ID_Q1 = 2;
	public final static int ID_Q2 = 4;
	public final static int ID_Q3 = 0;
	public final static int ID_Q4 = 1;
	public final static int ID_Q5 = 38;
	public final static int ID_Q6 = 1;
	public final static int ID_Q7 = 53;
	
	// R ---------------------------------------------------------------------------------
	
	public final static int ID_R = 27;
	public final static int ID_R0 = 21;
	/**
	 * ID_O1 to ID_S1 climb from 0 to 4, and the same five values recur as ID_V1 to ID_Z1. A
	 * first-suffix value on its own therefore does not identify its heading.
	 */
	public final static int ID_R1 = 3;
	public final static int ID_R2 = 5;
	public final static int ID_R3 = 1;
	public final static int ID_R4 = 2;
	public final static int ID_R5 = 39;
	public final static int ID_R6 = 2;
	public final static int ID_R7 = 54;
	
	// S ---------------------------------------------------------------------------------
	
	public final static int[] IDS_S = new int[]{16843065, 2130903705, 2130903744, 2130903747, 2130903752, 2130904020, 2130904221, 2130904223, 2130904483, 2130904486, 2130904503, 2130904531, 2130904537, 2130904539, 2130904540, 2130904541};
	public final static int ID_S0 = 22;
	public final static int ID_S1 = 4;
	public final static int ID_S2 = 7;
	/**
	 * Seven entries in two consecutive runs, 2130904425 to 2130904428 and 2130904488 to
	 * 2130904490.
	 */
	public final static int[] IDS_S3 = new int[]{2130904425, 2130904426, 2130904427, 2130904428, 2130904488, 2130904489, 2130904490};
	public final static int ID_S4 = 3;
	public final static int ID_S5 = 40;
	public final static int ID_S6 = 3;
	public final static int ID_S7 = 55;
	
	// T ---------------------------------------------------------------------------------
	
	public final static int[] IDS_T = new int[]{2130903101, 2130903143, 2130903558, 2130903621, 2130903622, 2130903623, 2130903624, 2130903625, 2130903626, 2130903627, 2130903709, 2130904016, 2130904085, 2130904106, 2130904108, 2130904109, 2130904169};
	public final static int ID_T0 = 23;
	public final static int[] IDS_T1 = new int[]{2130903946, 2130903947, 2130903948, 2130903949, 2130903950, 2130903951};
	public final static int ID_T2 = 8;
	public final static int ID_T3 = 0;
	public final static int ID_T4 = 4;
	public final static int[] IDS_T5 = new int[]{2130904245, 2130904246, 2130904247};
	public final static int ID_T6 = 4;
	public final static int ID_T7 = 56;
	
	// U -----------------------------------------------------------------------------------
	
	public final static int[] IDS_U = new int[]{16843072, 2130903386, 2130903766, 2130904197, 2130904208};
	public final static int ID_U0 = 24;
	/**
	 * Seven entries: two smaller-band values, then 2130903550, then the consecutive run 2130904236
	 * to 2130904239 at indexes 3 to 6.
	 */
	public final static int[] IDS_U1 = new int[]{16843296, 16843916, 2130903550, 2130904236, 2130904237, 2130904238, 2130904239};
	public final static int ID_U2 = 9;
	public final static int ID_U3 = 1;
	public final static int ID_U4 = 5;
	public final static int[] IDS_U5 = new int[]{16843039, 2130903094, 2130903116, 2130903140, 2130903143, 2130903144, 2130903558, 2130904003, 2130904197, 2130904208};
	public final static int ID_U6 = 5;
	public final static int ID_U7 = 57;
	
	// V ---------------------------------------------------------------------------------
	
	public final static int[] IDS_V = new int[]{16843039, 16843040, 16843840, 2130903143, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173, 2130903174, 2130903176, 2130903177, 2130903178, 2130903179, 2130903694, 2130903943, 2130903944, 2130903945, 2130904106, 2130904108, 2130904109, 2130904113, 2130904197, 2130904208, 2130904220};
	public final static int ID_V0 = 25;
	public final static int ID_V1 = 0;
	public final static int ID_V2 = 10;
	public final static int ID_V3 = 2;
	public final static int ID_V4 = 6;
	public final static int ID_V5 = 0;
	public final static int ID_V6 = 6;
	public final static int ID_V7 = 58;
	
	// W --------------------------------------------------------------------------
	
	public final static int ID_W = 0;
	public final static int ID_W0 = 26;
	public final static int ID_W1 = 1;
	/**
	 * Ten entries. The four consecutive smaller-band values, 16843191 to 16843194, also appear
	 * together in IDS_LOWER_C2.
	 */
	public final static int[] IDS_W2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903763, 2130903777, 2130903778, 2130903785, 2130903786, 2130903791};
	public final static int ID_W3 = 3;
	public final static int ID_W4 = 9;
	public final static int ID_W5 = 1;
	public final static int ID_W6 = 7;
	public final static int ID_W7 = 59;
	
	// X ---------------------------------------------------------------------------------
	
	public final static int ID_X = 1;
	public final static int ID_X0 = 27;
	public final static int ID_X1 = 2;
	public final static int ID_X2 = 0;
	public final static int ID_X3 = 4;
	public final static int ID_X4 = 10;
	public final static int ID_X5 = 2;
	public final static int ID_X6 = 8;
	public final static int ID_X7 = 60;
	
	// Y ---------------------------------------------------------------------------------
	
	public final static int ID_Y = 2;
	public final static int ID_Y0 = 28;
	public final static int ID_Y1 = 3;
	public final static int ID_Y2 = 1;
	public final static int ID_Y3 = 5;
	/**
	 * Eight entries. After the shared prefix it reads 2130903430 at index 5, then the pair
	 * 2130904197 and 2130904208 at indexes 6 and 7.
	 */
	public final static int[] IDS_Y4 = new int[]{16843039, 16843040, 16843840, 2130903143, 2130903169, 2130903430, 2130904197, 2130904208};
	public final static int ID_Y5 = 3;
	public final static int ID_Y6 = 9;
	public final static int ID_Y7 = 61;
	
	// Z ----------------------------------------------------------------------------------
	
	public final static int ID_Z = 3;
	public final static int ID_Z0 = 29;
	public final static int ID_Z1 = 4;
	public final static int ID_Z2 = 2;
	public final static int ID_Z3 = 6;
	public final static int ID_Z4 = 2;
	public final static int ID_Z5 = 4;
	public final static int ID_Z6 = 10;
	public final static int ID_Z7 = 62;
	
	// a ---------------------------------------------------------------------------------
	
	public final static int[] IDS_LOWER_A = new int[]{16842964, 16843919, 16844096, 2130903558, 2130903587, 2130903890, 2130903891, 2130903892, 2130904280};
	/**
	 * Lower-case headings carry suffixes 0 to 8, one more than the upper-case ones. ID_LOWER_A0 to
	 * ID_LOWER_S0 climb from 4 to 22, matching ID_A0 to ID_S0 value for value; ID_LOWER_T0 is 24
	 * where ID_T0 is 23.
	 */
	public final static int ID_LOWER_A0 = 4;
	/**
	 * ID_LOWER_A1 to ID_LOWER_H1 rise from 30 to 37, picking up where ID_Z0 stops at 29. After
	 * that, ID_LOWER_I1 is 39, ID_LOWER_J1 is 40 and ID_LOWER_K1 is 41.
	 */
	public final static int ID_LOWER_A1 = 30;
	public final static int ID_LOWER_A2 = 5;
	public final static int ID_LOWER_A3 = 3;
	/**
	 * Five entries. Its last two values, 16844159 and 2130903894, are also the last two entries of
	 * IDS_LOWER_G4.
	 */
	public final static int[] IDS_LOWER_A4 = new int[]{16843958, 16844144, 16844159, 2130903687, 2130903894};
	public final static int ID_LOWER_A5 = 3;
	public final static int ID_LOWER_A6 = 5;
	public final static int ID_LOWER_A7 = 11;
	/**
	 * ID_LOWER_A8 to ID_LOWER_J8 climb from 65 to 74. The slot restarts at ID_LOWER_L8, running 0,
	 * 1, 2 to ID_LOWER_N8, then again from ID_LOWER_P8 at 0 to ID_LOWER_X8 at 8.
	 */
	public final static int ID_LOWER_A8 = 65;
	
	// b ---------------------------------------------------------------------------------
	
	public final static int ID_LOWER_B = 0;
	public final static int ID_LOWER_B0 = 5;
	public final static int ID_LOWER_B1 = 31;
	public final static int ID_LOWER_B2 = 6;
	public final static int ID_LOWER_B3 = 4;
	public final static int ID_LOWER_B4 = 0;
	public final static int ID_LOWER_B5 = 4;
	public final static int ID_LOWER_B6 = 6;
	public final static int ID_LOWER_B7 = 12;
	public final static int ID_LOWER_B8 = 66;
	
	// c ---------------------------------------------------------------------------------
	
	public final static int ID_LOWER_C = 1;
	public final static int ID_LOWER_C0 = 6;
	public final static int ID_LOWER_C1 = 32;
	/**
	 * Twenty-four entries, seven from the smaller band. These include the four consecutive values
	 * 16843191 to 16843194 that IDS_W2 also holds.
	 */
	public final static int[] IDS_LOWER_C2 = new int[]{16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903143, 2130903144, 2130903436, 2130903558, 2130903723, 2130903725, 2130903727, 2130903728, 2130903730, 2130903731, 2130904102, 2130904171, 2130904197, 2130904208, 2130904283, 2130904284, 2130904469};
	public final static int ID_LOWER_C3 = 5;
	public final static int ID_LOWER_C4 = 1;
	public final static int ID_LOWER_C5 = 5;
	public final static int ID_LOWER_C6 = 7;
	public final static int ID_LOWER_C7 = 13;
	public final static int ID_LOWER_C8 = 67;
	
	// d ---------------------------------------------------------------------------------
	
	public final static int ID_LOWER_D = 2;
	public final static int ID_LOWER_D0 = 7;
	public final static int ID_LOWER_D1 = 33;
	public final static int ID_LOWER_D2 = 0;
	public final static int ID_LOWER_D3 = 6;
	public final static int ID_LOWER_D4 = 2;
	public final static int ID_LOWER_D5 = 6;
	public final static int ID_LOWER_D6 = 8;
	public final static int ID_LOWER_D7 = 14;
	public final static int ID_LOWER_D8 = 68;
	
	// e ----------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_E = 3;
	public final static int ID_LOWER_E0 = 8;
	public final static int ID_LOWER_E1 = 34;
	public final static int ID_LOWER_E2 = 1;
	public final static int ID_LOWER_E3 = 7;
	public final static int ID_LOWER_E4 = 3;
	/**
	 * Forty-one entries, six from the smaller band. Most larger values come in short consecutive
	 * runs; for example, 2130904491 to 2130904498 fill indexes 31 to 38.
	 */
	public final static int[] IDS_LOWER_E5 = new int[]{16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130903246, 2130903696, 2130903697, 2130903798, 2130903801, 2130904022, 2130904422, 2130904423, 2130904424, 2130904429, 2130904430, 2130904431, 2130904435, 2130904436, 2130904437, 2130904438, 2130904439, 2130904443, 2130904444, 2130904445, 2130904446, 2130904483, 2130904484, 2130904485, 2130904487, 2130904491, 2130904492, 2130904493, 2130904494, 2130904495, 2130904496, 2130904497, 2130904498, 2130904500, 2130904502};
	public final static int ID_LOWER_E6 = 9;
	public final static int ID_LOWER_E7 = 15;
	public final static int ID_LOWER_E8 = 69;
	
	// f ----------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_F = 4;
	public final static int ID_LOWER_F0 = 9;
	public final static int ID_LOWER_F1 = 35;
	public final static int ID_LOWER_F2 = 2;
	public final static int ID_LOWER_F3 = 8;
	public final static int ID_LOWER_F4 = 4;
	public final static int ID_LOWER_F5 = 0;
	public final static int[] IDS_LOWER_F6 = new int[]{2130904542};
	public final static int ID_LOWER_F7 = 16;
	public final static int ID_LOWER_F8 = 70;
	
	// g ----------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_G = 5;
	public final static int ID_LOWER_G0 = 10;
	public final static int ID_LOWER_G1 = 36;
	public final static int ID_LOWER_G2 = 3;
	public final static int ID_LOWER_G3 = 9;
	public final static int[] IDS_LOWER_G4 = new int[]{16842804, 16844159, 2130903894};
	public final static int ID_LOWER_G5 = 2;
	public final static int ID_LOWER_G6 = 0;
	public final static int ID_LOWER_G7 = 17;
	public final static int ID_LOWER_G8 = 71;
	
	// h ----------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_H = 6;
	public final static int ID_LOWER_H0 = 11;
	public final static int ID_LOWER_H1 = 37;
	public final static int ID_LOWER_H2 = 4;
	/**
	 * Thirteen entries. After 16843237 and 2130903229, the values 2130903254 and 2130903256 to
	 * 2130903259 sit at indexes 2 to 6.
	 */
	public final static int[] IDS_LOWER_H3 = new int[]{16843237, 2130903229, 2130903254, 2130903256, 2130903257, 2130903258, 2130903259, 2130904171, 2130904197, 2130904208, 2130904273, 2130904283, 2130904284};
	public final static int ID_LOWER_H4 = 0;
	public final static int ID_LOWER_H5 = 3;
	public final static int[] IDS_LOWER_H6 = new int[]{2130904519};
	public final static int ID_LOWER_H7 = 18;
	public final static int ID_LOWER_H8 = 72;
	
	// i --------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_I = 7;
	public final static int ID_LOWER_I0 = 12;
	public final static int ID_LOWER_I1 = 39;
	public final static int ID_LOWER_I2 = 5;
	public final static int ID_LOWER_I3 = 0;
	public final static int ID_LOWER_I4 = 1;
	public final static int ID_LOWER_I5 = 4;
	public final static int ID_LOWER_I6 = 0;
	public final static int ID_LOWER_I7 = 19;
	public final static int ID_LOWER_I8 = 73;
	
	// j ------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_J = 8;
	public final static int ID_LOWER_J0 = 13;
	public final static int ID_LOWER_J1 = 40;
	public final static int ID_LOWER_J2 = 6;
	public final static int ID_LOWER_J3 = 1;
	public final static int ID_LOWER_J4 = 2;
	public final static int ID_LOWER_J5 = 5;
	/**
	 * The only array here whose entries all come from the smaller band: three values, so valid
	 * indexes are 0 to 2.
	 */
	public final static int[] IDS_LOWER_J6 = new int[]{16842754, 16842994, 16843087};
	public final static int ID_LOWER_J7 = 20;
	public final static int ID_LOWER_J8 = 74;
	
	// k -----------------------------------------------------------------------------------------------------
	
	public final static int[] IDS_LOWER_K = new int[]{2130904271, 2130904272, 2130904276, 2130904277};
	public final static int ID_LOWER_K0 = 14;
	public final static int ID_LOWER_K1 = 41;
	public final static int ID_LOWER_K2 = 7;
	public final static int ID_LOWER_K3 = 2;
	public final static int[] IDS_LOWER_K4 = new int[]{2130903143, 2130903295, 2130903795};
	public final static int ID_LOWER_K5 = 6;
	/**
	 * Twenty-seven entries. The consecutive run 2130904306 to 2130904327 fills indexes 0 to 21,
	 * then 2130904329, 2130904330, 2130904332, 2130904333 and 2130904334 follow. So 2130904306
	 * plus the index gives the entry only up to index 21; index 22 reads 2130904329.
	 */
	public final static int[] IDS_LOWER_K6 = new int[]{2130904306, 2130904307, 2130904308, 2130904309, 2130904310, 2130904311, 2130904312, 2130904313, 2130904314, 2130904315, 2130904316, 2130904317, 2130904318, 2130904319, 2130904320, 2130904321, 2130904322, 2130904323, 2130904324, 2130904325, 2130904326, 2130904327, 2130904329, 2130904330, 2130904332, 2130904333, 2130904334};
	public final static int ID_LOWER_K7 = 21;
	public final static int[] IDS_LOWER_K8 = new int[]{16842804, 2130903573, 2130903574};
	
	// l -------------------------------------------------------------------------------------------------------
	
	public final static int[] IDS_LOWER_L = new int[]{2130903885, 2130903886, 2130903887};
	public final static int ID_LOWER_L0 = 15;
	public final static int[] IDS_LOWER_L1 = new int[]{2130903253, 2130903274, 2130903275, 2130903276, 2130904189, 2130904241, 2130904242};
	public final static int ID_LOWER_L2 = 8;
	public final static int ID_LOWER_L3 = 3;
	public final static int[] IDS_LOWER_L4 = new int[]{2130903914, 2130903916, 2130904085, 2130904293, 2130904454};
	public final static int ID_LOWER_L5 = 7;
	public final static int ID_LOWER_L6 = 0;
	public final static int ID_LOWER_L7 = 22;
	/**
	 * The eighth-suffix column restarts here at 0, after ID_LOWER_J8 at 74.
	 */
	public final static int ID_LOWER_L8 = 0;
	
	// m --------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_M = 0;
	public final static int ID_LOWER_M0 = 16;
	public final static int[] IDS_LOWER_M1 = new int[]{2130903743, 2130903746, 2130903748, 2130903750, 2130903751};
	public final static int ID_LOWER_M2 = 9;
	public final static int ID_LOWER_M3 = 4;
	public final static int ID_LOWER_M4 = 0;
	public final static int ID_LOWER_M5 = 8;
	public final static int ID_LOWER_M6 = 1;
	public final static int ID_LOWER_M7 = 23;
	public final static int ID_LOWER_M8 = 1;
	
	// n ---------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_N = 1;
	public final static int ID_LOWER_N0 = 17;
	public final static int[] IDS_LOWER_N1 = new int[]{2130903293, 2130903296};
	public final static int ID_LOWER_N2 = 10;
	public final static int ID_LOWER_N3 = 5;
	public final static int ID_LOWER_N4 = 1;
	public final static int ID_LOWER_N5 = 9;
	public final static int ID_LOWER_N6 = 2;
	public final static int ID_LOWER_N7 = 24;
	public final static int ID_LOWER_N8 = 2;
	
	// o ----------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_O = 2;
	public final static int ID_LOWER_O0 = 18;
	public final static int ID_LOWER_O1 = 0;
	public final static int ID_LOWER_O2 = 11;
	public final static int ID_LOWER_O3 = 6;
	public final static int ID_LOWER_O4 = 2;
	public final static int ID_LOWER_O5 = 10;
	public final static int ID_LOWER_O6 = 3;
	public final static int ID_LOWER_O7 = 25;
	/**
	 * Nine entries: seven smaller-band values, then 2130903143 and 2130904228. It fills the
	 * eighth-suffix slot that ID_LOWER_N8 and ID_LOWER_P8 fill with ints.
	 */
	public final static int[] IDS_LOWER_O8 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903143, 2130904228};
	
	// p ------------------------------------------------------------------------------------------
	
	public final static int[] IDS_LOWER_P = new int[]{2130903123, 2130903135, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 2130903152, 2130903153, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903720, 2130903721, 2130903804, 2130904005, 2130904010, 2130904092, 2130904094, 2130904521, 2130904522};
	public final static int ID_LOWER_P0 = 19;
	public final static int ID_LOWER_P1 = 1;
	public final static int ID_LOWER_P2 = 12;
	public final static int ID_LOWER_P3 = 7;
	public final static int ID_LOWER_P4 = 3;
	public final static int ID_LOWER_P5 = 11;
	public final static int ID_LOWER_P6 = 4;
	public final static int ID_LOWER_P7 = 26;
	public final static int ID_LOWER_P8 = 0;
	
	// q ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_Q = 0;
	public final static int ID_LOWER_Q0 = 20;
	/**
	 * Three entries. The middle one, 2130903977, is the only entry of IDS_LOWER_V4.
	 */
	public final static int[] IDS_LOWER_Q1 = new int[]{2130903294, 2130903977, 2130904191};
	public final static int ID_LOWER_Q2 = 13;
	public final static int ID_LOWER_Q3 = 11;
	public final static int ID_LOWER_Q4 = 4;
	public final static int ID_LOWER_Q5 = 12;
	public final static int ID_LOWER_Q6 = 5;
	public final static int ID_LOWER_Q7 = 27;
	public final static int ID_LOWER_Q8 = 1;
	
	// r ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_R = 1;
	public final static int ID_LOWER_R0 = 21;
	public final static int ID_LOWER_R1 = 0;
	public final static int ID_LOWER_R2 = 14;
	public final static int ID_LOWER_R3 = 12;
	/**
	 * Twelve entries ending with 2130904197. Unlike many arrays here, it holds 2130904197 without
	 * 2130904208.
	 */
	public final static int[] IDS_LOWER_R4 = new int[]{16843093, 16843097, 16843173, 2130903588, 2130903589, 2130903590, 2130903591, 2130903592, 2130903595, 2130903609, 2130903942, 2130904197};
	public final static int ID_LOWER_R5 = 13;
	public final static int ID_LOWER_R6 = 6;
	public final static int ID_LOWER_R7 = 28;
	public final static int ID_LOWER_R8 = 2;
	
	// s -----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_S = 2;
	public final static int ID_LOWER_S0 = 22;
	public final static int ID_LOWER_S1 = 1;
	public final static int ID_LOWER_S2 = 15;
	public final static int[] IDS_LOWER_S3 = new int[]{16843015, 2130903213, 2130903215, 2130903217, 2130903218, 2130903224, 2130903245, 2130903261, 2130903576, 2130903583, 2130904519};
	public final static int[] IDS_LOWER_S4 = new int[]{2130903096, 2130903143, 2130903558, 2130903718, 2130903719, 2130903726, 2130903761, 2130903762, 2130903764, 2130903767, 2130903769, 2130903770, 2130903774, 2130903775, 2130903776, 2130903788, 2130903789, 2130903790, 2130903791, 2130903799, 2130903800, 2130903803, 2130904013, 2130904015};
	public final static int ID_LOWER_S5 = 14;
	public final static int ID_LOWER_S6 = 7;
	public final static int ID_LOWER_S7 = 29;
	public final static int ID_LOWER_S8 = 3;
	
	// t ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_T = 3;
	public final static int ID_LOWER_T0 = 24;
	public final static int ID_LOWER_T1 = 2;
	public final static int ID_LOWER_T2 = 16;
	public final static int ID_LOWER_T3 = 0;
	public final static int[] IDS_LOWER_T4 = new int[]{2130903307, 2130903418, 2130903587, 2130903594, 2130903596, 2130903597, 2130903698, 2130903699, 2130903772, 2130903784, 2130904017, 2130904106, 2130904111, 2130904113, 2130904181, 2130904197, 2130904208, 2130904290};
	public final static int ID_LOWER_T5 = 15;
	public final static int ID_LOWER_T6 = 8;
	public final static int ID_LOWER_T7 = 30;
	public final static int ID_LOWER_T8 = 4;
	
	// u -----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_U = 4;
	/**
	 * Eleven consecutive values, so the entry at index i equals 2130903234 plus i for every i from
	 * 0 to 10. For example, index 10 reads 2130903244.
	 */
	public final static int[] IDS_LOWER_U0 = new int[]{2130903234, 2130903235, 2130903236, 2130903237, 2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243, 2130903244};
	/**
	 * Thirty-three entries with no smaller-band values. The run 2130903598 to 2130903608 fills
	 * indexes 7 to 17.
	 */
	public final static int[] IDS_LOWER_U1 = new int[]{2130903309, 2130903310, 2130903311, 2130903312, 2130903313, 2130903314, 2130903426, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903603, 2130903604, 2130903605, 2130903606, 2130903607, 2130903608, 2130903620, 2130903689, 2130904009, 2130904178, 2130904180, 2130904281, 2130904292, 2130904294, 2130904453, 2130904455, 2130904456, 2130904463, 2130904464, 2130904467, 2130904470};
	public final static int ID_LOWER_U2 = 17;
	public final static int ID_LOWER_U3 = 1;
	/**
	 * Thirty-eight entries, four from the smaller band. The run 2130903776 to 2130903783 fills
	 * indexes 17 to 24.
	 */
	public final static int[] IDS_LOWER_U4 = new int[]{16842931, 16842964, 16842973, 16843039, 2130903191, 2130903527, 2130903528, 2130903548, 2130903558, 2130903572, 2130903698, 2130903762, 2130903765, 2130903768, 2130903769, 2130903770, 2130903771, 2130903776, 2130903777, 2130903778, 2130903779, 2130903780, 2130903781, 2130903782, 2130903783, 2130903787, 2130903789, 2130903791, 2130903792, 2130904015, 2130904197, 2130904208, 2130904269, 2130904286, 2130904287, 2130904288, 2130904289, 2130904478};
	public final static int ID_LOWER_U5 = 16;
	public final static int ID_LOWER_U6 = 9;
	public final static int ID_LOWER_U7 = 31;
	public final static int ID_LOWER_U8 = 5;
	
	// v ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_V = 5;
	public final static int ID_LOWER_V0 = 0;
	public final static int[] IDS_LOWER_V1 = new int[]{2130903815, 2130903816};
	public final static int ID_LOWER_V2 = 18;
	public final static int ID_LOWER_V3 = 2;
	public final static int[] IDS_LOWER_V4 = new int[]{2130903977};
	public final static int ID_LOWER_V5 = 17;
	public final static int ID_LOWER_V6 = 10;
	public final static int ID_LOWER_V7 = 32;
	public final static int ID_LOWER_V8 = 6;
	
	// w -------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_W = 6;
	/**
	 * Forty-two entries, the second-longest array here after IDS_O6, with seven smaller-band
	 * values at indexes 0 to 6. Valid indexes are 0 to 41.
	 */
	public final static int[] IDS_LOWER_W0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903254, 2130903255, 2130903259, 2130903260, 2130903263, 2130903264, 2130903265, 2130903267, 2130903268, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273, 2130903278, 2130903279, 2130903280, 2130903282, 2130903297, 2130903298, 2130903299, 2130903300, 2130903301, 2130903302, 2130903303, 2130903575, 2130903706, 2130903724, 2130903729, 2130904171, 2130904197, 2130904208, 2130904229, 2130904400, 2130904415};
	/**
	 * Three entries: 2130903143, 2130904106 and 2130904113. IDS_K1 and IDS_V also hold the last
	 * two.
	 */
	public final static int[] IDS_LOWER_W1 = new int[]{2130903143, 2130904106, 2130904113};
	public final static int ID_LOWER_W2 = 19;
	public final static int ID_LOWER_W3 = 3;
	public final static int ID_LOWER_W4 = 0;
	public final static int ID_LOWER_W5 = 18;
	public final static int ID_LOWER_W6 = 11;
	public final static int ID_LOWER_W7 = 33;
	public final static int ID_LOWER_W8 = 7;
	
	// x ------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_X = 7;
	public final static int ID_LOWER_X0 = 0;
	public final static int[] IDS_LOWER_X1 = new int[]{2130903308, 2130903558, 2130903610, 2130903611, 2130903706, 2130904229, 2130904233};
	/**
	 * ID_LOWER_D2 to ID_LOWER_W2 climb from 0 to 19. This slot then holds 21, followed by
	 * ID_LOWER_Y2 at 22 and ID_LOWER_Z2 at 23.
	 */
	public final static int ID_LOWER_X2 = 21;
	public final static int ID_LOWER_X3 = 4;
	/**
	 * Two entries, 2130904021 and 2130904520, so valid indexes are 0 and 1.
	 */
	public final static int[] IDS_LOWER_X4 = new int[]{2130904021, 2130904520};
	public final static int ID_LOWER_X5 = 19;
	public final static int ID_LOWER_X6 = 12;
	public final static int ID_LOWER_X7 = 34;
	public final static int ID_LOWER_X8 = 8;
	
	// y ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int ID_LOWER_Y = 8;
	public final static int ID_LOWER_Y0 = 1;
	/**
	 * Two consecutive values. The first, 2130903167, is the whole of IDS_C1.
	 */
	public final static int[] IDS_LOWER_Y1 = new int[]{2130903167, 2130903168};
	public final static int ID_LOWER_Y2 = 22;
	public final static int ID_LOWER_Y3 = 6;
	public final static int[] IDS_LOWER_Y4 = new int[]{2130903756};
	public final static int ID_LOWER_Y5 = 20;
	public final static int ID_LOWER_Y6 = 13;
	public final static int ID_LOWER_Y7 = 35;
	
	// z --------------------------------------------------------------------------
	
	public final static int ID_LOWER_Z = 9;
	public final static int ID_LOWER_Z0 = 3;
	public final static int ID_LOWER_Z1 = 0;
	public final static int ID_LOWER_Z2 = 23;
	public final static int ID_LOWER_Z3 = 7;
	/**
	 * A single entry, 2130903175. IDS_V holds 2130903169 to 2130903179 except this value.
	 */
	public final static int[] IDS_LOWER_Z4 = new int[]{2130903175};
	public final static int ID_LOWER_Z5 = 21;
	public final static int ID_LOWER_Z6 = 14;
	/**
	 * Last of the lower-case seventh-suffix run, at 36. ID_A7 continues the numbering at 37.
	 */
	public final static int ID_LOWER_Z7 = 36;
	

}
