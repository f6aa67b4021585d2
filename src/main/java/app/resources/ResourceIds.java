/*
 * Declares 321 int constants and 142 int arrays as public static final fields of an abstract class
 * that has no methods. Callers read the fields by name, and no field refers to another, so callers
 * must keep track of which index goes with which array. The scalars are small non-negative values.
 * They climb by one in runs that drop back to 0 or a low value, with odd values dropped in
 * between. The arrays hold much larger ids. Scalars are compile-time constants, so javac copies
 * their values into each caller. The arrays are built by the static initializer when an array
 * field is first read.
 */
package app.resources;

// Attribute id arrays for styled views, and the indices into those arrays.
public abstract class ResourceIds
{
/**
 * This value, 8, is also held by resIdScalar009. A caller using either name with the same array
 * reads the same slot. It comes before a run that starts at 1, so it is not part of that run.
 */
public static final int resIdScalar001 = 8;
/**
 * This run starts at 1 and climbs by one through resIdScalar022 = 21. An array read with any of
 * these values needs at least 22 entries, or more once resIdScalar023 is counted. Otherwise the
 * read throws ArrayIndexOutOfBoundsException.
 */
public static final int resIdScalar002 = 1;
public static final int resIdScalar003 = 2;
public static final int resIdScalar004 = 3;
public static final int resIdScalar005 = 4;
public static final int resIdScalar006 = 5;
public static final int resIdScalar007 = 6;
public static final int resIdScalar008 = 7;
public static final int resIdScalar009 = 8;
public static final int resIdScalar010 = 9;
public static final int resIdScalar011 = 10;
public static final int resIdScalar012 = 11;
public static final int resIdScalar013 = 12;
public static final int resIdScalar014 = 13;
public static final int resIdScalar015 = 14;
public static final int resIdScalar016 = 15;
public static final int resIdScalar017 = 16;
public static final int resIdScalar018 = 17;
public static final int resIdScalar019 = 18;
public static final int resIdScalar020 = 19;
public static final int resIdScalar021 = 20;
public static final int resIdScalar022 = 21;
/**
 * The run skips 22 here and jumps from 21 to 23. An array read at this index needs at least 24
 * entries.
 */
public static final int resIdScalar023 = 23;
/**
 * The value 10 breaks the run between 23 and the 0 that follows. Don't infer a constant's value
 * from its neighbours in this file.
 */
public static final int resIdScalar024 = 10;
/**
 * A new run starts at 0 and climbs to 22 at resIdScalar047. It goes on from resIdScalar049 = 23 to
 * resIdScalar063 = 37, then takes 39, 40 and 41. Reading index 41 needs an array of at least 42
 * entries.
 */
public static final int resIdScalar025 = 0;
public static final int resIdScalar026 = 1;
public static final int resIdScalar027 = 2;
public static final int resIdScalar028 = 3;
public static final int resIdScalar029 = 4;
public static final int resIdScalar030 = 5;
public static final int resIdScalar031 = 6;
public static final int resIdScalar032 = 7;
public static final int resIdScalar033 = 8;
public static final int resIdScalar034 = 9;
public static final int resIdScalar035 = 10;
public static final int resIdScalar036 = 11;
public static final int resIdScalar037 = 12;
public static final int resIdScalar038 = 13;
public static final int resIdScalar039 = 14;
public static final int resIdScalar040 = 15;
public static final int resIdScalar041 = 16;
public static final int resIdScalar042 = 17;
public static final int resIdScalar043 = 18;
public static final int resIdScalar044 = 19;
public static final int resIdScalar045 = 20;
public static final int resIdScalar046 = 21;
public static final int resIdScalar047 = 22;
/**
 * The value 9 sits inside the run from 22 to 23. It does not continue that run.
 */
public static final int resIdScalar048 = 9;
public static final int resIdScalar049 = 23;
public static final int resIdScalar050 = 24;
public static final int resIdScalar051 = 25;
public static final int resIdScalar052 = 26;
public static final int resIdScalar053 = 27;
public static final int resIdScalar054 = 28;
public static final int resIdScalar055 = 29;
public static final int resIdScalar056 = 30;
public static final int resIdScalar057 = 31;
public static final int resIdScalar058 = 32;
public static final int resIdScalar059 = 33;
public static final int resIdScalar060 = 34;
public static final int resIdScalar061 = 35;
public static final int resIdScalar062 = 36;
public static final int resIdScalar063 = 37;
/**
 * The value 38 is skipped here, so this run goes 37, 39, 40, 41.
 */
public static final int resIdScalar064 = 39;
public static final int resIdScalar065 = 40;
public static final int resIdScalar066 = 41;
/**
 * These two constants form a short run of 0 and 1. resIdScalar069 restarts at 0 right after.
 */
public static final int resIdScalar067 = 0;
public static final int resIdScalar068 = 1;
public static final int resIdScalar069 = 0;
/**
 * The value 12 interrupts a run of 0 then 1, 2.
 */
public static final int resIdScalar070 = 12;
public static final int resIdScalar071 = 1;
public static final int resIdScalar072 = 2;
public static final int resIdScalar073 = 0;
public static final int resIdScalar074 = 1;
/**
 * A run starts at 0 and climbs to resIdScalar079 = 4. It resumes at resIdScalar081 = 5 after the
 * lone 11.
 */
public static final int resIdScalar075 = 0;
public static final int resIdScalar076 = 1;
public static final int resIdScalar077 = 2;
public static final int resIdScalar078 = 3;
public static final int resIdScalar079 = 4;
/**
 * The value 11 sits between 4 and 5 and is not part of the run around it.
 */
public static final int resIdScalar080 = 11;
public static final int resIdScalar081 = 5;
public static final int resIdScalar082 = 6;
public static final int resIdScalar083 = 7;
public static final int resIdScalar084 = 8;
public static final int resIdScalar085 = 9;
public static final int resIdScalar086 = 10;
public static final int resIdScalar087 = 11;
public static final int resIdScalar088 = 12;
/**
 * After 12, the run skips 13 and 14 and goes on with 15 and 16.
 */
public static final int resIdScalar089 = 15;
public static final int resIdScalar090 = 16;
/**
 * Two constants in a row both hold 0. Each one opens its own run or stands alone, so two names
 * point at index 0.
 */
public static final int resIdScalar091 = 0;
public static final int resIdScalar092 = 0;
public static final int resIdScalar093 = 1;
public static final int resIdScalar094 = 2;
/**
 * The value 14 follows the short run 0, 1, 2. The next line restarts at 0.
 */
public static final int resIdScalar095 = 14;
public static final int resIdScalar096 = 0;
public static final int resIdScalar097 = 1;
public static final int resIdScalar098 = 2;
public static final int resIdScalar099 = 3;
public static final int resIdScalar100 = 4;
public static final int resIdScalar101 = 5;
/**
 * This run covers 0 to 4, skips past the lone 16 on the next lines, then goes on 5 to 16. Index 16
 * needs an array of at least 17 entries.
 */
public static final int resIdScalar102 = 0;
public static final int resIdScalar103 = 1;
public static final int resIdScalar104 = 2;
public static final int resIdScalar105 = 3;
public static final int resIdScalar106 = 4;
public static final int resIdScalar107 = 16;
public static final int resIdScalar108 = 5;
public static final int resIdScalar109 = 6;
public static final int resIdScalar110 = 7;
public static final int resIdScalar111 = 8;
public static final int resIdScalar112 = 9;
public static final int resIdScalar113 = 10;
public static final int resIdScalar114 = 11;
public static final int resIdScalar115 = 12;
public static final int resIdScalar116 = 13;
public static final int resIdScalar117 = 14;
public static final int resIdScalar118 = 15;
public static final int resIdScalar119 = 16;
/**
 * The run jumps from 16 to 19, skipping 17 and 18, then ends at 21. Reading index 21 needs at
 * least 22 entries.
 */
public static final int resIdScalar120 = 19;
public static final int resIdScalar121 = 20;
public static final int resIdScalar122 = 21;
public static final int resIdScalar123 = 0;
public static final int resIdScalar124 = 1;
public static final int resIdScalar125 = 2;
public static final int resIdScalar126 = 3;
/**
 * This run starts at 1, not 0, after the run 0 to 3 just above. It climbs to 4, then jumps to the
 * lone 15, then resumes at 6, so 5 is never used in it.
 */
public static final int resIdScalar127 = 1;
public static final int resIdScalar128 = 2;
public static final int resIdScalar129 = 3;
public static final int resIdScalar130 = 4;
public static final int resIdScalar131 = 15;
public static final int resIdScalar132 = 6;
public static final int resIdScalar133 = 7;
public static final int resIdScalar134 = 8;
public static final int resIdScalar135 = 9;
/**
 * Two back-to-back runs start at 0. The first goes 0 to 9. The second goes 0 to 4, skips 5, and
 * goes on 6, 7, 8 with the lone 18 before 9 and 10.
 */
public static final int resIdScalar136 = 0;
public static final int resIdScalar137 = 1;
public static final int resIdScalar138 = 2;
public static final int resIdScalar139 = 3;
public static final int resIdScalar140 = 4;
public static final int resIdScalar141 = 5;
public static final int resIdScalar142 = 6;
public static final int resIdScalar143 = 7;
public static final int resIdScalar144 = 8;
public static final int resIdScalar145 = 9;
public static final int resIdScalar146 = 0;
public static final int resIdScalar147 = 1;
public static final int resIdScalar148 = 2;
public static final int resIdScalar149 = 3;
public static final int resIdScalar150 = 4;
public static final int resIdScalar151 = 6;
public static final int resIdScalar152 = 7;
public static final int resIdScalar153 = 8;
public static final int resIdScalar154 = 18;
public static final int resIdScalar155 = 9;
public static final int resIdScalar156 = 10;
/**
 * Several short runs start at 0 here: two of 0, 1, two of 0, 1, 2, and one of 0 to 4 broken by the
 * lone 17. Each restart at 0 is the first slot for whatever array the caller pairs it with.
 */
public static final int resIdScalar157 = 0;
public static final int resIdScalar158 = 1;
public static final int resIdScalar159 = 0;
public static final int resIdScalar160 = 1;
public static final int resIdScalar161 = 0;
public static final int resIdScalar162 = 1;
public static final int resIdScalar163 = 2;
public static final int resIdScalar164 = 0;
public static final int resIdScalar165 = 1;
public static final int resIdScalar166 = 2;
public static final int resIdScalar167 = 0;
public static final int resIdScalar168 = 1;
public static final int resIdScalar169 = 2;
public static final int resIdScalar170 = 3;
public static final int resIdScalar171 = 17;
public static final int resIdScalar172 = 4;
public static final int resIdScalar173 = 0;
public static final int resIdScalar174 = 1;
public static final int resIdScalar175 = 2;
public static final int resIdScalar176 = 3;
public static final int resIdScalar177 = 4;
/**
 * This run climbs 0 to 7, then the lone 20, then 8 to 13. Three constants after it all hold 0.
 */
public static final int resIdScalar178 = 0;
public static final int resIdScalar179 = 1;
public static final int resIdScalar180 = 2;
public static final int resIdScalar181 = 3;
public static final int resIdScalar182 = 4;
public static final int resIdScalar183 = 5;
public static final int resIdScalar184 = 6;
public static final int resIdScalar185 = 7;
public static final int resIdScalar186 = 20;
public static final int resIdScalar187 = 8;
public static final int resIdScalar188 = 9;
public static final int resIdScalar189 = 10;
public static final int resIdScalar190 = 11;
public static final int resIdScalar191 = 12;
public static final int resIdScalar192 = 13;
public static final int resIdScalar193 = 0;
public static final int resIdScalar194 = 0;
public static final int resIdScalar195 = 0;
/**
 * The value 19 follows three zeros. The run after it starts at 1 and climbs to 9. Then a run
 * starts at 2, not 0, and climbs to 6.
 */
public static final int resIdScalar196 = 19;
public static final int resIdScalar197 = 1;
public static final int resIdScalar198 = 2;
public static final int resIdScalar199 = 3;
public static final int resIdScalar200 = 4;
public static final int resIdScalar201 = 5;
public static final int resIdScalar202 = 6;
public static final int resIdScalar203 = 7;
public static final int resIdScalar204 = 8;
public static final int resIdScalar205 = 9;
public static final int resIdScalar206 = 2;
public static final int resIdScalar207 = 3;
public static final int resIdScalar208 = 4;
public static final int resIdScalar209 = 5;
public static final int resIdScalar210 = 6;
/**
 * This run climbs 0 to 5, then the lone 21, then resumes 6 to 9.
 */
public static final int resIdScalar211 = 0;
public static final int resIdScalar212 = 1;
public static final int resIdScalar213 = 2;
public static final int resIdScalar214 = 3;
public static final int resIdScalar215 = 4;
public static final int resIdScalar216 = 5;
public static final int resIdScalar217 = 21;
public static final int resIdScalar218 = 6;
public static final int resIdScalar219 = 7;
public static final int resIdScalar220 = 8;
public static final int resIdScalar221 = 9;
/**
 * This run climbs 0 to 10, then jumps to 12 and 14. Those two values break the step of one, so
 * don't read them as positions 11 and 12.
 */
public static final int resIdScalar222 = 0;
public static final int resIdScalar223 = 1;
public static final int resIdScalar224 = 2;
public static final int resIdScalar225 = 3;
public static final int resIdScalar226 = 4;
public static final int resIdScalar227 = 5;
public static final int resIdScalar228 = 6;
public static final int resIdScalar229 = 7;
public static final int resIdScalar230 = 8;
public static final int resIdScalar231 = 9;
public static final int resIdScalar232 = 10;
public static final int resIdScalar233 = 12;
public static final int resIdScalar234 = 14;
public static final int resIdScalar235 = 0;
/**
 * The longest run starts here at 0 and climbs by one to 19. It goes on from 20 to 59 past the lone
 * 13, then jumps from 59 to 62 and ends at 71. Reading index 71 needs an array of at least 72
 * entries.
 */
public static final int resIdScalar236 = 0;
public static final int resIdScalar237 = 1;
public static final int resIdScalar238 = 2;
public static final int resIdScalar239 = 3;
public static final int resIdScalar240 = 4;
public static final int resIdScalar241 = 5;
public static final int resIdScalar242 = 6;
public static final int resIdScalar243 = 7;
public static final int resIdScalar244 = 8;
public static final int resIdScalar245 = 9;
public static final int resIdScalar246 = 10;
public static final int resIdScalar247 = 11;
public static final int resIdScalar248 = 12;
public static final int resIdScalar249 = 13;
public static final int resIdScalar250 = 14;
public static final int resIdScalar251 = 15;
public static final int resIdScalar252 = 16;
public static final int resIdScalar253 = 17;
public static final int resIdScalar254 = 18;
public static final int resIdScalar255 = 19;
/**
 * The value 13 sits between 19 and 20 and is not part of the run around it.
 */
public static final int resIdScalar256 = 13;
public static final int resIdScalar257 = 20;
public static final int resIdScalar258 = 21;
public static final int resIdScalar259 = 22;
public static final int resIdScalar260 = 23;
public static final int resIdScalar261 = 24;
public static final int resIdScalar262 = 25;
public static final int resIdScalar263 = 26;
public static final int resIdScalar264 = 27;
public static final int resIdScalar265 = 28;
public static final int resIdScalar266 = 29;
public static final int resIdScalar267 = 30;
public static final int resIdScalar268 = 31;
public static final int resIdScalar269 = 32;
public static final int resIdScalar270 = 33;
public static final int resIdScalar271 = 34;
public static final int resIdScalar272 = 35;
public static final int resIdScalar273 = 36;
public static final int resIdScalar274 = 37;
public static final int resIdScalar275 = 38;
public static final int resIdScalar276 = 39;
public static final int resIdScalar277 = 40;
public static final int resIdScalar278 = 41;
public static final int resIdScalar279 = 42;
public static final int resIdScalar280 = 43;
public static final int resIdScalar281 = 44;
public static final int resIdScalar282 = 45;
public static final int resIdScalar283 = 46;
public static final int resIdScalar284 = 47;
public static final int resIdScalar285 = 48;
public static final int resIdScalar286 = 49;
public static final int resIdScalar287 = 50;
public static final int resIdScalar288 = 51;
public static final int resIdScalar289 = 52;
public static final int resIdScalar290 = 53;
public static final int resIdScalar291 = 54;
public static final int resIdScalar292 = 55;
public static final int resIdScalar293 = 56;
public static final int resIdScalar294 = 57;
public static final int resIdScalar295 = 58;
public static final int resIdScalar296 = 59;
/**
 * Values 60 and 61 are skipped here, so the run goes 58, 59, 62, 63 and on to 71.
 */
public static final int resIdScalar297 = 62;
public static final int resIdScalar298 = 63;
public static final int resIdScalar299 = 64;
public static final int resIdScalar300 = 65;
public static final int resIdScalar301 = 66;
public static final int resIdScalar302 = 67;
public static final int resIdScalar303 = 68;
public static final int resIdScalar304 = 69;
public static final int resIdScalar305 = 70;
public static final int resIdScalar306 = 71;
/**
 * The value 6 is followed by a run 0, 1, 2 and then the lone 7.
 */
public static final int resIdScalar307 = 6;
public static final int resIdScalar308 = 0;
public static final int resIdScalar309 = 1;
public static final int resIdScalar310 = 2;
public static final int resIdScalar311 = 7;
/**
 * These ten constants hold 0, 0, 1, 1, 2, 2, 3, 0, 4, 5. Pairs of names share each of the slots 0,
 * 1 and 2, and a third 0 sits after the 3.
 */
public static final int resIdScalar312 = 0;
public static final int resIdScalar313 = 0;
public static final int resIdScalar314 = 1;
public static final int resIdScalar315 = 1;
public static final int resIdScalar316 = 2;
public static final int resIdScalar317 = 2;
public static final int resIdScalar318 = 3;
public static final int resIdScalar319 = 0;
public static final int resIdScalar320 = 4;
public static final int resIdScalar321 = 5;
/**
 * This array has 29 entries, so its valid indices run 0 to 28. Its values rise in ascending order.
 * final fixes only the reference: any code can reassign an element, and all readers see the
 * change.
 */
public static final int[] resIdArray001 = new int[] { 2130968648, 2130968655, 2130968656, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968913, 2130968939, 2130968940, 2130968973, 2130969097, 2130969105, 2130969111, 2130969112, 2130969116, 2130969128, 2130969152, 2130969271, 2130969391, 2130969443, 2130969462, 2130969463, 2130969637, 2130969641, 2130969766, 2130969780 };
/**
 * A one-entry array, so 0 is its only valid index. The same value is the first entry of
 * resIdArray043, resIdArray068 and resIdArray101.
 */
public static final int[] resIdArray002 = new int[] { 16842931 };
public static final int[] resIdArray003 = new int[] { 16843071 };
/**
 * This array has length zero, so any index into it, even 0, throws ArrayIndexOutOfBoundsException.
 */
public static final int[] resIdArray004 = new int[] {   };
/**
 * This array has six entries. Its first two values match the first two of resIdArray001, but later
 * positions hold different values.
 */
public static final int[] resIdArray005 = new int[] { 2130968648, 2130968655, 2130968787, 2130969097, 2130969641, 2130969780 };
public static final int[] resIdArray006 = new int[] { 2130969004, 2130969134 };
public static final int[] resIdArray007 = new int[] { 16842994, 2130968718, 2130968721, 2130969260, 2130969261, 2130969387, 2130969522, 2130969530 };
/**
 * The contents are the same as resIdArray123, but each initializer builds its own object. A write
 * into one array does not change the other, and the two compare unequal with ==.
 */
public static final int[] resIdArray008 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
/**
 * The second value here is also the lone entry of resIdArray124 and the first entry of
 * resIdArray010. It sits at index 1 here and at index 0 in those arrays.
 */
public static final int[] resIdArray009 = new int[] { 16842960, 16843161 };
public static final int[] resIdArray010 = new int[] { 16843161, 16843849, 16843850, 16843851 };
public static final int[] resIdArray011 = new int[] { 16842964, 16843919, 16844096, 2130968973, 2130969005, 2130969249, 2130969250, 2130969251, 2130969627 };
public static final int[] resIdArray012 = new int[] { 2130969618, 2130969619, 2130969623, 2130969624 };
public static final int[] resIdArray013 = new int[] { 2130969244, 2130969245, 2130969246 };
/**
 * This is another zero-length array. It is a separate object from resIdArray004 even though both
 * are empty.
 */
public static final int[] resIdArray014 = new int[] {   };
public static final int[] resIdArray015 = new int[] { 16843033, 2130969549, 2130969763, 2130969764 };
public static final int[] resIdArray016 = new int[] { 16843074, 2130969757, 2130969758, 2130969759 };
public static final int[] resIdArray017 = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
/**
 * This array has 22 entries, indices 0 to 21. Its first value matches the first entry of
 * resIdArray017.
 */
public static final int[] resIdArray018 = new int[] { 16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968952, 2130968953, 2130968954, 2130968955, 2130968957, 2130968958, 2130968959, 2130968960, 2130968977, 2130969039, 2130969075, 2130969084, 2130969179, 2130969253, 2130969690, 2130969739 };
/**
 * This array holds 127 entries, indices 0 to 126, in ascending order. It is the largest array
 * here, so any edit to it shifts the positions of every later value.
 */
public static final int[] resIdArray019 = new int[] { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968617, 2130968618, 2130968619, 2130968620, 2130968640, 2130968691, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968722, 2130968723, 2130968740, 2130968751, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805, 2130968806, 2130968807, 2130968832, 2130968834, 2130968855, 2130968884, 2130968930, 2130968935, 2130968936, 2130968942, 2130968947, 2130968964, 2130968965, 2130968969, 2130968970, 2130968972, 2130969111, 2130969126, 2130969256, 2130969257, 2130969258, 2130969259, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969419, 2130969420, 2130969421, 2130969442, 2130969444, 2130969467, 2130969469, 2130969470, 2130969471, 2130969489, 2130969494, 2130969496, 2130969497, 2130969542, 2130969543, 2130969653, 2130969713, 2130969715, 2130969716, 2130969717, 2130969719, 2130969720, 2130969721, 2130969722, 2130969728, 2130969729, 2130969783, 2130969784, 2130969786, 2130969787, 2130969823, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969840, 2130969841, 2130969842 };
/**
 * This array has 22 entries, indices 0 to 21. No value in it is below the large range.
 */
public static final int[] resIdArray020 = new int[] { 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130969113, 2130969114, 2130969327, 2130969398, 2130969400, 2130969821, 2130969822 };
public static final int[] resIdArray021 = new int[] { 16843065, 2130969102, 2130969129, 2130969339, 2130969514, 2130969516, 2130969795, 2130969798, 2130969803 };
public static final int[] resIdArray022 = new int[] { 2130968615, 2130968657, 2130968973, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969106, 2130969335, 2130969390, 2130969412, 2130969414, 2130969415, 2130969477 };
public static final int[] resIdArray023 = new int[] { 16843072, 2130968861, 2130969146 };
/**
 * This array has 24 entries, indices 0 to 23. Its entries at indices 14 to 20 hold the same seven
 * values as resIdArray060. Those values sit at indices 0 to 6 there.
 */
public static final int[] resIdArray024 = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968686, 2130968687, 2130968688, 2130968689, 2130969092, 2130969276, 2130969277, 2130969278, 2130969412, 2130969414, 2130969415, 2130969418, 2130969500, 2130969508, 2130969513 };
public static final int[] resIdArray025 = new int[] { 2130968624 };
public static final int[] resIdArray026 = new int[] { 2130969466, 2130969511 };
/**
 * The first two values here are the same as those in resIdArray003 and resIdArray023, followed by
 * eleven larger ones.
 */
