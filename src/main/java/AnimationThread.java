/*
 * Runs the canvas's timed and background work, one operation per thread chosen by active: resource
 * loading, the band that closes and opens around framed screens, screen switches, the looping menu
 * and game animations, the blinking loading prompt, timed waits, and starting and stopping music.
 * Every operation reads and writes fields of the owning GameCanvas, most of them static, and then
 * calls repaint so that the canvas draws the new state. A screen switch tests and sets
 * GameCanvas.switching under the class lock, so a second switch started while one is running
 * returns at once. The two looping operations run until the canvas sets GameCanvas.exiting or
 * GameCanvas.closed. Loading starts the thread that later sets loadingDone and, when it finishes,
 * the blink thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class AnimationThread extends Thread {
	/**
	 * Operation code read by run: 0 delayed loadingDone, 1 loading, 2 fadeIn, 3 fadeOut, 4 screen
	 * switch, 5 menu animation, 6 game animation, 7 blink, 8 timed wait, 10 and 11 music start and
	 * stop, 99 exit. Any other code does nothing.
	 */
	public int active;
	/**
	 * Target screen phase for a switch, milliseconds for a timed wait, and -1 for the other
	 * operations.
	 */
	public int value;
	private final GameCanvas owner;

	public AnimationThread(GameCanvas canvas, int active) {
		this.owner = canvas;
		this.active = active;
		this.value = -1;
	}

	/**
	 * For a screen switch, value is the target screen.
	 */
	public AnimationThread(GameCanvas canvas, int active, int value) {
		this.owner = canvas;
		this.active = active;
		this.value = value;
	}

	/**
	 * Every Throwable, including an InterruptedException from sleep, ends the thread once its
	 * stack trace is printed.
	 */
	public final synchronized void run() {
		try {
			switch (this.active) {
				case 0:
					// loadingDone is set only after frameDelay, so the splash stays up at least
					// that long before drawLoadingScreen moves on to the title.
					sleep(GameCanvas.frameDelay);
					this.owner.loadingDone = true;
					this.owner.repaint();
					break;
				case 1:
					// loadMusic reports its own failure but loading goes on; a failure with the
					// shutter sound shows the error screen and ends loading.
					owner.loadMusic();
					try {
						GameCanvas.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/shutter.wav"),
								"audio/x-wav");

						if (GameCanvas.soundPlayer != null) {
							GameCanvas.soundPlayer.realize();
						}

						GameCanvas.soundPlayer.prefetch();
					} catch (Exception e) {
						e.printStackTrace();
						owner.showError("Can't load sound file!\\" + e.getMessage());
						return;
					}

					VolumeControl control;
					if ((control = (VolumeControl) GameCanvas.soundPlayer.getControl("VolumeControl")) != null) {
						// Volume runs from 0 to maxVolume and is scaled by ten onto the 0 to 100
						// range of VolumeControl, so the default volume of 5 gives level 50.
						control.setLevel(GameCanvas.volume * 10);
					}

					try {
						// The splash logo is loaded and painted before the other resources, so it
						// is on screen while they load.
						owner.splashImage = Image.createImage("/brand_logo.png");
					} catch (IOException e) {
						e.printStackTrace();
						owner.showError("Can't load brand logo.");
						return;
					}

					owner.repaint();

					try {
						// Unlike the other images, a failure here does not stop loading.
						owner.arrowImage = Image.createImage("/arrows.png");
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The strings must be in place before initMenus, which reads every layout
					// value and menu text from this table and also needs arrowImage.
					owner.strings = owner.loadStrings();
					owner.initMenus();
					// Starts the frameDelay countdown that sets loadingDone.
					new AnimationThread(owner, 0).start();

					try {
						owner.titleImage = Image.createImage("/title.png");
					} catch (IOException e) {
						e.printStackTrace();
						owner.showError("Can't load game logo.");
						return;
					}

					owner.repaint();

					try {
						// Progress values are fixed checkpoints that drawLoadingScreen turns into
						// the bar width; the error message quotes the last one reached.
						owner.loadingProgress = 10;
						owner.repaint();
						owner.loadScenario();
						// frameVisits has one slot per frame id, so it can only be sized once the
						// scenario has been parsed.
						owner.frameVisits = new int[owner.scenarioFrames.size()];
						owner.loadingProgress = 35;
						owner.repaint();
						sleep(1000L);
						owner.menuIcon = Image.createImage("/menu.png");
						owner.loadingProgress = 38;
						owner.repaint();
						owner.headsImage = Image.createImage("/heads.png");
						owner.loadingProgress = 40;
						owner.repaint();
						owner.letterBackground = Image.createImage("/bg.png");
						owner.loadingProgress = 44;
						owner.repaint();
						owner.menuItemImage = Image.createImage("/icons_main.png");
						owner.loadingProgress = 47;
						owner.repaint();
						owner.smallMenuImage = Image.createImage("/icons_main_small.png");
						owner.loadingProgress = 50;
						owner.repaint();
						owner.overlayImage = Image.createImage("/transparent.png");
						owner.loadingProgress = 55;
						owner.repaint();
						if (Main.numAlphaLevels() > 2) {
							owner.viewfinderImage = Image.createImage("/huda.png");
						} else {
							owner.viewfinderImage = Image.createImage("/hudb.png");
						}

						owner.loadingProgress = 70;
						owner.repaint();
						sleep(500L);
						owner.loadingProgress = 99;
						owner.repaint();
					} catch (IOException e) {
						e.printStackTrace();
						owner.showError("error loading resources at " + owner.loadingProgress + ".#" + e.getMessage());
						return;
					}

					// Progress 100 together with loadingDone lets onLoadComplete accept a key, and
					// the blink thread started here flashes the prompt until then.
					owner.loadingProgress = 100;
					new AnimationThread(owner, 7).start();
					owner.repaint();
					break;
				case 2:
					this.fadeIn();
					break;
				case 3:
					this.fadeOut();
					break;
				case 4:
					// Test and set happen under one lock, so a second switch started in the
					// meantime returns without touching the screen.
					synchronized (AnimationThread.class) {
						if (GameCanvas.switching) {
							return;
						}

						GameCanvas.switching = true;
					}

					// Records the current frame height to close from and the height for the
					// target screen to open to.
					this.owner.closingHeight = this.owner.clipHalfHeight;
					// Phases not listed keep the openingHeight left by the previous switch.
					switch (this.value) {
						case 3:
							this.owner.openingHeight = GameCanvas.menuFieldHeight;
							break;
						case 4:
							this.owner.openingHeight = GameCanvas.helpFieldHeight;
							break;
						case 5:
							this.owner.openingHeight = GameCanvas.helpFieldHeight;
							break;
						case 6:
							this.owner.openingHeight = GameCanvas.optionsHalfHeight;
							break;
						case 89:
							this.owner.openingHeight = GameCanvas.finishFieldHeight;
					}

					// Only the framed screens close with the band animation before the phase
					// changes; loading, game and error screens switch at once.
					if (GameCanvas.screenPhase == 3 || GameCanvas.screenPhase == 4 || GameCanvas.screenPhase == 5
							|| GameCanvas.screenPhase == 6 || GameCanvas.screenPhase == 89) {
						this.fadeOut();
					}

					GameCanvas.screenPhase = this.value;
					this.owner.repaint();
					// A pending startIndex puts both the selection and the slide target on that
					// item, so the new menu opens without sliding.
					if (this.owner.startIndex >= 0) {
						this.owner.menuSelected = this.owner.menuTarget = this.owner.startIndex;
						this.owner.startIndex = -1;
					}

					// Each item is wrapped to the width between the two arrows and kept to at most
					// two lines; any further lines are dropped. For example, with
					// menuArrowMovementSize 10, arrowMargin 3 and a 40-pixel arrow image, the
					// width is 360 - 20 - 6 - 40 - 4 = 290.
					this.owner.choiceLines = new int[this.owner.currentMenuItems.length][];
					this.owner.choiceSubLines = new int[this.owner.currentMenuItems.length][];

					for (int i = 0; i < this.owner.currentMenuItems.length; ++i) {
						int[][] lines;
						if ((lines = this.owner.menuFont.wrapText(this.owner.currentMenuItems[i],
								360 - GameCanvas.menuArrowMovementSize * 2 - GameCanvas.arrowMargin * 2
										- this.owner.arrowImage.getWidth() - 4,
								this.owner.spaceCode, this.owner.newlineCode)).length == 1) {
							this.owner.choiceLines[i] = lines[0];
							this.owner.choiceSubLines[i] = null;
						} else {
							this.owner.choiceLines[i] = lines[0];
							this.owner.choiceSubLines[i] = lines[1];
						}
					}

					// Wrapped lines, item texts, icon indices and layout are published together,
					// so drawMenuScreen and handleMenuKey work on the same menu.
					this.owner.choiceItems = this.owner.currentMenuItems;
					this.owner.choiceImageIds = this.owner.currentMenuIndices;
					this.owner.menuLayout = this.owner.menuType;
					// screenPhase already equals value here, so the band opens again for the same
					// framed screens that were closed above.
					if (this.value == 3 || GameCanvas.screenPhase == 4 || GameCanvas.screenPhase == 5
							|| GameCanvas.screenPhase == 6 || GameCanvas.screenPhase == 89) {
						this.fadeIn();
					}

					// Menus, text pages and options need the arrow and slide loop; it is started
					// only if it is not already running.
					if ((this.value == 3 || this.value == 5 || this.value == 6) && !GameCanvas.scrolling) {
						new AnimationThread(this.owner, 5).start();
					}

					GameCanvas.switching = false;
					break;
				case 5:
					// At most one menu loop runs; a second start finds scrolling set and ends.
					if (GameCanvas.scrolling) {
						break;
					}

					GameCanvas.scrolling = true;

					this.owner.arrowStep = GameCanvas.arrowMovementStep;
					this.owner.arrowShift = 0;
					GameCanvas.exiting = false;

					// The loop keeps running across screen changes until exiting is set, as the
					// exit menu item does.
					while (!GameCanvas.exiting) {
						// Slide the menu icons towards the target item
						if (GameCanvas.screenPhase == 3 && (this.owner.menuTarget != this.owner.menuSelected
								|| this.owner.scrollOffset != 0)) {
							int direction = 1;
							if (this.owner.menuTarget != this.owner.menuSelected) {
								direction = (this.owner.menuTarget - this.owner.menuSelected)
										/ Math.abs(this.owner.menuTarget - this.owner.menuSelected);
							} else if (this.owner.scrollOffset != 0) {
								direction = -this.owner.scrollOffset / Math.abs(this.owner.scrollOffset);
							}

							// Each step covers a menuSlideDivisor share of the distance still to
							// go, but at least menuSpacing pixels. With 60-pixel icons and
							// itemSpacing 12 the pitch is 72; moving one item right steps by 72 /
							// 6 = 12, then 60 / 6 = 10, then 8, shrinking down to the minimum of
							// 4.
							int step = direction * Math.max(
									Math.abs(((this.owner.menuTarget - this.owner.menuSelected)
											* (GameCanvas.menuIconWidth + this.owner.itemSpacing)
											- this.owner.scrollOffset) / GameCanvas.menuSlideDivisor),
									GameCanvas.menuSpacing);
							this.owner.scrollOffset += step;
							// Once the offset covers a whole pitch it becomes a change of
							// menuSelected, and only the remainder stays in scrollOffset, so the
							// offset stays below one pitch.
							if (Math.abs(this.owner.scrollOffset) >= Math
									.abs(GameCanvas.menuIconWidth + this.owner.itemSpacing)) {
								this.owner.menuSelected += this.owner.scrollOffset
										/ (GameCanvas.menuIconWidth + this.owner.itemSpacing);
								this.owner.scrollOffset -= this.owner.scrollOffset
										/ (GameCanvas.menuIconWidth + this.owner.itemSpacing)
										* (GameCanvas.menuIconWidth + this.owner.itemSpacing);
								// On arrival the index is wrapped into range, since LEFT and RIGHT
								// may have pushed menuTarget below zero or past the item count.
								if (this.owner.menuSelected == this.owner.menuTarget) {
									this.owner.menuSelected = GameCanvas.wrapIndex(this.owner.menuSelected,
											this.owner.choiceLines.length);
									this.owner.menuTarget = this.owner.menuSelected;
									this.owner.scrollOffset = 0;
								}
							} else if (this.owner.menuSelected == this.owner.menuTarget
									&& this.owner.scrollOffset * direction > 0) {
								this.owner.scrollOffset = 0;
							}
						}

						// arrowShift bounces between 0 and menuArrowMovementSize, and the options
						// frame colour reverses its step at the same moments.
						this.owner.arrowShift += this.owner.arrowStep;
						this.owner.currentFrameColor += this.owner.currentFrameColorStep;
						if (this.owner.arrowShift <= 0 || this.owner.arrowShift >= GameCanvas.menuArrowMovementSize) {
							this.owner.arrowStep = -this.owner.arrowStep;
							this.owner.currentFrameColorStep = -this.owner.currentFrameColorStep;
						}

						this.owner.repaint();
						sleep(GameCanvas.menuAnimationBaseInterval);
					}

					// Both flags are cleared so that a later start can run the loop again.
					GameCanvas.scrolling = false;
					GameCanvas.exiting = false;
					return;
				case 6:
					System.out.println("OP_GAME started");
					GameCanvas.closed = false;

					// Runs until showPauseMenu, exitToMenu or the go-to-main menu item sets
					// closed. Outside the two aiming phases it pulses the choice highlight; in
					// them it moves the aiming marker.
					while (!GameCanvas.closed) {
						if (this.owner.phase != 2 && this.owner.phase != 3) {
							this.pulseChoiceHighlight();
							continue;
						}

						this.oscillateArrow();
					}

					GameCanvas.closed = false;
					System.out.println("    OP_GAME stopped");
					return;
				case 7:
					GameCanvas.blinkVisible = true;

					// Toggles blinkVisible every blinkInterval until onLoadComplete sets
					// stopBlink, which is then cleared for any later blink.
					while (!GameCanvas.stopBlink) {
						GameCanvas.blinkVisible = !GameCanvas.blinkVisible;
						sleep(GameCanvas.blinkInterval);
						this.owner.repaint();
					}

					GameCanvas.stopBlink = false;
					return;
				case 8:
					// waitBusy polls busyWaiting and returns once this sleep of value milliseconds
					// is over.
					GameCanvas.busyWaiting = true;
					sleep(this.value);
					GameCanvas.busyWaiting = false;
					break;
				case 10:
					// Volume is applied after a successful start, and a failure to set it is
					// ignored. If the start itself fails, one new player is loaded and tried; a
					// second failure is ignored.
					try {
						GameCanvas.musicPlayer.start();

						try {
							VolumeControl musicControl;
							if ((musicControl = (VolumeControl) GameCanvas.musicPlayer
									.getControl("VolumeControl")) != null) {
								musicControl.setLevel(GameCanvas.volume * 10);
							}
						} catch (Exception e) {
						}
					} catch (Exception e) {
						// The player could not be started, so it is recreated
						GameCanvas.musicPlayer.close();
						System.gc();
						owner.loadMusic();

						try {
							GameCanvas.musicPlayer.start();
							VolumeControl musicControl;
							if ((musicControl = (VolumeControl) GameCanvas.musicPlayer
									.getControl("VolumeControl")) != null) {
								musicControl.setLevel(GameCanvas.volume * 10);
							}
						} catch (MediaException me) {
						}
					}
					break;
				case 11:
					try {
						GameCanvas.musicPlayer.stop();
					} catch (Exception e) {
					}
					break;
				case 99:
					// Closes the band, pauses briefly and sets screenPhase to -1, so paint draws
					// nothing, before the MIDlet is destroyed.
					this.fadeOut();
					sleep(200L);
					GameCanvas.screenPhase = -1;
					Main.currentMidlet.destroyApp(false);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}

	}

	/**
	 * Grows the frame up to openingHeight in steps of at least the minimum speed, clamped at the
	 * end.
	 */
	private void fadeIn() throws InterruptedException {
		// For example, openingHeight 100 with opening speed 8 and minimum 5 grows by max(12, 5) =
		// 12: 12, 24, and so on to 96, then 108 is clamped to 100 and the loop ends.
		while (this.owner.clipHalfHeight < this.owner.openingHeight) {
			int step = Math.max(this.owner.openingHeight / GameCanvas.menuAnimationOpeningSpeed,
					GameCanvas.menuAnimationOpeningMinSpeed);
			this.owner.clipHalfHeight += step;
			this.owner.clipHalfHeight = Math.min(this.owner.clipHalfHeight, this.owner.openingHeight);
			this.owner.repaint();
			sleep(GameCanvas.menuAnimationBaseInterval);
		}

	}

	private void fadeOut() throws InterruptedException {
		// With no opening height recorded, the current height is kept as the height to open to
		// again. A closingHeight of 100 with closing speed 10 then closes in ten steps of 10.
		if (this.owner.openingHeight < 0) {
			this.owner.openingHeight = this.owner.clipHalfHeight;
		}

		while (this.owner.clipHalfHeight > 0) {
			// Shrinks in equal steps of closingHeight / closing speed, and by at least 1 when
			// closingHeight is smaller than the speed.
			this.owner.clipHalfHeight -= Math.max(this.owner.closingHeight / GameCanvas.menuAnimationClosingSpeed, 1);
			this.owner.clipHalfHeight = Math.max(this.owner.clipHalfHeight, 0);
			this.owner.repaint();
			sleep(GameCanvas.menuAnimationBaseInterval);
		}

	}

	/**
	 * Only choice mode 1 moves the highlight. The colour adds highlightColorStep to the packed RGB
	 * int and reverses at colorLow and colorHigh; shakeOffset bounces between 0 and shakeRange,
	 * which drawChoiceArrows divides by 100 into a pixel offset of 0 to 5 with the default range.
	 */
	private void pulseChoiceHighlight() throws InterruptedException {
		if (this.owner.choiceMode == 1) {
			// Pulse the highlight color and the arrow offset back and forth
			this.owner.highlightColor += this.owner.highlightColorStep;
			if (this.owner.highlightColor <= GameCanvas.colorLow) {
				this.owner.highlightColor = GameCanvas.colorLow;
				this.owner.highlightColorStep = -this.owner.highlightColorStep;
			}

			if (this.owner.highlightColor >= GameCanvas.colorHigh) {
				this.owner.highlightColor = GameCanvas.colorHigh;
				this.owner.highlightColorStep = -this.owner.highlightColorStep;
			}

			this.owner.shakeOffset += this.owner.shakeVelocity;
			if (this.owner.shakeOffset < 0) {
				this.owner.shakeOffset = 0;
				this.owner.shakeVelocity = -this.owner.shakeVelocity;
			}

			if (this.owner.shakeOffset > GameCanvas.shakeRange) {
				this.owner.shakeOffset = GameCanvas.shakeRange;
				this.owner.shakeVelocity = -this.owner.shakeVelocity;
			}

			this.owner.repaint();
		} else {
			if (this.owner.phase == 2) {
				return;
			}

			if (this.owner.phase == 3) {
				return;
			}
		}

		// Every call that gets here sleeps, so the game loop does not spin while nothing changes.
		sleep(GameCanvas.menuAnimationBaseInterval);
	}

	/**
	 * The drift is recomputed from the clock, so it depends only on time and not on how often the
	 * loop runs. With size 10 and step 1000, a clock remainder of 0 gives position 0 and drift
	 * -10, 250 gives 10 and drift 0, 500 gives 20 and drift 10, and 750 gives 30, mirrored to 10,
	 * and drift 0.
	 */
	private void oscillateArrow() throws InterruptedException {
		// Triangle wave over time in the range -size..size
		int position;
		if ((position = (int) (System.currentTimeMillis() % GameCanvas.arcadeArrowMovementStep
				* (GameCanvas.arcadeArrowMovementSize << 1 << 1) / GameCanvas.arcadeArrowMovementStep))
				> GameCanvas.arcadeArrowMovementSize << 1) {
			position = (GameCanvas.arcadeArrowMovementSize << 1 << 1) - position;
		}

		this.owner.arcadeDrift = position - GameCanvas.arcadeArrowMovementSize;
		this.owner.repaint();
		// Yields instead of sleeping, so while aiming the marker is repainted as often as the
		// scheduler allows.
		yield();
	}
}
