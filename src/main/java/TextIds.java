/**
 * Integer id constants, single ones and consecutive runs.
 */
public class TextIds {
    // Single ids
    public static int id0 = 0;
    /**
     * Every field holds the number in its name, and the singles and runs together cover 0 to 609
     * exactly once, with no gaps or repeats.
     */
    public static int id1 = 1;
    public static int id2 = 2;
    public static int id3 = 3;
    /**
     * The fields are static but not final, so code elsewhere can reassign them; these numbers are
     * only their starting values.
     */
    public static int id4 = 4;
    public static int id5 = 5;
    public static int id6 = 6;
    public static int id7 = 7;
    public static int id8 = 8;
    public static int id9 = 9;
    public static int id10 = 10;
    public static int id11 = 11;
    public static int id12 = 12;
    public static int id13 = 13;
    /**
     * Values 0 to 43 each have their own field; from 44 on, most values come in arrays.
     */
    public static int id14 = 14;
    public static int id15 = 15;
    public static int id16 = 16;
    public static int id17 = 17;
    public static int id18 = 18;
    public static int id19 = 19;
    public static int id20 = 20;
    public static int id21 = 21;
    public static int id22 = 22;
    public static int id23 = 23;
    public static int id24 = 24;
    public static int id25 = 25;
    public static int id26 = 26;
    public static int id27 = 27;
    public static int id28 = 28;
    public static int id29 = 29;
    public static int id30 = 30;
    public static int id31 = 31;
    public static int id32 = 32;
    public static int id33 = 33;
    public static int id34 = 34;
    public static int id35 = 35;
    public static int id36 = 36;
    public static int id37 = 37;
    public static int id38 = 38;
    public static int id39 = 39;
    public static int id40 = 40;
    public static int id41 = 41;
    public static int id42 = 42;
    /**
     * Last single field before the runs; the next value, 44, is idRange44to45[0].
     */
    public static int id43 = 43;

