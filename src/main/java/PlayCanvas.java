/*
 * Holds the game's shared constants and lookup tables as static members of a Nokia full-screen
 * canvas whose own paint draws nothing. Many tables are 16.16 fixed point, where 65536 is 1.0, so
 * shifting a value right by 16 gives whole units. The others hold plain counts, sizes, delays or
 * frame numbers, read by index.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class PlayCanvas extends FullCanvas {

    public static final int FLAG_BIT0 = 1;                   /* bit:0 */
    public static final int FLAG_BIT1 = 2;                   /* bit:1 */
    public static final int FLAG_BIT2 = 4;                   /* bit:2 */
    public static final int FLAG_BIT4 = 16;                  /* bit:4 */
    public static final int FLAG_BIT5 = 32;                  /* bit:5 */
    public static final int FLAG_BIT6 = 64;                  /* bit:6 */
    public static final int FLAG_BIT7 = 128;                 /* bit:7 */
    public static final int FLAG_BIT8 = 256;                 /* bit:8 */
    public static final int FLAG_BIT9 = 512;                 /* bit:9 */

    /**
     * Bits 16 to 22 sit in the integer half of a 16.16 value; FLAG_BIT16 is numerically equal to
     * FIXED_ONE.
     */
    public static final int FLAG_BIT16 = 65536;
    public static final int FLAG_BIT17 = 131072;
    public static final int FLAG_BIT18 = 262144;
    public static final int FLAG_BIT19 = 524288;
    public static final int FLAG_BIT20 = 1048576;
    public static final int FLAG_BIT21 = 2097152;
    public static final int FLAG_BIT22 = 4194304;

    // 16.16 fixed-point values
    public static final int FIXED_ONE = 65536;
    public static final int FIXED_TWO = 131072;
    public static final int FIXED_THREE = 196608;
    public static final int FIXED_FOUR = 262144;
    public static final int FIXED_FIVE = 327680;
    public static final int FIXED_SIX = 393216;
    public static final int FIXED_SEVEN = 458752;
    public static final int FIXED_EIGHT = 524288;
    public static final int FIXED_NINE = 589824;


    /**
     * Each fraction is the exact product truncated down, for example 0.1 times 65536 is 6553.6 and
     * gives 6553, while 0.5 is exact at 32768.
     */
    public static final int FIXED_0_1 = 6553;
    public static final int FIXED_0_2 = 13107;
    public static final int FIXED_0_3 = 19660;
    public static final int FIXED_0_4 = 26214;
    public static final int FIXED_0_5 = 32768;
    public static final int FIXED_0_6 = 39321;
    public static final int FIXED_0_7 = 45875;
    public static final int FIXED_0_8 = 52428;
    public static final int FIXED_0_9 = 58982;

    /**
     * Also truncated, for example 0.03 times 65536 is 1966.08, giving 1966, and 0.05 is 3276.8,
     * giving 3276.
     */
    public static final int FIXED_0_01 = 655;
    public static final int FIXED_0_02 = 1310;
    public static final int FIXED_0_03 = 1966;
    public static final int FIXED_0_04 = 2621;
    public static final int FIXED_0_05 = 3276;
    public static final int FIXED_0_06 = 3932;
    public static final int FIXED_0_07 = 4587;
    public static final int FIXED_0_08 = 5242;
    public static final int FIXED_0_09 = 5898;
    public static final int VIEW_WIDTH = 112;
    public static final int VIEW_HEIGHT = 112;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_0 = 0;

    /**
     * The byte-typed constants can be stored into byte fields without a cast; the int ones need
     * one.
     */
    public static final byte TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final int TYPE_14 = 14;
    public static final int TYPE_16 = 16;
    public static final int TYPE_17 = 17;
    public static final byte TYPE_18 = 18;
    public static final int TYPE_19 = 19;
    public static final int TYPE_20 = 20;
    public static final int TYPE_21 = 21;
    public static final int TYPE_22 = 22;
    public static final int TYPE_23 = 23;
    public static final int TYPE_24 = 24;
    public static final int TYPE_25 = 25;
    public static final int TYPE_26 = 26;
    public static final int TYPE_27 = 27;
    public static final int WIDTH_32 = 32;                /* bit:5 */
    public static final int HEIGHT_32 = 32;               /* bit:5 */
    public static final int OFFSET_16 = 16;               /* bit:4 */
    public static final int LENGTH_32 = 32;               /* bit:5 */
    public static final int LENGTH_8 = 8;                 /* bit:3 */
    /**
     * Twelve single-bit masks from 1 to 2048; all of them ORed together give 4095.
     */
    public static final int STATE_BIT0 = 1;
    public static final int STATE_BIT1 = 2;
    public static final int STATE_BIT2 = 4;
    public static final int STATE_BIT3 = 8;
    public static final int STATE_BIT4 = 16;
    public static final int STATE_BIT5 = 32;
    public static final int STATE_BIT6 = 64;
    public static final int STATE_BIT7 = 128;
    public static final int STATE_BIT8 = 256;
    public static final int STATE_BIT9 = 512;
    public static final int STATE_BIT10 = 1024;
    public static final int STATE_BIT11 = 2048;
    public static final int COUNT_4 = 4;
    public static final int COUNT_5 = 5;
    public static final int COUNT_32 = 32;                /* bit:5 */
    /**
     * EXTRA_BIT6 and OPTION_BIT6 are both 64, so in one int they test and set the same bit.
     */
    public static final int OPTION_BIT0 = 1;
    public static final int OPTION_BIT1 = 2;
    public static final int OPTION_BIT2 = 4;
    public static final int OPTION_BIT3 = 8;
    public static final int OPTION_BIT4 = 16;
    public static final int OPTION_BIT5 = 32;
    public static final int OPTION_BIT6 = 64;
    public static final int EXTRA_BIT6 = 64;

    /**
     * The camera moves 5 px a frame toward its target, and snaps to it from within 5 px.
     */
    public static final int CAMERA_STEP = 327680;
    public static final int CAMERA_SNAP_RANGE = 327680;
    /**
     * The camera's target from the player's origin: 16 px left when facing right, 64 px left when
     * facing left, and 40 px up.
     */
    public static final int CAMERA_OFFSET_X_RIGHT = -1048576;
    public static final int CAMERA_OFFSET_X_LEFT = -4194304;
    public static final int CAMERA_OFFSET_Y = -2621440;
    /**
     * The cull box is larger than the 112 by 112 view, by 56 in width and 44 in height.
     */
    public static final int CULL_WIDTH = 168;
    public static final int CULL_HEIGHT = 156;
    public static final byte DIR_0 = 0;
    public static final byte DIR_1 = 1;
    public static final byte DIR_2 = 2;
    public static final byte DIR_3 = 3;

    public static final byte DIR_4 = 4;
    public static final byte DIR_5 = 5;
    public static final int COUNT_3 = 3;
    public static final int REPEAT_3 = 3;
    /**
     * -8.0 and 24.0 in 16.16: the flash shows behind the player, facing right or left.
     */
    public static int[] flashOffsetX = {-524288, 1572864};
    /**
     * Indexed alike with flashOffsetX, giving 0 for the first side and 1 for the second.
     */
    public static int[] flashFacingFlags = {0, 1};
    /**
     * Each of these tables has two entries, for index 0 and 1: shot counts 0 and 2, delays 3 and
     * 5, damage 16 and 8, and sizes 16 by 8 and 4 by 4.
     */
    public static int[] weaponShotCount = {0, 2};
    public static int[] weaponFireDelay = {3, 5};
    public static byte[] weaponDamage = {16, 8};
    public static int[] weaponShotWidth = {16, 4};
    public static int[] weaponShotHeight = {8, 4};
    /**
     * In 16.16 these are 16.0 and 0.0 for index 0 and 28.0 and 4.0 for index 1; weaponOffsetY
     * gives 9.0 and 8.0.
     */
    public static int[][] weaponOffsetX = {{1048576, 0}, {1835008, 262144}};
    public static int[] weaponOffsetY = {589824, 524288};
    /**
     * Index 0 holds one speed of 13.0. Index 1 holds three speeds of about 5.6, 8.0 and 5.8. Each
     * second row is the first with every sign flipped.
     */
    public static int[][][] weaponSpeedX = {
            {{851968, 0, 0}, {-851968, 0, 0}},
            {{367001, 524288, 380108}, {-367001, -524288, -380108}}
    };
    /**
     * Entry 1 is weaponSpeedX[1][0] with x negated and y zeroed.
     */
    public static int[][] weaponSpeedY = {{0, 0, 0}, {-367001, 0, 380108}};
    /**
     * Indexed alike with burstOffsetY; entry 0 is the zero vector and 1 to 8 step round in
     * 45-degree turns. Axis steps are 16.0 and diagonals 11.0 per axis, about 15.6 long, close to
     * 16.
     */
    public static int[] burstOffsetX = {0, 1048576, 720896, 0, -720896, -1048576, -720896, 0, 720896};
    public static int[] burstOffsetY = {0, 0, 720896, 1048576, 720896, 0, -720896, -1048576, -720896};
    /**
     * Each entry at row i, column j equals j divided by the square root of i squared plus j
     * squared, in 16.16, with row 0 all 1.0. For example, row 1 column 2 is 2 over root 5, about
     * 0.894, giving 58326, and every diagonal entry is about 0.71, giving 46530.
     */
    public static int[][] aimVelocity = {
            {65536, 65536, 65536, 65536, 65536, 65536, 65536},
            {0, 46530, 58326, 62258, 63569, 64224, 64880},
            {0, 29490, 46530, 54394, 58326, 60948, 62258},
            {0, 20970, 36044, 46530, 52428, 56360, 58326},
            {0, 15728, 29490, 39321, 46530, 51117, 54394},
            {0, 13107, 24247, 33423, 40631, 46530, 50462},
            {0, 10485, 20970, 29490, 36044, 41942, 46530}
    };
    /**
     * Six speeds in 16.16 from -6.0 up to -1.0 in steps of 1.0.
     */
    public static int[] bombSpeedX = {-393216, -327680, -262144, -196608, -131072, -65536};
    /**
     * Six rows of six frame numbers; row 1 alternates through 3, 1 and 2, while every other row
     * repeats a single frame.
     */
    public static byte[][] playerFrames = {
            {0, 0, 0, 0, 0, 0},
            {3, 3, 1, 2, 2, 1},
            {2, 2, 2, 2, 2, 2},
            {3, 3, 3, 3, 3, 3},
            {1, 1, 1, 1, 1, 1},
            {3, 3, 3, 3, 3, 3}
    };
    /**
     * In each outer entry the second row is the first row minus 5.0. For example, index 3 of the
     * first entry is -1.0 and becomes -4.0, while the zeros become -5.0.
     */
    public static int[][][] LAYER_OFFSETS = {
            {{0, 0, 0, -65536, 0, 0, 0, 0}, {-327680, -327680, -327680, -262144, -327680, -327680, -327680, -327680}},
            {{0, 0, 0, 0, 0, -65536, 0, 0}, {-327680, -327680, -327680, -327680, -327680, -262144, -327680, -327680}}};
    /**
     * -10.0 and 26.0 in 16.16, each 2.0 wider than flashOffsetX on its side.
     */
    public static int[] LIMITS = {-655360, 1703936};
    /**
     * Rows 0 and 3 count down, 3 to 0 and 8 to 5, while rows 1 and 2 hold one frame four times.
     */
    public static byte[][] effectFrames = {{3, 2, 1, 0}, {4, 4, 4, 4}, {3, 3, 3, 3}, {8, 7, 6, 5}};
    /**
     * Row 3 holds a single frame where every other row holds eight, so indexing it with a frame
     * counter above 0 goes out of bounds.
     */
    public static byte[][] enemyFrames = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {1, 1, 1, 1, 1, 1, 1, 1},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {3},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {5, 5, 5, 5, 5, 5, 5, 5},
            {6, 6, 6, 6, 6, 6, 6, 6},
            {7, 8, 8, 7, 7, 9, 9, 7},
            {3, 3, 3, 3, 3, 3, 3, 3},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 1, 0, 1, 0, 1, 0, 1},
            {2, 3, 2, 3, 2, 3, 2, 3},
            {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * By stage: the back image's y offset in px, and the camera's margin from the map edges in
     * 16.16, where only stage 5 gets 16.0.
     */
    public static byte[] backgroundOffsetY = {40, 0, 0, 0, 0, 72};
    public static int[] cameraMargin = {0, 0, 0, 0, 0, 1048576};

    /**
     * Draws nothing; this class supplies its static values rather than any drawing of its own.
     */
    protected void paint(Graphics gc) {
    }
}