public static final int[] resIdArray027 = new int[] { 16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968875, 2130968876, 2130968878, 2130968879, 2130968881 };
public static final int[] resIdArray028 = new int[] { 16843016, 2130968737, 2130968738, 2130968739 };
/**
 * This array has 42 entries, so its last valid index is 41. Its seven small values come first
 * because the whole list is in ascending order.
 */
public static final int[] resIdArray029 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968743, 2130968744, 2130968748, 2130968749, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968767, 2130968768, 2130968769, 2130968771, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968991, 2130969103, 2130969117, 2130969122, 2130969479, 2130969500, 2130969508, 2130969518, 2130969730, 2130969740 };
public static final int[] resIdArray030 = new int[] { 2130968742, 2130968763, 2130968764, 2130968765, 2130969498, 2130969531, 2130969533 };
public static final int[] resIdArray031 = new int[] { 2130969130, 2130969132, 2130969133 };
public static final int[] resIdArray032 = new int[] { 2130968776, 2130968779 };
public static final int[] resIdArray033 = new int[] { 2130968777, 2130969307, 2130969499 };
public static final int[] resIdArray034 = new int[] { 2130968791, 2130968792, 2130968793, 2130968882, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969022, 2130969086, 2130969330, 2130969483, 2130969485, 2130969628, 2130969766, 2130969768, 2130969769, 2130969776, 2130969779, 2130969782 };
public static final int[] resIdArray035 = new int[] { 2130969188, 2130969189 };
public static final int[] resIdArray036 = new int[] { 16843173, 16843551, 16844359, 2130968625, 2130969175 };
public static final int[] resIdArray037 = new int[] { 16843015, 2130968715, 2130968724, 2130968725 };
/**
 * This array and resIdArray041 share most values, but resIdArray041 has two extra small values at
 * its indices 13 and 14. The value at index 13 here is therefore at index 15 there. The same index
 * number cannot be used for both arrays.
 */
