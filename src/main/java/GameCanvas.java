/*
 * Runs a side-scrolling shooter on a MIDP canvas. Each paint first shows three splash images, then
 * dispatches on the static state number to one screen handler, which reads input, advances a
 * counter and draws. Key events become two bit masks: keysPressed is one-shot and is cleared by
 * the handler that consumes it, while keysHeld is cleared on key release. Screens hand over
 * through nextState plus stateFlags bits 1 and 2, which advanceFrameTimer turns into a state
 * change after a short counter; loading screens load one image per paint through the shared
 * loadStep counter. In play, the player, eight shots, the pooled enemy bullets, 32 effects and the
 * stage's enemies live in static parallel arrays with 16.16 fixed-point positions, a slot counting
 * as free while its flags hold bit 0x800.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Reads weapon, burst, aim-velocity and frame tables through PlayCanvas. World pixels are drawn at
 * 3/2 scale into a 168 by 168 game area whose top-left is offsetX, offsetY, so the view covers 112
 * world pixels across.
 */
class GameCanvas extends PlayCanvas {
    /**
     * True until paint has counted logoFrame to 31; until then paint draws only the splash images
     * and no state handler runs.
     */
    private boolean showingLogos = true;
    private int logoFrame = 0;
    /**
     * The splash images are created anew on each paint of their window and are all dropped
     * together at logoFrame 31.
     */
    private Image logoImage;
    private Image cpImage;
    private Image spImage;
    private boolean pauseRequested = false;
    /**
     * Title option 0 to 4. keyPressed moves it with keys 4 and 6 or LEFT and RIGHT;
     * handleTitleSelect acts on it and drawTitleScreen uses it to index menuImages.
     */
    private byte titleSelection = 0;
    /**
     * Pause-menu row 1 to 4; it is set back to 1 whenever the pause menu is opened from play.
     */
    private byte pauseSelection = 1;
    /**
     * One-based level shown in level select, kept between 1 and unlockedLevels; confirming sets
     * stage to selectedLevel - 1.
     */
    private int selectedLevel = 1;
    /**
     * Number of stages offered in level select. advanceStage raises it and nothing here lowers it.
     */
    private int unlockedLevels = 1;
    /**
     * Help page, 1 or 2.
     */
    private int helpPage = 1;
    private GameMidlet midlet;
    /**
     * Static so the constructor can keep the display it is given and make this canvas current.
     */
    private static Display display = null;
    private Font defaultFont;
    /**
     * One-shot key bits, set in keyPressed and kept until a screen handler clears them, so a press
     * made between two paints is still seen once. A digit key and its game action set separate
     * bits, and handlers test both through masks such as 0x100020 (5 or FIRE) and 0x20004 (2 or
     * UP).
     */
    private static int keysPressed;
    /**
     * Key bits set on press and cleared in keyReleased, so handlers can tell a key that is still
     * down, as firing and walking need.
     */
    private static int keysHeld;
    private static Graphics gfx;
    /**
     * Time at which the exit option was chosen on the title screen.
     */
    public static long exitTime;
    /**
     * Bit 1 blocks screen input, bit 2 runs the transition counter in advanceFrameTimer, and bit 4
     * marks a stage whose targets are all destroyed while play finishes out.
     */
    public static int stateFlags = 0;
    /**
     * Screen number that renderState dispatches on; its comment gives the order of screens.
     */
    public static int state = 0;
    /**
     * Screen that advanceFrameTimer switches to once a transition has run its course.
     */
    public static byte nextState = 0;
    /**
     * Reused by every screen: the loading step in states 16 and 17, a scroll or animation count on
     * story and menu screens, and the remaining play time in state 8, counted down once per frame
     * and shown as timer / 10.
     */
    public static int timer = 0;
    /**
     * Reused per screen as the transition counter, as the count of loading calls behind the
     * percentage, or as the frame count after a stage ends.
     */
    public static int progress = 0;
    /**
     * Zero-based stage 0 to 5. advanceStage raises it past the last stage to 6, which
     * handleWinInput treats as the end of the game.
     */
    public static int stage = 0;
    /**
     * updateAll treats the stage as cleared once every enemy from index 0 up to this index has bit
     * 0x800 set.
     */
    public static int targetEnemyIndex;
    /**
     * While true, paint draws the pause overlay instead of calling renderState.
     */
    public static boolean paused = false;
    /**
     * Width of one digit and the font height, measured once and used to centre the loading
     * percentage and the result text.
     */
    public static int digitWidth = 0;
    public static int fontHeight = 0;
    /**
     * Player position in 16.16 fixed-point world pixels, the top-left of a 32-pixel-tall box whose
     * solid part spans x + 8 to x + 24.
     */
    public static int playerX;
    public static int playerY;
    public static int playerVelX;
    public static int playerVelY;
    /**
     * Player bits: 1 faces left, 2 walking, 4 rising from a first jump, 0x10 falling, 0x20
     * standing on a floor, 0x40 keeps horizontal velocity and locks steering, 0x80 second jump
     * used, 0x100 firing, 0x200 hit this frame so one draw is skipped, 0x400 standing idle with
     * the guard box active.
     */
    public static int playerFlags;
    /**
     * Starts at 128. updateBullets subtracts bullet damage, and updatePlayerState treats the
     * player as dead once it reaches 0.
     */
    public static int playerHealth;
    /**
     * Row of PlayCanvas.playerFrames: 0 idle, 1 walk, 3 jump, 4 fall, 5 firing while standing.
     */
    public static int playerAnim;
    /**
     * Column of playerFrames, counted down from 5 to 0 and wrapped each frame.
     */
    public static int animFrame;
    /**
     * Frames left before the next volley; reloaded from weaponFireDelay for the current weapon.
     */
    public static int fireCooldown;
    /**
     * 0 or 1, chosen on the weapon screen; indexes the weapon tables, shotImages and the result
     * texts.
     */
    public static byte weaponType;
    /**
     * While above 0 it counts down and spawns the player flash on even animation frames; stepping
     * off a floor clears it.
     */
    public static byte boostTimer;
    /**
     * Horizontal speed applied while walking; set to FIXED_FOUR when play starts.
     */
    public static int walkSpeed;
    /**
     * Number of enemy slots in the stage; loadLevelObjects reallocates every enemy array to this
     * length.
     */
    public static int enemyCount;
    /**
     * Enemy top-left in 16.16 fixed-point world pixels.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyWidth;
    public static int[] enemyHeight;
    /**
     * Base speed in 16.16; the movers set the velocity to plus or minus this value when an enemy
     * turns.
     */
    public static int[] enemySpeed;
    public static int[] enemyVelX;
    public static int[] enemyVelY;
    /**
     * Enemy bits: 1 faces left, 8 active (moves and attacks), 0x200 hit this frame so one draw is
     * skipped, 0x800 destroyed.
     */
    public static int[] enemyFlags;
    /**
     * Health; at 0 or below the slot is freed on the next enemy update.
     */
    public static int[] enemyHealth;
    /**
     * One-based row into PlayCanvas.enemyFrames, and also the spawnEffect kind used when the enemy
     * dies.
     */
    public static byte[] enemySprite;
    /**
     * Animation counter, decremented and masked to 0..127 while active; the movers re-aim whenever
     * its low bits are 0.
     */
    public static int[] enemyAnim;
    /**
     * Attack reload counter, decremented while active; the spawn routines fire when it reaches
     * chosen values.
     */
    public static int[] enemyTimer;
    /**
     * Attack routine selector, 1 to 12, read by updateEnemyBehavior; updateEnemyPhase changes it
     * during a fight.
     */
    public static byte[] enemyAttack;
    /**
     * Movement routine selector, 1 to 7, read by updateEnemyBehavior; 0 leaves the enemy to its
     * velocity alone.
     */
    public static byte[] enemyMove;
    /**
     * Top-left of the view in 16.16 world coordinates, steered toward the player by clampCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Full canvas size, measured once in the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top-left of the 168 by 168 game area, which centres it on the canvas.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Flash drawn behind the player: flashFlags bit 0x800 hides it, and flashTimer counts the
     * frames until it is hidden.
     */
    public static int flashX;
    public static int flashY;
    public static int flashFlags;
    public static int flashTimer;
    /**
     * Eight player shot slots. A slot is free while shotFlags has bit 0x800; shotLife counts the
     * frames left and shotPower is the damage.
     */
    public static int[] shotX = new int[8];
    public static int[] shotY = new int[8];
    public static int[] shotVelX = new int[8];
    public static int[] shotVelY = new int[8];
    public static int[] shotWidth = new int[8];
    public static int[] shotHeight = new int[8];
    public static byte[] shotPower = new byte[8];
    public static int[] shotFlags = new int[8];
    public static int[] shotLife = new int[8];
    /**
     * Size of the enemy bullet pool, 32 or 64 by stage; initGameplay reallocates the bullet arrays
     * to it.
     */
    public static int bulletCount;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    /**
     * Sprite size in pixels; bulletHitWidth and bulletHitHeight are half sizes of a hit box
     * centred in the sprite.
     */
    public static byte[] bulletWidth;
    public static byte[] bulletHeight;
    public static byte[] bulletHitWidth;
    public static byte[] bulletHitHeight;
    public static byte[] bulletDamage;
    /**
     * Bit 1 adds gravity and bit 0x800 marks a free slot.
     */
    public static int[] bulletFlags;
    public static int[] bulletLife;
    /**
     * One-based index into bulletImages; values 4 and above are heavy shots that push a guarding
     * player.
     */
    public static int[] bulletSprite;
    /**
     * Thirty-two effect slots. effectLife counts down and picks the frame; effectType picks the
     * frame row or a plain disc.
     */
    public static int[] effectX = new int[32];
    public static int[] effectY = new int[32];
    public static int[] effectVelX = new int[32];
    public static int[] effectVelY = new int[32];
    public static byte[] effectType = new byte[32];
    public static int[] effectFlags = new int[32];
    public static int[] effectLife = new int[32];
    /**
     * Collision map, one byte per 16-pixel tile in [row][column] order: 1 is solid, 4 is a floor
     * caught only from above, and 2 stops shots and bullets but not the player.
     */
    public static byte[][] tileMap;
    /**
     * Background map, one byte per 32-pixel tile; 0 is empty and any other value v draws
     * tileImages[v - 1].
     */
    public static byte[][] backgroundMap;
    /**
     * Sizes in tiles of the two maps, copied from the tables in loadStageData.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundWidth;
    public static int backgroundHeight;
    /**
     * Four rows of eight 32-pixel tiles, repeated vertically behind stage 1.
     */
    public static byte[][] scrollMap = new byte[4][8];
    /**
     * Player frames in [facing][frame] order; index 1 holds the left-facing images, matching
     * playerFlags bit 1.
     */
    public static Image[][] playerImages = new Image[2][6];
    public static Image[][] spareImages = new Image[2][3];
    public static Image[] shotImages = new Image[2];
    public static Image[] tileImages = new Image[7];
    /**
     * Per-stage images, allocated to the stage's sizes in updateStageLoad and dropped by
     * releaseImages.
     */
    public static Image[][] enemyImages;
    public static Image[] effectImages;
    public static Image gaugeImage;
    public static Image[] bulletImages;
    public static Image backImage;
    public static Image[] spareIcons = new Image[2];
    /**
     * Digit images for the play timer.
     */
    public static Image[] digitImages = new Image[10];
    public static Image titleImage;
    /**
     * Images for the stage-clear and game-over screens.
     */
    public static Image[] resultImages = new Image[2];
    public static byte[] saveData;
    /**
     * Step within the current loader. Each loader call loads one item and adds 1, and a loader
     * marks its last item by setting 999, so the caller sees 1000 and moves on.
     */
    public static int loadStep;
    /**
     * HUD frames drawn around the play area in state 8.
     */
    Image hudLeftImage;
    Image hudRightImage;
    int spareCounter = 0;
    /**
     * True while music should start the next time paint sees state 8.
     */
    boolean musicPending = true;
    /**
     * Per shot slot: [0] kind (1 normal, 2 power shot with double damage, 0 spent), [1] number of
     * trailing sparks, [2] spark frame.
     */
    int[][] shotStates = new int[10][3];
    /**
     * Weapon-screen row, 0 or 1.
     */
    int weaponSelection = 0;
    /**
     * Set while key code -2 is down in play; it blocks player input and swaps in the crouch
     * images.
     */
    boolean crouching = false;
    /**
     * Toggled by the pound key in play. Power shots draw a trail and sparks and deal double
     * damage.
     */
    boolean powerMode = false;
    /**
     * Step of a six-draw cycle shared by every enemy whose current frame is 0; see drawEnemies.
     */
    int enemyBlinkFrame = 0;
    Image[] trailImages = new Image[2];
    Image[] sparkImages = new Image[3];
    /**
     * 0 after the last move to the right, 1 after the last move to the left; it picks the trail
     * image and spark side for every power shot on screen.
     */
    int shotDirection = 0;
    Image[] powerPlayerImages = new Image[6];
    Image[] fireModeIcons = new Image[2];
    Image[] menuImages = new Image[6];
    Image[] enemyBlinkImages = new Image[2];
    Image[] enemyFadeImages = new Image[2];
    Image[] crouchImages = new Image[2];
    /**
     * Music switch, flipped on the sound screen and written out by saveSettings.
     */
    boolean soundOn = true;
    boolean spareFlag = false;
    /**
     * MIDI player created and prefetched from the constructor.
     */
    Player musicPlayer;
    Player sparePlayer;

    /**
     * Measures the screen, centres the game area, keeps two font metrics, prepares the music and
     * shows this canvas; the loading screens fill the image slots later.
     */
    public GameCanvas(Display screen, GameMidlet app) {
        display = screen;
        this.midlet = app;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Subtraction binds tighter than the shift, so this is (screenWidth - 168) / 2: a screen
        // 176 pixels wide gives 4.
        offsetX = screenWidth - 168 >> 1;
        offsetY = screenHeight - 168 >> 1;
        defaultFont = Font.getDefaultFont();
        digitWidth = defaultFont.stringWidth("0");
        fontHeight = defaultFont.getHeight();
        // Only the metrics are kept; paint sets its own font on each call.
        defaultFont = null;
        loadStep = 0;
        loadMusic();
        display.setCurrent(this);
    }

