/*
 * Runs a background thread loop that updates sound, advances the resource load or the running
 * game, dispatches the last key and then repaints at once, pacing each pass to at least 80 ms. The
 * int state drives both halves: drawState paints the splash, the unnamed state 100, the intro, the
 * loading screen, the main list, the battle prompt and the running game, while handleKeys moves
 * between these states on key input. Key input reaches the loop through the static lastKey and
 * repaintNeeded fields, which keyPressed sets and keyReleased or the handlers clear. The stage
 * object is created on the first splash paint, and most later states call into it. The rest of the
 * file holds drawing, text layout, random number and resource helpers.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor starts the run thread, so run can begin before a subclass constructor body has
 * finished; subclasses supply updateLogic, enterMenu, drawOptions and updateOptions.
 */
public abstract class GameCanvas extends BaseCanvas implements ColorConstants, Runnable {



	/**
	 * State 100, the logo and table load between the splash and stateMenu, has no name.
	 */
	final byte stateStart = 0;
    final byte stateMenu = 0xa;
    final byte stateBattle = 0x14;
	final byte stateRunning = 0x1e;
    final byte stateOption = 40;
    final byte stateList = 60;
    final byte stateSettings = 70;
    final byte stateHidden = -100;
    final byte stateDestroyed = -101;
	final byte stateAbort = -102;

    /**
     * In stateIntro, drawState plays the title and icon animation; in stateLoading, run does the
     * whole resource load while drawState shows a progress bar.
     */
    final byte stateIntro = 11;
    final byte stateLoading = 12;

	/**
	 * Operation codes for the last argument of stage.accessStore; shutdown uses storeClose.
	 */
	final byte storeOpen = 0;
	final byte storeRead = 1;
	final byte storeDelete = 3;
	final byte storeWrite = 2;
	final byte storeClose = 4;
	
    final byte flagOne = 1;
	final byte flagZero = 0;
	final byte flagTwo = 2;
	final byte flagThree = 3;
    final byte flagFour = 4;
    final byte flagFive = 5;
    int maxFrames = 100;

	/**
	 * Shared by every randomInt call.
	 */
	static Random random = new Random();

    Image splashImage;
	Image overlayImage;
	/**
	 * Frame counter for the splash and for state 100; advanceState and the splash's last frame
	 * reset it to 0.
	 */
	byte step;
	/**
	 * Set to 5 once tables and frame images are loaded in state 100 or by markPhaseDone;
	 * handleKeys and hideNotify check for 5 before leaving stateIntro.
	 */
	byte phaseDone = 0;					//是否加载资源
    RPGMIDlet midlet;
    public int state;
	private int subState;
	private int tempCounter = 0;
	boolean exitRequested = false;
    /**
     * While this is true, run calls handleKeys every frame, so a held key is handled again each
     * frame unless a handler clears it.
     */
    public static boolean repaintNeeded;
    /**
     * A one-shot request for a handleKeys pass that run clears after each frame.
     */
    public static boolean forceRepaint;
    /**
     * Holds the action from keyToAction, not the raw key code; both error paths also watch it for
     * KEY_NUM0.
     */
    public static int lastKey;
    SoundPlayer soundPlayer;
    /**
     * In stateIntro, 0 means the stripe and title phase and 1 means the icon phase; showNotify
     * resets it to 0.
     */
    private byte menuLock;
    /**
     * When positive, the next frame sleeps this many milliseconds instead of using the 80 ms
     * pacing, and then it is cleared.
     */
    int sleepOverride;
    /**
     * Each onImagesLoaded call adds one, and the loading bar draws animTick*80/26 pixels, so 13
     * ticks give 40 pixels.
     */
    int animTick;
    long lastFrameMillis;
    Image backImageA;
    Image backImageB;
    Image backImageC;
    int selected = 0;