public static final int[] resIdArray038 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968631, 2130968675, 2130968676, 2130968677, 2130968735, 2130968865, 2130968951, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969381, 2130969382, 2130969427, 2130969435, 2130969807, 2130969809, 2130969824 };
/**
 * The long run of large values from 2130969190 upward appears here as in resIdArray038 and
 * resIdArray041. Like those arrays, it leaves out 2130969232.
 */
public static final int[] resIdArray039 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968675, 2130968676, 2130968677, 2130968735, 2130968862, 2130968865, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969182, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969243 };
public static final int[] resIdArray040 = new int[] { 2130968867, 2130969440 };
/**
 * This array differs from resIdArray038 in three places. It adds two small values before 16843551
 * and 2130968929 after 2130968865, and it drops the last value of resIdArray038.
 */
public static final int[] resIdArray041 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968631, 2130968675, 2130968676, 2130968677, 2130968735, 2130968865, 2130968929, 2130968951, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969381, 2130969382, 2130969427, 2130969435, 2130969807, 2130969809 };
public static final int[] resIdArray042 = new int[] { 2130969174, 2130969626 };
/**
 * This array is the only one here that holds 2130969232, which the long runs in resIdArray038,
 * resIdArray039, resIdArray041 and resIdArray066 leave out.
 */
