/*
 * Runs a mobile tennis game on a fixed 176x208 canvas, where a background thread ticks every 66
 * ms, folds key events into bitmasks, updates the current screen (0 intro, 4 menus, 6 match) and
 * draws it into the off-screen buffer. Screens switch through changeScreen, which frees the old
 * screen's music and images and then loads, initializes and shows the new one, in that order.
 * Menus are read from per-language binary resources and lead into tournaments, the tutorial, match
 * setup and two-device Bluetooth play. The match screen shares the ball, players, scoring and
 * camera fields with the tutorial and the scoreboard. In linked play each tick's key mask travels
 * as a two-byte message, and a five-slot ring on each side holds ticks back until both frames for
 * the current slot have arrived.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class TennisGame extends GameCanvas implements Runnable {
	/**
	 * Tick period in ms. The constructor sets 66, and setIntroPhase turns its 5000 ms phase length
	 * into 5000 / 66 = 75 ticks with it.
	 */
	int frameDelayMs;
	int frameCounter = 0;
	long frameStartMs = 0L;
	long lastFrameMs = 0L;
	int frameElapsedMs = 0;
	boolean running = true;
	Display display;
	GameMidlet midlet;
	Font font;
	Font currentFont;
	boolean blinkOn = true;
	long blinkStartMs = 0L;
	/**
	 * Persisted option bytes, loaded and saved through GameMidlet. Index 0 is the language (0 to 4
	 * select a menu resource), 1 the sound choice where 0 lets music and effects play, 2 marks a
	 * tournament in progress, 3 the tournament AI level, 4 the set format (3 or 5), 7 the tutorial
	 * as done, and 8 the chosen court.
	 */
	static byte[] settings;
	/**
	 * Key bitmasks. Bits 0 to 4 are up, down, left, right and fire, 5 and 6 the left and right
	 * soft keys, and 7 to 15 the keys 4, 5, 6, 8, 0, star, 2, 3 and pound. Input tests combine
	 * them, for example 8193 = bit 0 + bit 13 (up or 2) and 272 = bit 4 + bit 8 (fire or 5).
	 */
	public short keysReleased;
	public short keysHeld;
	/**
	 * keysHeldPrev and keysPressedPrev are the snapshots taken by endKeyFrame; the game and menu
	 * logic reads only these, never the live masks.
	 */
	public short keysHeldPrev;
	public short keysPressed;
	public short keysPressedPrev;
	/**
	 * Current screen: 0 intro, 4 menus, 6 match. The constructor starts it at -10 so the first
	 * changeScreen has no old screen to release.
	 */
	int screenId;
	boolean screenReady;
	boolean introStarted = false;
	boolean titleLoaded = false;
	Image[] titleImages;
	/**
	 * Intro phase 0 shows the first logo and 2 the title with a blinking prompt; 1 is handled like
	 * 0 but nothing sets it here.
	 */
	int introPhase;
	int countdownTicks = 0;
	long phaseStartMs;
	boolean courtLoaded = false;
	boolean menuLoaded = false;
	int slideY;
	long flashStartMs;
	boolean flashing;
	boolean errorFlag = false;
	int scrollY;
	int scrollTargetY;
	int menuId;
	int flagWidth;
	int lineHeight;
	int charWidth;
	int slideTargetX;
	int rowY;
	int leftX;
	int pickerCellWidth;
	int columnX;
	int columnY;
	int columnHeight;
	int verticalArrowWidth;
	int bgHeight;
	int arrowHeight;
	int listHeight;
	int topMargin;
	int horizontalArrowWidth;
	Image[] gameImages;
	Player musicPlayer;
	/**
	 * Menu state machine: -2 while enterMenuMode rebuilds, -1 while the backdrop scrolls into
	 * place, 0 while the header panel drops in, 2 while items are revealed one by one, 3 when the
	 * menu takes input, and 4 during the flash after a choice. Entering 0 or 1 always ends as 2.
	 */
	int menuMode;
	int slideStep;
	int slideStepMax;
	short slideSpeedBase;
	int slideRightX;
	int listTopY;
	int maxItemWidth;
	byte itemCount;
	int headerItems;
	String headerText;
	/**
	 * One row per item. [0] is the type (1 action, 2 option cycle, 3 quit, 4 court picker, 5 text
	 * pages, 6 back-style item), [1] the target menu or, for options, the index into
	 * menuSubOptions, [2] the chosen option or the page set, and [3] the current page.
	 */
	int[][] menuItems;
	String[] itemLabels;
	int slideX;
	int visibleLast;
	byte selectedItem;
	int lineSpacing;
	short slideSpeed;
	boolean sliding;
	int selX;
	int panelSpacing;
	int panelHeight;
	int panelMaxY;
	boolean panelAnimating;
	int panelSpeed;
	int bgOffsetX;
	int bgOffsetY;
	int drawX;
	int drawY;
	int tileHeight;
	int tileWidth;
	int headerX;
	int headerStep;
	int headerEndX;
	int cpuLevel;
	int headerSlideStep;
	int headerSlideX;
	int leftMargin;
	int rightMargin;
	int rowSpacingMin;
	int sectionY;
	int sliderX;
	int rowStep;
	int wrappedLineStep;
	boolean tournament;
	int setCount;
	/**
	 * Round shown on the bracket screen. It may equal roundCount, which shows the champion box
	 * instead of a round.
	 */
	static int displayRound = 0;
	static Random rng = new Random();
	/**
	 * Round the player is currently in; it reaches roundCount once the final has been won.
	 */
	static byte bracketRound = 0;
	static String[] playerNames;
	static int totalSlots = 0;
	/**
	 * seedOrder[round][pos] is an index into playerNames; positions pair up as (0,1), (2,3) and so
	 * on, and the player is kept at position 0 of every round.
	 */
	static int[][] seedOrder;
	/**
	 * Sets won per bracket position, with the same layout as seedOrder.
	 */
	static int[][] seedScores;
	static int seedStart = 0;
	static int roundCount = 0;
	int bracketX;
	int bracketY;
	int gapSmall;
	int gapLarge;
	int bracketRowHeight;
	int bracketWidth;
	int rowsPerPage;
	int matchRowStep;
	int bracketPadding;
	int bracketSpacing;
	int pageIndex;
	int bracketDrawY;
	int nameX;
	int scoreX;
	int scoreLeft;
	int scoreRight;
	int titleHeight;
	int titleY;
	int nameGap;
	int nameDrawY;
	int boxPadding;
	int boxLineGap;
	int boxX;
	int lineCount;
	int lineEnd;
	int textStart;
	int textLength;
	int maxLineWidth;
	int textHeight;
	int backMenuId;
	String[][] menuSubOptions;
	String[][][] menuTextPages;
	int pageTopY;
	int halfVisible;
	int visibleCount;
	int firstVisible;
	long musicStartMs = 0L;
	boolean soundsLoaded = false;
	boolean courtImagesLoaded = false;
	Image[] courtImages;
	int courtId;
	int borderTopHeight;
	int borderTopWidth;
	int borderLeftWidth;
	int borderLeftHeight;
	/**
	 * Match screen state: 4 is live play and 1 shows the in-match menu over the court.
	 */
	int screenPhase;
	int boardX;
	int boardY;
	int boardWidth;
	int boardHeight;
	int nameColWidth;
	int scoreColWidth;
	int roundColWidth;
	int boardRowHeight;
	/**
	 * Animation indices by action row; the column is controlType - 1, so each action can use a
	 * different animation for either control type.
	 */
	public byte[][] animTable;
	private int courtWidth;
	private int courtHeight;
	private int targetViewX;
	private int targetViewY;
	private int viewX;
	private int viewY;
	private int camMinX;
	private int camMinY;
	private int camMaxX;
	private int camMaxY;
	public int viewScaleX;
	public int viewScaleY;
	public int viewOffsetX;
	public int viewOffsetY;
	private Ball focusBall;
	public boolean rallyActive;
	public int bounceCount;
	public boolean bouncePending;
	public int serverSide;
	public int faultCount;
	public boolean contactChecked;
	public boolean ballBounced;
	public boolean serverTurn;
	public int gamesPerSet;
	/**
	 * Game points per side: 0, 15, 30, 40, with 50 standing for advantage. In a tie-break they
	 * count up by one instead.
	 */
	public int[] pointScores;
	public boolean tieBreak;
	public int tieBreakPoints;
	public int[][] roundScores;
	public int totalRounds;
	public int roundIndex;
	/**
	 * Court bounds in world units from 0 to 1024; ball coordinates are shifted right by 8 before
	 * they are compared with them.
	 */
	public int leftBound; // bordes pista
	public int topBound;
	public int rightBound;
	public int bottomBound;
	/**
	 * 0 while a point is in play; otherwise the ended point's outcome: 1 point, 2 game, 3 deuce, 4
	 * match, 6 tie-break, 7 fault.
	 */
	public int rallyState;
	/**
	 * -1 when idle; otherwise ms since the point ended, raised by 66 each tick until 1000.
	 */
	public int rallyTimer;
	public boolean rallyEnded;
	public String resultText;
	public int tutorialStage;
	public int tutorialPhase;
	public boolean tutorialRunning;
	public int serveX;
	public int serveY;
	public int pointsWon;
	public int errors;
	public boolean goodShot;
	public boolean missedBall;
	public boolean serveReady;
	public boolean resetBall;
	public TennisGame gameRef;
	public PlayerController players;
	public BallTrail ball;
	/**
	 * Set to 67 by initMatch; used as the ms per tick in the sprite timing and the sound timer.
	 */
	public static int frameTicks;
	public int ballSpriteId;
	public int ballShadowSpriteId;
	public int refereeId;
	public int ballMachineId;
	/**
	 * Depth keys for back-to-front drawing of the two players and the ball; 65535 marks an entry
	 * already drawn.
	 */
	public static int[] sortKeys;
	boolean useTextMode;
	private static TennisGame instance;
	public static String[] resourceNames;
	public static Image[][] spriteFrames;
	public static short[][] spriteParts;
	public static short[][][][] animFrames;
	public static short clipWidth;
	public static short clipHeight;
	public static boolean useClip;
	/**
	 * Ten sprites of 18 ints each, addressed by id - 1. Field 0 is x, 1 y, 2 the repeat countdown,
	 * 3 the scale, 4 the animation, 5 the frame, 6 the part counter, 7 the sheet (-1 means the
	 * slot is free), 8 visible, 9 a hold flag, 12 and 13 the x and y offsets, 16 the time
	 * accumulator and 17 the frame duration.
	 */
	public static int[] spriteSlots;
	public static int activeSprites;
	public static int spriteMode;

	public boolean connected = false;

	public static final UUID gameUuid = new UUID("1020304050d0708093a1b121d1e1f100", false);

	protected L2CAPConnectionNotifier serverNotifier = null; // servidor
	protected L2CAPConnection clientConnection = null; // cliente
	protected BluetoothSession chat = null;

	BluetoothHost bluetoothHost = null;
	BluetoothSearch bluetoothSearch = null;

	public boolean isHost = false;
	/**
	 * Set when the pause came from the other device, so this side does not echo PA or PM back.
	 */
	public boolean opponentSentPA = false;
	public int inputCount = 0;
	/**
	 * Five-slot ring of key frames used in linked play. Slot 0 starts at 0 so the very first tick
	 * already has a frame on both sides; 255 marks a free slot.
	 */
	public short[] localInputs = {
			0,
			255, // 255 vacio
			255, 255, 255 };

	public short[] remoteInputs = {
			0,
			255, 255, 255, 255 };

	/**
	 * Write positions for the two rings and the shared read position, each moving round 0 to 4.
	 */
	public int localWriteIndex = 1;
	public int remoteWriteIndex = 1;
	public int readIndex = 0;

	/**
	 * Consecutive ticks spent waiting for the other side's frame; at 250 ticks, about 16.5 s at 66
	 * ms, the link is dropped.
	 */
	private long waitTicks = 0L;

	public Player[] sounds;
	public volatile Player currentSound = null;
	public long soundPlayMs = 0L;

	public TennisGame(GameMidlet midlet) {
		super(false);
		this.midlet = midlet;
		this.frameDelayMs = 66;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.currentFont = this.font;
		GameMidlet.loadState();
		// changeScreen treats -10 as "no screen yet" and skips releaseScreen for it.
		this.screenId = -10;
		setFullScreenMode(true);
		changeScreen(0);
		this.display = Display.getDisplay(this.midlet);
		this.display.setCurrent(this);
		// The loop thread starts last, after the first screen is built and the canvas is current.
		new Thread(this).start();
	}

	/**
	 * Fixed-step loop at frameDelayMs (66 ms, about 15 ticks a second). Each tick sleeps out the
	 * rest of the period, updates, then draws through getGraphics and flushGraphics; paint only
	 * shows that off-screen buffer.
	 */
	public final void run() {
		while (running) {
			frameCounter++;
			try {
				Thread.yield();
			} catch (Exception ex) {
			}
			frameStartMs = System.currentTimeMillis();
			// The first tick has no previous timestamp, so it runs at once.
			if (lastFrameMs != 0L) {
				frameElapsedMs = (int) (frameStartMs - lastFrameMs);
				// Sleeps out the rest of the period: if the last tick began 40 ms ago, it sleeps
				// 66 - 40 = 26 ms; a slow tick gets no sleep and no catch-up.
				if (frameElapsedMs < frameDelayMs) {
					try {
						Thread.sleep(frameDelayMs - frameElapsedMs);
					} catch (Exception ex) {
					}
				}
			}
			// Taken after the sleep, so the next tick measures from the start of this update.
			lastFrameMs = System.currentTimeMillis();
			updateGame();
			renderFrame(getGraphics());
			flushGraphics();
		}
		if (!running)
			this.midlet.destroyApp(false);
	}

	private void clearKeyStates() {
		this.keysReleased = 0;
		this.keysHeld = 0;
		this.keysPressed = 0;
		this.keysHeldPrev = 0;
		this.keysPressedPrev = 0;
	}

	/**
	 * Synchronized with endKeyFrame because key events arrive on the UI thread while the loop
	 * thread reads and clears the masks.
	 */
	private synchronized void applyKey(int keyCode, boolean pressed) {
		// bitmask base: held o released según el evento
		short k = pressed ? this.keysHeld : this.keysReleased;

		// Raw codes are tried first; the game-action mapping is used only when none matched, so
		// number keys set their own bits rather than the direction bits.
		int handledByRaw = 0;

		switch (keyCode) {
			case -7:                   k |= (1 << 6);  handledByRaw = 1; break; // right soft
			case -6:                   k |= (1 << 5);  handledByRaw = 1; break; // left soft
			case Canvas.KEY_POUND:     k |= (1 << 15); handledByRaw = 1; break; // #
			case Canvas.KEY_STAR:      k |= (1 << 12); handledByRaw = 1; break; // *
			case Canvas.KEY_NUM0:      k |= (1 << 11); handledByRaw = 1; break;
			case Canvas.KEY_NUM2:      k |= (1 << 13); handledByRaw = 1; break;
			case Canvas.KEY_NUM3:      k |= (1 << 14); handledByRaw = 1; break;
			case Canvas.KEY_NUM4:      k |= (1 << 7);  handledByRaw = 1; break;
			case Canvas.KEY_NUM5:      k |= (1 << 8);  handledByRaw = 1; break;
			case Canvas.KEY_NUM6:      k |= (1 << 9);  handledByRaw = 1; break;
			case Canvas.KEY_NUM8:      k |= (1 << 10); handledByRaw = 1; break;
			default:
				break;
		}

		// fallback: mapeo por acción
		if (handledByRaw == 0) {
			int ga = getGameAction(keyCode);
			switch (ga) {
				case Canvas.UP:    k |= (1 << 0); break;
				case Canvas.LEFT:  k |= (1 << 2); break;
				case Canvas.RIGHT: k |= (1 << 3); break;
				case Canvas.DOWN:  k |= (1 << 1); break;
				case Canvas.FIRE:  k |= (1 << 4); break;
				default:
					break;
			}
		}

		// escribe en held/released según corresponda
		if (pressed) {
			this.keysHeld = k;
			this.keysPressed = k;
			return;
		}
		this.keysReleased = k;
	}

	/**
	 * A mask of -1 tests every bit, meaning any key.
	 */
	private boolean wasPressed(int keyMask) {
		return (this.keysPressedPrev & keyMask) != 0;
	}

	/**
	 * The snapshot is taken before the clearing, so a press seen in one tick stays testable
	 * through the next update; then released keys leave keysHeld and the pressed and released
	 * masks start empty.
	 */
	private synchronized void endKeyFrame() {
		this.keysHeldPrev = this.keysHeld;
		this.keysPressedPrev = this.keysPressed;
		this.keysHeld &= (~this.keysReleased);
		this.keysPressed &= (~this.keysPressed);
		this.keysReleased = 0;
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	private void renderFrame(Graphics g) {
		getGraphics();
		drawScreen(g);
	}

	/**
	 * The canvas reports a fixed 176x208 size; all layout and percentages below work in this
	 * space.
	 */
	public final int getWidth() {
		return 176;
	}

	public final int getHeight() {
		return 208;
	}

	/**
	 * Toggles blinkOn on wall-clock time: updateBlink(750, 500) keeps it on for 750 ms and off for
	 * 500 ms.
	 */
	private void updateBlink(int onMs, int offMs) {
		if (this.blinkOn) {
			if (System.currentTimeMillis() > this.blinkStartMs + onMs) {
				this.blinkOn = false;
				this.blinkStartMs = System.currentTimeMillis();
			}
		} else if (System.currentTimeMillis() > this.blinkStartMs + offMs) {
			this.blinkOn = true;
			this.blinkStartMs = System.currentTimeMillis();
		}

	}

	public final void keyPressed(int keyCode) {
		applyKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		applyKey(keyCode, false);
	}

	private void updateGame() {
		boolean processMultiplayerInput = true;

		// espera la trama del rival sin bloquear el bucle
		if ((menuMode == 3) && (menuId == 43 || menuId == 44)) {
			if (!hasPendingInput()) {
				processMultiplayerInput = false;

				waitTicks = waitTicks + 1L;

				// After 250 waiting ticks in a row the session is closed and the menus return to
				// menu 40, which loadMenu maps to 3.
				if (waitTicks == 250L) {
					waitTicks = 0L;
					disconnect();
					changeScreen(4);
					openMenu(40);
				}
			}
		}

		if (processMultiplayerInput == true) {
			if ((menuMode == 3) && (menuId == 43 || menuId == 44)) {
				inputCount++;
				waitTicks = 0L;

				// The mask is sent as two bytes, low byte first: mask 520 (0x0208) becomes 0x08
				// then 0x02.
				byte[] message;
				int inputSide = 0;

				// The client sends a zero mask and files it as the remote frame, so the menus on
				// both devices are driven by the host's keys only.
				if (!isHost) {
					inputSide = 1;
					keysPressedPrev = 0;
				}

				// 2 bytes en little-endian
				(message = new byte[2])[0] = (byte) (keysPressedPrev << 8 >> 8);
				message[1] = (byte) (keysPressedPrev >> 8);

				// Side 0 stores this frame in localInputs, side 1 in remoteInputs.
				addLocalInput(inputSide, keysPressedPrev);

				// The two bytes travel as a String. handleMessage rebuilds the short from
				// getBytes() of the received text, so both conversions use ISO-8859-1, which gives
				// back the same two bytes.
				try {
					String outMessage = new String(message, "ISO-8859-1");
					chat.addMessage(outMessage);
				} catch (IOException ex) {
				}

				// The local mask is replaced by the slot's host frame, so both devices apply the
				// same input on the same tick.
				keysPressedPrev = localInputs[readIndex];

				// consumimos la trama (la borra y avanza readIndex)
				consumeInput();
			}

			// Input is handled before the screen's update, and endKeyFrame runs last so both read
			// the same snapshot.
			tickScreen();

			switch (screenId) {
				case 0:
					tickIntro();
					break;
				case 4:
					updateMenu();
					break;
				case 6:
					updateGameScreen();
					break;
				default:
					break;
			}

			endKeyFrame();
		}
	}

	/**
	 * Any exception while drawing ends the frame early instead of stopping the loop.
	 */
	private void drawScreen(Graphics g) {
		try {
			this.currentFont = this.font;
			g.setFont(this.font);
			switch (screenId) {
				case 0:
					drawIntro(g);
					break;
				case 4:
					drawMenu(g);
					break;
				case 6:
					drawGameScreen(g);
					break;
				default:
					break;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * One-time setup per screen, guarded by flags that are never cleared in this class: screen 4
	 * builds the layout and opens menu 2, and screen 6 loads sound clips.
	 */
	private void initScreen() {
		switch (this.screenId) {
			case 0:
				if (!this.introStarted) {
					startIntro();
				}
				this.introStarted = true;
				return;
			case 4:
				// initLayout reads gameImages sizes, which loadScreen has filled just before this
				// call.
				if (!this.courtLoaded) {
					initLayout();
				}
				this.courtLoaded = true;
				return;
			case 6:
				if (!this.soundsLoaded) {
					loadSounds();
				}
				this.soundsLoaded = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on every entry to a screen: menus recompute text metrics, and the match builds the
	 * court, sprites and match state.
	 */
	private void showScreen() {
		switch (this.screenId) {
			case 0:
				return;
			case 4:
				refreshMetrics();
				return;
			case 6:
				initGameScreen();
				break;
			default:
				break;
		}
	}

	/**
	 * Loads images when their flag is clear; releaseScreen clears the flags again so the next
	 * visit reloads them.
	 */
	private void loadScreen() {
		switch (this.screenId) {
			case 0:
				if (!this.titleLoaded) {
					loadTitleImages();
					this.titleLoaded = true;
					return;
				}
				break;
			case 4:
				if (!this.menuLoaded) {
					loadGameImages();
					this.menuLoaded = true;
					return;
				}
				break;
			case 6:
				if (!this.courtImagesLoaded) {
					loadCourtImages();
					this.courtImagesLoaded = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the outgoing screen's images and then asks for a collection, keeping heap use low
	 * between screens.
	 */
	public final void releaseScreen() {
		switch (this.screenId) {
			case 0:
				this.titleLoaded = false;
				break;
			case 4:
				unloadGameImages();
				this.menuLoaded = false;
				break;
			case 6:
				unloadCourtImages();
				this.courtImagesLoaded = false;
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Stops the menu music when the canvas is hidden; nothing restarts it here until updateMusic
	 * finds 46 s have passed since musicStartMs.
	 */
	public final void hideNotify() {
		switch (this.screenId) {
			case 0:
				return;
			case 4:
				pauseMusic();
				break;
			default:
				break;
		}
	}

	public final void showNotify() {

	}

	/**
	 * Order: stop the old screen's music or title, drop its images, switch the id, then load,
	 * initialize and show the new screen.
	 */
	private void changeScreen(int newScreenId) {
		this.screenReady = false;
		releaseScreenAssets();
		if (this.screenId != -10) {
			releaseScreen();
		}
		this.screenId = newScreenId;
		loadScreen();
		initScreen();
		showScreen();
		this.screenReady = true;
	}

	/**
	 * Routes a phase number to the current screen: intro phase, menu mode, or match phase.
	 */
	private void gotoScreenPhase(int phase) {
		switch (this.screenId) {
			case 0:
				setIntroPhase(phase);
				return;
			case 4:
				enterMenuMode(phase);
				return;
			case 6:
				setGamePhase(phase);
				break;
			default:
				break;
		}
	}

	/**
	 * Per-tick input handling for the current screen, skipped while screenReady is false.
	 */
	private void tickScreen() {
		if (this.screenReady) {
			switch (this.screenId) {
				case 0:
					advanceIntro();
					return;
				case 4:
					handleMenuInput();
					return;
				case 6:
					handleGameInput();
					break;
				default:
					break;
			}
		}
	}

	public final void releaseScreenAssets() {
		switch (this.screenId) {
			case 0:
				unloadTitleImages();
				return;
			case 4:
				stopMenuMusic();
				break;
			default:
				break;
		}
	}

	/**
	 * Phases 0 and 1 last 75 ticks before the title; the title stays 75 ticks before the menus
	 * open on their own.
	 */
	private void tickIntro() {
		this.countdownTicks = this.countdownTicks - 1;
		switch (this.introPhase) {
			case 0:
				if (this.countdownTicks <= 0) {
					setIntroPhase(2);
					return;
				}
				break;
			case 1:
				if (this.countdownTicks <= 0) {
					setIntroPhase(2);
					return;
				}
				break;
			case 2:
				updateBlink(750, 500);
				if (this.countdownTicks <= 0) {
					changeScreen(4);
				}
				break;
			default:
				break;
		}
	}

	private void drawIntro(Graphics g) {
		String prompt;
		switch (introPhase) {
			case 0:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Centres the logo: an image 100 px wide lands at x = (176 - 100) >> 1 = 38.
				g.drawImage(
					this.titleImages[0],
					(getWidth() - this.titleImages[0].getWidth()) >> 1,
					(getHeight() - this.titleImages[0].getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT
				);
				return;
			case 2:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(
					this.titleImages[1],
					(getWidth() - this.titleImages[1].getWidth()) >> 1,
					0,
					Graphics.TOP | Graphics.LEFT
				);
				if (this.blinkOn) {
					prompt = "Pulsa una tecla";
					g.setColor(0xFF, 0xFF, 0xFF);
					// The prompt sits two font lines above the bottom edge, lowered by 2 px.
					g.drawString(
						prompt,
						(getWidth() - measureWithFont(prompt, this.currentFont)) >> 1,
						getHeight() - (fontLineHeight(this.currentFont) << 1) + 2,
						Graphics.TOP | Graphics.LEFT
					);
				}
				break;
			default:
				break;
		}
	}

	private void startIntro() {
		setIntroPhase(0);
	}

	private void loadTitleImages() {
		this.titleImages = new Image[2];
		this.titleImages[0] = loadImage("/vtsp.png");
		this.titleImages[1] = loadImage("/titulo.png");
	}

	private void setIntroPhase(int nextPhase) {
		switch (nextPhase) {
			case 0:
			case 1:
			case 2:
				// 5000 ms at 66 ms per tick gives 75 ticks of countdown.
				this.countdownTicks = 5000 / this.frameDelayMs;
				this.phaseStartMs = System.currentTimeMillis();
				break;
			default:
				break;
		}
		this.introPhase = nextPhase;
	}

	private void advanceIntro() {
		// Keys are ignored for the first 500 ms of a phase, so a press meant for the previous
		// phase does not skip this one.
		if (this.phaseStartMs + 500L < System.currentTimeMillis() && wasPressed(-1)) {
			switch (introPhase) {
				case 0:
					setIntroPhase(2);
					return;
				case 1:
					setIntroPhase(2);
					return;
				case 2:
					changeScreen(4);
					break;
				default:
					break;
			}
		}
	}

	private void unloadTitleImages() {
		// Clears the two title images and drops the array; loadTitleImages builds a new one.
		for (int i = 0; i < 2; i++) {
			this.titleImages[i] = null;
		}
		this.titleImages = null;
	}

	private void updateMenu() {
		// Music is refreshed on every menu except 0, 2 and 22.
		switch (menuId) {
			case 0:
			case 2:
			case 22:
				break;
			default:
				updateMusic();
				break;
		}
		switch (this.menuMode) {
			case -1:
				// Mode -1 moves the backdrop 8 px per tick towards scrollTargetY and clamps at it:
				// from 0 to 20 it goes 0, 8, 16, 20, and then mode 0 begins.
				if (this.scrollY == this.scrollTargetY) {
					this.gameImages[0].getHeight();
					gotoScreenPhase(0);
					return;
				}
				if (this.scrollY < this.scrollTargetY) {
					this.scrollY += 8;
					if (this.scrollY > this.scrollTargetY) {
						this.scrollY = this.scrollTargetY;
						return;
					}
					break;
				}
				this.scrollY -= 8;
				if (this.scrollY < this.scrollTargetY) {
					this.scrollY = this.scrollTargetY;
					return;
				}
				break;
			case 0:
				// Without a header panel to animate, the menu goes straight to revealing items, or
				// to input when it has none.
				if (this.headerItems <= 0) {
					if (this.itemCount > 0) {
						gotoScreenPhase(2);
						return;
					}
					gotoScreenPhase(3);
					return;
				}
				break;
			case 2:
				switch (this.menuId) {
					// Menu 8 is the last step before play; reaching reveal mode starts the match
					// screen.
					case 8:
						changeScreen(6);
						break;
					default:
						break;
				}
				return;
			case 4:
				// Mode 4 draws the chosen row highlighted for 100 ms, then plain for 100 ms, and
				// only then acts on the choice.
				if (this.flashing) {
					if (System.currentTimeMillis() - this.flashStartMs >= 100L) {
						this.flashing = false;
						this.flashStartMs = System.currentTimeMillis();
						return;
					}
					break;
				}
				if (System.currentTimeMillis() - this.flashStartMs >= 100L) {
					switch (this.menuId) {
						// Leaving menus 35 and 36 by any choice ends the Bluetooth host or search.
						case 35:
							disconnect();
							break;
						case 36:
							disconnect();
							break;
						default:
							break;
					}

					switch (this.menuItems[this.selectedItem][0]) {
						case 1:
							switch (this.menuId) {
								case 2:
									if (this.menuItems[this.selectedItem][1] > -1) {
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									enterMenuMode(3);
									return;
								case 3:
									// Quick match: until the tutorial is done (settings[7] is 0)
									// it runs the tutorial first and goes to menu 8.
									if (this.selectedItem == 0) {
										if (settings[7] == 0) {
											startTutorial(true);
											openMenu(8);
											return;
										}
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									if (this.selectedItem == 1) {
										if (settings[7] == 0) {
											startTutorial(true);
											openMenu(8);
											return;
										}
										// A tournament in progress (settings[2] = 1) resumes at
										// menu 14 on the court kept in settings[8].
										if (settings[2] == 1) {
											this.courtId = settings[8];
											openMenu(14);
											return;
										}
										if (this.menuItems[this.selectedItem][1] > -1) {
											openMenu(this.menuItems[this.selectedItem][1]);
											return;
										}
										return;
									}
									if (this.selectedItem == 2) {
										// Item 2 starts the tutorial at stage 0, without the
										// opening stage -1.
										startTutorial(false);
										if (this.menuItems[this.selectedItem][1] > -1) {
											openMenu(this.menuItems[this.selectedItem][1]);
											return;
										}
										return;
									}
									if (this.menuItems[this.selectedItem][1] > -1) {
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									return;
								case 6:
									if (this.menuItems[this.selectedItem][1] > -1) {
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									enterMenuMode(3);
									return;
								case 10:
									if (this.menuItems[this.selectedItem][1] > -1) {
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									enterMenuMode(3);
									return;
								case 22:
									switch (this.selectedItem) {
										case 0:
											if (this.errorFlag) {
												openMenu(33);
												return;
											}
											try {
												// platformRequest returning true means the request
												// can only be served after the application exits, so
												// the loop is stopped.
												if (this.midlet
													.platformRequest("http://portal.example/masjuegos.php?filgame=padel")) {
													this.running = false;
												}
												enterMenuMode(3);
												return;
											} catch (Exception ex) {
												// After one failure errorFlag sends later picks
												// straight to menu 33.
												this.errorFlag = true;
												openMenu(33);
												return;
											}
										default:
											if (this.menuItems[this.selectedItem][1] > -1) {
												openMenu(this.menuItems[this.selectedItem][1]);
												return;
											}
											return;
									}
								case 23:
									// With tournament set, a won match records the result. If
									// that was the last round the final bracket is shown,
									// otherwise menu 11. A loss clears settings[2] and returns to
									// menu 40.
									if (tournament) {
										if (scoreLeft > scoreRight) {
											settings[2] = 1;
											recordResult(scoreLeft, scoreRight);
											if (roundCount == bracketRound) {
												displayRound = bracketRound;
												openMenu(13);
											} else {
												openMenu(11);
											}
										} else {
											settings[2] = 0;
											openMenu(40);
										}
										GameMidlet.saveState();
										return;
									}
									// A Bluetooth match ends here, so its link is dropped.
									disconnect();
									openMenu(40);
									return;
								case 32:
									// Pause menu: item 0 resumes play, item 1 leaves the match.
									switch (this.selectedItem) {
										case 0:
											if (connected && !opponentSentPA) {
												chat.addMessage("PM");
											}
											gotoScreenPhase(4);
											break;
										case 1:
											changeScreen(4);
											if (tournament) {
												openMenu(11);
											} else {
												if (this.menuItems[this.selectedItem][1] > -1) {
													openMenu(this.menuItems[this.selectedItem][1]);
												}
												// Quitting ends a running tutorial so the next match
												// screen shows a normal match.
												if (tutorialRunning) {
													tutorialRunning = false;
												}
											}
											if (connected) {
												if (!opponentSentPA) {
													chat.addMessage("PM");
													// Closing at once can drop PM unread; the other side closes the
													// link once it has it, so wait for that, three seconds at most.
													long end = System.currentTimeMillis() + 3000L;
													while (BluetoothChannel.isReceiveActive(chat.channel) && System.currentTimeMillis() < end) Thread.yield();
												}
												disconnect();
											}
											break;
										default:
											break;
									}
									return;
								default:
									if (this.menuItems[this.selectedItem][1] > -1) {
										openMenu(this.menuItems[this.selectedItem][1]);
										return;
									}
									enterMenuMode(3);
									return;
							}
						case 6:
							// Back-style items return to the menu's back target.
							openMenu(this.backMenuId);
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawMenu(Graphics g) {
		// Layers from the back: tiled background, backdrop image at its scroll position, Bluetooth
		// status, then navigation icons and items.
		g.setClip(0, 0, getWidth(), getHeight());
		drawBackground(g);
		g.drawImage(this.gameImages[0], 0, this.scrollY, Graphics.TOP | Graphics.LEFT);
		switch (menuId) {
			case 35:
				bluetoothHost.draw(g);
				break;
			case 36:
				bluetoothSearch.draw(g);
				break;
			default:
				break;
		}

		// The back icon shows only when the menu has a back target.
		if (this.backMenuId > -1) {
			g.drawImage(this.gameImages[9], 0, getHeight() - this.gameImages[9].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		}
		if (this.itemCount > 0) {
			switch (this.menuItems[this.selectedItem][0]) {
				case 1:
				case 4:
				case 5:
					// The forward icon shows when the selected item leads to another menu.
					if (this.menuItems[this.selectedItem][1] > -1) {
						g.drawImage(this.gameImages[10], getWidth() - this.gameImages[10].getWidth(),
							getHeight() - this.gameImages[10].getHeight(), Graphics.TOP | Graphics.LEFT);
					}
					break;
				default:
					break;
			}
		}

		switch (menuMode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				drawMenuItems(g);
				if (this.headerItems > 0) {
					drawHeader(g);
					drawHeaderSlide(g);
				}
				// Menu 13 is the bracket view, drawn over the item list.
				if (menuId == 13) {
					drawBracket(g);
				}
				break;
			default:
				break;
		}

	}

	public final int percentWidth(int percent) {
		// Percent of the 176 px width, never below 1: percentWidth(6) = 1056 / 100 = 10.
		int value = (getWidth() * percent) / 100;
		if (value == 0) {
			return 1;
		}
		return value;
	}

	private int percentHeight(int percent) {
		// Percent of the 208 px height, never below 1: percentHeight(13) = 2704 / 100 = 27.
		int value = (getHeight() * percent) / 100;
		if (value == 0) {
			return 1;
		}
		return value;
	}

	private void initLayout() {
		computeTextMetrics();
		bgHeight = gameImages[0].getHeight();
		// With a 208 px height, boxPadding is 4 and boxLineGap 2.
		boxPadding = percentHeight(2);
		boxLineGap = percentHeight(1);
		bracketSpacing = percentHeight(1);
		initPlayerNames();
		leftMargin = percentWidth(6);
		rightMargin = percentWidth(15);
		panelMaxY = percentHeight(8);
		panelSpacing = percentHeight(4);
		panelHeight = percentHeight(13);
		tileWidth = gameImages[1].getWidth();
		tileHeight = gameImages[1].getHeight();
		// The flag, court and arrow images are horizontal strips: 6 flags, 4 courts and 2 arrows
		// each.
		flagWidth = gameImages[6].getWidth() / 6;
		leftX = percentWidth(5);
		pickerCellWidth = gameImages[7].getWidth() / 4;
		columnX = leftX + pickerCellWidth + percentWidth(3);
		columnHeight = (lineHeight << 2) + 8;
		verticalArrowWidth = gameImages[8].getWidth() >> 1;
		rowSpacingMin = percentHeight(4);
		// percentHeight(4) is 8 here, so the floor of 6 matters only on smaller heights.
		if (rowSpacingMin < 6) {
			rowSpacingMin = 6;
		}
		arrowHeight = gameImages[10].getHeight();
		// Vertical space above the list when a header is shown: panel gap, panel height, one line.
		topMargin = panelSpacing + panelHeight + lineSpacing;
		bracketPadding = percentHeight(2);
		bracketRowHeight = lineHeight + (bracketPadding << 1);
		bracketWidth = percentWidth(90);
		gapSmall = percentHeight(4);
		gapLarge = percentHeight(1);
		horizontalArrowWidth = gameImages[11].getWidth() >> 1;
		// Both paths open menu 2 first.
		if (GameMidlet.debugMode) {
			openMenu(2);
			return;
		}
		openMenu(2);
	}

	private void refreshMetrics() {
		computeTextMetrics();
	}

	private void loadGameImages() {
		// The vertical arrow strip (slot 8) is loaded only when the array is created and is kept
		// by unloadGameImages, so later visits reuse it.
		if (this.gameImages == null) {
			this.gameImages = new Image[12];
			this.gameImages[8] = loadImage("/flechas_campos.png");
		}
		// The three font colour sheets go in slots 2, 3 and 4, matching the colour indices passed
		// to drawText.
		if (this.gameImages[3] == null) {
			loadFontImages();
		}
		this.gameImages[0] = loadImage("/fondo.png");
		this.gameImages[1] = loadImage("/nombre_tile.png");
		this.gameImages[5] = loadImage("/raqueta.png");
		this.gameImages[6] = loadImage("/banderas.png");
		this.gameImages[7] = loadImage("/campos.png");
		this.gameImages[9] = loadImage("/izquierda.png");
		this.gameImages[10] = loadImage("/derecha.png");
		this.gameImages[11] = loadImage("/flechas_campos2.png");
	}

	private void unloadGameImages() {
		// With sound on, the music player is closed along with the images.
		if (settings[1] == 0) {
			musicPlayer.close();
		}
		for (int i = 0; i < 12; i++) {
			// Slot 8 survives so drawArrow still works while the menus are unloaded.
			switch (i) {
				case 8:
					break;
				default:
					gameImages[i] = null;
					break;
			}
		}
	}

	private void pauseMusic() {
		stopMusic(this.musicPlayer);
	}

	private void enterMenuMode(int nextMode) {
		// -2 marks the menu as being rebuilt until the final assignment below.
		this.menuMode = -2;
		switch (nextMode) {
			case -1:
				loadMenu(this.menuId);
				switch (this.menuId) {
					// Menu 12 falls through into 23 after clearing the sets, so both lay out the
					// matchup boxes.
					case 12:
						this.scoreLeft = 0;
						this.scoreRight = 0;
					case 23:
						this.nameGap = percentHeight(5);
						// measureText returns box heights: titleHeight is the stacked height of the
						// three boxes and titleY their top edge.
						this.titleHeight = measureText(playerNames[0]) + this.nameGap;
						this.titleHeight += measureText(itemLabels[selectedItem]) + this.nameGap;
						this.titleHeight += measureText(playerNames[16]);
						this.titleY = lineSpacing + ((listHeight - titleHeight) >> 1);
						break;
					case 13:
						refreshRoundRows();
						break;
					case 33:
						setFullScreenMode(true);
						// Menu 33 shows the selected text as a box, so it is pre-wrapped to 75% of
						// the width with @@l markers.
						itemLabels[selectedItem] = joinWrapped(itemLabels[selectedItem], percentWidth(75));
						break;
					case 35: // servidor bluetooth
						try {
							// The host and search objects run their own threads; a failure to
							// start leaves the menu without them.
							bluetoothHost = new BluetoothHost(this);
							bluetoothHost.thread.start();
							break;
						} catch (Exception e) {
							break;
						}
					case 36: // cliente bluetooth
						try {
							bluetoothSearch = new BluetoothSearch(this);
							bluetoothSearch.thread.start();
							break;
						} catch (Exception e) {
							break;
						}
					default:
						break;
				}
				if (this.headerItems > 0) {
					// Centres the racket plus header text: with a 20 px racket and 60 px text,
					// headerEndX = (176 - 80) >> 1 = 48 and the text stops at slideTargetX = 68.
					headerEndX = (getWidth() - (gameImages[5].getWidth() + measureLine(headerText))) >> 1;
					slideTargetX = gameImages[5].getWidth() + headerEndX;
				}
				break;
			case 0:
				// Falls through into 1 and 2, so a header menu sets up the panel drop, the header
				// slide and the picker positions, then reveals items.
				if (this.headerItems > 0) {
					this.panelAnimating = true;
					this.panelSpeed = 8;
					this.slideY = -(this.panelHeight << 1);
				}
			case 1:
				headerX = getWidth();
				headerSlideX = -gameImages[5].getWidth();
				headerStep = 40;
				// The racket covers its distance in as many frames as the text needs at 40 px per
				// frame: with slideTargetX 68, (176 - 68) / 40 = 2 frames, so the racket moves 48
				// / 2 = 24 px per frame.
				headerSlideStep = headerEndX / ((getWidth() - slideTargetX) / headerStep);
			case 2:
				rowY = ((listHeight - gameImages[7].getHeight()) >> 1) + topMargin;
				columnY = ((listHeight - columnHeight) >> 1) + topMargin;
				nextMode = 2;
				break;
			case 4:
				this.flashStartMs = System.currentTimeMillis();
				this.flashing = true;
				break;
			default:
				break;
		}
		// Cleared so the key that triggered the change cannot act again in the new mode.
		clearKeyStates();
		this.menuMode = nextMode;
	}

	private void handleMenuInput() {
		switch (this.menuMode) {
			case 3:
				switch (this.menuId) {
					// The sound choice is stored as the cursor moves, so the music logic follows
					// it before the choice is confirmed.
					case 2:
						settings[1] = selectedItem;
						break;
					case 13:
						// On the bracket, up/2 and down/8 page through matches, and right/6 and
						// left/4 move between played rounds.
						if (wasPressed(8193)) {
							if (pageIndex > 0) {
								pageIndex--;
							}
							break;
						}
						if (wasPressed(1026)) {
							if (displayRound < roundCount && pageIndex + rowsPerPage < seedOrder[displayRound].length >> 1) {
								pageIndex++;
							}
							break;
						}
						if (wasPressed(520)) {
							if (bracketRound > displayRound) {
								pageIndex = 0;
								displayRound++;
								refreshRoundRows();
							}
							break;
						}
						if (wasPressed(132) && displayRound > 0) {
							pageIndex = 0;
							displayRound--;
							refreshRoundRows();
						}
						break;
					case 21:
						// Fire, 5 or the right soft key on menu 21 stops the music before the list
						// handles the key.
						if (!wasPressed(272) && !wasPressed(64)) {
							break;
						}
						stopMusic(musicPlayer);
						break;
					default:
						break;
				}
				handleListInput();
				break;
			default:
				break;
		}
	}

	private void stopMenuMusic() {
		stopMusic(musicPlayer);
	}

	private void drawMenuItems(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// Only items up to visibleLast are drawn, so the list appears one item at a time during
		// the reveal.
		for (int i = 0; i <= visibleLast && i < itemCount; i++) {
			switch (menuItems[i][0]) {
				case 1:
				case 2:
				case 3:
					switch (menuId) {
						case 12:
							drawMatchup(g);
							break;
						case 23:
							drawResult(g);
							break;
						case 33:
							drawInfoBox(g);
							break;
						default:
							drawListItem(g, i);
							break;
					}
					break;
				case 4:
					drawCourtPicker(g, i);
					break;
				case 5:
					drawTextPage(g, i);
					break;
				case 6:
					switch (menuId) {
						case 13:
							drawChampion(g, i);
							break;
						default:
							drawListItem(g, i);
							break;
					}
					break;
				default:
					break;
			}
		}
		// Blinking arrows show when items lie above or below the visible window.
		if (firstVisible > 0) {
			drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, pageTopY - (lineSpacing >> 1) - gameImages[8].getHeight(), 0, true);
		}
		if (firstVisible + visibleCount < itemCount) {
			drawArrow(g, (getWidth() - verticalArrowWidth) >> 1,
				pageTopY + visibleCount * lineSpacing + (visibleCount - 1) * 3 + (lineSpacing >> 1), 1, true);
		}
	}

	private void drawHeader(Graphics g) {
		switch (menuId) {
			case 8:
				// Menu 8 shows its header as a centred text box instead of the sliding panel.
				drawTextBox(g, headerText, topMargin + ((listHeight - measureText(headerText)) >> 1), false, 4);
				return;
			default:
				g.setColor(11, 50, 0);
				g.fillRect(0, slideY, getWidth(), panelHeight);
				// The panel drops from -2 * panelHeight, speeding up by 2 px each frame: -54, -46,
				// -36, -24, -10, 6, 24. Past panelMaxY (16) it rises 4 px per frame to
				// panelSpacing (8): 20, 16, 12, 8.
				if (panelAnimating) {
					if (slideY < panelMaxY) {
						slideY += panelSpeed;
						panelSpeed += 2;
						return;
					}
					panelAnimating = false;
					panelSpeed = 4;
					return;
				}
				if (panelSpeed > 0 && slideY > panelSpacing) {
					panelSpeed -= 0;
					slideY -= panelSpeed;
					if (slideY <= panelSpacing || panelSpeed <= 0) {
						slideY = panelSpacing;
					}
				}
				return;
		}
	}

	private void drawBackground(Graphics g) {
		// Once a full tile has scrolled past, the offsets jump back by one tile so the loops start
		// just off screen.
		if (bgOffsetX + tileWidth <= 0) {
			bgOffsetX += tileWidth;
		}
		if (bgOffsetY + tileHeight <= 0) {
			// Each row is shifted half a tile, so wrapping a row vertically moves x back half a
			// tile to keep the stagger.
			bgOffsetX -= tileWidth >> 1;
			bgOffsetY += tileHeight;
		}
		drawX = bgOffsetX;
		drawY = bgOffsetY;
		int row = 0;
		while (drawY < getHeight()) {
			while (drawX < getWidth()) {
				if (drawY < scrollTargetY || drawY + tileHeight > scrollY) {
					g.drawImage(gameImages[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += tileWidth;
			}
			row++;
			drawX = bgOffsetX - row * (tileWidth >> 1);
			drawY += tileHeight;
		}
		// The pattern drifts 2 px left and 1 px up each frame.
		bgOffsetX -= 2;
		bgOffsetY--;
	}

	private void openMenu(int id) {
		menuId = id;
		enterMenuMode(-1);
	}

	private void drawHeaderSlide(Graphics g) {
		// The header text and racket slide only after the panel has settled at panelSpacing.
		if (slideY == panelSpacing) {
			g.setClip(0, 0, getWidth(), getHeight());
			drawText(g, headerText, headerX, slideY + ((panelHeight - lineHeight) >> 1), 2);
			g.drawImage(gameImages[5], headerSlideX, slideY + ((panelHeight - gameImages[5].getHeight()) >> 1),
				Graphics.TOP | Graphics.LEFT);
			if (headerX > slideTargetX) {
				headerX -= headerStep;
				headerSlideX += headerSlideStep;
				// The last step may overshoot, so both snap to their end positions.
				if (headerX < slideTargetX) {
					headerX = slideTargetX;
					headerSlideX = headerEndX;
				}
			}
		}
	}

	private void applyOptionChange(int index) {
		int value = menuItems[index][2];
		switch (menuId) {
			// Menu 47, item 0 is the sound option: music stops before the new value is stored.
			case 47:
				switch (index) {
					case 0:
						stopMusic(musicPlayer);
						settings[1] = (byte) value;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	private void initOption(int index) {
		switch (menuId) {
			case 47:
				switch (index) {
					case 0:
						// The sound option opens on the stored choice; every other option opens on
						// its first value.
						selectOption(index, settings[1]);
						break;
					default:
						break;
				}
				return;
			default:
				selectOption(index, 0);
				return;
		}
	}

	private void initPage(int index) {
		setPage(index, 0);
	}

	private void setPage(int index, int page) {
		switch (menuId) {
			// Court picker menus keep courtId in step with the shown page.
			case 7:
			case 44:
			case 46:
				this.courtId = page;
				break;
			default:
				break;
		}
		menuItems[index][3] = page;
	}

	private void drawListItem(Graphics g, int index) {
		// Only rows inside the visible window are drawn; others just push the reveal on.
		if (index >= firstVisible && index < visibleCount + firstVisible) {
			int itemX = 0;
			// While revealing, rows before visibleLast are fixed and row visibleLast slides in
			// from the right.
			if (visibleLast < itemCount && visibleLast <= visibleCount + firstVisible) {
				if (visibleLast > index) {
					g.setColor(11, 50, 0);
					g.fillRect(slideRightX, listTopY + index * (lineSpacing + 3), getWidth() - slideRightX, lineSpacing);
					drawText(g, itemLabels[index], slideRightX + 2, listTopY + 2 + index * (lineSpacing + 3), 3);
					itemX = slideRightX;
				} else if (visibleLast == index) {
					g.setColor(11, 50, 0);
					g.fillRect(slideX, listTopY + index * (lineSpacing + 3), getWidth() - slideX, lineSpacing);
					drawText(g, itemLabels[index], slideX + 2, listTopY + 2 + index * (lineSpacing + 3), 3);
					itemX = slideX;
					if (sliding) {
						slideX += slideSpeed;
						if (slideX >= slideRightX) {
							// If all rows fit, or the window is not yet filled, one more row is
							// revealed; otherwise visibleLast jumps to itemCount and input begins.
							if (visibleCount > itemCount) {
								visibleLast++;
							} else if (visibleLast < visibleCount - 2) {
								visibleLast++;
							} else {
								visibleLast = itemCount;
							}
							if (visibleLast < itemCount) {
								sliding = false;
								slideSpeed = slideSpeedBase;
								slideX = getWidth();
							} else {
								enterMenuMode(3);
							}
						}
					} else if (slideX - slideSpeed < slideRightX - charWidth * 3) {
						slideX = slideRightX - charWidth * 3;
						slideSpeed = 24;
						sliding = true;
					} else {
						slideX -= slideSpeed;
					}
				}
			} else if (selectedItem == index) {
				// The selected box slides 8 px per frame until it starts 2.5 chars left of
				// slideRightX.
				if (selX > slideRightX - charWidth * 5 / 2) {
					selX -= 8;
					if (selX < slideRightX - charWidth * 5 / 2) {
						selX = slideRightX - charWidth * 5 / 2;
					}
				}
				int rowTop = listTopY + index * (lineSpacing + 3);
				int boxTop = rowTop - 1;
				int boxWidth = getWidth() - selX;
				int rowHeight = lineSpacing;
				int boxHeight = rowHeight + 2;
				// During the choice flash the box uses lighter colours.
				if (flashing) {
					g.setColor(161, 204, 131);
				} else {
					g.setColor(34, 93, 28);
				}
				g.fillRect(selX, boxTop - 1, boxWidth, boxHeight + 2);
				g.fillRect(selX, boxTop - 1, boxWidth, boxHeight + 2);
				g.fillTriangle(selX - 1, boxTop - 1, selX - 1, boxTop + boxHeight, selX - 6, boxTop + (boxHeight >> 1));
				if (flashing) {
					g.setColor(241, 252, 183);
				} else {
					g.setColor(174, 240, 107);
				}
				g.fillTriangle(selX, boxTop, selX, boxTop + boxHeight - 1, selX - 5, boxTop + (boxHeight >> 1) - 1);
				g.fillRect(selX, boxTop, boxWidth, boxHeight);
				if (flashing) {
					g.setColor(143, 177, 135);
				} else {
					g.setColor(11, 50, 0);
				}
				g.fillRect(selX, rowTop, boxWidth, rowHeight);
				drawText(g, itemLabels[index], selX + 2, listTopY + 2 + index * (lineSpacing + 3), 4);
				itemX = selX;
			} else {
				g.setColor(11, 50, 0);
				g.fillRect(slideRightX, listTopY + index * (lineSpacing + 3), getWidth() - slideRightX, lineSpacing);
				g.setColor(255, 255, 255);
				drawText(g, itemLabels[index], slideRightX + 2, listTopY + 2 + index * (lineSpacing + 3), 3);
				itemX = slideRightX;
			}
			// Language menus draw a flag after the widest label, vertically centred on the text
			// line.
			switch (menuId) {
				case 0:
				case 20:
					drawFlag(g, itemX + (maxItemWidth + 2 + 5),
						listTopY + 2 + index * (lineSpacing + 3)
							+ (((lineHeight - gameImages[6].getHeight()) >> 1) - (lineHeight - gameImages[6].getHeight()) % 2),
						index);
					break;
				default:
					break;
			}
			return;
		}
		advanceReveal();
	}

	private void drawCourtThumb(Graphics g, int x, int y, int index) {
		// Shows cell index of the court strip by clipping to one cell and shifting the image left
		// by that many cells.
		g.setClip(x, y, pickerCellWidth, gameImages[7].getHeight());
		g.drawImage(gameImages[7], x - pickerCellWidth * index, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawFlag(Graphics g, int x, int y, int index) {
		g.setClip(x, y, flagWidth, gameImages[6].getHeight());
		g.drawImage(gameImages[6], x - flagWidth * index, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawArrow(Graphics g, int x, int y, int direction, boolean blink) {
		if (blink) {
			updateBlink(500, 250);
		}
		if (blinkOn || !blink) {
			// Directions 0 and 1 are up and down from the vertical strip; 2 and 3 become cells 0
			// and 1 of the horizontal strip.
			if (direction < 2) {
				g.setClip(x, y, verticalArrowWidth, gameImages[8].getHeight());
				g.drawImage(gameImages[8], x - verticalArrowWidth * direction, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
				return;
			}
			direction -= 2;
			g.setClip(x, y, horizontalArrowWidth, gameImages[11].getHeight());
			g.drawImage(gameImages[11], x - horizontalArrowWidth * direction, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	private void onPageChanged(int index) {
		switch (menuId) {
			case 7:
			case 44:
				courtId = menuItems[index][3];
				return;
			case 18:
				return;
			case 19:
				return;
			// Menu 46 also stores the court in settings[8] so a resumed tournament uses it.
			case 46:
				settings[8] = (byte) menuItems[index][3];
				courtId = menuItems[index][3];
				break;
			default:
				break;
		}
	}

	private void buildPages(int pageSet, String text) {
		switch (menuId) {
			case 7:
			case 44:
			case 46:
				{
					// Court pages leave room for a flag on the body lines.
					int textX = columnX + 2;
					menuTextPages[pageSet] = paginate(text, getWidth() - textX, getWidth() - (textX + flagWidth + 4),
						getWidth() - textX, getHeight());
					return;
				}
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 37:
			case 38:
			case 45:
				// Tutorial and help texts are paginated to 75% of the screen height.
				menuTextPages[pageSet] = paginate(text, getWidth() - leftMargin - charWidth,
					getWidth() - rightMargin - charWidth, getWidth() - leftMargin - charWidth, percentHeight(75));
				return;
			default:
				// Other texts get the height below the header, less the arrow and a line and a
				// half.
				menuTextPages[pageSet] = paginate(text, getWidth() - leftMargin - charWidth,
					getWidth() - rightMargin - charWidth, getWidth() - leftMargin - charWidth,
					getHeight() - topMargin - arrowHeight - (lineSpacing >> 1) - lineSpacing);
				return;
		}
	}

	private void drawCourtPicker(Graphics g, int index) {
		switch (menuId) {
			case 7:
			case 44:
			case 46:
				{
					int pageSet = menuItems[index][2];
					int page = menuItems[index][3];
					drawCourtThumb(g, leftX, rowY, menuItems[index][3]);
					// Up and down arrows show only when a lower or higher court exists among the
					// four (pages 0 to 3).
					if (page > 0) {
						drawArrow(g, leftX + ((pickerCellWidth - verticalArrowWidth) >> 1),
							rowY - 4 - gameImages[8].getHeight(), 0, false);
					}
					if (page < 3) {
						drawArrow(g, leftX + ((pickerCellWidth - verticalArrowWidth) >> 1),
							rowY + gameImages[7].getHeight() + 4, 1, false);
					}
					g.setColor(11, 50, 0);
					g.fillRect(columnX, columnY, getWidth() - columnX, columnHeight);
					int textX = columnX + 2;
					int textY = columnY + 2;
					// The first two lines of each court page are wide lines; the three-character
					// marker is cut off before drawing.
					drawText(g, menuTextPages[pageSet][page][0].substring("@@w".length()), textX, textY, 4);
					int secondLineY = textY + (2 + lineHeight);
					drawText(g, menuTextPages[pageSet][page][1].substring("@@w".length()), textX, secondLineY, 2);
					int flagY = secondLineY + (2 + (lineHeight << 1));
					int flag = 0;
					// Maps the court to a flag cell of the flags strip.
					switch (courtId) {
						case 0:
							flag = 1;
							break;
						case 1:
							flag = 4;
							break;
						case 2:
							flag = 5;
							break;
						case 3:
							flag = 0;
							break;
						default:
							break;
					}
					drawFlag(g, textX, flagY - (gameImages[6].getHeight() - lineHeight), flag);
					advanceReveal();
					break;
				}
			default:
				break;
		}
	}

	private static void initPlayerNames() {
		// Seventeen names: entries 0 to 15 fill the bracket, with 0 as the player's own, and entry
		// 16 is the opponent outside tournaments.
		playerNames = new String[17];
		playerNames[0] = "Rafa Nadal";
		playerNames[1] = "Antognoni";
		playerNames[2] = "Kyung";
		playerNames[3] = "Furukawa";
		playerNames[4] = "Heinz";
		playerNames[5] = "Dayanand";
		playerNames[6] = "Jelesens";
		playerNames[7] = "Albers";
		playerNames[8] = "Wong";
		playerNames[9] = "Hassani";
		playerNames[10] = "Roman";
		playerNames[11] = "Campbell";
		playerNames[12] = "Brady";
		playerNames[13] = "Richardson";
		playerNames[14] = "Cortes";
		playerNames[15] = "Jalabert";
		playerNames[16] = "Rival";
	}

	/**
	 * Applied before the flash: 0 and 20 store the language, 2 the sound choice, item 1 of 3 sets
	 * tournament, 6 and 43 set setCount, 9 stores settings[3] and draws a new bracket, 10
	 * stores 3 or 5 in settings[4].
	 */
	private void applySelection() {
		switch (menuId) {
			case 0:
			case 20:
				settings[0] = selectedItem;
				GameMidlet.saveState();
				return;
			case 2:
				settings[1] = selectedItem;
				GameMidlet.saveState();
				return;
			case 3:
				if (selectedItem == 1) {
					tournament = true;
					return;
				}
				break;
			case 5:
				cpuLevel = selectedItem;
				return;
			case 6:
			case 43:
				if (menuItems[selectedItem][0] == 1) {
					switch (selectedItem) {
						case 0:
							setCount = 1;
							break;
						case 1:
							setCount = 3;
							break;
						case 2:
							setCount = 5;
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 9:
				if (menuItems[selectedItem][0] == 1) {
					settings[3] = selectedItem;
					startTournament();
					return;
				}
				break;
			case 10:
				if (menuItems[selectedItem][0] == 1) {
					switch (selectedItem) {
						case 0:
							settings[4] = 3;
							break;
						case 1:
							settings[4] = 5;
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 11:
				// Opening menu 11 shows the bracket at the round the player has reached.
				displayRound = bracketRound;
				return;
			case 47:
				if (selectedItem == 5) {
					GameMidlet.saveState();
				}
				break;
			default:
				break;
		}
	}

	public static void startTournament() {
		// Sixteen entrants halve each round: 8, 4, 2, 1, so roundCount ends at 4 and the slot
		// arrays hold 16, 8, 4 and 2 entries, 30 in all.
		roundCount = 0;
		displayRound = 0;
		bracketRound = 0;
		int size = 16;
		do {
			size >>= 1;
			roundCount++;
		} while (size > 1);
		seedScores = new int[roundCount][];
		seedOrder = new int[roundCount][];
		int slots = 16;
		totalSlots = 0;
		for (int round = 0; round < roundCount; round++) {
			seedOrder[round] = new int[slots];
			seedScores[round] = new int[slots];
			totalSlots += slots;
			slots >>= 1;
		}
		// The player's entry goes first so the player's match is always pair (0, 1).
		int[] seeds;
		(seeds = new int[16])[0] = seedStart;
		int filled = 1;
		// resto del cuadro: permutación aleatoria sin repetidos
		while (filled < 16) {
			while (true) {
				// Draws from 0 to 15 and retries on any value already used, until all 16 are
				// placed.
				int pick = randomInt(16);
				int unique = 1;
				for (int k = 0; k < filled; k++) {
					if (seeds[k] == pick) {
						unique = 0;
					}
				}
				if (unique != 0) {
					seeds[filled] = pick;
					filled++;
					break;
				}
			}
		}
		seedOrder[0] = seeds;
		// All scores are still 0 here, so this call leaves the bracket at round 0.
		advanceBracket();
	}

	private void recordResult(int playerSets, int rivalSets) {
		int maxSets;
		// The match length is derived from the winner's sets: a 3-1 result gives maxSets = 5, so 3
		// sets win.
		if (playerSets < rivalSets) {
			maxSets = (rivalSets << 1) - 1;
		} else {
			maxSets = (playerSets << 1) - 1;
		}
		if (bracketRound < roundCount) {
			seedScores[bracketRound][0] = playerSets;
			seedScores[bracketRound][1] = rivalSets;
			int length = seedScores[bracketRound].length;
			// resultados simulados para el resto de partidos de la ronda
			for (int k = 2; k < length; k += 2) {
				seedScores[bracketRound][k] = randomInt(maxSets / 2 + 2);
				if (seedScores[bracketRound][k] == maxSets / 2 + 1) {
					do {
						seedScores[bracketRound][k + 1] = randomInt(maxSets / 2 + 1);
					} while (seedScores[bracketRound][k + 1] == seedScores[bracketRound][k]);
				} else {
					seedScores[bracketRound][k + 1] = maxSets / 2 + 1;
				}
			}
			// Before the final, the winners move to the next round and the bracket layout is
			// redone.
			if (bracketRound < roundCount - 1) {
				advanceBracket();
				refreshRoundRows();
				return;
			}
			// After the final, bracketRound reaches roundCount, which marks the tournament as
			// over.
			bracketRound++;
			return;
		}
	}

	private static void advanceBracket() {
		// Nothing moves unless the player, pair (0, 1), won.
		if (seedScores[bracketRound][0] > seedScores[bracketRound][1]) {
			byte previousRound = bracketRound;
			bracketRound++;
			seedOrder[bracketRound][0] = seedOrder[previousRound][0];
			int length = seedOrder[previousRound].length;
			int next = 1;
			// Each later pair's winner fills the next position: round 0's 16 entries become 8,
			// with the player staying at 0.
			for (int k = 2; k < length; k += 2) {
				if (seedScores[previousRound][k] > seedScores[previousRound][k + 1]) {
					seedOrder[bracketRound][next] = seedOrder[previousRound][k];
				} else {
					seedOrder[bracketRound][next] = seedOrder[previousRound][k + 1];
				}
				next++;
			}
			return;
		}
	}

	private static int randomInt(int bound) {
		// Clearing the sign bit keeps the result in 0 to bound - 1.
		return (rng.nextInt() & 0x7fffffff) % bound;
	}

	private void refreshRoundRows() {
		if (displayRound < roundCount) {
			rowsPerPage = 0;
			// Each match takes two rows plus gaps; as many matches as fit in listHeight go on a
			// page, at least one.
			matchRowStep = (bracketRowHeight << 1) + gapSmall + gapLarge;
			int used = 0;
			rowsPerPage = 0;
			for (; used + matchRowStep < listHeight && rowsPerPage < seedOrder[displayRound].length >> 1; used += matchRowStep) {
				rowsPerPage++;
			}
			if (rowsPerPage == 0) {
				rowsPerPage++;
				used += matchRowStep;
			}
			// The block is centred with room for an arrow above and below.
			int totalHeight = used - gapSmall + ((gameImages[8].getHeight() + bracketSpacing) << 1);
			bracketX = (getWidth() - bracketWidth) >> 1;
			bracketY = topMargin + ((listHeight - totalHeight) >> 1);
			pageIndex = 0;
		}
	}

	private void drawBracket(Graphics g) {
		if (displayRound < roundCount) {
			bracketDrawY = bracketY;
			// Once a round is played, names are left-aligned and a score column appears at the
			// right.
			if (bracketRound > displayRound) {
				nameX = bracketX + bracketPadding;
				scoreX = bracketX + bracketWidth - bracketPadding - (charWidth << 1);
			}
			if (this.pageIndex > 0) {
				drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, bracketDrawY, 0, false);
			}
			bracketDrawY += gameImages[8].getHeight() + bracketSpacing;
			for (int row = this.pageIndex; row < this.pageIndex + rowsPerPage; row++) {
				g.setColor(11, 50, 0);
				g.fillRect(bracketX, bracketDrawY, bracketWidth, bracketRowHeight);
				// In the current, unplayed round each name is centred.
				if (bracketRound == displayRound) {
					nameX = (getWidth() - measureLine(playerNames[seedOrder[displayRound][row << 1]])) >> 1;
				}
				// The player's match, the first row, uses colour 4.
				if (row == 0) {
					drawText(g, playerNames[seedOrder[displayRound][row << 1]], nameX, bracketDrawY + bracketPadding, 4);
					if (bracketRound > displayRound) {
						drawText(g, "" + seedScores[displayRound][row << 1], scoreX, bracketDrawY + bracketPadding, 4);
					}
				} else {
					drawText(g, playerNames[seedOrder[displayRound][row << 1]], nameX, bracketDrawY + bracketPadding, 3);
					if (bracketRound > displayRound) {
						drawText(g, "" + seedScores[displayRound][row << 1], scoreX, bracketDrawY + bracketPadding, 3);
					}
				}
				bracketDrawY += gapLarge + bracketRowHeight;
				g.setColor(11, 50, 0);
				g.fillRect(bracketX, bracketDrawY, bracketWidth, bracketRowHeight);
				if (bracketRound == displayRound) {
					nameX = (getWidth() - measureLine(playerNames[seedOrder[displayRound][(row << 1) + 1]])) >> 1;
				}
				drawText(g, playerNames[seedOrder[displayRound][(row << 1) + 1]], nameX, bracketDrawY + bracketPadding, 3);
				if (bracketRound > displayRound) {
					drawText(g, "" + seedScores[displayRound][(row << 1) + 1], scoreX, bracketDrawY + bracketPadding, 3);
				}
				bracketDrawY += gapSmall + bracketRowHeight;
			}
			bracketDrawY += bracketSpacing - gapSmall;
			if (this.pageIndex + rowsPerPage < seedOrder[displayRound].length >> 1) {
				drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, bracketDrawY, 1, false);
			}
			if (displayRound > 0) {
				drawArrow(g, bracketX + horizontalArrowWidth, bracketDrawY, 3, false);
			}
			if (displayRound < bracketRound) {
				drawArrow(g, bracketX - horizontalArrowWidth + bracketWidth, bracketDrawY, 2, false);
			}
			return;
		}
	}

	private void drawChampion(Graphics g, int index) {
		// The champion box shows only on the page past the last round.
		if (displayRound == roundCount) {
			drawTextBox(g, itemLabels[index], topMargin + ((listHeight - measureText(itemLabels[index])) >> 1), true, 4);
		}
		advanceReveal();
	}

	private void loadFontImages() {
		gameImages[3] = loadImage("/tipo_naranja.png");
		gameImages[2] = loadImage("/tipo_verde.png");
		gameImages[4] = loadImage("/tipo_blanco.png");
	}

	public final int drawTextBox(Graphics g, String text, int y, boolean highlight, int colorIndex) {
		// measureText also sets lineCount, textLength and maxLineWidth, which the box size and the
		// line loop below use.
		textHeight = measureText(text);
		boxX = ((getWidth() - maxLineWidth) >> 1) - boxPadding;
		g.setClip(0, 0, getWidth(), getHeight());
		if (highlight && flashing) {
			g.setColor(143, 177, 135);
		} else {
			g.setColor(11, 50, 0);
		}
		g.fillRect(boxX, y, maxLineWidth + (boxPadding << 1), textHeight);
		if (highlight && flashing) {
			g.setColor(241, 252, 183);
		} else {
			g.setColor(174, 240, 107);
		}
		g.drawRect(boxX, y, maxLineWidth + (boxPadding << 1), textHeight);
		lineEnd = 0;
		int lineY = y + boxPadding;
		textStart = 0;
		for (int i = 0; i < lineCount; i++) {
			// Each @@l marker ends a line; every line is centred on the screen.
			lineEnd = text.indexOf("@@l", textStart);
			if (lineEnd < 0) {
				lineEnd = textLength;
			}
			drawText(g, text.substring(textStart, lineEnd),
				(getWidth() - measureLine(text.substring(textStart, lineEnd))) >> 1, lineY, colorIndex);
			lineY += boxLineGap + lineHeight;
			textStart = lineEnd + "@@l".length();
		}
		// Returns the box height so callers can stack boxes.
		return textHeight;
	}

	private void drawInfoBox(Graphics g) {
		drawTextBox(g, itemLabels[selectedItem], lineSpacing + ((listHeight - measureText(itemLabels[selectedItem])) >> 1),
			false, 4);
		advanceReveal();
	}

	private void drawMatchup(Graphics g) {
		// Three boxes are stacked down from titleY, each followed by nameGap.
		nameDrawY = titleY;
		nameDrawY += drawTextBox(g, playerNames[0].toUpperCase(), nameDrawY, false, 3) + nameGap;
		nameDrawY += drawTextBox(g, itemLabels[selectedItem], nameDrawY, true, 4) + nameGap;
		if (tournament) {
			// In a tournament the opponent is position 1 of the current round.
			drawTextBox(g, playerNames[seedOrder[bracketRound][1]].toUpperCase(), nameDrawY, false, 3);
		} else {
			drawTextBox(g, playerNames[16].toUpperCase(), nameDrawY, false, 3);
		}
		advanceReveal();
	}

	private void drawResult(Graphics g) {
		computeScoreLayout();
		// The scoreboard is centred vertically above the bottom icons.
		boardY = (getHeight() - arrowHeight - boardHeight) >> 1;
		drawScoreboard(g);
		advanceReveal();
	}

	private void drawTextPage(Graphics g, int index) {
		int pageSet = menuItems[index][2];
		int page = menuItems[index][3];
		switch (menuId) {
			// Tutorial and help menus draw a bordered box 75% of the height, with arrows outside
			// it while more pages exist.
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 37:
			case 38:
			case 45:
				g.setClip(0, 0, getWidth(), getHeight());
				sectionY = (getHeight() - percentHeight(75)) / 2;
				// Overwrites the shared leftMargin with the box margin: (176 - 132) / 2 = 22.
				leftMargin = (getWidth() - 75 * getWidth() / 100) / 2;
				g.setColor(12, 50, 1);
				g.fillRect(leftMargin - percentHeight(7), sectionY - percentHeight(7),
					getWidth() - leftMargin * 2 + percentHeight(7) * 2, percentHeight(75) + percentHeight(7) * 2);
				g.setColor(174, 240, 107);
				g.drawRect(leftMargin - percentHeight(7), sectionY - percentHeight(7),
					getWidth() - leftMargin * 2 + percentHeight(7) * 2, percentHeight(75) + percentHeight(7) * 2);
				g.setColor(12, 50, 1);
				g.fillRect(leftMargin, sectionY, getWidth() - leftMargin * 2, percentHeight(75));
				if (page > 0) {
					drawArrow(g, (getWidth() - verticalArrowWidth) >> 1,
						sectionY - gameImages[8].getHeight() - percentHeight(7) - 2, 0, true);
				}
				if (page < menuTextPages[pageSet].length - 1) {
					drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, sectionY + percentHeight(75) + percentHeight(7) + 2,
						1, true);
				}
				break;
			default:
				sectionY = topMargin + (lineSpacing >> 1);
				if (page > 0) {
					drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, topMargin - gameImages[11].getHeight(), 0, true);
				}
				if (page < menuTextPages[pageSet].length - 1) {
					drawArrow(g, (getWidth() - verticalArrowWidth) >> 1, topMargin + listHeight + (lineSpacing >> 1), 1,
						true);
				}
				break;
		}
		int lines = menuTextPages[pageSet][page].length;
		// Title rows slide in from the right by slideStep; the other lines appear only once
		// sliderX has arrived.
		if (sliderX > leftMargin) {
			sliderX -= slideStep;
			if (sliderX < leftMargin) {
				sliderX = leftMargin;
			}
		}
		for (int i = 0; i < lines; i++) {
			String line = menuTextPages[pageSet][page][i];
			// Title rows advance by rowStep, other rows by wrappedLineStep, matching the heights
			// paginate planned with.
			if (line.startsWith("@@t")) {
				switch (menuId) {
					case 21:
						drawText(g, line.substring("@@t".length()),
							(getWidth() - measureLine(line.substring("@@t".length()))) >> 1, sectionY + 2, 4);
						break;
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 37:
					case 38:
					case 45:
						drawText(g, line.substring("@@t".length()),
							(getWidth() - measureLine(line.substring("@@t".length()))) >> 1, sectionY + 2, 3);
						break;
					default:
						g.setColor(12, 50, 1);
						g.fillRect(sliderX, sectionY, getWidth() - sliderX, lineSpacing);
						drawText(g, line.substring("@@t".length()), sliderX + 2, sectionY + 2, 3);
						break;
				}
				sectionY += rowStep;
			} else if (line.startsWith("@@w")) {
				if (sliderX == leftMargin) {
					switch (menuId) {
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
						case 31:
						case 37:
						case 38:
						case 45:
							drawText(g, line.substring("@@w".length()),
								(getWidth() - measureLine(line.substring("@@w".length()))) >> 1, sectionY, 3);
							break;
						default:
							drawText(g, line.substring("@@w".length()), sliderX, sectionY, 4);
							break;
					}
				}
				sectionY += wrappedLineStep;
			} else {
				if (sliderX == leftMargin) {
					switch (menuId) {
						case 21:
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
						case 31:
						case 37:
						case 38:
						case 45:
							drawText(g, line, (getWidth() - measureLine(line)) >> 1, sectionY, 4);
							break;
						default:
							drawText(g, line, rightMargin, sectionY, 4);
							break;
					}
				}
				sectionY += wrappedLineStep;
			}
		}
		advanceReveal();
	}

	/**
	 * Some ids are redirects: 11 becomes 42 when the tournament is over, 39 becomes 0, 40 becomes
	 * 3 and 41 becomes 47.
	 */
	private void loadMenu(int id) {
		switch (id) {
			case 11:
				if (roundCount == bracketRound) {
					id = 42;
				}
				break;
			case 39:
				id = 0;
				break;
			case 40:
				id = 3;
				break;
			case 41:
				id = 47;
				break;
			default:
				break;
		}
		menuId = id;
		String[] texts = null;
		int[][] records = null;
		InputStream stream = null;
		try {
			// The language in settings[0] picks the menu resource; any other value leaves the
			// stream null and the menu empty.
			switch (settings[0]) {
				case 0:
					stream = getClass().getResourceAsStream("/menusBodyenglish.bin");
					break;
				case 1:
					stream = getClass().getResourceAsStream("/menusBodyfrench.bin");
					break;
				case 2:
					stream = getClass().getResourceAsStream("/menusBodyitaliano.bin");
					break;
				case 3:
					stream = getClass().getResourceAsStream("/menusBodyaleman.bin");
					break;
				case 4:
					stream = getClass().getResourceAsStream("/menusBodyspanish.bin");
					break;
				default:
					break;
			}
		} catch (Exception ex) {
		}
		int offset = 0;
		try {
			stream.available();
			// The resource starts with a menu count and a table of 16-bit big-endian body sizes;
			// the sizes before this id are summed.
			int menuCount = stream.read();
			for (int i = 0; i < id; i++) {
				offset += stream.read() << 8 | stream.read();
			}
			stream.read();
			stream.read();
			// Skipping the summed bodies and the rest of the size table, in either order, leaves
			// the stream at the start of this menu's body.
			for (int skipped = 0; skipped < offset; skipped = (int) (skipped + stream.skip(offset - skipped))) {
			}
			int tableRest = (menuCount - (id + 1)) << 1;
			for (int skipped = 0; skipped < tableRest; skipped = (int) (skipped + stream.skip(tableRest - skipped))) {
			}
			// Body: one unused byte, the signed back-menu id, a text count with each text prefixed
			// by a 16-bit length, then records, each a field count followed by signed bytes.
			stream.read();
			backMenuId = (byte) stream.read();
			int textCount;
			texts = new String[textCount = stream.read()];
			for (int i = 0; i < textCount; i++) {
				byte[] bytes = new byte[stream.read() << 8 | stream.read()];
				int totalRead = 0;
				for (int readNow = 0; totalRead < bytes.length && readNow != -1;
					readNow = stream.read(bytes, totalRead, bytes.length - totalRead), totalRead += readNow) {
				}
				// Decoded with the platform's default encoding.
				texts[i] = new String(bytes);
			}
			int recordCount;
			records = new int[recordCount = stream.read()][];
			for (int i = 0; i < recordCount; i++) {
				int fieldCount = stream.read();
				records[i] = new int[fieldCount];
				for (int k = 0; k < fieldCount; k++) {
					records[i][k] = (byte) stream.read();
				}
			}
			// A truncated or missing resource is caught, and the texts read so far are kept.
			stream.close();
		} catch (Exception ex) {
		}
		int count = 0;
		try {
			count = texts.length;
		} catch (Exception ex) {
		}
		itemCount = 0;
		headerItems = 0;
		int optionCount = 0;
		int pageSetCount = 0;
		// First pass sizes the arrays; through fall-through, types 4 and 5 count as page set,
		// option and item, and type 2 as option and item.
		for (int i = 0; i < count; i++) {
			switch (records[i][0]) {
				case 0:
					headerItems++;
					break;
				case 4:
				case 5:
					pageSetCount++;
				case 2:
					optionCount++;
				case 1:
				case 3:
				case 6:
					itemCount++;
					break;
				default:
					break;
			}
		}
		menuItems = new int[itemCount][];
		itemLabels = new String[itemCount];
		menuSubOptions = new String[optionCount][];
		menuTextPages = new String[pageSetCount][][];
		itemCount = 0;
		headerItems = 0;
		int optionIndex = 0;
		int pageSetIndex = 0;
		for (int i = 0; i < count; i++) {
			switch (records[i][0]) {
				case 0:
					headerText = texts[i];
					headerItems++;
					break;
				case 1:
				case 3:
				case 6:
					menuItems[itemCount] = records[i];
					itemLabels[itemCount] = texts[i];
					itemCount++;
					break;
				case 2:
					{
						menuItems[itemCount] = new int[3];
						int from = 0;
						int parts = 1;
						// Counts the @@s separators to size the part array: "A@@sB@@sC" gives 3
						// parts.
						while (texts[i].indexOf("@@s", from) > -1) {
							from = texts[i].indexOf("@@s", from) + 1;
							parts++;
						}
						menuSubOptions[optionIndex] = new String[parts];
						int start = 0;
						int part = 0;
						while (texts[i].indexOf("@@s", start) > -1) {
							menuSubOptions[optionIndex][part] = texts[i].substring(start, texts[i].indexOf("@@s", start));
							start = texts[i].indexOf("@@s", start) + "@@s".length();
							part++;
						}
						menuSubOptions[optionIndex][part] = texts[i].substring(start);
						menuItems[itemCount][0] = records[i][0];
						menuItems[itemCount][1] = optionIndex;
						// initOption chooses the starting value and writes its text as the label.
						initOption(itemCount);
						optionIndex++;
						itemCount++;
						break;
					}
				case 4:
				case 5:
					menuItems[itemCount] = new int[4];
					menuItems[itemCount][0] = records[i][0];
					menuItems[itemCount][1] = records[i][1];
					menuItems[itemCount][2] = pageSetIndex;
					initPage(itemCount);
					// Page items are paginated now, using the menu's layout widths.
					buildPages(pageSetIndex, texts[i]);
					pageSetIndex++;
					itemCount++;
					break;
				default:
					break;
			}
		}
		// The widest label, including every option text, sets where the right-aligned column
		// starts.
		maxItemWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			switch (menuItems[i][0]) {
				case 1:
				case 3:
				case 6:
					if (measureLine(itemLabels[i]) > maxItemWidth) {
						maxItemWidth = measureLine(itemLabels[i]);
					}
					break;
				case 2:
					{
						int option = menuItems[i][1];
						for (int k = 0; k < menuSubOptions[option].length; k++) {
							if (measureLine(menuSubOptions[option][k]) > maxItemWidth) {
								maxItemWidth = measureLine(menuSubOptions[option][k]);
							}
						}
						break;
					}
				default:
					break;
			}
		}
		switch (id) {
			case 0:
			case 20:
				// Language menus reserve two flag widths beside the labels.
				slideRightX = getWidth() - maxItemWidth - 2 - 5 - (flagWidth << 1);
				break;
			default:
				slideRightX = getWidth() - maxItemWidth - 2 - 5;
				break;
		}
		// With a header the list area starts below the panel; without one it keeps a line free
		// above and below.
		if (headerItems > 0) {
			listHeight = getHeight() - topMargin - arrowHeight - this.lineSpacing;
		} else {
			listHeight = getHeight() - arrowHeight - (this.lineSpacing << 1);
		}
		int bgShift = 0;
		if (headerItems > 0) {
			bgShift = -this.lineSpacing;
		}
		int bgTop;
		// The backdrop is centred in the list area, but never above the top.
		if ((bgTop = bgShift + ((listHeight - bgHeight) >> 1)) < 0) {
			bgTop = 0;
		}
		if (headerItems > 0) {
			scrollTargetY = bgTop + topMargin;
		} else {
			scrollTargetY = this.lineSpacing + bgTop;
		}
		int usedHeight = this.lineSpacing;
		visibleCount = 1;
		// Counts rows of lineSpacing plus a 3 px gap: with lineSpacing 16 and listHeight 150 eight
		// rows fit.
		while (usedHeight + this.lineSpacing + 3 < listHeight) {
			usedHeight += this.lineSpacing + 3;
			visibleCount++;
		}
		// The count is made odd, so the eight rows above become seven and halfVisible 3 keeps the
		// selection centred while scrolling.
		if (visibleCount % 2 == 0) {
			visibleCount--;
		}
		halfVisible = visibleCount >> 1;
		firstVisible = 0;
		int listSpan;
		if (visibleCount < itemCount) {
			listSpan = visibleCount * this.lineSpacing + (visibleCount - 1) * 3;
		} else {
			listSpan = itemCount * this.lineSpacing + (itemCount - 1) * 3;
		}
		// The rows shown are centred in the list area.
		listTopY = (listHeight - listSpan) >> 1;
		listTopY += this.lineSpacing;
		if (headerItems > 0) {
			listTopY += panelSpacing + panelHeight;
		}
		pageTopY = listTopY;
		slideX = getWidth();
		switch (menuId) {
			case 2:
				selectedItem = settings[1];
				break;
			case 11:
				// After the final, menu 11 opens on its second item.
				if (bracketRound == roundCount) {
					selectedItem = 1;
					break;
				}
				selectedItem = 0;
				break;
			default:
				selectedItem = 0;
				break;
		}
		visibleLast = 0;
		sliding = false;
		// The reveal slide speed grows with label length: 10 px per character of the widest label.
		slideSpeedBase = (short) (10 * (maxItemWidth / charWidth));
		slideSpeed = slideSpeedBase;
		slideStepMax = 3 * ((getWidth() - leftMargin) / charWidth);
		slideStep = slideStepMax;
		selX = slideRightX;
		sliderX = getWidth();
		switch (id) {
			// Opening menu 3 clears the tournament flag; applySelection sets it again for item 1.
			case 3:
				tournament = false;
				break;
			default:
				break;
		}
	}

	private void advanceReveal() {
		switch (menuMode) {
			case 2:
				// In reveal mode each call shows one more item; with all shown, the menu takes
				// input.
				if (visibleLast >= itemCount) {
					gotoScreenPhase(3);
					return;
				}
				visibleLast++;
				break;
			default:
				break;
		}
	}

	private void nextOption(int index) {
		// Cycles forward and wraps: with three options, 2 goes to 0.
		menuItems[index][2]++;
		if (menuItems[index][2] == menuSubOptions[menuItems[index][1]].length) {
			menuItems[index][2] = 0;
		}
		selectOption(index, menuItems[index][2]);
		applyOptionChange(index);
	}

	private void prevOption(int index) {
		menuItems[index][2]--;
		if (menuItems[index][2] < 0) {
			menuItems[index][2] = menuSubOptions[menuItems[index][1]].length - 1;
		}
		selectOption(index, menuItems[index][2]);
		applyOptionChange(index);
	}

	private void selectOption(int index, int option) {
		menuItems[index][2] = option;
		// The item's label becomes the text of the chosen option.
		itemLabels[index] = menuSubOptions[menuItems[index][1]][menuItems[index][2]];
	}

	private void nextPage(int index) {
		// Page index stays within 0 and the last page.
		if (menuItems[index][3] < menuTextPages[menuItems[index][2]].length - 1) {
			menuItems[index][3]++;
		}
		onPageChanged(index);
	}

	private void prevPage(int index) {
		if (menuItems[index][3] > 0) {
			menuItems[index][3]--;
		}
		onPageChanged(index);
	}

	private String[] wrapText(String s, int width) {
		String line = "";
		int length = s.length();
		// Text that already fits is returned as a single line.
		if (measureLine(s) <= width) {
			String[] single;
			(single = new String[1])[0] = s;
			return single;
		}
		int count = 0;
		int pos = 0;
		// First pass only counts lines so the array can be sized; the second repeats the same
		// steps and keeps the text.
		while (pos < length) {
			int chars = 1;
			int breakAt = -1;
			for (; length > pos && s.charAt(pos) == ' '; pos++) {
			}
			// A line grows until its measured width reaches width; if it then stops inside a word
			// and a space was passed, the break moves back to just after that space.
			while (pos < length && measureLine(line) < width) {
				if (chars > 1 && s.charAt(pos) == ' ') {
					breakAt = pos + 1;
				}
				if (++pos < length) {
					line = line + s.charAt(pos);
				}
				chars++;
			}
			if (pos < length && s.charAt(pos) != ' ' && breakAt > -1) {
				pos = breakAt;
			}
			line = "";
			count++;
		}
		String[] lines = new String[count];
		int lineIndex = 0;
		int cursor = 0;
		String current = "";
		while (cursor < length) {
			int chars = 1;
			int breakAt = -1;
			for (; length > cursor && s.charAt(cursor) == ' '; cursor++) {
			}
			int start = cursor;
			while (cursor < length && measureLine(current) < width) {
				if (chars > 1 && s.charAt(cursor) == ' ') {
					breakAt = cursor + 1;
				}
				if (++cursor < length) {
					current = current + s.charAt(cursor);
				}
				chars++;
			}
			if (cursor < length && s.charAt(cursor) != ' ' && breakAt > -1) {
				cursor = breakAt;
			}
			// Leading spaces are skipped before each line and the kept text is trimmed.
			lines[lineIndex] = s.substring(start, cursor).trim();
			current = "";
			lineIndex++;
		}
		return lines;
	}

	// @@p salto de página, @@t título, @@w línea ancha, @@l salto de línea
	private String[][] paginate(String s, int titleMax, int textMax, int wideMax, int pageHeight) {
		// Four passes: count the wrapped lines, fill them with their markers kept (@@t titles, @@w
		// wide lines, @@p page breaks), count the pages, then record where each page starts and
		// slice.
		int length = s.length();
		int total = 0;
		int segmentEnd;
		for (int pos = 0; pos < length; pos = segmentEnd + "@@l".length()) {
			if (s.startsWith("@@p", pos)) {
				int next = pos + "@@p".length();
				s.substring(pos, next);
				pos = next;
				total++;
			}
			if (s.startsWith("@@t", pos)) {
				int next = pos + "@@t".length();
				if ((segmentEnd = s.indexOf("@@l", next)) < 0) {
					segmentEnd = length;
				}
				// Title text wraps to titleMax, @@w lines to wideMax, other lines to textMax.
				total += wrapText(s.substring(next, segmentEnd), titleMax).length;
			} else {
				if ((segmentEnd = s.indexOf("@@l", pos)) < 0) {
					segmentEnd = length;
				}
				String segment;
				int count;
				if ((segment = s.substring(pos, segmentEnd)).startsWith("@@w")) {
					count = wrapText(segment.substring("@@w".length()), wideMax).length;
				} else {
					count = wrapText(segment, textMax).length;
				}
				total += count;
			}
		}
		String[] lines = new String[total];
		int filled = 0;
		int fillEnd;
		for (int pos = 0; pos < length; pos = fillEnd + "@@l".length()) {
			if (s.startsWith("@@p", pos)) {
				int next = pos + "@@p".length();
				s.substring(pos, next);
				lines[filled] = "@@p";
				pos = next;
				filled++;
			}
			if (s.startsWith("@@t", pos)) {
				int next = pos + "@@t".length();
				if ((fillEnd = s.indexOf("@@l", next)) < 0) {
					fillEnd = length;
				}
				String[] wrapped;
				int count = (wrapped = wrapText(s.substring(next, fillEnd), titleMax)).length;
				for (int k = 0; k < count; k++) {
					lines[filled + k] = "@@t" + wrapped[k];
				}
				filled += count;
			} else {
				if ((fillEnd = s.indexOf("@@l", pos)) < 0) {
					fillEnd = length;
				}
				String segment;
				String[] wrapped;
				int count;
				if ((segment = s.substring(pos, fillEnd)).startsWith("@@w")) {
					count = (wrapped = wrapText(segment.substring("@@w".length()), wideMax)).length;
					for (int k = 0; k < count; k++) {
						wrapped[k] = "@@w" + wrapped[k];
					}
				} else {
					count = (wrapped = wrapText(segment, textMax)).length;
				}
				for (int k = 0; k < count; k++) {
					lines[filled + k] = wrapped[k];
				}
				filled += count;
			}
		}
		int lastTop = 0;
		int used = 0;
		int pages = 0;
		int titleStart = 0;
		int idx = 0;
		int lineTotal = lines.length;
		// A title line costs rowStep and any other line wrappedLineStep; pageHeight bounds the sum
		// per page.
		while (idx < lineTotal) {
			if (lines[idx].startsWith("@@p")) {
				used = 0;
				lastTop = 0;
				idx++;
				pages++;
			}
			if (lines[idx].startsWith("@@t")) {
				int scan = idx;
				int titleLines = 1;
				if (used > 0) {
					for (; lines[scan].startsWith("@@t"); scan++) {
						titleLines++;
					}
					titleLines--;
				}
				if (idx > 0 && !lines[idx - 1].startsWith("@@t")) {
					titleStart = idx;
				}
				// A title group that would not fit together with one following line starts a new
				// page.
				if (used + rowStep * titleLines + wrappedLineStep > pageHeight && used > 0) {
					pages++;
					used = 0;
					lastTop = 0;
				} else {
					lastTop = used;
				}
				used += rowStep;
				idx++;
				continue;
			}
			// A line that overflows starts the next page itself when no title sits above it on the
			// page; otherwise the scan returns to the title's first line so the heading moves with
			// its text.
			if (used + wrappedLineStep > pageHeight) {
				if (lastTop == 0) {
					used = wrappedLineStep;
					pages++;
					idx++;
					continue;
				}
				idx = titleStart;
				pages++;
				used = 0;
				continue;
			}
			used += wrappedLineStep;
			idx++;
		}
		pages++;
		int[] breaks = new int[pages];
		int pageLastTop = 0;
		int pageUsed = 0;
		int pageNo = 0;
		int pageTitleStart = 0;
		int line = 0;
		// Repeats the page pass step for step so the break positions match the page count used to
		// size breaks.
		while (line < lineTotal) {
			if (lines[line].startsWith("@@p")) {
				pageUsed = 0;
				pageLastTop = 0;
				line++;
				breaks[pageNo] = line;
				pageNo++;
			}
			if (lines[line].startsWith("@@t")) {
				int scan = line;
				int titleLines = 1;
				if (pageUsed > 0) {
					for (; lines[scan].startsWith("@@t"); scan++) {
						titleLines++;
					}
					titleLines--;
				}
				if (line > 0 && !lines[line - 1].startsWith("@@t")) {
					pageTitleStart = line;
				}
				if (pageUsed + rowStep * titleLines + wrappedLineStep > pageHeight && pageUsed > 0) {
					breaks[pageNo] = line;
					pageNo++;
					pageUsed = 0;
					pageLastTop = 0;
				} else {
					pageLastTop = pageUsed;
				}
				pageUsed += rowStep;
				line++;
				continue;
			}
			if (pageUsed + wrappedLineStep > pageHeight) {
				if (pageLastTop == 0) {
					pageUsed = wrappedLineStep;
					breaks[pageNo] = line;
					pageNo++;
					line++;
					continue;
				}
				line = pageTitleStart;
				breaks[pageNo] = line;
				pageNo++;
				pageUsed = 0;
				continue;
			}
			pageUsed += wrappedLineStep;
			line++;
		}
		breaks[pageNo] = line;
		pageNo++;
		String[][] result = new String[pageNo][];
		// Page p holds the lines from breaks[p - 1] up to breaks[p].
		for (int p = 0; p < pageNo; p++) {
			if (p == 0) {
				result[p] = new String[breaks[p]];
				for (int k = 0; k < breaks[p]; k++) {
					result[p][k] = lines[k];
				}
			} else {
				result[p] = new String[breaks[p] - breaks[p - 1]];
				int k = 0;
				for (int src = breaks[p - 1]; src < breaks[p]; src++) {
					result[p][k] = lines[src];
					k++;
				}
			}
		}
		return result;
	}

	public final int measureText(String text) {
		// Lines are split on @@l. The return value is the box height: two lines at lineHeight 12
		// with padding 4 and gap 2 give 8 + 24 + 2 = 34.
		lineCount = 0;
		lineEnd = 0;
		textStart = 0;
		textLength = text.length();
		maxLineWidth = 0;
		while (lineEnd < textLength) {
			lineEnd = text.indexOf("@@l", textStart);
			if (lineEnd > -1) {
				if (measureLine(text.substring(textStart, lineEnd)) > maxLineWidth) {
					maxLineWidth = measureLine(text.substring(textStart, lineEnd));
				}
				textStart = lineEnd + "@@l".length();
			} else {
				lineEnd = textLength;
				if (measureLine(text.substring(textStart, lineEnd)) > maxLineWidth) {
					maxLineWidth = measureLine(text.substring(textStart, lineEnd));
				}
			}
			lineCount++;
		}
		return (boxPadding << 1) + lineHeight * lineCount + boxLineGap * (lineCount - 1);
	}

	public final String joinWrapped(String text, int width) {
		// Turns wrapped lines back into one string joined by @@l, the form drawTextBox splits.
		String[] lines = wrapText(text, width);
		String joined = lines[0];
		for (int i = 1; i < lines.length; i++) {
			joined = joined + "@@l" + lines[i];
		}
		return joined;
	}

	private void handleListInput() {
		// Up or 2: page items turn back a page; other items move the cursor up.
		if (wasPressed(8193)) {
			switch (menuItems[selectedItem][0]) {
				case 4:
					prevPage(selectedItem);
					return;
				case 5:
					prevPage(selectedItem);
					return;
				default:
					if (selectedItem > 0) {
						// The window scrolls only while the cursor is away from both ends: with 10
						// items and halfVisible 3 it scrolls for positions 4 to 6.
						if (selectedItem > halfVisible && selectedItem + halfVisible < itemCount) {
							firstVisible--;
							listTopY += lineSpacing + 3;
						}
						selectedItem--;
						return;
					}
					break;
			}
		} else if (wasPressed(1026)) {
			switch (menuItems[selectedItem][0]) {
				case 4:
					switch (menuId) {
						case 7:
						case 46:
							// Court pickers stop at the fourth court; the test reads item 0's
							// page.
							if (menuItems[0][3] + 1 < 4) {
								nextPage(selectedItem);
								return;
							}
							break;
						default:
							nextPage(selectedItem);
							return;
					}
					break;
				case 5:
					nextPage(selectedItem);
					return;
				default:
					if (selectedItem < itemCount - 1) {
						selectedItem++;
						if (selectedItem > halfVisible && selectedItem + halfVisible < itemCount) {
							firstVisible++;
							listTopY -= lineSpacing + 3;
							return;
						}
					}
					break;
			}
		} else {
			// Fire or 5 activates the item; actions first record the choice, then flash.
			if (wasPressed(272)) {
				switch (menuItems[selectedItem][0]) {
					case 1:
						applySelection();
						enterMenuMode(4);
						break;
					case 2:
						nextOption(selectedItem);
						break;
					case 3:
						// A quit item ends the main loop, which then destroys the application.
						running = false;
						break;
					case 4:
					case 5:
						if (menuItems[selectedItem][1] > -1) {
							openMenu(menuItems[selectedItem][1]);
						}
						break;
					case 6:
						if (backMenuId > -1) {
							applySelection();
							enterMenuMode(4);
						}
						break;
					default:
						break;
				}
				return;
			}
			// The right soft key confirms an action item the same way.
			if (wasPressed(64)) {
				switch (menuItems[selectedItem][0]) {
					case 1:
						applySelection();
						gotoScreenPhase(4);
						break;
					case 4:
					case 5:
						if (menuItems[selectedItem][1] > -1) {
							openMenu(menuItems[selectedItem][1]);
						}
						break;
					default:
						break;
				}
				return;
			}
			if (wasPressed(520)) {
				switch (menuItems[selectedItem][0]) {
					case 2:
						nextOption(selectedItem);
						break;
					case 5:
						nextPage(selectedItem);
						break;
					default:
						break;
				}
				return;
			}
			if (wasPressed(132)) {
				switch (menuItems[selectedItem][0]) {
					case 2:
						prevOption(selectedItem);
						break;
					case 5:
						prevPage(selectedItem);
						break;
					default:
						break;
				}
				return;
			}
			// The left soft key goes back when the menu has a back target.
			if (wasPressed(32) && backMenuId > -1) {
				openMenu(backMenuId);
			}
		}
	}

	private Player createMusicPlayer(String resName) {
		Player player = null;
		try {
			// Creation failures return null.
			player = Manager.createPlayer(getClass().getResourceAsStream(resName), "audio/midi");
		} catch (Exception ex) {
		}
		return player;
	}

	private void playMusic(Player player) {
		try {
			// Music starts only when sound is on, and the start time drives the 46 s restart.
			if (settings[1] == 0) {
				player.start();
				musicStartMs = System.currentTimeMillis();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void stopMusic(Player player) {
		try {
			if (settings[1] == 0 && player != null) {
				player.stop();
				// Deallocating after stop releases what prefetch acquired.
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
			}
		} catch (Exception ex) {
		}
		musicStartMs = 0L;
	}

	private void updateMusic() {
		// Every 46 s, or at once when musicStartMs is 0, the track is stopped, closed, created
		// again and started.
		if (screenId == 4 && settings[1] == 0 && System.currentTimeMillis() - musicStartMs >= 46000L) {
			stopMusic(musicPlayer);
			// The old player is closed before it is replaced.
			if (musicPlayer != null) {
				musicPlayer.close();
			}
			musicPlayer = createMusicPlayer("/nadal.mid");
			playMusic(musicPlayer);
		}
	}

	private void updateGameScreen() {
		// In phase 1 only the choice flash of the overlay menu advances; play is paused.
		switch (this.screenPhase) {
			case 1:
				switch (this.menuMode) {
					case 4:
						updateMenu();
						break;
					default:
						break;
				}
				return;
			default:
				updateMatch(4);
				return;
		}
	}

	private void drawGameScreen(Graphics g) {
		switch (this.screenPhase) {
			case 1:
				// The overlay menu draws over the frozen court, with the scoreboard except during
				// the tutorial.
				drawGameFrame(g);
				g.setClip(0, 0, getWidth(), getHeight());
				if (!tutorialRunning) {
					drawScoreboard(g);
				}
				g.setClip(0, 0, getWidth(), getHeight());
				drawMenuItems(g);
				return;
			default:
				drawGameFrame(g);
				return;
		}
	}

	private void loadSounds() {
		// Clips are created only with sound on; every playSound call here is guarded by the same
		// setting.
		if (settings[1] == 0) {
			sounds = new Player[3];
			sounds[0] = createSoundPlayer("/aplausos.wav");
			sounds[1] = createSoundPlayer("/golpe2.wav");
			sounds[2] = createSoundPlayer("/out.wav");
		}
	}

	private void initGameScreen() {
		// Runs with screenId already 6, so text metrics switch to the system font.
		computeTextMetrics();
		setupCourt();
		computeScoreLayout();
		screenPhase = 4;
	}

	private void loadCourtImages() {
		courtImages = new Image[5];
		// The court image follows courtId; slots 1 to 4 hold the top, bottom, left and right
		// borders.
		switch (courtId) {
			case 0:
				courtImages[0] = loadImage("/campo1.png");
				break;
			case 1:
				courtImages[0] = loadImage("/campo2.png");
				break;
			case 2:
				courtImages[0] = loadImage("/campo3.png");
				break;
			case 3:
				courtImages[0] = loadImage("/campo4.png");
				break;
			default:
				break;
		}
		courtImages[1] = loadImage("/bordetop.png");
		courtImages[2] = loadImage("/bordebottom.png");
		courtImages[3] = loadImage("/bordeleft.png");
		courtImages[4] = loadImage("/borderight.png");
		borderTopHeight = courtImages[1].getHeight();
		borderTopWidth = courtImages[1].getWidth();
		borderLeftHeight = courtImages[3].getHeight();
		borderLeftWidth = courtImages[3].getWidth();
	}

	private void unloadCourtImages() {
		for (int i = 0; i < 5; i++) {
			courtImages[i] = null;
		}
		courtImages = null;
		// All five sprite sheets are dropped with the court.
		unloadSpriteSheet(0);
		unloadSpriteSheet(1);
		unloadSpriteSheet(2);
		unloadSpriteSheet(3);
		unloadSpriteSheet(4);
	}

	private void setGamePhase(int phase) {
		this.screenPhase = -2;
		this.screenPhase = phase;
	}

	private void handleGameInput() {
		// On a tutorial text page, fire or 5 on the last page starts play.
		if (tutorialRunning && tutorialPhase == 1) {
			if (wasPressed(272) && menuItems[selectedItem][3] == menuTextPages[0].length - 1) {
				tutorialPhase = 2;
				clearKeyStates();
			}
			handleListInput();
		}
		switch (screenPhase) {
			case 1:
				// When linked and the pause came from the other device, this side waits for its
				// PM.
				if (connected && (!connected || opponentSentPA)) {
					break;
				}
				handleListInput();
				// The local cursor position is sent as P0 or P1 so the other device shows the same
				// choice.
				if (connected && !opponentSentPA) {
					if (selectedItem == 0) {
						chat.addMessage("P0");
						return;
					}
					if (selectedItem == 1) {
						chat.addMessage("P1");
					}
				}
				break;
			case 4:
				// Left soft (mask 32) pauses, except while a tutorial text page is up (tutorialPhase
				// 1). When linked, PA tells the other side, unless this pause came from it.
				if (wasPressed(32) && (!tutorialRunning || tutorialPhase != 1)) {
					if (connected && !opponentSentPA) {
						chat.addMessage("PA");
					}
					openMenu(32);
					gotoScreenPhase(1);
					return;
				}
				break;
			default:
				break;
		}
	}

	private int viewWidth() {
		return getWidth() - 0;
	}

	private int viewHeight() {
		return getHeight() - 0;
	}

	public static int clampAdd(int value, int delta, int min, int max) {
		// Clamps only in the direction of the change: clampAdd(1020, 10, 0, 1024) gives 1024,
		// while clampAdd(-5, 3, 0, 10) gives -2.
		int i = value + delta;
		if (delta > 0 && i > max) {
			i = max;
		} else if (delta < 0 && i < min) {
			i = min;
		}
		return i;
	}

	private void initAnimTable() {
		// Twenty-six action rows; column 0 serves controlType 1 and column 1 controlType 2.
		this.animTable = new byte[26][2];
		this.animTable[0][0] = 7;
		this.animTable[0][1] = 7;
		this.animTable[1][0] = 0;
		this.animTable[1][1] = 0;
		this.animTable[2][0] = 1;
		this.animTable[2][1] = 1;
		this.animTable[3][0] = 2;
		this.animTable[3][1] = 2;
		this.animTable[4][0] = 3;
		this.animTable[4][1] = 3;
		this.animTable[5][0] = 6;
		this.animTable[5][1] = 6;
		this.animTable[6][0] = 9;
		this.animTable[6][1] = 9;
		this.animTable[7][0] = 10;
		this.animTable[7][1] = 10;
		this.animTable[8][0] = 11;
		this.animTable[8][1] = 11;
		this.animTable[11][0] = 14;
		this.animTable[11][1] = 15;
		this.animTable[12][0] = 16;
		this.animTable[12][1] = 14;
		this.animTable[13][0] = 15;
		this.animTable[13][1] = 16;
		this.animTable[14][0] = 17;
		this.animTable[14][1] = 17;
		this.animTable[15][0] = 18;
		this.animTable[15][1] = 18;
		this.animTable[18][0] = 23;
		this.animTable[18][1] = 21;
		this.animTable[19][0] = 24;
		this.animTable[19][1] = 22;
		this.animTable[20][0] = 25;
		this.animTable[20][1] = 23;
		this.animTable[21][0] = 26;
		this.animTable[21][1] = 24;
		this.animTable[22][0] = 4;
		this.animTable[22][1] = 4;
		this.animTable[23][0] = 5;
		this.animTable[23][1] = 5;
		this.animTable[24][0] = 8;
		this.animTable[24][1] = 8;
		this.animTable[7][0] = 10;
		this.animTable[7][1] = 10;
		this.animTable[8][0] = 11;
		this.animTable[8][1] = 11;
		this.animTable[9][0] = 12;
		this.animTable[9][1] = 12;
		this.animTable[10][0] = 13;
		this.animTable[10][1] = 13;
		this.animTable[16][0] = 21;
		this.animTable[16][1] = 19;
		this.animTable[17][0] = 22;
		this.animTable[17][1] = 20;
		this.animTable[25][0] = 27;
		this.animTable[25][1] = 25;
	}

	private void initCamera() {
		// The court's full size includes the border images around the centre image.
		courtWidth = courtImages[0].getWidth();
		courtWidth += courtImages[3].getWidth() + courtImages[4].getWidth();
		courtHeight = courtImages[0].getHeight() + courtImages[1].getHeight() + courtImages[2].getHeight();
		targetViewX = 0 + (-viewWidth() + courtWidth) / 2;
		targetViewY = 0 + (-viewHeight() + courtHeight) / 2;
		// World x 0 to 1024 maps to 100 screen units and world y to 174, offset by 118 and 120
		// before the camera.
		viewScaleX = 100;
		viewScaleY = 174;
		viewOffsetX = 118;
		viewOffsetY = 120;
		camMinX = 0;
		// camMinX is at least 118 + 100 - 176 = 42; camMaxX is courtWidth - 176, at most 118.
		if (camMinX < viewOffsetX + viewScaleX - 0 - viewWidth()) {
			camMinX = viewOffsetX + viewScaleX - 0 - viewWidth();
		}
		camMaxX = courtWidth - viewWidth() + 0;
		if (camMaxX > viewOffsetX + 0) {
			camMaxX = viewOffsetX + 0;
		}
		camMinY = 0;
		// camMinY is at least 120 + 174 - 29 - 208 = 57; camMaxY is courtHeight - 208 + 29, at
		// most 120 + 29 - 17 = 132.
		if (camMinY < viewOffsetY + viewScaleY - viewScaleY / 6 - viewHeight()) {
			camMinY = viewOffsetY + viewScaleY - viewScaleY / 6 - viewHeight();
		}
		camMaxY = courtHeight - viewHeight() + viewScaleY / 6;
		if (camMaxY > viewOffsetY + viewScaleY / 6 - viewScaleY / 10) {
			camMaxY = viewOffsetY + viewScaleY / 6 - viewScaleY / 10;
		}
		targetViewX = camMaxX;
		targetViewY = -camMaxY;
		focusBall = null;
		// centerCamera replaces the targets, and copying them to the view puts the camera there at
		// once, without easing.
		centerCamera();
		viewX = targetViewX;
		viewY = targetViewY;
	}

	private void smoothCamera() {
		// Moves a quarter of the remaining distance each tick: from 60 towards 100 the view goes
		// 70, 77, 82.
		this.viewX += (this.targetViewX - this.viewX) >> 2;
		this.viewY += (this.targetViewY - this.viewY) >> 2;
	}

	private void updateCameraTarget() {
		Ball ballFrame = null;
		try {
			// A missing ball or frame is caught and treated as no ball.
			ballFrame = this.gameRef.ball.frames[this.gameRef.ball.current];
		} catch (Exception ex) {
		}
		if (ballFrame != null && !ballFrame.visible) {
			ballFrame = null;
		}
		if (ballFrame == null) {
			this.focusBall = null;
		}
		int dist;
		// Vertical tracking begins only once a visible ball comes within 100 units of mid-court
		// (512) and lasts until the ball disappears.
		if (this.focusBall == null && ballFrame != null
			&& ((dist = (ballFrame.y >> 8) - 512) < 0 ? -dist : dist) < 100) {
			this.focusBall = ballFrame;
		}
		if (ballFrame != null) {
			int worldX = ballFrame.x;
			int worldY = ballFrame.y;
			if (worldX < 0) {
				worldX = 0;
			}
			if (worldY < 0) {
				worldY = 0;
			}
			// 261888 is 1023 << 8, so positions clamp to the court's 0 to 1023 units.
			if (worldX > 261888) {
				worldX = 261888;
			}
			if (worldY > 261888) {
				worldY = 261888;
			}
			// Horizontal target is proportional: a ball at 512 sits midway between camMinX and
			// camMaxX.
			this.targetViewX = (worldX >> 8) * (this.camMaxX - this.camMinX) / 1024 + this.camMinX;
			if (this.focusBall != null) {
				this.targetViewY = (worldY >> 8) * (this.camMaxY - this.camMinY) / 1024 + this.camMinY;
				int playerY = this.gameRef.players.players[0].fixedY;
				int py = playerY >> 8;
				int mapped = py * this.viewScaleY / 1024;
				// The vertical target follows player 0: at y 800, 800 * 174 / 1024 = 135, and 135
				// + 120 - (208 - 26) = 73.
				this.targetViewY = mapped + this.viewOffsetY - (getHeight() - getHeight() / 8);
				if (this.targetViewY < 0) {
					this.targetViewY = 0;
					return;
				}
			}
		} else {
			centerCamera();
		}
	}

	private void centerCamera() {
		// Midpoint of the camera range, lowered 10 px.
		this.targetViewX = (this.camMaxX - this.camMinX) / 2 + this.camMinX;
		this.targetViewY = (this.camMaxY - this.camMinY) / 2 + this.camMinY;
		this.targetViewY += 10;
	}

	private void drawCourtView(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// The borders frame the court image, and the court image is drawn last, inside them.
		drawImageClipped(g, courtImages[1], -this.viewX, -this.viewY);
		drawImageClipped(g, courtImages[3], -this.viewX, -this.viewY + this.borderTopHeight);
		drawImageClipped(g, courtImages[4], -this.viewX + this.borderTopWidth - this.borderLeftWidth,
			-this.viewY + this.borderTopHeight);
		drawImageClipped(g, courtImages[2], -this.viewX, -this.viewY + this.borderTopHeight + this.borderLeftHeight);
		drawImageClipped(g, courtImages[0], -this.viewX + this.borderLeftWidth, -this.viewY + this.borderTopHeight);
		if (!tutorialRunning) {
			// Three referees along the top animate only between points; the chair figure uses
			// animation 1 and animates only during a point.
			setSpriteAnim(this.refereeId, 3);
			if (rallyState == 0) {
				advanceSpriteSegment(this.refereeId);
			}
			drawSpriteAt(g, this.refereeId, -this.viewX + this.courtWidth / 3 + 7,
				-this.viewY + this.borderTopHeight + 3);
			drawSpriteAt(g, this.refereeId, -this.viewX + this.courtWidth / 2,
				-this.viewY + this.borderTopHeight + 3);
			drawSpriteAt(g, this.refereeId, -this.viewX + this.courtWidth * 2 / 3 - 7,
				-this.viewY + this.borderTopHeight + 3);
			setSpriteAnim(this.refereeId, 1);
			if (rallyState != 0) {
				advanceSpriteSegment(this.refereeId);
			}
			int chairY = -this.viewY + this.courtHeight / 2 + 17;
			drawSpriteAt(g, this.refereeId, -this.viewX + this.borderLeftWidth + this.courtWidth / 9 - 5, chairY);
		}
	}

	private void drawImageClipped(Graphics g, Image image, int x, int y) {
		// Skips images that lie off screen on both axes.
		if ((x < getWidth() && x + image.getWidth() >= 0) || (y < getHeight() && y + image.getHeight() >= 0)) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int worldToScreenX(int worldX, int worldY) {
		// World units go to 0 to 100 horizontally and 0 to 174 vertically before the perspective
		// step.
		return projectX(worldX * this.viewScaleX / 1024, worldY * this.viewScaleY / 1024) + -this.viewX;
	}

	// perspectiva: la pista se ensancha hacia abajo
	private static int projectX(int x, int y) {
		// The court widens with depth: k runs from 0 at y 0 to 9 at y 174, and each unit away from
		// the centre line at 50 spreads by k / 50, around screen x 168. For x 100 at y 174: 168 +
		// 50 + 9 = 227.
		int k = (9 * y) / 174;
		if (x > 50) {
			int dx = x - 50;
			return 168 + dx + (k * dx) / 50;
		}
		int dx = 50 - x;
		return 168 - dx - (k * dx) / 50;
	}

	public final int worldToScreenY(int worldY) {
		// World y 1024 maps to 174 + 120 - viewY.
		return worldY * this.viewScaleY / 1024 + this.viewOffsetY - this.viewY;
	}

	private void resetMatchState() {
		this.rallyActive = false;
		this.bounceCount = 0;
		// Sets are played to 6 games.
		this.gamesPerSet = 6;
		this.serverSide = 0;
		this.faultCount = 0;
		this.contactChecked = false;
		this.ballBounced = false;
		this.bouncePending = false;
		this.pointScores = new int[2];
		this.totalRounds = countSets();
		this.roundIndex = 0;
		this.tieBreak = false;
		this.rallyEnded = false;
		this.tieBreakPoints = 0;
		// One pair of game counts for each set of the match.
		this.roundScores = new int[this.totalRounds][2];
		this.serverTurn = true;
		this.rallyTimer = -1;
		this.rallyState = 0;
		this.leftBound = 0;
		this.topBound = 0;
		// Full court: 0 to 1024 on both axes.
		this.rightBound = 1024;
		this.bottomBound = 1024;
	}

	private void updateRally() {
		if (this.rallyState != 0) {
			// The outcome shows for 1000 ms, about 16 ticks, then the players switch to animation
			// row 9.
			if (this.rallyTimer != -1) {
				this.rallyTimer += 66;
				if (this.rallyTimer >= 1000) {
					this.rallyTimer = -1;
					this.rallyEnded = true;
					if (this.players.players[0].state != 5) {
						setSpriteAnim(this.players.players[0].spriteId, 9);
					}
					setSpriteAnim(this.players.players[1].spriteId, 9);
					return;
				}
			} else if (this.connected || !this.connected && wasPressed(-1)) {
				this.rallyEnded = false;
				this.bounceCount = 0;
				this.contactChecked = false;
				this.ball.reset();
				clearKeyStates();
				// A finished match leaves the court for the result menu 23.
				if (this.rallyState == 4) {
					changeScreen(4);
					openMenu(23);
				}
				// Service passes to the other side after each game and after every two tie-break
				// points.
				if (this.rallyState == 2 || this.tieBreak && this.tieBreakPoints >= 2) {
					if (this.serverSide == 0) {
						this.serverSide = 1;
					} else {
						this.serverSide = 0;
					}
					this.tieBreakPoints = 0;
				}
				// serverTurn alternates each point except after a first fault, so the second serve
				// comes from the same position.
				if (this.rallyState != 7) {
					this.serverTurn = !this.serverTurn;
					this.faultCount = 0;
				}
				for (int i = 0; i < 2; i++) {
					if (this.players.players[i] != null) {
						if (this.players.players[i].side == this.serverSide) {
							this.players.players[i].prepareServe(this.serverTurn);
							// Each player gets its serve or receive animation for its control type
							// and state 3 or 1.
							setSpriteAnim(this.players.players[i].spriteId,
								this.gameRef.animTable[24][this.players.players[i].controlType - 1]);
							this.players.players[i].state = 3;
						} else {
							this.players.players[i].prepareReceive(!this.serverTurn);
							setSpriteAnim(this.players.players[i].spriteId,
								this.gameRef.animTable[6][this.players.players[i].controlType - 1]);
							this.players.players[i].state = 1;
						}
						this.players.players[i].resetPose();
						this.players.players[i].swinging = false;
						this.players.players[i].swingTimer = 0;
						this.players.players[i].swingQueued = false;
						this.players.players[i].swingStarted = false;
						this.players.players[i].swingFinished = false;
					}
				}
				this.ballBounced = false;
				this.rallyState = 0;
				return;
			}
		} else if (this.bouncePending) {
			this.bouncePending = false;
			// A first bounce ends the point in three ways: a serve landing outside its box is a
			// fault, a ball landing in bounds on a receiver's side scores for the other player,
			// and a ball more than 10 units outside the bounds also scores for the other player,
			// with the out sound.
			if (this.bounceCount == 1) {
				for (int i = 0; i < 2; i++) {
					Athlete player = this.players.players[i];
					int j = 1;
					if (i == 1) {
						j = 0;
					}
					int ballX = this.ball.frames[this.ball.current].x >> 8;
					int ballY = this.ball.frames[this.ball.current].y >> 8;
					if (player != null && !this.contactChecked && player.serving) { // saque
						this.contactChecked = true;
						int left = this.leftBound;
						int right = this.rightBound;
						// The serve box is half the court's width on one side of the server's
						// homeX, chosen by serverTurn, and runs from the net (512) to the server's
						// depth.
						if (this.serverTurn) {
							left = player.homeX;
						} else {
							right = player.homeX;
						}

						int top;
						int bottom;
						if (player.side == 0) {
							top = 512;
							bottom = player.homeY;
						} else {
							top = player.homeY - 26;
							bottom = player.homeY * 2;
						}

						if (ballX < left || ballX > right || ballY < top || ballY > bottom) {
							this.faultCount++;
							// A second fault ends the point through awardPoint; a first one shows
							// FALTA and sets rallyState 7, which keeps the same serving position.
							if (this.faultCount == 2) {
								awardPoint(i);
								break;
							}
							this.rallyState = 7;
							this.rallyTimer = 0;
							break;
						}
					} else if (player != null && !player.serving && ballX >= this.leftBound && ballX <= this.rightBound
						&& ((player.side == 0 && ballY >= player.reachMin && ballY <= this.bottomBound)
							|| (player.side == 1 && ballY >= this.topBound && ballY <= player.reachMax))) {
						awardPoint(j);
					} else if (player != null && !player.serving && (ballX < this.leftBound - 10
						|| ballX > this.rightBound + 10
						|| ballY < this.topBound - 10
						|| ballY > this.bottomBound + 10)) {
						awardPoint(j);
						if (settings[1] == 0) {
							playSound(2);
						}
					}
				}
			}
			// A second bounce scores through awardPoint for each player that is not serving.
			if (this.bounceCount == 2) {
				for (int i = 0; i < 2; i++) {
					Athlete player;
					if ((player = this.players.players[i]) != null && !player.serving) {
						awardPoint(i);
					}
				}
				return;
			}
		}
	}

	private void awardPoint(int side) {
		this.rallyState = 1;
		this.rallyTimer = 0;
		if (this.players.players[side].cheering) {
			if (settings[1] == 0) {
				playSound(0);
			}
		} else {
			// A point against an opponent with controlType 1 gives it a 26 in 100 chance of
			// switching to state 4.
			if (this.players.players[side].controlType == 1
				&& Math.abs(new Random().nextInt() % 100) <= 25) {
				this.players.players[side].state = 4;
				this.players.players[side].cheering = false;
			}
		}
		if (!this.tieBreak) {
			int prev;
			// From 0 and 15 a point adds 15; from 30 it reaches 40, and 40-40 shows deuce (state
			// 3).
			if ((prev = this.pointScores[side]) < 30) {
				this.pointScores[side] += 15;
				return;
			}
			if (prev == 30) {
				this.pointScores[side] = 40;
				int other = 1;
				if (side == 1) {
					other = 0;
				}
				if (this.pointScores[other] == 40) {
					this.rallyState = 3;
					return;
				}
			} else {
				if (prev == 40) {
					int other = 1;
					if (side == 1) {
						other = 0;
					}
					// At deuce the point gives advantage (50); against an advantage it returns to
					// deuce; from advantage, or 40 against less, it wins the game.
					if (this.pointScores[other] == 40) {
						this.pointScores[side] = 50;
						return;
					}
					if (this.pointScores[other] == 50) {
						this.pointScores[other] = 40;
						this.rallyState = 3;
						return;
					}
					awardGame(side);
					return;
				}
				if (prev == 50) {
					awardGame(side);
					return;
				}
			}
		} else {
			// Tie-break points count by one, and the first to 7 with a 2-point lead takes the
			// game.
			this.pointScores[side]++;
			this.tieBreakPoints++;
			if (this.pointScores[side] >= 7) {
				int other = 1;
				if (side == 1) {
					other = 0;
				}
				if (this.pointScores[side] - this.pointScores[other] >= 2) {
					awardGame(side);
				}
			}
		}
	}

	/**
	 * A set ends at gamesPerSet (6) games with a 2-game lead, or on any game won during a
	 * tiebreak; 6-6 starts a tiebreak. The match ends when the winner's sets reach totalRounds / 2 +
	 * 1: 2 of 3, 3 of 5.
	 */
	private void awardGame(int side) {
		int other = 1;
		if (side == 1) {
			other = 0;
		}
		// Points reset for the next game, and a controlType 1 winner gets state 4 with cheering
		// set.
		this.roundScores[this.roundIndex][side]++;
		this.rallyState = 2; // fin juego
		this.pointScores[0] = 0;
		this.pointScores[1] = 0;
		int gameWon = this.roundScores[this.roundIndex][side];
		if (this.players.players[side].controlType == 1) {
			this.players.players[side].state = 4;
			this.players.players[side].cheering = true;
		}
		if (gameWon >= this.gamesPerSet) {
			int gameLost = this.roundScores[this.roundIndex][other];
			if (gameWon >= gameLost + 2 || this.tieBreak) {
				if (side == 0) {
					this.scoreLeft++;
				} else {
					this.scoreRight++;
				}
				this.roundIndex++;
				// The winner needs more than half the sets: totalRounds / 2 + 1 gives 2 of 3 or 3
				// of 5.
				if ((side == 0 ? this.scoreLeft : this.scoreRight) >= this.totalRounds / 2 + 1) {
					this.rallyState = 4; // fin partido
					if (this.players.players[side].controlType == 1) {
						this.players.players[side].state = 5;
						this.resultText = "\u00a1HAS GANADO!";
						return;
					}
					this.resultText = "HAS PERDIDO";
					return;
				}
				this.tieBreak = false;
				return;
			}
			// At 6-6 the next game is a tie-break, starting with tieBreakPoints at 1.
			if (gameWon == gameLost) {
				this.rallyState = 6; // tiebreak
				this.tieBreak = true;
				this.tieBreakPoints = 1;
			}
		}
	}

	private void drawRallyStatus(Graphics g) {
		String label;
		if (this.rallyState == 1) {
			String score0 = String.valueOf(this.pointScores[0]);
			String score1 = String.valueOf(this.pointScores[1]);
			// The advantage score 50 shows as AD, and the server's score comes first.
			if (score0.equals("50")) {
				score0 = "AD";
			} else if (score1.equals("50")) {
				score1 = "AD";
			}
			String left = score0;
			String right = score1;
			if (this.serverSide == 1) {
				left = score1;
				right = score0;
			}
			label = left + "-" + right;
			measureText(label);
			drawTextBox(g, label, (getHeight() - this.lineHeight) / 2, false, 3);
			return;
		}
		if (this.rallyState == 2) {
			drawScoreboard(g);
			return;
		}
		if (this.rallyState == 3) {
			label = "IGUALES";
			measureText(label);
			drawTextBox(g, label, (getHeight() - this.lineHeight) / 2, false, 4);
			return;
		}
		if (this.rallyState == 4) {
			label = this.resultText;
			measureText(label);
			drawTextBox(g, label, (getHeight() - this.lineHeight) / 2, false, 2);
			return;
		}
		if (this.rallyState == 6) {
			label = "TIE BREAK";
			measureText(label);
			drawTextBox(g, label, (getHeight() - this.lineHeight) / 2, false, 4);
			return;
		}
		if (this.rallyState == 7) {
			label = "FALTA";
			measureText(label);
			drawTextBox(g, label, (getHeight() - this.lineHeight) / 2, false, 4);
		}
	}

	/**
	 * Stage -1 is used when fromIntro is true, 0 is serve practice, 1 to 7 return the launched
	 * ball, and 8 is the closing text. tutorialPhase 0 sets up a step, 1 shows its text page, 2
	 * plays, and 3 plays and checks for completion.
	 */
	private void startTutorial(boolean fromIntro) {
		if (fromIntro) {
			this.tutorialStage = -1;
		} else {
			this.tutorialStage = 0;
		}

		this.tutorialPhase = 0;
		this.tutorialRunning = true;
		this.pointsWon = 0;
		this.errors = 0;
		this.courtId = 0;
	}

	private void updateTutorial() {
		// Phase 0 sets up a step and opens its text, 1 waits on the text page, 2 plays, and 3
		// plays and checks whether the step is done.
		switch (this.tutorialPhase) {
			case 0:
				startTutorialStep();
				return;
			case 1:
				return;
			case 2:
				updateTutorialPlay();
				return;
			case 3:
				updateTutorialPlay();
				finishTutorialStep();
				break;
			default:
				break;
		}
	}

	private void startTutorialStep() {
		// The step's text menu opens first, then the ball, keys and rally flags are reset.
		showTutorialText();
		this.ball.reset();
		clearKeyStates();
		this.bounceCount = 0;
		this.contactChecked = false;
		this.ballBounced = false;
		this.rallyActive = false;
		this.rallyTimer = -1;
		this.rallyEnded = false;
		this.contactChecked = false;
		this.goodShot = false;
		this.serveReady = false;
		this.resetBall = false;
		this.errors = 0;
		this.missedBall = false;
		this.pointsWon = 0;
		switch (this.tutorialStage) {
			case -1:
			case 0:
				// Serve stages remove the opponent and put player 0 in its serve pose.
				this.players.players[1].release();
				this.players.players[1] = null;
				this.players.players[0].prepareServe(this.serverTurn);
				setSpriteAnim(this.players.players[0].spriteId,
					this.gameRef.animTable[24][this.players.players[0].controlType - 1]);
				this.players.players[0].state = 3;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				if (this.players.players[1] == null) {
					// An opponent is created only to read its home position as the launch point,
					// then removed.
					this.players.players[1] = new Athlete(this.gameRef, 1);
				}
				this.serveX = this.gameRef.players.players[1].homeX;
				this.serveY = this.gameRef.players.players[1].homeY;
				this.players.players[1].release();
				this.players.players[1] = null;
				this.players.players[0].serving = true;
				this.players.players[0].prepareReceive(this.serverTurn);
				setSpriteAnim(this.players.players[0].spriteId,
					this.gameRef.animTable[6][this.players.players[0].controlType - 1]);
				this.players.players[0].state = 1;
				this.rallyEnded = false;
				this.rallyTimer = 0;
				// The first ball launches once the 1000 ms timer ends.
				this.serveReady = true;
				break;
			default:
				break;
		}
		this.tutorialPhase = 1;
	}

	private void showTutorialText() {
		switch (tutorialStage) {
			case -1:
				openMenu(45);
				return;
			case 0:
				openMenu(24);
				return;
			// Each stage opens its own text menu; stage 1 breaks where the others return, with the
			// same result.
			case 1:
				openMenu(37);
				break;
			case 2:
				openMenu(25);
				return;
			case 3:
				openMenu(27);
				return;
			case 4:
				openMenu(28);
				return;
			case 5:
				openMenu(29);
				return;
			case 6:
				openMenu(30);
				return;
			case 7:
				openMenu(31);
				return;
			default:
				break;
		}
	}

	private void updateTutorialPlay() {
		if (this.rallyTimer != -1) {
			this.rallyTimer += 66;
			if (this.rallyTimer >= 1000) {
				this.rallyTimer = -1;
				this.rallyEnded = true;
			}
		}
		this.ball.next();
		updateCameraTarget();
		smoothCamera();
		// 0x9910 holds bits 4, 8, 11, 12 and 15: fire, 5, 0, star and pound. They are removed from
		// the input in stage 2, while a result message shows, and while the first ball is pending.
		if ((this.gameRef.keysHeldPrev & 0x9910) != 0 && this.tutorialStage == 2) {
			this.gameRef.keysHeldPrev = (short) (~0x9910 & this.gameRef.keysHeldPrev);
		} else if ((this.gameRef.keysHeldPrev & 0x9910) != 0 && (this.goodShot || this.missedBall)) {
			this.gameRef.keysHeldPrev = (short) (~0x9910 & this.gameRef.keysHeldPrev);
		} else if (this.serveReady) {
			this.gameRef.keysHeldPrev = (short) (~0x9910 & this.gameRef.keysHeldPrev);
		}
		this.players.update(this.gameRef.keysHeldPrev);
		switch (this.tutorialStage) {
			case -1:
			case 8:
				this.tutorialPhase = 3;
				break;
			case 0:
				if (this.bouncePending) {
					this.bouncePending = false;
					// Three good serves finish the step. Each miss counts, and five misses restart
					// it from tutorialPhase 0.
					if (this.rallyTimer == -1 && !this.rallyEnded) {
						if (checkServeBounds()) {
							// A good serve is counted at the second bounce, after checkServeBounds
							// passed the first.
							if (this.gameRef.bounceCount == 2) {
								this.pointsWon++;
								if (this.pointsWon >= 3) {
									this.tutorialPhase = 3;
								} else {
									this.goodShot = true;
									this.errors = 0;
									this.rallyTimer = 0;
									this.serverTurn = !this.serverTurn;
									this.players.players[0].prepareServe(this.serverTurn);
									setSpriteAnim(this.players.players[0].spriteId,
										this.gameRef.animTable[24][this.players.players[0].controlType - 1]);
									this.players.players[0].state = 3;
									this.bounceCount = 0;
									this.contactChecked = false;
									this.ballBounced = false;
									this.ball.reset();
									clearKeyStates();
								}
							}
						} else {
							this.missedBall = true;
							this.rallyTimer = 0;
						}
					}
				}
				// After the pause following a miss the error counts; five misses restart the step.
				if (this.rallyTimer == -1 && this.rallyEnded && this.tutorialPhase != 3 && this.missedBall) {
					this.errors++;
					if (this.errors >= 5) {
						this.tutorialPhase = 0;
						break;
					}
					this.serverTurn = !this.serverTurn;
					this.players.players[0].prepareServe(this.serverTurn);
					setSpriteAnim(this.players.players[0].spriteId,
						this.gameRef.animTable[24][this.players.players[0].controlType - 1]);
					this.players.players[0].state = 3;
					this.bounceCount = 0;
					this.contactChecked = false;
					this.ballBounced = false;
					this.ball.reset();
					clearKeyStates();
				}
				break;
			case 1:
				// Each return stage has its own success test: stage 1 uses resetBall, stage 2 any
				// return, 3 and 4 a shot direction left or right, 5 and 6 a short or long depth
				// (under or from 300), and 7 a negative depth.
				resolveRally(this.resetBall);
				break;
			case 2:
				resolveRally(true);
				break;
			case 3:
				resolveRally(this.players.players[0].shotDirX < 0);
				break;
			case 4:
				resolveRally(this.players.players[0].shotDirX > 0);
				break;
			case 5:
				resolveRally(this.players.players[0].shotDirY > 0 && this.players.players[0].shotDirY < 300);
				break;
			case 6:
				resolveRally(this.players.players[0].shotDirY > 0 && this.players.players[0].shotDirY >= 300);
				break;
			case 7:
				resolveRally(this.players.players[0].shotDirY < 0);
				break;
			default:
				break;
		}
		// Once a message's pause ends, its flag is cleared for the next ball.
		if (this.rallyTimer == -1 && this.rallyEnded) {
			if (this.goodShot) {
				this.goodShot = false;
				this.rallyEnded = false;
				return;
			}
			if (this.missedBall) {
				this.missedBall = false;
				this.rallyEnded = false;
			}
		}
	}

	private void finishTutorialStep() {
		switch (this.tutorialStage) {
			case -1:
				// The opening stage leads into serve practice with its text.
				this.tutorialStage = 0;
				openMenu(24);
				this.tutorialPhase = 1;
				return;
			// After stage 7 comes the closing text as stage 8, and finishing that ends the
			// tutorial.
			case 7:
				this.tutorialStage = 8;
				openMenu(38);
				this.tutorialPhase = 1;
				return;
			case 8:
				finishTutorial();
				return;
			default:
				if (this.rallyTimer == -1 && !this.rallyEnded) {
					this.rallyTimer = 0;
				}
				// Other stages wait for the pause to end and a key, then move on; stage 4 goes
				// straight to 6, passing over 5.
				if (this.rallyEnded && wasPressed(-1)) {
					if (this.players.players[1] != null) {
						this.players.players[1].release();
						this.players.players[1] = null;
					}
					this.tutorialPhase = 0;
					if (this.tutorialStage == 4) {
						this.tutorialStage = 6;
						return;
					}
					this.tutorialStage++;
				}
				return;
		}
	}

	private void drawTutorial(Graphics g) {
		drawCourtView(g);
		if (tutorialPhase == 2 || tutorialPhase == 3) {
			if (sortKeys == null) {
				sortKeys = new int[3];
			}
			// Painter's order: the smallest depth is drawn first, then the entry is marked 65535
			// so the next pick finds the following one.
			sortKeys[0] = players.players[0].getDepth();
			if (players.players[1] != null) {
				sortKeys[1] = players.players[1].getDepth();
			} else {
				sortKeys[1] = 0;
			}
			sortKeys[2] = ball.frames[ball.current].y >> 8;
			int nearest = -1;
			// pinta de atrás hacia delante según la profundidad
			for (int n = 0; n < 3; n++) {
				int min = 65535;
				for (int k = 0; k < 3; k++) {
					if (sortKeys[k] < min) {
						nearest = k;
						min = sortKeys[k];
					}
				}
				sortKeys[nearest] = 65535;
				switch (nearest) {
					case 2:
						ball.draw(g);
						break;
					default:
						// nearest & 1 maps depth slots 0 and 1 to the two players; a missing
						// opponent has depth 0 and is skipped.
						if (players.players[nearest & 1] != null) {
							players.players[nearest & 1].draw(g);
						}
						break;
				}
			}
			// The ball machine shows in the return stages 1 to 7.
			if (tutorialStage >= 1 && tutorialStage <= 7) {
				int machineY = -viewY + courtHeight / 2 - 30;
				drawSpriteAt(g, ballMachineId, -viewX + courtWidth / 2, machineY);
			}
			if (tutorialStage != 1 || pointsWon != 3) {
				if (goodShot) {
					drawGoodMessage(g);
				} else if (missedBall) {
					drawBadMessage(g);
				}
			}
			if (rallyEnded) {
				drawPressKeyMessage(g);
				return;
			}
			return;
		}
		if (tutorialPhase == 1) {
			g.setClip(0, 0, getWidth(), getHeight());
			drawTextPage(g, 0);
		}
	}

	/**
	 * Judges only the first contact report of a serve (bounceCount 1). With nothing to judge it
	 * returns true.
	 */
	private boolean checkServeBounds() {
		if (bounceCount == 1 && !contactChecked) {
			contactChecked = true;
			// A good serve lands in the x half chosen by serverTurn (512 to 1024, or 0 to 512) and
			// inside the court's y range.
			int minX = 512;
			int maxX = 1024;
			if (!serverTurn) {
				minX = 0;
				maxX = 512;
			}
			int ballX = ball.frames[ball.current].x >> 8;
			int ballY = ball.frames[ball.current].y >> 8;
			if (ballX >= minX && ballX <= maxX && ballY >= 0 && ballY <= 1024) {
				return true;
			}
			return false;
		}
		return true;
	}

	private void drawGoodMessage(Graphics g) {
		// The box is centred using its measured height.
		int boxHeight = measureText("\u00a1BIEN!");
		drawTextBox(g, "\u00a1BIEN!", (getHeight() - boxHeight) / 2, false, 2);
	}

	private void drawBadMessage(Graphics g) {
		measureText("\u00a1MAL!");
		drawTextBox(g, "\u00a1MAL!", (getHeight() - lineHeight) / 2, false, 3);
	}

	private void drawPressKeyMessage(Graphics g) {
		int boxHeight = measureText("PULSA UNA TECLA");
		drawTextBox(g, "PULSA UNA TECLA", (getHeight() - boxHeight) / 2, false, 4);
	}

	/**
	 * Three successes end the step (tutorialPhase 3). After each result the ball is launched again
	 * from serveX, serveY once the pause ends; five misses restart the step.
	 */
	private void resolveRally(boolean success) {
		if (rallyTimer == -1 && !rallyEnded) {
			// A successful return counts at the third bounce; a ball that is no longer in play, or
			// a third bounce after the player is already serving, counts as a miss.
			if (!players.players[0].serving && gameRef.bounceCount == 3) {
				if (success) {
					pointsWon++;
					resetBall = false;
					if (pointsWon >= 3) {
						tutorialPhase = 3;
						goodShot = false;
					} else {
						goodShot = true;
						errors = 0;
						rallyTimer = 0;
						ball.reset();
						clearKeyStates();
					}
				} else {
					missedBall = true;
					rallyTimer = 0;
					ball.reset();
					clearKeyStates();
					bounceCount = 0;
					contactChecked = false;
					ballBounced = false;
				}
			} else if (!gameRef.rallyActive || gameRef.bounceCount == 3) {
				missedBall = true;
				rallyTimer = 0;
				ball.reset();
				clearKeyStates();
				bounceCount = 0;
				contactChecked = false;
				ballBounced = false;
			}
		}
		// When the pause ends the next ball is launched from serveX, serveY with spin -24 to 24,
		// and five misses send the step back to phase 0.
		if (rallyTimer == -1 && rallyEnded && tutorialPhase != 3) {
			serveReady = false;
			rallyEnded = false;
			if (missedBall) {
				errors++;
				if (errors >= 5) {
					tutorialPhase = 0;
				}
			}
			missedBall = false;
			goodShot = false;
			int spin = new Random(System.currentTimeMillis()).nextInt() % 25;
			ball.fire(serveX, serveY, ball.launchSpeedPx, spin, 50, ball.launchZPx, ball.launchZPx);
			players.players[0].serving = true;
			gameRef.players.players[0].serveDelay = -50;
			players.players[0].state = 1;
		}
	}

	private void finishTutorial() {
		// Marking the tutorial done lets menu 3 start matches directly.
		settings[7] = 1;
		GameMidlet.saveState();
		tutorialRunning = false;
		changeScreen(4);
		openMenu(40);
	}

	private void loadSprites() {
		try {
			setClipWidth(getWidth());
			setClipHeight(getHeight());
			// The court picks which palette group recolours the player sheets.
			int palette = this.courtId;
			switch (this.courtId) {
				case 0:
					palette = 1;
					break;
				case 1:
					palette = 3;
					break;
				case 2:
					palette = 2;
					break;
				case 3:
					palette = 0;
					break;
				default:
					break;
			}
			// Sheets 0 and 1 are the player views, 2 the ball with a ball sprite (animation 1) and
			// a shadow sprite (animation 0), 3 the referees and 4 the ball machine.
			loadSpriteSheet("/playerfront.bin", 0, palette);
			loadSpriteSheet("/playerback.bin", 1, palette);
			loadSpriteSheet("/pelota.bin", 2, 0);
			ballSpriteId = allocSprite(2);
			setSpriteAnim(ballSpriteId, 1);
			ballShadowSpriteId = allocSprite(2);
			setSpriteAnim(ballShadowSpriteId, 0);
			loadSpriteSheet("/arbitros.bin", 3, 0);
			refereeId = allocSprite(3);
			loadSpriteSheet("/lanzapelotas.bin", 4, 0);
			ballMachineId = allocSprite(4);
			setSpriteAnim(ballMachineId, 0);
			return;
		} catch (IOException ex) {
			return;
		}
	}

	private void initMatch() {
		gameRef = this;
		initAnimTable();
		// Tick length in ms plus one, 67, used by the sprite and sound timing.
		frameTicks = 66;
		frameTicks++;
		resetMatchState();
		// BallTrail and PlayerController are created after the sprite ids and animTable exist.
		ball = new BallTrail(this);
		players = new PlayerController(this);
	}

	private void updateMatch(int mode) {
		switch (mode) {
			case 4:
				try {
					boolean ready = hasPendingInput();
					// A linked game waits for both frames and drops the link after 250 missed
					// ticks, as the menus do.
					if (connected && !ready) {
						waitTicks += 1L;
						if (waitTicks == 250L) {
							waitTicks = 0L;
							disconnect();
							changeScreen(4);
							openMenu(40);
						}
					}
					if (!connected || connected && ready) {
						waitTicks = 0L;
						updateSoundTimer();
						if (tutorialRunning) {
							updateTutorial();
						} else {
							// Ball, camera and players move during a point and during the pause
							// after it, not while the game waits for a key.
							if (rallyState == 0 || rallyTimer != -1 || rallyEnded) {
								ball.next();
								updateCameraTarget();
								smoothCamera();
								players.update(gameRef.keysHeldPrev);
							}
							updateRally();
						}
					}
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					wrapText(ex.toString(), getWidth() / 2);
					break;
				}
			default:
				break;
		}
	}

	private void renderGame(Graphics g, int mode) {
		switch (mode) {
			case 0:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, viewWidth(), viewHeight());
				return;
			case 4:
				try {
					g.setClip(0, 0, getWidth(), getHeight());
					if (!tutorialRunning) {
						drawCourtView(g);
						if (sortKeys == null) {
							sortKeys = new int[3];
						}
						// Both players and the ball are drawn back to front by depth.
						sortKeys[0] = players.players[0].getDepth();
						sortKeys[1] = players.players[1].getDepth();
						sortKeys[2] = ball.frames[ball.current].y >> 8;
						int nearest = -1;
						for (int n = 0; n < 3; n++) {
							int min = 65535;
							for (int k = 0; k < 3; k++) {
								if (sortKeys[k] < min) {
									nearest = k;
									min = sortKeys[k];
								}
							}
							sortKeys[nearest] = 65535;
							switch (nearest) {
								case 2:
									ball.draw(g);
									break;
								default:
									players.players[nearest & 1].draw(g);
									break;
							}
						}
						g.setClip(0, 0, getWidth(), getHeight());
						drawRallyStatus(g);
						return;
					}
					drawTutorial(g);
					return;
				} catch (Exception ex) {
					wrapText(ex.toString(), getWidth() - 15);
					break;
				}
			default:
				break;
		}
	}

	private void setupCourt() {
		// The camera needs the court images loaded by loadScreen; the sprite tables are set up
		// before any sheet is loaded.
		initCamera();
		initSpriteTables(spriteMode, this);
		loadSprites();
		initMatch();
	}

	private void drawGameFrame(Graphics g) {
		renderGame(g, 4);
	}

	/**
	 * With tournament set, settings[4] of 3 gives 3 sets; otherwise the last two rounds use 5 and
	 * earlier rounds 3. Without it the count is setCount (1, 3 or 5 from menus 6 and 43).
	 */
	private int countSets() {
		if (tournament) {
			// A tournament with settings[4] of 3 plays every round to 3 sets.
			if (settings[4] == 3) {
				return 3;
			}
			if (bracketRound != roundCount - 2 && bracketRound != roundCount - 1) {
				return 3;
			}
			return 5;
		}
		return setCount;
	}

	public final int getAiLevel() {
		if (tournament) {
			// A tournament takes its AI level from settings[3]; other matches use the menu 5
			// choice.
			return settings[3];
		}
		return cpuLevel;
	}

	private void computeScoreLayout() {
		// With charWidth 7 and 3 sets: name column 25, points 18, sets 11 each, so the width is 25
		// + 18 + 33 + 6 = 82 and boardX = (176 - 82) / 2 = 47.
		boardRowHeight = lineHeight + 4;
		boardHeight = (boardRowHeight * 2) + 3;
		boardY = 5;
		nameColWidth = (charWidth * 3) + 4;
		scoreColWidth = (charWidth * 2) + 4;
		roundColWidth = charWidth + 4;
		boardWidth = nameColWidth + scoreColWidth + (roundColWidth * totalRounds) + 6;
		boardX = (getWidth() - boardWidth) / 2;
	}

	private void drawScoreboard(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(11, 50, 0);
		g.fillRect(boardX, boardY, boardWidth, boardHeight);
		g.setColor(174, 240, 107);
		g.drawRect(boardX, boardY, boardWidth, boardHeight);
		g.drawLine(boardX, boardY + boardRowHeight + 1, boardX + boardWidth, boardY + boardRowHeight + 1);
		int rowTop1 = boardY + 3;
		int rowTop2 = boardY + boardRowHeight + 5;
		// The match screen's system font sits 1 px higher and 1 px further right.
		if (screenId == 6) {
			rowTop1 = rowTop1 - 1;
			rowTop2 = rowTop2 - 1;
		}

		if (connected) {
			drawText(g, "PL1", boardX + 3, rowTop1, 3);
			drawText(g, "PL2", boardX + 3, rowTop2, 3);
		} else {
			drawText(g, "PL1", boardX + 3, rowTop1, 3);
			drawText(g, "CPU", boardX + 3, rowTop2, 3);
		}
		g.setColor(174, 240, 107);
		int pointsDividerX = boardX + nameColWidth + 1;
		g.drawLine(pointsDividerX, boardY, pointsDividerX, boardY + boardHeight);
		String leftPoint = String.valueOf(pointScores[0]);
		String rightPoint = String.valueOf(pointScores[1]);
		// Outside a tie-break 0 shows as 00 and 50 as AD.
		if (!tieBreak) {
			if (leftPoint.equals("0")) {
				leftPoint = "00";
			}
			if (rightPoint.equals("0")) {
				rightPoint = "00";
			}
			if (leftPoint.equals("50")) {
				leftPoint = "AD";
			}
			if (rightPoint.equals("50")) {
				rightPoint = "AD";
			}
		}
		int textX = 3;
		if (screenId == 6) {
			textX = 4;
		}
		drawText(g, leftPoint, pointsDividerX + textX, rowTop1, 2);
		drawText(g, rightPoint, pointsDividerX + textX, rowTop2, 2);
		int roundDividerX = pointsDividerX + (scoreColWidth + 1);
		g.drawLine(roundDividerX, boardY, roundDividerX, boardY + boardHeight);

		// One column per set, with a divider after every column but the last.
		for (int round = 0; round < totalRounds; round++) {
			drawText(g, roundScores[round][0] + "", roundDividerX + textX, rowTop1, 4);
			drawText(g, roundScores[round][1] + "", roundDividerX + textX, rowTop2, 4);
			roundDividerX += roundColWidth + 1;
			g.setColor(174, 240, 107);
			if (round < totalRounds - 1) {
				g.drawLine(roundDividerX, boardY, roundDividerX, boardY + boardHeight);
			}
		}
	}

	private static Image loadImage(String path) {
		// A missing image gives null.
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	private static int measureWithFont(String text, Font font) {
		return font.stringWidth(text);
	}

	private static int fontLineHeight(Font font) {
		return font.getHeight() + 0;
	}

	private void computeTextMetrics() {
		// The match screen uses the system font; other screens use the bitmap sheet of 20 columns
		// and 11 rows.
		switch (screenId) {
			case 4:
				useTextMode = false;
				break;
			case 6:
				useTextMode = true;
				break;
			default:
				useTextMode = false;
				break;
		}
		if (useTextMode) {
			lineHeight = fontLineHeight(font);
			charWidth = measureWithFont("M", currentFont);
		} else {
			lineHeight = gameImages[3].getHeight() / 11;
			charWidth = gameImages[3].getWidth() / 20;
		}
		// rowStep adds percentHeight(2), 4 px; wrappedLineStep is two thirds of lineHeight plus
		// rowSpacingMin: (12 + 8) * 2 / 3 = 13.
		lineSpacing = lineHeight + 4;
		rowStep = lineHeight + 4 + percentHeight(2);
		wrappedLineStep = ((lineHeight + rowSpacingMin) * 2) / 3;
	}

	public final void drawText(Graphics g, String text, int x, int y, int colorIndex) {
		if (useTextMode) {
			g.setClip(0, 0, getWidth(), getHeight());
			// Colour indices 2, 3 and 4 match the font sheets in gameImages slots 2, 3 and 4.
			switch (colorIndex) {
				case 2:
					g.setColor(170, 239, 106);
					break;
				case 3:
					g.setColor(252, 150, 52);
					break;
				case 4:
					g.setColor(255, 255, 255);
					break;
				default:
					break;
			}
			// Text is drawn 2 px lower than the bitmap font.
			g.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// fuente de mapa de bits: 20 columnas desde el carácter 33
		byte[] chars = text.getBytes();
		for (int i = 0; i < text.length(); i++) {
			int drawTextX = x + (i * charWidth);
			int drawTextY = y;
			if (drawTextX < getWidth()) {
				g.setClip(drawTextX, drawTextY, charWidth, lineHeight);
				// 'A' (65) gives code 32, which is column 12 and row 1; characters past the right
				// edge are skipped.
				int charCode = (chars[i] & 0xFF) - 33;
				g.drawImage(gameImages[colorIndex],
					drawTextX - (charWidth * (charCode % 20)),
					drawTextY - (lineHeight * (charCode / 20)),
					Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public final int measureLine(String text) {
		if (useTextMode) {
			return measureWithFont(text, this.currentFont);
		}
		// With the bitmap font every character has the same width.
		return text.length() * this.charWidth;
	}

	// cada sprite ocupa 18 enteros en spriteSlots; los ids empiezan en 1
	private static void initSpriteTables(int renderMode, TennisGame owner) {
		// The owner is kept so static loaders can open resources through its class; every slot
		// starts free, with sheet -1.
		instance = owner;
		spriteMode = renderMode;
		resourceNames = new String[15];
		spriteFrames = new Image[15][];
		spriteParts = new short[15][];
		animFrames = new short[15][][][];
		spriteSlots = new int[180];
		for (int i = 0; i < 10; i++) {
			spriteSlots[i * 18 + 7] = -1;
		}
		activeSprites = 0;
		useClip = true;
	}

	private static void setClipWidth(int width) {
		clipWidth = (short) width;
	}

	private static void setClipHeight(int height) {
		clipHeight = (short) height;
	}

	private static short readShort(InputStream in, boolean bigEndian) throws IOException {
		byte[] buffer = new byte[2];
		int totalRead = 0;
		int readNow = 0;
		// Loops until both bytes are read.
		while (totalRead < buffer.length && readNow != -1) {
			readNow = in.read(buffer, totalRead, buffer.length - totalRead);
			totalRead += readNow;
		}
		// Big-endian bytes 0x01, 0x2C give 300.
		byte high = bigEndian ? buffer[0] : buffer[1];
		byte low = bigEndian ? buffer[1] : buffer[0];
		short value = (short) ((high << 8) & 0xFF00);
		value |= low & 0xFF;
		return value;
	}

	private static void loadSpriteSheet(String resourcePath, int slot, int paletteIndex)
		throws IOException {
		// A sheet already loaded from the same resource is kept, so reloading is skipped.
		if (resourceNames[slot] == null || !resourceNames[slot].equals(resourcePath)) {
			InputStream in = instance.getClass().getResourceAsStream(resourcePath);
			resourceNames[slot] = resourcePath;
			// Leading groups are raw bytes; the palette index picks one to put into every image.
			short groupCount = readShort(in, true);
			byte[][] rawGroups = new byte[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				rawGroups[i] = new byte[readShort(in, true)];
				int totalRead = 0;
				int readNow = 0;
				while (totalRead < rawGroups[i].length && readNow != -1) {
					readNow = in.read(rawGroups[i], totalRead, rawGroups[i].length - totalRead);
					totalRead += readNow;
				}
			}
			readShort(in, true);
			short partCount = readShort(in, true);
			short animCount = readShort(in, true);
			// Skips 10 header bytes, retrying until skip has covered them all.
			for (int i = 0; i < 10; i = (int) (i + in.skip(10 - i))) {
			}

			short imageCount = readShort(in, true);
			spriteFrames[slot] = new Image[imageCount];
			int imgIndex = 0;
			while (imgIndex < imageCount) {
				short imageLength = readShort(in, true);
				byte[] imageData = new byte[imageLength];
				int totalRead = 0;
				int readNow = 0;
				while (totalRead < imageData.length && readNow != -1) {
					readNow = in.read(imageData, totalRead, imageData.length - totalRead);
					totalRead += readNow;
				}
				// sustituye el bloque PLTE del PNG por la paleta elegida
				int markerIndex = 0;
				while (markerIndex < imageLength - 4) {
					if (imageData[markerIndex] == 'P' && imageData[markerIndex + 1] == 'L'
						&& imageData[markerIndex + 2] == 'T' && imageData[markerIndex + 3] == 'E') {
						// The copy starts at the chunk's 4-byte length field, so each group must
						// be a complete PLTE chunk of the same size as the one it replaces.
						System.arraycopy(rawGroups[paletteIndex], 0, imageData, markerIndex - 4,
							rawGroups[paletteIndex].length);
						markerIndex = imageLength;
						continue;
					}
					markerIndex++;
				}
				try {
					spriteFrames[slot][imgIndex] = Image.createImage(imageData, 0, imageLength);
					imgIndex++;
				} catch (Exception e) {
					// An undecodable image fails the whole load.
					throw new IOException();
				}
			}
			spriteParts[slot] = new short[partCount * 6];
			// Six shorts per part: width, height, x and y offsets, image index, and the source y
			// inside that image.
			for (int i = 0; i < partCount; i++) {
				int base = i * 6;
				spriteParts[slot][base + 4] = readShort(in, true);
				spriteParts[slot][base + 5] = readShort(in, true);
				spriteParts[slot][base + 0] = (short) in.read();
				spriteParts[slot][base + 1] = (short) in.read();
				spriteParts[slot][base + 2] = readShort(in, true);
				spriteParts[slot][base + 3] = readShort(in, true);
			}
			System.gc();
			animFrames[slot] = new short[animCount][][];
			for (int animIndex = 0; animIndex < animCount; animIndex++) {
				short frameCount = (short) in.read();
				in.read();
				animFrames[slot][animIndex] = new short[frameCount][];
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					// The frame's part count is the high nibble; the next byte is unused.
					short partsInFrame = (short) (in.read() >> 4);
					in.read();
					animFrames[slot][animIndex][frameIndex] = new short[partsInFrame * 4];
					for (int partIndex = 0; partIndex < partsInFrame; partIndex++) {
						int base = partIndex * 4;
						animFrames[slot][animIndex][frameIndex][base + 0] = readShort(in, true);
						animFrames[slot][animIndex][frameIndex][base + 1] = readShort(in, true);
						short packed = readShort(in, true);
						// The low 14 bits, sign-extended, are the part index; field 3 keeps the
						// sign of the packed value, 0 or -1.
						animFrames[slot][animIndex][frameIndex][base + 2] = (short) (packed << 18 >> 18);
						animFrames[slot][animIndex][frameIndex][base + 3] = (short) (packed >> 30);
					}
				}
			}
			in.close();
			System.gc();
			return;
		}
	}

	private static void unloadSpriteSheet(int slot) {
		spriteFrames[slot] = null;
		spriteParts[slot] = null;
		animFrames[slot] = null;
		// An empty name forces the next loadSpriteSheet for this slot to read the resource again.
		resourceNames[slot] = "";
		System.gc();
	}

	private static void drawSpritePart(Graphics g, int slot, int partIndex,
		int partX, int partY, int x, int y, int flags) {
		// partIndex is already multiplied by 6 and points at the part's first short.
		drawSpriteImage(g, slot, partIndex, partX, partY, x, y,
			spriteParts[slot][partIndex + 0], spriteParts[slot][partIndex + 1]);
	}

	private static void drawSpriteImage(Graphics g, int slot, int partIndex, int partX,
		int partY, int x, int y, int width, int height) {
		Image image = spriteFrames[slot][spriteParts[slot][partIndex + 4]];
		short offsetY = spriteParts[slot][partIndex + 5];
		int finalX = x + partX + spriteParts[slot][partIndex + 2];
		int finalY = y + partY + spriteParts[slot][partIndex + 3];
		// Clips to the part's width and height, and to the sprite clip area when useClip is set,
		// then shifts the image up by the part's source y so only that region shows.
		g.setClip(finalX, finalY, width, height);
		if (useClip) {
			g.clipRect(0, 0, clipWidth, clipHeight);
		}
		g.drawImage(image, finalX, finalY - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawAnimFrame(Graphics g, int slot, int animIndex, int frameIndex,
		int partOffset, int x, int y, int flags) {
		// Field 6 of the sprite is passed in as the offset into the frame's part list.
		drawSpritePart(g, slot,
			animFrames[slot][animIndex][frameIndex][partOffset + 2] * 6,
			animFrames[slot][animIndex][frameIndex][partOffset + 0],
			animFrames[slot][animIndex][frameIndex][partOffset + 1],
			x, y, flags);
	}

	public static int allocSprite(int sheetSlot) {
		int slot;
		// Scale 15 gives one tick per frame; flag 1 holds the animation until setSpriteAnim clears
		// it.
		setSpriteFlag(slot = acquireSprite(0, 0, 0, 15, sheetSlot), 1);
		return slot;
	}

	private static int acquireSprite(int xPos, int yPos, int animIndex, int scale, int sheetSlot) {
		int slot = 0;
		boolean found = false;
		// The index rises after each test, so the id returned is 1-based: with slots 0 and 1 in
		// use, slot 2 is free and id 3 is returned. A full table returns 0.
		while (slot < 10 && !found) {
			found = spriteSlots[slot * 18 + 7] == -1;
			slot++;
		}
		if (found) {
			activeSprites++;
			setSpriteXPos(slot, xPos);
			setSpriteYPos(slot, yPos);
			setSpriteScale(slot, scale);
			setSpriteAnim(slot, animIndex);
			setSpriteSheet(slot, sheetSlot);
			setSpriteVisible(slot, 1);
			setSpriteFlag(slot, 0);
			setSpriteOffsetY(slot, 0);
			setSpriteOffsetX(slot, 0);
		} else {
			slot = 0;
		}
		return slot;
	}

	public static int releaseSprite(int slot) {
		// Ids are 1-based, so id 3 frees slot index 2.
		spriteSlots[(slot - 1) * 18 + 7] = -1;
		activeSprites--;
		System.gc();
		return 0;
	}

	public static int getFrameCount(int slot) {
		return animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]].length;
	}

	private static void setSpriteXPos(int slot, int xPos) {
		int index = (slot - 1) * 18 + 0;
		spriteSlots[index] = xPos;
		// Positions are kept in 8.8 fixed point unless spriteMode is 1.
		if (spriteMode != 1) {
			spriteSlots[index] = spriteSlots[index] << 8;
		}
	}

	private static void setSpriteYPos(int slot, int yPos) {
		int index = (slot - 1) * 18 + 1;
		spriteSlots[index] = yPos;
		if (spriteMode != 1) {
			spriteSlots[index] = spriteSlots[index] << 8;
		}
	}

	private static void setSpriteScale(int slot, int scale) {
		// The repeat count is recomputed only when the scale changes.
		if (spriteSlots[(slot - 1) * 18 + 3] != scale) {
			spriteSlots[(slot - 1) * 18 + 3] = scale;
			computeSpriteRepeat(slot, scale);
		}
	}

	private static void computeSpriteRepeat(int slot, int scale) {
		// Ticks per frame come from the scale, rounded: scale 4 gives 15 / 4 = 3 with remainder 3
		// ≥ 2, so 4 ticks.
		int stepSize = Math.min(scale, 15);
		int repeat = 15 / stepSize;
		if (15 % stepSize >= stepSize / 2) {
			repeat++;
		}
		spriteSlots[(slot - 1) * 18 + 2] = repeat;
	}

	private static void setSpriteRepeat(int slot, int repeat) {
		spriteSlots[(slot - 1) * 18 + 2] = repeat;
	}

	public static void playSprite(int slot, int animIndex, int duration) {
		// A new animation restarts at frame 0, with the time accumulator at half a loop: 67 * 4 /
		// 2 = 134 for four frames.
		if (spriteSlots[(slot - 1) * 18 + 4] != animIndex) {
			spriteSlots[(slot - 1) * 18 + 4] = animIndex;
			setSpriteFrame(slot, 0);
			setSpriteCounter(slot, 0);
			setSpriteFrameLimit(slot, duration);
			setSpriteFrameStep(slot,
				frameTicks * animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]].length / 2);
		}
		setSpriteFlag(slot, 0);
		setSpriteVisible(slot, 1);
	}

	public static void setSpriteAnim(int slot, int animIndex) {
		// Setting the same animation again keeps the current frame; only the hold flag and
		// visibility are reset.
		if (spriteSlots[(slot - 1) * 18 + 4] != animIndex) {
			spriteSlots[(slot - 1) * 18 + 4] = animIndex;
			setSpriteFrame(slot, 0);
			setSpriteCounter(slot, 0);
			computeSpriteRepeat(slot, spriteSlots[(slot - 1) * 18 + 3]);
		}
		setSpriteFlag(slot, 0);
		setSpriteVisible(slot, 1);
	}

	public static void setSpriteAnimFrame(int slot, int animIndex, int scale) {
		setSpriteAnim(slot, animIndex);
		setSpriteScale(slot, scale);
	}

	public static void setSpriteFrame(int slot, int frameIndex) {
		spriteSlots[(slot - 1) * 18 + 5] = frameIndex;
	}

	private static void setSpriteFrameStep(int slot, int value) {
		spriteSlots[(slot - 1) * 18 + 16] = value;
	}

	private static void setSpriteFrameLimit(int slot, int value) {
		spriteSlots[(slot - 1) * 18 + 17] = value;
	}

	private static void setSpriteCounter(int slot, int value) {
		spriteSlots[(slot - 1) * 18 + 6] = value;
	}

	private static void setSpriteSheet(int slot, int sheetSlot) {
		spriteSlots[(slot - 1) * 18 + 7] = sheetSlot;
		setSpriteAnim(slot, 0);
	}

	private static void setSpriteVisible(int slot, int visible) {
		spriteSlots[(slot - 1) * 18 + 8] = visible;
	}

	private static void setSpriteFlag(int slot, int flag) {
		spriteSlots[(slot - 1) * 18 + 9] = flag;
	}

	private static void setSpriteOffsetY(int slot, int offsetY) {
		spriteSlots[(slot - 1) * 18 + 13] = offsetY;
	}

	private static void setSpriteOffsetX(int slot, int offsetX) {
		spriteSlots[(slot - 1) * 18 + 12] = offsetX;
	}

	private static void drawSpriteAt(Graphics g, int slot, int x, int y) {
		drawSprite(g, slot, x, y, 0);
	}

	public static void drawSprite(Graphics g, int slot, int x, int y, int flags) {
		drawAnimFrame(g, spriteSlots[(slot - 1) * 18 + 7], spriteSlots[(slot - 1) * 18 + 4],
			spriteSlots[(slot - 1) * 18 + 5], spriteSlots[(slot - 1) * 18 + 6], x, y, flags);
	}

	private static boolean advanceSprite(int slot, boolean forward) {
		boolean loopStart = false;
		if (spriteSlots[(slot - 1) * 18 + 9] == 0) {
			// Counts the repeat down; at zero the frame steps forward or back and the count
			// reloads from the scale.
			setSpriteRepeat(slot, spriteSlots[(slot - 1) * 18 + 2] - 1);
			if (spriteSlots[(slot - 1) * 18 + 2] <= 0) {
				loopStart = forward ? advanceSpriteFrame(slot) : rewindSpriteFrame(slot);
				computeSpriteRepeat(slot, spriteSlots[(slot - 1) * 18 + 3]);
			}
		}
		return loopStart;
	}

	public static boolean advanceSpriteLoop(int slot) {
		return advanceSprite(slot, true);
	}

	private static boolean advanceSpriteFrame(int slot) {
		boolean loopStart = false;
		if (spriteSlots[(slot - 1) * 18 + 9] == 0) {
			int counter;
			// The counter walks the frame's parts (4 shorts each); after the last it moves to the
			// next frame.
			if ((counter = spriteSlots[(slot - 1) * 18 + 6])
				== animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]][spriteSlots[(slot - 1) * 18 + 5]].length / 4 - 1) {
				loopStart = advanceSpriteSegment(slot);
			} else {
				setSpriteCounter(slot, counter + 1);
			}
		}
		return loopStart;
	}

	public static boolean advanceSpriteSegment(int slot) {
		boolean wrappedToStart = false;
		int currentSegment;
		if ((currentSegment = spriteSlots[(slot - 1) * 18 + 5])
			== animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]].length - 1) {
			setSpriteFrame(slot, 0);
			wrappedToStart = true;
		} else {
			setSpriteFrame(slot, currentSegment + 1);
			setSpriteCounter(slot, 0);
		}
		return wrappedToStart;
	}

	public static boolean advanceSpriteTime(int slot) {
		boolean reachedEnd = false;
		int segmentIndex = spriteSlots[(slot - 1) * 18 + 5];
		int segmentCount = animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]].length;
		// Each call adds one loop's worth of ticks, and the frame advances when the accumulator
		// passes the duration: with 4 frames and duration 500, 134 grows to 402 and 670, then
		// steps the frame and drops to 170.
		int ticksPerLoop = frameTicks * segmentCount;
		if (spriteSlots[(slot - 1) * 18 + 16] > spriteSlots[(slot - 1) * 18 + 17]) {
			setSpriteFrameStep(slot, spriteSlots[(slot - 1) * 18 + 16] - spriteSlots[(slot - 1) * 18 + 17]);
			if (segmentIndex == segmentCount - 1) {
				reachedEnd = true;
			} else {
				setSpriteFrame(slot, segmentIndex + 1);
				setSpriteCounter(slot, 0);
			}
		}
		setSpriteFrameStep(slot, spriteSlots[(slot - 1) * 18 + 16] + ticksPerLoop);
		// reachedEnd also turns true when the accumulator has passed the duration on the
		// second-to-last frame, or on the last frame when the duration is at most one loop.
		if (spriteSlots[(slot - 1) * 18 + 17] <= frameTicks * segmentCount) {
			segmentCount--;
		}
		if (spriteSlots[(slot - 1) * 18 + 16] >= spriteSlots[(slot - 1) * 18 + 17]
			&& segmentIndex + 1 == segmentCount) {
			reachedEnd = true;
		}
		return reachedEnd;
	}

	private static boolean rewindSpriteFrame(int slot) {
		boolean loopStart = false;
		// Mirrors advanceSpriteFrame backwards: counter down to 0, then the previous frame.
		if (spriteSlots[(slot - 1) * 18 + 6] == 0) {
			loopStart = rewindSpriteSegment(slot);
		} else {
			setSpriteCounter(slot, spriteSlots[(slot - 1) * 18 + 6] - 1);
		}
		return loopStart;
	}

	private static boolean rewindSpriteSegment(int slot) {
		boolean wrappedToEnd = false;
		if (spriteSlots[(slot - 1) * 18 + 9] == 0) {
			int currentSegment;
			// Going back from frame 0 wraps to the last frame, and the counter starts at that
			// frame's last part.
			if ((currentSegment = spriteSlots[(slot - 1) * 18 + 5]) == 0) {
				setSpriteFrame(slot, animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]].length - 1);
				wrappedToEnd = true;
			} else {
				setSpriteFrame(slot, currentSegment - 1);
			}
			setSpriteCounter(slot,
				animFrames[spriteSlots[(slot - 1) * 18 + 7]][spriteSlots[(slot - 1) * 18 + 4]][spriteSlots[(slot - 1) * 18 + 5]].length / 4 - 1);
		}
		return wrappedToEnd;
	}

	/**
	 * Appends a key frame at localWriteIndex: into localInputs when side is 0, otherwise into
	 * remoteInputs. A slot is written only while it holds 255. The index moves on only when the
	 * next slot is already free. At index 4 it wraps to 0 once slot 0 is free. Otherwise it stays,
	 * and later writes there are dropped until consumeInput empties the slot.
	 */
	public final void addLocalInput(int side, short input) {
		if (side == 0) {
			if (localInputs[localWriteIndex] == 255) {
				localInputs[localWriteIndex] = input;
				if (localWriteIndex < 4) {
					if (localInputs[localWriteIndex + 1] == 255) {
						localWriteIndex++;
						return;
					}
				} else if (localInputs[0] == 255) {
					localWriteIndex = 0;
					return;
				}
			}
		} else if (remoteInputs[localWriteIndex] == 255) {
			remoteInputs[localWriteIndex] = input;
			if (localWriteIndex < 4) {
				if (remoteInputs[localWriteIndex + 1] == 255) {
					localWriteIndex++;
					return;
				}
			} else if (remoteInputs[0] == 255) {
				localWriteIndex = 0;
			}
		}
	}

	/**
	 * Fills from remoteWriteIndex, following the same free-slot and wrap rules as addLocalInput.
	 */
	private void addRemoteInput(int side, short input) {
		if (side == 0) {
			if (localInputs[remoteWriteIndex] == 255) {
				localInputs[remoteWriteIndex] = input;
				if (remoteWriteIndex < 4) {
					if (localInputs[remoteWriteIndex + 1] == 255) {
						remoteWriteIndex++;
						return;
					}
				} else if (localInputs[0] == 255) {
					remoteWriteIndex = 0;
					return;
				}
			}
		} else if (remoteInputs[remoteWriteIndex] == 255) {
			remoteInputs[remoteWriteIndex] = input;
			if (remoteWriteIndex < 4) {
				if (remoteInputs[remoteWriteIndex + 1] == 255) {
					remoteWriteIndex++;
					return;
				}
			} else if (remoteInputs[0] == 255) {
				remoteWriteIndex = 0;
			}
		}
	}

	private boolean hasPendingInput() {
		// A tick may run only when both rings hold a frame at readIndex.
		if (localInputs[readIndex] != 255 && remoteInputs[readIndex] != 255) {
			return true;
		}
		return false;
	}

	public final void consumeInput() {
		// Frees the slot in both rings and moves on: 0, 1, 2, 3, 4, then back to 0.
		localInputs[readIndex] = 255;
		remoteInputs[readIndex] = 255;
		if (readIndex < 4) {
			readIndex++;
			return;
		}
		readIndex = 0;
	}

	private void resetInputs() {
		localWriteIndex = 1;
		remoteWriteIndex = 1;
		readIndex = 0;
		// Slot 0 is primed with 0 on both sides and writes start at 1, so the first tick runs at
		// once and each later tick uses the frame written one tick earlier.
		localInputs[0] = 0;
		remoteInputs[0] = 0;
		for (int i = 1; i < 5; i++) {
			localInputs[i] = 255;
			remoteInputs[i] = 255;
		}
	}

	private void disconnect() {
		// Stops the host and search helpers, closes the notifier and connection, ends the session,
		// and resets the link flags and input rings.
		if (bluetoothHost != null) {
			bluetoothHost.running = false;
		}
		if (bluetoothSearch != null) {
			bluetoothSearch.stop();
		}
		if (serverNotifier != null) {
			try {
				serverNotifier.close();
			} catch (Exception ex) {
			}
			this.serverNotifier = null;
		}
		if (clientConnection != null) {
			try {
				clientConnection.close();
			} catch (Exception ex) {
			}
			this.clientConnection = null;
		}
		bluetoothHost = null;
		bluetoothSearch = null;
		if (chat != null) {
			chat.close();
			chat = null;
		}
		connected = false;
		this.opponentSentPA = false;
		this.isHost = false;
		resetInputs();
	}

	public final void startOnlineSession() {
		// Opens the linked setup menu first, then closes the search and host helpers.
		this.openMenu(43);

		if (bluetoothSearch != null) {
			bluetoothSearch.stop();
			bluetoothSearch = null;
		}

		if (bluetoothHost != null) {
			// A device that was hosting becomes the host; the searching device becomes the client.
			this.isHost = true;
			bluetoothHost.running = false;
			bluetoothHost = null;
		}
		// The session runs over clientConnection, which must be set before this call.
		this.chat = new BluetoothSession(this.clientConnection, this);
		this.connected = true;
	}

	public final void handleMessage(String incomingMessage) {
		try {
			// Control strings: PA pauses, P0 and P1 move the pause-menu cursor, and PM carries out
			// the current choice. Any other text is a key frame.
			if (incomingMessage.equals("PA")) {
				openMenu(32);
				gotoScreenPhase(1);
				opponentSentPA = true;
			} else if (incomingMessage.equals("P0")) {
				this.selectedItem = 0;
			} else if (incomingMessage.equals("P1")) {
				this.selectedItem = 1;
			} else if (incomingMessage.equals("PM")) {
				// PM with item 0 resumes play; with item 1 it leaves through the item's link and
				// drops the connection.
				if (this.selectedItem == 0) {
					gotoScreenPhase(4);
					opponentSentPA = false;
				} else if (selectedItem == 1) {
					changeScreen(4);
					if (menuItems[selectedItem][1] > -1) {
						openMenu(menuItems[selectedItem][1]);
					}
					disconnect();
				}
			} else {
				byte[] messageBytes;
				// Rebuilds the mask low byte first: bytes 0x08 and 0x02 give 0x0208, that is 520.
				short msg = (short) ((messageBytes = incomingMessage.getBytes("ISO-8859-1"))[1] << 8
					| messageBytes[0] & 0xFF);

				// The host files the client's frames as remote input; the client files the host's
				// as local input, the frames its menus read.
				if (isHost) {
					addRemoteInput(1, msg);
				} else {
					addRemoteInput(0, msg);
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static Player createSoundPlayer(String resName) {
		try {
			// Realized and prefetched at creation so a later start has less to do; the resource
			// path is absolute, so the class used to open it does not matter.
			InputStream stream;
			Player player;
			(player = Manager.createPlayer(stream = new Object().getClass().getResourceAsStream(resName),
				"audio/x-wav")).realize();
			player.prefetch();
			stream.close();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	private void updateSoundTimer() {
		// soundPlayMs grows by frameTicks (67) per tick while a sound plays.
		if (currentSound != null && currentSound.getState() == Player.STARTED) {
			soundPlayMs += frameTicks;
		}
	}

	public final void playSound(int sfxId) {
		try {
			// While a clip has played over 500 ms new requests are dropped; otherwise the
			// requested clip starts and the timer restarts.
			if (currentSound != null && currentSound.getState() == Player.STARTED && soundPlayMs > 500L) {
				return;
			}
			// Switching clips only changes which player is started; the previous clip is not
			// stopped here.
			if (currentSound != sounds[sfxId]) {
				currentSound = sounds[sfxId];
			}
			currentSound.start();
			soundPlayMs = 0L;
			Thread.yield();
			return;
		} catch (Exception e) {
			return;
		}
	}
}