    /**
     * For the first 31 calls it only draws splash images. After that, each call keeps the music in
     * step with the state and then either draws the pause overlay or runs the current screen
     * through renderState.
     */
    public void paint(Graphics graphics) {
        if (showingLogos) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Calls 1 to 10 show the first image, 11 to 20 the second centred, and 21 to 31 the
            // third centred; the image is loaded again on every call within its window.
            logoFrame++;
            if (logoFrame <= 10) {
                try {
                    logoImage = Image.createImage("/monternet.png");
                } catch (IOException ex) {}
                graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (logoFrame <= 20) {
                try {
                    spImage = Image.createImage("/sp.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                graphics.drawImage(spImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (logoFrame <= 31) {
                try {
                    cpImage = Image.createImage("/cp.png");
                } catch (IOException ex) {}
                graphics.drawImage(cpImage, (getWidth() - cpImage.getWidth()) / 2,
                        (getHeight() - cpImage.getHeight()) / 2, 0);
                // On the 31st call the splash images are dropped, and the next call goes to the
                // state machine.
                if (logoFrame == 31) {
                    logoImage = null;
                    cpImage = null;
                    spImage = null;
                    showingLogos = false;
                    System.gc();
                }
            }
        } else {
            // Music plays only in state 8. musicPending lets startMusic run once per entry, and
            // any other state stops the player and re-arms the flag; errors from a missing player
            // are ignored.
            if (state == 8) {
                if (musicPending) {
                    startMusic();
                    musicPending = false;
                }
            } else if (soundOn) {
                try {
                    musicPlayer.stop();
                    musicPending = true;
                } catch (Exception ex) {}
            }
            gfx = graphics;
            // A small bold system font is set on each call, since the Graphics object can differ
            // between paints.
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            gfx.setFont(font);
            if (!paused) {
                renderState();
            } else {
                gfx.setColor(0);
                // Pause overlay: a black fill, a grey band below the game area, and the two
                // labels.
                gfx.fillRect(0, 0, 176, 208);
                gfx.setColor(128, 128, 128);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(16776960);
                gfx.drawString("暂停", screenWidth / 2, (168 + offsetY) / 2, Graphics.HCENTER | Graphics.TOP);
                gfx.setColor(255, 255, 255);
                gfx.drawString("继续", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                gfx.clipRect(offsetX, offsetY, 168, 168);
                // Presses made while paused are dropped so they do not act on resume.
                keysPressed = 0;
            }
        }
    }

    /**
     * When the canvas is hidden during play, it pauses and clears both masks so that a key whose
     * release was missed does not stay down.
     */
    protected void hideNotify() {
        if (state == 8) {
            paused = true;
            keysPressed = 0;
            keysHeld = 0;
        }
    }

    /**
     * Maps key codes to bit masks. Codes other than the digit keys go through getGameAction. Each
     * digit and its game action share a mask: 2 and UP 0x20004, 4 and LEFT 0x10010, 6 and RIGHT
     * 0x40040, 8 and DOWN 0x80100, 5 and FIRE 0x100020.
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;
        // Codes -10 and -11 are ignored before any mask is touched.
        if (keyCode == -10) {
            return;
        }
        if (keyCode == -11) {
            return;
        }
        switch (keyCode) {
            // Code -7 leaves the help and sound screens for the pause menu (26 and 27 go to 25),
            // and leaves the title sub-screens for the title (21, 22 and 24 go to 2); in play it
            // toggles pause.
            case -7:
                if (state == 26) {
                    state = 25;
                } else if (state == 27) {
                    state = 25;
                } else if (state == 21) {
                    state = 2;
                } else if (state == 22) {
                    state = 2;
                } else if (state == 24) {
                    state = 2;
                }
                if (state == 8) {
                    if (paused) {
                        paused = false;
                    } else {
                        paused = true;
                    }
                    pauseRequested = false;
                }
                break;
            // Code -6 does nothing while paused, acts as a confirm key outside play, and opens the
            // pause menu in play.
            case -6:
                if (paused) {
                    break;
                }
                if (state != 8) {
                    keysPressed |= 0x100000;
                    keysHeld |= 0x100000;
                    break;
                }
                pauseSelection = 1;
                state = 25;
                break;
            // Pound switches power shots, in play only.
            case KEY_POUND:
                if (state == 8) {
                    powerMode = !powerMode;
                }
                break;
            case KEY_NUM0:
                keysPressed |= 1;
                keysHeld |= 1;
                // On the game-over screen, key 0 also drops the stage images before
                // handleGameOverInput sees the bit and returns to the title.
                if (state == 12) {
                    backImage = null;
                    enemyImages = null;
                    effectImages = null;
                    bulletImages = null;
                }
                break;
            case KEY_NUM1:
                keysPressed |= 2;
                keysHeld |= 2;
                break;
            case KEY_NUM2:
                keysPressed |= 4;
                keysHeld |= 4;
                break;
            case KEY_NUM4:
                keysPressed |= 0x10;
                keysHeld |= 0x10;
                // The title selection moves here, on the press itself, and stays within 0 to 4.
                if (state == 2 && titleSelection > 0) {
                    titleSelection--;
                }
                break;
            case KEY_NUM5:
                keysPressed |= 0x20;
                keysHeld |= 0x20;
                break;
            case KEY_NUM6:
                keysPressed |= 0x40;
                keysHeld |= 0x40;
                if (state == 2 && titleSelection < 4) {
                    titleSelection++;
                }
                break;
            case KEY_NUM7:
                keysPressed |= 0x80;
                keysHeld |= 0x80;
                break;
            case KEY_NUM8:
                keysPressed |= 0x100;
                keysHeld |= 0x100;
                break;
            // Key 9 sets no bit on press.
            case KEY_NUM9:
                break;
            default:
                // Any other code goes through getGameAction. An exception there leaves gameAction
                // at 0, so nothing is set.
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                switch (gameAction) {
                    case UP:
                        keysPressed |= 0x20000;
                        keysHeld |= 0x20000;
                        break;
                    case LEFT:
                        keysPressed |= 0x10000;
                        keysHeld |= 0x10000;
                        if (state == 2 && titleSelection > 0) {
                            titleSelection--;
                        }
                        break;
                    case RIGHT:
                        keysPressed |= 0x40000;
                        keysHeld |= 0x40000;
                        if (state == 2 && titleSelection < 4) {
                            titleSelection++;
                        }
                        break;
                    case DOWN:
                        keysPressed |= 0x80000;
                        keysHeld |= 0x80000;
                        break;
                    case FIRE:
                        keysPressed |= 0x100000;
                        keysHeld |= 0x100000;
                        break;
                    default:
                        break;
                }
                break;
        }
        // Code -2 matches none of the cases, so it has already gone through getGameAction above;
        // in play it also starts crouching and cancels firing.
        if (state == 8 && keyCode == -2) {
            crouching = true;
            playerFlags &= ~0x100;
            keysHeld &= ~0x100000;
        }
    }

    /**
     * Only keysHeld is cleared here. keysPressed bits stay until a handler consumes them, so a tap
     * shorter than the time between paints still counts once.
     */
    public void keyReleased(int keyCode) {
        int gameAction = 0;
        switch (keyCode) {
            // Both soft keys clear the fire bit, since -6 sets it outside play.
            case -7:
                keysHeld &= ~0x100000;
                break;
            case -6:
                keysHeld &= ~0x100000;
                break;
            case KEY_NUM0:
                keysHeld &= ~1;
                break;
            case KEY_NUM1:
                keysHeld &= ~2;
                break;
            case KEY_NUM2:
                keysHeld &= ~4;
                break;
            case KEY_NUM4:
                keysHeld &= ~0x10;
                break;
            case KEY_NUM5:
                keysHeld &= ~0x20;
                break;
            case KEY_NUM6:
                keysHeld &= ~0x40;
                break;
            case KEY_NUM7:
                keysHeld &= ~0x80;
                break;
            case KEY_NUM8:
                keysHeld &= ~0x100;
                break;
            case KEY_NUM9:
                keysHeld &= ~0x200;
                break;
            default:
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                switch (gameAction) {
                    case UP:
                        keysHeld &= ~0x20000;
                        break;
                    case LEFT:
                        keysHeld &= ~0x10000;
                        break;
                    case RIGHT:
                        keysHeld &= ~0x40000;
                        break;
                    case DOWN:
                        keysHeld &= ~0x80000;
                        break;
                    case FIRE:
                        keysHeld &= ~0x100000;
                        break;
                    default:
                        break;
                }
                break;
        }
        // Releasing code -2 ends the crouch, and input resumes on the next play frame.
        if (state == 8 && keyCode == -2) {
            crouching = false;
        }
    }

    /**
     * Dispatches on state. Main path: 0, then 17 boot load, 19 and 20 intro, 1 reset, 2 title, 3,
     * 4 weapon choice, 18, 16 stage load, 5, 6 mission, 7, 8 play, then 9 cleared or 11 failed.
     * After a clear, 10 leads to 18 for the next stage, or to 13 and 14 ending and then 1 reset.
     * 21 to 24 are title sub-screens; 25 to 27 are the pause menu and its sub-screens.
     */
    public void renderState() {
        switch (state) {
            case 0:
                showSplash();
                break;
            case 1:
                resetGame();
                break;
            case 2:
                updateTitle();
                break;
            case 3:
                // State 3 clears the canvas and runs the one-time setup that leads to the weapon
                // screen.
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, getWidth(), getHeight());
                prepareStageIntro();
                break;
            case 4:
                updateWeaponSelect();
                // The label is drawn after the weapon screen, below the game area, and the clip
                // then narrows to the game area.
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                gfx.clipRect(offsetX, offsetY, 168, 168);
                break;
            case 5:
                startGameStage();
                break;
            case 6:
                updateMission();
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                gfx.clipRect(offsetX, offsetY, 168, 168);
                break;
            case 7:
                initGameplay();
                break;
            case 8: {
                // Play frame: clear the canvas, clip to the game area while the world is updated
                // and drawn, then widen the clip again for the HUD.
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, getWidth(), getHeight());
                gfx.clipRect(offsetX, offsetY, 168, 168);
                updateGameplay();
                gfx.setClip(0, 0, getWidth(), getHeight());
                gfx.drawImage(hudLeftImage, 2, 1, 0);
                gfx.drawImage(hudRightImage, 106, getHeight() - 16, 0);
                gfx.setColor(255, 255, 255);
                gfx.drawString(":", 128, getHeight() - 17, 0);
                // The timer counts frames, so timer / 10 is shown as three digits: 2800 frames
                // left shows 280 as 2, 8, 0 from left to right.
                int seconds = timer / 10;
                int ones = seconds % 10;
                gfx.drawImage(digitImages[ones], 156 + offsetX, getHeight() - 13, 0);
                int rest = seconds / 10;
                int tens = rest % 10;
                gfx.drawImage(digitImages[tens], 144 + offsetX, getHeight() - 13, 0);
                int hundreds = rest / 10 % 10;
                gfx.drawImage(digitImages[hundreds], 132 + offsetX, getHeight() - 13, 0);
                if (playerHealth > 0) {
                    // The bar is 3/4 of health wide and shifts from green to red as health falls:
                    // at 128 the colour is (0, 255, 0) and the bar is 96 pixels wide; at 64 it is
                    // (128, 127, 0) and 48 pixels wide.
                    gfx.setColor(255 - ((playerHealth << 1) - 1), (playerHealth << 1) - 1, 0);
                    gfx.fillRect(31, 4, playerHealth * 3 / 4, 6);
                }
                gfx.drawImage(gaugeImage, 25, 1, 0);
                if (powerMode) {
                    gfx.drawImage(fireModeIcons[1], 25, getHeight() - 16, 0);
                } else {
                    gfx.drawImage(fireModeIcons[0], 25, getHeight() - 16, 0);
                }
                gfx.setColor(255, 255, 255);
                gfx.drawString("菜单", 4, 158, 0);
                gfx.drawString("暂停", 140, 158, 0);
                break;
            }
            case 9:
                // advanceStage runs once and moves on to state 10 before the next paint.
                advanceStage();
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 10:
                updateWinScreen();
                break;
            case 11:
                // startGameOver runs once, then state 12 takes over.
                startGameOver();
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 12:
                updateGameOver();
                break;
            case 13:
                startEnding();
                break;
            case 14:
                updateEndingStory();
                break;
            case 16:
                updateStageLoad();
                break;
            case 17:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                // The band below the game area is cleared before the boot loader draws.
                updateLoading();
                break;
            case 18:
                enterStageBriefing();
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                break;
            case 19:
                beginIntro();
                break;
            case 20:
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                gfx.clipRect(offsetX, offsetY, 168, 168);
                updateIntroScroll();
                break;
            case 21:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                gfx.drawString("返回", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                updateLevelSelect();
                break;
            case 22:
            // Help is reached from the title (22) and from the pause menu (26); only keyPressed
            // code -7 treats them differently, by where it returns to.
            case 26:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("返回", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                try {
                    drawHelpScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 23:
                // Exit: the sound setting is stored before the MIDlet is destroyed.
                saveSettings();
                midlet.notifyDestroyed();
                break;
            case 24:
            // Sound settings, reached from the title (24) or from the pause menu (27).
            case 27:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("返回", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                drawSoundMenu();
                break;
            case 25:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 168 + offsetY, screenWidth, (screenHeight - 168) / 2);
                gfx.setColor(255, 255, 255);
                gfx.drawString("确定", offsetX, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                // Input runs before drawing so the highlight follows this paint's key.
                handleMainMenuInput();
                drawMainMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Pause menu. Confirm acts on pauseSelection: 1 resume, 2 help, 3 sound, 4 title through the
     * reset. Up and down move within 1 to 4. Ignored while stateFlags bit 1 is set.
     */
    public void handleMainMenuInput() {
        if ((stateFlags & 1) == 0) {
            // On confirm, row 1 returns to play with both masks cleared so the confirm key does
            // not also fire, row 2 opens help on page 1, row 3 opens sound, and row 4 goes to
            // state 1, whose resetGame lands on the title.
            if ((keysPressed & 0x100020) != 0) {
                if (pauseSelection == 1) {
                    state = 8;
                    keysPressed = 0;
                    keysHeld = 0;
                } else if (pauseSelection == 2) {
                    state = 26;
                    helpPage = 1;
                } else if (pauseSelection == 3) {
                    state = 27;
                } else if (pauseSelection == 4) {
                    state = 1;
                }
            } else if ((keysPressed & 0x20004) != 0) {
                // Only one of confirm, up and down acts per paint, in that order of priority.
                if (pauseSelection > 1) {
                    pauseSelection--;
                }
            } else if ((keysPressed & 0x80100) != 0 && pauseSelection < 4) {
                pauseSelection++;
            }
            // Any other press is discarded as well.
            keysPressed = 0;
        }
    }

    /**
     * Draws all four labels in white, then draws the selected one again in yellow at the same
     * place; the rows sit at offsetY + 25, 52, 79 and 106.
     */
    public void drawMainMenu() {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        drawColoredText("继续游戏", 63, offsetY + 34 - 9, 255, 255, 255);
        drawColoredText("查看帮助", 63, offsetY + 51 + 1, 255, 255, 255);
        drawColoredText("音效设置", 63, offsetY + 68 + 11, 255, 255, 255);
        drawColoredText("回主菜单", 63, offsetY + 85 + 21, 255, 255, 255);
        if (pauseSelection == 1) {
            drawColoredText("继续游戏", 63, offsetY + 34 - 9, 255, 255, 0);
        } else if (pauseSelection == 2) {
            drawColoredText("查看帮助", 63, offsetY + 51 + 1, 255, 255, 0);
        } else if (pauseSelection == 3) {
            drawColoredText("音效设置", 63, offsetY + 68 + 11, 255, 255, 0);
        } else if (pauseSelection == 4) {
            drawColoredText("回主菜单", 63, offsetY + 85 + 21, 255, 255, 0);
        }
    }

    /**
     * Up and down both flip soundOn, so with two options either key moves the highlight; both in
     * one paint flip it twice and leave it unchanged. The new value first matters when play starts
     * again, since startMusic checks it.
     */
    public void drawSoundMenu() {
        if ((keysPressed & 0x20004) != 0) {
            if (soundOn) {
                soundOn = false;
            } else {
                soundOn = true;
            }
        }
        if ((keysPressed & 0x80100) != 0) {
            if (soundOn) {
                soundOn = false;
            } else {
                soundOn = true;
            }
        }
        keysPressed = 0;
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        drawColoredText("音效设置", 64, 34, 255, 255, 255);
        if (soundOn) {
            drawColoredText("开", 80, 68, 255, 255, 0);
            drawColoredText("关", 80, 85, 255, 255, 255);
        } else {
            drawColoredText("开", 80, 68, 255, 255, 255);
            drawColoredText("关", 80, 85, 255, 255, 0);
        }
        drawColoredText("返回", offsetX + 140, offsetY + 170, 255, 255, 255);
    }

    /**
     * Drops the per-stage image arrays so the next stage load, which reallocates them, starts
     * empty; player, tile, HUD and digit images stay loaded.
     */
    public void releaseImages() {
        if (backImage != null) {
            backImage = null;
        }
        if (enemyImages != null) {
            enemyImages = null;
        }
        if (bulletImages != null) {
            bulletImages = null;
        }
        if (effectImages != null) {
            effectImages = null;
        }
    }

    /**
     * Also leaves the colour set, so later drawing without its own setColor uses it.
     */
    public void drawColoredText(String text, int x, int y, int red, int green, int blue) {
        gfx.setColor(red, green, blue);
        gfx.drawString(text, x, y, 0);
    }

    /**
     * Up and down move within 1 to unlockedLevels. Confirm goes straight to state 3 with the
     * chosen stage and no fade, releasing the stage images first.
     */
    private void updateLevelSelect() {
        if ((keysPressed & 0x20004) != 0 && selectedLevel > 1) {
            selectedLevel--;
        }
        if ((keysPressed & 0x80100) != 0 && selectedLevel < unlockedLevels) {
            selectedLevel++;
        }
        if ((keysPressed & 0x100020) != 0) {
            state = 3;
            keysPressed = 0;
            stage = selectedLevel - 1;
            releaseImages();
        } else {
            drawLevelSelect();
        }
        // Cleared on every paint so presses do not build up.
        keysPressed = 0;
    }

    /**
     * Lists only unlocked stages; the selected one is drawn in yellow over a highlight band.
     */
    private void drawLevelSelect() {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        drawColoredText("", 36, 2, 255, 255, 255);
        int row = 0;
        drawColoredText("难度选择", 60, 21, 255, 255, 255);
        if (selectedLevel == 1 && unlockedLevels >= 1) {
            // drawLevelHighlight scales its argument by 3/2, so 29 puts the band top at 41, just
            // above the text at 45.
            drawLevelHighlight(14 + 15);
            drawColoredText("第一关", 65, 45, 255, 255, 0);
        } else if (unlockedLevels >= 1) {
            drawColoredText("第一关", 65, 45, 255, 255, 255);
        }
        if (selectedLevel == 2 && unlockedLevels >= 2) {
            drawLevelHighlight(14 + 32);
            drawColoredText("第二关", 65, 70, 255, 255, 0);
        } else if (unlockedLevels >= 2) {
            drawColoredText("第二关", 65, 70, 255, 255, 255);
        }
        if (selectedLevel == 3 && unlockedLevels >= 3) {
            drawLevelHighlight(14 + 49);
            drawColoredText("第三关", 65, 95, 255, 255, 0);
        } else if (unlockedLevels >= 3) {
            drawColoredText("第三关", 65, 95, 255, 255, 255);
        }
        if (selectedLevel == 4 && unlockedLevels >= 4) {
            drawLevelHighlight(14 + 66);
            drawColoredText("第四关", 65, 120, 255, 255, 0);
        } else if (unlockedLevels >= 4) {
            drawColoredText("第四关", 65, 120, 255, 255, 255);
        }
        if (selectedLevel == 5 && unlockedLevels >= 5) {
            drawLevelHighlight(14 + 82);
            drawColoredText("第五关", 65, 145, 255, 255, 0);
        } else if (unlockedLevels >= 5) {
            drawColoredText("第五关", 65, 145, 255, 255, 255);
        }
        if (selectedLevel == 6 && unlockedLevels >= 6) {
            drawLevelHighlight(14 + 98);
            drawColoredText("第六关", 65, 170, 255, 255, 0);
        } else if (unlockedLevels >= 6) {
            drawColoredText("第六关", 65, 170, 255, 255, 255);
        }
    }

    /**
     * Four nested bands, each 2 pixels inside the last at top and bottom (heights 21, 17, 13 and
     * 9), make a stepped gradient across the game area's width starting near row y * 3 / 2.
     */
    public void drawLevelHighlight(int y) {
        gfx.setColor(3113650);
        gfx.fillRect(offsetX, y * 3 / 2 - 2, 168, 21);
        gfx.setColor(2187714);
        gfx.fillRect(offsetX, y * 3 / 2, 168, 17);
        gfx.setColor(2315162);
        gfx.fillRect(offsetX, y * 3 / 2 + 2, 168, 13);
        gfx.setColor(9090);
        gfx.fillRect(offsetX, y * 3 / 2 + 4, 168, 9);
    }

    /**
     * Up and down turn between the two pages, held within 1 to 2; presses are consumed on every
     * paint.
     */
    private void drawHelpScreen() {
        if ((keysPressed & 0x20004) != 0 && helpPage > 1) {
            helpPage--;
        }
        if ((keysPressed & 0x80100) != 0 && helpPage < 2) {
            helpPage++;
        }
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        if (helpPage == 1) {
            drawColoredText("帮助", offsetX + 70, offsetY, 255, 255, 255);
            drawColoredText("这是一款过关型游戏；共有六", offsetX + 3, offsetY + 17, 255, 255, 255);
            drawColoredText("关，每一关有一个特定任务。", offsetX + 3, offsetY + 34, 255, 255, 255);
            drawColoredText("按键说明：", offsetX + 3, offsetY + 51, 255, 255, 255);
            drawColoredText("4键同左键，6键同右键，", offsetX + 3, offsetY + 68, 255, 255, 255);
            drawColoredText("2键同上键，0键下跳，", offsetX + 3, offsetY + 85, 255, 255, 255);
            drawColoredText("5键同中间键，起确定作用和", offsetX + 3, offsetY + 102, 255, 255, 255);
            drawColoredText("游戏中发射子弹。", offsetX + 3, offsetY + 119, 255, 255, 255);
            drawColoredText("连续按两次向上键，将向上跳", offsetX + 3, offsetY + 136, 255, 255, 255);
            drawColoredText("两次。按下键下蹲", offsetX + 3, offsetY + 153, 255, 255, 255);
            drawColoredText("↓", offsetX + 80, offsetY + 170, 255, 255, 255);
        } else if (helpPage == 2) {
            drawColoredText("", offsetX + 3, offsetY, 255, 255, 255);
            drawColoredText("#键火力切换", offsetX + 3, offsetY + 17, 255, 255, 255);
            drawColoredText("发行：示例发行商", offsetX + 3, offsetY + 34, 255, 255, 255);
            drawColoredText("客服电话:", offsetX + 3, offsetY + 51, 255, 255, 255);
            drawColoredText("86-000-00000000", offsetX + 3, offsetY + 68, 255, 255, 255);
            drawColoredText("客服Email:service@", offsetX + 3, offsetY + 85, 255, 255, 255);
            drawColoredText("publisher.example", offsetX + 3, offsetY + 102, 255, 255, 255);
            drawColoredText("www.publisher.example", offsetX + 3, offsetY + 119, 255, 255, 255);
            drawColoredText("内容提供：示例工作室", offsetX + 3, offsetY + 136, 255, 255, 255);
            drawColoredText("www.studio.example", offsetX + 3, offsetY + 153, 255, 255, 255);
            drawColoredText("↑", offsetX + 80, offsetY + 170, 255, 255, 255);
        }
        drawColoredText("返回", offsetX + 140, offsetY + 170, 255, 255, 255);
        keysPressed = 0;
    }

    /**
     * State 0 only clears the screen and hands over to the boot loader, state 17.
     */
    public void showSplash() {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        state = 17;
    }

    /**
     * Boot loader. timer picks the loader (0 player and menu images, 1 map tiles, 2 digits and
     * result images); each call loads one item, and a loader's final 999 moves timer on, with the
     * intro (19) starting after the last one. progress counts calls: 16 + 7 + 15 = 38, the total
     * given to drawLoadingBar, so the bar ends at 100%.
     */
    public void updateLoading() {
        // A timer left at 28 or more restarts the boot load from its first step.
        if (timer - 28 >= 0) {
            timer = 0;
            progress = 0;
        }
        switch (timer) {
            case 0:
                loadMenuImages();
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 1:
                loadMapImages();
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 2:
                loadMiscImages();
                progress++;
                if (loadStep >= 999) {
                    state = 19;
                    loadStep = 0;
                    timer = 0;
                }
                break;
            default:
                break;
        }
        fillGameArea(0, 0, 0);
        gfx.clipRect(offsetX, offsetY, 168, 168);
        drawLoadingBar(progress, 38);
    }

    /**
     * Sets up the intro scroll: counters and keys cleared, input enabled, then state 20.
     */
    public void beginIntro() {
        timer = 0;
        progress = 0;
        keysPressed = 0;
        fillGameArea(0, 0, 0);
        stateFlags &= ~1;
        stateFlags &= ~2;
        state = 20;
    }

    /**
     * Confirm, or 224 frames, starts a transition to state 1. The text rises 2 game-area units per
     * frame, 3 screen pixels; at 224 frames the last line, placed at 432, sits at 432 - 448 = -16,
     * just above the top. The scroll keeps moving during the 9 transition frames.
     */
    public void updateIntroScroll() {
        if ((stateFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
            nextState = 1;
            keysPressed = 0;
            stateFlags |= 1;
            stateFlags |= 2;
        }
        // Once reached, this runs again on every later frame, and setting the same flags again
        // changes nothing.
        if (timer - 224 >= 0) {
            nextState = 1;
            keysPressed = 0;
            stateFlags |= 1;
            stateFlags |= 2;
        }
        timer++;
        progress = advanceFrameTimer(progress);
        gfx.clipRect(offsetX, offsetY, 168, 168);
        fillGameArea(0, 0, 0);
        int scroll = timer << 1;
        gfx.setColor(128, 255, 255);
        drawTextScaled("-1907年7月3日-", 0, 112 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("黑山", 12, 128 - scroll);
        drawTextScaled("基地", 24, 144 - scroll);
        gfx.setColor(255, 0, 255);
        drawTextScaled("要塞", 12, 160 - scroll);
        gfx.setColor(255, 64, 64);
        drawTextScaled("-无法控制-", 12, 176 - scroll);
        gfx.setColor(128, 255, 255);
        drawTextScaled("-1907年7月4日-", 0, 208 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("司令部", 12, 224 - scroll);
        drawTextScaled("派遣侦察员", 12, 240 - scroll);
        gfx.setColor(128, 255, 255);
        drawTextScaled("-2307年7月5日-", 0, 272 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("与侦察员", 12, 288 - scroll);
        gfx.setColor(255, 64, 64);
        drawTextScaled("联络中断", 12, 304 - scroll);
        gfx.setColor(128, 255, 255);
        drawTextScaled("-2307年7月7日-", 0, 336 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("司令部", 12, 352 - scroll);
        drawTextScaled("派遣金鹰", 12, 368 - scroll);
        gfx.setColor(128, 255, 255);
        drawTextScaled("-1907年7月8日-", 0, 400 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("金鹰前往", 12, 416 - scroll);
        drawTextScaled("开始调查", 12, 432 - scroll);
        drawTransition(progress);
    }

    /**
     * Returns to the title. It clears play and transition state, drops the stage images and
     * reloads the title image, but keeps unlockedLevels, soundOn and the weapon choice.
     */
    public void resetGame() {
        stateFlags = 0;
        state = 0;
        nextState = 0;
        timer = 0;
        progress = 0;
        stage = 0;
        releaseImages();
        keysPressed = 0;
        fillGameArea(0, 0, 0);
        stateFlags &= ~1;
        stateFlags &= ~2;
        try {
            titleImage = Image.createImage("/T.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        state = 2;
    }

    /**
     * Input comes first, so a transition started here already counts on this paint.
     */
    public void updateTitle() {
        handleTitleSelect();
        updateTitleAnim();
        drawTitleScreen();
    }

    /**
     * Confirm acts on titleSelection: 0 starts a game through a fade to state 3; 1 to 3 open level
     * select, sound and help at once; 4 exits through state 23 after dropping the image arrays.
     */
    public void handleTitleSelect() {
        if ((stateFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
            if (titleSelection == 0) {
                nextState = 3;
                releaseImages();
                keysPressed = 0;
                stateFlags |= 1;
                stateFlags |= 2;
            } else if (titleSelection == 1) {
                state = 21;
                keysPressed = 0;
            } else if (titleSelection == 2) {
                state = 24;
                keysPressed = 0;
            } else if (titleSelection == 3) {
                helpPage = 1;
                state = 22;
                keysPressed = 0;
            } else if (titleSelection == 4) {
                state = 23;
                keysPressed = 0;
                enemyImages = null;
                effectImages = null;
                bulletImages = null;
                playerImages = null;
                spareImages = null;
                shotImages = null;
                tileImages = null;
                // cpImage was released after the splash, so it is created again here while still
                // null.
                if (cpImage == null) {
                    try {
                        cpImage = Image.createImage("/cp.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                exitTime = System.currentTimeMillis();
            }
            return;
        }
    }

    /**
     * The timer wraps from 1024 back to 32.
     */
    public void updateTitleAnim() {
        timer++;
        if (timer - 1024 >= 0) {
            timer = 32;
        }
        progress = advanceFrameTimer(progress);
    }

    /**
     * Draws the title, the image for the selected option, and two 5 by 7 slices of menuImages[5]
     * through clip rectangles; the second draws the image at x 153 but clips from 158, so it shows
     * columns 5 to 9 of the image.
     */
    public void drawTitleScreen() {
        fillGameArea(0, 0, 0);
        // resetGame may have failed to load it, so it is retried here.
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/T.png");
            } catch (Exception ex) {}
        }
        gfx.drawImage(titleImage, 0, 0, 0);
        gfx.drawImage(menuImages[titleSelection], 105, 100, 0);
        gfx.setClip(99, 107, 5, 7);
        gfx.drawImage(menuImages[5], 99, 107, 0);
        gfx.setClip(0, 0, getWidth(), getHeight());
        gfx.setClip(158, 107, 5, 7);
        gfx.drawImage(menuImages[5], 153, 107, 0);
        gfx.setClip(0, 0, getWidth(), getHeight());
        drawTransition(progress);
    }

    /**
     * One-time setup for the weapon screen: it re-enables input, resets the counters and drops the
     * title image.
     */
    public void prepareStageIntro() {
        gfx.clipRect(offsetX, offsetY, 168, 168);
        stateFlags &= ~1;
        stateFlags &= ~2;
        timer = 0;
        progress = 0;
        fillGameArea(0, 0, 0);
        keysPressed = 0;
        titleImage = null;
        state = 4;
    }

    public void updateWeaponSelect() {
        handleWeaponInput();
        advanceWeaponAnim();
        drawWeaponSelect();
    }

    /**
     * Up picks row 0 and down picks row 1, and each clears every pending press, so a confirm that
     * arrives with a direction in the same paint is lost. Confirm stores the row in weaponType and
     * fades to state 18.
     */
    public void handleWeaponInput() {
        if ((stateFlags & 1) == 0) {
            if ((keysPressed & 0x20004) != 0) {
                weaponSelection = 0;
                keysPressed = 0;
            }
            if ((keysPressed & 0x80100) != 0) {
                weaponSelection = 1;
                keysPressed = 0;
            }
            if ((keysPressed & 0x100020) != 0) {
                if (weaponSelection == 0) {
                    weaponType = 0;
                    nextState = 18;
                    keysPressed = 0;
                    stateFlags |= 1;
                    stateFlags |= 2;
                    return;
                }
                if (weaponSelection == 1) {
                    weaponType = 1;
                    nextState = 18;
                    keysPressed = 0;
                    stateFlags |= 1;
                    stateFlags |= 2;
                    return;
                }
            }
        }
    }

    /**
     * The mask wraps timer at 32; the counter that matters is progress, for the transition.
     */
    public void advanceWeaponAnim() {
        timer = timer + 1 & 0x1f;
        progress = advanceFrameTimer(progress);
    }

    /**
     * Shows a preview beside the player image: one shot for type 0, three stacked shots for type
     * 1.
     */
    public void drawWeaponSelect() {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        gfx.setColor(255, 255, 255);
        String[] labels = {"1)强火力", "2)三向射击"};
        drawTextScaled("子弹类型选择", 0, 0);
        for (int i = 0; i < 2; i++) {
            if (weaponSelection == i) {
                gfx.setColor(0, 255, 0);
            } else {
                gfx.setColor(255, 255, 255);
            }
            drawTextScaled(labels[i], 0, 31 + i * 39);
        }
        gfx.drawImage(playerImages[0][0], 80, (getHeight() - playerImages[0][0].getHeight()) / 2, 0);
        if (weaponSelection == 0) {
            gfx.drawImage(shotImages[0], 130, (getHeight() - playerImages[0][0].getHeight()) / 2 + 10, 0);
        } else {
            gfx.drawImage(shotImages[1], 140, (getHeight() - playerImages[0][0].getHeight()) / 2 + 10, 0);
            gfx.drawImage(shotImages[1], 130, (getHeight() - playerImages[0][0].getHeight()) / 2 - 10, 0);
            gfx.drawImage(shotImages[1], 130, (getHeight() - playerImages[0][0].getHeight()) / 2 + 30, 0);
        }
        drawTransition(progress);
    }

    /**
     * Starts loading the stage in state 16. Only bit 2 is cleared; bit 1 stays set from the fade,
     * blocking input until startGameStage clears it.
     */
    public void enterStageBriefing() {
        stateFlags &= ~2;
        timer = 0;
        progress = 0;
        fillGameArea(0, 0, 0);
        state = 16;
    }

    /**
     * Runs one loading step per paint, with timer as the step: 0 allocates the image arrays and
     * reads the maps, 1 enemy images, 2 explosions, 3 the second explosion set, 4 bullets, 5 extra
     * bullet images, 6 the backdrop, then state 5. A step that loads several images repeats until
     * its loader reaches 999.
     */
    public void updateStageLoad() {
        // Number of paints each stage's load takes, so progress ends at 100%: stage 0 needs 1 + 15
        // + 5 + 1 + 4 + 1 + 1 = 28 and stage 3 needs 1 + 1 + 5 + 1 + 4 + 1 + 1 = 14.
        int[] totals = {28, 28, 28, 14, 24, 27};
        switch (timer) {
            case 0:
                enemyImages = null;
                bulletImages = null;
                effectImages = null;
                // Array sizes follow the images each stage's loaders fill; stages 0, 1 and 2 share
                // the default set.
                switch (stage) {
                    case 3:
                        enemyImages = new Image[1][1];
                        bulletImages = new Image[5];
                        effectImages = new Image[5];
                        break;
                    case 4:
                        enemyImages = new Image[2][4];
                        bulletImages = new Image[5];
                        effectImages = new Image[9];
                        break;
                    case 5:
                        enemyImages = new Image[1][1];
                        bulletImages = new Image[16];
                        effectImages = new Image[9];
                        break;
                    default:
                        enemyImages = new Image[2][10];
                        bulletImages = new Image[5];
                        effectImages = new Image[5];
                        break;
                }
                loadStageData(stage);
                timer++;
                progress++;
                break;
            case 1:
                switch (stage) {
                    case 3:
                        loadBossImage(1);
                        // loadBossImage loads its one image in a single call and leaves loadStep
                        // alone, so the step is closed by setting 999 here.
                        loadStep = 999;
                        break;
                    case 4:
                        loadEnemyImages();
                        break;
                    case 5:
                        loadBossImage(0);
                        loadStep = 999;
                        break;
                    default:
                        loadDefaultEnemyImages();
                        break;
                }
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 2:
                loadExplosionImages();
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 3:
                switch (stage) {
                    case 4:
                    case 5:
                        loadExplosion2Images();
                        break;
                    default:
                        loadStep = 999;
                        break;
                }
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 4:
                loadBulletImages();
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 5:
                switch (stage) {
                    case 3:
                        // Stage 3 reuses an explosion frame as bullet sprite 4.
                        bulletImages[3] = effectImages[2];
                        loadStep = 999;
                        break;
                    case 5:
                        loadBossLaserImages();
                        break;
                    default:
                        loadStep = 999;
                        break;
                }
                progress++;
                if (loadStep >= 999) {
                    timer++;
                    loadStep = 0;
                }
                break;
            case 6:
                // Stage 1 has no backdrop image; drawGame draws its scrolling tiles instead.
                switch (stage) {
                    case 0:
                        loadBackImage(1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        loadBackImage(0);
                        break;
                    case 5:
                        loadBackImage(2);
                        break;
                    default:
                        break;
                }
                progress++;
                state = 5;
                loadStep = 0;
                timer = 0;
                break;
            default:
                break;
        }
        fillGameArea(0, 0, 0);
        gfx.clipRect(offsetX, offsetY, 168, 168);
        // totals is indexed by stage, so stage must be 0 to 5 here.
        drawLoadingBar(progress, totals[stage]);
    }

    /**
     * Re-enables input and resets the counters for the mission screen, state 6; game over also
     * returns here to retry a stage.
     */
    public void startGameStage() {
        stateFlags &= ~1;
        stateFlags &= ~2;
        timer = 0;
        progress = 0;
        fillGameArea(0, 0, 0);
        keysPressed = 0;
        state = 6;
    }

    public void updateMission() {
        handleMissionInput();
        advanceMissionTimer();
        drawMission();
    }

    /**
     * Confirm fades to state 7, which sets up play.
     */
    public void handleMissionInput() {
        if ((stateFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
            nextState = 7;
            keysPressed = 0;
            stateFlags |= 1;
            stateFlags |= 2;
            return;
        }
    }

    /**
     * Same count as the weapon screen, wrapping at 32, with progress driving the transition.
     */
    public void advanceMissionTimer() {
        timer = timer + 1 & 0x1f;
        progress = advanceFrameTimer(progress);
    }

    /**
     * Shows the stage number, two lines of the stage goal from goals[0] and goals[1], and an enemy
     * image for stages 0, 2 and 3. Those indexes match images loaded for that stage in
     * updateStageLoad: the default set for stages 0 and 2, the boss image for stage 3.
     */
    public void drawMission() {
        String[][] goals = {{"击毁阻碍墙", "基地内的", "四个角落", "保卫", "空气锁内部", "军官"},
                {"侵入到内部", "歼灭敌人", "解除锁", "停止入侵", "扫荡敌人", "打倒！"}};
        fillGameArea(0, 0, 0);
        gfx.setColor(255, 255, 255);
        drawTextScaled("第" + (stage + 1) + "关", 0, 0);
        drawTextScaled("目标", 0, 16);
        drawTextScaled("5)开始", 16, 96);
        gfx.drawString(goals[0][stage], 84 + offsetX, 96 + offsetY, Graphics.TOP | Graphics.HCENTER);
        gfx.drawString(goals[1][stage], 84 + offsetX, 120 + offsetY, Graphics.TOP | Graphics.HCENTER);
        switch (stage) {
            case 0:
                gfx.drawImage(enemyImages[0][1], 72 + offsetX, 24 + offsetY, 0);
                break;
            case 1:
                drawTextScaled("歼灭敌人", 16, 32);
                break;
            case 2:
                gfx.drawImage(enemyImages[0][3], 72 + offsetX, 24 + offsetY, 0);
                drawTextScaled("×4", 80, 32);
                break;
            case 3:
                gfx.drawImage(enemyImages[0][0], 72 + offsetX, 24 + offsetY, 0);
                break;
            case 4:
                drawTextScaled("未知的", 16, 32);
                break;
            case 5:
                drawTextScaled("未知的", 16, 32);
                break;
            default:
                break;
        }
        drawTransition(progress);
    }

    /**
     * Sets up a stage for play and enters state 8. Per stage it takes the start position in world
     * pixels, the time limit in frames and the bullet pool size; stage 0 starts at (48, 832),
     * stored as 48 << 16 and 832 << 16.
     */
    public void initGameplay() {
        int[] startX = {48, 96, 32, 32, 944, 48};
        int[] startY = {832, 960, 320, 192, 448, 320};
        int[] timeLimits = {2800, 1300, 4200, 1500, 2300, 1800};
        byte[] bulletCounts = {32, 32, 32, 32, 32, 64};
        stateFlags &= ~1;
        stateFlags &= ~2;
        timer = timeLimits[stage];
        progress = 0;
        playerX = startX[stage] << 16;
        playerY = startY[stage] << 16;
        playerVelX = 0;
        playerVelY = 0;
        // Stage 4 starts facing left.
        if (stage - 4 == 0) {
            playerFlags = 1;
        } else {
            playerFlags = 0;
        }
        playerHealth = 128;
        playerAnim = 0;
        animFrame = 0;
        fireCooldown = 0;
        boostTimer = 0;
        walkSpeed = FIXED_FOUR;
        // 2048 is bit 0x800, so the flash and every shot, bullet and effect slot start free.
        flashFlags = 2048;
        for (int i = 7; i >= 0; i--) {
            shotFlags[i] = 2048;
        }
        bulletCount = bulletCounts[stage];
        bulletX = null;
        bulletY = null;
        bulletVelX = null;
        bulletVelY = null;
        bulletWidth = null;
        bulletHeight = null;
        bulletHitWidth = null;
        bulletHitHeight = null;
        bulletDamage = null;
        bulletFlags = null;
        bulletLife = null;
        bulletSprite = null;
        bulletX = new int[bulletCount];
        bulletY = new int[bulletCount];
        bulletVelX = new int[bulletCount];
        bulletVelY = new int[bulletCount];
        bulletWidth = new byte[bulletCount];
        bulletHeight = new byte[bulletCount];
        bulletHitWidth = new byte[bulletCount];
        bulletHitHeight = new byte[bulletCount];
        bulletDamage = new byte[bulletCount];
        bulletFlags = new int[bulletCount];
        bulletLife = new int[bulletCount];
        bulletSprite = new int[bulletCount];
        for (int i = bulletCount - 1; i >= 0; i--) {
            bulletFlags[i] = 2048;
        }
        for (int i = 31; i >= 0; i--) {
            effectFlags[i] = 2048;
        }
        // The camera starts on its target for facing right, so clampCamera does not have to catch
        // up on the first frame.
        cameraX = playerX + CAMERA_OFFSET_X_RIGHT;
        cameraY = playerY + CAMERA_OFFSET_Y;
        // Enemies are placed last, and updateAll reads enemyFlags from the first play frame on.
        loadLevelObjects(stage);
        keysPressed = 0;
        fillGameArea(0, 0, 0);
        state = 8;
    }

    /**
     * Reads the stage's collision map and background map as row-major resource bytes, copies them
     * into [row][column] arrays, and records the map sizes and the target index. Level 0 reads 62
     * * 56 = 3472 bytes; a failed read is printed and leaves the unread bytes at 0, which is open
     * space.
     */
    public void loadStageData(int level) {
        int[] widths = {62, 16, 64, 24, 64, 14};
        int[] heights = {56, 64, 64, 16, 32, 24};
        // Background maps use 32-pixel tiles, so each side is half the collision map's: 62 by 56
        // becomes 31 by 28.
        int[] backWidths = {31, 8, 32, 12, 32, 7};
        int[] backHeights = {28, 32, 32, 8, 16, 12};
        // updateAll clears the stage once enemies 0 up to this index are destroyed; with 0, only
        // enemy 0 counts.
        int[] targets = {0, 21, 3, 0, 27, 0};
        String[] mapFiles = {"/MD00.dat", "/MD01.dat", "/MD02.dat", "/MD03.dat", "/MD04.dat", "/MD05.dat"};
        String[] backFiles = {"/MDG00.dat", "/MDG01.dat", "/MDG02.dat", "/MDG03.dat", "/MDG04.dat", "/MDG05.dat"};
        tileMap = null;
        backgroundMap = null;
        int size = widths[level] * heights[level];
        tileMap = new byte[heights[level]][widths[level]];
        backgroundMap = new byte[backHeights[level]][backWidths[level]];
        byte[] mapBytes = new byte[size];
        try {
            InputStream in = getClass().getResourceAsStream(mapFiles[level]);
            new DataInputStream(in).readFully(mapBytes);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Byte row * width + col goes to tileMap[row][col]; with width 62, byte 130 is row 2,
        // column 6.
        for (int row = 0; row < heights[level]; row++) {
            for (int col = 0; col < widths[level]; col++) {
                tileMap[row][col] = mapBytes[row * widths[level] + col];
            }
        }
        byte[] backBytes = new byte[backWidths[level] * backHeights[level]];
        try {
            InputStream in = getClass().getResourceAsStream(backFiles[level]);
            new DataInputStream(in).readFully(backBytes);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int row = 0; row < backHeights[level]; row++) {
            for (int col = 0; col < backWidths[level]; col++) {
                backgroundMap[row][col] = backBytes[row * backWidths[level] + col];
            }
        }
        // Stage 1 also reads the 4 by 8 map that drawScrollBackground repeats.
        if (level - 1 == 0) {
            byte[] scrollBytes = new byte[32];
            try {
                InputStream in = getClass().getResourceAsStream("/MDG012.dat");
                new DataInputStream(in).readFully(scrollBytes);
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 8; col++) {
                    scrollMap[row][col] = scrollBytes[row * 8 + col];
                }
            }
        }
        mapWidth = widths[level];
        mapHeight = heights[level];
        backgroundWidth = backWidths[level];
        backgroundHeight = backHeights[level];
        targetEnemyIndex = targets[level];
    }

    /**
     * Places the stage's enemies: counts gives how many, and for each index i the tables give the
     * position in world pixels and the type passed to setObjectType. Only the first counts[level]
     * entries of each row are read.
     */
    public void loadLevelObjects(int level) {
        int[] counts = {24, 22, 29, 1, 28, 1};
        int[][] xs = {{960, 192, 384, 544, 576, 576, 576, 688, 832, 848, 848, 832, 784, 832, 784, 832, 784, 768, 640,
                720, 768, 848, 800, 736},
                {64, 160, 112, 64, 160, 112, 64, 160, 112, 64, 160, 112, 64, 112, 160, 64, 112, 64, 160, 64, 112, 160},
                {32, 736, 448, 672, 256, 256, 400, 320, 384, 256, 384, 320, 384, 128, 384, 128, 272, 128, 256, 256, 496,
                496, 112, 640, 896, 896, 768, 768, 640}, {176},
                {768, 704, 704, 740, 832, 384, 256, 80, 128, 64, 448, 432, 448, 480, 496, 432, 448, 480, 496, 944, 944,
                944, 784, 816, 816, 848, 880, 848, 880, 912, 944, 976}, {176}};
        int[][] ys = {{128, 784, 768, 800, 800, 736, 688, 640, 848, 688, 624, 528, 528, 464, 464, 400, 400, 560, 320,
                320, 320, 320, 144, 128},
                {840, 780, 700, 650, 620, 550, 440, 380, 380, 300, 300, 250, 220, 200, 160, 160, 160, 100, 100, 64, 64,
                32},
                {96, 64, 896, 864, 960, 944, 944, 896, 896, 848, 848, 784, 720, 720, 656, 304, 304, 160, 64, 32, 272,
                80, 48, 128, 256, 512, 496, 960, 800}, {176},
                {384, 448, 384, 410, 304, 448, 336, 336, 448, 288, 192, 160, 144, 160, 144, 48, 32, 48, 32, 192, 144,
                80, 176, 208, 128, 160, 192, 64, 96, 128, 160, 192}, {232}};
        int[][] types = {{0, 1, 1, 1, 4, 4, 1, 4, 2, 1, 1, 5, 6, 5, 6, 5, 6, 7, 5, 6, 5, 6, 7, 2},
                {1, 1, 1, 1, 1, 2, 7, 1, 2, 1, 7, 1, 1, 1, 1, 1, 2, 7, 7, 1, 1, 1},
                {8, 8, 8, 8, 7, 5, 6, 4, 4, 7, 1, 1, 7, 1, 1, 1, 6, 4, 7, 4, 6, 6, 6, 2, 2, 2, 1, 7, 1}, {9},
                {10, 10, 10, 10, 10, 11, 11, 11, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 10, 10, 10, 10,
                10, 10}, {12}};
        enemyCount = counts[level];
        enemyX = null;
        enemyY = null;
        enemyWidth = null;
        enemyHeight = null;
        enemySpeed = null;
        enemyVelX = null;
        enemyVelY = null;
        enemyFlags = null;
        enemyHealth = null;
        enemySprite = null;
        enemyAnim = null;
        enemyTimer = null;
        enemyAttack = null;
        enemyMove = null;
        enemyX = new int[enemyCount];
        enemyY = new int[enemyCount];
        enemyWidth = new int[enemyCount];
        enemyHeight = new int[enemyCount];
        enemySpeed = new int[enemyCount];
        enemyVelX = new int[enemyCount];
        enemyVelY = new int[enemyCount];
        enemyFlags = new int[enemyCount];
        enemyHealth = new int[enemyCount];
        enemySprite = new byte[enemyCount];
        enemyAnim = new int[enemyCount];
        enemyTimer = new int[enemyCount];
        enemyAttack = new byte[enemyCount];
        enemyMove = new byte[enemyCount];
        // Filled from the last slot down; each position is converted to 16.16 fixed point.
        for (int i = counts[level] - 1; i >= 0; i--) {
            enemyX[i] = xs[level][i] << 16;
            enemyY[i] = ys[level][i] << 16;
            setObjectType(i, types[level][i]);
        }
    }

    /**
     * Copies one of 13 type rows into slot index. Speeds are 16.16 pixels per frame: 131072 is 2,
     * 98304 is 1.5 and 262144 is 4. Flags start at 0, so the enemy is alive but inactive until
     * updateEnemyBehavior finds it near the player, and its velocity starts at plus speed, moving
     * right.
     */
    public void setObjectType(int index, int type) {
        int[] widths = {32, 24, 24, 16, 16, 16, 16, 32, 32, 48, 16, 32, 32};
        int[] heights = {32, 24, 24, 16, 16, 16, 16, 32, 32, 48, 16, 32, 128};
        int[] speeds = {0, 131072, 196608, 0, 0, 0, 0, 98304, 0, 131072, 262144, 196608, 0};
        int[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] healths = {96, 32, 32, 16, 16, 16, 16, 64, 1, 800, 1, 96, 1400};
        byte[] sprites = {2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        byte[] attacks = {0, 2, 1, 3, 4, 5, 6, 7, 0, 8, 2, 9, 10};
        byte[] moves = {0, 1, 2, 0, 0, 0, 0, 3, 0, 4, 5, 6, 7};
        enemyWidth[index] = widths[type];
        enemyHeight[index] = heights[type];
        enemySpeed[index] = speeds[type];
        enemyVelX[index] = speeds[type];
        enemyVelY[index] = 0;
        enemyFlags[index] = flags[type];
        enemyHealth[index] = healths[type];
        enemySprite[index] = sprites[type];
        enemyAnim[index] = 0;
        enemyTimer[index] = 0;
        enemyAttack[index] = attacks[type];
        enemyMove[index] = moves[type];
    }

    /**
     * One play frame: input unless crouching, then the whole simulation, then drawing.
     */
    public void updateGameplay() {
        if (!crouching) {
            handlePlayerInput();
        }
        updateAll();
        drawGame();
    }

    /**
     * Turns the key masks into player flags and velocities, consuming the bits it uses. Nothing
     * happens while stateFlags bit 1 is set at the end of a stage.
     */
    public void handlePlayerInput() {
        if ((stateFlags & 1) == 0) {
            if ((keysPressed & 0x20004) != 0) {
                keysPressed &= ~0x20004;
                // Up jumps. A second jump is allowed while rising or falling (0x14) if 0x80 is
                // clear; otherwise it is a first jump. Both set the velocity to -851968, that is
                // -13 pixels per frame.
                if ((playerFlags & 0x80) == 0) {
                    if ((playerFlags & 0x14) != 0) {
                        playerVelY = -851968;
                        playerFlags |= 0x80;
                        // 0x476 clears idle, the steering lock, floor, falling, rising and
                        // walking; the second jump also shows the flash.
                        playerFlags &= ~0x476;
                        spawnPlayerEffect();
                        playerAnim = 3;
                    } else {
                        playerVelY = -851968;
                        playerFlags |= 4;
                        playerFlags &= ~0x432;
                        playerAnim = 3;
                    }
                }
            }
            // Left is tested first, so it wins when both directions are down.
            if ((keysHeld & 0x10010) == 0 && (keysPressed & 0x10010) == 0) {
                if ((keysHeld & 0x40040) == 0 && (keysPressed & 0x40040) == 0) {
                    playerFlags &= ~2;
                } else {
                    shotDirection = 0;
                    keysPressed &= ~0x40040;
                    // On the ground, a press toward the other side only turns the player round:
                    // velocity is set only when already facing that way, so walking starts one
                    // frame later. In the air the velocity is set at once.
                    if ((playerFlags & 0x40) == 0) {
                        if ((playerFlags & 0x94) == 0) {
                            if ((playerFlags & 1) == 0) {
                                playerVelX = walkSpeed;
                                if ((playerFlags & 2) == 0) {
                                    animFrame = 0;
                                }
                                playerAnim = 1;
                                playerFlags |= 2;
                                playerFlags &= ~0x400;
                            }
                        } else {
                            playerVelX = walkSpeed;
                        }
                        playerFlags &= ~1;
                    }
                }
            } else {
                shotDirection = 1;
                keysPressed &= ~0x10010;
                if ((playerFlags & 0x40) == 0) {
                    if ((playerFlags & 0x94) == 0) {
                        if ((playerFlags & 1) != 0) {
                            playerVelX = -walkSpeed;
                            if ((playerFlags & 2) == 0) {
                                animFrame = 0;
                            }
                            playerAnim = 1;
                            playerFlags |= 2;
                            playerFlags &= ~0x400;
                        }
                    } else {
                        playerVelX = -walkSpeed;
                    }
                    playerFlags |= 1;
                }
            }
            // Fire, held or tapped, sets 0x100 and ends idle; updatePlayerState does the firing.
            if ((keysHeld & 0x100020) == 0 && (keysPressed & 0x100020) == 0) {
                playerFlags &= ~0x100;
            } else {
                keysPressed &= ~0x100020;
                playerFlags |= 0x100;
                playerFlags &= ~0x400;
            }
            // Key 0, when not rising, falling or locked, shifts the player down by FIXED_FIVE and
            // marks falling; a type-4 floor only catches feet that cross its top from above.
            if ((keysPressed & 1) != 0) {
                keysPressed &= ~1;
                if ((playerFlags & 0xd4) == 0) {
                    playerY += FIXED_FIVE;
                    playerFlags |= 0x10;
                    playerFlags &= ~0x422;
                    playerAnim = 4;
                }
            }
        }
    }

    /**
     * Advances the round timer and the stage-end check, then runs the player, camera, shots,
     * bullets, enemies and effects in that order.
     */
    public void updateAll() {
        if (timer > 0 || (stateFlags & 4) != 0) {
            timer--;
            int index;
            // Scans down from targetEnemyIndex and stops at the first living enemy; an index below
            // 0 means every target is gone.
            for (index = targetEnemyIndex; index >= 0 && (enemyFlags[index] & 0x800) != 0; index--) {}
            if (index < 0) {
                // Bit 4 keeps this branch running with the clock frozen, since timer++ undoes the
                // decrement, and bit 1 blocks input; on the third such frame progress exceeds 2
                // and the stage-clear screen, state 9, starts.
                stateFlags |= 4;
                progress++;
                timer++;
                stateFlags |= 1;
                if (progress - 2 > 0) {
                    state = 9;
                    stateFlags &= ~4;
                    progress = 0;
                }
            }
        } else {
            // Time out. This also follows the player's death, because updatePlayerState sets timer
            // to 0; after three frames the game-over screen, state 11, starts.
            progress++;
            stateFlags |= 1;
            if (progress - 2 > 0) {
                state = 11;
                progress = 0;
            }
        }
        updatePlayerState();
        clampCamera();
        updatePlayerShots();
        updateBullets();
        updateEnemyBehavior();
        updateEffects();
    }

    /**
     * Per-frame player update: idle pose, boost trail, gravity, tile collision, animation, firing,
     * death and the flash timeout.
     */
    public void updatePlayerState() {
        // 0xd6 covers second jump, steering lock, falling, rising and walking. With none of them
        // set the player is standing, shown idle and guarding, unless firing.
        if ((playerFlags & 0xd6) == 0) {
            if ((playerFlags & 0x100) == 0) {
                playerFlags |= 0x400;
                playerAnim = 0;
            } else {
                playerAnim = 5;
            }
        }
        if (boostTimer > 0) {
            boostTimer--;
            if ((animFrame & 1) == 0) {
                spawnPlayerEffect();
            }
        }
        if (boostTimer == 0 && (playerFlags & 0x20) != 0) {
            playerFlags &= ~0x40;
        }
        // Gravity adds FIXED_TWO per frame up to FIXED_EIGHT.
        playerVelY += FIXED_TWO;
        if (playerVelY - FIXED_EIGHT > 0) {
            playerVelY = FIXED_EIGHT;
        }
        // A jump turns into a fall at the top of its arc.
        if ((playerFlags & 0x84) != 0 && playerVelY > 0) {
            playerAnim = 4;
            playerFlags |= 0x10;
            playerFlags &= ~4;
        }
        moveWithCollision();
        // animFrame cycles 5, 4, ..., 0, 5, one step per frame.
        animFrame--;
        if (animFrame < 0) {
            animFrame = 5;
        }
        if (fireCooldown > 0) {
            fireCooldown--;
        }
        // A volley fires weaponShotCount + 1 shots, each into the highest free slot of the eight;
        // when all slots are busy the rest of the volley is skipped. Position, speed and size come
        // from the weapon tables, with playerFlags & 1 choosing the facing column.
        if ((playerFlags & 0x100) != 0 && fireCooldown == 0) {
            fireCooldown = PlayCanvas.weaponFireDelay[weaponType];
            for (int shot = PlayCanvas.weaponShotCount[weaponType]; shot >= 0; shot--) {
                for (int slot = 7; slot >= 0; slot--) {
                    if ((shotFlags[slot] & 0x800) == 0) {
                        continue;
                    }
                    shotX[slot] = playerX + PlayCanvas.weaponOffsetX[weaponType][playerFlags & 1];
                    shotY[slot] = playerY + PlayCanvas.weaponOffsetY[weaponType];
                    // Power mode marks the shot as kind 2, which updatePlayerShots doubles and
                    // drawShots draws as a trail.
                    if (powerMode) {
                        shotStates[slot][0] = 2;
                        shotStates[slot][1] = 0;
                        shotStates[slot][2] = 0;
                    } else {
                        shotStates[slot][0] = 1;
                        shotStates[slot][1] = 0;
                        shotStates[slot][2] = 0;
                    }
                    shotVelX[slot] = PlayCanvas.weaponSpeedX[weaponType][playerFlags & 1][shot];
                    shotVelY[slot] = PlayCanvas.weaponSpeedY[weaponType][shot];
                    shotPower[slot] = PlayCanvas.weaponDamage[weaponType];
                    shotWidth[slot] = PlayCanvas.weaponShotWidth[weaponType];
                    shotHeight[slot] = PlayCanvas.weaponShotHeight[weaponType];
                    shotFlags[slot] = shotFlags[slot] & ~0x800;
                    // A shot lasts 12 frames unless it hits first.
                    shotLife[slot] = 12;
                    break;
                }
            }
        }
        // Horizontal velocity lasts one frame unless the steering lock 0x40 is set; walking sets
        // it again on each frame a direction is down.
        if ((playerFlags & 0x40) == 0) {
            playerVelX = 0;
        }
        // Death counts only before the stage is cleared. The explosion spawns once, because timer
        // is set to 0 and updateAll's time-out path leaves it there; 0x200 keeps the dead player
        // hidden.
        if (playerHealth <= 0 && (stateFlags & 4) == 0) {
            playerFlags |= 0x200;
            playerHealth = 0;
            if (timer > 0) {
                spawnEffect(playerX, playerY, 10);
                timer = 0;
            }
        }
        // When the flash timer expires, flashFlags becomes 0x800 and the flash behind the
        // player stops showing.
        flashTimer--;
        if (flashTimer <= 0) {
            flashFlags = 0;
            flashFlags |= 0x800;
        }
    }

    /**
     * Places the flash by facing and shows it for two frames; updatePlayerState counts flashTimer
     * down and hides the flash at 0.
     */
    public void spawnPlayerEffect() {
        flashX = playerX + PlayCanvas.flashOffsetX[playerFlags & 1];
        flashY = playerY + FIXED_FOUR;
        flashFlags = PlayCanvas.flashFacingFlags[playerFlags & 1];
        flashTimer = 2;
    }

    /**
     * Moves each live shot, then ends it on a blocking tile under its centre or on the first enemy
     * that overlaps it, leaving a spark (effect 16) and marking a hit enemy 0x200 for one skipped
     * draw. findHitEnemy returns index + 1, hence the -1.
     */
    public void updatePlayerShots() {
        for (int i = 7; i >= 0; i--) {
            if ((shotFlags[i] & 0x800) == 0) {
                shotX[i] += shotVelX[i];
                shotY[i] += shotVelY[i];
                shotLife[i]--;
                if (getTileType(shotX[i], shotY[i], shotWidth[i], shotHeight[i]) != 0) {
                    shotLife[i] = 0;
                    shotStates[i][0] = 0;
                    spawnEffect(shotX[i], shotY[i], 16);
                }
                int hitEnemy = findHitEnemy(shotX[i], shotY[i], shotWidth[i], shotHeight[i]);
                if (hitEnemy != 0) {
                    // Kind 1 deals shotPower; other kinds deal twice that.
                    if (shotStates[i][0] == 1) {
                        enemyHealth[hitEnemy - 1] -= shotPower[i];
                    } else {
                        enemyHealth[hitEnemy - 1] -= shotPower[i] * 2;
                    }
                    enemyFlags[hitEnemy - 1] |= 0x200;
                    shotLife[i] = 0;
                    shotStates[i][0] = 0;
                    spawnEffect(shotX[i], shotY[i], 16);
                }
                // A shot ended by life, tile or hit is freed here in the same frame.
                if (shotLife[i] <= 0) {
                    shotFlags[i] = 2048;
                }
            }
        }
    }

    /**
     * Spawns effect pieces by kind, each into the highest free slot of the 32; a piece with no
     * free slot is dropped, and kinds without a case, such as 1, 3, 8 or 9 coming from
     * enemySprite, spawn nothing.
     */
    public void spawnEffect(int x, int y, int kind) {
        switch (kind) {
            case 2:
                // Kind 2: nine pieces at the burst offsets, rising.
                for (int i = 8; i >= 0; i--) {
                    for (int slot = 31; slot >= 0; slot--) {
                        if ((effectFlags[slot] & 0x800) == 0) {
                            continue;
                        }
                        effectX[slot] = x + PlayCanvas.burstOffsetX[i];
                        effectY[slot] = y + PlayCanvas.burstOffsetY[i];
                        effectVelX[slot] = 0;
                        effectVelY[slot] = -FIXED_ONE;
                        effectType[slot] = 0;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 4;
                        break;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Kinds 4 to 7: one puff moved back by FIXED_EIGHT on both axes, rising.
                for (int slot = 31; slot >= 0; slot--) {
                    if ((effectFlags[slot] & 0x800) != 0) {
                        effectX[slot] = x - FIXED_EIGHT;
                        effectY[slot] = y - FIXED_EIGHT;
                        effectVelX[slot] = 0;
                        effectVelY[slot] = -FIXED_ONE;
                        effectType[slot] = 0;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 4;
                        break;
                    }
                }
                break;
            case 10:
                // Kind 10, the player's death: two waves of nine pieces, the second shifted by
                // 1572864 (24 pixels) on both axes and lasting a frame longer, each flying outward
                // at a sixth of its offset per frame.
                for (int wave = 1; wave >= 0; wave--) {
                    for (int i = 8; i >= 0; i--) {
                        for (int slot = 31; slot >= 0; slot--) {
                            if ((effectFlags[slot] & 0x800) == 0) {
                                continue;
                            }
                            effectX[slot] = x + PlayCanvas.burstOffsetX[i] + wave * 1572864;
                            effectY[slot] = y + PlayCanvas.burstOffsetY[i] + wave * 1572864;
                            effectVelX[slot] = PlayCanvas.burstOffsetX[i] / 6;
                            effectVelY[slot] = PlayCanvas.burstOffsetY[i] / 6;
                            effectType[slot] = 0;
                            effectFlags[slot] = effectFlags[slot] & ~0x800;
                            effectLife[slot] = 4 + wave;
                            break;
                        }
                    }
                }
                break;
            case 11:
                for (int slot = 31; slot >= 0; slot--) {
                    if ((effectFlags[slot] & 0x800) != 0) {
                        effectX[slot] = x - FIXED_EIGHT;
                        effectY[slot] = y - FIXED_EIGHT;
                        effectVelX[slot] = 0;
                        effectVelY[slot] = -FIXED_ONE;
                        effectType[slot] = 3;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 4;
                        break;
                    }
                }
                break;
            case 12:
                // Kind 12: five pieces shifted 16 pixels left, with lives 4 to 8 so they vanish
                // one after another.
                for (int i = 4; i >= 0; i--) {
                    for (int slot = 31; slot >= 0; slot--) {
                        if ((effectFlags[slot] & 0x800) == 0) {
                            continue;
                        }
                        effectX[slot] = x + PlayCanvas.burstOffsetX[i] - 1048576;
                        effectY[slot] = y + PlayCanvas.burstOffsetY[i];
                        effectVelX[slot] = 0;
                        effectVelY[slot] = -FIXED_ONE;
                        effectType[slot] = 3;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 4 + i;
                        break;
                    }
                }
                break;
            case 13:
                // Kind 13: four waves of nine, stacked 32 pixels apart and shifted 16 pixels
                // right.
                for (int wave = 3; wave >= 0; wave--) {
                    for (int i = 8; i >= 0; i--) {
                        for (int slot = 31; slot >= 0; slot--) {
                            if ((effectFlags[slot] & 0x800) == 0) {
                                continue;
                            }
                            effectX[slot] = x + PlayCanvas.burstOffsetX[i] + 1048576;
                            effectY[slot] = y + PlayCanvas.burstOffsetY[i] + wave * 2097152;
                            effectVelX[slot] = PlayCanvas.burstOffsetX[i] / 6;
                            effectVelY[slot] = PlayCanvas.burstOffsetY[i] / 6;
                            effectType[slot] = 3;
                            effectFlags[slot] = effectFlags[slot] & ~0x800;
                            effectLife[slot] = 4 + (wave & 1);
                            break;
                        }
                    }
                }
                break;
            case 16:
                // Kinds 16 and 17: a one-frame spark where a shot or bullet stopped, type 1 for
                // light ones and type 2 for heavy ones.
                for (int slot = 31; slot >= 0; slot--) {
                    if ((effectFlags[slot] & 0x800) != 0) {
                        effectX[slot] = x;
                        effectY[slot] = y;
                        effectVelX[slot] = 0;
                        effectVelY[slot] = 0;
                        effectType[slot] = 1;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 1;
                        break;
                    }
                }
                break;
            case 17:
                for (int slot = 31; slot >= 0; slot--) {
                    if ((effectFlags[slot] & 0x800) != 0) {
                        effectX[slot] = x;
                        effectY[slot] = y;
                        effectVelX[slot] = 0;
                        effectVelY[slot] = 0;
                        effectType[slot] = 2;
                        effectFlags[slot] = effectFlags[slot] & ~0x800;
                        effectLife[slot] = 1;
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves each live effect and counts its life down, freeing it once life falls below 0; a piece
     * spawned with life 4 lasts five updates, and drawEffects shows it only at lives 3 to 0.
     */
    public void updateEffects() {
        for (int i = 31; i >= 0; i--) {
            if ((effectFlags[i] & 0x800) == 0) {
                effectX[i] += effectVelX[i];
                effectY[i] += effectVelY[i];
                effectLife[i]--;
                if (effectLife[i] < 0) {
                    effectFlags[i] = 2048;
                }
            }
        }
    }

    /**
     * For each living enemy: if active, it applies velocity, counts animation and reload down, and
     * runs its movement and attack routines. It then frees the enemy if health is gone, or else
     * sets or clears the active bit by whether the enemy overlaps a 256-pixel square centred on
     * the player's top-left.
     */
    public void updateEnemyBehavior() {
        int viewRight = (playerX >> 16) + 128;
        int viewLeft = (playerX >> 16) - 128;
        int viewTop = (playerY >> 16) - 128;
        int viewBottom = (playerY >> 16) + 128;
        for (int i = enemyCount - 1; i >= 0; i--) {
            if ((enemyFlags[i] & 0x800) == 0) {
                if ((enemyFlags[i] & 8) != 0) {
                    enemyX[i] += enemyVelX[i];
                    enemyY[i] += enemyVelY[i];
                    // Masked to 0..127, so the low-bit tests in the movers repeat every 16, 32 or
                    // 64 frames.
                    enemyAnim[i] = enemyAnim[i] - 1 & 0x7f;
                    if (enemyTimer[i] > 0) {
                        enemyTimer[i]--;
                    }
                    switch (enemyMove[i]) {
                        case 1:
                            moveBouncer(getTileCollision(enemyX[i], enemyY[i], enemyWidth[i], enemyHeight[i]), i);
                            break;
                        case 2:
                            moveWalkerEnemy(0, i);
                            break;
                        case 3:
                            moveShooterEnemy(getTileCollision(enemyX[i], enemyY[i], enemyWidth[i], enemyHeight[i]), i);
                            break;
                        case 4:
                            moveCrawlerEnemy(0, i);
                            break;
                        case 5:
                            moveTurretEnemy(0, i);
                            break;
                        case 6:
                            moveFlyingEnemy(getTileCollision(enemyX[i], enemyY[i], enemyWidth[i], enemyHeight[i]), i);
                            break;
                        case 7:
                            updateEnemyPhase(0, i);
                            break;
                        default:
                            break;
                    }
                    switch (enemyAttack[i]) {
                        case 1:
                            spawnBossShot(i);
                            break;
                        case 2:
                            spawnEnemyShot(i);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            spawnAimedShot(i, enemyAttack[i]);
                            break;
                        case 7:
                            spawnHomingShot(i);
                            break;
                        case 8:
                            spawnBossAttack(i);
                            break;
                        case 9:
                            spawnLaunch(i);
                            break;
                        case 10:
                            spawnTurretBurst(i);
                            break;
                        case 11:
                            spawnBossVolley(i);
                            break;
                        case 12:
                            spawnTurretBurst(i);
                            spawnBossVolley(i);
                            break;
                        default:
                            break;
                    }
                }
                // Death is checked for inactive enemies too; the death effect kind is the enemy's
                // sprite number.
                if (enemyHealth[i] <= 0) {
                    enemyFlags[i] = 2048;
                    spawnEffect(enemyX[i], enemyY[i], enemySprite[i]);
                } else if ((enemyX[i] >> 16) - viewRight < 0 && (enemyX[i] >> 16) + enemyWidth[i] - viewLeft > 0) {
                    if ((enemyY[i] >> 16) - viewBottom < 0 && (enemyY[i] >> 16) + enemyHeight[i] - viewTop > 0) {
                        enemyFlags[i] |= 8;
                    } else {
                        enemyFlags[i] = enemyFlags[i] & ~8;
                        // In stage 1, an enemy inside the horizontal range but outside the
                        // vertical range drifts down by FIXED_ONE per frame.
                        if (stage == 1) {
                            enemyY[i] += FIXED_ONE;
                        }
                    }
                } else if (stage - 1 != 0 && stage - 3 != 0 && stage - 5 != 0) {
                    // Out of range sideways, enemies stay active in stages 1, 3 and 5; in other
                    // stages they stop.
                    enemyFlags[i] = enemyFlags[i] & ~8;
                }
            }
        }
    }

    /**
     * Walks along floors and turns at ledges and walls, using getTileCollision bits: 1 and 2 mean
     * no tile below the left or right edge, 0x14 a solid tile in the left column, 0x28 one in the
     * right column.
     */
    public void moveBouncer(int collision, int index) {
        // With both edges unsupported the enemy falls under gravity; otherwise it is snapped onto
        // the tile row: y 100 with height 24 gives (124 >> 4 << 4) - 24 = 88.
        if ((collision & 3) - 3 == 0) {
            enemyVelY[index] += FIXED_TWO;
            if (enemyVelY[index] - FIXED_EIGHT > 0) {
                enemyVelY[index] = FIXED_EIGHT;
            }
        } else {
            enemyVelY[index] = 0;
            enemyY[index] = ((enemyY[index] >> 16) + enemyHeight[index] >> 4 << 4) - enemyHeight[index] << 16;
            // Over a ledge on the left it turns right; over a ledge on the right it turns left.
            if ((collision & 1) != 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            }
            if ((collision & 2) != 0) {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((collision & 0x14) != 0) {
            // A wall on the left puts the left edge on the next tile boundary, so x 35 becomes 48.
            // A wall on the right puts the right edge on a tile boundary: x 35 with width 24 gives
            // (58 >> 4 << 4) - 24 = 24.
            enemyX[index] = (enemyX[index] >> 16 >> 4) + 1 << 4 << 16;
            enemyFlags[index] = enemyFlags[index] & ~1;
            enemyVelX[index] = enemySpeed[index];
        }
        if ((collision & 0x28) != 0) {
            enemyX[index] = ((enemyX[index] >> 16) + enemyWidth[index] - 1 >> 4 << 4) - enemyWidth[index] << 16;
            enemyFlags[index] |= 1;
            enemyVelX[index] = -enemySpeed[index];
        }
    }

    /**
     * Flies toward the player. Every 32 frames it heads for the player's side. Vertically it
     * accelerates up while the player's top is less than 48 pixels below its own and down
     * otherwise, limited to its speed, so it hovers near that height. It is kept 32 pixels inside
     * the map edges; 2097152 is 32 << 16.
     */
    public void moveWalkerEnemy(int unused, int index) {
        int deltaX = (playerX >> 16) - (enemyX[index] >> 16);
        int deltaY = (playerY >> 16) - (enemyY[index] >> 16);
        if ((enemyAnim[index] & 0x1f) == 0) {
            if (deltaX > 0) {
                enemyVelX[index] = enemySpeed[index];
            } else {
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if (deltaY - 48 < 0) {
            enemyVelY[index] -= FIXED_ONE;
            if (enemyVelY[index] + enemySpeed[index] < 0) {
                enemyVelY[index] = -enemySpeed[index];
            }
        } else {
            enemyVelY[index] += FIXED_ONE;
            if (enemyVelY[index] - enemySpeed[index] > 0) {
                enemyVelY[index] = enemySpeed[index];
            }
        }
        if ((enemyX[index] >> 16) - 32 < 0) {
            enemyX[index] = 2097152;
        } else if ((enemyX[index] >> 16) + enemyWidth[index] - ((mapWidth << 4) - 32) > 0) {
            // The map is mapWidth << 4 pixels wide, so the right edge stays 32 pixels short of it.
            enemyX[index] = (mapWidth << 4) - enemyWidth[index] - 32 << 16;
        }
        if ((enemyY[index] >> 16) - 32 < 0) {
            enemyY[index] = 2097152;
        } else if ((enemyY[index] >> 16) + enemyHeight[index] - ((mapHeight << 4) - 32) > 0) {
            enemyY[index] = (mapHeight << 4) - enemyHeight[index] - 32 << 16;
        }
    }

    /**
     * Walks like moveBouncer, and every 64 frames also turns toward the player, comparing against
     * the player's x + 16.
     */
    public void moveShooterEnemy(int collision, int index) {
        if ((enemyAnim[index] & 0x3f) == 0) {
            if ((playerX >> 16) + 16 - (enemyX[index] >> 16) > 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            } else {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((collision & 3) - 3 == 0) {
            enemyVelY[index] += FIXED_TWO;
            if (enemyVelY[index] - FIXED_EIGHT > 0) {
                enemyVelY[index] = FIXED_EIGHT;
            }
        } else {
            enemyVelY[index] = 0;
            enemyY[index] = ((enemyY[index] >> 16) + enemyHeight[index] >> 4 << 4) - enemyHeight[index] << 16;
            if ((collision & 1) != 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            }
            if ((collision & 2) != 0) {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((collision & 0x14) != 0) {
            enemyX[index] = (enemyX[index] >> 16 >> 4) + 1 << 4 << 16;
            enemyFlags[index] = enemyFlags[index] & ~1;
            enemyVelX[index] = enemySpeed[index];
        }
        if ((collision & 0x28) != 0) {
            enemyX[index] = ((enemyX[index] >> 16) + enemyWidth[index] - 1 >> 4 << 4) - enemyWidth[index] << 16;
            enemyFlags[index] |= 1;
            enemyVelX[index] = -enemySpeed[index];
        }
    }

    /**
     * Moves only sideways: every 16 frames it heads toward a point 64 pixels right of the player,
     * and it is kept 32 pixels inside the map's left and right edges, with no gravity or tile
     * test.
     */
    public void moveCrawlerEnemy(int unused, int index) {
        int deltaX = (playerX >> 16) + 64 - (enemyX[index] >> 16);
        if ((enemyAnim[index] & 0xf) == 0) {
            if (deltaX > 0) {
                enemyVelX[index] = enemySpeed[index];
            } else {
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((enemyX[index] >> 16) - 32 < 0) {
            enemyX[index] = 2097152;
        } else if ((enemyX[index] >> 16) + enemyWidth[index] - ((mapWidth << 4) - 32) > 0) {
            enemyX[index] = (mapWidth << 4) - enemyWidth[index] - 32 << 16;
        }
    }

    /**
     * Chases on both axes: sideways at full speed, re-aimed every 16 frames, and vertically at
     * half speed, re-aimed every 32, clamped 32 pixels inside the map.
     */
    public void moveTurretEnemy(int unused, int index) {
        int deltaX = (playerX >> 16) - (enemyX[index] >> 16);
        int deltaY = (playerY >> 16) - (enemyY[index] >> 16);
        if ((enemyAnim[index] & 0xf) == 0) {
            if (deltaX > 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            } else {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((enemyAnim[index] & 0x1f) == 0) {
            if (deltaY < 0) {
                enemyVelY[index] = -(enemySpeed[index] >> 1);
            } else {
                enemyVelY[index] = enemySpeed[index] >> 1;
            }
        }
        if ((enemyX[index] >> 16) - 32 < 0) {
            enemyX[index] = 2097152;
        } else if ((enemyX[index] >> 16) + enemyWidth[index] - ((mapWidth << 4) - 32) > 0) {
            enemyX[index] = (mapWidth << 4) - enemyWidth[index] - 32 << 16;
        }
        if ((enemyY[index] >> 16) - 32 < 0) {
            enemyY[index] = 2097152;
        } else if ((enemyY[index] >> 16) + enemyHeight[index] - ((mapHeight << 4) - 32) > 0) {
            enemyY[index] = (mapHeight << 4) - enemyHeight[index] - 32 << 16;
        }
    }

    /**
     * Walks like moveShooterEnemy but turns every 32 frames, and can jump.
     */
    public void moveFlyingEnemy(int collision, int index) {
        if ((enemyAnim[index] & 0x1f) == 0) {
            if ((playerX >> 16) + 16 - (enemyX[index] >> 16) > 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            } else {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((collision & 3) - 3 == 0) {
            enemyVelY[index] += FIXED_TWO;
            if (enemyVelY[index] - FIXED_EIGHT > 0) {
                enemyVelY[index] = FIXED_EIGHT;
            }
        } else {
            enemyVelY[index] = 0;
            enemyY[index] = ((enemyY[index] >> 16) + enemyHeight[index] >> 4 << 4) - enemyHeight[index] << 16;
            if ((collision & 1) != 0) {
                enemyFlags[index] = enemyFlags[index] & ~1;
                enemyVelX[index] = enemySpeed[index];
            }
            if ((collision & 2) != 0) {
                enemyFlags[index] |= 1;
                enemyVelX[index] = -enemySpeed[index];
            }
        }
        if ((collision & 0x14) != 0) {
            enemyX[index] = (enemyX[index] >> 16 >> 4) + 1 << 4 << 16;
            enemyFlags[index] = enemyFlags[index] & ~1;
            enemyVelX[index] = enemySpeed[index];
        }
        if ((collision & 0x28) != 0) {
            enemyX[index] = ((enemyX[index] >> 16) + enemyWidth[index] - 1 >> 4 << 4) - enemyWidth[index] << 16;
            enemyFlags[index] |= 1;
            enemyVelX[index] = -enemySpeed[index];
        }
        // When the animation counter is 17 modulo 32, (17 + 15) & 31 is 0; if the player is then
        // higher up, the enemy jumps with velocity -FIXED_NINE.
        if ((enemyAnim[index] + 15 & 0x1f) == 0 && playerY - enemyY[index] < 0) {
            enemyVelY[index] = -FIXED_NINE;
        }
    }

    /**
     * Changes a boss's attack by health: attack 10 becomes 11 while health is strictly between 600
     * and 800, and 11 becomes 12 at 600 or less. Each change restarts the reload counter at 1023
     * so the new pattern begins at the top of its cycle. The type-12 boss starts with 1400 health
     * and attack 10.
     */
    public void updateEnemyPhase(int unused, int index) {
        if (enemyAttack[index] - 10 == 0) {
            if (enemyHealth[index] - 800 < 0 && enemyHealth[index] - 600 > 0) {
                enemyAttack[index] = 11;
                enemyTimer[index] = 1023;
            }
        } else if (enemyAttack[index] - 11 == 0 && enemyHealth[index] - 600 <= 0) {
            enemyAttack[index] = 12;
            enemyTimer[index] = 1023;
        }
    }

    /**
     * Every 20 frames, if the point (x + 8, y + 16) of the player lies within 112 pixels of the
     * enemy centre on both axes, it fires one aimed bullet at five times the table speed and turns
     * the enemy toward the player.
     */
    public void spawnBossShot(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 20;
            int centerX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int centerY = (enemyY[index] >> 16) + (enemyHeight[index] >> 1);
            int deltaX = (playerX >> 16) + 8 - centerX;
            int deltaY = (playerY >> 16) + 16 - centerY;
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                // findFreeBulletSlot returns slot + 1, or 0 when the pool is full, so this test
                // and decrement skip firing when no slot is free.
                if (slot > 0) {
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    if (deltaX < 0) {
                        enemyFlags[index] |= 1;
                    } else {
                        enemyFlags[index] = enemyFlags[index] & ~1;
                    }
                    bulletX[slot] = centerX << 16;
                    bulletY[slot] = centerY << 16;
                    bulletVelX[slot] = 5 * bulletVelX[slot];
                    bulletVelY[slot] = 5 * bulletVelY[slot];
                    bulletWidth[slot] = 4;
                    bulletHeight[slot] = 4;
                    bulletHitWidth[slot] = 2;
                    bulletHitHeight[slot] = 2;
                    bulletDamage[slot] = 4;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 1;
                }
            }
        }
    }

    /**
     * Every 15 frames it fires one aimed bullet, only at a player on the side the enemy faces,
     * starting 10 pixels left and 11 up from the centre (655360 and 720896).
     */
    public void spawnEnemyShot(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 15;
            int centerX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int centerY = (enemyY[index] >> 16) + (enemyHeight[index] >> 1);
            int deltaX = (playerX >> 16) + 8 - centerX;
            int deltaY = (playerY >> 16) + 16 - centerY;
            if ((enemyFlags[index] & 1) != 0) {
                if (deltaX > 0) {
                    return;
                }
            } else if (deltaX < 0) {
                return;
            }
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    bulletX[slot] = (centerX << 16) - 655360;
                    bulletY[slot] = (centerY << 16) - 720896;
                    bulletVelX[slot] = 5 * bulletVelX[slot];
                    bulletVelY[slot] = 5 * bulletVelY[slot];
                    bulletWidth[slot] = 4;
                    bulletHeight[slot] = 4;
                    bulletHitWidth[slot] = 2;
                    bulletHitHeight[slot] = 2;
                    bulletDamage[slot] = 4;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 1;
                }
            }
        }
    }

    /**
     * Every 20 frames it fires one aimed bullet at four times the table speed, limited by
     * direction: 3 only at a player level or above, 4 only level or below, 5 only to the right, 6
     * only to the left.
     */
    public void spawnAimedShot(int index, byte direction) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 20;
            int centerX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int centerY = (enemyY[index] >> 16) + (enemyHeight[index] >> 1);
            int deltaX = (playerX >> 16) + 8 - centerX;
            int deltaY = (playerY >> 16) + 16 - centerY;
            switch (direction) {
                case 3:
                    if (deltaY > 0) {
                        return;
                    }
                    break;
                case 4:
                    if (deltaY < 0) {
                        return;
                    }
                    break;
                case 5:
                    if (deltaX < 0) {
                        return;
                    }
                    break;
                case 6:
                    if (deltaX > 0) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    bulletX[slot] = centerX << 16;
                    bulletY[slot] = centerY << 16;
                    bulletVelX[slot] = 4 * bulletVelX[slot];
                    bulletVelY[slot] = 4 * bulletVelY[slot];
                    bulletWidth[slot] = 4;
                    bulletHeight[slot] = 4;
                    bulletHitWidth[slot] = 2;
                    bulletHitHeight[slot] = 2;
                    bulletDamage[slot] = 4;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 1;
                }
            }
        }
    }

    /**
     * The reload restarts at 32 when it reaches 0, and shots go out at 4, 2 and 0 as it counts
     * down: three straight horizontal shots two frames apart per cycle. Each needs the player on
     * the facing side and within 32 pixels vertically; 360448 is 5.5 pixels per frame.
     */
    public void spawnHomingShot(int index) {
        if (enemyTimer[index] == 0 || enemyTimer[index] - 2 == 0 || enemyTimer[index] - 4 == 0) {
            if (enemyTimer[index] == 0) {
                enemyTimer[index] = 32;
            }
            int centerX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int centerY = (enemyY[index] >> 16) + (enemyHeight[index] >> 1);
            int deltaX = (playerX >> 16) + 8 - centerX;
            int deltaY = (playerY >> 16) + 16 - centerY;
            int sign;
            if ((enemyFlags[index] & 1) != 0) {
                if (deltaX > 0) {
                    return;
                }
                sign = -1;
            } else {
                if (deltaX < 0) {
                    return;
                }
                sign = 1;
            }
            if (deltaY - 32 < 0 && deltaY + 32 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = centerX << 16;
                    // Subtraction binds first, so this is (centerY - 8) << 16.
                    bulletY[slot] = centerY - 8 << 16;
                    bulletVelX[slot] = sign * 360448;
                    bulletVelY[slot] = 0;
                    bulletWidth[slot] = 6;
                    bulletHeight[slot] = 6;
                    bulletHitWidth[slot] = 3;
                    bulletHitHeight[slot] = 3;
                    bulletDamage[slot] = 8;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 2;
                }
            }
        }
    }

    /**
     * Runs a 1024-frame cycle of overlapping patterns keyed on the low bits of the reload counter:
     * aimed shots, arcing bombs, a fan, heavy shots with a lunge, flashes and a stop.
     */
    public void spawnBossAttack(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 1024;
        }
        int phase32 = enemyTimer[index] & 0x1f;
        // At 2, 4 and 6 of every 32 frames: an aimed shot at six times table speed from the top
        // middle.
        if (phase32 - 2 == 0 || phase32 - 4 == 0 || phase32 - 6 == 0) {
            int originX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int originY = (enemyY[index] >> 16) + 8;
            int deltaX = (playerX >> 16) + 8 - originX;
            int deltaY = (playerY >> 16) + 16 - originY;
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    bulletX[slot] = originX << 16;
                    bulletY[slot] = originY << 16;
                    bulletVelX[slot] = 6 * bulletVelX[slot];
                    bulletVelY[slot] = 6 * bulletVelY[slot];
                    bulletWidth[slot] = 6;
                    bulletHeight[slot] = 6;
                    bulletHitWidth[slot] = 3;
                    bulletHitHeight[slot] = 3;
                    bulletDamage[slot] = 8;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 2;
                }
            }
        }
        int phase64 = enemyTimer[index] & 0x3f;
        // At 40 to 60 in steps of 4 of every 64 frames: a bomb with gravity (flag 1), thrown
        // upward with a sideways speed from bombSpeedX; (phase64 - 40) >> 2 gives indexes 0 to 5.
        if (phase64 - 40 == 0 || phase64 - 44 == 0 || phase64 - 48 == 0 || phase64 - 52 == 0 || phase64 - 56 == 0
                || phase64 - 60 == 0) {
            int slot = findFreeBulletSlot();
            if (slot > 0) {
                slot--;
                bulletX[slot] = enemyX[index] + 2097152;
                bulletY[slot] = enemyY[index] + 2097152;
                bulletVelX[slot] = PlayCanvas.bombSpeedX[phase64 - 40 >> 2];
                bulletVelY[slot] = -FIXED_EIGHT;
                bulletWidth[slot] = 8;
                bulletHeight[slot] = 8;
                bulletHitWidth[slot] = 4;
                bulletHitHeight[slot] = 4;
                bulletDamage[slot] = 16;
                bulletFlags[slot] = 1;
                bulletLife[slot] = 80;
                bulletSprite[slot] = 3;
            }
        }
        int phase128 = enemyTimer[index] & 0x7f;
        // At 20 and 26 of every 128 frames: seven bullets with fixed velocities from the fan
        // tables, all moving left.
        if (phase128 - 20 == 0 || phase128 - 26 == 0) {
            int[] fanX = {-327680, -399769, -425984, -399769, -327680, -216268, -72089};
            int[] fanY = {275251, 144179, 0, -144179, -275251, -367001, -419430};
            for (int i = 6; i >= 0; i--) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index];
                    bulletY[slot] = enemyY[index] + FIXED_NINE;
                    bulletVelX[slot] = fanX[i];
                    bulletVelY[slot] = fanY[i];
                    bulletWidth[slot] = 6;
                    bulletHeight[slot] = 6;
                    bulletHitWidth[slot] = 3;
                    bulletHitHeight[slot] = 3;
                    bulletDamage[slot] = 8;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 40;
                    bulletSprite[slot] = 2;
                }
            }
        }
        int phase256 = enemyTimer[index] & 0xff;
        // At 149 and 197 of every 256 frames: four heavy shots (sprite 4) moving left at
        // FIXED_FIVE plus i * FIXED_ONE, while the boss shifts right by FIXED_EIGHT.
        if (phase256 - 197 == 0 || phase256 - 149 == 0) {
            for (int i = 0; i - 3 <= 0; i++) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index] - 1048576;
                    bulletY[slot] = enemyY[index] + 1048576;
                    bulletVelX[slot] = -FIXED_FIVE - i * FIXED_ONE;
                    bulletVelY[slot] = 0;
                    bulletWidth[slot] = 32;
                    bulletHeight[slot] = 32;
                    bulletHitWidth[slot] = 12;
                    bulletHitHeight[slot] = 12;
                    bulletDamage[slot] = 30;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 80;
                    bulletSprite[slot] = 4;
                }
            }
            enemyX[index] += FIXED_EIGHT;
        }
        // The frames after each heavy volley (151 to 159 odd, 198 to 206 even) show a white
        // 16-pixel disc (effect type 5) in front; at 159 and 207 the boss stops.
        if (phase256 - 198 == 0 || phase256 - 200 == 0 || phase256 - 202 == 0 || phase256 - 204 == 0
                || phase256 - 206 == 0 || phase256 - 151 == 0 || phase256 - 153 == 0 || phase256 - 155 == 0
                || phase256 - 157 == 0 || phase256 - 159 == 0) {
            for (int slot = 31; slot >= 0; slot--) {
                if ((effectFlags[slot] & 0x800) != 0) {
                    effectX[slot] = enemyX[index] - 1048576;
                    effectY[slot] = enemyY[index] + 1441792;
                    effectVelX[slot] = 0;
                    effectVelY[slot] = 0;
                    effectType[slot] = 5;
                    effectFlags[slot] = effectFlags[slot] & ~0x800;
                    effectLife[slot] = 1;
                    break;
                }
            }
        }
        if (phase256 - 207 == 0 || phase256 - 159 == 0) {
            enemyVelX[index] = 0;
        }
    }

    /**
     * Cycle of 31: at counts 12, 10, ..., 2 it fires up to six large aimed shots two frames apart
     * and stops the enemy while firing. The muzzle is 10 pixels left of x or 22 pixels right of it
     * by facing (655360 and 1441792), and the shots live 10 frames.
     */
    public void spawnLaunch(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 31;
        }
        if (enemyTimer[index] == 2 || enemyTimer[index] == 4 || enemyTimer[index] == 6 || enemyTimer[index] == 8
                || enemyTimer[index] == 10 || enemyTimer[index] == 12) {
            int centerX = (enemyX[index] >> 16) + (enemyWidth[index] >> 1);
            int centerY = (enemyY[index] >> 16) + (enemyHeight[index] >> 1);
            int deltaX = (playerX >> 16) + 8 - centerX;
            int deltaY = (playerY >> 16) + 16 - centerY;
            int muzzleX;
            if ((enemyFlags[index] & 1) != 0) {
                muzzleX = -655360;
                if (deltaX > 0) {
                    return;
                }
            } else {
                muzzleX = 1441792;
                if (deltaX < 0) {
                    return;
                }
            }
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    enemyVelX[index] = 0;
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    bulletX[slot] = enemyX[index] + muzzleX;
                    bulletY[slot] = centerY - 10 << 16;
                    bulletVelX[slot] = 5 * bulletVelX[slot];
                    bulletVelY[slot] = 5 * bulletVelY[slot];
                    bulletWidth[slot] = 20;
                    bulletHeight[slot] = 20;
                    bulletHitWidth[slot] = 8;
                    bulletHitHeight[slot] = 8;
                    bulletDamage[slot] = 8;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 10;
                    bulletSprite[slot] = 5;
                }
            }
        }
    }

    /**
     * 1024-frame cycle. At 30 of every 32 frames: a large slow aimed shot (sprite 15, twice table
     * speed) from the left edge, 27 pixels down. At 4 and 8 of every 16 frames: three aimed shots
     * at 5, 6 and 7 times table speed from (x + 10, y + 67).
     */
    public void spawnTurretBurst(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 1024;
        }
        if ((enemyTimer[index] & 0x1f) == 30) {
            int originX = enemyX[index] >> 16;
            int originY = (enemyY[index] >> 16) + 27;
            int deltaX = (playerX >> 16) + 8 - originX;
            int deltaY = (playerY >> 16) + 16 - originY;
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    setBulletVelocity(index, deltaX, deltaY, slot);
                    bulletX[slot] = originX << 16;
                    bulletY[slot] = originY << 16;
                    bulletVelX[slot] = 2 * bulletVelX[slot];
                    bulletVelY[slot] = 2 * bulletVelY[slot];
                    bulletWidth[slot] = 32;
                    bulletHeight[slot] = 32;
                    bulletHitWidth[slot] = 12;
                    bulletHitHeight[slot] = 12;
                    bulletDamage[slot] = 4;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 60;
                    bulletSprite[slot] = 15;
                }
            }
        }
        if ((enemyTimer[index] & 0xf) == 4 || (enemyTimer[index] & 0xf) == 8) {
            int originX = (enemyX[index] >> 16) + 10;
            int originY = (enemyY[index] >> 16) + 67;
            int deltaX = (playerX >> 16) + 8 - originX;
            int deltaY = (playerY >> 16) + 16 - originY;
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                for (int i = 2; i >= 0; i--) {
                    int slot = findFreeBulletSlot();
                    if (slot > 0) {
                        slot--;
                        setBulletVelocity(index, deltaX, deltaY, slot);
                        bulletX[slot] = originX << 16;
                        bulletY[slot] = originY << 16;
                        bulletVelX[slot] = (7 - i) * bulletVelX[slot];
                        bulletVelY[slot] = (7 - i) * bulletVelY[slot];
                        bulletWidth[slot] = 6;
                        bulletHeight[slot] = 6;
                        bulletHitWidth[slot] = 3;
                        bulletHitHeight[slot] = 3;
                        bulletDamage[slot] = 8;
                        bulletFlags[slot] = 0;
                        bulletLife[slot] = 40;
                        bulletSprite[slot] = 2;
                    }
                }
                return;
            }
        }
    }

    /**
     * 1023-frame cycle used in the later phases: diagonal pairs, an aimed spread, a three-row
     * laser and arcing bombs.
     */
    public void spawnBossVolley(int index) {
        if (enemyTimer[index] == 0) {
            enemyTimer[index] = 1023;
        }
        int phase32 = enemyTimer[index] & 0x1f;
        // At odd counts 5 to 17 of every 32 frames: two small bullets from 14 pixels across and 48
        // down, both heading down and left at mirrored angles.
        if (phase32 == 5 || phase32 == 7 || phase32 == 9 || phase32 == 11 || phase32 == 13 || phase32 == 15
                || phase32 == 17) {
            int slot = findFreeBulletSlot();
            if (slot > 0) {
                slot--;
                bulletX[slot] = enemyX[index] + 917504;
                bulletY[slot] = enemyY[index] + 3145728;
                bulletVelX[slot] = -340787;
                bulletVelY[slot] = 196608;
                bulletWidth[slot] = 4;
                bulletHeight[slot] = 4;
                bulletHitWidth[slot] = 2;
                bulletHitHeight[slot] = 2;
                bulletDamage[slot] = 2;
                bulletFlags[slot] = 0;
                bulletLife[slot] = 40;
                bulletSprite[slot] = 2;
            }
            int secondSlot = findFreeBulletSlot();
            if (secondSlot > 0) {
                secondSlot--;
                bulletX[secondSlot] = enemyX[index] + 917504;
                bulletY[secondSlot] = enemyY[index] + 3145728;
                bulletVelX[secondSlot] = -196608;
                bulletVelY[secondSlot] = 340787;
                bulletWidth[secondSlot] = 4;
                bulletHeight[secondSlot] = 4;
                bulletHitWidth[secondSlot] = 2;
                bulletHitHeight[secondSlot] = 2;
                bulletDamage[secondSlot] = 2;
                bulletFlags[secondSlot] = 0;
                bulletLife[secondSlot] = 40;
                bulletSprite[secondSlot] = 2;
            }
        }
        // At 20 of every 32 frames: three large aimed shots at 4, 5 and 6 times table speed from
        // 100 pixels down.
        if ((enemyTimer[index] & 0x1f) == 20) {
            int originX = enemyX[index] >> 16;
            int originY = (enemyY[index] >> 16) + 100;
            int deltaX = (playerX >> 16) + 8 - originX;
            int deltaY = (playerY >> 16) + 16 - originY;
            if (deltaX - 112 < 0 && deltaX + 112 > 0 && deltaY - 112 < 0 && deltaY + 112 > 0) {
                for (int i = 2; i >= 0; i--) {
                    int slot = findFreeBulletSlot();
                    if (slot > 0) {
                        slot--;
                        setBulletVelocity(index, deltaX, deltaY, slot);
                        bulletX[slot] = originX << 16;
                        bulletY[slot] = originY << 16;
                        bulletVelX[slot] = (6 - i) * bulletVelX[slot];
                        bulletVelY[slot] = (6 - i) * bulletVelY[slot];
                        bulletWidth[slot] = 32;
                        bulletHeight[slot] = 32;
                        bulletHitWidth[slot] = 12;
                        bulletHitHeight[slot] = 12;
                        bulletDamage[slot] = 8;
                        bulletFlags[slot] = 0;
                        bulletLife[slot] = 40;
                        bulletSprite[slot] = 16;
                    }
                }
            }
        }
        // Adding 64 shifts the laser window: laserPhase is 0 to 5 while the counter is 64 to 69
        // modulo 128; a counter of 69 gives 133 & 127 = 5.
        int laserPhase = enemyTimer[index] + 64 & 0x7f;
        // The laser is three rows 16 pixels apart, starting 56 pixels down. Its far segment
        // (sprites 6 to 8) appears at phase 5, the middle segment (9 to 11) at phases 0 to 4, and
        // the near segment (12 to 14) at phases 0 to 5.
        if (laserPhase - 5 == 0) {
            for (int i = 2; i >= 0; i--) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index] - 2097152;
                    bulletY[slot] = enemyY[index] + 3670016 + (i << 4 << 16);
                    bulletVelX[slot] = -1048576;
                    bulletVelY[slot] = 0;
                    bulletWidth[slot] = 16;
                    bulletHeight[slot] = 16;
                    bulletHitWidth[slot] = 8;
                    bulletHitHeight[slot] = 8;
                    bulletDamage[slot] = 16;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 20;
                    bulletSprite[slot] = 6 + i;
                }
            }
        }
        if (laserPhase - 4 <= 0) {
            for (int i = 2; i >= 0; i--) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index] - 2097152;
                    bulletY[slot] = enemyY[index] + 3670016 + (i << 4 << 16);
                    bulletVelX[slot] = -1048576;
                    bulletVelY[slot] = 0;
                    bulletWidth[slot] = 16;
                    bulletHeight[slot] = 16;
                    bulletHitWidth[slot] = 8;
                    bulletHitHeight[slot] = 8;
                    bulletDamage[slot] = 16;
                    bulletFlags[slot] = 0;
                    bulletLife[slot] = 20;
                    bulletSprite[slot] = 9 + i;
                }
            }
        }
        if (laserPhase - 5 <= 0) {
            for (int i = 2; i >= 0; i--) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index] - 1048576;
                    bulletY[slot] = enemyY[index] + 3670016 + (i << 4 << 16);
                    bulletVelX[slot] = -1048576;
                    bulletVelY[slot] = 0;
                    bulletWidth[slot] = 16;
                    bulletHeight[slot] = 16;
                    bulletHitWidth[slot] = 8;
                    bulletHitHeight[slot] = 8;
                    bulletDamage[slot] = 16;
                    bulletFlags[slot] = 0;
                    // Life 0 means the next bullet update frees this segment after one move and
                    // hit test, so it must be spawned again each frame.
                    bulletLife[slot] = 0;
                    bulletSprite[slot] = 12 + i;
                }
            }
        }
        // Even phases 6 to 16 after the laser show a 32-pixel white disc (effect type 4).
        if (laserPhase - 6 == 0 || laserPhase - 8 == 0 || laserPhase - 10 == 0 || laserPhase - 12 == 0
                || laserPhase - 14 == 0 || laserPhase - 16 == 0) {
            for (int slot = 31; slot >= 0; slot--) {
                if ((effectFlags[slot] & 0x800) != 0) {
                    effectX[slot] = enemyX[index] - 1048576;
                    effectY[slot] = enemyY[index] + 4194304;
                    effectVelX[slot] = 0;
                    effectVelY[slot] = 0;
                    effectType[slot] = 4;
                    effectFlags[slot] = effectFlags[slot] & ~0x800;
                    effectLife[slot] = 1;
                    break;
                }
            }
        }
        // At 10 of every 64 frames: five bombs with gravity, thrown up and to the left, faster for
        // higher i.
        if ((enemyTimer[index] & 0x3f) == 10) {
            for (int i = 4; i >= 0; i--) {
                int slot = findFreeBulletSlot();
                if (slot > 0) {
                    slot--;
                    bulletX[slot] = enemyX[index] + 786432;
                    bulletY[slot] = enemyY[index] + 7208960;
                    bulletVelX[slot] = -(FIXED_TWO + FIXED_ONE * i);
                    bulletVelY[slot] = -FIXED_NINE;
                    bulletWidth[slot] = 8;
                    bulletHeight[slot] = 8;
                    bulletHitWidth[slot] = 4;
                    bulletHitHeight[slot] = 4;
                    bulletDamage[slot] = 16;
                    bulletFlags[slot] = 1;
                    bulletLife[slot] = 80;
                    bulletSprite[slot] = 3;
                }
            }
            return;
        }
    }

    /** Returns the free bullet slot plus one, or 0 when every slot is in use. */
    public int findFreeBulletSlot() {
        // Scanning from the top means the highest free slots are reused first.
        for (int i = bulletCount - 1; i >= 0; i--) {
            if ((bulletFlags[i] & 0x800) != 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Looks up an aimed velocity: the absolute distances divided by 16 give a row and column into
     * PlayCanvas.aimVelocity, read transposed for y, and the signs are then restored. Callers keep
     * both distances under 112, so both indexes are 0 to 6; dx -40 and dy 20 give column 2 and row
     * 1, so velX is -aimVelocity[1][2] and velY is aimVelocity[2][1]. Callers then scale the
     * result.
     */
    public void setBulletVelocity(int enemy, int deltaX, int deltaY, int slot) {
        int signX = 1;
        int signY = 1;
        if (deltaX < 0) {
            signX = -1;
            deltaX = -deltaX;
        }
        if (deltaY < 0) {
            signY = -1;
            deltaY = -deltaY;
        }
        int column = deltaX >> 4;
        int row = deltaY >> 4;
        bulletVelX[slot] = signX * PlayCanvas.aimVelocity[row][column];
        bulletVelY[slot] = signY * PlayCanvas.aimVelocity[column][row];
    }

    /**
     * Moves each live bullet, applies gravity, ends it on a blocking tile, tests the guard box and
     * then the player's body, and frees it once its life is gone.
     */
    public void updateBullets() {
        // Body box in whole pixels: x + 8 to x + 24 across, y to y + 32 down.
        int playerTop = playerY >> 16;
        int playerBottom = playerTop + 32;
        int playerLeft = (playerX >> 16) + 16 - 8;
        int playerRight = playerLeft + 16;
        int guardTop = playerY >> 16;
        int guardBottom = guardTop + 32;
        int guardRight;
        int guardLeft;
        // Guard box: 16 pixels wide in front of the 32-pixel frame, at x - 16 to x when facing
        // left and x + 32 to x + 48 when facing right.
        if ((playerFlags & 1) != 0) {
            guardRight = playerX >> 16;
            guardLeft = guardRight - 16;
        } else {
            guardLeft = (playerX >> 16) + 32;
            guardRight = guardLeft + 16;
        }
        for (int i = bulletCount - 1; i >= 0; i--) {
            if ((bulletFlags[i] & 0x800) == 0) {
                bulletX[i] += bulletVelX[i];
                bulletY[i] += bulletVelY[i];
                // Bullet flag 1 adds gravity of about 0.4 px per frame each frame.
                if ((bulletFlags[i] & 1) != 0) {
                    bulletVelY[i] += FIXED_0_4;
                }
                bulletLife[i]--;
                // Sprites 4 and up leave the heavy spark (17); smaller ones leave the light spark
                // (16).
                if (getTileType(bulletX[i], bulletY[i], bulletWidth[i], bulletHeight[i]) != 0) {
                    if (bulletSprite[i] - 4 >= 0) {
                        spawnEffect(bulletX[i], bulletY[i], 17);
                    } else {
                        spawnEffect(bulletX[i], bulletY[i], 16);
                    }
                    bulletLife[i] = 0;
                }
                int left = (bulletX[i] >> 16) + (bulletWidth[i] >> 1) - bulletHitWidth[i];
                int right = left + (bulletHitWidth[i] << 1);
                int top = (bulletY[i] >> 16) + (bulletHeight[i] >> 1) - bulletHitHeight[i];
                int bottom = top + (bulletHitHeight[i] << 1);
                // Guarding needs the idle bit 0x400. Across, the hit box must start left of
                // guardLeft and end right of guardRight; down, it only has to overlap.
                if ((playerFlags & 0x400) != 0 && left - guardLeft < 0 && right - guardRight > 0
                        && top - guardBottom < 0 && bottom - guardTop > 0) {
                    if (bulletSprite[i] - 4 >= 0) {
                        spawnEffect(bulletX[i], bulletY[i], 17);
                        // Heavy bullets push a guarding player by half their x speed.
                        // updatePlayerState has already moved the player this frame, so the push
                        // moves the player on the next frame and is then cleared. Sprite 4 also
                        // turns the player to face left, and sprites 15 and 16 push without being
                        // stopped.
                        switch (bulletSprite[i]) {
                            case 4:
                                playerFlags |= 1;
                                playerVelX += bulletVelX[i] / 2;
                                bulletLife[i] = 0;
                                break;
                            case 5:
                                playerVelX += bulletVelX[i] / 2;
                                bulletLife[i] = 0;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                playerVelX += bulletVelX[i] / 2;
                                bulletLife[i] = 0;
                                break;
                            case 15:
                            case 16:
                                playerVelX += bulletVelX[i] / 2;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Light bullets are simply stopped by the guard.
                        spawnEffect(bulletX[i], bulletY[i], 16);
                        bulletLife[i] = 0;
                    }
                }
                // A bullet stopped earlier in this frame has life 0 and cannot also hit the body.
                if (bulletLife[i] != 0 && left - playerRight < 0 && right - playerLeft > 0
                        && top - playerBottom < 0 && bottom - playerTop > 0) {
                    playerHealth -= bulletDamage[i];
                    // Marks the player hit, which skips one player draw.
                    playerFlags |= 0x200;
                    bulletLife[i] = 0;
                }
                if (bulletLife[i] <= 0) {
                    bulletFlags[i] = 2048;
                }
            }
        }
    }

    /**
     * Keeps the camera near a target offset from the player on the side the player faces: within
     * CAMERA_SNAP_RANGE it snaps to the target, and otherwise it moves CAMERA_STEP per frame
     * toward it. It then clamps to the map, keeping cameraMargin[stage] from each edge.
     */
    public void clampCamera() {
        if ((playerFlags & 1) == 0) {
            if (cameraX - (playerX + CAMERA_OFFSET_X_RIGHT + CAMERA_SNAP_RANGE) < 0) {
                if (cameraX - (playerX + CAMERA_OFFSET_X_RIGHT - CAMERA_SNAP_RANGE) > 0) {
                    cameraX = playerX + CAMERA_OFFSET_X_RIGHT;
                } else {
                    cameraX += CAMERA_STEP;
                }
            } else {
                cameraX -= CAMERA_STEP;
            }
        } else if (cameraX - (playerX + CAMERA_OFFSET_X_LEFT + CAMERA_SNAP_RANGE) < 0) {
            if (cameraX - (playerX + CAMERA_OFFSET_X_LEFT - CAMERA_SNAP_RANGE) > 0) {
                cameraX = playerX + CAMERA_OFFSET_X_LEFT;
            } else {
                cameraX += CAMERA_STEP;
            }
        } else {
            cameraX -= CAMERA_STEP;
        }
        // Vertically, the camera snaps at once when the player moves down past the range, climbs
        // CAMERA_STEP per frame when the player is more than 16 pixels plus the range above, and
        // holds still inside that band.
        if (cameraY - (playerY + CAMERA_OFFSET_Y + 1048576 + CAMERA_SNAP_RANGE) < 0) {
            if (cameraY - (playerY + CAMERA_OFFSET_Y - CAMERA_SNAP_RANGE) <= 0) {
                cameraY = playerY + CAMERA_OFFSET_Y;
            }
        } else {
            cameraY -= CAMERA_STEP;
        }
        if (cameraX - PlayCanvas.cameraMargin[stage] < 0) {
            cameraX = PlayCanvas.cameraMargin[stage];
        } else if (cameraX - (((mapWidth << 4) - VIEW_WIDTH << 16) - PlayCanvas.cameraMargin[stage]) > 0) {
            // The map is mapWidth << 4 pixels wide, so the view's left edge can go up to that
            // width minus VIEW_WIDTH, converted to 16.16.
            cameraX = ((mapWidth << 4) - VIEW_WIDTH << 16) - PlayCanvas.cameraMargin[stage];
        }
        if (cameraY - PlayCanvas.cameraMargin[stage] < 0) {
            cameraY = PlayCanvas.cameraMargin[stage];
        } else if (cameraY - (((mapHeight << 4) - VIEW_HEIGHT << 16) - PlayCanvas.cameraMargin[stage]) > 0) {
            cameraY = ((mapHeight << 4) - VIEW_HEIGHT << 16) - PlayCanvas.cameraMargin[stage];
        }
    }

    /**
     * Moves the player by its velocity against 16-pixel tiles. cols holds the left and right tile
     * columns of the solid box and rows its top, middle and bottom rows, at the next position. One
     * of five branches runs (on a floor, or in the air moving right or left while rising or
     * falling); each tests walls first, then the ceiling or floor, and then resolves the leading
     * corner with the corrected position. Type 1 blocks from every side, type 4 only feet coming
     * down through its top.
     */
    public void moveWithCollision() {
        int[] cols = new int[2];
        int[] rows = new int[3];
        int nextX = playerX + playerVelX;
        int nextY = playerY + playerVelY;
        int moveX = playerVelX;
        int left = 8;
        int right = left + 16;
        cols[0] = (nextX >> 16) + left;
        // The right column is the one holding pixel x + 23, that is x + 8 + 16 - 1.
        cols[1] = cols[0] + 16 - 1 >> 4;
        cols[0] >>= 4;
        rows[0] = nextY >> 16;
        // Middle row at y + 16; the bottom row holds y + 31.
        rows[1] = rows[0] + 16 >> 4;
        rows[2] = rows[0] + 32 - 1 >> 4;
        rows[0] >>= 4;
        // On a floor: walls are tested on the top and middle rows only, then the feet are held on
        // a type 1 or 4 tile under either foot. Snapping sets y to the tile row's top minus 32, so
        // bottom row 8 puts y at 96.
        if ((playerFlags & 0x20) != 0) {
            if (playerVelX > 0) {
                switch (tileMap[rows[0]][cols[1]]) {
                    case 1:
                        playerX = (cols[1] << 4) - right << 16;
                        moveX = 0;
                        break;
                    default:
                        switch (tileMap[rows[1]][cols[1]]) {
                            case 1:
                                playerX = (cols[1] << 4) - right << 16;
                                moveX = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else if (playerVelX < 0) {
                switch (tileMap[rows[0]][cols[0]]) {
                    case 1:
                        playerX = (cols[0] + 1 << 4) - left << 16;
                        moveX = 0;
                        break;
                    default:
                        switch (tileMap[rows[1]][cols[0]]) {
                            case 1:
                                playerX = (cols[0] + 1 << 4) - left << 16;
                                moveX = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
            switch (tileMap[rows[2]][cols[0]]) {
                case 1:
                case 4:
                    playerY = (rows[2] << 4) - 32 << 16;
                    playerVelY = 0;
                    playerFlags |= 0x20;
                    playerFlags &= ~0x94;
                    break;
                default:
                    switch (tileMap[rows[2]][cols[1]]) {
                        case 1:
                        case 4:
                            playerY = (rows[2] << 4) - 32 << 16;
                            playerVelY = 0;
                            playerFlags |= 0x20;
                            playerFlags &= ~0x94;
                            break;
                        default:
                            // No floor under either foot: the player walks off and starts falling.
                            boostTimer = 0;
                            playerFlags |= 0x10;
                            playerFlags &= ~0x22;
                            playerAnim = 4;
                            break;
                    }
                    break;
            }
            playerX += moveX;
            playerY += playerVelY;
        } else if (playerVelX >= 0) {
            // Moving right, or not moving sideways, in the air. Rising tests walls on the middle
            // and bottom rows and the ceiling above the left side; the top-right corner is then
            // tested again with the corrected position.
            if (playerVelY <= 0) {
                switch (tileMap[rows[1]][cols[1]]) {
                    case 1:
                        playerX = (cols[1] << 4) - right << 16;
                        moveX = 0;
                        break;
                    default:
                        switch (tileMap[rows[2]][cols[1]]) {
                            case 1:
                                playerX = (cols[1] << 4) - right << 16;
                                moveX = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                switch (tileMap[rows[0]][cols[0]]) {
                    case 1:
                        playerY = rows[0] + 1 << 4 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x10;
                        playerFlags &= ~4;
                        playerAnim = 4;
                        break;
                    default:
                        break;
                }
                cols[1] = (playerX + moveX >> 16) + right - 1 >> 4;
                rows[0] = playerY + playerVelY >> 16 >> 4;
                switch (tileMap[rows[0]][cols[1]]) {
                    case 1: {
                        int ceiling = rows[0] + 1 << 4;
                        // A solid tile at the top-right corner is a ceiling only if the head
                        // crosses its bottom this frame; otherwise it is a wall and stops the
                        // sideways move.
                        if ((playerY >> 16) - ceiling >= 0 && (playerY + playerVelY >> 16) - ceiling <= 0) {
                            playerY = ceiling << 16;
                            playerVelY = 0;
                            playerFlags |= 0x10;
                            playerFlags &= ~4;
                            playerAnim = 4;
                            break;
                        }
                        playerX = (cols[1] << 4) - right << 16;
                        moveX = 0;
                        break;
                    }
                    default:
                        break;
                }
                playerX += moveX;
                playerY += playerVelY;
            } else {
                // Falling: walls on the top and middle rows, then the floor under the left foot,
                // where type 4 only catches feet that cross its top this frame.
                switch (tileMap[rows[0]][cols[1]]) {
                    case 1:
                        playerX = (cols[1] << 4) - right << 16;
                        moveX = 0;
                        break;
                    default:
                        switch (tileMap[rows[1]][cols[1]]) {
                            case 1:
                                playerX = (cols[1] << 4) - right << 16;
                                moveX = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                switch (tileMap[rows[2]][cols[0]]) {
                    case 1:
                        playerY = (rows[2] << 4) - 32 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x20;
                        playerFlags &= ~0xd4;
                        break;
                    case 4: {
                        int floor = rows[2] << 4;
                        if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                            playerY = floor - 32 << 16;
                            playerVelY = 0;
                            playerFlags |= 0x20;
                            playerFlags &= ~0xd4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                cols[1] = (playerX + moveX >> 16) + right - 1 >> 4;
                rows[2] = (playerY + playerVelY >> 16) + 32 - 1 >> 4;
                switch (tileMap[rows[2]][cols[1]]) {
                    case 1: {
                        int floor = rows[2] << 4;
                        // At the bottom-right corner, a solid tile is a floor if the feet cross
                        // its top, a wall if the player is moving sideways, and a floor otherwise.
                        if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                            playerY = floor - 32 << 16;
                            playerVelY = 0;
                            playerFlags |= 0x20;
                            playerFlags &= ~0xd4;
                            break;
                        }
                        if (playerVelX != 0) {
                            playerX = (cols[1] << 4) - right << 16;
                            moveX = 0;
                            break;
                        }
                        playerY = floor - 32 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x20;
                        playerFlags &= ~0xd4;
                        break;
                    }
                    case 4: {
                        int floor = rows[2] << 4;
                        if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                            playerY = floor - 32 << 16;
                            playerVelY = 0;
                            playerFlags |= 0x20;
                            playerFlags &= ~0xd4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                playerX += moveX;
                playerY += playerVelY;
            }
        } else if (playerVelY <= 0) {
            // Moving left: the same steps as above with the two columns swapped.
            switch (tileMap[rows[1]][cols[0]]) {
                case 1:
                    playerX = (cols[0] + 1 << 4) - left << 16;
                    moveX = 0;
                    break;
                default:
                    switch (tileMap[rows[2]][cols[0]]) {
                        case 1:
                            playerX = (cols[0] + 1 << 4) - left << 16;
                            moveX = 0;
                            break;
                        default:
                            break;
                    }
                    break;
            }
            switch (tileMap[rows[0]][cols[1]]) {
                case 1:
                    playerY = rows[0] + 1 << 4 << 16;
                    playerVelY = 0;
                    playerFlags |= 0x10;
                    playerFlags &= ~4;
                    playerAnim = 4;
                    break;
                default:
                    break;
            }
            cols[0] = (playerX + moveX >> 16) + left >> 4;
            rows[0] = playerY + playerVelY >> 16 >> 4;
            switch (tileMap[rows[0]][cols[0]]) {
                case 1: {
                    int ceiling = rows[0] + 1 << 4;
                    if ((playerY >> 16) - ceiling >= 0 && (playerY + playerVelY >> 16) - ceiling <= 0) {
                        playerY = ceiling << 16;
                        playerVelY = 0;
                        playerFlags |= 0x10;
                        playerFlags &= ~4;
                        playerAnim = 4;
                        break;
                    }
                    playerX = (cols[0] + 1 << 4) - left << 16;
                    moveX = 0;
                    break;
                }
                default:
                    break;
            }
            playerX += moveX;
            playerY += playerVelY;
        } else {
            switch (tileMap[rows[0]][cols[0]]) {
                case 1:
                    playerX = (cols[0] + 1 << 4) - left << 16;
                    moveX = 0;
                    break;
                default:
                    switch (tileMap[rows[1]][cols[0]]) {
                        case 1:
                            playerX = (cols[0] + 1 << 4) - left << 16;
                            moveX = 0;
                            break;
                        default:
                            break;
                    }
                    break;
            }
            switch (tileMap[rows[2]][cols[1]]) {
                case 1:
                    playerY = (rows[2] << 4) - 32 << 16;
                    playerVelY = 0;
                    playerFlags |= 0x20;
                    playerFlags &= ~0xd4;
                    break;
                case 4: {
                    int floor = rows[2] << 4;
                    if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                        playerY = floor - 32 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x20;
                        playerFlags &= ~0xd4;
                    }
                    break;
                }
                default:
                    break;
            }
            cols[0] = (playerX + moveX >> 16) + left >> 4;
            rows[2] = (playerY + playerVelY >> 16) + 32 - 1 >> 4;
            switch (tileMap[rows[2]][cols[0]]) {
                case 1: {
                    int floor = rows[2] << 4;
                    if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                        playerY = floor - 32 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x20;
                        playerFlags &= ~0xd4;
                        break;
                    }
                    playerX = (cols[0] + 1 << 4) - left << 16;
                    moveX = 0;
                    break;
                }
                case 4: {
                    int floor = rows[2] << 4;
                    if ((playerY >> 16) + 32 - floor <= 0 && (playerY + playerVelY >> 16) + 32 - floor >= 0) {
                        playerY = floor - 32 << 16;
                        playerVelY = 0;
                        playerFlags |= 0x20;
                        playerFlags &= ~0xd4;
                    }
                    break;
                }
                default:
                    break;
            }
            playerX += moveX;
            playerY += playerVelY;
        }
    }

    /**
     * Reports how an enemy box sits in the map as bits. Bits 1 and 2 mean the row just below the
     * box is empty (0) under the left or right column. At most one wall bit is added: the first
     * solid (type 1) corner found, in the order top-left 4, top-right 8, bottom-left 0x10,
     * bottom-right 0x20. For y 96 and height 16, the row below is 112 >> 4 = 7 and the last row
     * inside is 111 >> 4 = 6.
     */
    public int getTileCollision(int x, int y, int width, int height) {
        int[] cols = new int[2];
        int[] rows = new int[3];
        cols[0] = x >> 16 >> 4;
        cols[1] = (x >> 16) + width - 1 >> 4;
        rows[0] = y >> 16 >> 4;
        int result = 0;
        rows[1] = (y >> 16) + height >> 4;
        if (tileMap[rows[1]][cols[0]] == 0) {
            result |= 1;
        }
        if (tileMap[rows[1]][cols[1]] == 0) {
            result |= 2;
        }
        // Reused for the last row inside the box once the tests on the row below are done.
        rows[1] = (y >> 16) + height - 1 >> 4;
        switch (tileMap[rows[0]][cols[0]]) {
            case 1:
                return result | 4;
            default:
                switch (tileMap[rows[0]][cols[1]]) {
                    case 1:
                        return result | 8;
                    default:
                        switch (tileMap[rows[1]][cols[0]]) {
                            case 1:
                                return result | 0x10;
                            default:
                                switch (tileMap[rows[1]][cols[1]]) {
                                    case 1:
                                        return result | 0x20;
                                    default:
                                        return result;
                                }
                        }
                }
        }
    }

    /**
     * Returns the tile under the centre of a box, but only 1 or 2; every other value, floor type 4
     * included, counts as open for shots and bullets.
     */
    public int getTileType(int x, int y, int width, int height) {
        switch (tileMap[(y >> 16) + (height >> 1) >> 4][(x >> 16) + (width >> 1) >> 4]) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /** Returns the hit enemy index plus one, or 0 when nothing is hit. */
    public int findHitEnemy(int x, int y, int width, int height) {
        int[] xs = new int[2];
        int[] ys = new int[2];
        xs[0] = x >> 16;
        ys[0] = y >> 16;
        xs[1] = xs[0] + width;
        ys[1] = ys[0] + height;
        // Overlap is strict on all sides and counts inactive enemies too; when several overlap,
        // the highest index wins.
        for (int i = enemyCount - 1; i >= 0; i--) {
            if ((enemyFlags[i] & 0x800) == 0 && xs[0] - ((enemyX[i] >> 16) + enemyWidth[i]) < 0
                    && xs[1] - (enemyX[i] >> 16) > 0
                    && ys[0] - ((enemyY[i] >> 16) + enemyHeight[i]) < 0 && ys[1] - (enemyY[i] >> 16) > 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Draws back to front: backdrop, background tiles, player shots, player, flash, enemies,
     * effects and enemy bullets, so bullets end up on top.
     */
    public void drawGame() {
        fillGameArea(0, 0, 0);
        prepareFrame();
        // Stage 0's backdrop is fixed at canvas row 20, stage 1 uses the scrolling tiles, and the
        // other stages place their backdrop with backgroundOffsetY.
        switch (stage) {
            case 0:
                gfx.drawImage(backImage, offsetX, 20, 0);
                break;
            case 1:
                drawScrollBackground();
                break;
            default:
                gfx.drawImage(backImage, offsetX, PlayCanvas.backgroundOffsetY[stage] + offsetY, 0);
                break;
        }
        drawBackgroundTiles();
        drawShots();
        drawPlayer();
        drawFlash();
        drawEnemies();
        drawEffects();
        drawBullets();
    }

    /**
     * Converts world to screen as ((playerX - cameraX) >> 16) * 3 / 2 plus the offset, so a player
     * 40 pixels right of the camera is drawn at offsetX + 60. When hit (0x200), the player is
     * skipped for one draw and the bit is cleared, which makes damage flicker.
     */
    public void drawPlayer() {
        if ((playerFlags & 0x200) == 0) {
            int screenX = (playerX - cameraX >> 16) * 3 / 2 + offsetX;
            // Crouch images are drawn 15 pixels lower.
            if (crouching) {
                if ((playerFlags & 1) == 1) {
                    gfx.drawImage(crouchImages[0], screenX, 15 + (playerY - cameraY >> 16) * 3 / 2 + offsetY, 0);
                } else {
                    gfx.drawImage(crouchImages[1], screenX, 15 + (playerY - cameraY >> 16) * 3 / 2 + offsetY, 0);
                }
            } else if (!powerMode) {
                gfx.drawImage(playerImages[playerFlags & 1][PlayCanvas.playerFrames[playerAnim][animFrame]], screenX,
                        (playerY - cameraY >> 16) * 3 / 2 + offsetY, 0);
            } else {
                int screenY = (playerY - cameraY >> 16) * 3 / 2 + offsetY;
                // Power mode maps frames 1, 2 and 3 to image pairs and any other frame to the
                // frame-1 pair; within a pair the first image is for facing left.
                switch (PlayCanvas.playerFrames[playerAnim][animFrame]) {
                    case 1:
                        if ((playerFlags & 1) == 1) {
                            gfx.drawImage(powerPlayerImages[0], screenX, screenY, 0);
                            break;
                        }
                        gfx.drawImage(powerPlayerImages[1], screenX, screenY, 0);
                        break;
                    case 2:
                        if ((playerFlags & 1) == 1) {
                            gfx.drawImage(powerPlayerImages[2], screenX, screenY, 0);
                            break;
                        }
                        gfx.drawImage(powerPlayerImages[3], screenX, screenY, 0);
                        break;
                    case 3:
                        if ((playerFlags & 1) == 1) {
                            gfx.drawImage(powerPlayerImages[4], screenX, screenY, 0);
                            break;
                        }
                        gfx.drawImage(powerPlayerImages[5], screenX, screenY, 0);
                        break;
                    default:
                        if ((playerFlags & 1) == 1) {
                            gfx.drawImage(powerPlayerImages[0], screenX, screenY, 0);
                            break;
                        }
                        gfx.drawImage(powerPlayerImages[1], screenX, screenY, 0);
                        break;
                }
            }
        } else {
            playerFlags &= ~0x200;
        }
    }

    public void drawFlash() {}

    /**
     * Draws live shots inside the view, CULL_WIDTH by CULL_HEIGHT from the camera, and ends any
     * shot outside it, so that shot is freed on the next shot update.
     */
    public void drawShots() {
        int viewRight = (cameraX >> 16) + CULL_WIDTH;
        int viewLeft = cameraX >> 16;
        int viewTop = cameraY >> 16;
        int viewBottom = (cameraY >> 16) + CULL_HEIGHT;
        for (int i = 7; i >= 0; i--) {
            if ((shotFlags[i] & 0x800) == 0) {
                if ((shotX[i] >> 16) - viewRight < 0 && (shotX[i] >> 16) + shotWidth[i] - viewLeft > 0) {
                    if ((shotY[i] >> 16) - viewBottom < 0 && (shotY[i] >> 16) + shotHeight[i] - viewTop > 0) {
                        // Kind 1 draws the weapon image; any other kind draws the trail and the
                        // trailing sparks.
                        if (shotStates[i][0] == 1) {
                            gfx.drawImage(shotImages[weaponType], (shotX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                    (shotY[i] - cameraY >> 16) * 3 / 2 + offsetY - 4, 0);
                        } else {
                            gfx.drawImage(trailImages[shotDirection], (shotX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                    (shotY[i] - cameraY >> 16) * 3 / 2 + offsetY - 4, 0);
                            // Spark count: on a power shot's draws 1 to 4 there are 1 to 4 sparks
                            // in frame 0; draws 5 and 6 show four sparks in frames 1 and 2; from
                            // draw 7 on, count 5 hides them.
                            if (shotStates[i][1] < 4) {
                                shotStates[i][1]++;
                            } else if (shotStates[i][2] == 0) {
                                shotStates[i][2] = 1;
                            } else if (shotStates[i][2] == 1) {
                                shotStates[i][2] = 2;
                            } else {
                                shotStates[i][2] = 0;
                                shotStates[i][1] = 5;
                            }
                            if (shotStates[i][1] != 5) {
                                for (int j = 0; j < shotStates[i][1]; j++) {
                                    // Sparks trail behind the shot, 10 pixels apart: to the left
                                    // for shotDirection 0 and to the right otherwise.
                                    if (shotDirection == 0) {
                                        gfx.drawImage(sparkImages[shotStates[i][2]],
                                                (shotX[i] - cameraX >> 16) * 3 / 2 + offsetX - 16 - j * 10,
                                                (shotY[i] - cameraY >> 16) * 3 / 2 + offsetY - 4 - 6, 0);
                                    } else {
                                        gfx.drawImage(sparkImages[shotStates[i][2]],
                                                (shotX[i] - cameraX >> 16) * 3 / 2 + offsetX + 10 + j * 10,
                                                (shotY[i] - cameraY >> 16) * 3 / 2 + offsetY - 4 - 6, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        shotLife[i] = 0;
                        shotStates[i][0] = 0;
                    }
                } else {
                    shotLife[i] = 0;
                    shotStates[i][0] = 0;
                }
            }
        }
    }

    /**
     * Effect types 4 and 5 are white discs of 32 and 16 pixels. Other types draw frame
     * effectFrames[type][life] only once life is below 4. The view test allows 32 pixels for the
     * effect's size.
     */
    public void drawEffects() {
        int viewRight = (cameraX >> 16) + CULL_WIDTH;
        int viewLeft = cameraX >> 16;
        int viewTop = cameraY >> 16;
        int viewBottom = (cameraY >> 16) + CULL_HEIGHT;
        for (int i = 31; i >= 0; i--) {
            if ((effectFlags[i] & 0x800) == 0 && (effectX[i] >> 16) - viewRight < 0
                    && (effectX[i] >> 16) + 32 - viewLeft > 0
                    && (effectY[i] >> 16) - viewBottom < 0 && (effectY[i] >> 16) + 32 - viewTop > 0) {
                switch (effectType[i]) {
                    case 4:
                        gfx.setColor(255, 255, 255);
                        gfx.fillArc((effectX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                (effectY[i] - cameraY >> 16) * 3 / 2 + offsetY, 32, 32, 0, 360);
                        break;
                    case 5:
                        gfx.setColor(255, 255, 255);
                        gfx.fillArc((effectX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                (effectY[i] - cameraY >> 16) * 3 / 2 + offsetY, 16, 16, 0, 360);
                        break;
                    default:
                        if (effectLife[i] - 4 < 0) {
                            gfx.drawImage(effectImages[PlayCanvas.effectFrames[effectType[i]][effectLife[i]]],
                                    (effectX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                    (effectY[i] - cameraY >> 16) * 3 / 2 + offsetY, 0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws enemies in view. A hit (0x200) skips one draw and clears the bit. The frame comes from
     * enemyFrames by sprite and the low 3 bits of the animation counter, and image row 1 is used
     * when facing left.
     */
    public void drawEnemies() {
        int viewRight = (cameraX >> 16) + CULL_WIDTH;
        int viewLeft = cameraX >> 16;
        int viewTop = cameraY >> 16;
        int viewBottom = (cameraY >> 16) + CULL_HEIGHT;
        for (int i = enemyCount - 1; i >= 0; i--) {
            if ((enemyFlags[i] & 0x800) == 0 && (enemyX[i] >> 16) - viewRight < 0
                    && (enemyX[i] >> 16) + enemyWidth[i] - viewLeft > 0
                    && (enemyY[i] >> 16) - viewBottom < 0 && (enemyY[i] >> 16) + enemyHeight[i] - viewTop > 0) {
                if ((enemyFlags[i] & 0x200) == 0) {
                    int frame = PlayCanvas.enemyFrames[enemySprite[i] - 1][enemyAnim[i] & 7];
                    if (frame != 0) {
                        gfx.drawImage(enemyImages[enemyFlags[i] & 1][frame],
                                (enemyX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                (enemyY[i] - cameraY >> 16) * 3 / 2 + offsetY, 0);
                    } else {
                        // Frame 0 runs a six-draw cycle, shared by all such enemies and drawn 12
                        // pixels higher: draws 0 and 1 use the frame-0 image, 2 and 3 the blink
                        // images, 4 and 5 the fade images, then it starts again. Each draw of any
                        // such enemy advances it.
                        switch (enemyBlinkFrame) {
                            case 0:
                            case 1:
                                gfx.drawImage(enemyImages[enemyFlags[i] & 1][frame],
                                        (enemyX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                        (enemyY[i] - cameraY >> 16) * 3 / 2 + offsetY - 12, 0);
                                enemyBlinkFrame++;
                                break;
                            case 2:
                            case 3:
                                gfx.drawImage(enemyBlinkImages[enemyFlags[i] & 1],
                                        (enemyX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                        (enemyY[i] - cameraY >> 16) * 3 / 2 + offsetY - 12, 0);
                                enemyBlinkFrame++;
                                break;
                            case 4:
                            case 5:
                                gfx.drawImage(enemyFadeImages[enemyFlags[i] & 1],
                                        (enemyX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                                        (enemyY[i] - cameraY >> 16) * 3 / 2 + offsetY - 12, 0);
                                if (enemyBlinkFrame == 5) {
                                    enemyBlinkFrame = 0;
                                    break;
                                }
                                enemyBlinkFrame++;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    enemyFlags[i] = enemyFlags[i] & ~0x200;
                }
            }
        }
    }

    /**
     * bulletSprite is one-based, hence the - 1.
     */
    public void drawBullets() {
        int viewRight = (cameraX >> 16) + CULL_WIDTH;
        int viewLeft = cameraX >> 16;
        int viewTop = cameraY >> 16;
        int viewBottom = (cameraY >> 16) + CULL_HEIGHT;
        for (int i = bulletCount - 1; i >= 0; i--) {
            if ((bulletFlags[i] & 0x800) == 0 && (bulletX[i] >> 16) - viewRight < 0
                    && (bulletX[i] >> 16) + bulletWidth[i] - viewLeft > 0
                    && (bulletY[i] >> 16) - viewBottom < 0 && (bulletY[i] >> 16) + bulletHeight[i] - viewTop > 0) {
                gfx.drawImage(bulletImages[bulletSprite[i] - 1], (bulletX[i] - cameraX >> 16) * 3 / 2 + offsetX,
                        (bulletY[i] - cameraY >> 16) * 3 / 2 + offsetY, 0);
            }
        }
    }

    public void prepareFrame() {}

    /**
     * Draws the 32-pixel background tiles that cover the view. The first tile is the camera
     * position >> 5, and the remainder (& 0x1f) shifts the tiles left and up. Four columns and
     * rows are drawn, plus a fifth when the remainder exceeds 16 across or 24 down; a scroll of 20
     * needs columns 0 to 4 to cover the view, spanning -20 to 140.
     */
    public void drawBackgroundTiles() {
        int lastCol = 3;
        int lastRow = 3;
        int firstCol = cameraX >> 16 >> 5;
        int firstRow = cameraY >> 16 >> 5;
        int scrollX = cameraX >> 16 & 0x1f;
        int scrollY = cameraY >> 16 & 0x1f;
        if (scrollX - 16 > 0) {
            lastCol = 4;
        }
        if (scrollY - 24 > 0) {
            lastRow = 4;
        }
        for (int row = lastRow; row >= 0; row--) {
            for (int col = lastCol; col >= 0; col--) {
                byte tile = backgroundMap[firstRow + row][firstCol + col];
                if (tile != 0) {
                    gfx.drawImage(tileImages[tile - 1], ((col << 5) - scrollX) * 3 / 2 + offsetX,
                            ((row << 5) - scrollY) * 3 / 2 + offsetY, 0);
                }
            }
        }
    }

    /**
     * Works like drawBackgroundTiles over scrollMap, with timer * 8, wrapped at 1024, added to the
     * vertical position and rows wrapped with & 3. As timer counts down in play, the offset falls
     * by 8 each frame and the tiles move down the screen. Columns do not wrap; stage 1 is 16 tiles
     * of 16 pixels wide, which the eight 32-pixel columns cover.
     */
    public void drawScrollBackground() {
        int lastCol = 3;
        int lastRow = 3;
        int firstCol = cameraX >> 16 >> 5;
        int firstRow = (cameraY >> 16) + (timer << 3 & 0x3ff) >> 5;
        int scrollX = cameraX >> 16 & 0x1f;
        int scrollY = (cameraY >> 16) + (timer << 3 & 0x3ff) & 0x1f;
        if (scrollX - 16 > 0) {
            lastCol = 4;
        }
        if (scrollY - 24 > 0) {
            lastRow = 4;
        }
        for (int row = lastRow; row >= 0; row--) {
            for (int col = lastCol; col >= 0; col--) {
                byte tile = scrollMap[firstRow + row & 3][firstCol + col];
                if (tile != 0) {
                    gfx.drawImage(tileImages[tile - 1], ((col << 5) - scrollX) * 3 / 2 + offsetX,
                            ((row << 5) - scrollY) * 3 / 2 + offsetY, 0);
                }
            }
        }
    }

    /**
     * Stage cleared: advances stage and unlocks it in level select, keeping stages unlocked before.
     * After the last stage, stage becomes 6 and level select keeps its six stages.
     */
    public void advanceStage() {
        stateFlags &= ~1;
        timer = 0;
        progress = 0;
        stage++;
        // Stage images are released before the result screen; the next stage is loaded from state
        // 18.
        releaseImages();
        unlockedLevels = Math.max(unlockedLevels, Math.min(stage + 1, 6));
        keysPressed = 0;
        state = 10;
    }

    public void updateWinScreen() {
        handleWinInput();
        advanceWinTimer();
        drawWinScreen();
    }

    /**
     * Confirm after the last stage, with stage 6, fades to the ending, state 13; otherwise it
     * fades to state 18, which loads the new stage.
     */
    public void handleWinInput() {
        if ((stateFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
            if (stage - 6 >= 0) {
                nextState = 13;
            } else {
                nextState = 18;
            }
            keysPressed = 0;
            stateFlags |= 1;
            stateFlags |= 2;
            return;
        }
    }

    public void advanceWinTimer() {
        timer++;
        progress = advanceFrameTimer(progress);
    }

    /**
     * After 14 paints the timer is held at 15, and the result image and two lines appear, chosen
     * by weapon and by stage - 1, the stage just cleared, since advanceStage has already raised
     * stage.
     */
    public void drawWinScreen() {
        String[][] firstLines = {{"要塞", "高36,000千米", "调和房间", "空气锁", "在外部大型的", "任务完成！"},
                {"从这个", "不久", "控制房间锁", "..生命反应？", "飞机起落和降落口", "调查结束"}};
        String[][] secondLines = {{"向内部冲进！", "到达上层！", "冲进！", "生命反应？", "生命反应！", "返回"},
                {"开始调查", "静止轨道", "确认解除", "确认", "在大型生命反应", "拆掉"}};
        if (timer - 14 >= 0) {
            timer = 15;
        }
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        if (timer - 14 >= 0) {
            gfx.drawImage(resultImages[0], 6 + offsetX, 15 + offsetY, 0);
            gfx.setColor(255, 255, 255);
            gfx.drawString(firstLines[weaponType][stage - 1], 12 + offsetX, 118 - (fontHeight >> 1) + offsetY, 0);
            gfx.drawString(secondLines[weaponType][stage - 1], 12 + offsetX, 145 - (fontHeight >> 1) + offsetY, 0);
        }
        drawTransition(progress);
    }

    public void startGameOver() {
        stateFlags &= ~1;
        timer = 0;
        progress = 0;
        keysPressed = 0;
        state = 12;
    }

    public void updateGameOver() {
        handleGameOverInput();
        advanceGameOverTimer();
        drawGameOver();
    }

    /**
     * 5 or FIRE retries the same stage from its mission screen (state 5), keeping its loaded
     * images; key 0 returns to the title through state 1.
     */
    public void handleGameOverInput() {
        if ((stateFlags & 1) == 0) {
            if ((keysPressed & 0x100020) != 0) {
                nextState = 5;
                keysPressed = 0;
                stateFlags |= 1;
                stateFlags |= 2;
                return;
            }
            if ((keysPressed & 1) != 0) {
                nextState = 1;
                keysPressed = 0;
                stateFlags |= 1;
                stateFlags |= 2;
                return;
            }
        }
    }

    public void advanceGameOverTimer() {
        timer++;
        progress = advanceFrameTimer(progress);
    }

    /**
     * Like drawWinScreen, the timer is held at 15 once it reaches 14, and the image and options
     * appear from then on.
     */
    public void drawGameOver() {
        if (timer - 14 >= 0) {
            timer = 15;
        }
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        if (timer - 14 >= 0) {
            gfx.drawImage(resultImages[1], 36 + offsetX, 15 + offsetY, 0);
            gfx.setColor(255, 255, 255);
            drawTextScaled("5)重新开始", 16, 73);
            drawTextScaled("0)回主菜单", 16, 91);
        }
        drawTransition(progress);
    }

    public void startEnding() {
        stateFlags &= ~1;
        stateFlags &= ~2;
        timer = 0;
        progress = 0;
        keysPressed = 0;
        state = 14;
    }

    /**
     * Scrolls the ending like the intro, 2 units per frame. Pressing or holding confirm adds 3
     * more frames per paint, and at 250 frames it fades to state 1.
     */
    public void updateEndingStory() {
        if (timer - 250 >= 0) {
            nextState = 1;
            keysPressed = 0;
            stateFlags |= 1;
            stateFlags |= 2;
        }
        if ((stateFlags & 1) == 0 && ((keysPressed & 0x100020) != 0 || (keysHeld & 0x100020) != 0)) {
            timer += 3;
            keysPressed = 0;
        }
        timer++;
        progress = advanceFrameTimer(progress);
        gfx.clipRect(offsetX, offsetY, 168, 168);
        fillGameArea(0, 0, 0);
        int scroll = timer << 1;
        gfx.setColor(128, 255, 255);
        drawTextScaled("-1907.7.15-", 0, 112 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("司令部", 12, 128 - scroll);
        drawTextScaled("在一段方面", 12, 144 - scroll);
        drawTextScaled("在正式发表", 12, 160 - scroll);
        gfx.setColor(255, 0, 255);
        drawTextScaled("要塞", 24, 176 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("的全体信息是", 12, 192 - scroll);
        gfx.setColor(255, 64, 64);
        drawTextScaled("被隐瞒了", 12, 208 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("..然而", 12, 256 - scroll);
        drawTextScaled("从这个", 12, 304 - scroll);
        drawTextScaled("半年后", 12, 320 - scroll);
        gfx.setColor(255, 0, 255);
        drawTextScaled("要塞", 24, 336 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("的存在是", 12, 352 - scroll);
        gfx.setColor(255, 64, 64);
        drawTextScaled("最坏的样子", 12, 368 - scroll);
        gfx.setColor(255, 255, 255);
        drawTextScaled("补公布.", 12, 384 - scroll);
        drawTextScaled("司令部", 0, 432 - scroll);
        drawTextScaled("事件-", 56, 448 - scroll);
        drawTextScaled("完了", 80, 464 - scroll);
        drawTransition(progress);
    }

    /**
     * Maps game-area units to canvas pixels at 3/2 scale: (16, 96) lands at offsetX + 24, offsetY
     * + 144.
     */
    public void drawTextScaled(String text, int x, int y) {
        gfx.drawString(text, x * 3 / 2 + offsetX, y * 3 / 2 + offsetY, 0);
    }

    /** While a transition is running, advances the counter and switches to the next state once it passes 16. */
    public int advanceFrameTimer(int counter) {
        if ((stateFlags & 2) != 0) {
            // Starting from 0, the counter reaches 18 on the ninth call, which switches the state;
            // the next state's setup then clears the transition flags.
            counter += 2;
            if (counter - 16 > 0) {
                state = nextState;
            }
        }
        return counter;
    }

    public void drawTransition(int counter) {}

    public void drawGrid(int offset, int red, int green, int blue) {
        gfx.setColor(red, green, blue);
        int start = offset & 0xf;
        for (int i = 96; i >= 0; i -= 16) {
            int line = start + i;
            gfx.drawLine(offsetX, line * 3 / 2 + offsetY, 168 + offsetX - 1, line * 3 / 2 + offsetY);
            gfx.drawLine(line * 3 / 2 + offsetX, offsetY, line * 3 / 2 + offsetX, 168 + offsetY - 1);
        }
    }

    public void fillGameArea(int red, int green, int blue) {
        gfx.setColor(red, green, blue);
        gfx.fillRect(offsetX, offsetY, 168, 168);
    }

    /**
     * Shows value as a percentage of total, so 19 of 38 shows 50%; the text starts one and a half
     * digit widths left of the area's centre.
     */
    public void drawLoadingBar(int value, int total) {
        gfx.setColor(0, 192, 0);
        gfx.drawString(value * 100 / total + "%",
                84 - (digitWidth + (digitWidth >> 1)) + offsetX, 84 - (fontHeight >> 1) + offsetY, 0);
        gfx.drawString("正在加载", getWidth() / 2 - 20, 40, 0);
    }

    /**
     * Boot loader for player, HUD and menu images. The crouch, HUD, fire-mode, power-mode and menu
     * images before the switch are created on every call; the switch adds one player or shot image
     * per step, and step 15 ends the loader, so it takes 16 calls.
     */
    public void loadMenuImages() {
        try {
            crouchImages[0] = Image.createImage("/My/0.png");
            crouchImages[1] = Image.createImage("/My/1.png");
            hudLeftImage = Image.createImage("/1.png");
            hudRightImage = Image.createImage("/2.png");
            fireModeIcons[0] = Image.createImage("/h0.png");
            fireModeIcons[1] = Image.createImage("/h1.png");
            for (int i = 0; i < 6; i++) {
                powerPlayerImages[i] = Image.createImage("/My/H/" + i + ".png");
            }
            for (int i = 0; i < 6; i++) {
                menuImages[i] = Image.createImage("/menu/" + i + ".png");
            }
            switch (loadStep) {
                case 4:
                    playerImages[1][0] = Image.createImage("/My/08My01l.png");
                    break;
                case 5:
                    playerImages[0][0] = Image.createImage("/My/09My01r.png");
                    break;
                case 6:
                    shotImages[0] = Image.createImage("/My/06MS00.png");
                    trailImages[0] = Image.createImage("/H3.png");
                    trailImages[1] = Image.createImage("/H2.png");
                    for (int i = 0; i < 3; i++) {
                        sparkImages[i] = Image.createImage("/Y_" + i + ".png");
                    }
                    break;
                case 7:
                    shotImages[1] = Image.createImage("/My/07MS01.png");
                    break;
                case 8:
                    playerImages[1][1] = Image.createImage("/My/08My01l.png");
                    break;
                case 9:
                    playerImages[0][1] = Image.createImage("/My/09My01r.png");
                    break;
                case 10:
                    playerImages[1][2] = Image.createImage("/My/10My02l.png");
                    break;
                case 11:
                    playerImages[0][2] = Image.createImage("/My/11My02r.png");
                    break;
                case 12:
                    playerImages[1][3] = Image.createImage("/My/12My03l.png");
                    break;
                case 13:
                    playerImages[0][3] = Image.createImage("/My/13My03r.png");
                    break;
                case 15:
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        // Any failure above is ignored, leaving that image null while loading goes on.
        loadStep++;
    }

    /**
     * Enemy images for stages 0 to 2, one step per call over 15 calls.
     */
    public void loadDefaultEnemyImages() {
        try {
            switch (loadStep) {
                case 0:
                    enemyImages[0][1] = Image.createImage("/E00/Cont.png");
                    break;
                case 1:
                    enemyImages[1][0] = Image.createImage("/E00/E00l.png");
                    enemyBlinkImages[0] = Image.createImage("/E00/d1/1.png");
                    enemyBlinkImages[1] = Image.createImage("/E00/d1/2.png");
                    enemyFadeImages[0] = Image.createImage("/E00/d1/3.png");
                    enemyFadeImages[1] = Image.createImage("/E00/d1/0.png");
                    break;
                case 2:
                    enemyImages[0][0] = Image.createImage("/E00/E00r.png");
                    break;
                case 3:
                    enemyImages[1][7] = Image.createImage("/E00/E01_0l.png");
                    break;
                case 4:
                    enemyImages[0][7] = Image.createImage("/E00/E01_0r.png");
                    break;
                case 5:
                    enemyImages[1][8] = Image.createImage("/E00/E01_1l.png");
                    break;
                case 6:
                    enemyImages[0][8] = Image.createImage("/E00/E01_1r.png");
                    break;
                case 7:
                    enemyImages[1][9] = Image.createImage("/E00/E01_2l.png");
                    break;
                case 8:
                    enemyImages[0][9] = Image.createImage("/E00/E01_2r.png");
                    break;
                case 9:
                    enemyImages[1][2] = Image.createImage("/E00/b.png");
                    break;
                case 10:
                    enemyImages[0][2] = Image.createImage("/E00/a.png");
                    break;
                case 11:
                    enemyImages[0][5] = Image.createImage("/E00/Enemy03_l.png");
                    break;
                case 12:
                    enemyImages[0][6] = Image.createImage("/E00/Enemy03_r.png");
                    break;
                case 13:
                    enemyImages[0][4] = Image.createImage("/E00/Enemy03_t.png");
                    break;
                case 14:
                    enemyImages[0][3] = Image.createImage("/E00/Switch_r.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Stage 4 enemy images, one per call over 8 calls.
     */
    public void loadEnemyImages() {
        try {
            switch (loadStep) {
                case 0:
                    enemyImages[1][0] = Image.createImage("/E01/AE00_0l.png");
                    break;
                case 1:
                    enemyImages[0][0] = Image.createImage("/E01/AE00_0r.png");
                    break;
                case 2:
                    enemyImages[1][1] = Image.createImage("/E01/AE00_1l.png");
                    break;
                case 3:
                    enemyImages[0][1] = Image.createImage("/E01/AE00_1r.png");
                    break;
                case 4:
                    enemyImages[1][2] = Image.createImage("/E01/AE01_0l.png");
                    break;
                case 5:
                    enemyImages[0][2] = Image.createImage("/E01/AE01_0r.png");
                    break;
                case 6:
                    enemyImages[1][3] = Image.createImage("/E01/AE_01_1l.png");
                    break;
                case 7:
                    enemyImages[0][3] = Image.createImage("/E01/AE_01_1r.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Loads one boss image, 0 for stage 5 and 1 for stage 3, and does not touch loadStep.
     */
    public void loadBossImage(int boss) {
        try {
            switch (boss) {
                case 0:
                    enemyImages[0][0] = Image.createImage("/Boss/AB.png");
                    break;
                case 1:
                    enemyImages[0][0] = Image.createImage("/Boss/Boss00_l.png");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bullet sprites 1, 2, 3 and 5 in 4 calls; slot 3, sprite 4, is filled only by stage 3's step
     * 5.
     */
    public void loadBulletImages() {
        try {
            switch (loadStep) {
                case 0:
                    bulletImages[0] = Image.createImage("/ES/ES00.png");
                    break;
                case 1:
                    bulletImages[1] = Image.createImage("/ES/ES01.png");
                    break;
                case 2:
                    bulletImages[2] = Image.createImage("/ES/ES02.png");
                    break;
                case 3:
                    bulletImages[4] = Image.createImage("/ES/EShot03.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Gauge, ten digits and the two result images; steps 11 and 12 load nothing, so it takes 15
     * calls.
     */
    public void loadMiscImages() {
        try {
            switch (loadStep) {
                case 0:
                    gaugeImage = Image.createImage("/Etc/Gauge.png");
                    break;
                case 1:
                    digitImages[0] = Image.createImage("/Etc/No00.png");
                    break;
                case 2:
                    digitImages[1] = Image.createImage("/Etc/No01.png");
                    break;
                case 3:
                    digitImages[2] = Image.createImage("/Etc/No02.png");
                    break;
                case 4:
                    digitImages[3] = Image.createImage("/Etc/No03.png");
                    break;
                case 5:
                    digitImages[4] = Image.createImage("/Etc/No04.png");
                    break;
                case 6:
                    digitImages[5] = Image.createImage("/Etc/No05.png");
                    break;
                case 7:
                    digitImages[6] = Image.createImage("/Etc/No06.png");
                    break;
                case 8:
                    digitImages[7] = Image.createImage("/Etc/No07.png");
                    break;
                case 9:
                    digitImages[8] = Image.createImage("/Etc/No08.png");
                    break;
                case 10:
                    digitImages[9] = Image.createImage("/Etc/No09.png");
                    break;
                case 13:
                    resultImages[0] = Image.createImage("/Etc/zCong.png");
                    break;
                case 14:
                    resultImages[1] = Image.createImage("/Etc/zGameOver.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Five explosion frames in 5 calls.
     */
    public void loadExplosionImages() {
        try {
            switch (loadStep) {
                case 0:
                    effectImages[0] = Image.createImage("/Exp00/Exp00.png");
                    break;
                case 1:
                    effectImages[1] = Image.createImage("/Exp00/Exp01.png");
                    break;
                case 2:
                    effectImages[2] = Image.createImage("/Exp00/Exp02.png");
                    break;
                case 3:
                    effectImages[3] = Image.createImage("/Exp00/Exp04.png");
                    break;
                case 4:
                    effectImages[4] = Image.createImage("/Exp00/Exp05.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Four more explosion frames, slots 5 to 8, in 4 calls, for stages 4 and 5.
     */
    public void loadExplosion2Images() {
        try {
            switch (loadStep) {
                case 0:
                    effectImages[5] = Image.createImage("/Exp01/AExp00.png");
                    break;
                case 1:
                    effectImages[6] = Image.createImage("/Exp01/AExp01.png");
                    break;
                case 2:
                    effectImages[7] = Image.createImage("/Exp01/AExp02.png");
                    break;
                case 3:
                    effectImages[8] = Image.createImage("/Exp01/AExp03.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Loads the backdrop whose index forms part of the resource name.
     */
    public void loadBackImage(int index) {
        try {
            backImage = Image.createImage("/Ba/Back0" + index + ".png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seven tile images in 7 calls; slot v - 1 is drawn for background value v.
     */
    public void loadMapImages() {
        try {
            switch (loadStep) {
                case 0:
                    tileImages[0] = Image.createImage("/Map/MapChip0-01_f.png");
                    break;
                case 1:
                    tileImages[1] = Image.createImage("/Map/MapChip0-02_f.png");
                    break;
                case 2:
                    tileImages[2] = Image.createImage("/Map/MapChip0-03_f.png");
                    break;
                case 3:
                    tileImages[4] = Image.createImage("/Map/MapChip0-05_f.png");
                    break;
                case 4:
                    tileImages[5] = Image.createImage("/Map/MapChip0-06_b.png");
                    break;
                case 5:
                    tileImages[6] = Image.createImage("/Map/MapChip0-07_f.png");
                    break;
                case 6:
                    tileImages[3] = Image.createImage("/Map/Switch_b.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Stage 5 laser and shot sprites, slots 5 to 15 (sprites 6 to 16), in 11 calls.
     */
    public void loadBossLaserImages() {
        try {
            switch (loadStep) {
                case 0:
                    bulletImages[5] = Image.createImage("/BS/BossLaser00.png");
                    break;
                case 1:
                    bulletImages[6] = Image.createImage("/BS/BossLaser01.png");
                    break;
                case 2:
                    bulletImages[7] = Image.createImage("/BS/BossLaser02.png");
                    break;
                case 3:
                    bulletImages[8] = Image.createImage("/BS/BossLaser03.png");
                    break;
                case 4:
                    bulletImages[9] = Image.createImage("/BS/BossLaser04.png");
                    break;
                case 5:
                    bulletImages[10] = Image.createImage("/BS/BossLaser05.png");
                    break;
                case 6:
                    bulletImages[11] = Image.createImage("/BS/BossLaser06.png");
                    break;
                case 7:
                    bulletImages[12] = Image.createImage("/BS/BossLaser07.png");
                    break;
                case 8:
                    bulletImages[13] = Image.createImage("/BS/BossLaser08.png");
                    break;
                case 9:
                    bulletImages[14] = Image.createImage("/BS/BossShot00.png");
                    break;
                case 10:
                    bulletImages[15] = Image.createImage("/BS/BossShot01.png");
                    loadStep = 999;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        loadStep++;
    }

    /**
     * Realizes and prefetches the player so that starting it later is quick. On failure
     * musicPlayer may stay null, and the later start and stop calls catch the resulting
     * exceptions.
     */
    public void loadMusic() {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A loop count of -1 repeats until the player is stopped.
     */
    public void startMusic() {
        if (soundOn) {
            try {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } catch (Exception ex) {}
        }
    }

    /**
     * Stores soundOn as one boolean in record store "f", overwriting record 1 when any record
     * exists and adding one otherwise; failures in either step are ignored.
     */
    public void saveSettings() {
        byte[] data = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(soundOn);
            data = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
        } catch (Exception ex) {}
        try {
            RecordStore store = RecordStore.openRecordStore("f", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }
}