public static final int[] resIdArray043 = new int[] { 16842931, 2130969185, 2130969186, 2130969187, 2130969232, 2130969241, 2130969242 };
public static final int[] resIdArray044 = new int[] { 2130968639, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968914, 2130968915 };
public static final int[] resIdArray045 = new int[] { 2130968636, 2130968637, 2130968674, 2130968799, 2130968956, 2130969091, 2130969541, 2130969742 };
/**
 * A one-entry array. Its value also appears inside many other arrays, such as resIdArray001 at
 * index 12, but each array holds its own copy.
 */
public static final int[] resIdArray046 = new int[] { 2130968973 };
public static final int[] resIdArray047 = new int[] { 2130968790, 2130968973, 2130969015, 2130969016, 2130969103, 2130969518, 2130969523 };
/**
 * resIdArray050 holds only the first value of this array. Index 1 is valid here but throws on
 * resIdArray050.
 */
public static final int[] resIdArray048 = new int[] { 2130968678, 2130968679 };
public static final int[] resIdArray049 = new int[] { 16842766, 2130968657, 2130968658, 2130968690, 2130968973, 2130968991, 2130969030, 2130969031, 2130969103, 2130969115, 2130969329, 2130969460, 2130969479, 2130969500, 2130969508, 2130969518, 2130969816 };
public static final int[] resIdArray050 = new int[] { 2130968678 };
public static final int[] resIdArray051 = new int[] { 2130969163, 2130969254 };
public static final int[] resIdArray052 = new int[] { 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082 };
public static final int[] resIdArray053 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969074, 2130969083, 2130969084, 2130969085, 2130969814 };
public static final int[] resIdArray054 = new int[] { 16843017, 16843264, 2130969088 };
/**
 * Dropping the middle value gives resIdArray056, so 16842961 sits at index 2 here but at index 1
 * there.
 */