    /**
     * Shared counter: the intro uses it for frames and icons, 100 marks the intro as finished, and
     * the main list clamps it back into 0..5.
     */
    byte index;
    /**
     * Filled by wrapText and drawn line by line in subState 3 of stateList.
     */
    StringBuffer[] textLines;
    
    

    public GameCanvas() {
       
		
        midlet = midlet;
        
		(new Thread(this)).start();
		
    }
	void markPhaseDone() {
		phaseDone = 5;
	}

	/**
	 * Repeat calls are harmless once state is stateDestroyed, but that state is set only when a
	 * stage exists; the sound is stopped either way.
	 */
	public final void shutdown() {
        if (state != stateDestroyed) {
            if (super.stage != null) {
                super.stage.accessStore(0, null, storeClose);
                state = stateDestroyed;
            }

            if (soundPlayer != null)
                soundPlayer.stopAll();
        }
    }
	 /**
	  * Game thread loop: sound update, state step, keys, a synchronous paint, then sleep.
	  */
	 public final void run() {

		
        try {
            // exitRequested is set by the menu's exit item or by the 0 key after a paint error;
            // the loop then ends and reaches the destroyApp check.
            while (!exitRequested) {
                long frameStart = System.currentTimeMillis();
                if (soundPlayer != null)
                    soundPlayer.update();

                switch (state) {
                    // The whole load runs inside a single frame, so the loading screen painted
                    // earlier stays up until it finishes; onImagesLoaded repaints once in the
                    // middle to grow the bar.
                    case stateLoading:
                   
                        super.loadImages();
                        soundPlayer = new SoundPlayer();
                        onImagesLoaded();
                        super.stage.startGame();
						super.stage.loadTextImages();
                        super.stage.loadSprites();
						super.stage.clearFlag();
                        super.stage.openMainMenu();
						splashImage = null;
                        break;
                    case stateRunning:
                        super.stage.handleState();
                        break;
					default:
						break;
                }

                
                // Keys are handled after the state step and before painting, so the paint shows
                // their effect in the same frame.
                if ( repaintNeeded || forceRepaint) 
                	handleKeys();
                forceRepaint = false;

				// serviceRepaints blocks until paint has run, so the measured frame time includes
				// drawing.
				repaint();
				serviceRepaints();
                long frameTime = System.currentTimeMillis() - frameStart;
                lastFrameMillis = frameTime;
                // Example: a 30 ms frame sleeps 80 - 30 = 50 ms; a frame of 80 ms or more does not
                // sleep at all.
                if (sleepOverride > 0) {
                    Thread.sleep(sleepOverride);
                    sleepOverride = 0;
                } else  if (frameTime < 80L) 
                        Thread.sleep(80 - frameTime);
				
			}
        } 
        catch (Exception ex) {
            // Paints once more so drawState's error path can clear the screen before the wait
            // below.
            ex.printStackTrace();

            repaint();
            serviceRepaints();
			// wait for the '0' key before leaving
			while (lastKey != KEY_NUM0);
		}
		// destroyApp in RPGMIDlet calls shutdown and notifyDestroyed, so it is skipped when
		// shutdown has already run.
		if (state != stateDestroyed)
            midlet.destroyApp(true);
	}
	
	/**
	 * Paints immediately, because run is still busy loading and no frame paint would show the
	 * longer bar.
	 */
	void onImagesLoaded() {
        animTick++;
		repaint();
		serviceRepaints();


    }
	/**
	 * subState 0 is the main list.
	 */
	void resetMenu() {
		state = stateList;
		subState = 0;
		menuLock = 0;
	}