    // Consecutive id runs
    public static int[] idRange44to45 = {44, 45};
    /**
     * Each array rises by one per element, so element i holds the first value plus i; for example,
     * idRange46to57[3] is 49.
     */
    public static int[] idRange46to57 = {46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    public static int[] idRange58to65 = {58, 59, 60, 61, 62, 63, 64, 65};
    public static int[] idRange66to68 = {66, 67, 68};
    public static int[] idRange69to72 = {69, 70, 71, 72};
    public static int[] idRange73to78 = {73, 74, 75, 76, 77, 78};
    /**
     * Holds 25 entries, since a run's length is its last value minus its first plus one.
     */
    public static int[] idRange79to103 = {79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103};
    public static int[] idRange104to105 = {104, 105};
    public static int[] idRange106to128 = {106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128};
    public static int[] idRange129to136 = {129, 130, 131, 132, 133, 134, 135, 136};
    /**
     * The longest run, with 42 entries from 137 to 178.
     */
    public static int[] idRange137to178 = {137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178};
    public static int[] idRange179to190 = {179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190};
    public static int[] idRange191to203 = {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203};
    public static int[] idRange204to206 = {204, 205, 206};
    public static int[] idRange207to218 = {207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218};
    public static int[] idRange219to233 = {219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233};
    /**
     * Holds 21 entries, and index 20 holds 254, the value just below the next run.
     */
    public static int[] idRange234to254 = {234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
    public static int[] idRange255to258 = {255, 256, 257, 258};
    /**
     * Holds 26 entries, running from 259 to 284.
     */
    public static int[] idRange259to284 = {259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284};
    public static int[] idRange285to289 = {285, 286, 287, 288, 289};
    public static int[] idRange290to303 = {290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303};
    public static int[] idRange304to310 = {304, 305, 306, 307, 308, 309, 310};
    public static int[] idRange311to313 = {311, 312, 313};
    public static int[] idRange314to324 = {314, 315, 316, 317, 318, 319, 320, 321, 322, 323, 324};
    public static int[] idRange325to331 = {325, 326, 327, 328, 329, 330, 331};
    public static int[] idRange332to339 = {332, 333, 334, 335, 336, 337, 338, 339};
    public static int[] idRange340to346 = {340, 341, 342, 343, 344, 345, 346};
    public static int[] idRange347to360 = {347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360};
    public static int[] idRange361to370 = {361, 362, 363, 364, 365, 366, 367, 368, 369, 370};
    public static int[] idRange371to384 = {371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384};
    public static int[] idRange385to390 = {385, 386, 387, 388, 389, 390};
    public static int[] idRange391to397 = {391, 392, 393, 394, 395, 396, 397};
    public static int[] idRange398to408 = {398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408};
    /**
     * Holds 18 entries; idRange409to426[17] is 426.
     */
    public static int[] idRange409to426 = {409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424, 425, 426};
    public static int[] idRange427to443 = {427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440, 441, 442, 443};
    public static int[] idRange444to453 = {444, 445, 446, 447, 448, 449, 450, 451, 452, 453};
    public static int[] idRange454to463 = {454, 455, 456, 457, 458, 459, 460, 461, 462, 463};
    public static int[] idRange464to469 = {464, 465, 466, 467, 468, 469};
    public static int[] idRange470to475 = {470, 471, 472, 473, 474, 475};
    public static int[] idRange476to483 = {476, 477, 478, 479, 480, 481, 482, 483};
    public static int[] idRange484to493 = {484, 485, 486, 487, 488, 489, 490, 491, 492, 493};
    public static int[] idRange494to502 = {494, 495, 496, 497, 498, 499, 500, 501, 502};
    public static int[] idRange503to506 = {503, 504, 505, 506};
    public static int[] idRange507to512 = {507, 508, 509, 510, 511, 512};
    public static int[] idRange513to518 = {513, 514, 515, 516, 517, 518};
    public static int[] idRange519to525 = {519, 520, 521, 522, 523, 524, 525};
    public static int[] idRange526to532 = {526, 527, 528, 529, 530, 531, 532};
    /**
     * Last long run before the mixed stretch; 548 is followed by the single id549.
     */
    public static int[] idRange533to548 = {533, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548};
    /**
     * From 549 to 569, singles and two-entry runs alternate: 549, then 550 and 551, then singles
     * 552 to 563, then 564 and 565, then singles 566 to 569.
     */
    public static int id549 = 549;
    /**
     * A two-entry run, so its only valid indexes are 0 and 1.
     */
    public static int[] idRange550to551 = {550, 551};
    public static int id552 = 552;
    public static int id553 = 553;
    public static int id554 = 554;
    public static int id555 = 555;
    public static int id556 = 556;
    public static int id557 = 557;
    public static int id558 = 558;
    public static int id559 = 559;
    public static int id560 = 560;
    public static int id561 = 561;
    public static int id562 = 562;
    public static int id563 = 563;
    /**
     * Also two entries, so index 1 holds 565 and anything higher throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] idRange564to565 = {564, 565};
    public static int id566 = 566;
    public static int id567 = 567;
    public static int id568 = 568;
    public static int id569 = 569;
    /**
     * Holds 20 entries; index 19 holds 589, directly before the final run.
     */
    public static int[] idRange570to589 = {570, 571, 572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589};
    /**
     * The final run; its last entry, 609, is the highest value in the class.
     */
    public static int[] idRange590to609 = {590, 591, 592, 593, 594, 595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609};

    // Names the game code reads, each an alias of a field above
    public static int LABEL_SCORE = id1;
    public static int LABEL_TIME = id2;
    public static int LABEL_TIME_LEFT = id3;
    public static int LABEL_COUNT = id4;
    public static int TEXT_HELP = id5;
    public static int TEXT_ABOUT = id6;
    public static int TEXT_BRANCH_NOTICE = id7;
    public static int TEXT_HORSE_CHOICE = id8;
    public static int TEXT_SWIFT_HORSE = id9;
    public static int TEXT_JADE_RABBIT = id10;
    public static int TEXT_SLOT_OCCUPIED = id11;
    public static int[] TIP_TITLES = idRange464to469;
    public static int[] TIP_TEXTS = idRange470to475;
    public static int[] DETAIL_TEXTS = idRange409to426;
    public static int[] UNIT_MENU = idRange69to72;
    public static int[] HORSE_MENU = idRange44to45;
    public static int[] STORY_5 = idRange46to57;
    public static int[] STORY_8 = idRange58to65;
    public static int[] STORY_9 = idRange311to313;
    public static int[] STORY_15 = idRange73to78;
    public static int[] STORY_19 = idRange129to136;
    public static int[] STORY_20 = idRange179to190;
    public static int[] STORY_21 = idRange191to203;
    public static int[] STORY_32 = idRange207to218;
    public static int[] STORY_33 = idRange219to233;
    public static int[] STORY_34 = idRange255to258;
    public static int[] STORY_39 = idRange285to289;
    public static int[] STORY_40 = idRange290to303;
    public static int[] STORY_41 = idRange304to310;
    public static int[] STORY_42 = idRange314to324;
    public static int[] STORY_43 = idRange325to331;
    public static int[] STORY_44 = idRange332to339;
    public static int[] STORY_45 = idRange340to346;
    public static int[] STORY_46_1 = idRange347to360;
    public static int[] STORY_46_21 = idRange361to370;
    public static int[] STORY_46_24 = idRange371to384;
    public static int[] STORY_46_30 = idRange385to390;
    public static int[] STORY_47_10 = idRange391to397;
    public static int[] STORY_47_14 = idRange398to408;
    public static int[] STORY_48_0 = idRange79to103;
    public static int[] STORY_48_8 = idRange427to443;
    public static int[] STORY_48_15 = idRange444to453;
    public static int[] STORY_48_20 = idRange454to463;
    public static int[] STORY_48_23 = idRange476to483;
    public static int[] STORY_48_25 = idRange484to493;
    public static int[] FIGHT_END_17 = idRange503to506;
    public static int[] FIGHT_END_19 = idRange507to512;
    public static int[] FIGHT_END_36 = idRange513to518;
    public static int[] FIGHT_END_38 = idRange519to525;
    public static int[] FIGHT_END_40 = idRange526to532;
}