public static final int[] resIdArray055 = new int[] { 16842755, 16842960, 16842961 };
public static final int[] resIdArray056 = new int[] { 16842755, 16842961 };
public static final int[] resIdArray057 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
public static final int[] resIdArray058 = new int[] { 16843173, 16844052 };
public static final int[] resIdArray059 = new int[] { 2130968627, 2130968709, 2130968883, 2130968904, 2130969410, 2130969480, 2130969481, 2130969482, 2130969826 };
/**
 * These seven values match indices 14 to 20 of resIdArray024 in the same order.
 */
public static final int[] resIdArray060 = new int[] { 2130969276, 2130969277, 2130969278, 2130969412, 2130969414, 2130969415, 2130969418 };
/**
 * This array has 18 entries. Its indices 1 to 11 hold exactly the eleven values of resIdArray136.
 */
public static final int[] resIdArray061 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968906, 2130969090, 2130969381, 2130969383, 2130969807, 2130969809 };
/**
 * This array has 20 entries. It matches resIdArray064 through index 15, but its indices 16 to 19
 * hold values one higher. For example, index 16 is 2130969828 here and 2130969827 there.
 */
public static final int[] resIdArray062 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968906, 2130969090, 2130969381, 2130969383, 2130969807, 2130969809, 2130969828, 2130969829, 2130969830, 2130969831 };
public static final int[] resIdArray063 = new int[] { 2130968906, 2130968951, 2130969090, 2130969172, 2130969383, 2130969427, 2130969429, 2130969430, 2130969431, 2130969432, 2130969534, 2130969807 };
/**
 * This array has 20 entries. Compared with resIdArray062, it starts its tail one value lower and
 * ends at 2130969830 instead of 2130969831.
 */
