/*
 * Holds all state and drawing for a game on a 360 by 384 canvas: a loading screen, carousel menus,
 * an options list, scrolling text pages, scenario play, a finish screen and an error screen. The
 * static screenPhase picks the draw method paint calls and the handler keyPressed calls, and
 * changes of screen go through AnimationThread operation 4, which closes and reopens a band
 * clipped around the centre line at y 192. Layout numbers and texts come from a key=value table
 * read from resources; the scenario is parsed into ScenarioFrame objects stored at their frame id,
 * and advanceScenario steps through them on each fire key, including a two-axis aiming game.
 * Helper threads share the static flags and fields declared here with the event thread, and the
 * music setting and volume are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas {
	private static int softKey1Code;
	private static int softKey2Code;

	// Colors and flags
	private static int textColor = 0xffffff;
	private static int blackColor = 0x000000;
	public static boolean gameStarted = false;
	// Resources
	Image menuItemImage = null;
	Image headsImage = null;
	Image arrowImage = null;
	Image viewfinderImage = null;
	Image smallMenuImage = null;
	Image overlayImage = null;
	Image letterBackground = null;
	public Image menuIcon;
	// Resource objects
	private Stack stateStack = new Stack();
	/**
	 * Key to value table filled by loadStrings; every read*Resource call looks values up here.
	 */
	public Hashtable strings = new Hashtable();
	// Data structures
	Vector scenarioFrames = null;
	/**
	 * Indexed by frame id. It holds the choice index plus one made when a frame was left, or the
	 * pick in an 'A' frame, with 0 meaning none yet; 'J' and 'V' frames read it back to pick a
	 * text or a target.
	 */
	int[] frameVisits;
	// Busy wait flags
	public static boolean busyWaiting = false;
	public static int blinkInterval = 750;
	public static boolean blinkVisible = false;
	public static boolean stopBlink = false;
	/**
	 * Band half heights, in pixels, at the start of a close and at the end of an open; -1 until a
	 * switch sets them.
	 */
	public int closingHeight = -1;
	public int openingHeight = -1;
	private VectorFont currentFont;
	private VectorFont highlightFont;
	VectorFont menuFont;
	private VectorFont textFont;
	private TextLoader textLoader;
	/**
	 * Glyph codes unpacked in the constructor from the space, backslash and star characters:
	 * spaceCode and newlineCode guide text wrapping, and a help line whose first glyph is
	 * boldMarkerCode is drawn in the highlight font.
	 */
	private int boldMarkerCode;
	int newlineCode;
	int spaceCode;
	// Input
	private int savedFrame = -1;
	public int pointerDownX = 0;
	public int pointerDownY = 0;
	// Flags
	private boolean drawing = false;
	// Audio
	public static int maxVolume = 10;
	/**
	 * Volume from 0 to maxVolume; the options screen keeps it between 1 and maxVolume, and the
	 * players are given ten times this value.
	 */
	public static int volume = maxVolume / 2;
	/**
	 * When set, the main menu gains an extra first item, using arcadeText.
	 */
	public static boolean continueAvailable = false;
	public static int lastChoice = -1;
	// Loading state
	int loadingProgress;
	/**
	 * Set by the operation 0 thread once the splash delay is over; together with loadingProgress
	 * 100 it lets a key leave the loading screen.
	 */
	boolean loadingDone;
	Image splashImage;
	Image titleImage;
	// Timing constants
	static int frameDelay = 1500;
	// Audio resources
	public static boolean musicEnabled = false;
	public static Player musicPlayer = null;
	public static Player soundPlayer = null;
	private static int[] loadingTextIds;
	private static int[] pressTextIds = null;
	private static int[] pressTextSubIds = null;
	private static int barWidth;
	private static int barHeight;
	static int menuFieldHeight;
	private static int menuFieldBorderColor;
	private static int menuTextMargin;
	private static int menuIconsPosition;
	static int menuAnimationBaseInterval;
	static int menuAnimationOpeningSpeed;
	static int menuAnimationClosingSpeed;
	static int menuAnimationOpeningMinSpeed;
	private static int visibleMenuItems = 5;
	static int menuIconWidth;
	private static int menuIconSmallWidth;
	static int menuSlideDivisor = 6;
	static int menuSpacing = 4;
	static int menuArrowMovementSize;
	static int arrowMovementStep;
	static int arrowMargin = 3;
	private static int[] mainMenuText;
	private static int[] instructionsText;
	private static int[] aboutText;
	private static int[] exitText;
	private static int[] continueText;
	private static int[] optionsText;
	private static int[] gotoMainText;
	private static int[] arcadeText;
	private static int[] cheatDebugText;
	private static int[] cheatRomantText;
	private static int[] musicOnText;
	private static int[] musicOffText;
	/**
	 * menuType is set by the show*Menu methods (1 main, 2 pause, 3 options); menuLayout is the
	 * copy a screen switch publishes, and layout 3 draws a single icon that changes without
	 * sliding.
	 */
	int menuLayout;
	int menuType;
	private Image frameImage;
	private Image backgroundImage;
	/**
	 * menuSelected is the item whose icon sits in the centre and menuTarget the item being moved
	 * to; they differ while a slide runs and may leave the item range until the slide wraps them.
	 */
	int menuSelected;
	int menuTarget;
	/**
	 * Item to select when the next switch opens a menu, or -1 to keep the current selection.
	 */
	int startIndex;
	/**
	 * First and second wrapped line of each menu item, built by the switch; a choiceSubLines entry
	 * is null for a one-line item.
	 */
	int[][] choiceLines;
	int[][] choiceItems;
	int[][] choiceSubLines;
	int[] choiceImageIds;
	int[][] currentMenuItems;
	int[] currentMenuIndices;
	/**
	 * Half height of the visible band around y 192; the framed screens draw no content while it is
	 * 0.
	 */
	int clipHalfHeight;
	private int clipHeightSave;
	public static boolean switching = false;
	public static boolean scrolling = false;
	public static boolean exiting = false;
	int itemSpacing;
	/**
	 * Pixel offset of the carousel from the position of menuSelected, always less than one icon
	 * pitch in size.
	 */
	int scrollOffset;
	int arrowShift;
	int arrowStep;
	private static int[][] mainMenuItems;
	private static int[] mainMenuIndices;
	private static int[][] mainMenuWithContinue;
	private static int[] continueMenuIndices;
	private static int[][] pauseMenuItems;
	private static int[] pauseMenuIndices;
	private static int[][] optionsMenuItems;
	private static int[] optionsMenuIndices;
	private int optionIndex;
	static int optionsHalfHeight;
	private static String musicLabel;
	private static String soundLabel;
	private static String enableSoundLabel;
	private static String okLabel;
	private static String yesLabel;
	private static String noLabel;
	private static String[] optionLabels;
	private int optionPadding;
	public int frameColor = 0x202020;
	public int frameColorStep = 0x101010;
	/**
	 * Colour of the selected options row, stepped by the menu animation loop and reversed together
	 * with the arrow.
	 */
	int currentFrameColor;
	int currentFrameColorStep;
	public static int helpFieldHeight;
	public static int helpTextWidth;
	private static int lineGap = 0;
	private int[][] helpPages;
	private int[][] aboutPages;
	private int[][] currentPages;
	private int pageOffset;
	private int linesPerPage;
	private int linePadding;
	static int finishFieldHeight;
	private static int finishMargin;
	private static int[] finishTextIds;
	/**
	 * Packed RGB values; the choice highlight pulses between colorLow and colorHigh in steps of
	 * colorStep.
	 */
	public static int colorHigh = 16777215;
	public static int colorLow = 13421823;
	public static int colorMid = 16764108;
	public static int colorPlain = 16777215;
	public static int colorStep = 328960;
	private static int arrowBaseOffset = 1;
	private static int shakeStep = 50;
	static int shakeRange = 500;
	private static int arcadeArrowOffsetX;
	private static int arcadeArrowOffsetY;
	static int arcadeArrowMovementSize;
	static int arcadeArrowMovementStep;
	private static int winningAreaRadius;
	/**
	 * Shake of the choice arrows in hundredths of a pixel, kept between 0 and shakeRange by the
	 * game loop.
	 */
	int shakeOffset;
	int shakeVelocity;
	/**
	 * Set to stop the game animation loop, which clears it again when it ends.
	 */
	public static boolean closed = false;
	public static boolean destroyed = false;
	int highlightColor;
	int highlightColorStep;
	private boolean stepRunning;
	/**
	 * Aiming position in cells, from -arcadeArrowMovementSize to arcadeArrowMovementSize, written
	 * by the game loop and copied into arcadeArrowPosA or arcadeArrowPosB while a step runs.
	 */
	int arcadeDrift;
	private int arcadeArrowPosA;
	private int arcadeArrowPosB;
	private ScenarioFrame currentFrame;
	private int previousFrameId;
	/**
	 * 1 shows the texts of currentFrame and 2 its answers; 0 draws no text box.
	 */
	int choiceMode;
	private int choiceIndex;
	private int[][][] currentChoices;
	private boolean choosing;
	private boolean jumpPending;
	private boolean arcadeSuccess;
	private int loadedBackground;
	/**
	 * Step of an 'A' frame: 1 picking, 5 after the pick, 2 aiming along x, 3 aiming along y, 4
	 * showing the result; -1 outside these.
	 */
	int phase;
	private int clothesId;
	private int nextFrameIndex;
	private int choiceBlockHeight;
	private int arcadeCellSize;
	private int arcadeBaseOffset;
	private int arcadeMargin;
	private int arcadeArrowLength;
	private int arcadeArrowThickness;
	private int arcadeRectX;
	private int arcadeRectY;
	private int arcadeRectH;
	private int arcadeRect2X;
	private int arcadeRect2Y;
	private int arcadeRect2W;
	private int pendingDelay = -1;
	private String errorMessage;
	/**
	 * Screen shown and handled: 1 loading, 3 menus, 4 and 5 text pages, 6 options, 10 game, 89
	 * finish, 99 error; after -1, set on exit, nothing is drawn.
	 */
	static int screenPhase = -1;

	// ============================================================================
	// CONSTRUCTOR
	// ============================================================================

	public GameCanvas() {
		currentFrame = null;
		previousFrameId = 0;
		choiceMode = 0;
		choiceIndex = 0;
		currentChoices = null;
		choosing = false;
		jumpPending = false;
		arcadeSuccess = false;
		loadedBackground = -1;
		phase = -1;
		nextFrameIndex = -1;
		choiceBlockHeight = 0;
		errorMessage = null;
		arcadeCellSize = 7;
		arcadeBaseOffset = 0;
		arcadeMargin = 1;
		arcadeArrowLength = 12;
		arcadeArrowThickness = 2;
		menuItemImage = null;
		headsImage = null;
		arrowImage = null;
		viewfinderImage = null;
		smallMenuImage = null;
		overlayImage = null;
		letterBackground = null;
		menuIcon = null;
		stateStack = new Stack();
		strings = new Hashtable();
		scenarioFrames = null;
		closingHeight = -1;
		openingHeight = -1;
		savedFrame = -1;
		pointerDownX = 0;
		pointerDownY = 0;
		drawing = false;
		loadingProgress = 0;
		loadingDone = false;
		splashImage = null;
		titleImage = null;
		menuLayout = 0;
		menuType = 0;
		frameImage = null;
		backgroundImage = null;
		menuSelected = 0;
		menuTarget = 0;
		startIndex = -1;
		choiceLines = null;
		choiceItems = null;
		choiceSubLines = null;
		choiceImageIds = null;
		currentMenuItems = null;
		currentMenuIndices = null;
		clipHalfHeight = 0;
		clipHeightSave = 0;
		scrollOffset = 0;
		arrowShift = 0;
		optionIndex = 0;
		currentFrameColor = frameColor;
		currentFrameColorStep = frameColorStep;
		helpPages = null;
		aboutPages = null;
		currentPages = null;
		pageOffset = 0;
		linesPerPage = 0;
		linePadding = 1;
		shakeOffset = 0;
		stepRunning = false;
		arcadeDrift = -5;
		arcadeArrowPosA = -5;
		arcadeArrowPosB = -5;
		try {
			textFont = new VectorFont("/ls_15.font");
			menuFont = new VectorFont("/ls_17_b.font");
			currentFont = textFont;
			highlightFont = new VectorFont("/ls_15_b.font");
			textLoader = new TextLoader("/charset.txt.JUTF", true);
			// The glyph codes of the marker characters are packed into one value
			int[] characterMap = textLoader.encode(" \\*");
			spaceCode = characterMap[0] & 0xff;
			newlineCode = characterMap[0] >> 8 & 0xff;
			boldMarkerCode = characterMap[0] >> 16 & 0xff;
		} catch (Exception e) {
			this.showError("Can't load vector fonts!\\" + e.getMessage());
			System.out.println("Can't load vector fonts!");
			return;
		}

		// Reached only when the fonts loaded; on a failure showError has already set screenPhase
		// to 99, and it stays there.
		screenPhase = 1;
		setFullScreenMode(true);
	}

	// ============================================================================
	// UI FUNCTIONS
	// ============================================================================

	public final void initMenus() {
		// Must run after loadStrings and after arrowImage is loaded, since it reads the table and
		// the arrow width. A key that is missing or not a number shows the error screen through
		// the read helpers, and this holds for the values read here without being stored, too.
		menuFieldHeight = this.readIntResource("MENU_FIELD_HEIGHT");
		menuFieldBorderColor = this.readIntResource("MENU_FIELD_BORDER_COLOR");
		menuTextMargin = this.readIntResource("MENU_TEXT_MARGIN");
		menuIconsPosition = this.readIntResource("MENU_ICONS_POSITION");
		menuAnimationBaseInterval = this.readIntResource("MENU_ANIMATION_BASE_INTERVAL");
		menuAnimationOpeningSpeed = this.readIntResource("MENU_ANIMATION_OPENING_SPEED");
		menuAnimationClosingSpeed = this.readIntResource("MENU_ANIMATION_CLOSING_SPEED");
		menuAnimationOpeningMinSpeed = this.readIntResource("MENU_ANIMATION_OPENING_MIN_SPEED");
		menuIconWidth = this.readIntResource("MENU_ICONS_WIDTH");
		menuIconSmallWidth = this.readIntResource("MENU_ICONS_SMALL_WIDTH");
		menuArrowMovementSize = this.readIntResource("MENU_ARROW_MOVEMENT_SIZE");
		arrowMovementStep = this.readIntResource("MENU_ARROW_MOVEMENT_STEP");
		mainMenuText = this.textLoader.encode(this.readStringResource("TEXT_MENU_MAIN_START"));
		instructionsText = this.textLoader.encode(this.readStringResource("TEXT_MENU_INSTRUCTIONS"));
		aboutText = this.textLoader.encode(this.readStringResource("TEXT_MENU_ABOUT"));
		exitText = this.textLoader.encode(this.readStringResource("TEXT_MENU_EXIT"));
		continueText = this.textLoader.encode(this.readStringResource("TEXT_MENU_CONTINUE"));
		optionsText = this.textLoader.encode(this.readStringResource("TEXT_MENU_OPTIONS"));
		gotoMainText = this.textLoader.encode(this.readStringResource("TEXT_MENU_GOTO_MAIN"));
		arcadeText = this.textLoader.encode(this.readStringResource("TEXT_MENU_ARCADE"));
		cheatDebugText = this.textLoader.encode("[debug]");
		cheatRomantText = this.textLoader.encode("romant");
		musicOnText = this.textLoader.encode(this.readStringResource("TEXT_MUSIC_ON"));
		musicOffText = this.textLoader.encode(this.readStringResource("TEXT_MUSIC_OFF"));
		// Each item array runs parallel to an index array that gives the icon column for that item
		// in the icon strips; handleMenuKey later tells items apart by comparing these same text
		// arrays by identity.
		mainMenuItems = new int[][] { mainMenuText, optionsText, instructionsText, aboutText, exitText };
		mainMenuIndices = new int[] { 0, 3, 1, 2, 5 };
		mainMenuWithContinue = new int[][] { arcadeText, mainMenuText, optionsText, instructionsText, aboutText,
				exitText };
		continueMenuIndices = new int[] { 6, 0, 3, 1, 2, 5 };
		pauseMenuItems = new int[][] { continueText, optionsText, instructionsText, aboutText, gotoMainText };
		pauseMenuIndices = new int[] { 6, 3, 1, 2, 4 };
		optionsMenuItems = new int[][] { musicOffText, musicOnText };
		optionsMenuIndices = new int[] { 8, 7 };
		musicLabel = this.readStringResource("OPTION_TEXT_MUSIC");
		soundLabel = this.readStringResource("OPTION_TEXT_SOUND");
		enableSoundLabel = this.readStringResource("OPTION_TEXT_ENABLE_SOUND");
		okLabel = this.readStringResource("OPTION_TEXT_OK");
		this.readStringResource("OPTION_TEXT_OFF");
		yesLabel = this.readStringResource("OPTION_TEXT_YES");
		noLabel = this.readStringResource("OPTION_TEXT_NO");
		// optionLabels lists rows from the bottom up; drawOptionsScreen draws index 0 lowest.
		optionLabels = new String[] { okLabel, enableSoundLabel, musicLabel };
		optionPadding = 6;
		// For example, three rows with a 17-pixel line and padding 6 give (3 * 23 + 12) / 2 = 40.
		optionsHalfHeight = (optionLabels.length * (menuFont.lineHeight + optionPadding) + optionPadding * 2) / 2;
		helpFieldHeight = this.readIntResource("HELP_FIELD_HEIGHT");
		helpTextWidth = this.readIntResource("HELP_TEXT_WIDTH");
		// Help text is wrapped to HELP_TEXT_WIDTH percent of the 360-pixel width, less half the
		// arrow width; 90 percent with a 40-pixel arrow gives 324 - 20 = 304.
		helpPages = currentFont.wrapText(this.textLoader.encode(this.readStringResource("help.text")),
				360 * helpTextWidth / 100 - arrowImage.getWidth() / 2, spaceCode, newlineCode);
		// The configured half height is turned into whole lines and then rebuilt from them. With
		// half height 150, a 15-pixel line and no gap that is 300 / 15 = 20 lines, and (15 * 20 +
		// 2 + 1) / 2 + 1 = 152.
		linesPerPage = helpFieldHeight * 2 / (currentFont.lineHeight + lineGap);
		helpFieldHeight = ((currentFont.lineHeight + lineGap) * linesPerPage + linePadding * 2 + 1) / 2 + 1;
		aboutPages = this.currentFont.wrapText(this.textLoader.encode(this.readStringResource("ABOUT_TEXT")),
				360 * helpTextWidth / 100 - this.arrowImage.getWidth() / 2, spaceCode, newlineCode);
		this.readIntResource("ABOUT_FIELD_HEIGHT");
		arcadeArrowOffsetX = this.readIntResource("ARCADE_ARROW_OFFSET_X");
		arcadeArrowOffsetY = this.readIntResource("ARCADE_ARROW_OFFSET_Y");
		arcadeArrowMovementSize = this.readIntResource("ARCADE_ARROW_MOVEMENT_SIZE");
		this.readIntResource("ARCADE_ARROW_MOVEMENT_SPEED");
		arcadeArrowMovementStep = this.readIntResource("ARCADE_ARROW_MOVEMENT_STEP");
		winningAreaRadius = this.readIntResource("WINNING_AREA_RADIUS");
		// Starting places of the aiming markers, (winningAreaRadius + 2) cells right of and below
		// the centre; drawGameScreen recomputes them while aiming.
		this.arcadeRectX = 180 + arcadeMargin + arcadeArrowOffsetX + arcadeBaseOffset
				+ (winningAreaRadius + 2) * arcadeCellSize;
		this.arcadeRect2Y = 192 + arcadeMargin + arcadeArrowOffsetY + arcadeBaseOffset
				+ (winningAreaRadius + 2) * arcadeCellSize;
		finishFieldHeight = this.readIntResource("FINISH_FIELD_HEIGHT");
		finishMargin = this.readIntResource("FINISH_MARGIN");
		finishTextIds = this.textLoader.encode(this.readStringResource("FINISH_END_TEXT"));
		loadingTextIds = this.textLoader.encode(this.readStringResource("LOGO_TEXT_LOADING"));
		int[][] pressLines;
		// The press prompt is wrapped at 342 pixels; its first line goes to pressTextIds and a
		// second line, if any, to pressTextSubIds.
		pressTextIds = (pressLines = this.currentFont.wrapText(
				this.textLoader.encode(this.readStringResource("LOGO_TEXT_PRESS")), 342, spaceCode,
				newlineCode))[0];
		if (pressLines.length > 1) {
			pressTextSubIds = pressLines[1];
		} else {
			this.readHexResource("LOGO_BAR_COLOR");
		}

		barWidth = this.readIntResource("LOGO_BAR_WIDTH");
		barHeight = this.readIntResource("LOGO_BAR_HEIGHT");
		this.readIntResource("LOGO_BAR_POS");
		this.readIntResource("LOGO_TEXT_POS");
		// softKey1Code counts as fire in getGameAction, and softKey2Code opens the pause menu
		// during play.
		softKey1Code = this.readIntResource("KEY_SOFTKEY1");
		softKey2Code = this.readIntResource("KEY_SOFTKEY2");
		this.readIntResource("KEY_SOFTKEY3");
	}

	public final void paint(Graphics graphics) {
		// Draws only the current phase; -1 and any code not listed draw nothing.
		switch (screenPhase) {
			case 1:
				this.drawLoadingScreen(graphics);
				break;
			case 3:
				this.drawMenuScreen(graphics);
				break;
			case 4:
				this.drawHelpScreen(graphics);
				break;
			case 5:
				this.drawHelpScreen(graphics);
				break;
			case 6:
				this.drawOptionsScreen(graphics);
				break;
			case 10:
				this.drawGameScreen(graphics);
				break;
			case 89:
				this.drawFinishScreen(graphics);
				break;
			case 99:
				this.drawErrorScreen(graphics);
				break;
		}

		// Clearing drawing here lets keyPressed accept keys again, as it drops keys from one press
		// until the next paint.
		this.drawing = false;
	}

	public final void keyPressed(int keyCode) {
		// Keys are dropped while a screen switch runs and between a key and the paint that follows
		// it.
		if (this.drawing || switching) {
			return;
		}

		this.drawing = true;
		switch (screenPhase) {
			case 1:
				this.onLoadComplete();
				break;
			case 3:
				this.handleMenuKey(keyCode);
				break;
			case 4:
				this.scrollPages(keyCode);
				break;
			case 5:
				this.scrollPages(keyCode);
				break;
			case 6:
				this.handleOptionsKey(keyCode);
				break;
			case 10:
				this.handleFrameKey(keyCode);
				break;
			case 89:
				this.exitToMenu(keyCode);
				break;
			case 99:
				exitApp();
				break;
		}

	}

	public final void keyRepeated(int keyCode) {
		// Repeats are dropped while a menu slide is still moving and for the fire key, so holding
		// fire does not repeat its action.
		if (GameCanvas.scrolling && this.menuSelected != this.menuTarget) {
			return;
		}

		if (this.getGameAction(keyCode) == FIRE) {
			return;
		}

		this.keyPressed(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		this.pointerDownX = x;
		this.pointerDownY = y;
	}

	public final void pointerReleased(int x, int y) {
		// A movement of at most 5 pixels counts as a tap. A tap in the top-right menu icon on the
		// game screen acts like the second soft key, and anywhere else it acts as the fire key.
		if (Math.abs(this.pointerDownX - x) <= 5 && Math.abs(this.pointerDownY - y) <= 5) {
			// The tap area matches showBackground, which draws menuIcon with its top-right corner
			// at (360, 0).
			if (GameCanvas.screenPhase == 10 && x > 360 - this.menuIcon.getWidth() && y < this.menuIcon.getHeight()) {
				this.keyPressed(GameCanvas.softKey2Code);
			} else {
				this.keyPressed(this.getKeyCode(FIRE));
			}

		} else {
			// A swipe over 6 pixels is mapped to the left, right, up or down key along its main axis.
			// When both distances are equal, both a horizontal and a vertical key are sent.
			if (Math.abs(this.pointerDownX - x) > 6
					&& Math.abs(this.pointerDownX - x) >= Math.abs(this.pointerDownY - y)) {
				if (x - this.pointerDownX < 0) {
					this.keyPressed(this.getKeyCode(LEFT));
				} else if (x - this.pointerDownX > 0) {
					this.keyPressed(this.getKeyCode(RIGHT));
				}
			}

			if (Math.abs(this.pointerDownY - y) > 6
					&& Math.abs(this.pointerDownY - y) >= Math.abs(this.pointerDownX - x)) {
				if (y - this.pointerDownY < 0) {
					this.keyPressed(this.getKeyCode(UP));
				} else if (y - this.pointerDownY > 0) {
					this.keyPressed(this.getKeyCode(DOWN));
				}
			}

		}
	}

	public final void pointerDragged(int x, int y) {
	}

	/**
	 * The first soft key is treated as fire. Key codes the platform rejects give 0
	 * instead of an exception.
	 */
	public final int getGameAction(int keyCode) {
		if (keyCode == GameCanvas.softKey1Code) {
			return FIRE;
		}

		int action;
		try {
			action = super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}

		return action;
	}

	// ============================================================================
	// UTILITY FUNCTIONS
	// ============================================================================

	public static void loadSettings() {
		// Reads record 1, a boolean music flag followed by the int volume, in the order
		// saveSettings writes them. A store that does not exist yet gives the defaults of music on
		// and half volume.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Settings", false);
			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			GameCanvas.musicEnabled = dataStream.readBoolean();
			GameCanvas.volume = dataStream.readInt();
			dataStream.close();
		} catch (RecordStoreException e) {
			GameCanvas.musicEnabled = true;
			GameCanvas.continueAvailable = false;
			GameCanvas.lastChoice = -1;
			GameCanvas.volume = GameCanvas.maxVolume / 2;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The store is closed also when its record is missing or short.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}

	}

	/**
	 * Deleting and recreating the store leaves its only record as record 1, the one loadSettings
	 * reads; the first save prints an exception because there is nothing to delete yet.
	 */
	public static void saveSettings() {
		try {
			RecordStore.deleteRecordStore("Settings");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		try {
			RecordStore store = RecordStore.openRecordStore("Settings", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeBoolean(GameCanvas.musicEnabled);
			dataStream.writeInt(GameCanvas.volume);
			dataStream.flush();
			store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
			dataStream.close();
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Operation 1 loads everything on its own thread and drives the loading screen.
	 */
	public final void startLoading() {
		new AnimationThread(this, 1).start();
	}

	/**
	 * Merges the language, configuration and about files into one table. Each UTF record of the
	 * form key=value is split at the first '=', so 'A=b=c' maps A to 'b=c'; records without '='
	 * are skipped, and a key that comes again later replaces the earlier value.
	 */
	public final Hashtable loadStrings() {
		Hashtable table = new Hashtable();
		String[] files = new String[] { "/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF" };
		for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
			// Each file is read until its end, which is signalled by an EOFException
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(this.getClass().getResourceAsStream(files[fileIndex]));

				String line;
				// readUTF never returns null; the loop ends only when EOFException is thrown and
				// caught below, so the stream is closed in the finally block.
				while ((line = stream.readUTF()) != null) {
					if (line.length() > 0 && line.indexOf('=') >= 0) {
						table.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return table;
	}

	// ============================================================================
	// RESOURCE LOADING
	// ============================================================================

	private int readIntResource(Object key) {
		// A missing or non-numeric value shows the error screen and gives 0 for that setting.
		int value;
		try {
			value = Integer.parseInt((String) this.strings.get(key));
		} catch (Exception e) {
			this.showError("Can't read " + key);
			return 0;
		}

		return value;
	}

	/**
	 * Same as readIntResource but in base 16, so 'ff' gives 255.
	 */
	private int readHexResource(Object key) {
		int value;
		try {
			value = Integer.parseInt((String) this.strings.get(key), 16);
		} catch (Exception e) {
			this.showError("Can't read " + key);
			return 0;
		}

		return value;
	}

	/**
	 * Returns null after showing the error screen when the key is missing.
	 */
	private String readStringResource(Object key) {
		String value;
		if ((value = (String) this.strings.get(key)) == null) {
			this.showError("Can't read '" + key);
			return null;
		} else {
			return value;
		}
	}

	/**
	 * Frames are stored at the index of their id, so ids may come in any order and gaps stay null.
	 */
	public final void loadScenario() {
		InputStream resource;
		if ((resource = this.getClass().getResourceAsStream("/scenario.txt.JUTF")) == null) {
			this.showError("Scenario file missing!");
			return;
		}

		DataInputStream stream = new DataInputStream(resource);
		this.scenarioFrames = new Vector(100);
		String line = null;

		try {
			// The loop has no exit test; it ends when readUTF reaches the end of the resource and
			// throws EOFException, which is the normal finish.
			while (true) {
				// Each frame is a header record followed by one record per text; empty records
				// between frames are skipped.
				if ((line = stream.readUTF()).length() == 0) {
					continue;
				}

				// Header: frame id at 1..3, background at 5, type at 6, text count at 8
				int frameId = Integer.parseInt(line.substring(1, 4));
				// A second frame with an id already present shows the error screen and ends
				// parsing.
				if (this.scenarioFrames.size() > frameId && this.scenarioFrames.elementAt(frameId) != null) {
					this.showError("Frame " + frameId + " already exists!");
					break;
				}

				char background = line.charAt(5);
				char type = line.charAt(6);
				int textCount;
				// The digit at position 8 is the number of texts n. 'A' frames add two texts and
				// have 2n + 1 targets, 'C' frames have one extra target, and 'J' frames one extra
				// text and two extra targets; an 'A' header with 3 gives 5 texts and 7 targets.
				int targetCount = textCount = line.charAt(8) - '0';
				if (type == 'A') {
					targetCount = 2 * textCount + 1;
					textCount += 2;
				} else if (type == 'C') {
					targetCount = textCount + 1;
				} else if (type == 'J') {
					targetCount += 2;
					textCount++;
				}

				ScenarioFrame frame = new ScenarioFrame(frameId, background, type, textCount, targetCount);

				// Two head characters per text: the first textCount for the texts, the rest for
				// the answers. A character minus 'A' gives the head tile, so '@' gives -1 and '?'
				// gives -2.
				for (int i = 0; i < textCount * 2; ++i) {
					frame.heads[i] = line.charAt(10 + i) - 'A';
				}

				// Targets are three-digit fields, four characters apart, starting one place after
				// the heads; with two texts the heads take positions 10 to 13 and the targets
				// start at 15 and 19.
				for (int i = 0; i < targetCount; ++i) {
					frame.targets[i] = Integer
							.parseInt(line.substring(textCount * 2 + 11 + i * 4, textCount * 2 + 14 + i * 4));
				}

				for (int i = 0; i < textCount; ++i) {
					String text = stream.readUTF();
					if (type == 'I') {
						// A head of -2 narrows the wrap width to 238.
						int width = 344;
						if (frame.heads[i] == -2) {
							System.out.println("Found -2 at head ID (info).");
							width = 238;
						}

						frame.texts[i] = this.textFont.wrapText(this.textLoader.encode(text), width, spaceCode,
								newlineCode);
						// The answer step of an I frame shows its text again
						frame.answers[i] = frame.texts[i];
					} else {
						int answerWidth = 344;
						int textWidth = 344;
						// The narrower width leaves room for the two choice arrows drawn beside
						// the text.
						if (textCount > 1 && (type == 'D' || type == 'C' || type == 'J' || type == 'V')
								|| textCount > 3 && type == 'A') {
							textWidth = 360 - this.arrowImage.getWidth() - 12;
						}

						if (frame.heads[i] == -2) {
							System.out.println("Found -2 at head ID.");
							textWidth = 238;
							answerWidth = 238;
						}

						// Records of other frame types hold the text and its answer, split at the
						// first '#'.
						int[] textIds = this.textLoader.encode(text.substring(0, text.indexOf('#')));
						int[] answerIds = this.textLoader.encode(text.substring(text.indexOf('#') + 1));
						frame.texts[i] = this.textFont.wrapText(textIds, textWidth, spaceCode, newlineCode);
						frame.answers[i] = this.textFont.wrapText(answerIds, answerWidth, spaceCode,
								newlineCode);
					}
				}

				// Grows the vector so that index frameId exists; setSize fills new slots with
				// null.
				if (this.scenarioFrames.size() < frameId + 1) {
					this.scenarioFrames.setSize(frameId + 1);
				}

				this.scenarioFrames.setElementAt(frame, frameId);
			}
		} catch (EOFException e) {
		} catch (NumberFormatException e) {
			e.printStackTrace();
			this.showError("Can't parse some numbers at\\" + line);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			this.showError("Can't parse header at\\" + line);
		} catch (IOException e) {
			e.printStackTrace();
			this.showError("Can't read frame at\\" + line);
		} catch (Exception e) {
			e.printStackTrace();
			this.showError("Unknown error.\\" + e.getMessage());
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Operation 10 starts the player and reloads it if the start fails.
	 */
	public final void resumeMusic() {
		new AnimationThread(this, 10).start();
	}

	public final void pauseMusic() {
		new AnimationThread(this, 11).start();
	}

	// ============================================================================
	// MUSIC
	// ============================================================================

	public final void loadMusic() {
		// Replaces musicPlayer with a new MIDI player set to loop without end (loop count -1); a
		// failure shows the error screen.
		try {
			musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/melody.mid"), "audio/midi");
			if (musicPlayer == null) {
				musicEnabled = false;
				return;
			}

			musicPlayer.realize();
			musicPlayer.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
			this.showError("Can't load music file!\\" + e.getMessage());
			return;
		}

		VolumeControl control;
		if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
			control.setLevel(GameCanvas.volume * 10);
		}
	}

	/**
	 * Draws the width by height window of image that starts at (srcX, srcY) at (x, y), by
	 * narrowing the clip to that window and drawing the whole image shifted back by the source
	 * offset. For example, icon column 2 of 60-pixel icons uses srcX 120, so the strip is drawn at
	 * x - 120. The caller's clip is restored, and nothing is drawn when the window is empty or
	 * starts at a negative coordinate.
	 */
	private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int height,
			int srcX, int srcY) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + width, clipX + clipWidth);
		int bottom = Math.min(y + height, clipY + clipHeight);
		graphics.setClip(left, top, right - left, bottom - top);
		if (left >= 0 && top >= 0 && right - left > 0 && bottom - top > 0) {
			graphics.clipRect(left, top, right - left, bottom - top);
			graphics.drawImage(image, x - srcX, y - srcY, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		} else {
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		}

	}

	/**
	 * Each line is drawn top-centred at x; when centred the block is lifted by half its height, so
	 * three 15-pixel lines centred on 192 start at 192 - 45 / 2 = 170.
	 */
	private static void drawTextLines(Graphics graphics, int[][] textLines, int x, int y, VectorFont font,
			boolean centered, int lineSpacing) {
		int startY;
		if (centered) {
			startY = y - textLines.length * (font.lineHeight + lineSpacing) / 2;
		} else {
			startY = y;
		}

		for (int i = 0; i < textLines.length; ++i) {
			font.drawText(graphics, textLines[i], x, startY + i * (font.lineHeight + lineSpacing), 17);
		}

	}

	/**
	 * Shows the splash logo on white until loadingDone is set and the title image exists, then the
	 * title with either the progress bar or, at 100, the blinking prompt.
	 */
	private void drawLoadingScreen(Graphics graphics) {
		System.gc();
		if (this.loadingDone && this.titleImage != null) {
			graphics.drawImage(this.titleImage, 180, 192, 3);
			if (this.loadingProgress >= 100) {
				if (blinkVisible) {
					graphics.setColor(textColor);
					if (pressTextSubIds == null || pressTextSubIds.length == 0) {
						drawOutlinedText(graphics, pressTextIds, 180, 384 - this.textFont.lineHeight / 2 + 1, 33,
								blackColor, this.currentFont);
						return;
					}

					drawOutlinedText(graphics, pressTextIds, 180, 384 - this.textFont.lineHeight + 1, 33,
							blackColor, this.currentFont);
					drawOutlinedText(graphics, pressTextSubIds, 180, 385, 33, blackColor, this.currentFont);
				}
			} else {
				graphics.setColor(textColor);
				drawOutlinedText(graphics, loadingTextIds, 180, 384 - 6 * barHeight, 33, blackColor, this.currentFont);
				graphics.setColor(blackColor);
				// The fill covers loadingProgress * 2 * barWidth / 100 of the 2 * barWidth
				// interior; with barWidth 100, progress 35 fills 70 pixels.
				graphics.drawRect(180 - barWidth - 1, 384 - 6 * barHeight + 1, 2 * (barWidth + 2) - 3, barHeight + 1);
				graphics.setColor(textColor);
				graphics.drawRect(180 - barWidth - 2, 384 - 6 * barHeight - 1 + 1, 2 * (barWidth + 2) - 1,
						barHeight + 3);
				graphics.fillRect(180 - barWidth, 384 - 6 * barHeight - 1 + 2 + 1,
						this.loadingProgress * 2 * barWidth / 100, barHeight);
			}
		} else if (this.splashImage != null) {
			graphics.setColor(textColor);
			graphics.fillRect(0, 0, 360, 384);
			graphics.drawImage(this.splashImage, 180, 192, 3);
		}

	}

	/**
	 * A key counts only after loading reached 100 and the splash delay passed; it stops the blink
	 * thread and opens the music on/off menu, which in turn leads to the main menu.
	 */
	private void onLoadComplete() {
		if (this.loadingProgress == 100 && this.loadingDone) {
			stopBlink = true;
			this.splashImage = null;
			this.frameImage = titleImage;
			this.backgroundImage = titleImage;
			this.showOptionsMenu();
		}
	}

	/**
	 * The title image serves once as the menu background and is released; later calls load it
	 * again from the resource.
	 */
	private void showMainMenu(boolean reset) {
		this.drawing = true;
		if (this.titleImage != null) {
			this.backgroundImage = titleImage;
			this.titleImage = null;
		} else {
			try {
				this.backgroundImage = Image.createImage("/title.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.menuType = 1;
		if (continueAvailable) {
			this.currentMenuItems = mainMenuWithContinue;
			this.currentMenuIndices = continueMenuIndices;
		} else {
			this.currentMenuItems = mainMenuItems;
			this.currentMenuIndices = mainMenuIndices;
		}

		// Spreads the room left by visibleMenuItems icons evenly; 60-pixel icons give (360 - 300)
		// / 5 = 12.
		this.itemSpacing = (360 - menuIconWidth * visibleMenuItems) / visibleMenuItems;
		if (reset) {
			this.startIndex = 0;
		}

		new AnimationThread(this, 4, 3).start();
		this.drawing = false;
	}

	/**
	 * The game phase goes on stateStack for the continue item, and closed ends the game animation
	 * loop before the pause menu opens.
	 */
	private void showPauseMenu(boolean reset) {
		this.stateStack.addElement(new Integer(GameCanvas.screenPhase));
		if (reset) {
			this.startIndex = 0;
		}

		this.menuType = 2;
		this.currentMenuItems = pauseMenuItems;
		this.currentMenuIndices = pauseMenuIndices;
		closed = true;
		new AnimationThread(this, 4, 3).start();
	}

	/**
	 * The menu starts on the item matching the current setting: index 1 is musicOnText and index 0
	 * musicOffText.
	 */
	private void showOptionsMenu() {
		if (musicEnabled) {
			this.startIndex = 1;
		} else {
			this.startIndex = 0;
		}

		this.menuType = 3;
		this.currentMenuItems = optionsMenuItems;
		this.currentMenuIndices = optionsMenuIndices;
		this.itemSpacing = (360 - this.menuItemImage.getHeight() * visibleMenuItems) / visibleMenuItems;
		new AnimationThread(this, 4, 3).start();
	}

	private void drawMenuScreen(Graphics graphics) {
		if (!this.drawFrameBase(graphics)) {
			return;
		}
		// Icons are laid out around the centre column at x 180 and shifted by scrollOffset.
		int baseX = 180 - menuIconWidth / 2;
		int baseY = 192 - menuFieldHeight + menuIconsPosition + 0;
		int scroll = this.scrollOffset;

		if (this.menuLayout != 3) {

			// Walks one slot beyond each side of the visible items, seven slots for five, so icons
			// sliding in from the edges are drawn too.
			for (int offset = -(visibleMenuItems / 2 + 1); offset <= visibleMenuItems / 2 + 1; ++offset) {

				int slotX = baseX + offset * (menuIconWidth + this.itemSpacing) - scroll
						+ (menuIconWidth - menuIconSmallWidth) / 2;
				int slotY = baseY + (this.menuItemImage.getHeight() - this.smallMenuImage.getHeight()) / 2;
				int centerX;
				// Icons near the center are drawn large, the rest small
				if ((centerX = slotX + menuIconSmallWidth / 2) > 180 - 6 * menuIconWidth / 10
						&& centerX < 180 + 6 * menuIconWidth / 10) {
					// Chosen when the small slot's centre lies within 0.6 icon widths of x 180,
					// between 144 and 216 for 60-pixel icons; the large icon's column is its
					// choiceImageIds entry times menuIconWidth.
					drawClippedImage(graphics, this.menuItemImage,
							baseX + offset * (menuIconWidth + this.itemSpacing) - scroll, baseY, menuIconWidth,
							this.menuItemImage.getHeight(),
							this.choiceImageIds[wrapIndex(offset + this.menuSelected, this.choiceLines.length)]
									* menuIconWidth,
							0);
				} else {
					drawClippedImage(graphics, this.smallMenuImage, slotX, slotY, menuIconSmallWidth,
							this.smallMenuImage.getHeight(),
							this.choiceImageIds[wrapIndex(offset + this.menuSelected, this.choiceLines.length)]
									* menuIconSmallWidth,
							0);
				}
			}
		} else {
			drawClippedImage(graphics, this.menuItemImage, baseX - scroll, baseY, menuIconWidth,
					this.menuItemImage.getHeight(),
					this.choiceImageIds[wrapIndex(this.menuSelected, this.choiceLines.length)] * menuIconWidth, 0);
		}

		// The label is that of the target item, so it changes when the key is pressed, before the
		// slide ends; a two-line label straddles textY.
		int textY = 192 + menuFieldHeight - menuTextMargin + 0;
		if (this.choiceSubLines[wrapIndex(this.menuTarget, this.choiceLines.length)] != null
				&& this.choiceSubLines[wrapIndex(this.menuTarget, this.choiceLines.length)].length != 0) {
			this.menuFont.drawText(graphics, this.choiceLines[wrapIndex(this.menuTarget, this.choiceLines.length)],
					180, textY - this.menuFont.lineHeight / 2, 33);
			this.menuFont.drawText(graphics,
					this.choiceSubLines[wrapIndex(this.menuTarget, this.choiceLines.length)], 180,
					textY + this.menuFont.lineHeight / 2, 33);
		} else {
			this.menuFont.drawText(graphics, this.choiceLines[wrapIndex(this.menuTarget, this.choiceLines.length)],
					180, textY, 33);
		}

		// The left and right arrows are the top-left and top-right quarters of arrowImage, moved
		// in from each edge by arrowShift.
		int arrowY = textY - (this.menuFont.lineHeight / 2 + this.arrowImage.getHeight() / 4);
		drawClippedImage(graphics, this.arrowImage, 0 + arrowMargin + this.arrowShift, arrowY,
				this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
		drawClippedImage(graphics, this.arrowImage,
				360 - arrowMargin - this.arrowShift - this.arrowImage.getWidth() / 2, arrowY,
				this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2,
				0);
		this.drawFrameDecor(graphics);
	}

	/**
	 * Draws the background and, while the band is open, clips to a strip 2 * clipHalfHeight high
	 * around y 192 and draws the overlay there. It returns false while the band is closed so
	 * callers draw no content; clipHeightSave keeps the height used in this paint for
	 * drawFrameDecor and the help lines.
	 */
	private boolean drawFrameBase(Graphics graphics) {
		if (this.backgroundImage != null) {
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		}

		if (this.clipHalfHeight <= 0) {
			return false;
		} else {
			graphics.setColor(menuFieldBorderColor);
			this.clipHeightSave = this.clipHalfHeight;
			graphics.setClip(0, 192 - this.clipHeightSave + 0, this.getWidth(), 2 * this.clipHeightSave);
			graphics.drawImage(this.overlayImage, 180, 192, 3);
			return true;
		}
	}

	/**
	 * Removes the band clip and draws black lines along the top and bottom edges of the band.
	 */
	private void drawFrameDecor(Graphics graphics) {
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0);
		int top = 192 - this.clipHeightSave;
		int bottom = 192 + this.clipHeightSave;
		graphics.drawLine(0, top, this.getWidth(), top);
		graphics.drawLine(0, bottom - 1, this.getWidth(), bottom - 1);
	}

	private void handleMenuKey(int keyCode) {
		if (switching) {
			return;
		}

		// Keys are ignored once target and selection are a whole menu length apart, which bounds
		// how many moves can queue up during a slide.
		if (Math.abs(this.menuSelected - this.menuTarget) >= this.choiceLines.length) {
			return;
		}

		switch (this.getGameAction(keyCode)) {
			case LEFT:
				// LEFT and RIGHT only move menuTarget, and the animation loop slides menuSelected
				// after it; the options layout moves both at once, so nothing slides. Either index
				// may leave the item range and is wrapped when drawn or fired.
				if (this.menuLayout == 3) {
					this.menuTarget = --this.menuSelected;
				} else {
					--this.menuTarget;
				}
				break;
			case RIGHT:
				if (this.menuLayout == 3) {
					this.menuTarget = ++this.menuSelected;
				} else {
					++this.menuTarget;
				}
				break;
			case FIRE:
				// Fire acts only once a slide has stopped; the item is found by comparing its text
				// array with those built in initMenus.
				if (this.menuSelected == this.menuTarget) {
					this.menuTarget = this.menuSelected = wrapIndex(this.menuSelected, this.choiceLines.length);
					if (this.choiceItems[this.menuSelected] == mainMenuText) {
						this.resetGame(true);
					} else if (this.choiceItems[this.menuSelected] == arcadeText) {
						this.clothesId = this.savedFrame;
						this.jumpToFrame(lastChoice);
					} else if (this.choiceItems[this.menuSelected] == cheatDebugText) {
						this.jumpToFrame(9);
					} else if (this.choiceItems[this.menuSelected] == cheatRomantText) {
						this.jumpToFrame(39);
					} else if (this.choiceItems[this.menuSelected] == continueText) {
						// Continue reopens the phase saved by showPauseMenu and starts the game
						// animation loop again.
						new AnimationThread(this, 4, ((Integer) this.stateStack.pop()).intValue()).start();
						new AnimationThread(this, 6).start();
					} else if (this.choiceItems[this.menuSelected] == aboutText) {
						this.showTextPages(4);
					} else if (this.choiceItems[this.menuSelected] == instructionsText) {
						this.showTextPages(5);
					} else if (this.choiceItems[this.menuSelected] == optionsText) {
						this.showOptions();
					} else if (this.choiceItems[this.menuSelected] == gotoMainText) {
						// Going to the main menu ends the game loop and clears the scenario state,
						// so a later start begins afresh.
						closed = true;
						this.currentFrame = null;
						this.loadedBackground = -1;
						this.choosing = false;
						this.choiceMode = -1;
						this.phase = -1;
						this.nextFrameIndex = -1;
						this.choiceIndex = 0;
						continueAvailable = false;
						this.showMainMenu(true);
					} else if (this.choiceItems[this.menuSelected] == exitText) {
						// Exit ends the menu animation loop, waits briefly, then lets operation 99
						// close the band and destroy the MIDlet.
						exiting = true;
						this.waitBusy(50);
						new AnimationThread(this, 99).start();
					} else if (this.choiceItems[this.menuSelected] == musicOffText) {
						// Both music items set gameStarted, which from now on lets hideNotify and
						// showNotify pause and resume the music.
						musicEnabled = false;
						GameCanvas.gameStarted = true;
						this.showMainMenu(true);
					} else if (this.choiceItems[this.menuSelected] == musicOnText) {
						musicEnabled = true;
						GameCanvas.gameStarted = true;
						new AnimationThread(this, 10).start();
						this.showMainMenu(true);
					}
				}
				break;
		}

	}

	/**
	 * Saves the current phase so that OK in the options returns to it.
	 */
	private void showOptions() {
		this.optionIndex = 0;
		this.stateStack.push(new Integer(GameCanvas.screenPhase));
		new AnimationThread(this, 4, 6).start();
		new AnimationThread(this, 9).start();
	}

	private void drawOptionsScreen(Graphics graphics) {
		if (!this.drawFrameBase(graphics)) {
			return;
		}

		for (int i = 0; i < optionLabels.length; ++i) {
			// Rows are lineHeight + optionPadding apart below the top of the box, with label i in
			// row n - 1 - i, so label 0, OK, is the lowest.
			int y = 192 - optionsHalfHeight + 3 * optionPadding / 2 - 1
					+ (optionLabels.length - 1 - i) * (this.menuFont.lineHeight + optionPadding) + 0;
			String label = optionLabels[i];
			if (optionLabels[i] == musicLabel) {
				// The music row shows the volume number, and the enable row shows yes or no.
				label = label + ": " + GameCanvas.volume;
			} else if (optionLabels[i] == enableSoundLabel) {
				if (musicEnabled) {
					label = label + ": " + yesLabel;
				} else {
					label = label + ": " + noLabel;
				}
			}

			this.menuFont.drawText(graphics, this.textLoader.encode(label), 180, y, 17);
			// The selected row gets a double frame in the pulsing currentFrameColor, and every row
			// but OK gets arrows that move by half the menu arrow shift.
			if (this.optionIndex == i) {
				graphics.setColor(this.currentFrameColor);
				graphics.drawRect(2, y, 355, this.menuFont.lineHeight + 1);
				graphics.drawRect(1, y - 1, 357, this.menuFont.lineHeight + 3);

				if (this.optionIndex > 0) {
					drawClippedImage(graphics, this.arrowImage, arrowMargin + this.arrowShift / 2,
							y + 1 + this.menuFont.lineHeight / 2 - this.arrowImage.getHeight() / 4,
							this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
					drawClippedImage(graphics, this.arrowImage,
							360 - arrowMargin - this.arrowShift / 2 - this.arrowImage.getWidth() / 2,
							y + 1 + this.menuFont.lineHeight / 2 - this.arrowImage.getHeight() / 4,
							this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2,
							this.arrowImage.getWidth() / 2, 0);
				}

				graphics.setColor(0);
			}
		}

		this.drawFrameDecor(graphics);
	}

	// ============================================================================
	// MENU HANDLING
	// ============================================================================

	private void handleOptionsKey(int keyCode) {
		if (switching) {
			return;
		}

		switch (this.getGameAction(keyCode)) {
			case UP:
				// UP raises the index because rows are drawn in reverse, so the row above has the
				// next index; the index wraps around.
				this.optionIndex = wrapIndex(++this.optionIndex, optionLabels.length);
				this.repaint();
				break;
			case LEFT:
				// Volume stays between 1 and maxVolume.
				if (optionLabels[this.optionIndex] == musicLabel && GameCanvas.volume > 1) {
					--GameCanvas.volume;
				}

				// On the enable row both LEFT and RIGHT toggle music, starting or stopping it on a
				// helper thread.
				if (optionLabels[this.optionIndex] == enableSoundLabel) {
					musicEnabled = !musicEnabled;
					if (musicEnabled) {
						new AnimationThread(this, 10).start();
					} else {
						new AnimationThread(this, 11).start();
					}
				}

				this.repaint();
				break;
			case RIGHT:
				if (optionLabels[this.optionIndex] == musicLabel && GameCanvas.volume < maxVolume) {
					GameCanvas.volume += 1;
				}

				if (optionLabels[this.optionIndex] == enableSoundLabel) {
					musicEnabled = !musicEnabled;
					if (musicEnabled) {
						new AnimationThread(this, 10).start();
					} else {
						new AnimationThread(this, 11).start();
					}
				}

				this.repaint();
				break;
			case DOWN:
				this.optionIndex = wrapIndex(--this.optionIndex, optionLabels.length);
				this.repaint();
				break;
			case FIRE:
				if (optionLabels[this.optionIndex] == okLabel) {
					new AnimationThread(this, 4, ((Integer) this.stateStack.pop()).intValue()).start();
				}
				break;
		}

		// While music is on, LEFT and RIGHT apply the new volume to both players, and a player
		// that fails is skipped.
		if (musicEnabled) {
			switch (this.getGameAction(keyCode)) {
				case LEFT:
				case RIGHT:
					try {
						VolumeControl musicControl;
						if ((musicControl = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
							musicControl.setLevel(volume * 10);
						}
					} catch (Exception e) {
					}

					try {
						VolumeControl soundControl;
						if ((soundControl = (VolumeControl) soundPlayer.getControl("VolumeControl")) != null) {
							soundControl.setLevel(volume * 10);
						}
					} catch (Exception e) {
					}
					break;
			}

			// With soundLabel selected, the music stops and the sound player starts after a short
			// wait.
			if (optionLabels[this.optionIndex] == soundLabel) {
				try {
					musicPlayer.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.waitBusy(200);

				try {
					if (soundPlayer.getState() != Player.STARTED) {
						soundPlayer.start();
					}

					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			// Otherwise the music is started again, after stopping the sound, whenever it is not
			// already playing.
			if (musicPlayer.getState() != Player.STARTED) {
				try {
					soundPlayer.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.waitBusy(200);

				try {
					musicPlayer.start();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}

	}

	/**
	 * type picks the help pages (5) or the about pages; both are shown under screen phase 5, and
	 * the current phase is saved so that fire returns to it.
	 */
	private void showTextPages(int type) {
		this.stateStack.addElement(new Integer(GameCanvas.screenPhase));
		if (type == 5) {
			this.currentPages = helpPages;
		} else {
			this.currentPages = aboutPages;
		}

		this.pageOffset = 0;
		new AnimationThread(this, 4, 5).start();
	}

	/**
	 * Blocks the calling thread for about milliseconds by polling busyWaiting until an operation 8
	 * thread clears it.
	 */
	private void waitBusy(int milliseconds) {
		GameCanvas.busyWaiting = true;
		new AnimationThread(this, 8, milliseconds).start();
		while (GameCanvas.busyWaiting) {
			System.out.print("");
		}

		System.out.println("");
	}


	private void drawHelpScreen(Graphics graphics) {
		if (!this.drawFrameBase(graphics)) {
			return;
		}

		graphics.setColor(0);

		// Draws up to linesPerPage lines from pageOffset on; lines outside the band are skipped
		// while it opens or closes.
		for (int i = 0; i < this.linesPerPage; ++i) {
			if (i >= this.currentPages.length) {
				break;
			}

			int[] line;
			VectorFont font;
			// Lines starting with the highlight marker are drawn bold without the marker
			if ((line = this.currentPages[i + this.pageOffset]) != null && line.length > 0
					&& (line[0] & 0xff) == boldMarkerCode) {
				line = VectorFont.dropFirst(line, 1);
				font = this.highlightFont;
			} else {
				font = this.currentFont;
			}

			int lineY;
			if ((lineY = 192 - helpFieldHeight + linePadding + i * (this.currentFont.lineHeight + lineGap) + 0)
					+ this.currentFont.lineHeight > 192 - this.clipHeightSave + 0
					&& lineY < 192 + this.clipHeightSave + 0) {
				font.drawText(graphics, line, 180 - this.arrowImage.getWidth() / 4, lineY, 17);
			}
		}

		// The bottom-left quarter of arrowImage is drawn at the top when earlier lines exist, and
		// the bottom-right quarter at the bottom when more lines follow.
		if (this.pageOffset > 0) {
			drawClippedImage(graphics, this.arrowImage, 360 - this.arrowImage.getWidth() / 2 - 2,
					192 - helpFieldHeight + 0 + this.arrowShift / 2, this.arrowImage.getWidth() / 2,
					this.arrowImage.getHeight() / 2, 0, this.arrowImage.getHeight() / 2);
		}

		if (this.pageOffset < this.currentPages.length - this.linesPerPage) {
			drawClippedImage(graphics, this.arrowImage, 360 - this.arrowImage.getWidth() / 2 - 2,
					192 + helpFieldHeight + 0 - this.arrowImage.getHeight() / 2 - this.arrowShift / 2,
					this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2,
					this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2);
		}

		this.drawFrameDecor(graphics);
	}

	/**
	 * pageOffset moves one line per key between 0 and the start of the last full page; fire
	 * returns to the saved phase.
	 */
	private void scrollPages(int keyCode) {
		if (switching) {
			return;
		}

		switch (this.getGameAction(keyCode)) {
			case UP:
				if (this.pageOffset > 0) {
					--this.pageOffset;
				}

				this.repaint();
				return;
			case DOWN:
				if (this.pageOffset < this.currentPages.length - this.linesPerPage) {
					++this.pageOffset;
				}

				this.repaint();
				return;
			case FIRE:
				new AnimationThread(this, 4, ((Integer) this.stateStack.pop()).intValue()).start();
				break;
		}

	}

	/**
	 * Shows the first line of the current frame's first answer as a title unless it starts with
	 * the '(-)' marker, with the end text near the bottom; without a title the end text is
	 * centred.
	 */
	private void drawFinishScreen(Graphics graphics) {
		if (!this.drawFrameBase(graphics)) {
			return;
		} else {
			int titleY = 192 - finishFieldHeight + finishMargin + 0;
			int finalTextY;
			if (this.currentFrame != null
					&& this.currentFrame.answers[0][0][0] != this.textLoader.encode("(-)")[0]) {
				this.menuFont.drawText(graphics, this.currentFrame.answers[0][0], 180, titleY, 17);
				finalTextY = 192 + finishFieldHeight - finishMargin + 0;
			} else {
				finalTextY = 192 + this.menuFont.lineHeight / 2 + 0;
			}

			this.menuFont.drawText(graphics, finishTextIds, 180, finalTextY, 33);
			this.drawFrameDecor(graphics);
		}
	}

	/**
	 * Fire ends the game loop, drops the current frame and its image, and opens the main menu from
	 * its first item.
	 */
	private void exitToMenu(int keyCode) {
		if (switching) {
			return;
		}

		switch (this.getGameAction(keyCode)) {
			case FIRE:
				closed = true;
				this.currentFrame = null;
				this.frameImage = null;
				System.gc();
				this.showMainMenu(true);
				break;
		}

	}

	private static void exitApp() {
		Main.currentMidlet.destroyApp(true);
	}

	/**
	 * Pauses only music that is playing, and only once a music choice has been made.
	 */
	public final void hideNotify() {
		if (gameStarted && musicEnabled && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
			this.pauseMusic();
		}

	}

	public final void showNotify() {
		if (gameStarted && musicEnabled && musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
			this.resumeMusic();
		}

	}

	// ============================================================================
	// GAME MECHANICS
	// ============================================================================

	private void resetGame(boolean newGame) {
		// Resets the highlight pulse and arrow shake, clears the continue state and forgets visits
		// to 'V' frames, whose text depends on how often they were seen.
		this.highlightColorStep = colorStep;
		this.highlightColor = colorHigh;
		this.shakeVelocity = shakeStep;
		this.shakeOffset = 0;
		this.shakeVelocity = shakeStep;
		continueAvailable = false;
		lastChoice = -1;
		this.savedFrame = -1;
		this.loadedBackground = -1;

		for (int i = 0; i < this.scenarioFrames.size(); ++i) {
			ScenarioFrame frame;
			if ((frame = (ScenarioFrame) this.scenarioFrames.elementAt(i)).type == 86) {
				this.frameVisits[i] = 0;
			}
		}

		// Switches to the game screen before the first frame is set up; for a new game the visits
		// table is replaced so every frame starts unvisited.
		new AnimationThread(this, 4, 10).start();
		if (newGame) {
			this.currentFrame = null;
			this.choiceMode = -1;
			this.loadedBackground = 0;
			this.frameVisits = null;
			System.gc();
			this.frameVisits = new int[this.scenarioFrames.size()];
		}

		// Then advances once and starts the game animation loop.
		this.showNextFrame();
		new AnimationThread(this, 6).start();
	}

	/**
	 * Makes a frame of type 'I' with id 0, one text and one target, targetFrame, the current
	 * frame, then restarts without a new game so the next advance leaves it towards targetFrame.
	 */
	private void jumpToFrame(int targetFrame) {
		this.currentFrame = new ScenarioFrame(0, 0, 73, 1, 1);
		this.currentFrame.targets[0] = targetFrame;
		this.loadedBackground = -1;
		this.resetGame(false);
	}

	// ============================================================================
	// GAME RENDERING
	// ============================================================================

	private void drawGameScreen(Graphics graphics) {
		// While a step runs the moving drift is copied into the marker for the current axis; once
		// it stops, the last value stays as the result.
		if (this.stepRunning && this.phase == 2) {
			this.arcadeArrowPosA = this.arcadeDrift;
		} else if (this.stepRunning && this.phase == 3) {
			this.arcadeArrowPosB = this.arcadeDrift;
		}

		graphics.drawImage(this.backgroundImage, 0, 0, 20);

		if (this.currentChoices != null) {
			// The text box height follows the lines of the current choice: three 15-pixel lines
			// give 50, so the box starts at y 334.
			this.choiceBlockHeight = this.currentChoices[this.choiceIndex].length * (this.textFont.lineHeight + 0)
					+ 5 + 0;
		} else {
			this.choiceBlockHeight = 0;
		}

		int textBoxY = 384 - this.choiceBlockHeight;
		if (this.choosing && this.pendingDelay < 0) {
			if (this.phase == 2 || this.phase == 3) {
				// Marker A is a vertical bar arcadeArrowPosA cells of arcadeCellSize pixels from
				// the centre column, and in phase 3 marker B is a horizontal bar arcadeArrowPosB
				// cells from the centre row. Zero is handled apart because the sign is found by
				// dividing by the absolute value.
				if (this.arcadeArrowPosA != 0) {
					this.arcadeRectX = 180 - arcadeMargin
							- this.arcadeBaseOffset * (this.arcadeArrowPosA / Math.abs(this.arcadeArrowPosA))
							+ this.arcadeArrowPosA * arcadeCellSize + arcadeArrowOffsetX;
				} else {
					this.arcadeRectX = 180 - arcadeMargin + arcadeArrowOffsetX;
				}

				this.arcadeRectH = this.arcadeArrowLength;
				this.arcadeRectY = 192 - (this.arcadeRectH >> 1) + arcadeArrowOffsetY + 38;
				graphics.setColor(blackColor);
				graphics.fillRect(this.arcadeRectX, this.arcadeRectY, this.arcadeArrowThickness, this.arcadeRectH);
			}

			if (this.phase == 3) {
				if (this.arcadeArrowPosB != 0) {
					this.arcadeRect2Y = 192 - arcadeMargin
							- this.arcadeBaseOffset * (this.arcadeArrowPosB / Math.abs(this.arcadeArrowPosB))
							+ this.arcadeArrowPosB * arcadeCellSize + arcadeArrowOffsetY + 38;
				} else {
					this.arcadeRect2Y = 192 - arcadeMargin + arcadeArrowOffsetY + 38;
				}

				this.arcadeRect2W = this.arcadeArrowLength;
				this.arcadeRect2X = 180 - this.arcadeRect2W / 2 + arcadeArrowOffsetX;
				graphics.setColor(blackColor);
				graphics.fillRect(this.arcadeRect2X, this.arcadeRect2Y, this.arcadeRect2W, this.arcadeArrowThickness);
			}
		}

		// Outside aiming, a text box is drawn whenever choiceMode is not 0; arrows show for 'D'
		// and 'C' frames with more than one text and, while picking, for frames with more than
		// three texts, but never for 'J' or 'V' frames.
		if (this.phase != 2 && this.phase != 3 && this.choiceMode != 0) {
			boolean highlight = false;
			if (this.choiceMode == 1 && (this.currentFrame.type == 68 || this.currentFrame.type == 67
					|| this.currentFrame.type == 74 || this.currentFrame.type == 86) && this.currentFrame.count > 1
					|| this.choiceMode == 1 && this.phase == 1 && this.currentFrame.count > 3) {
				highlight = true;
			}

			if (this.choiceMode == 1 && (this.currentFrame.type == 74 || this.currentFrame.type == 86)) {
				highlight = false;
			}

			// The head of an answer is stored count places after the head of its text.
			int headId;
			if (this.choiceMode == 2) {
				headId = this.currentFrame.heads[this.choiceIndex + this.currentFrame.count];
			} else {
				headId = this.currentFrame.heads[this.choiceIndex];
			}

			int textY = 0;
			// Heads of -1 and above use the bottom text box; a head of -2 draws black text higher
			// up, with the arrows inset 61 pixels from each side.
			if (headId >= -1) {
				this.drawHead(graphics, highlight, textBoxY);
				this.drawTextBox(graphics, highlight, textBoxY);
				this.drawChoiceArrows(graphics, highlight, textBoxY, 0);
				graphics.setColor(textColor);
				// Text is centred between the top of the box and the screen bottom: a box at 334
				// gives (384 + 333) / 2 = 358.
				textY = (384 + textBoxY - 1) / 2;
			} else if (headId == -2) {
				graphics.setColor(blackColor);
				textY = 154;
				this.drawChoiceArrows(graphics, highlight, 77, 61);
			}

			if (this.currentChoices != null) {
				drawTextLines(graphics, this.currentChoices[this.choiceIndex], 180, textY, this.textFont, true, 0);
			}
		}

	}

	/**
	 * headsImage is a strip of square tiles as tall as the image; tile n starts at n times the
	 * height and is drawn above the box at x 5, and negative heads draw no tile.
	 */
	private void drawHead(Graphics graphics, boolean highlight, int y) {
		if (this.choiceMode == 1) {
			if (this.currentFrame.heads[this.choiceIndex] >= 0) {
				drawClippedImage(graphics, this.headsImage, 5, y - 1 - this.headsImage.getHeight(),
						this.headsImage.getHeight(), this.headsImage.getHeight(),
						this.headsImage.getHeight() * this.currentFrame.heads[this.choiceIndex], 0);
			}

			if (highlight) {
				graphics.setColor(this.highlightColor);
			} else if (this.currentFrame.heads[this.choiceIndex] >= 0) {
				graphics.setColor(GameCanvas.colorLow);
			} else {
				graphics.setColor(colorPlain);
			}
		} else if (this.choiceMode == 2 && this.currentFrame.heads[this.choiceIndex + this.currentFrame.count] >= 0) {
			drawClippedImage(graphics, this.headsImage, 5, y - 1 - this.headsImage.getHeight(),
					this.headsImage.getHeight(), this.headsImage.getHeight(),
					this.headsImage.getHeight() * this.currentFrame.heads[this.choiceIndex + this.currentFrame.count],
					0);
		}

	}

	/**
	 * The box is a black rounded rectangle from y - 1 to the screen bottom, with a white outline
	 * one pixel inside it.
	 */
	private void drawTextBox(Graphics graphics, boolean highlight, int y) {
		int headOffset;
		if (this.choiceMode == 2) {
			headOffset = this.currentFrame.count;
		} else {
			headOffset = 0;
		}

		switch (this.currentFrame.heads[this.choiceIndex + headOffset]) {
			case 0:
				if (highlight) {
					graphics.setColor(this.highlightColor);
				} else {
					graphics.setColor(GameCanvas.colorLow);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				graphics.setColor(colorMid);
				break;
			default:
				graphics.setColor(colorPlain);
				break;
		}

		graphics.setColor(blackColor);
		graphics.fillRoundRect(0, y - 1, 359, 384 - y, 12, 12);
		graphics.setColor(textColor);
		graphics.drawRoundRect(1, y, 357, 384 - y - 2, 12, 12);
	}

	/**
	 * Places the arrow pair on the middle of the region from yPos to the screen bottom, inset by
	 * xOffset and moved by shakeOffset / 100 pixels, which is 0 to 5 with the default shake range.
	 */
	private void drawChoiceArrows(Graphics graphics, boolean highlight, int yPos, int xOffset) {
		if (highlight) {
			drawClippedImage(graphics, this.arrowImage, arrowBaseOffset + xOffset + this.shakeOffset / 100 + 1,
					(384 + yPos) / 2 - this.arrowImage.getHeight() / 4 - 1, this.arrowImage.getWidth() / 2,
					this.arrowImage.getHeight() / 2, 0, 0);
			drawClippedImage(graphics, this.arrowImage,
					360 - arrowBaseOffset - xOffset - this.arrowImage.getWidth() / 2 - this.shakeOffset / 100,
					(384 + yPos) / 2 - this.arrowImage.getHeight() / 4 - 1, this.arrowImage.getWidth() / 2,
					this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
		}

	}

	// ============================================================================
	// INTERACTION HANDLERS
	// ============================================================================

	private void handleFrameKey(int keyCode) {
		// Soft key 2, or its negated code, opens the pause menu; fire advances the scenario.
		if (keyCode != GameCanvas.softKey2Code && keyCode != -GameCanvas.softKey2Code) {
			if (this.getGameAction(keyCode) == FIRE) {
				this.showNextFrame();
				return;
			}

			// Only 'D' and 'C' frames showing texts, and 'A' frames while picking, let LEFT and
			// RIGHT cycle the choices; 'A' frames leave out their last two texts, which belong to
			// the later steps.
			int selectableCount = -1;
			if ((this.currentFrame.type == 68 || this.currentFrame.type == 67) && this.choiceMode == 1) {
				selectableCount = this.currentFrame.count;
			}

			if (this.currentFrame.type == 65 && this.phase == 1 && this.choiceMode == 1) {
				selectableCount = this.currentFrame.count - 2;
			}

			if (selectableCount > 0) {
				switch (this.getGameAction(keyCode)) {
					case LEFT:
						this.choiceIndex = wrapIndex(--this.choiceIndex, selectableCount);
						this.skipDisabledChoice();
						this.repaint();
						return;
					case RIGHT:
						this.choiceIndex = wrapIndex(++this.choiceIndex, selectableCount);
						this.skipDisabledChoice();
						this.repaint();
						return;
				}
			}

			if (this.currentFrame.type == 65) {
				return;
			}

			if (keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5) {
				return;
			}

			return;
		}

		this.showPauseMenu(true);
	}

	// ============================================================================
	// SCENARIO MANAGEMENT
	// ============================================================================

	private void showNextFrame() {
		// 'E' frames showing their answers are not checked for disabled choices.
		this.advanceScenario();
		if (this.currentFrame.type != 69 || this.choiceMode == 1) {
			this.skipDisabledChoice();
		}
	}

	/**
	 * Compares the first packed value of the current choice's first line with that of the encoded
	 * '(-)' marker and advances again on a match, which can repeat through several marked frames.
	 */
	private void skipDisabledChoice() {
		// Choices marked "(-)" are skipped
		if (this.currentChoices != null && this.phase != 2 && this.phase != 3
				&& this.currentChoices[this.choiceIndex][0][0] == this.textLoader.encode("(-)")[0]) {
			this.showNextFrame();
			return;
		}
	}

	private void advanceScenario() {
		// Advances one step per fire key. While aiming it acts only when a step is running, so
		// fire stops the moving marker, and between steps it is ignored.
		if ((this.phase != 2 && this.phase != 3) || this.stepRunning) {
			// A frame showing its texts turns to its answers first; 'E' frames skip this, and so
			// does the step right after a pick.
			if (this.choiceMode == 1 && this.phase != 5 && this.currentFrame.type != 69) {
				this.choiceMode = 2;
				this.currentChoices = this.currentFrame.answers;
				this.repaint();
				return;
			}

			if (this.choosing) {
				// Pick i takes clothesId from targets[2i + 1] and keeps index 2i + 2 as the next
				// target. With n = 3 and pick 1 that is targets[3] and targets[4], and the text
				// shown becomes the second to last.
				if (this.phase == 1) {
					this.phase = 5;
					this.choiceMode = 1;
					this.currentChoices = this.currentFrame.texts;
					this.clothesId = this.currentFrame.targets[2 * this.choiceIndex + 1];
					this.frameVisits[this.currentFrame.id] = this.choiceIndex + 1;
					this.nextFrameIndex = 2 * this.choiceIndex + 2;
					this.choiceIndex = this.currentChoices.length - 2;
					this.showBackground(this.currentFrame.background, true);
					this.repaint();
					return;
				}

				// Phase 5 starts aiming along x; stepRunning lets the game loop move the marker,
				// and the viewfinder is drawn.
				if (this.phase == 5) {
					this.phase = 2;
					this.stepRunning = true;
					this.choiceMode = 2;
					this.currentChoices = this.currentFrame.answers;
					this.showBackground(this.currentFrame.background, true);
					this.repaint();
					return;
				}

				// Stops the x marker, paints it at once, waits 700 ms, then starts aiming along y
				// from the same drift value.
				if (this.phase == 2) {
					this.stepRunning = false;
					this.repaint();
					this.serviceRepaints();
					this.choiceMode = 2;
					this.waitBusy(700);
					this.phase = 3;
					this.arcadeArrowPosB = this.arcadeDrift;
					this.showBackground(this.currentFrame.background, false);
					this.stepRunning = true;
					return;
				}

				// Stops the y marker and, with music on, pauses the music to play the shutter
				// sound through before starting it again. Both markers within winningAreaRadius
				// cells of the centre make a hit: for radius 2, posA -2 with posB 1 hits, and posA
				// 3 misses.
				if (this.phase == 3) {
					this.stepRunning = false;
					this.repaint();
					this.serviceRepaints();
					this.waitBusy(350);
					if (musicEnabled) {
						try {
							musicPlayer.stop();
							this.waitBusy(100);
							soundPlayer.start();

							// Waits, spinning, until the shutter sound has stopped.
							while (soundPlayer.getState() == Player.STARTED) {
							}

							this.waitBusy(50);
						} catch (MediaException e) {
							e.printStackTrace();
						}

						try {
							musicPlayer.start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					}

					this.waitBusy(150);
					if (Math.abs(this.arcadeArrowPosA) <= winningAreaRadius
							&& Math.abs(this.arcadeArrowPosB) <= winningAreaRadius) {
						this.arcadeSuccess = true;
					} else {
						this.arcadeSuccess = false;
					}

					this.phase = 4;
					this.choiceMode = 2;
					// The result shows the answer to the second to last text.
					this.choiceIndex = this.currentFrame.count - 2;
					this.currentChoices = this.currentFrame.answers;
					this.showBackground(this.currentFrame.background, true);
					this.repaint();
					return;
				}

				// A hit shows the last text and ends choosing, so the next advances show its
				// answer and then enter the picked target through nextFrameIndex. A miss clears
				// nextFrameIndex and choiceIndex, so the code below enters targets[0] on the same
				// key.
				if (this.phase == 4) {
					if (this.arcadeSuccess) {
						this.choiceIndex = this.currentFrame.count - 1;
						this.choiceMode = 1;
						this.currentChoices = this.currentFrame.texts;
						this.choosing = false;
						continueAvailable = false;
						this.repaint();
						return;
					}

					this.choosing = false;
					if (this.arcadeSuccess) {
						this.phase = -1;
					}

					this.nextFrameIndex = -1;
					this.choiceIndex = 0;
					this.choiceMode = 1;
				}
			}

			// The first frame in the vector starts the scenario.
			if (this.currentFrame == null) {
				this.currentFrame = (ScenarioFrame) this.scenarioFrames.firstElement();
				this.choiceMode = 1;
			} else if (!this.choosing) {
				// 'E' frames end the story by showing their answers on the finish screen.
				if (this.currentFrame.type == 69) {
					this.currentChoices = this.currentFrame.answers;
					this.choiceMode = 2;
					new AnimationThread(this, 4, 89).start();
					return;
				}

				// 'J' frames choose their target from the value stored for the frame named in
				// targets[0]: a stored 2 leads to targets[3].
				if (this.currentFrame.type == 74) {
					this.nextFrameIndex = this.frameVisits[this.currentFrame.targets[0]] + 1;
				}

				// A target kept from an 'A' pick wins over the current choice index.
				if (this.nextFrameIndex > 0) {
					this.enterFrame(this.currentFrame.targets[this.nextFrameIndex]);
					this.nextFrameIndex = -1;
					if (this.currentFrame.type != 65 && this.phase == 4) {
						this.phase = -1;
					}
				} else {
					if (!this.choosing && this.currentFrame.type != 65 && this.phase == 4) {
						this.phase = -1;
					}

					this.enterFrame(this.currentFrame.targets[this.choiceIndex]);
				}

				// After a return through 999 to an 'A' frame, the stored pick, if any, is restored
				// and applied again by the nested showNextFrame. For any other frame, its target
				// at the current choiceIndex is entered at once.
				if (this.jumpPending) {
					this.jumpPending = false;
					if (this.currentFrame.type == 65) {
						this.choosing = true;
						this.choiceMode = 2;
						this.phase = 1;
						if (this.frameVisits[this.currentFrame.id] > 0) {
							this.choiceIndex = this.frameVisits[this.currentFrame.id] - 1;
						}

						this.showNextFrame();
						return;
					}

					this.currentFrame = (ScenarioFrame) this.scenarioFrames
							.elementAt(this.currentFrame.targets[this.choiceIndex]);
				}
			}

			if (!this.choosing) {
				this.choiceMode = 1;
				if (this.currentFrame.type == 65) {
					this.choosing = true;
					this.phase = 1;
					this.choiceMode = 1;
				}

				// 'J' frames show the text at the value stored for the frame in targets[0]. 'V'
				// frames show one text per earlier visit with the last one repeating: text 0 on
				// the first visit, then 1, and so on up to count - 1.
				if (this.currentFrame.type == 74) {
					this.choiceIndex = this.frameVisits[this.currentFrame.targets[0]];
				} else if (this.currentFrame.type == 86) {
					this.choiceIndex = this.frameVisits[this.currentFrame.id];
					if (this.choiceIndex >= this.currentFrame.count) {
						this.choiceIndex = this.currentFrame.count - 1;
					}
				} else {
					this.choiceIndex = 0;
				}

				// 'C' frames keep their extra last target as clothesId.
				if (this.currentFrame.type == 67) {
					this.clothesId = this.currentFrame.targets[this.currentFrame.count];
					System.out.println("#1. Clothes: " + this.clothesId);
					this.showBackground(this.currentFrame.background, true);
				}
			}

			this.currentChoices = this.currentFrame.texts;
			this.showBackground(this.currentFrame.background, false);
			this.repaint();
		}
	}

	/**
	 * Records the choice made in the frame being left, except in 'A' frames, which record their
	 * pick in advanceScenario.
	 */
	private void enterFrame(int frameId) {
		if (this.currentFrame.type != 65) {
			this.frameVisits[this.currentFrame.id] = this.choiceIndex + 1;
		}

		// 999 returns to the previously visited frame
		if (frameId == 999) {
			frameId = this.previousFrameId;
			this.jumpPending = true;
		}

		this.previousFrameId = this.currentFrame.id;
		this.currentFrame = (ScenarioFrame) this.scenarioFrames.elementAt(frameId);
	}

	// ============================================================================
	// IMAGE AND TEXT HELPERS
	// ============================================================================

	private void showBackground(int background, boolean forceRedraw) {
		// Game backgrounds are drawn into a mutable 360 by 384 image, which replaces the immutable
		// title image on first use.
		if (this.backgroundImage == null || !this.backgroundImage.isMutable()) {
			this.backgroundImage = Image.createImage(360, 384);
		}

		// A background code of 64, '@', keeps the background already loaded.
		if (background == 64) {
			background = this.loadedBackground;
		}

		// A new code drops the old image first and forces a full redraw.
		if (this.loadedBackground != background) {
			this.frameImage = null;
			forceRedraw = true;
			System.gc();

			try {
				int frameImageCode;
				// Codes 80 to 86 load the picture of another code and blur it; any other code
				// loads the file named by its character, so 65 loads /A.png.
				switch (background) {
					case 80:
						frameImageCode = 66;
						break;
					case 81:
						frameImageCode = 67;
						break;
					case 82:
						frameImageCode = 68;
						break;
					case 83:
						frameImageCode = 70;
						break;
					case 84:
						frameImageCode = 71;
						break;
					case 85:
						frameImageCode = 72;
						break;
					case 86:
						frameImageCode = 74;
						break;
					default:
						frameImageCode = background;
						break;
				}

				this.frameImage = Image.createImage("/" + (char) frameImageCode + ".png");
				if (background >= 80 && background <= 86) {
					System.out.println("Preparing blured image");
					Image copy = Image.createImage(this.frameImage.getWidth(), this.frameImage.getHeight());
					copy.getGraphics().drawImage(this.frameImage, 0, 0, 0);
					this.frameImage = copy;
					int[] pixels = new int[this.frameImage.getWidth() * this.frameImage.getHeight()];
					this.frameImage.getRGB(pixels, 0, this.frameImage.getWidth(), 0, 0,
							this.frameImage.getWidth(), this.frameImage.getHeight());

					// Make the pixels translucent and overlay shifted copies to blur the image
					for (int i = 0; i < pixels.length; ++i) {
						// Keeps the colour and sets the alpha to 0x2f: 0xff123456 becomes
						// 0x2f123456.
						pixels[i] &= 0x2fffffff;
					}

					Image translucent = Image.createRGBImage(pixels, this.frameImage.getWidth(),
							this.frameImage.getHeight(), true);
					Graphics blurGraphics = this.frameImage.getGraphics();
					// Twelve faint copies, shifted by 2 to 4 pixels, are drawn over the opaque
					// copy.
					blurGraphics.drawImage(translucent, -4, 0, 0);
					blurGraphics.drawImage(translucent, 4, 0, 0);
					blurGraphics.drawImage(translucent, 0, -4, 0);
					blurGraphics.drawImage(translucent, 0, 4, 0);
					blurGraphics.drawImage(translucent, -3, -3, 0);
					blurGraphics.drawImage(translucent, 3, -3, 0);
					blurGraphics.drawImage(translucent, -3, 3, 0);
					blurGraphics.drawImage(translucent, 3, 3, 0);
					blurGraphics.drawImage(translucent, -2, 0, 0);
					blurGraphics.drawImage(translucent, 2, 0, 0);
					blurGraphics.drawImage(translucent, 0, -2, 0);
					blurGraphics.drawImage(translucent, 0, 2, 0);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.showError("Cant load /" + (char) background + ".png");
				return;
			}

			// Stores the current frame's background, not the one asked for. Calls for any other
			// background reload every time.
			this.loadedBackground = this.currentFrame.background;
		}

		Graphics graphics = this.backgroundImage.getGraphics();
		if (forceRedraw) {
			// Codes from 'A' to 'Y' are framed on letterBackground with the picture at (49, 38);
			// other codes fill the screen.
			if ((char) this.loadedBackground >= 'A' && (char) this.loadedBackground <= 'Y') {
				graphics.drawImage(this.letterBackground, 0, 0, 20);
				graphics.drawImage(this.frameImage, 49, 38, 0);
			} else {
				graphics.drawImage(this.frameImage, 0, 0, 0);
			}

			if (this.choosing && (this.phase == 2 || this.phase == 3) && this.viewfinderImage != null
					&& this.pendingDelay < 0) {
				graphics.drawImage(this.viewfinderImage, 49, 38, 20);
			}
		}

		// The menu icon is drawn at the top right on every call, even without a redraw.
		graphics.drawImage(this.menuIcon, 360, 0, 24);
		System.out.println("Drawing menu icon");
	}

	void showError(String message) {
		// On the error screen any key exits the application. A backslash in the message is the
		// character whose glyph code the constructor stores as newlineCode.
		screenPhase = 99;
		this.errorMessage = message;
		this.repaint();
	}

	private void drawErrorScreen(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 360, 384);
		graphics.setColor(0);
		// Without the vector fonts, which failed to load, the message is drawn in the system font
		// from the top left, as the canvas is then not in full-screen mode.
		if (this.textFont == null || this.textLoader == null) {
			graphics.drawString(this.errorMessage, 0, 0, 20);
			return;
		}

		drawTextLines(graphics, this.textFont.wrapText(this.textLoader.encode(this.errorMessage), 324,
				spaceCode, newlineCode), 180, 192, this.textFont, true, 0);
	}

	/**
	 * Wraps any index into 0 to size - 1 without a negative remainder: wrapIndex(7, 5) is 2,
	 * wrapIndex(-1, 5) is (-1 + 5) % 5 = 4, and wrapIndex(-5, 5) is (-5 + 10) % 5 = 0. size must
	 * not be 0.
	 */
	public static int wrapIndex(int index, int size) {
		return index >= 0 ? index % size : (index + (-index / size + 1) * size) % size;
	}

	/**
	 * Draws the text in outlineColor at one-pixel offsets around (x, y), then in the caller's
	 * colour on top, which gives a one-pixel outline; the caller's colour is restored.
	 */
	private static void drawOutlinedText(Graphics graphics, int[] text, int x, int y, int anchor, int outlineColor,
			VectorFont font) {
		int color = graphics.getColor();
		graphics.setColor(outlineColor);
		font.drawText(graphics, text, x + 1, y + 1, anchor);
		font.drawText(graphics, text, x - 1, y, anchor);
		font.drawText(graphics, text, x + 1, y, anchor);
		font.drawText(graphics, text, x, y - 1, anchor);
		font.drawText(graphics, text, x, y + 1, anchor);
		font.drawText(graphics, text, x - 1, y - 1, anchor);
		font.drawText(graphics, text, x - 1, y + 1, anchor);
		font.drawText(graphics, text, x + 1, y - 1, anchor);
		font.drawText(graphics, text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		font.drawText(graphics, text, x, y, anchor);
	}

}