	/**
	 * Draws a progress screen centred on a black background; total must not be zero, since
	 * done*height/total and the percentage divide by it.
	 */
	protected void drawLoading(int total, int done, int mode, int screenWidth, int screenHeight) {
		// The two images are loaded on the first call and kept for later calls.
		if ( null  == backImageA) {
			backImageA = loadImage( "/01.png" );
			backImageB = loadImage( "/02.png" );			
		}
		
		int width = backImageA.getWidth();
		int height = backImageA.getHeight();
		
		// Minus binds tighter than >>, so this centres the image: screen 176 and image 100 give
		// left 38.
		int left = screenWidth - width >> 1;
        int top = screenHeight - height >> 1;

        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, screenWidth, screenHeight);

        // The clip keeps the bar fills inside the image box; it is reset before the percentage
        // text is drawn below.
        super.graphics.setClip(left, top, width, height);
        super.graphics.setColor(mode == 0 ? 0xfc0c11 : 0x990000);
        super.graphics.fillRect(left, top, width, height);
		
		if( mode == 0 ) {
            super.graphics.setColor(0);
            super.graphics.fillRect(left, top + done * height / total, width, 32 + height - (top + done * height / total));
            super.graphics.drawImage(backImageB, left, top + done * height / total, Graphics.TOP | Graphics.LEFT);
        } else if(mode == 1) {
            // Modes 1 and 2 divide height by total before multiplying, so height 100 and total 3
            // give 33 px per step and 99 px when done.
            super.graphics.setColor(0xff0000);
            super.graphics.fillRect(left, top + height - done * (height / total) - 18, width, done * (height / total));
        } else if(mode == 2) {
            super.graphics.setColor(0xFF0000);
            super.graphics.fillRect(left, top + height - done * (height / total) - 18, width, done * (height / total));
            super.graphics.drawImage(backImageC, left, top + height - done * (height / total) - 18, Graphics.BOTTOM | Graphics.LEFT);
   
        }
		super.graphics.drawImage(backImageA, left, top, Graphics.TOP | Graphics.LEFT);
        super.graphics.setClip(0, 0, screenWidth, screenHeight);

        
		// Example: done 3 of total 4 prints 75.
		if( mode != 0 ) {
            super.graphics.setColor(0);
            super.graphics.fillRect(left, top + height - 17, width, 17);
            super.graphics.setColor(0xff0000);
            super.graphics.drawString("加载数据: " + done * 100 / total + "%", screenWidth >> 1, (top + height) - 16, Graphics.TOP | Graphics.HCENTER);
        }
	}
    /**
     * Only stateStart and stateMenu advance; any other state keeps its value, but the splash image
     * and step are still cleared.
     */
    void advanceState() {
        switch (state) {
            case stateStart:
                state = stateMenu;
                break;
            case stateMenu:
                state = stateIntro;
                break;
        }
		splashImage = null;
        step = 0;
    }

	/**
	 * Paints the screen for the current state; an exception in any branch ends in the black error
	 * screen below instead of reaching paint.
	 */
	void drawState() {
		try {
            switch (state) {
                case stateStart:
                    // Step 0 creates the stage from the canvas's stored graphics, which paint sets
                    // before calling here.
                    if(step == 0) {
                        super.stage = new CardBattleCanvas(this, super.graphics, super.frame);
     
                        super.graphics.setColor(0xffffff);
                        super.graphics.fillRect(0, 0, 176, 176);

                        splashImage = loadImage( "/monternet.png" );
                        overlayImage = loadImage("/slogan.png");
                        // At step 0 the clip is 0 px wide, so nothing of the slogan shows; steps 1
                        // to 5 reveal 20 px more each, because the screen is not cleared between
                        // frames.
                        super.graphics.setClip(28, 105, step * 20, 20);
                        super.graphics.drawImage(overlayImage, 28, 105, Graphics.TOP | Graphics.LEFT);
                    } else if(step >= 15) {
                        // Step 15 moves to state 100 with step 0, so the splash lasts 15 frames,
                        // about 1.2 s at 80 ms per frame.
                        state = 100;
						splashImage = null;
						overlayImage = null;
                        step = 0;
                    } else if(step >= 6) {
                        super.graphics.drawImage(splashImage, 27, 30, Graphics.TOP | Graphics.LEFT);
                        super.graphics.drawImage(overlayImage, 28, 105, Graphics.TOP | Graphics.LEFT);
                    } else {
                        super.graphics.setClip(28, 105, step * 20, 20);
                        super.graphics.drawImage(overlayImage, 28, 105, Graphics.TOP | Graphics.LEFT);
                    }

                    
                    step++;
                    super.graphics.setClip(0, 0, 176, 176);
                    break;
					
					
				// The subclass decides what the menu state draws.
				case stateMenu:
                    enterMenu();
                    break;
                case stateIntro:
                    // Both images load again whenever splashImage was cleared, as advanceState
                    // does.
                    if(splashImage == null) {
						overlayImage = loadImage("/imy.png");
						splashImage = loadImage("/cwa_tt.png");
                    }

                    // Each row holds the grid image index for getGridImage, the icon centre x, and
                    // the last argument for drawImageTransformed.
                    int iconIdxMembers[][] = {
                        {
                            12, 70, 0
                        }, {
                            29, 106, 0
                        }, {
                            21, 33, 4
                        }, {
                            19, 143, 0
                        }
                    };
                    // Frames with index 0 to 5 draw stripes and the title; the seventh frame
                    // switches to the icon phase and draws the overlay at the top right.
                    if(menuLock == 0) {
                        if(index < 6) {
                            super.stage.drawStripes(0, 0, 176, 208, 16, 12, 4, 2, 0xffceadff, 0xc49cff);
							
                            super.graphics.drawImage(splashImage, 24, 30, Graphics.TOP | Graphics.LEFT);
							index ++;
                           }
                        else {
                            menuLock = 1;
							
                            super.graphics.setColor(0xef0000);
                            super.graphics.drawImage(overlayImage, 171, 5, Graphics.RIGHT | Graphics.TOP );
                            index = 0;
                        }
						
                    } 
					
                    else {
                        // One icon is added per frame over its shadow ellipse; after the fourth,
                        // index becomes 100, which handleKeys needs before loading can start.
                        if(index < iconIdxMembers.length) {
                            super.stage.frameImages[0] = null;
                            super.stage.frameImages[0] = super.stage.getGridImage(iconIdxMembers[index][0]);
                            super.graphics.setColor(0xA570F3);
                            super.graphics.fillArc(iconIdxMembers[index][1] - 18, 143, 36, 10, 0, 360);
                            
                            // Subtracting half the width centres the icon on its x, with its
                            // bottom at y 148.
                            super.stage.drawImageTransformed(super.stage.frameImages[0], (iconIdxMembers[index][1]) - (super.stage.frameImages[0].getWidth() >> 1), 148, Graphics.BOTTOM | Graphics.LEFT, iconIdxMembers[index][2]);
                            index++;
                        } else
                            index = 100;
                    }
                    break;
                case stateLoading:
                    super.graphics.setColor( 0 );
                    super.graphics.fillRect( 0, 0, 176, 208);
		
					super.graphics.setColor( 0xffffff );
					super.graphics.drawRect(47, 176, 80, 4);
					// The bar starts at x 48 inside the outlined box and grows with animTick.
					super.graphics.drawLine(48, 178, 48+animTick*80/26, 178);

					super.graphics.drawString("资源装载，请稍候", 88, 150, Graphics.HCENTER | Graphics.TOP);
                   break;

                case stateBattle:
                    // A cursor of 0 or more means the two-item prompt set up from the main list is
                    // open; otherwise a black screen shows strings[16].
                    if(super.stage.menuCursor >= 0) {
                        super.stage.showMessage(super.stage.strings[86] + super.stage.strings[108] + super.stage.strings[90] + super.stage.strings[109] + super.stage.strings[88]);
                        super.stage.drawPanel(72, 74, 32, 40);
                    } else {
                        super.graphics.setColor(0);
                        super.graphics.fillRect(0, 0, 176, 208);
                        super.graphics.setColor(0xff0000);
                        super.graphics.drawString(super.stage.strings[16], 171, 188, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    break;
                case stateRunning:
                    super.stage.paintFrame();
                    break;
                case stateList:
                    // subState 0 draws the main buttons, 4 the subclass options and 3 the wrapped
                    // text pages.
                    switch (subState) {
                        case 0: 
                            menuLock = 1;
                            super.stage.drawButtons(35, 42, 20);
                            break;
                        case 4: 
                            super.stage.drawButtonFrame(0, -1, 176, 209, 0xffffdcc1, 0x808080, 0xfd9066);
                            drawOptions();
                            break;
                        
                        case 3:
							super.stage.drawButtonFrame(0, -1, 176, 205, 0xffffdcc1, 0x808080, 0xfd9066);
						    super.graphics.setColor(0x494949);
                            for(int i = 0; i < textLines.length; i++) 
                                super.graphics.drawString(textLines[i].toString(), 13, 5 + i + (18 * i), 16 | 4);
							super.graphics.drawString("下页",172, 202, Graphics.BOTTOM | Graphics.RIGHT);
						   break;	
                        }
						   
					break;		
			
				case 100:

					// State 100 is entered with step 0, which draws nothing; step 1 shows the
					// second logo and step 2 loads tables and frame images.
					if( step == 1 ) {
                        super.graphics.setColor(0xFFFFFF);
                        super.graphics.fillRect(0, 0, 176, 176);

                        splashImage = loadImage("/sinalogo.png");
                        super.graphics.drawImage(splashImage, 28, 25, 20);
                    }
                    else if( step == 2 ) {
                        super.stage.loadTables();
                        super.stage.loadFrameImages(2);

                        phaseDone = 5;
                        System.out.println("hello world");
                        
                    }
					step++;
					// After step 2 the counter reaches 3 and the menu state follows, with step
					// left at 3 for advanceState to reset.
					if( step > 2 ) {
						splashImage = null;
						state = stateMenu;
					}
					break;
						
				default:
					break;
        	}
		} catch (Exception e) {
      		// Resets the clip and clears the full screen, since a branch may have failed with a
      		// narrow clip set.
      		super.graphics.setClip(0, 0, 176, 208);

            super.graphics.setColor(0);
            super.graphics.fillRect(0, 0, 176, 208);
            super.graphics.setColor(0xffffff);
			e.printStackTrace();
            // Waiting here would hold up the key events; a later paint sees the '0' key.
            if (lastKey == KEY_NUM0)
                exitRequested = true;
        }
    }

    
    /**
     * Only the first Graphics object is kept, with its wrapper; later paints keep drawing through
     * the stored pair rather than through g.
     */
    public final void paint( Graphics g ) {
    	if( super.graphics == null ) {
   			super.graphics = g;
    		super.frame = ImageFactory.createWrapper( g );
    	}
    	drawState();
	}


	/**
	 * Clears repaintNeeded so a key held while hidden does not repeat. A running game is parked at
	 * stateHidden. An intro with tables ready skips straight to loading.
	 */
	protected void hideNotify() {
        repaintNeeded = false;
        if(state == stateRunning)
            state = stateHidden;
        if(state == stateIntro && phaseDone == 5)
            state = stateLoading;
    }

    /**
     * A parked game resumes running; the cleared menuLock sends an interrupted intro back to its
     * title phase.
     */
    protected void showNotify() {
        menuLock = 0;
        if(state == stateHidden) {
            state = stateRunning;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Cancel is treated like the right soft key, which backs out of the battle prompt.
        if (keyCode == ACTION_CANCEL)
            keyCode = ACTION_SOFT_RIGHT;

        lastKey = super.keyToAction(keyCode);

        repaintNeeded = true;
    }

    /**
     * Runs on the game thread from run, using lastKey as set by the most recent key press.
     */
    private final void handleKeys() {
		switch (state) {
		
		case stateIntro:
			// Both conditions are needed: tables loaded (phaseDone 5) and the icon animation
			// finished (index 100).
			if(phaseDone == 5 && index == 100) {
                state = stateLoading;
						
				}
			

			break;
		case stateList:
			
				switch(subState) {
			case 0:
				super.stage.clearFlag();
				// index still holds 100 from the intro, so it is clamped to 0 here.
				if ( index < 0 || index > 5 )
					index = 0;			
			    // Keys other than the left soft key and 5 go to the stage's menu navigation; those
			    // two choose the item at stage.cursorIndex.
			    if(( (lastKey != ACTION_SOFT_LEFT) && (lastKey != KEY_NUM5)))  {
					super.stage.lastKey = lastKey;
					super.stage.handleMenuKeys(0, super.stage.menuItems.length, 1, 0, 0);
                } else {
					switch (super.stage.cursorIndex) {
	                    case 0: 
							// The repaint runs before setupBattle so the new screen shows while it
							// works.
							state = stateBattle;
							repaint();										    
							serviceRepaints();
							super.stage.setupBattle();
	                        break;
	                    // Opens a two-item prompt that stateBattle draws while menuCursor is 0 or
	                    // more; choosing item 0 returns to the main menu and item 1 calls
	                    // reinitGame.
	                    case 1: 
							state = stateBattle;
							
		                    String szMenuTmp[] = {
			                    super.stage.strings[112], super.stage.strings[113]
		                    };
							super.stage.menuItems = szMenuTmp;
							super.stage.menuCursor = 0; 
							repaint();										    
							serviceRepaints();

		                    break;
	                    case 2: 
	                    	// Toggles playback and rebuilds the label of item 2 from strings[104]
	                    	// plus strings[110] when enabled, or strings[111] when not.
	                    	if( soundPlayer.playbackEnabled == true )
	                    		soundPlayer.playbackEnabled = false;
	                    	else soundPlayer.playbackEnabled = true;
							if (soundPlayer.playbackEnabled ) 	
								super.stage.menuItems[2] = super.stage.strings[104] + super.stage.strings[110];
							else super.stage.menuItems[2] = super.stage.strings[104] + super.stage.strings[111];
	                        break;
	                    // The text pages need textLines, which drawState reads as soon as subState
	                    // is 3.
	                    case 3: 
	                        subState = 3;
							super.stage.drawPortrait();
							break;
	
	                    case 4: 
	                        subState = 4;
	                        break;
	                    // Ends the run loop, which then calls destroyApp.
	                    case 5: 
	                        exitRequested = true;
	                        break;
	                    }
					}
	

				break;
            // The left soft key moves from the text pages to the options screen.
            case 3:
                if((lastKey == ACTION_SOFT_LEFT))
                    subState = 4;
                // Clearing the flag makes one press act once instead of repeating each frame.
                repaintNeeded = false;
                	break;
             
			case 4:
				// Either soft key leaves the options screen through the stage's main menu.
				if ( (lastKey == ACTION_SOFT_LEFT) || (lastKey == ACTION_SOFT_RIGHT) ) {
					super.stage.clearFlag();
                    super.stage.openMainMenu();	
				}
              break;
          	}
			break;
		case stateBattle:
			// Select keys act on the prompt item at menuCursor; setting it to -1 first closes the
			// prompt before the main menu or a new game starts.
			if ( (lastKey == ACTION_SOFT_LEFT) || (lastKey == KEY_NUM5) || (lastKey == ACTION_FIRE) ) {
                if(super.stage.menuCursor == 0) {
                    super.stage.menuCursor = -1;
                    super.stage.openMainMenu();
                } else if(super.stage.menuCursor == 1) {
                     super.stage.menuCursor = -1;
                    repaint();										    
					serviceRepaints();
					super.stage.reinitGame();
                }
            } else if(lastKey == ACTION_SOFT_RIGHT) {
				// The right soft key always closes the prompt and returns to the main menu.
				super.stage.menuCursor = -1;
				super.stage.openMainMenu();
			} else {
                // Any other key is forwarded to the stage's command handler, which reads it from
                // stage.lastKey.
                super.stage.lastKey = lastKey;
                super.stage.handleCommand();
            }
			// Each press in battle is handled once, because the flag is cleared here.
			repaintNeeded = false;
			break;
		case stateRunning:
			  // repaintNeeded stays set, so a held key reaches onKey every frame until released.
			  super.stage.onKey(lastKey);
			  break;

		default:
			break;
		}
    }

    /**
     * Stops the per-frame repeat of the held key.
     */
    protected final void keyReleased(int keyCode) {
        repaintNeeded = false;
    }

    protected abstract void updateLogic();

    protected abstract void enterMenu();

	protected abstract void drawOptions();

	protected abstract void updateOptions();
	
	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception ex) {
            return null;
        }
    }
	/**
	 * Centres white plain text across the box that starts at centerX: x 20 and width 100 give an
	 * anchor x of 70, one pixel below centerY.
	 */
	public void drawCenteredText(int centerX, int centerY, int boxWidth, int boxHeight, String text) {
        drawText(text, centerX + (boxWidth >> 1), centerY + 1, Graphics.HCENTER | Graphics.TOP, 0, 0xffffff, 0);
    }

    /**
     * Draws images[5] centred over the box, 2 px above centerY, then bold text in 0xc0ff00 on top
     * of it.
     */
    public void drawTitleBar(int centerX, int centerY, int boxWidth, int boxHeight, String text) {
        super.graphics.drawImage(super.images[5], centerX + (boxWidth >> 1), centerY - 2, Graphics.HCENTER | Graphics.TOP);
        drawText(text, centerX + (boxWidth >> 1), centerY + 1, Graphics.HCENTER | Graphics.TOP, 1, 0xc0ff00, 0);
    }

    public void drawAll() {
        drawPanels(super.graphics, super.frame);
    }

    /**
     * Masking clears the sign bit, so the result lies in 0..maxValue-1; a maxValue of 0 throws
     * ArithmeticException.
     */
    static int randomInt(int maxValue) {
        return (random.nextInt() & 0x7fffffff) % maxValue;
    }
	  /**
	   * Tiles images[0] at the top and at y 185, then draws stage frame image 2 at (80, 176).
	   */
	  void drawBackground(Graphics graphics, Painter wrap) {
        graphics.drawImage(super.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(super.images[0], 0, 185, Graphics.TOP | Graphics.LEFT);
        super.stage.drawImage(super.stage.frameImages[2], 80, 176, 0, graphics);
    }

    void drawSky(Graphics graphics) {
        // The blue band starts at y 23 and is as tall as images[1].
        graphics.setColor(0, 173, 255);
        graphics.fillRect(0, 23, 176, super.images[1].getHeight());
    }

    void drawPanels(Graphics graphics, Painter wrap) {
        // Each image is drawn left-anchored and then drawn again through wrap, right-anchored at
        // 176 minus its x (25 and 151, 43 and 133), giving a symmetric layout.
        graphics.drawImage(super.images[2], 25, 23, Graphics.TOP | Graphics.LEFT);
        wrap.drawImageRegion(super.images[2], 151, 23, Graphics.TOP | Graphics.RIGHT, 4);
        graphics.drawImage(super.images[6], 43, 166, Graphics.TOP | Graphics.LEFT);
        wrap.drawImageRegion(super.images[6], 133, 166, Graphics.TOP | Graphics.RIGHT, 4);
        graphics.drawImage(super.images[3], 1, 38, Graphics.TOP | Graphics.LEFT);
        wrap.drawImageRegion(super.images[3], 175, 38, Graphics.TOP | Graphics.RIGHT, 4);
        graphics.drawImage(super.images[4], 4, 83, Graphics.TOP | Graphics.LEFT);
        wrap.drawImageRegion(super.images[4], 172, 83, Graphics.TOP | Graphics.RIGHT, 4);
    }
	  // style 0: plain, 1: bold by double drawing, 3: outlined with outlineColor
	  void drawText(String text, int x, int y, int anchor, int style, int color, int outlineColor) {
        // A style other than 0, 1 or 3 draws nothing; style 3 paints the four offset outline
        // copies before the main text so the text sits on top.
        if(style == 0) {
            super.graphics.setColor(color);
            super.graphics.drawString(text, x, y, anchor);
        } else if(style == 1) {
            super.graphics.setColor(color);
            super.graphics.drawString(text, x, y, anchor);
            super.graphics.drawString(text, x + 1, y, anchor);
        } else if(style == 3) {
            super.graphics.setColor(outlineColor);
            super.graphics.drawString(text, x - 1, y, anchor);
            super.graphics.drawString(text, x + 1, y, anchor);
            super.graphics.drawString(text, x, y - 1, anchor);
            super.graphics.drawString(text, x, y + 1, anchor);
            super.graphics.setColor(color);
            super.graphics.drawString(text, x, y, anchor);
        }
    }
	 void appendSpaces(StringBuffer buffer, int spaceCount) {
        for(int i = 0; i < spaceCount; i++)
            buffer.append(' ');

    }

    /**
     * Two-character text gets 7 spaces between its characters, three-character text gets 2 spaces
     * between each pair, and any other length is returned unchanged: "AB" becomes "A" + 7 spaces +
     * "B".
     */
    String spacedText(int spaceCount, String text) {
        StringBuffer buffer = new StringBuffer();
        if(text.length() == 2) {
            buffer.append(text.substring(0, 1));
            appendSpaces(buffer, 7);
            buffer.append(text.substring(1, 2));
            return buffer.toString();
        }
        if(text.length() == 3) {
            buffer.append(text.substring(0, 1));
            appendSpaces(buffer, 2);
            buffer.append(text.substring(1, 2));
            appendSpaces(buffer, 2);
            buffer.append(text.substring(2, 3));
            return buffer.toString();
        } else {
            return text;
        }
    }
	  // splits text into lines at '^' or when the line width is reached
	  void wrapText(String s, int lineWidth) {
        // i is the current line index and j the pixel width used on it; the output holds at most
        // 50 lines, and a 51st throws ArrayIndexOutOfBoundsException.
        int i = 0;
        StringBuffer buffer[] = new StringBuffer[50];
        int j = 0;
        char c[] = s.toCharArray();
        buffer[0] = new StringBuffer();
        for(int k = 0; k < c.length; k++)
            if(c[k] == '^') {
                j = 0;
                i++;
                buffer[i] = new StringBuffer();
            } else {
                int l = BaseCanvas.font.charWidth(c[k]);
                // Because of >=, every line stays narrower than lineWidth: with lineWidth 100, j
                // 90 and a 10 px character, the character starts a new line.
                if(j + l >= lineWidth) {
                    i++;
                    j = 0;
                    buffer[i] = new StringBuffer();
                }
                buffer[i].append(c[k]);
                j += l;
            }

        // i held the last line index, so adding one gives the line count; an empty string yields
        // one empty line.
        i++;
        textLines = new StringBuffer[i];
        for(int line = 0; line < i; line++)
            textLines[line] = buffer[line];

    }

    /**
     * Reads data.length bytes from the resource named "/" plus resourceId, starting at offset; a
     * failure is only printed, leaving data partly filled or untouched.
     */
    void readResource(byte data[], int resourceId, int offset) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + resourceId));
            stream.skip(offset);
            stream.readFully(data);
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
	
    
   }