public static final int[] resIdArray064 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968906, 2130969090, 2130969381, 2130969383, 2130969807, 2130969809, 2130969827, 2130969828, 2130969829, 2130969830 };
public static final int[] resIdArray065 = new int[] { 2130969090, 2130969383, 2130969384, 2130969385, 2130969401, 2130969403, 2130969404, 2130969811, 2130969812, 2130969813 };
/**
 * Unlike resIdArray038, this array leaves out 2130969221. Every entry after 2130969220 therefore
 * sits one position earlier than a full run would put it.
 */
public static final int[] resIdArray066 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968675, 2130968676, 2130968677, 2130968735, 2130968865, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969328, 2130969332, 2130969338, 2130969342 };
public static final int[] resIdArray067 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968940, 2130968945, 2130969333, 2130969517 };
public static final int[] resIdArray068 = new int[] { 16842931, 16842996, 16842997, 16843137 };
public static final int[] resIdArray069 = new int[] { 2130969127, 2130969131 };
public static final int[] resIdArray070 = new int[] { 16843436, 16843437 };
public static final int[] resIdArray071 = new int[] { 2130968650, 2130968651, 2130968652, 2130968653 };
public static final int[] resIdArray072 = new int[] { 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284 };
public static final int[] resIdArray073 = new int[] { 16843296, 16843916, 2130969526, 2130969527, 2130969528, 2130969529 };
public static final int[] resIdArray074 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968892, 2130968973, 2130969116, 2130969118, 2130969119, 2130969120, 2130969123, 2130969124, 2130969479, 2130969500, 2130969508, 2130969629, 2130969630, 2130969781 };
public static final int[] resIdArray075 = new int[] { 16842766, 2130968741, 2130969498, 2130969533 };
public static final int[] resIdArray076 = new int[] { 16843277, 2130968916, 2130968917, 2130968918, 2130968919, 2130969397, 2130969468, 2130969843, 2130969844, 2130969845 };
public static final int[] resIdArray077 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969144, 2130969156, 2130969157, 2130969164, 2130969165, 2130969169 };
public static final int[] resIdArray078 = new int[] { 16843237, 2130968729, 2130968743, 2130968745, 2130968746, 2130968747, 2130968748, 2130969479, 2130969500, 2130969508, 2130969620, 2130969629, 2130969630 };
public static final int[] resIdArray079 = new int[] { 16843015, 2130968715, 2130968717, 2130968719, 2130968720, 2130968724, 2130968734, 2130968750, 2130968994, 2130969001, 2130969818 };
public static final int[] resIdArray080 = new int[] { 2130969621, 2130969622 };
public static final int[] resIdArray081 = new int[] { 2130968941, 2130968943, 2130968944, 2130968946, 2130969180 };
public static final int[] resIdArray082 = new int[] { 2130968724, 2130969818 };
/**
 * This pair of values also appears, next to each other, inside many larger arrays such as
 * resIdArray029, resIdArray101 and resIdArray132.
 */
public static final int[] resIdArray083 = new int[] { 2130969500, 2130969508 };
public static final int[] resIdArray084 = new int[] { 2130969745, 2130969746, 2130969747, 2130969799, 2130969800, 2130969801 };
/**
 * This array and resIdArray086 share their last two values and differ only in the first.
 */
public static final int[] resIdArray085 = new int[] { 16843958, 16844159, 2130969253 };
public static final int[] resIdArray086 = new int[] { 16842804, 16844159, 2130969253 };
public static final int[] resIdArray087 = new int[] { 2130968778, 2130969173 };
public static final int[] resIdArray088 = new int[] { 2130969272, 2130969274, 2130969390, 2130969638, 2130969767 };
public static final int[] resIdArray089 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
/**
 * This array has 23 entries, indices 0 to 22. Its first thirteen values are small and the last ten
 * are large, following ascending order.
 */
public static final int[] resIdArray090 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968626, 2130968868, 2130969123, 2130969124, 2130969399, 2130969515, 2130969789 };
public static final int[] resIdArray091 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969459, 2130969631 };
public static final int[] resIdArray092 = new int[] { 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348 };
public static final int[] resIdArray093 = new int[] { 2130968631, 2130968951, 2130969380, 2130969382, 2130969427, 2130969807 };
public static final int[] resIdArray094 = new int[] { 2130969402, 2130969405 };
public static final int[] resIdArray095 = new int[] { 2130968634, 2130968905, 2130969182, 2130969349, 2130969381, 2130969519 };
public static final int[] resIdArray096 = new int[] { 2130968920, 2130969183 };
public static final int[] resIdArray097 = new int[] { 2130969687, 2130969688, 2130969689 };
public static final int[] resIdArray098 = new int[] { 16843093, 16843097, 16843173, 2130969275, 2130969500 };
public static final int[] resIdArray099 = new int[] { 2130968657, 2130968973, 2130969142, 2130969143, 2130969148, 2130969149, 2130969153, 2130969154, 2130969155, 2130969167, 2130969168, 2130969169, 2130969178, 2130969334 };
public static final int[] resIdArray100 = new int[] { 2130969096, 2130969151, 2130969336, 2130969412, 2130969418 };
/**
 * This array has 35 entries, indices 0 to 34. It opens with the value held alone by resIdArray002.
 */
public static final int[] resIdArray101 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968693, 2130968943, 2130968944, 2130968962, 2130968973, 2130969096, 2130969143, 2130969145, 2130969147, 2130969148, 2130969149, 2130969150, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969166, 2130969169, 2130969170, 2130969334, 2130969500, 2130969508, 2130969632, 2130969633, 2130969634, 2130969635, 2130969790 };
public static final int[] resIdArray102 = new int[] { 2130968775, 2130969686 };
public static final int[] resIdArray103 = new int[] { 2130968948, 2130968949, 2130968950, 2130969252, 2130969324, 2130969331, 2130969386, 2130969395, 2130969406, 2130969791, 2130969792, 2130969793 };
public static final int[] resIdArray104 = new int[] { 16843126, 16843465, 2130969409 };
public static final int[] resIdArray105 = new int[] { 2130969617 };
public static final int[] resIdArray106 = new int[] { 16842972, 16843551, 2130969221, 2130969381, 2130969824 };
public static final int[] resIdArray107 = new int[] { 2130969307 };
public static final int[] resIdArray108 = new int[] { 2130969340, 2130969820 };
public static final int[] resIdArray109 = new int[] { 2130969411, 2130969417 };
public static final int[] resIdArray110 = new int[] { 16842948, 16842987, 16842993, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969184, 2130969478, 2130969540, 2130969608 };
public static final int[] resIdArray111 = new int[] { 2130969136 };
public static final int[] resIdArray112 = new int[] { 2130968685 };
public static final int[] resIdArray113 = new int[] { 16842804, 16843087, 16843088, 2130968921, 2130968923, 2130968973, 2130969087, 2130969104, 2130969390, 2130969629, 2130969630, 2130969765 };
public static final int[] resIdArray114 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968629, 2130968630, 2130968641, 2130968780, 2130968860, 2130968922, 2130969093, 2130969096, 2130969104, 2130969125, 2130969181, 2130969464, 2130969465, 2130969486, 2130969487, 2130969488, 2130969636, 2130969645, 2130969817, 2130969825 };
public static final int[] resIdArray115 = new int[] { 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897 };
public static final int[] resIdArray116 = new int[] { 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130969500, 2130969508, 2130969629, 2130969630 };
public static final int[] resIdArray117 = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968680, 2130968886, 2130969500, 2130969508 };
public static final int[] resIdArray118 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969094, 2130969095, 2130969176, 2130969177, 2130969341, 2130969743, 2130969744, 2130969748, 2130969749, 2130969750, 2130969754, 2130969755, 2130969756, 2130969760, 2130969761, 2130969762, 2130969795, 2130969796, 2130969797, 2130969802 };
public static final int[] resIdArray119 = new int[] { 2130969536, 2130969537, 2130969538 };
public static final int[] resIdArray120 = new int[] { 16843039, 2130968610, 2130968632, 2130968654, 2130968657, 2130968658, 2130968973, 2130969325, 2130969500, 2130969508 };
public static final int[] resIdArray121 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969443 };
public static final int[] resIdArray122 = new int[] { 16842960, 2130968866 };
/**
 * This array has the same six values as resIdArray008 but is a separate object with its own
 * elements.
 */
public static final int[] resIdArray123 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
/**
 * A one-entry array. Its value is at index 1 in resIdArray009.
 */
public static final int[] resIdArray124 = new int[] { 16843161 };
public static final int[] resIdArray125 = new int[] { 2130968924 };
public static final int[] resIdArray126 = new int[] { 16843044, 16843045, 16843074, 2130969521, 2130969548, 2130969649, 2130969650, 2130969654, 2130969751, 2130969752, 2130969753, 2130969794, 2130969804, 2130969805 };
public static final int[] resIdArray127 = new int[] { 2130969818 };
public static final int[] resIdArray128 = new int[] { 16842754, 16842994, 16843087 };
public static final int[] resIdArray129 = new int[] { 2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969680, 2130969681, 2130969683, 2130969684, 2130969685 };
public static final int[] resIdArray130 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969075, 2130969084, 2130969690, 2130969739 };
public static final int[] resIdArray131 = new int[] { 2130969734 };
/**
 * This array has 72 entries, so its last valid index is 71. That is the largest value in the long
 * scalar run that starts at resIdScalar236.
 */
public static final int[] resIdArray132 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969002, 2130969003, 2130969006, 2130969098, 2130969099, 2130969100, 2130969101, 2130969107, 2130969108, 2130969109, 2130969110, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969437, 2130969438, 2130969439, 2130969456, 2130969457, 2130969458, 2130969500, 2130969508, 2130969610, 2130969611, 2130969612, 2130969613, 2130969614, 2130969615, 2130969616, 2130969642, 2130969643, 2130969644 };
public static final int[] resIdArray133 = new int[] { 16842804, 2130968989, 2130968990 };
public static final int[] resIdArray134 = new int[] { 16842927, 16843072, 2130968716, 2130968788, 2130968789, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969271, 2130969273, 2130969326, 2130969334, 2130969388, 2130969389, 2130969443, 2130969637, 2130969639, 2130969640, 2130969766, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775, 2130969777, 2130969778 };
public static final int[] resIdArray135 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657 };
/**
 * These eleven values equal indices 1 to 11 of resIdArray061, so index k here matches index k + 1
 * there.
 */
public static final int[] resIdArray136 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };
public static final int[] resIdArray137 = new int[] { 16842960, 2130968647, 2130968863, 2130968864, 2130968967, 2130969183, 2130969378, 2130969427, 2130969609, 2130969806, 2130969808 };
public static final int[] resIdArray138 = new int[] { 2130968866, 2130969473, 2130969474, 2130969475, 2130969476 };
public static final int[] resIdArray139 = new int[] { 16842752, 16842970, 2130969413, 2130969416, 2130969741 };
public static final int[] resIdArray140 = new int[] { 16842964, 2130968657, 2130968658 };
/**
 * A one-entry array. Its value is the first entry of resIdArray038, resIdArray039, resIdArray041,
 * resIdArray066 and resIdArray110.
 */
public static final int[] resIdArray141 = new int[] { 16842948 };
/**
 * The last array has three entries, indices 0 to 2. Like the rest, it is built by the static
 * initializer only when an array field is first read, since reading a scalar constant does not
 * start class initialization.
 */
public static final int[] resIdArray142 = new int[] { 16842960, 16842994, 16842995 };
}
