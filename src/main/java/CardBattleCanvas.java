/*
 * Runs a card-battle game on a 176×208 canvas as a state machine keyed by stateCode: paintFrame
 * draws and steps the current state, onKey routes keys, handleState does image loading, and state
 * -10 hands control to mapScene. One move in a battle passes through states -93, -85, -87 and -91.
 * There processEvent applies status, updateTurn animates the wind-up, rollHit and calcHit decide
 * damage that updateHp drains frame by frame, and handleTurnEnd adds after-effects; endBattle then
 * gives the other side its move or closes the round. Party, reserve and bag live in fields shared
 * by the menu screens; finishTurn writes them to a RecordStore and loadAll reads them back. Names
 * and tables come from packed chunks parsed by readStrings and readTable through the shared
 * stringCursor, so loadTables must run before any name lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Each unit's data is CharacterData.stats, a 24-byte array saved and loaded whole. Slot 0 counts
 * cards; slots 1+2i and 2+2i hold card i and its uses left. Slot 11 is the level, 12 a battle tag,
 * 13 the held item or -1, 14 experience, 15 the species id used for names, 16 and 17 current and
 * maximum hp, 18 speed and 20 the element. Hp and experience are stored 100 below the shown value,
 * so -100 means zero hp and marks a fallen unit.
 */
public final class CardBattleCanvas extends SpriteRenderer {
   final byte typeOne;
   final byte typeTwo;
   final byte typeThree;
   final byte typeFive;
   final byte typeFour;
   final byte typeSix;
   byte sortIndex;
   /**
    * When 1, battleStep adds 450 to every experience award.
    */
   byte hardMode;
   /**
    * Opened on first use by accessStore and kept open between calls; null means closed.
    */
   RecordStore recordStore;
   MapScene mapScene;
   byte stateA;
   /**
    * Current screen. Negative codes are battle and menu screens, -10 is the map, 18 the item
    * store, 50 the species count page, 99 the system menu and 100 the save prompt. Code -16 has no
    * paint case: it holds the screen while a popup shows, until updateMessage switches to
    * pendingState.
    */
   byte stateCode;
   /**
    * Sub-state whose meaning depends on stateCode. In battle 16 means party[0] is acting, 32 the
    * enemy, and 10 that the lead has fallen. In lists 1 picks a swap target, 3 runs the swap
    * animation, and 6, 7 and 9 mark the equip and use flows.
    */
   byte actionFlags;
   /**
    * State that updateMessage enters once the current popup has run out; 0 means none.
    */
   byte pendingState;
   /**
    * Records which context opened a list: 1 from battle, 2 from the item menu, 3 the reserve list,
    * 0 the map. battleStep also sets 2 to mark an evolution.
    */
   byte battleMode;
   /**
    * Party slot whose name, level and hp drawEnemyCard shows.
    */
   byte activeSlot;
   /**
    * 0 while the first mover of a round acts, 1 while the second does. endBattle reads it to
    * choose between giving the other side its move and ending the round.
    */
   byte turnPhase;
   /**
    * paintFrame draws blank frames until this reaches 3, so resetting it to 0 blanks the next
    * three frames while a screen is rebuilt.
    */
   byte frameCount;
   byte screenDirty;
   /**
    * Selected tab or column on tabbed screens; handleMenuKeys keeps it within the tab count.
    */
   byte tabIndex;
   byte shopTab;
   /**
    * Selected row as an absolute list index, not relative to scrollOffset.
    */
   byte cursorIndex;
   /**
    * Carries a cursor across screens, such as the unit being equipped or treated. In the item
    * store it holds the quantity being bought.
    */
   byte savedCursor;
   /**
    * First list row drawn. Rows scrollOffset to scrollOffset + pageSize - 1 are visible.
    */
   byte scrollOffset;
   /**
    * With 1, capture with item 5 and escape are allowed and the opening goes through state -50.
    * With -1, battleStep doubles the experience award and the opening goes through
    * startSecondPhase.
    */
   byte difficultyLevel;
   /**
    * Shared as a coordinate by stepEffect, drawInputField and drawPartyLines, so each of them sets
    * or resets it before use.
    */
   int messageX;
   int messageY;
   /**
    * Horizontal shake of the acting sprite, applied as slideOffset × facing by the hud drawers.
    */
   int slideOffset;
   /**
    * Vertical offset of the acting sprite; negative values lift it.
    */
   int slideTarget;
   /**
    * Per-frame motion for stepEffect. effectDy grows by the gravity argument on every call, and
    * effectStep is subtracted from every vertical step.
    */
   byte effectDx;
   byte effectDy;
   byte effectStep;
   /**
    * Frame counter of the current screen. advanceAnim inside drawAll raises it once per frame up
    * to 50; 49 marks the end of an attack animation and 100 the end of a phase.
    */
   byte animFrame;
   /**
    * Cycles 0 to 6 for the idle bob of the battle menu, and times the row swap animation in
    * drawUnitList.
    */
   byte waitCounter;
   /**
    * Per-frame hp step that updateHp drains. handleTurnEnd reuses it as a heal amount and
    * battleStep as the experience award.
    */
   short damageAmount;
   /**
    * Loading handshake: 1 asks handleState to load, 2 while the load runs, 3 when the result is
    * ready. 0 means idle.
    */
   byte busyState;
   /**
    * Spent in the item store; addItem adds 100 per count for item 16.
    */
   int gold;
   /**
    * At most 5 units, kept contiguous below partySize by the remove and move methods.
    */
   public CharacterData[] party;
   public byte partySize;
   /**
    * Enemy side of the current battle, built from unitTemplates by buildUnits.
    */
   public CharacterData[] allUnits;
   public byte allUnitCount;
   byte[][] unitTemplates;
   /**
    * At most 50 stored units, contiguous below reserveSize.
    */
   public CharacterData[] reserve;
   byte reserveSize;
   /**
    * Length of the list on screen. The paint methods refresh it every frame for moveCursor and
    * computeScrollFlags.
    */
   byte listCount;
   /**
    * Set by setupTurn for the move in progress and read by every damage and effect step.
    */
   CharacterData attackerUnit;
   CharacterData defenderUnit;
   CharacterData enemyUnit;
   String[] menuItems;
   String detailText;
   /**
    * Three groups of up to 6 rows {item id, count}. itemCounts says how many rows of each group
    * are in use.
    */
   byte[][][] itemSlots;
   byte[] itemCounts;
   /**
    * turnOrder[0] counts the party units that fought, and entries from 1 hold their stats[12] slot
    * tags. handleVictory shares experience among them.
    */
   byte[] turnOrder;
   byte eventFlag;
   String[] strings;
   /**
    * Read position while parsing packed chunks. After a victory it holds the experience award that
    * battleStep reads.
    */
   int stringCursor;
   /**
    * Highlighted row of the popup drawn by drawPanel; -1 means no popup is open.
    */
   byte menuCursor;
   /**
    * Per pattern: a movement code for each point, an image frame for each point, and the point
    * table with x values in the first half and y values in the second.
    */
   byte[][][] cardFrames;
   /**
    * Per card: {pattern, icon image, repeat count, step direction}. An empty row means the move
    * flies no projectile.
    */
   byte[][] cardFlags;
   byte[] cardShape;
   /**
    * Frames of {image, x, y} triples for drawTextEffect. An image index below 1 flashes the screen
    * instead.
    */
   int[][] enemyLayout;
   /**
    * Frames of {image, x, y offset} triples for drawEffectSeq.
    */
   int[][] attackLayout;
   byte cardIndex;
   /**
    * Side of the move: -1 when party[0] attacks, 1 when the enemy does. -2 hides the enemy sprite
    * and panel, and 2 hides the party-side sprite and panel.
    */
   byte facing;
   /**
    * Damage phase: 0 before the roll, 2 to 4 counting a miss, 10 and up while hp drains, 100 when
    * the phase is over.
    */
   byte hitStage;
   /**
    * Damage still to take from the defender.
    */
   int hitPower;
   /**
    * drawHuds shows each of its four parts once stepCount exceeds 1, 2, 3 and 4 in turn.
    */
   byte stepCount;
   int moneyReward;
   /**
    * Price or id list of the store screen. setupShop and setupSell fill it, and leaveBattle clears
    * it.
    */
   short[] shopPrices;
   /**
    * Bit 0x10 is set when rows are hidden above, bit 1 when rows are hidden below.
    */
   byte scrollFlags;
   byte pageSize;
   int savedIndex;
   CharacterData inspectUnit;
   /**
    * Key of the current onKey call, read by the handlers it dispatches to.
    */
   public int lastKey;
   byte lastDirection;
   byte groupIndex;
   byte rowIndex;
   /**
    * Card id the enemy will use, set by pickRandomSlot.
    */
   byte randomPick;
   /**
    * 0 when no message shows. postMessage sets 3 and each frame raises it until 15 clears it;
    * onKey drops keys while it is positive.
    */
   byte messageTimer;
   /**
    * postMessage mode 1 fills popupText, which is drawn in the header bar. Mode 0 fills
    * pendingMessage, which is drawn in the bottom bar.
    */
   String popupText;
   String pendingMessage;
   /**
    * While between 1 and 14 the map label is drawn, one step per frame.
    */
   byte badgeTimer;
   byte[][][] encounterTable;
   byte[][] shapeTable;
   byte[][] shapeIndex;
   /**
    * Candidate cards from pickShape; null when a level-up teaches nothing.
    */
   byte[] shapeBuffer;
   String[] badgeLabels;
   byte[][] cardSprites;
   public String[] unitNames;
   String[] cardNames;
   String[] itemNames;
   byte[][] cardStats;
   String[] elementNames;
   String[] rowLabels;
   String[] itemRefs;

   /**
    * Builds only the fixed animation tables and mapScene. Strings, tables and saved units are read
    * later by setupBattle; gold starts at 1000.
    */
   public CardBattleCanvas(GameCanvas loader, Graphics graphics, Painter painter) {
      this.typeOne = 1;
      this.typeTwo = 2;
      this.typeThree = 3;
      this.typeFive = 5;
      this.typeFour = 4;
      this.typeSix = 6;
      this.stateCode = 1;
      this.actionFlags = 0;
      this.battleMode = 0;
      this.turnPhase = 0;
      this.effectStep = 2;
      this.gold = 1000;
      this.menuCursor = -1;
      this.cardFrames = new byte[][][]{{{5, 5, 5}, {0, 0, 0}, {20, 22, 11, 9, 5, 0}}, {{5, 5, 5, 5, 5, 5}, {0, 0, 0, 0, 0, 0}, {17, 15, 1, 11, 14, 5, 5, 13, 7, 7, 1, -3}}, {{3, 9}, {0, 4}, {42, 62, 29, 29}}};
      this.cardFlags = new byte[][]{new byte[0], {0, 0, 1, 0}, {0, 1, 1, 0}, new byte[0], new byte[0], {1, 0, 1, 0}, {2, 0, 3, 6}, {1, 1, 1, 0}, {2, 1, 3, 6}, new byte[0], new byte[0], new byte[0], {0, 0, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, new byte[0], {1, 0, 2, 3}, {1, 1, 2, 3}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {1, 1, 3, 3}};
      this.enemyLayout = new int[][]{{11, -30, 50}, {-1, 0, 0, 11, 30, 50}, {11, 90, 50, 12, 127, 33, 13, 127, 50}, {12, 127, 28, 13, 127, 55}, {12, 127, 23, 13, 127, 60}, {12, 127, 13, 13, 127, 70}, {-1, 0, 0, 17, 112, 24}, {15, 127, 33, 16, 127, 33}, {15, 124, 28, 16, 130, 38}, {15, 121, 23, 16, 133, 43}, {15, 117, 13, 16, 137, 53}, {-1, 0, 0, 17, 112, 24}, {18, 127, 33, 19, 127, 33}, {18, 130, 28, 19, 124, 38}, {18, 133, 23, 19, 121, 43}, {18, 137, 13, 19, 117, 53}, {20, 139, -60}, {-1, 0, 0, 20, 139, -12}, {21, 127, 35, 22, 139, 35}, {21, 122, 35, 22, 144, 35}, {21, 117, 35, 22, 149, 35}, {21, 107, 35, 22, 159, 35}};
      this.attackLayout = new int[][]{{3, 119, 0}, {4, 119, 0}, {4, 121, -7, 3, 125, -3, 4, 119, 0}, {4, 123, -10, 3, 127, -8, 4, 129, -5, 4, 121, -7, 3, 125, -3, 4, 119, 0}};
      this.pageSize = 5;
      this.lastDirection = 2;
      this.loader = loader;
      this.graphics = graphics;
      this.painter = painter;
      this.mapScene = new MapScene(this, loader, graphics, painter);
   }

   /**
    * Tells the loader its images are in, then loads frame image set 0.
    */
   void startGame() {
      System.out.println("hello gameRun create");
      this.loader.onImagesLoaded();
      this.loadFrameImages(0);
   }

   /**
    * Chunk 1 holds the interface strings. stringCursor is zeroed first because readStrings both
    * reads and advances it.
    */
   void loadStrings() {
      this.strings = null;
      byte[] bs = this.getPackedChunk(1);
      this.stringCursor = 0;
      this.strings = this.readStrings(bs);
   }

   /**
    * Builds the six title entries. The third gets strings[110] or strings[111] by the playback
    * state, and spacedText is applied after the suffix so the whole label is spaced. Then images,
    * tables and units are dropped so the title screen holds little memory.
    */
   void openMainMenu() {
      this.screenDirty = 0;
      this.loader.resetMenu();
      this.menuItems = new String[]{this.strings[102], this.strings[103], this.strings[104], this.strings[105], this.strings[106], this.strings[107]};
      if(this.loader.soundPlayer.playbackEnabled) {
         StringBuffer buffer = new StringBuffer();
         String[] items = this.menuItems;
         items[2] = buffer.append(items[2]).append(this.strings[110]).toString();
      } else {
         StringBuffer buffer = new StringBuffer();
         String[] items = this.menuItems;
         items[2] = buffer.append(items[2]).append(this.strings[111]).toString();
      }

      for(int i = 0; i < this.menuItems.length; ++i) {
         this.menuItems[i] = this.loader.spacedText(4, this.menuItems[i]);
      }

      // This also drops the name tables, so loadTables has to run again before any battle or list
      // screen.
      this.releaseImages();
      this.party = null;
      this.reserve = null;
      this.enemyUnit = null;
      this.cursorIndex = 0;
      System.gc();
      this.setWaitTime(100);
   }

   /**
    * Releases the map images, the two battle frame images and every table from loadTables.
    */
   void releaseImages() {
      if(this.mapScene != null) {
         this.mapScene.releaseAll();
      }

      this.frameImages[0] = null;
      this.frameImages[1] = null;
      this.releaseTables();
   }

   /**
    * serviceRepaints waits until the repaint requested on the line before has been painted, so the
    * new loader state is on screen when this returns.
    */
   void flushRepaint(int flags) {
      this.loader.state = flags;
      this.loader.repaint();
      this.loader.serviceRepaints();
   }

   void reinitGame() {
      // deletes the record store before starting over
      this.accessStore(0, null, 3);
      // setupBattle then reads the store, which accessStore recreates with 41 empty records. The
      // new game therefore starts with no units, no bag rows and the map's default state.
      this.setupBattle();
   }

   /**
    * Order matters: loadTables fills the name tables the later screens use, loadAll reads the
    * saved units and bag, and leaveBattle finally switches to the map. badgeTimer 3 shows the map
    * label on arrival.
    */
   void setupBattle() {
      this.eventFlag = 2;
      this.mapScene.enterMap();
      this.loadTables();
      this.badgeTimer = 3;
      this.loadAll();
      this.leaveBattle();
   }

   /**
    * Writes the map state, then record 5 (reserve), record 6 (party) and record 4 (bag).
    */
   void finishTurn() {
      this.mapScene.saveState();
      this.saveParty(0);
      this.saveParty(1);
      this.saveUnits();
   }

   /**
    * Does the slow part of states that paint waits for. Each case acts only when busyState is 1,
    * sets 2 while working and 3 when done, so a repeated call cannot start the same load twice.
    * Cases -70, -55 and -30 pass the work to an ActionThread and leave busyState at 2.
    */
   public void handleState() {
      switch(this.stateCode) {
      case -70:
         if(this.busyState == 1) {
            this.busyState = 2;
            new ActionThread(this, this.actionFlags);
         }
         break;
      case -60:
         if(this.busyState == 1) {
            this.busyState = 2;
            this.cursorIndex = 0;
            this.refreshPlayer();
            this.busyState = 3;
         }
         break;
      case -55:
         if(this.busyState == 1) {
            this.busyState = 2;
            new ActionThread(this, 4);
         }
         break;
      case -50:
         this.busyState = 3;
         break;
      case -45:
         // An empty reserve has no unit to show, so the load is skipped.
         if(this.busyState == 1 && this.listCount > 0) {
            this.busyState = 2;
            this.frameImages[0] = null;
            this.inspectUnit = this.reserve[this.cursorIndex];
            this.refreshInspect();
            this.busyState = 3;
         }
         break;
      case -35:
         if(this.busyState == 1 && this.partySize > 0) {
            this.busyState = 2;
            this.frameImages[0] = null;
            this.refreshEnemy();
            this.busyState = 3;
         }
         break;
      case -30:
         if(this.busyState == 1) {
            this.busyState = 2;
            new ActionThread(this, 1);
         }
         break;
      case -10:
         this.mapScene.updateEvents();
         break;
      // paintFrame sets animFrame to 1 after drawing the save message, so the save runs on the
      // call after the prompt is on screen and the map follows.
      case 100:
         if(this.animFrame == 1) {
            this.finishTurn();
            this.animFrame = 0;
            this.leaveBattle();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws one 42-pixel bar per menu entry, spacing pixels apart from baseY; the cursor entry uses
    * drawTitleBar.
    */
   void drawButtons(int row, int baseY, int spacing) {
      this.beginScreen();

      for(int i = 0; i < this.menuItems.length; ++i) {
         if(i != this.cursorIndex) {
            this.loader.drawCenteredText(0, baseY + spacing * i, 176, 42, this.menuItems[i]);
         } else {
            this.loader.drawTitleBar(0, baseY + spacing * i, 176, 42, this.menuItems[i]);
         }
      }

   }

   /**
    * Paints one frame of the current state. Many cases also step their state, since animation
    * counters and transitions advance here. After the state, any running message and the map badge
    * are drawn on top.
    */
   public void paintFrame() {
      // Three blank frames after each frameCount reset hide screens that are still being built.
      if(this.frameCount < 3) {
         this.graphics.setColor(1140850688);
         this.graphics.fillRect(0, 0, 176, 208);
         ++this.frameCount;
         return;
      }

      switch(this.stateCode) {
      case -93:
         this.drawIntro();
         break;
      case -91:
         this.tickEndState();
         break;
      case -87:
         this.paintDefeat();
         break;
      case -85:
         this.drawEnd();
         break;
      case -80:
         this.drawAll();
         this.drawResult();
         break;
      case -70:
         this.drawAll();
         // A non-zero actionFlags means the battle menu is busy with a move, so handleWait drives
         // it instead of the command tabs.
         if(this.actionFlags != 0) {
            this.handleWait();
            return;
         }

         // waitCounter runs 0 to 6 and wraps; drawEnemyHud bobs the sprite down one pixel for the
         // upper half of the cycle.
         if(this.waitCounter < 6) {
            ++this.waitCounter;
         } else {
            this.waitCounter = 0;
         }

         this.drawSelect();
         this.graphics.setColor(16777215);
         this.graphics.drawString(this.stringOf(this.party[0].stats[15]) + this.strings[0] + this.strings[88], 20, 134, 20);
         break;
      case -65:
         this.beginScreen();
         this.drawButtons(35, 42, 20);
         this.drawFooter(this.strings[52], this.strings[49]);
         this.drawHeader(this.strings[89] + this.strings[42]);
         break;
      // Fifteen frames of the throw arc set up by openMenuSub, then the battle menu once
      // handleState has loaded the sprite.
      case -60:
         this.drawHuds();
         if(this.animFrame < 15) {
            ++this.animFrame;
            this.stepEffect(this.animFrame, 2);
            break;
         }

         if(this.busyState == 3) {
            this.enterMenu();
         }
         break;
      case -55:
         this.drawDetail();
         break;
      // The enemy slides in from the left: x = 7 + 12 × animFrame, so frames 0 to 11 move it from
      // 7 to 139, the spot drawPlayerHud uses. The shadow sits 22 pixels left of the sprite, as in
      // drawPlayerHud.
      case -50:
         this.beginBattleScreen();
         this.graphics.setColor(5246820);
         this.graphics.fillArc(7 + this.animFrame * 12 - 22, 56, 44, 12, 0, 360);
         this.drawImageDirect(this.frameImages[1], 7 + this.animFrame * 12, 62, 0x20|1);
         if(this.animFrame < 11) {
            ++this.animFrame;
            break;
         }

         if(this.busyState == 3) {
            this.showDefeatMsg();
         }
         break;
      case -45:
         // listCount is refreshed every frame because removals change the list size.
         this.listCount = this.reserveSize;
         this.drawUnitList(this.reserve);
         break;
      case -35:
         this.listCount = this.partySize;
         this.drawUnitList(this.party);
         break;
      case -33:
         this.drawInventory();
         break;
      // The stripe transition runs at least 16 frames and until handleState reports the load done.
      // Then difficultyLevel picks the slide-in opening (-50) or the drop opening (-22).
      case -30:
         this.drawTransition();
         ++this.animFrame;
         if(this.busyState == 3 && this.animFrame >= 16) {
            this.screenDirty = 0;
            this.beginBattleScreen();
            if(this.difficultyLevel == 1) {
               this.stateCode = -50;
            } else {
               this.startSecondPhase();
            }

            this.busyState = 1;
            this.animFrame = 0;
         }
         break;
      case -25:
         this.drawTabs();
         break;
      // animFrame advances twice per frame here, once at the top and once in the branch.
      case -22:
         ++this.animFrame;
         this.beginBattleScreen();
         if(this.animFrame < 7) {
            ++this.animFrame;
            this.stepEffect(this.animFrame, 2);
         } else if(this.animFrame < 12) {
            this.drawPlayerHud();
            this.showDefeatMsg();
         }
         break;
      // Capture. Frames 0 to 17 fly the capture sprite on the arc handleNavigate set up. Frame 18
      // hides the enemy (facing -2) and shows the sprite on its spot, and frame 19 decides. Later
      // frames return to the menu with actionFlags 16, which hands the move to the enemy.
      case -19:
         this.drawAll();
         if(this.animFrame < 18) {
            this.stepEffect(this.animFrame, 2);
            this.showMessage(this.strings[1] + this.itemName(5));
         } else if(this.animFrame < 19) {
            this.facing = -2;
            this.drawImageDirect(this.frameImages[2], this.messageX, this.messageY - 5, 20);
         } else if(this.animFrame == 19) {
            // capture odds grow as the enemy's hp drops
            int catchOdds = (this.enemyUnit.stats[17] + 100 + 50) / (this.enemyUnit.stats[16] + 100);
            // With 5 in the party and 50 in the reserve there is no room, so the item is spent and
            // nothing is caught.
            if(this.reserveSize == 50 && this.partySize == 5) {
               this.showMessage(this.strings[82] + this.strings[42] + this.strings[44] + this.strings[91]);
               this.useItem(5, 1);
               this.setWaitTime(1500);
            } else if(GameCanvas.randomInt(4) < catchOdds - 1) {
               this.drawImageDirect(this.frameImages[2], this.messageX, this.messageY, 20);
               this.showMessage(this.stringOf(this.enemyUnit.stats[15]) + this.strings[3]);
               this.addUnit();
               this.useItem(5, 1);
               this.setWaitTime(1500);
               // sortUnits restores the party order from the stats[12] tags before
               // resetBattleState drops the modifiers.
               this.sortUnits();
               this.resetBattleState();
               this.leaveBattle();
            } else {
               this.facing = 0;
               this.drawPlayerHud();
               this.useItem(5, 1);
               this.showMessage(this.stringOf(this.enemyUnit.stats[15]) + this.strings[4]);
               this.setWaitTime(1500);
            }
         } else {
            this.actionFlags = 16;
            this.enterMenu();
         }
         break;
      case -15:
         this.handleVictory();
         break;
      case -10:
         this.mapScene.paint(this.graphics);
         break;
      case 18:
         this.drawShopList();
         break;
      // menuItems is null on entry, so the page text is built once and reused on later frames.
      // seen has one flag per id below 50, so duplicate species count once.
      case 50:
         if(this.menuItems == null) {
            byte[] seen = new byte[50];

            for(int k = 0; k < this.partySize; ++k) {
               seen[this.party[k].stats[15]] = 1;
            }

            for(int k = 0; k < this.reserveSize; ++k) {
               seen[this.reserve[k].stats[15]] = 1;
            }

            int count = 0;

            for(int k = 0; k < seen.length; ++k) {
               if(seen[k] == 1) {
                  ++count;
               }
            }

            this.stringCursor = 0;
            // Chunk 5 holds this page's text; entry 0 gets the count appended, then entry 6.
            this.menuItems = this.readStrings(this.getPackedChunk(5));
            this.menuItems[0] = this.menuItems[0] + count;
            this.menuItems[0] = this.menuItems[0] + this.menuItems[6];
         }

         this.drawButtonFrame(0, 0, 176, 207, -9023, 8421504, 16617574);
         this.graphics.setColor(4802889);

         for(int k = 0; k < 6; ++k) {
            this.graphics.drawString(this.menuItems[k], 4, 4 + 18 * k, 20);
         }

         // Drawn twice, one pixel apart in two colors, for a shadow.
         this.graphics.setColor(16777215);
         this.graphics.drawString(this.menuItems[7], 89, 120, 0x10 | 1);
         this.graphics.setColor(3978492);
         this.graphics.drawString(this.menuItems[7], 88, 119, 0x10 | 1);
         this.drawFooter(this.strings[114], "");
         break;
      case 99:
         this.drawButtons(0, 40, 20);
         break;
      case 100:
         this.animFrame = 1;
         this.showMessage(this.strings[86] + this.strings[87] + this.strings[90] + this.strings[16]);
         break;
      default:
         break;
      }

      // Messages and the map badge are drawn after the state so they stay on top.
      if(this.messageTimer != 0) {
         this.updateMessage();
      }

      this.drawBadge();
   }

   void setWaitTime(int ms) {
      this.loader.sleepOverride = ms;
   }

   /**
    * Wind-up for the move in cardIndex, called every frame by drawEnd until animFrame reaches 100.
    * Most cards lunge for four frames and then flip facing. Cards 18, 19 and 20 apply their effect
    * here and call endBattle directly, skipping the damage states.
    */
   void updateTurn() {
      switch(this.cardIndex) {
      // These cards jump on frame 1: slideOffset 8 shifts the attacker 8 pixels against facing,
      // and slideTarget moves it facing × 7 vertically.
      case 0:
      case 3:
      case 4:
      case 9:
      case 10:
      case 15:
      case 21:
         if(this.animFrame == 1) {
            this.slideOffset = 8;
            this.slideTarget = this.facing * 7;
         } else {
            this.slideOffset = 0;
            this.slideTarget = 0;
         }

         // After the flip the slide fields shake the defender's sprite, and effects drawn at 90 +
         // 49 × facing land on the defender.
         if(this.animFrame == 4) {
            this.animFrame = 100;
            this.facing = (byte)(-this.facing);
         }
         break;
      // The target's modifiers[1][0] becomes -50 for 6 turns, which calcHit applies as ×2/4 when
      // that unit attacks. Odd frames draw the image plain, even frames at double width.
      case 18:
         if(this.animFrame == 1) {
            this.facing = (byte)(this.facing * -1);
         }

         if(this.animFrame % 2 == 1) {
            this.drawImageDirect(this.textImages[24], 90 + 49 * this.facing, 90 - 28 * this.facing - 20 + (this.animFrame & 1), 0x20|1);
         } else {
            this.drawScaledImage(this.textImages[24], 90 + 49 * this.facing, 90 - 28 * this.facing - 15, 0x20|1, this.textImages[24].getWidth() * 2);
         }

         this.showMessage(this.stringOf(this.defenderUnit.stats[15]) + this.strings[115] + this.strings[116]);
         this.slideOffset = 0;
         this.slideTarget = this.animFrame;
         if(this.animFrame == 6) {
            this.defenderUnit.modifiers[1][0] = -50;
            this.defenderUnit.modifiers[1][1] = 6;
            this.endBattle();
         }
         break;
      // The image grows to animFrame / 2 times its width. On frame 6 the attacker gets +100 attack
      // for 3 turns, ×8/4 in calcHit.
      case 19:
         this.drawScaledImage(this.textImages[2], 90 + 49 * this.facing, 90 - 28 * this.facing - 10, 0x20|1, this.textImages[2].getWidth() * this.animFrame / 2);
         this.showMessage(this.stringOf(this.attackerUnit.stats[15]) + this.strings[115] + this.strings[117]);
         this.slideOffset = 0;
         this.slideTarget = (byte)(-this.animFrame);
         if(this.animFrame == 6) {
            this.attackerUnit.modifiers[1][0] = 100;
            this.attackerUnit.modifiers[1][1] = 3;
            this.endBattle();
         }
         break;
      // Waits for drawFlashAnim to mark 49, then gives the attacker modifiers[3][0] = -50 for 4
      // turns. calcHit halves the damage that unit takes from element 0 and 1 cards.
      case 20:
         this.drawFlashAnim();
         this.showMessage(this.stringOf(this.attackerUnit.stats[15]) + this.strings[118] + this.strings[117]);
         this.slideOffset = 0;
         this.slideTarget = (byte)(-this.animFrame);
         if(this.animFrame == 49) {
            this.attackerUnit.modifiers[3][0] = -50;
            this.attackerUnit.modifiers[3][1] = 4;
            this.endBattle();
         }
         break;
      // The lunge lifts the attacker by animFrame pixels, 1 to 4, and then settles.
      default:
         if(this.animFrame <= 4) {
            this.slideOffset = 0;
            this.slideTarget = -this.animFrame;
         } else {
            this.slideOffset = 0;
            this.slideTarget = 0;
         }

         if(this.animFrame == 4) {
            this.animFrame = 100;
            this.facing = (byte)(-this.facing);
         }
         break;
      }

   }

   /**
    * Copies the point table so applyCardPattern can move points every frame without changing
    * cardFrames. Cards with no flags get null and use the non-projectile animations.
    */
   void loadCardShape(int card) {
      if(this.cardFlags[card].length > 0) {
         byte pattern = this.cardFlags[card][0];
         this.cardShape = new byte[this.cardFrames[pattern][2].length];
         System.arraycopy(this.cardFrames[pattern][2], 0, this.cardShape, 0, this.cardShape.length);
      } else {
         this.cardShape = null;
      }

   }

   /**
    * Moves each point once by its code. drawAttackAnim calls this every frame, so after n frames a
    * point with code 5 has moved 3n along both x and y.
    */
   void applyCardPattern(int pattern) {
      for(int i = 0; i < this.cardFrames[pattern][0].length; ++i) {
         this.shiftPoint(i, this.cardFrames[pattern][0][i]);
      }

   }

   /**
    * Code 3 adds 3 to x and 9 subtracts 3. Code 5 adds 3 to x and to the matching y at i + length
    * / 2. Other codes leave the point where it is.
    */
   void shiftPoint(int i, int direction) {
      if(direction == 3) {
         this.cardShape[i] += 3;
      } else if(direction == 9) {
         this.cardShape[i] -= 3;
      } else if(direction == 5) {
         this.cardShape[i] += 3;
         this.cardShape[i + this.cardShape.length / 2] += 3;
      }

   }

   /**
    * Shakes 3 pixels on odd frames until frames is reached, then jumps animFrame to 49, the end
    * mark paintDefeat waits for. waitFrames(10) shakes on frames 1, 3, 5, 7 and 9.
    */
   void waitFrames(int frames) {
      if(this.animFrame < frames) {
         this.slideOffset = 3 * (this.animFrame & 1);
         this.slideTarget = 0;
      } else {
         this.animFrame = 49;
      }

   }

   /**
    * Draws one frame of the attack. Cards with a point table fly icons, cards 21, 22 and 11 have
    * dedicated effects, and the rest jolt the attacker. Every path ends by setting animFrame to
    * 49.
    */
   void drawAttackAnim() {
      if(this.cardShape != null) {
         this.applyCardPattern(this.cardFlags[this.cardIndex][0]);
         if(this.animFrame == 1) {
            // The track is 5 plus the card's element from cardStats[card][3].
            this.loader.soundPlayer.setTrack(4 + this.cardStats[this.cardIndex][3] + 1, 1);
         }

         this.waitFrames(10);
         // Step code 3 repeats the icons 16 pixels apart horizontally, code 6 vertically. Card 6
         // ({2, 0, 3, 6}) draws pattern 2 three times, 16 pixels apart downward.
         int stepX = this.cardFlags[this.cardIndex][3] == 3?16:0;
         int stepY = this.cardFlags[this.cardIndex][3] == 6?16:0;
         int baseY = this.facing < 0?2:25;

         for(int i = 0; i < this.cardFlags[this.cardIndex][2]; ++i) {
            for(int j = 0; j < this.cardShape.length / 2; ++j) {
               int frame = this.cardFrames[this.cardFlags[this.cardIndex][0]][1][j];
               // Mirroring for the party side swaps frames 0–3 with 4–7; frame 1 becomes 5.
               if(this.facing == -1) {
                  frame = frame >= 4?frame - 4:frame + 4;
               }

               // Anchor 6 - facing × 2 is 4 (LEFT) when facing is 1 and 8 (RIGHT) when facing is
               // -1, always with TOP. x mirrors the point through facing, and y starts 2 or 25
               // pixels from the side row.
               this.drawImageTransformed(this.iconImages[this.cardFlags[this.cardIndex][1]], this.facing * this.cardShape[j] + 90 - 8 * this.facing + this.facing * i * stepX, this.cardShape[j + this.cardShape.length / 2] + baseY - 28 * this.facing + i * stepY, 6 - this.facing * 2 | 0x10, frame);
            }
         }
         return;
      }

      if(this.cardIndex == 21) {
         this.drawTextEffect();
      } else if(this.cardIndex == 22) {
         this.drawSpark();
      } else if(this.cardIndex == 11) {
         this.drawEffectSeq();
      } else {
         // Plain moves sound track 7 and jolt the attacker back 3 pixels for two frames.
         if(this.animFrame == 1) {
            this.loader.soundPlayer.setTrack(7, 1);
         }

         if(this.animFrame <= 2) {
            this.slideOffset = -3;
            this.slideTarget = 0;
         } else if(this.animFrame == 3) {
            this.animFrame = 49;
         }
      }

   }

   /**
    * Frames 0–6 widen the image from 4/4 to 7/4 of its width while the pixmap piece closes in from
    * the other side. Frames 7–9 hold double width, and then animFrame jumps to 49.
    */
   void drawFlashAnim() {
      if(this.animFrame < 7) {
         this.drawScaledImage(this.textImages[23], 90 + 49 * this.facing - 12 + this.animFrame, 90 - 28 * this.facing - 10 - this.animFrame / 2, 0x20|1, this.textImages[23].getWidth() * (this.animFrame / 2 + 4) / 4);
         this.drawRotatedPixmapUsingPainter(this.scratchPixmap, 90 + 49 * this.facing + 12 - this.animFrame, 90 - 28 * this.facing - 10 - this.animFrame / 2, 0x20|1, 0);
      } else if(this.animFrame < 10) {
         this.drawScaledImage(this.textImages[23], 90 + 49 * this.facing, 90 - 28 * this.facing - 10, 0x20|1, this.textImages[23].getWidth() * 2);
      } else {
         this.animFrame = 49;
      }

   }

   /**
    * Plays the four attackLayout rows, one row per frame and one image per triple, with track 6 on
    * frame 2. On the party side x mirrors to 176 - x and the image is rotated.
    */
   void drawEffectSeq() {
      if(this.animFrame == 2) {
         this.loader.soundPlayer.setTrack(6, 1);
      }

      if(this.animFrame < this.attackLayout.length) {
         for(int i = 0; i < this.attackLayout[this.animFrame].length / 3; ++i) {
            int x;
            Image image;
            if(this.facing == -1) {
               x = 176 - this.attackLayout[this.animFrame][1 + i * 3];
               image = SpriteRenderer.rotateImage(this.textImages[this.attackLayout[this.animFrame][0 + i * 3]], 4);
            } else {
               image = this.textImages[this.attackLayout[this.animFrame][0 + i * 3]];
               x = this.attackLayout[this.animFrame][1 + i * 3];
            }

            this.drawImageTransformed(image, x, 90 - this.facing * 28 + this.attackLayout[this.animFrame][2 + i * 3] + 5, 6 - this.facing * 2 | 0x20, 0);
         }

         // Shakes on odd frames while rows remain.
         this.slideOffset = -3 * (this.animFrame & 1);
         this.slideTarget = 0;
         return;
      }

      this.animFrame = 49;
   }

   /**
    * Plays the 22 enemyLayout rows at fixed screen positions, one row per frame, without mirroring
    * by facing.
    */
   void drawTextEffect() {
      if(this.animFrame < this.enemyLayout.length) {
         for(int i = 0; i < this.enemyLayout[this.animFrame].length / 3; ++i) {
            // The -1 entries in rows 1, 6, 11 and 17 fill the whole screen and sound track 7 for
            // that frame.
            if(this.enemyLayout[this.animFrame][0 + i * 3] > 0) {
               this.drawImageTransformed(this.textImages[this.enemyLayout[this.animFrame][0 + i * 3]], this.enemyLayout[this.animFrame][1 + i * 3], this.enemyLayout[this.animFrame][2 + i * 3], 20, 0);
            } else {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 0, 176, 208);
               this.loader.soundPlayer.setTrack(7, 1);
            }
         }
         return;
      }

      this.animFrame = 49;
   }

   /**
    * Frames 0–7 fly the image 9 pixels sideways and 6 down per frame. Frames 8–12 play burst
    * images 5 + animFrame - 8 at two spots, and from frame 10 a third at 5 + animFrame - 9. Frame
    * 13 sets 49.
    */
   void drawSpark() {
      if(this.animFrame < 8) {
         Image image;
         if(this.facing == -1) {
            image = this.textImages[3 + this.animFrame % 2];
         } else {
            image = SpriteRenderer.rotateImage(this.textImages[3 + this.animFrame % 2], 4);
         }

         this.drawImageTransformed(image, 80 - this.facing * 38 + this.facing * 9 * this.animFrame, 90 - this.facing * 28 - 42 + this.animFrame * 6, 6 - this.facing * 2 | 0x20, 0);
      } else if(this.animFrame < 13) {
         if(this.animFrame == 10) {
            this.loader.soundPlayer.setTrack(6, 1);
         }

         if(this.animFrame > 9) {
            this.drawImageTransformed(this.textImages[5 + this.animFrame - 9], 90 + this.facing * 70, 95 - this.facing * 28, 0x20|1, 0);
         }

         this.drawImageTransformed(this.textImages[5 + this.animFrame - 8], 90 + this.facing * 50, 90 - this.facing * 28, 0x20|1, 0);
         this.drawImageTransformed(this.textImages[5 + this.animFrame - 8], 90 + this.facing * 45, 95 - this.facing * 28, 0x20|1, 0);
         this.slideOffset = -3 * (this.animFrame & 1);
         this.slideTarget = 0;
      } else {
         this.animFrame = 49;
      }

   }

   /**
    * Applies each card's after-effect once the damage has drained, then calls endBattle so the
    * turn moves on. The random effects need randomInt(9) >= 4.
    */
   void handleTurnEnd() {
      switch(this.cardIndex) {
      // Gives the attacker status 19 for 5 turns after 11 frames of message; processEvent later
      // heals 5 per move.
      case 5:
         if(this.animFrame == 1) {
            this.facing = (byte)(-this.facing);
         }

         this.showMessage(this.strings[17] + this.strings[19]);
         if(this.animFrame > 10) {
            this.attackerUnit.modifiers[0][0] = 19;
            this.attackerUnit.modifiers[0][1] = 5;
            this.endBattle();
         }
         break;
      // Heals the attacker by damageAmount, the per-frame step computeDamage left behind, on frame
      // 4.
      case 10:
         if(this.animFrame == 1) {
            this.facing = (byte)(-this.facing);
         }

         this.showMessage(this.strings[119] + this.strings[19]);
         this.showDamage(this.damageAmount);
         if(this.animFrame == 4) {
            this.healUnit(this.damageAmount, this.attackerUnit);
            this.endBattle();
         }
         break;
      // On success the defender gets status -24 for 5 turns, which processEvent turns into 5
      // damage per move.
      case 11:
      case 16:
         if(GameCanvas.randomInt(9) >= 4) {
            this.showMessage(this.strings[120] + this.strings[19]);
            this.defenderUnit.modifiers[0][0] = -24;
            this.defenderUnit.modifiers[0][1] = 5;
            this.setWaitTime(1500);
         }

         this.endBattle();
         break;
      case 12:
      case 15:
         // On success the defender gets status -20 for one turn, which makes processEvent skip its
         // next move.
         if(GameCanvas.randomInt(9) >= 4) {
            this.showMessage(this.strings[18] + this.strings[19]);
            this.defenderUnit.modifiers[0][0] = -20;
            this.defenderUnit.modifiers[0][1] = 1;
            this.setWaitTime(1500);
         }

         this.endBattle();
         break;
      // A second strike. On success, hitPower is set to the first hit's step and drained again
      // through updateBattleTimer. A step of 10 gives computeDamage(10) = 10 >> 2 + 1 = 3, so 10
      // drains as 3, 3, 3, 1.
      case 13:
      case 17:
         if(this.hitStage == 100) {
            this.endBattle();
            break;
         }

         if(this.hitStage == 0) {
            if(GameCanvas.randomInt(9) >= 4) {
               this.hitPower = this.damageAmount;
               this.computeDamage(this.hitPower);
               this.hitStage = 10;
               this.animFrame = 0;
               this.showDamage(-this.hitPower);
               this.setWaitTime(1500);
               break;
            }

            // A failed roll sets 100 here, and the next call ends the move.
            this.hitStage = 100;
            break;
         }

         this.updateBattleTimer();
         this.showMessage(this.strings[121] + this.strings[19]);
         break;
      case 18:
         this.defenderUnit.modifiers[1][0] = -50;
         this.defenderUnit.modifiers[1][1] = 4;
         this.endBattle();
      default:
         this.endBattle();
         break;
      // 100 / 25 = 4 gives ×8/4 in calcHit for 3 turns. Card 20's 80 truncates to 3 and gives ×7/4
      // for 4 turns.
      case 19:
         this.attackerUnit.modifiers[1][0] = 100;
         this.attackerUnit.modifiers[1][1] = 3;
         this.endBattle();
         break;
      case 20:
         this.attackerUnit.modifiers[1][0] = 80;
         this.attackerUnit.modifiers[1][1] = 4;
         this.endBattle();
         break;
      }

   }

   /**
    * Runs the same counters as paintDefeat's late frames for the second strike. hitStage 10 and up
    * drains hp, 2 to 4 counts a miss up to 5, and 100 ends the phase with animFrame 100.
    */
   void updateBattleTimer() {
      if(this.hitStage >= 10) {
         this.updateHp();
      } else if(this.hitStage >= 2) {
         this.slideOffset = 0;
         ++this.hitStage;
         if(this.hitStage == 5) {
            this.hitStage = 100;
         }
      }

      if(this.hitStage == 100) {
         this.animFrame = 100;
      }

   }

   void tickEndState() {
      this.drawAll();
      this.handleTurnEnd();
   }

   void setModeOn() {
      this.difficultyLevel = 1;
   }

   void setModeOff() {
      this.difficultyLevel = -1;
   }

   /**
    * One enemy per template row {species, level}. stats[12] gets the row index so pickNextUnit can
    * tell the units apart.
    */
   void buildUnits() {
      this.allUnitCount = (byte)this.unitTemplates.length;
      this.allUnits = new CharacterData[this.unitTemplates.length];

      for(int i = 0; i < this.unitTemplates.length; ++i) {
         this.allUnits[i] = new CharacterData(this, this.unitTemplates[i][0], this.unitTemplates[i][1]);
         this.allUnits[i].stats[12] = (byte)i;
      }

   }

   /**
    * stats[12] tags each enemy with its index for pickNextUnit and each party member with its slot
    * for sortUnits. Party modifiers are fresh, so no modifier carries into a new battle.
    */
   void initBattle() {
      this.loader.soundPlayer.stopAll();
      this.turnOrder = new byte[6];
      this.actionFlags = 0;
      this.facing = 0;
      this.buildUnits();
      this.enemyUnit = this.allUnits[0];
      this.turnPhase = 0;
      this.resetAnim();
      // Two 10×10 icons cut from sourceImages[2] for projectile cards; cardFlags[card][1] chooses
      // between them.
      this.iconImages[0] = SpriteRenderer.cropImage(this.sourceImages[2], 0, 528, 10, 10, 0);
      this.iconImages[1] = SpriteRenderer.cropImage(this.sourceImages[2], 0, 538, 10, 10, 0);

      for(int i = 0; i < this.partySize; ++i) {
         this.party[i].modifiers = new byte[4][2];
         this.party[i].stats[12] = (byte)i;
      }

   }

   /**
    * The drain step is a quarter of the total, plus one when hitPower is non-zero, so damage
    * drains in about four frames. A total of 36 gives 10 per frame, and a total of 3 gives 1.
    */
   void computeDamage(int sum) {
      this.damageAmount = (short)(sum >> 2);
      if(this.hitPower != 0) {
         ++this.damageAmount;
      }

   }

   /**
    * Builds the damage total into hitPower. With card power 40, both levels 10 and bonus stats[21
    * + element] 2: (40 + 20 - 10 - 2) × 6 = 288. With the card matching the attacker's element and
    * no other factor, 288 >> 2 = 72, then ×4 >> 3 = 36, and modifier 0 keeps 36.
    */
   void calcHit() {
      this.hitPower = (this.cardStats[this.cardIndex][0] + (2 * this.attackerUnit.stats[11] - this.defenderUnit.stats[11]) - 2) * (4 + this.attackerUnit.stats[21 + this.cardStats[this.cardIndex][3]]);
      int shift = 2;
      // Each factor multiplies and adds 3 to the shift, so it acts as a ratio over 8. Off-element
      // cards deal 7/8, a card matching the defender's element 4/8, and element 0 against 1 or 1
      // against 0 deals 10/8.
      if(this.cardStats[this.cardIndex][3] != this.attackerUnit.stats[20]) {
         this.hitPower *= 7;
         shift += 3;
      }

      if(this.cardStats[this.cardIndex][3] == this.defenderUnit.stats[20]) {
         this.hitPower *= 4;
         shift += 3;
      }

      if(this.cardStats[this.cardIndex][3] == 0 && this.defenderUnit.stats[20] == 1 || this.cardStats[this.cardIndex][3] == 1 && this.defenderUnit.stats[20] == 0) {
         this.hitPower *= 10;
         shift += 3;
      }

      this.hitPower >>= shift;
      // When the enemy attacks (actionFlags 32) in a difficultyLevel 1 battle, the factor is 3/8
      // instead of 4/8.
      if(this.difficultyLevel == 1 && this.actionFlags == 32) {
         this.hitPower *= 3;
      } else {
         this.hitPower *= 4;
      }

      this.hitPower >>= 3;
      // modifiers[1][0] is the attacker's attack modifier. Java division truncates, so 25 gives ×5/4,
      // 100 gives ×8/4 and -50 gives ×2/4.
      this.hitPower *= 4 + this.attackerUnit.modifiers[1][0] / 25;
      this.hitPower >>= 2;
      // Only elements 0 and 1 read the defender's modifiers[3][0] modifier; for example, -50 halves
      // the damage.
      if(this.cardStats[this.cardIndex][3] == 0 || this.cardStats[this.cardIndex][3] == 1) {
         this.hitPower *= 4 + this.defenderUnit.modifiers[3][0] / 25;
         this.hitPower >>= 2;
      }

      // A defender holding item 9 halves element 1 damage, and one holding item 10 halves element
      // 0 damage.
      if(this.cardStats[this.cardIndex][3] == 1 && this.defenderUnit.stats[13] == 9) {
         this.hitPower >>= 1;
      }

      if(this.cardStats[this.cardIndex][3] == 0 && this.defenderUnit.stats[13] == 10) {
         this.hitPower >>= 1;
      }

      if(this.hardMode == 1) {
         ;
      }

      // Every hit deals at least 1.
      if(this.hitPower <= 0) {
         this.hitPower = 1;
      }

   }

   /**
    * modifiers[slot] is {modifier, turns left}. mode 0 counts the turns down and stops at 0. mode 1
    * clears the modifier once the count has reached 0.
    */
   void tickModifier(CharacterData unit, int slot, int mode) {
      if(unit.modifiers[slot][1] > 0 && mode == 0) {
         --unit.modifiers[slot][1];
      }

      if(mode == 1 && unit.modifiers[slot][1] == 0) {
         unit.modifiers[slot][0] = 0;
      }

   }

   /**
    * Rolls hit or miss before the effect plays. dodge compares speed (stats[18]) plus the speed
    * modifier modifiers[2][0]. Worked: dodge 4 gives 92+4+4 = 100, and dodge -4 gives 92-4-1 = 87.
    * The squared term weighs a speed lead more than a speed deficit.
    */
   void rollHit() {
      int accuracy;
      // Card 21 always hits.
      if(this.cardIndex == 21) {
         accuracy = 100;
      } else {
         int dodge = this.attackerUnit.stats[18] + this.attackerUnit.modifiers[2][0] - this.defenderUnit.stats[18] - this.defenderUnit.modifiers[2][0];
         if(dodge > 0) {
            accuracy = 92 + dodge + (dodge * dodge >> 2);
         } else {
            accuracy = 92 + dodge - (dodge * dodge >> 4);
         }
      }

      // Cards 7 and 4 get 15 more accuracy.
      if(this.cardIndex == 7 || this.cardIndex == 4) {
         accuracy += 15;
      }

      // A defender holding item 11 takes 50 off the accuracy of element 2 cards.
      if(this.cardStats[this.cardIndex][3] == 2 && this.defenderUnit.stats[13] == 11) {
         accuracy -= 50;
      }

      // A miss leaves no step to drain.
      this.damageAmount = 0;
      // A hit sets hitStage 10 and fills hitPower and the step. A miss sets 2, where paintDefeat
      // counts to 5 and ends the move.
      if(GameCanvas.randomInt(100) < accuracy) {
         this.hitStage = 10;
         this.calcHit();
         this.computeDamage(this.hitPower);
      } else {
         this.hitStage = 2;
      }

   }

   /**
    * The party's lead has fallen. actionFlags 10 makes handleWait look for another living member,
    * or return to the title if there is none.
    */
   void enterDefeat() {
      this.showMessage(this.stringOf(this.party[0].stats[15]) + this.strings[6] + this.strings[91]);
      this.setWaitTime(1500);
      this.actionFlags = 10;
      this.resetAnim();
      this.enterMenu();
   }

   /**
    * The enemy has fallen. hitPower 0 and hitStage -100 stop the drain. If another enemy remains
    * it becomes enemyUnit and the round closes through actionFlags 32; otherwise state -15 shares
    * out experience.
    */
   void handleLoss() {
      this.hitPower = 0;
      this.hitStage = -100;
      this.showMessage(this.stringOf(this.enemyUnit.stats[15]) + this.strings[6] + this.strings[91]);
      this.setWaitTime(1500);
      this.facing = -2;
      this.animFrame = 0;
      byte oldId = this.enemyUnit.stats[12];
      this.pickNextUnit();
      // pickNextUnit leaves enemyUnit unchanged when no other enemy lives, so an unchanged tag
      // means the enemy side is beaten.
      if(oldId != this.enemyUnit.stats[12]) {
         this.actionFlags = 32;
         this.turnPhase = 1;
         this.busyState = 1;
         this.enterMenu();
      } else {
         this.stateCode = -15;
         this.actionFlags = 0;
         this.animFrame = 0;
      }

   }

   /**
    * Drains one step per call. When the defender reaches -100 it calls enterDefeat or handleLoss,
    * depending on which side took the hit.
    */
   void updateHp() {
      if(this.hitStage < 50) {
         ++this.hitStage;
      }

      if(this.defenderUnit.stats[16] <= -100) {
         if(this.actionFlags == 32) {
            this.enterDefeat();
            return;
         }

         this.handleLoss();
         return;
      }

      // Nothing left to drain ends the phase.
      if(this.hitPower == 0) {
         this.hitStage = 100;
         return;
      }

      if(this.hitStage >= 10) {
         // The last step takes only what remains: 36 in steps of 10 drains 10, 10, 10 and then 6.
         if(this.hitPower - this.damageAmount >= 0) {
            this.hitPower -= this.damageAmount;
            this.clampDown(-this.damageAmount, this.defenderUnit);
         } else {
            this.clampDown(-this.hitPower, this.defenderUnit);
            this.hitPower = 0;
         }
      }
   }

   /**
    * Applies the attacker's status from modifiers[0][0] before its move. -24 costs 5 hp, 19 restores
    * 5, and -20 skips the move. Cards 11 and 16 set -24 for 5 turns, cards 12 and 15 set -20 for 1
    * turn, and card 5 sets 19 for 5 turns.
    */
   void processEvent() {
      // 100 marks the status step as done, so the move continues in the wind-up state.
      if(this.animFrame == 100) {
         this.resetAnim();
         this.stateCode = -85;
         return;
      }

      switch(this.attackerUnit.modifiers[0][0]) {
      case -24:
         if(this.animFrame < 5) {
            this.showDamage(-5);
            this.showMessage(this.stringOf(this.attackerUnit.stats[15]) + this.strings[122] + this.strings[120]);
            break;
         }

         // Damage applies once, after 5 frames of message. Either lead may have fallen, so both
         // sides are checked.
         this.animFrame = 100;
         this.clampDown(-5, this.attackerUnit);
         if(this.party[0].stats[16] <= -100) {
            this.drawEnemyCard();
            this.enterDefeat();
            break;
         }

         if(this.enemyUnit.stats[16] <= -100) {
            this.drawPlayerCard();
            this.handleLoss();
         }
         break;
      case -20:
         // The -20 status costs the move: endBattle passes the turn without any wind-up.
         this.showMessage(this.stringOf(this.attackerUnit.stats[15]) + this.strings[18]);
         this.endBattle();
         this.setWaitTime(1500);
         return;
      case 19:
         // Heals 5 after 5 frames of the message.
         if(this.animFrame < 5) {
            this.showDamage(5);
            this.showMessage(this.strings[17] + this.strings[19]);
            break;
         }

         this.healUnit(5, this.attackerUnit);
         this.animFrame = 100;
         break;
      default:
         break;
      }
   }

   /**
    * Positive amounts are drawn with the strings[92] prefix in one color, others as signed numbers
    * in another. The text rises one pixel per frame as animFrame grows, above the side facing
    * picks.
    */
   void showDamage(int amount) {
      String text;
      if(amount > 0) {
         this.graphics.setColor(16776960);
         text = this.strings[92] + amount;
      } else {
         this.graphics.setColor(16711680);
         text = "" + amount;
      }

      this.graphics.drawString(text, 90 + 49 * this.facing, 28 - 15 * this.facing - this.animFrame, 1 | 16);
   }

   /**
    * Draws frameImages[1] with its shadow at (139, 62), the enemy's spot. It is skipped while the
    * enemy side is still loading (actionFlags 32 with busyState not 3), and the slide fields move
    * it only when facing is 1.
    */
   void drawPlayerHud() {
      if((this.actionFlags & 32) == 32 && this.busyState != 3) {
         return;
      }

      this.graphics.setColor(5246820);
      this.graphics.fillArc(117, 56, 44, 12, 0, 360);
      if(this.facing != -2) {
         if(this.facing == 1) {
            this.drawImageDirect(this.frameImages[1], 139 - this.slideOffset * this.facing, 62 + this.slideTarget, 0x20|1);
         } else {
            this.drawImageDirect(this.frameImages[1], 139, 62, 0x20|1);
         }
      }
   }

   /**
    * Caps at stats[17]. Hp -90 healed by 30 with max 20 becomes -60; healed by 200 it becomes 20.
    */
   void healUnit(int amount, CharacterData unit) {
      int value = amount + unit.stats[16];
      if(value > unit.stats[17]) {
         unit.stats[16] = unit.stats[17];
      } else {
         unit.stats[16] = (byte)value;
      }

   }

   /**
    * Floors at -100, the fallen mark: -95 with -10 becomes -100.
    */
   void clampDown(int amount, CharacterData unit) {
      int value = amount + unit.stats[16];
      if(value > -100) {
         unit.stats[16] = (byte)value;
      } else {
         unit.stats[16] = -100;
      }

   }

   /**
    * Draws frameImages[0] at (40, 118), the party side, with its shadow. It is skipped while
    * actionFlags 16 waits for a load, shaken when facing is -1, and otherwise bobs one pixel with
    * waitCounter.
    */
   public void drawEnemyHud() {
      if((this.actionFlags & 16) == 16 && this.busyState != 3) {
         return;
      }

      this.graphics.setColor(5246820);
      this.graphics.fillArc(18, 108, 44, 12, 0, 360);
      if(this.facing != 2) {
         if(this.facing == -1) {
            this.drawImageTransformed(this.frameImages[0], 40 - this.slideOffset * this.facing, 118 + this.slideTarget, 0x20|1, 0);
         } else if(this.waitCounter < 3) {
            this.drawImageTransformed(this.frameImages[0], 40, 118, 0x20|1, 0);
         } else {
            this.drawImageTransformed(this.frameImages[0], 40, 119, 0x20|1, 0);
         }
      }
   }

   /**
    * Shows the four battle parts in stages. enterMenu sets stepCount 5 so all of them show; the
    * openings start at 3.
    */
   public void drawHuds() {
      this.beginBattleScreen();
      if(this.stepCount > 1) {
         this.drawPlayerHud();
      }

      if(this.stepCount > 2) {
         this.drawPlayerCard();
      }

      if(this.stepCount > 3) {
         this.drawEnemyHud();
      }

      if(this.stepCount > 4) {
         this.drawEnemyCard();
      }

   }

   /**
    * With bold 1 the text is drawn twice, one pixel apart.
    */
   void drawShadowText(String text, int x, int y, int width, int height, int bold, int color, int anchor) {
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
      if(bold == 1) {
         this.graphics.drawString(text, x + 1, y, anchor);
      }

   }

   /**
    * Searches group 0 only, where locateItem files items below 6; returns 0 when the item is
    * absent.
    */
   byte countItem(int item) {
      for(int i = 0; i < this.itemCounts[0]; ++i) {
         if(this.itemSlots[0][i][0] == item) {
            return this.itemSlots[0][i][1];
         }
      }

      return 0;
   }

   /**
    * frameImages[4] is a 16-pixel-wide strip of icons stacked every 16 pixels. The clip shows one
    * cell, so row 3 draws the strip 48 pixels higher. The clip is set back to the full screen
    * afterwards.
    */
   void drawIconCell(int row, int x, int y) {
      if(this.frameImages[4] == null) {
         this.loadBadgeImage();
      }

      this.graphics.setClip(x, y, 16, 16);
      this.drawImageDirect(this.frameImages[4], x, y - (row << 4), 20);
      this.graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Opens list state -33. The entries and the figure shown in the last column depend on
    * mapScene.prevMap.
    */
   void setupShop() {
      this.loader.soundPlayer.stopAll();
      this.screenDirty = 0;
      this.stateCode = -33;
      this.cursorIndex = 0;
      this.scrollOffset = 0;
      this.pageSize = 5;
      if(this.mapScene.prevMap == 4) {
         this.moneyReward = 18;
         this.shopPrices = new short[]{11, 25, 21, 4, 7, 18};
      } else {
         this.moneyReward = 40;
         this.shopPrices = new short[]{6, 8, 12, 21, 26, 17, 27};
      }

   }

   /**
    * Each row shows the name for the id in shopPrices, its unitNames label through
    * cardSprites[id][3], and moneyReward.
    */
   void drawInventory() {
      this.beginDraw();
      int top = 50;
      this.graphics.setColor(12648192);
      this.graphics.drawString(this.strings[42], 15, 27, 20);
      this.graphics.drawChar('\u7ea7', 160, 27, 8 | 16);
      this.graphics.drawChar('\u522b', 174, 27, 8 | 16);
      this.listCount = (byte)this.shopPrices.length;

      // Draws rows scrollOffset up to the smaller of scrollOffset + pageSize and listCount.
      for(int x = this.scrollOffset; x < (this.scrollOffset + this.pageSize < this.listCount?this.scrollOffset + this.pageSize:this.listCount); ++x) {
         int style = 0;
         if(x == this.cursorIndex) {
            style = 3;
         }

         this.loader.drawText(this.stringOf((byte)this.shopPrices[x]), 10, top + (x - this.scrollOffset) * 16, 20, style, 16777215, 15164672);
         this.loader.drawText(this.strings[94] + this.unitNames[this.cardSprites[this.shopPrices[x]][3]] + this.strings[95], 105, top + (x - this.scrollOffset) * 16, 8 | 16, style, 16777215, 15164672);
         this.loader.drawText("" + this.moneyReward, 170, top + (x - this.scrollOffset) * 16, 8 | 16, style, 16777215, 15164672);
      }

      if(this.menuCursor >= 0) {
         this.drawPanel(71, 84, 34, 22);
         this.showMessage("\u53d1\u9001\u77ed\u4fe1\u5417?");
      }

      if(this.actionFlags == 0) {
         this.drawFooter(this.strings[48], this.strings[49]);
      }

   }

   /**
    * Item store: six items with ids 0–5 at fixed prices, six rows per page.
    */
   void setupSell() {
      this.loader.soundPlayer.stopAll();
      this.loader.soundPlayer.setTrack(2, 1);
      this.stateCode = 18;
      this.screenDirty = 0;
      this.cursorIndex = 0;
      this.scrollOffset = 0;
      this.pageSize = 6;
      this.frameCount = 0;
      this.shopPrices = new short[]{65, 100, 150, 125, 130, 120};
   }

   /**
    * Each row shows the item icon, its name, the count owned from countItem and its price; the
    * gold total is drawn at the bottom.
    */
   void drawShopList() {
      this.beginDraw();
      int top = 50;
      this.graphics.setColor(12648192);
      this.graphics.drawString(this.strings[30], 15, 27, 20);
      this.graphics.drawString(this.strings[31] + this.strings[32], 124, 27, 8 | 16);
      this.graphics.drawString(this.strings[33], 168, 27, 8 | 16);
      this.listCount = 6;

      for(int i = this.scrollOffset; i < (this.scrollOffset + this.pageSize < this.listCount?this.scrollOffset + this.pageSize:this.listCount); ++i) {
         int style = 0;
         if(i == this.cursorIndex) {
            style = 3;
         }

         this.drawIconCell(i, 5, top + (i - this.scrollOffset) * 16);
         this.loader.drawText(this.itemName((byte)i), 20, top + (i - this.scrollOffset) * 16, 20, style, 16777215, 15164672);
         this.loader.drawText("" + this.countItem(i), 105, top + (i - this.scrollOffset) * 16, 8 | 16, style, 16777215, 15164672);
         this.loader.drawText("" + this.shopPrices[i], 170, top + (i - this.scrollOffset) * 16, 8 | 16, style, 16777215, 15164672);
      }

      this.graphics.setColor(12648192);
      this.graphics.drawString(this.strings[98] + this.strings[97] + this.gold, 88, 203, 1 | 64);
      if(this.menuCursor >= 0) {
         this.drawPanel(71, 93, 34, 22);
      }

      this.drawFooter(this.strings[48], this.strings[49]);
   }

   void beginDraw() {
      this.screenDirty = 1;
      this.loader.drawSky(this.graphics);
      this.loader.drawBackground(this.graphics, this.painter);
   }

   /**
    * Rows here are 20 pixels apart; active 1 gives text style 3.
    */
   void drawRow(int active, int i, int top) {
      int y = top + (i - this.scrollOffset) * 20;
      this.drawIconCell(this.itemSlots[this.tabIndex][i][0], 44, y);
      this.loader.drawText(this.itemName(this.itemSlots[this.tabIndex][i][0]), 63, y - 2, 0, 3 * active, 16777215, 15164672);
      this.loader.drawText("" + this.itemSlots[this.tabIndex][i][1], 129, y - 2, 8 | 16, 3 * active, 16777215, 15164672);
   }

   /**
    * Item bag. tabIndex picks group 0, 1 or 2 of itemSlots and the title. The selected row's
    * description is wrapped once into loader.textLines and redrawn by drawPartyLines until
    * detailText is cleared.
    */
   void drawTabs() {
      this.beginScreen();
      this.graphics.drawImage(this.loader.images[5], 88, 26, 1 | 16);
      String title;
      if(this.tabIndex == 0) {
         title = this.strings[35] + this.strings[30];
      } else if(this.tabIndex == 1) {
         title = this.strings[36] + this.strings[30];
      } else {
         title = this.strings[37] + this.strings[30];
      }

      this.loader.drawText(title, 88, 27, 1 | 16, 1, 12648192, 0);
      // The side arrows move out and back as advanceBlink cycles animFrame from 0 to 4.
      this.drawArrows(0, 48 - this.animFrame, 128 + this.animFrame, 36, 255);
      int top = 52;
      this.listCount = this.itemCounts[this.tabIndex];
      this.pageSize = 4;

      for(int i = this.scrollOffset; i < (this.scrollOffset + this.pageSize < this.listCount?this.scrollOffset + this.pageSize:this.listCount); ++i) {
         if(i == this.cursorIndex) {
            this.drawRow(1, i, top);
         } else {
            this.drawRow(0, i, top);
         }
      }

      this.drawFooter(this.strings[50], this.strings[49]);
      if(this.itemCounts[this.tabIndex] > 0) {
         if(this.detailText == null) {
            this.detailText = this.rowLabels[this.itemSlots[this.tabIndex][this.cursorIndex][0]];
            this.loader.wrapText(this.detailText, 86);
         }

         this.drawPartyLines();
      }

      this.computeScrollFlags();
      this.drawArrows(1, 48 - this.animFrame, 128 + this.animFrame, 60, this.scrollFlags);
      this.advanceBlink();
      if(this.menuCursor != -1) {
         // The popup is centered vertically: 208 minus its height, halved.
         this.drawPanel(71, 208 - 18 * this.menuItems.length - 4 >> 1, 34, 18 * this.menuItems.length + 4);
      }

   }

   /**
    * Popup for the selected bag row. Group 0 offers strings[1] except while equipping (actionFlags
    * 6). Group 1 offers strings[53] outside battle or while equipping. Every version ends with
    * strings[49].
    */
   void buildMenu() {
      if(this.actionFlags != 6 && this.tabIndex == 0 && this.itemCounts[this.tabIndex] > 0) {
         this.menuItems = new String[]{this.strings[1], this.strings[49]};
      } else if(this.battleMode != 1 && this.tabIndex == 1 && this.itemCounts[this.tabIndex] > 0 || this.actionFlags == 6 && this.tabIndex == 1 && this.itemCounts[this.tabIndex] > 0) {
         this.menuItems = new String[]{this.strings[53], this.strings[49]};
      } else {
         this.menuItems = new String[]{this.strings[49]};
      }

      this.menuCursor = 0;
   }

   /**
    * Handles the bag popup. Entries are compared with == against strings[] elements, so they must
    * be the very String objects buildMenu stored, not copies.
    */
   void handleNavigate() {
      if(this.lastKey == KEY_DOWN && this.menuCursor < this.menuItems.length - 1) {
         ++this.menuCursor;
      } else if(this.lastKey == KEY_UP && this.menuCursor > 0) {
         --this.menuCursor;
      } else if(this.lastKey != KEY_SOFT_LEFT && this.lastKey != KEY_NUM5) {
         if(this.lastKey == KEY_SOFT_RIGHT) {
            this.menuCursor = -1;
         }
      } else if(this.menuItems[this.menuCursor] == this.strings[1]) {
         // Item 5 works only in a difficultyLevel 1 battle. It starts state -19 with the capture
         // arc from (0, 103): the first frame moves 6 right and 20 up, and every later rise is 2
         // smaller as gravity 2 adds up.
         if(this.itemSlots[this.tabIndex][this.cursorIndex][0] == 5) {
            if(this.battleMode == 1) {
               if(this.difficultyLevel == 1) {
                  this.stateCode = -19;
                  this.scrollOffset = 0;
                  this.tabIndex = 0;
                  this.cursorIndex = 0;
                  this.refreshPlayer();
                  this.screenDirty = 0;
                  this.menuCursor = -1;
                  this.menuItems = null;
                  this.effectDy = -18;
                  this.effectDx = 6;
                  this.animFrame = 0;
                  this.messageX = 0;
                  this.messageY = 103;
               } else {
                  this.postMessage(this.strings[8] + this.strings[34] + this.strings[40] + this.strings[42], 1);
                  this.setWaitTime(1500);
               }
            } else {
               this.postMessage(this.strings[123] + this.strings[1], 1);
            }
         } else if(this.battleMode != 1 && (this.itemSlots[this.tabIndex][this.cursorIndex][0] == 3 || this.itemSlots[this.tabIndex][this.cursorIndex][0] == 4)) {
            this.postMessage(this.strings[123] + this.strings[1], 1);
         } else {
            // Other items need a target. actionFlags 9 and the saved group, row and scroll send
            // the party list's confirm to applyRecipe.
            this.actionFlags = 9;
            this.groupIndex = this.tabIndex;
            this.rowIndex = this.cursorIndex;
            this.savedCursor = 0;
            this.savedIndex = this.scrollOffset;
            this.scrollOffset = 0;
            this.cursorIndex = 0;
            this.openCommand();
         }
      } else if(this.menuItems[this.menuCursor] == this.strings[53]) {
         // While equipping from the party list (actionFlags 6) the item goes straight to the unit
         // in savedCursor. Otherwise actionFlags 7 opens the party list to choose one.
         if(this.actionFlags == 6) {
            this.groupIndex = this.tabIndex;
            this.rowIndex = this.cursorIndex;
            this.equipItem(this.itemSlots[this.groupIndex][this.rowIndex][0]);
            this.cursorIndex = this.savedCursor;
         } else {
            this.actionFlags = 7;
            this.groupIndex = this.tabIndex;
            this.rowIndex = this.cursorIndex;
            this.savedIndex = this.scrollOffset;
            this.scrollOffset = 0;
            this.cursorIndex = 0;
         }

         this.openCommand();
      } else {
         this.menuCursor = -1;
      }

   }

   /**
    * Bag keys with no popup open. Left and right switch among the 3 groups with wrap and reset the
    * cursor; up and down move with paging; soft right goes back to where the bag was opened from.
    */
   void handleSelect() {
      if(this.menuCursor == -1) {
         if(this.lastKey != KEY_SOFT_LEFT && this.lastKey != KEY_NUM5) {
            if(this.lastKey != KEY_LEFT && this.lastKey != KEY_RIGHT) {
               if(this.lastKey == KEY_SOFT_RIGHT) {
                  if(this.actionFlags == 6) {
                     this.actionFlags = 2;
                     this.cursorIndex = this.savedCursor;
                     this.scrollOffset = (byte)this.savedIndex;
                     this.savedIndex = 0;
                     this.openCommand();
                  } else if(this.battleMode == 1) {
                     this.cursorIndex = 0;
                     this.refreshPlayer();
                     this.enterMenu();
                     this.frameCount = 0;
                  } else {
                     this.leaveBattle();
                  }
               } else {
                  this.pageSize = 4;
                  byte previous = this.cursorIndex;
                  this.moveCursor(this.itemCounts[this.tabIndex]);
                  // A new row needs a new description.
                  if(previous != this.cursorIndex) {
                     this.detailText = null;
                  }
               }
            } else {
               this.handleMenuKeys(3, this.itemCounts[this.tabIndex], 17, 1, 0);
               this.scrollOffset = 0;
               this.detailText = null;
            }
         } else {
            this.buildMenu();
         }
      } else {
         this.handleNavigate();
      }

   }

   /**
    * title is compared with the literal "" by reference, so only that literal skips the text.
    */
   void drawHeader(String title) {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, 176, 23);
      this.graphics.setColor(13421772);
      this.graphics.drawLine(0, 0, 176, 0);
      this.graphics.drawLine(0, 2, 176, 2);
      this.graphics.drawLine(0, 21, 176, 21);
      this.graphics.drawLine(0, 23, 176, 23);
      this.graphics.setColor(3355443);
      if(title != "") {
         this.graphics.drawString(title, 8, 19, 0x40|4);
      }

   }

   /**
    * Rounded box with a separate 15-pixel strip along its bottom edge.
    */
   void drawWindow(int x, int y, int width, int height) {
      this.graphics.setColor(16768193);
      this.graphics.fillRoundRect(x, y, width + 1, height + 1, 6, 6);
      this.graphics.setColor(5066061);
      this.graphics.drawRoundRect(x, y, width, height, 6, 6);
      this.graphics.setColor(16617574);
      this.graphics.drawLine(x + 1, y + height - 15, x + width - 1, y + height - 15);
      this.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 15 - 1, 5, 5);
      this.graphics.drawRoundRect(x + 1, y + height - 15, width - 2, 14, 5, 5);
   }

   /**
    * Drops the party-side sprite and asks handleState to load the one for the current cursor.
    */
   void resetSprite() {
      this.frameImages[0] = null;
      this.busyState = 1;
   }

   /**
    * Moves the cursor and pages the window. With pageSize 5 and 8 rows, DOWN from row 4 at offset
    * 0 moves the window to offset 1 and the cursor to 5. Once offset + 5 reaches 8, the cursor
    * moves alone up to row 7. A sound plays only when the cursor moved.
    */
   void moveCursor(int count) {
      byte previous = this.cursorIndex;
      if(this.lastKey == KEY_UP) {
         if(this.scrollOffset > 0) {
            if(this.cursorIndex > this.scrollOffset) {
               --this.cursorIndex;
            } else {
               --this.scrollOffset;
               --this.cursorIndex;
            }
         } else if(this.cursorIndex > 0) {
            --this.cursorIndex;
         }
      } else if(this.lastKey == KEY_DOWN) {
         if(this.scrollOffset + this.pageSize < count) {
            if(this.cursorIndex < this.scrollOffset + this.pageSize - 1) {
               ++this.cursorIndex;
            } else {
               ++this.scrollOffset;
               ++this.cursorIndex;
            }
         } else if(this.cursorIndex < count - 1) {
            ++this.cursorIndex;
         }
      }

      if(previous != this.cursorIndex) {
         this.loader.soundPlayer.setTrack(2, 1);
      }

   }

   /**
    * Like beginDraw, but also lets the loader draw its own layer between sky and background.
    */
   void beginScreen() {
      this.screenDirty = 1;
      this.loader.drawSky(this.graphics);
      this.loader.drawAll();
      this.loader.drawBackground(this.graphics, this.painter);
   }

   /**
    * Party or reserve name list, drawn only after handleState has loaded the selected unit's
    * sprite.
    */
   void drawUnitList(CharacterData[] units) {
      if(this.busyState != 3 && this.busyState != 3) {
         return;
      }

      this.beginScreen();
      if(this.listCount == 0) {
         this.drawHeader(this.strings[39] + this.strings[42]);
         this.drawFooter("", this.strings[49]);
         return;
      }

      // Swap animation. When waitCounter is 0 the two units' data is exchanged at once. The clip
      // then opens both rows by 6 pixels per frame around their middle, and after 6 frames
      // actionFlags returns to 0.
      if(this.actionFlags == 3) {
         if(this.waitCounter == 0) {
            this.swapUnits(units[this.savedCursor], units[this.cursorIndex]);
            this.cursorIndex = this.savedCursor;
         } else if(this.waitCounter > 6) {
            this.actionFlags = 0;
         }

         ++this.waitCounter;
      }

      for(int i = this.scrollOffset; i < (this.scrollOffset + this.pageSize < this.listCount?this.scrollOffset + this.pageSize:this.listCount); ++i) {
         if(this.actionFlags == 3) {
            if(i != this.savedCursor && i != this.cursorIndex) {
               this.graphics.setClip(52, 42 + 17 * (i - this.scrollOffset), 72, 15);
               this.drawShadowText(this.stringOf(units[i].stats[15]), 88, 42 + 17 * (i - this.scrollOffset), 72, 15, 0, 16777215, 1 | 16);
            } else {
               this.graphics.setClip(52, 42 + 17 * (i - this.scrollOffset) + 8 - this.waitCounter * 3, 72, this.waitCounter * 6);
               this.drawShadowText(this.stringOf(units[i].stats[15]), 88, 42 + 17 * (i - this.scrollOffset), 72, 15, 0, 16777215, 1 | 16);
            }
         } else if(i == this.cursorIndex) {
            this.graphics.drawImage(this.loader.images[5], 88, 39 + 17 * (i - this.scrollOffset), 1 | 16);
            this.drawShadowText(this.stringOf(units[i].stats[15]), 88, 42 + 17 * (i - this.scrollOffset), 72, 15, 1, 12648192, 1 | 16);
         } else {
            this.drawShadowText(this.stringOf(units[i].stats[15]), 88, 42 + 17 * (i - this.scrollOffset), 72, 15, 0, 16777215, 1 | 16);
         }
      }

      this.graphics.setClip(0, 0, 176, 208);
      // While picking a swap target (actionFlags 1), the first unit's name is redrawn in another
      // color if its row is among the 5 on screen.
      if(this.actionFlags == 1 && this.savedCursor < this.scrollOffset + 5 && this.savedCursor >= this.scrollOffset) {
         this.drawShadowText(this.stringOf(units[this.savedCursor].stats[15]), 88, 42 + 17 * (this.savedCursor - this.scrollOffset), 72, 15, 0, 8421504, 1 | 16);
         this.drawHeader(this.strings[60] + this.strings[42]);
         this.drawFooter(this.strings[52], this.strings[49]);
      } else if(this.actionFlags == 7) {
         this.drawHeader(this.strings[45] + this.strings[46] + this.strings[42] + this.strings[53] + this.strings[88]);
         this.drawFooter(this.strings[53], this.strings[49]);
      } else if(this.actionFlags == 9) {
         this.drawHeader(this.strings[47] + this.strings[46] + this.strings[42] + this.strings[1] + this.strings[88]);
         this.drawFooter(this.strings[1], this.strings[49]);
      } else {
         if(units[this.cursorIndex].stats[16] <= -100) {
            this.drawHeader(this.strings[7]);
         }

         this.graphics.setColor(16777215);
         // Shows the position as cursor + 1, strings[93] and the count; cursor 2 of 7 rows shows 3
         // and 7.
         this.graphics.drawString("" + (this.cursorIndex + 1) + this.strings[93] + this.listCount, 128, 23, 8 | 16);
         if(this.menuCursor != -1) {
            this.drawFooter(this.strings[52], this.strings[49]);
         } else {
            this.drawFooter(this.strings[51], this.strings[49]);
         }
      }

      this.computeScrollFlags();
      this.drawArrows(1, 37 - this.animFrame, 130 + this.animFrame, 123, this.scrollFlags);
      this.advanceBlink();
      if(this.busyState == 3) {
         this.drawImageDirect(this.frameImages[0], 88, 178, 0x20|1);
      }

      if(this.menuCursor >= 0) {
         this.drawPanel(71, 208 - 18 * this.menuItems.length - 4 >> 1, 34, 18 * this.menuItems.length + 4);
      }
   }

   /**
    * Keys for the party (-35) and reserve (-45) lists, ignored until the sprite is loaded. Confirm
    * acts by actionFlags: 0 opens the command popup, 7 equips the chosen item on this unit, 9
    * applies the chosen item and 1 completes a swap pick.
    */
   void handleKey() {
      if(this.busyState != 3 && this.busyState != 4) {
         return;
      }

      if(this.menuCursor == -1) {
         if(this.lastKey != KEY_NUM5 && this.lastKey != KEY_SOFT_LEFT) {
            if(this.lastKey == KEY_SOFT_RIGHT) {
               if(this.actionFlags != 9 && this.actionFlags != 7) {
                  // Leaving the party list in battle needs a living lead, because the lead fights
                  // next.
                  if(this.stateCode == -35 && this.battleMode == 1) {
                     if(this.party[0].stats[16] > -100) {
                        this.cursorIndex = 0;
                        this.actionFlags = 0;
                        this.busyState = 3;
                        this.refreshPlayer();
                        this.enterMenu();
                        this.frameCount = 0;
                     } else {
                        this.postMessage(this.strings[124] + this.strings[52] + this.strings[10] + this.strings[42], 1);
                     }
                  } else if(this.stateCode == -35 && this.battleMode == 0) {
                     this.leaveBattle();
                  } else if(this.stateCode == -35 && this.battleMode == 2) {
                     this.cursorIndex = 0;
                     this.openItem();
                  } else if(this.stateCode == -45) {
                     this.cursorIndex = 1;
                     this.openItem();
                  }
               } else {
                  // Leaving a target pick returns to the bag at the saved scroll position.
                  this.scrollOffset = (byte)this.savedIndex;
                  this.savedIndex = this.scrollOffset;
                  this.openTarget();
               }
            } else if(this.listCount > 0) {
               byte previous = this.cursorIndex;
               this.pageSize = 5;
               this.moveCursor(this.listCount);
               if(previous != this.cursorIndex) {
                  this.resetSprite();
               }
            }
         } else if(this.actionFlags == 0 && this.listCount != 0) {
            this.menuCursor = 0;
         } else if(this.actionFlags == 7) {
            // State -16 waits out equipItem's popup, and then updateMessage reopens the bag
            // (pendingState -25).
            this.pendingState = -25;
            this.savedCursor = this.cursorIndex;
            this.equipItem(this.itemSlots[this.groupIndex][this.rowIndex][0]);
            this.scrollOffset = (byte)this.savedIndex;
            this.stateCode = -16;
         } else if(this.actionFlags == 9) {
            this.savedCursor = this.cursorIndex;
            this.applyRecipe();
         } else if(this.actionFlags == 1) {
            // Picking the same unit cancels; another unit starts the swap animation.
            if(this.cursorIndex != this.savedCursor) {
               this.actionFlags = 3;
               this.waitCounter = 0;
            } else {
               this.actionFlags = 0;
               this.waitCounter = 0;
            }
         }
      } else {
         this.handleCommand();
      }
   }

   /**
    * Cycles animFrame through 0 to 4 for the blinking arrows.
    */
   void advanceBlink() {
      if(this.animFrame > 3) {
         this.animFrame = 0;
      } else {
         ++this.animFrame;
      }

   }

   /**
    * From the reserve the unit is dropped and later rows move up. From the party, removeUnit keeps
    * at least one member. The cursor then steps back if it was on the last row: removing row 4 of
    * 5 leaves the cursor on 3.
    */
   void removeFromDeck() {
      if(this.stateCode != -35) {
         this.reserve[this.cursorIndex] = null;

         for(int i = this.cursorIndex; i < this.reserveSize - 1; ++i) {
            this.reserve[i] = this.reserve[i + 1];
         }

         --this.reserveSize;
         this.listCount = this.reserveSize;
      } else {
         if(this.removeUnit(this.cursorIndex) == -1) {
            this.postMessage(this.strings[96] + this.strings[54] + this.strings[42], 1);
         }

         this.listCount = this.partySize;
      }

      if(this.cursorIndex == this.listCount) {
         --this.cursorIndex;
         if(this.cursorIndex < this.scrollOffset) {
            this.scrollOffset = this.cursorIndex;
         }
      }

      if(this.listCount == 0) {
         this.cursorIndex = 0;
         this.scrollOffset = 0;
         return;
      }

      this.resetSprite();
   }

   /**
    * Needs another living party member so the party can still fight. The unit's held item returns
    * to the bag, and its hp, card uses and modifiers are reset before it joins the reserve.
    */
   void moveToDeck() {
      if(this.reserveSize >= 50) {
         this.postMessage(this.strings[82] + this.strings[42] + this.strings[44], 0);
         return;
      }

      int available = 0;

      for(int i = 0; i < this.partySize; ++i) {
         if(i != this.cursorIndex && this.party[i].stats[16] > -100) {
            available = 1;
            break;
         }
      }

      if(available == 1) {
         if(this.party[this.cursorIndex].stats[13] != -1) {
            this.adjustItem(this.party[this.cursorIndex].stats[13], 1);
            this.party[this.cursorIndex].stats[13] = -1;
         }

         this.resetUnitStats(this.party[this.cursorIndex]);
         this.reserve[this.reserveSize] = this.party[this.cursorIndex];
         ++this.reserveSize;

         for(int i = this.cursorIndex; i < this.partySize - 1; ++i) {
            this.party[i] = this.party[i + 1];
         }

         --this.partySize;
         this.listCount = this.partySize;
         if(this.cursorIndex == this.partySize) {
            --this.cursorIndex;
         }

         this.resetSprite();
         return;
      }

      this.postMessage(this.strings[96] + this.strings[54] + this.strings[42], 1);
   }

   /**
    * Exchanges the stats and modifiers references between the two objects. The array slots keep their
    * objects while the units trade places, so anything holding one of these objects, such as
    * attackerUnit, sees the other unit's data afterwards.
    */
   void swapUnits(CharacterData first, CharacterData second) {
      CharacterData temp = new CharacterData();
      temp.stats = first.stats;
      temp.modifiers = first.modifiers;
      first.stats = second.stats;
      first.modifiers = second.modifiers;
      second.stats = temp.stats;
      second.modifiers = temp.modifiers;
   }

   /**
    * Moves the selected reserve unit to the end of a party with fewer than 5 members; later
    * reserve rows move up.
    */
   void addToParty() {
      if(this.partySize < 5) {
         this.party[this.partySize] = this.reserve[this.cursorIndex];
         ++this.partySize;

         for(int i = this.cursorIndex; i < this.reserveSize - 1; ++i) {
            this.reserve[i] = this.reserve[i + 1];
         }

         --this.reserveSize;
         this.listCount = this.reserveSize;
         if(this.cursorIndex == this.reserveSize) {
            --this.cursorIndex;
         }

         if(this.reserveSize == 0) {
            this.cursorIndex = 0;
            return;
         }

         this.resetSprite();
         return;
      }

      this.postMessage(this.strings[8] + this.strings[20] + this.strings[42], 1);
   }

   /**
    * Clears the shake, the projectile points and the frame and damage counters before the next
    * phase.
    */
   void resetAnim() {
      this.slideOffset = 0;
      this.slideTarget = 0;
      this.cardShape = null;
      this.animFrame = 0;
      this.hitStage = 0;
   }

   /**
    * Returns to the battle command tabs (-70) with all hud parts shown. Coming from the bag (-25)
    * selects tab 1, and coming from the party list leaves the cursor at 1.
    */
   void enterMenu() {
      if(this.stateCode == -25) {
         this.screenDirty = 0;
         this.tabIndex = 1;
         this.cursorIndex = 0;
      } else if(this.stateCode == -35) {
         this.screenDirty = 0;
         this.tabIndex = 0;
         this.cursorIndex = 1;
      } else {
         this.tabIndex = 0;
         this.cursorIndex = 0;
      }

      this.facing = 0;
      this.stepCount = 5;
      this.stateCode = -70;
      this.waitCounter = 0;
      // Four tabs, matching handleMenuKeys(4, ...) in onKey's -70 case.
      this.menuItems = new String[]{this.strings[54], this.strings[55], this.strings[42], this.strings[56]};
   }

   /**
    * Drives the battle while the menu is busy, keyed by actionFlags and busyState. 10 looks for a
    * new lead. 16 with a load pending calls setupTurn(0), which with actionFlags already set only
    * picks the enemy's card. 16, 32 and 48 with the sprite ready close the current move through
    * endBattle.
    */
   void handleWait() {
      if(this.actionFlags == 10) {
         // Slot 0 holds the fallen lead, so the search starts at 1.
         for(int i = 1; i < this.partySize; ++i) {
            if(this.party[i].stats[16] > -100) {
               this.actionFlags = 0;
               // turnPhase 1 makes the next endBattle end the round once the new lead is chosen.
               this.turnPhase = 1;
               this.openCommand();
               return;
            }
         }

         this.showMessage(this.strings[125]);
         this.setWaitTime(1500);
         this.menuItems = null;
         this.openMainMenu();
         return;
      }

      if(this.actionFlags == 16 && this.busyState == 1) {
         this.setupTurn(0);
      } else if(this.actionFlags == 16 && this.busyState == 3) {
         this.endBattle();
      } else if(this.actionFlags == 32 && this.busyState == 3) {
         this.showMessage(this.strings[40] + this.strings[41] + this.strings[42]);
         this.setWaitTime(1500);
         this.endBattle();
      } else if(this.actionFlags == 48 && this.busyState == 3) {
         this.showMessage(this.strings[40] + this.strings[41] + this.strings[42]);
         this.setWaitTime(1500);
         this.turnPhase = 1;
         this.endBattle();
      }

   }

   /**
    * Opens the party list (-35). battleMode records where from: 1 battle, 2 item menu, 0 map; a
    * return from the detail page (-55) restores the cursor instead.
    */
   void openCommand() {
      if(this.actionFlags != 9 && this.actionFlags != 7) {
         this.actionFlags = 0;
      }

      if(this.stateCode == -70) {
         this.battleMode = 1;
         this.scrollOffset = 0;
         this.cursorIndex = 0;
      } else if(this.stateCode == -65) {
         this.battleMode = 2;
         this.scrollOffset = 0;
         this.cursorIndex = 0;
      } else if(this.stateCode == -25) {
         this.battleMode = this.battleMode;
      } else if(this.stateCode == -55) {
         this.cursorIndex = this.savedCursor;
      } else {
         this.scrollOffset = 0;
         this.battleMode = 0;
         this.cursorIndex = 0;
      }

      this.screenDirty = 0;
      this.pageSize = 5;
      this.stateCode = -35;
      if(this.partySize > 0) {
         // resetOne asks for the cursor unit's sprite; an empty party has nothing to load, so it
         // is marked ready.
         this.resetOne();
      } else {
         this.busyState = 3;
      }

      this.frameCount = 0;
      this.buildCommandMenu();
      this.menuCursor = -1;
   }

   /**
    * Opens the reserve list (-45), restoring the row after a detail page.
    */
   void openSkill() {
      this.cursorIndex = 0;
      if(this.stateCode == -55) {
         this.cursorIndex = this.savedCursor;
      }

      this.pageSize = 5;
      this.battleMode = 3;
      this.stateCode = -45;
      this.screenDirty = 0;
      this.buildCommandMenu();
      if(this.reserveSize == 0) {
         this.busyState = 3;
      } else {
         this.resetOne();
      }

      this.menuCursor = -1;
   }

   /**
    * Menu -65: the first entry opens the party list, the second the reserve, the third leaves.
    */
   void openItem() {
      this.loader.soundPlayer.stopAll();
      this.loader.soundPlayer.setTrack(2, 1);
      this.stateCode = -65;
      this.screenDirty = 0;
      this.scrollOffset = 0;
      this.resetOne();
      this.menuItems = new String[]{this.strings[59] + this.strings[42], this.strings[61] + this.strings[42], this.strings[49]};

      for(int i = 0; i < this.menuItems.length; ++i) {
         this.menuItems[i] = this.loader.spacedText(4, this.menuItems[i]);
      }

   }

   /**
    * Opens the detail page (-55) for the selected unit; savedCursor keeps the list row for the way
    * back.
    */
   void openDetail() {
      if(this.stateCode == -45) {
         this.inspectUnit = this.reserve[this.cursorIndex];
      } else {
         this.inspectUnit = this.party[this.cursorIndex];
      }

      this.busyState = 1;
      this.detailText = null;
      this.savedCursor = this.cursorIndex;
      this.screenDirty = 0;
      this.stateCode = -55;
      this.actionFlags = 0;
      this.tabIndex = 0;
      this.cursorIndex = 0;
      this.menuCursor = -1;
   }

   void backFromMenu() {
      this.resetSprite();
      if(this.battleMode == 3) {
         this.openSkill();
      } else {
         this.openCommand();
      }

   }

   void resetOne() {
      this.resetSprite();
   }

   void noop() {}

   /**
    * Opens the bag (-25) at groupIndex and rowIndex, clamped to the last row of that group.
    */
   void openTarget() {
      this.loader.soundPlayer.stopAll();
      this.loader.soundPlayer.setTrack(2, 1);
      if(this.stateCode == -35) {
         if(this.actionFlags != 6) {
            this.actionFlags = 0;
         }
      } else if(this.stateCode == -70) {
         this.battleMode = 1;
         this.actionFlags = 0;
         this.groupIndex = 0;
         this.rowIndex = 0;
         this.scrollOffset = 0;
      } else if(this.stateCode == 99) {
         this.scrollOffset = 0;
         this.groupIndex = 0;
         this.rowIndex = 0;
      } else {
         this.actionFlags = 0;
      }

      this.tabIndex = this.groupIndex;
      this.cursorIndex = this.rowIndex;
      // Row 4 in a group with 3 rows becomes row 2.
      if(this.cursorIndex >= this.itemCounts[this.tabIndex] && this.itemCounts[this.tabIndex] > 0) {
         this.cursorIndex = (byte)(this.itemCounts[this.tabIndex] - 1);
      }

      this.detailText = null;
      this.frameCount = 0;
      this.screenDirty = 0;
      this.stateCode = -25;
      this.pageSize = 5;
      this.menuCursor = -1;
   }

   /**
    * Popup entries for each list screen; handleCommand tells them apart by reference against
    * strings[].
    */
   void buildCommandMenu() {
      this.loader.soundPlayer.stopAll();
      this.loader.soundPlayer.setTrack(2, 1);
      if(this.stateCode == -45) {
         this.menuItems = new String[]{this.strings[50], this.strings[57], this.strings[58], this.strings[49]};
      } else if(this.stateCode == -35) {
         if(this.battleMode == 1) {
            this.menuItems = new String[]{this.strings[50], this.strings[10], this.strings[49]};
         } else if(this.battleMode == 2) {
            this.menuItems = new String[]{this.strings[50], this.strings[59], this.strings[58], this.strings[49]};
         } else if(this.partySize > 1) {
            this.menuItems = new String[]{this.strings[50], this.strings[60], this.strings[36], this.strings[58], this.strings[49]};
         } else {
            this.menuItems = new String[]{this.strings[50], this.strings[36], this.strings[49]};
         }
      } else if(this.stateCode == -25) {
         this.menuItems = new String[]{this.strings[59], this.strings[61], this.strings[49]};
      } else if(this.stateCode == -65) {
         this.menuItems = new String[]{this.strings[59], this.strings[61], this.strings[49]};
      }

   }

   /**
    * Handles the command popup of the party and reserve lists. Up and down move the highlight,
    * soft right closes it, and confirm acts on the chosen strings[] entry for the unit at
    * cursorIndex.
    */
   void handleCommand() {
      if(this.lastKey == KEY_DOWN && this.menuCursor < this.menuItems.length - 1) {
         ++this.menuCursor;
      } else if(this.lastKey == KEY_UP && this.menuCursor > 0) {
         --this.menuCursor;
      } else if(this.lastKey != KEY_SOFT_LEFT && this.lastKey != KEY_NUM5) {
         if(this.lastKey == KEY_SOFT_RIGHT) {
            if(this.stateCode == -65) {
               this.leaveBattle();
            }

            this.menuCursor = -1;
            // Soft right in the submenu returns to the main popup.
            if(this.actionFlags == 2) {
               this.actionFlags = 0;
               this.buildCommandMenu();
               this.menuCursor = 0;
            }
         }
      } else if(this.stateCode == -35) {
         if(this.menuItems[this.menuCursor] == this.strings[50]) {
            this.openDetail();
         } else if(this.menuItems[this.menuCursor] == this.strings[60]) {
            this.actionFlags = 1;
            this.savedCursor = this.cursorIndex;
            this.menuCursor = -1;
         } else if(this.menuItems[this.menuCursor] == this.strings[36]) {
            // strings[36] opens a submenu, marked by actionFlags 2, with strings[62], strings[63]
            // and back.
            this.actionFlags = 2;
            String[] subItems = new String[]{this.strings[62], this.strings[63], this.strings[49]};
            this.savedCursor = this.cursorIndex;
            this.menuCursor = 0;
            this.menuItems = subItems;
         } else if(this.menuItems[this.menuCursor] == this.strings[59]) {
            this.moveToDeck();
            this.menuCursor = -1;
         } else if(this.menuItems[this.menuCursor] == this.strings[62]) {
            this.actionFlags = 6;
            this.groupIndex = 1;
            this.rowIndex = 0;
            this.savedCursor = this.cursorIndex;
            this.savedIndex = this.scrollOffset;
            this.menuCursor = -1;
            this.openTarget();
         } else if(this.menuItems[this.menuCursor] == this.strings[63]) {
            // strings[63] returns the held item to the bag.
            if(this.party[this.cursorIndex].stats[13] != -1) {
               this.adjustItem(this.party[this.cursorIndex].stats[13], 1);
               this.postMessage(this.stringOf(this.party[this.cursorIndex].stats[15]) + this.strings[63] + this.itemName(this.party[this.cursorIndex].stats[13]), 1);
               this.party[this.cursorIndex].stats[13] = -1;
            } else {
               this.postMessage(this.stringOf(this.party[this.cursorIndex].stats[15]) + this.strings[39] + this.strings[36], 1);
            }
         } else if(this.menuItems[this.menuCursor] == this.strings[58]) {
            this.removeFromDeck();
            this.menuCursor = -1;
         } else if(this.menuItems[this.menuCursor] == this.strings[10]) {
            // strings[10] makes the selected living unit the lead by exchanging data with slot 0.
            if(this.party[this.cursorIndex].stats[16] <= -100) {
               this.postMessage(this.stringOf(this.party[this.cursorIndex].stats[15]) + this.strings[8] + this.strings[10], 1);
               this.menuCursor = -1;
            } else if(this.cursorIndex != 0) {
               this.swapUnits(this.party[0], this.party[this.cursorIndex]);
               this.menuCursor = -1;
               this.resetSprite();

               // Appends the new lead's tag to turnOrder unless it is already there. With
               // turnOrder {1, 2} and tag 0 switching in: at i = 1 the entry 2 differs and i
               // equals the count, so the result is {2, 2, 0}.
               for(int i = 1; i <= this.turnOrder[0] && this.turnOrder[i] != this.party[0].stats[12]; ++i) {
                  if(i == this.turnOrder[0]) {
                     ++this.turnOrder[0];
                     this.turnOrder[this.turnOrder[0]] = this.party[0].stats[12];
                     break;
                  }
               }

               // Switching costs the move: actionFlags 16 leads handleWait and endBattle to give
               // the enemy its move and then end the round.
               this.actionFlags = 16;
               this.enterMenu();
            } else {
               this.postMessage(this.stringOf(this.party[this.cursorIndex].stats[15]) + this.strings[9] + this.strings[10], 1);
               this.menuCursor = -1;
            }
         } else if(this.menuItems[this.menuCursor] == this.strings[49]) {
            if(this.actionFlags == 2) {
               this.actionFlags = 0;
               this.buildCommandMenu();
               this.menuCursor = 0;
            } else {
               this.menuCursor = -1;
            }
         }
      } else if(this.stateCode == -45) {
         if(this.menuItems[this.menuCursor] == this.strings[50]) {
            this.openDetail();
         } else if(this.menuItems[this.menuCursor] == this.strings[57]) {
            this.addToParty();
            this.menuCursor = -1;
         } else if(this.menuItems[this.menuCursor] == this.strings[58]) {
            this.removeFromDeck();
            this.menuCursor = -1;
         } else if(this.menuItems[this.menuCursor] == this.strings[49]) {
            this.menuCursor = -1;
         }
      }

      this.clearFlag();
   }

   /**
    * Blank until the sprite is loaded. Tab 0 shows the stats and tab 1 the card list.
    */
   void drawDetail() {
      if(this.busyState != 3 && this.busyState != 4) {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 176, 208);
         return;
      }

      this.beginDraw();
      if(this.actionFlags == 0) {
         if(this.tabIndex == 1) {
            this.drawFooter("", this.strings[49]);
         } else {
            this.drawFooter("", this.strings[49]);
         }
      }

      this.graphics.setColor(5246820);
      this.graphics.fillArc(114, 87, 44, 12, 0, 360);
      this.drawImageDirect(this.frameImages[0], 136, 97, 0x20|1);
      this.graphics.setColor(4802889);
      this.graphics.drawString(this.stringOf(this.inspectUnit.stats[15]), 137, 97, 0x10|1);
      this.graphics.setColor(16777215);
      this.graphics.drawString(this.stringOf(this.inspectUnit.stats[15]), 136, 97, 0x10|1);
      this.graphics.drawString(this.strings[38] + this.inspectUnit.stats[11], 136, 114, 0x10|1);
      if(this.tabIndex == 0) {
         this.drawStats();
      } else if(this.tabIndex == 1) {
         this.drawSkills();
      }

      this.drawArrows(0, 48 - this.animFrame, 128 + this.animFrame, 36, 255);
      this.advanceBlink();
   }

   /**
    * Left and right switch between the two tabs with wrap. On tab 1, up and down move over the
    * unit's stats[0] cards and restart the scrolling description.
    */
   void handleDetail() {
      if(this.lastKey != KEY_LEFT && this.lastKey != KEY_RIGHT) {
         if(this.lastKey == KEY_SOFT_RIGHT) {
            this.actionFlags = 0;
            this.messageX = 88;
            this.detailText = null;
            this.backFromMenu();
         } else if(this.tabIndex == 1) {
            byte previous = this.cursorIndex;
            this.handleMenuKeys(0, this.inspectUnit.stats[0], 1, 1, 0);
            if(this.cursorIndex != previous) {
               this.messageX = 88;
               this.detailText = null;
            }
         }
      } else {
         this.handleMenuKeys(2, 0, 16, 1, 0);
      }

   }

   /**
    * Shows labels strings[66] to [70], then hp as current and maximum plus 100, speed, the element
    * label, experience plus 100, and the held item icon or strings[71].
    */
   void drawStats() {
      for(int i = 0; i < 5; ++i) {
         this.drawShadowText(this.strings[66 + i], 4, 52 + 18 * i, 60, 15, 0, 16777215, 0);
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString("" + (this.inspectUnit.stats[16] + 100) + this.strings[93] + (this.inspectUnit.stats[17] + 100), 96, 52, 16 | 8);
      this.graphics.drawString("" + this.inspectUnit.stats[18], 76, 70, 16 | 8);
      this.graphics.drawString(this.unitNames[this.inspectUnit.stats[20]], 76, 88, 16 | 8);
      this.graphics.drawString("" + (this.inspectUnit.stats[14] + 100), 76, 106, 16 | 8);
      if(this.inspectUnit.stats[13] != -1) {
         this.drawIconCell(this.inspectUnit.stats[13], 76, 123);
      } else {
         this.graphics.drawString(this.strings[71], 76, 126, 16 | 8);
      }

      this.loader.drawText(this.strings[72] + this.strings[75], 88, 27, 1 | 16, 1, 12648192, 0);
   }

   /**
    * Rows are 18 pixels apart with no scrolling.
    */
   void drawSkills() {
      int row = 0;
      byte skillCount = this.inspectUnit.stats[0];

      for(int i = 0; i < skillCount; ++i) {
         if(i == this.cursorIndex) {
            this.drawSkillRow(i, 4, 52 + 18 * i, 1);
         } else {
            this.drawSkillRow(i, 4, 52 + 18 * i, 0);
         }
      }

      if(this.detailText == null) {
         // Built once per selection, then scrolled every frame by drawInputField, starting from
         // messageX 30.
         this.cardIndex = this.inspectUnit.stats[1 + this.cursorIndex * 2];
         this.detailText = this.cardNames[this.cardIndex] + this.strings[73] + this.strings[97] + this.cardStats[this.cardIndex][0] + this.strings[97] + this.strings[1] + this.strings[74] + this.strings[97] + this.inspectUnit.stats[2 + this.cursorIndex * 2] + this.strings[93] + this.cardStats[this.cardIndex][1];
         this.loader.wrapText(this.detailText, 160);
         this.messageX = 30;
      }

      this.drawInputField(this.detailText);
      this.loader.drawText(this.strings[2] + this.strings[75], 88, 27, 1 | 16, 1, 12648192, 0);
   }

   /**
    * Sets cardIndex as a side effect, the same field the battle's move uses.
    */
   void drawSkillRow(int skill, int x, int y, int active) {
      this.cardIndex = this.inspectUnit.stats[1 + skill * 2];
      this.loader.drawText(this.cardName(this.cardIndex), x, y, 0, 3 * active, 16777215, 15164672);
      this.loader.drawText(this.strings[94] + this.unitNames[this.cardStats[this.cardIndex][3]] + this.strings[95], 96, y, 8 | 16, 3 * active, 16777215, 15164672);
   }

   /**
    * With scrollOffset 1, pageSize 5 and 8 rows both bits are set (0x11).
    */
   void computeScrollFlags() {
      this.scrollFlags = 0;
      if(this.scrollOffset > 0) {
         this.scrollFlags = (byte)(this.scrollFlags | 0x10);
      }

      if(this.scrollOffset + this.pageSize < this.listCount) {
         this.scrollFlags = (byte)(this.scrollFlags | 1);
      }

   }

   /**
    * Outlines the triangle, then fills it with lines that widen from the tip. vertical 0 draws
    * vertical fill lines for a pointer aiming sideways; otherwise horizontal lines for one aiming
    * up or down. sign makes the fill run from the tip toward the base.
    */
   void drawPointer(int tipX, int tipY, int x2, int y2, int x3, int y3, int vertical, int size) {
      this.graphics.setColor(0);
      this.painter.drawTriangleOutline(tipX, tipY, x2, y2, x3, y3, -16777216);
      if(vertical == 0) {
         int sign;
         if(x2 > tipX) {
            sign = -1;
         } else {
            sign = 1;
         }

         this.painter.drawTriangleOutline(tipX - sign, tipY, x2, y2 + 1, x3, y3 - 1, -13006);
         this.graphics.setColor(16776960);

         for(int step = 0; step < size - 3; ++step) {
            this.graphics.drawLine(tipX - 2 * sign - step * sign, tipY - step, tipX - 2 * sign - step * sign, tipY + step);
         }

         this.graphics.setColor(0);
         this.graphics.drawLine(x2 - sign, y2, x3 - sign, y3);
         return;
      }

      int sign;
      if(y2 > tipY) {
         sign = -1;
      } else {
         sign = 1;
      }

      this.painter.drawTriangleOutline(tipX, tipY - sign, x2 + 1, y2, x3 - 1, y3, -13006);
      this.graphics.setColor(16776960);

      for(int step = 0; step < size - 3; ++step) {
         this.graphics.drawLine(tipX - step, tipY - 2 * sign - step * sign, tipX + step, tipY - 2 * sign - step * sign);
      }

      this.graphics.setColor(0);
      this.graphics.drawLine(x2, y2 - sign, x3, y3 - sign);
   }

   /**
    * With vertical 0 the pointers sit at x start and x end on row cross, aiming outward; otherwise
    * at y start and y end in column cross. Bit 16 draws the first pointer, bit 1 the second, so
    * 255 draws both.
    */
   void drawArrows(int vertical, int start, int end, int cross, int flags) {
      if(vertical == 0) {
         if((flags & 16) != 0) {
            this.drawPointer(start, cross, start + 6, cross - 6, start + 6, cross + 6, vertical, 7);
         }

         if((flags & 1) != 0) {
            this.drawPointer(end, cross, end - 6, cross - 6, end - 6, cross + 6, vertical, 7);
         }
      } else {
         if((flags & 16) != 0) {
            this.drawPointer(cross, start, cross - 6, start + 6, cross + 6, start + 6, vertical, 7);
         }

         if((flags & 1) != 0) {
            this.drawPointer(cross, end, cross - 6, end - 6, cross + 6, end - 6, vertical, 7);
         }
      }

   }

   void playTick(int mode) {
      this.loader.soundPlayer.setTrack(2, 1);
      if(mode == 0) {
         this.cursorIndex = 0;
      }

   }

   /**
    * Axes bit 16 enables left and right over tabCount tabs, wrapping when wrap is 1. Bit 1 enables
    * up and down over itemCount rows without wrap. Returns -1 when the key is none of these.
    */
   byte handleMenuKeys(int tabCount, int itemCount, int axes, int wrap, int resetMode) {
      if(this.lastKey == KEY_RIGHT && (axes & 16) > 0) {
         this.loader.soundPlayer.setTrack(2, 1);
         if(this.tabIndex < tabCount - 1) {
            ++this.tabIndex;
            this.playTick(resetMode);
         } else if(wrap == 1) {
            this.tabIndex = 0;
            this.playTick(resetMode);
         }
      } else if(this.lastKey == KEY_LEFT && (axes & 16) > 0) {
         this.loader.soundPlayer.setTrack(2, 1);
         if(this.tabIndex > 0) {
            --this.tabIndex;
            this.playTick(resetMode);
         } else if(wrap == 1) {
            this.tabIndex = (byte)(tabCount - 1);
            this.playTick(resetMode);
         }
      } else if(this.lastKey == KEY_UP && (axes & 1) > 0) {
         if(this.cursorIndex > 0) {
            --this.cursorIndex;
            this.loader.soundPlayer.setTrack(2, 1);
         }
      } else {
         if(this.lastKey != KEY_DOWN || (axes & 1) <= 0) {
            return -1;
         }

         if(this.cursorIndex < itemCount - 1) {
            ++this.cursorIndex;
            this.loader.soundPlayer.setTrack(2, 1);
         }
      }

      return 0;
   }

   void clearFlag() {
      GameCanvas.repaintNeeded = false;
   }

   /**
    * Routes a key to the current state's handling. While a message or the map badge shows, keys
    * only clear repaintNeeded.
    */
   public void onKey(int key) {
      this.lastKey = key;
      if(this.messageTimer <= 0 && this.badgeTimer <= 0) {
         switch(this.stateCode) {
         case -80:
            if(key != KEY_NUM5 && key != KEY_SOFT_LEFT) {
               if(key == KEY_SOFT_RIGHT) {
                  this.enterMenu();
                  break;
               }

               this.moveCursor(this.party[0].stats[0]);
               break;
            }

            // Card i's uses live in stats[2 + 2i]. One use is spent, then setupTurn(0) decides by
            // speed who moves first.
            if(this.party[0].stats[2 + 2 * this.cursorIndex] > 0) {
               --this.party[0].stats[2 + 2 * this.cursorIndex];
               this.drawAll();
               this.setupTurn(0);
               break;
            }

            this.postMessage("技能值不足!", 1);
            break;
         case -70:
            if(this.actionFlags != 0) {
               return;
            }

            if(key != KEY_NUM5 && key != KEY_SOFT_LEFT) {
               // Left and right move between the four tabs without wrap and keep the cursor.
               this.handleMenuKeys(4, 0, 16, 0, 1);
               break;
            }

            if(this.tabIndex == 0) {
               this.openMenu();
               break;
            }

            if(this.tabIndex == 1) {
               this.battleMode = 1;
               this.openTarget();
               break;
            }

            if(this.tabIndex == 2) {
               this.battleMode = 0;
               this.scrollOffset = 0;
               this.openCommand();
               break;
            }

            // Escape works only in difficultyLevel 1 battles. randomInt(10) > 7 fails it and gives
            // the enemy the move through actionFlags 16; otherwise the battle ends and the map
            // returns.
            if(this.tabIndex == 3) {
               if(this.difficultyLevel == 1) {
                  if(GameCanvas.randomInt(10) > 7) {
                     this.messageTimer = 3;
                     this.postMessage(this.strings[56] + this.strings[126], 0);
                     this.actionFlags = 16;
                     break;
                  }

                  this.sortUnits();
                  this.resetBattleState();
                  this.leaveBattle();
                  break;
               }

               this.messageTimer = 3;
               this.postMessage(this.strings[8] + this.strings[56], 0);
               this.enterMenu();
            }
            break;
         case -65:
            if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
               if(key == KEY_SOFT_RIGHT) {
                  this.leaveBattle();
                  break;
               }

               this.handleMenuKeys(0, this.menuItems.length, 1, 0, 0);
               break;
            }

            if(this.cursorIndex == 0) {
               this.openCommand();
               break;
            }

            if(this.cursorIndex == 1) {
               this.openSkill();
               break;
            }

            this.leaveBattle();
            break;
         case -55:
            this.handleDetail();
            break;
         case -45:
         case -35:
            this.handleKey();
            break;
         case -40:
            if(GameCanvas.repaintNeeded) {
               this.openMenuSub();
            }
            break;
         case -33:
            this.clearFlag();
            if(this.actionFlags == 0) {
               if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
                  if(key == KEY_SOFT_RIGHT) {
                     this.frameImages[4] = null;
                     this.leaveBattle();
                     break;
                  }

                  this.moveCursor(this.shopPrices.length);
                  break;
               }

               // Nothing more can be taken when both party and reserve are full.
               if(this.partySize >= 5 && this.reserveSize >= 50) {
                  if(this.reserveSize == 50 && this.partySize == 5) {
                     this.postMessage(this.strings[82] + this.strings[42] + this.strings[44], 0);
                  }
                  break;
               }

               this.menuCursor = 1;
               this.actionFlags = 1;
               this.menuItems = new String[]{this.strings[113] + "0", this.strings[112] + "1"};
               break;
            }

            if(key == KEY_UP) {
               this.menuCursor = 0;
               break;
            }

            if(key == KEY_DOWN) {
               this.menuCursor = 1;
               break;
            }

            if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
               if(key == KEY_SOFT_RIGHT) {
                  this.actionFlags = 0;
                  this.menuCursor = -1;
               }
               break;
            }

            if(this.menuCursor == 0) {
               ;
            }

            this.actionFlags = 0;
            this.menuCursor = -1;
            break;
         case -25:
            this.handleSelect();
            break;
         case -15:
            // During experience sharing a learn popup is open when menuCursor is 0 or more.
            // Confirm teaches the chosen card with applyItem, and actionFlags 3 waits for its
            // message.
            if(this.menuCursor >= 0) {
               if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
                  if(key == KEY_SOFT_RIGHT) {
                     break;
                  }

                  this.handleCommand();
                  break;
               }

               this.applyItem(this.party[this.activeSlot], this.shapeBuffer[this.menuCursor]);
               this.menuCursor = -1;
               this.actionFlags = 3;
            }
            break;
         case -10:
            this.mapScene.onKey(key);
            break;
         case 18:
            if(this.actionFlags == 0) {
               if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
                  if(key == KEY_SOFT_RIGHT) {
                     this.leaveBattle();
                     break;
                  }

                  this.moveCursor(6);
                  break;
               }

               if(this.countItem(this.cursorIndex) == 99) {
                  this.postMessage(this.strings[8] + this.strings[20] + this.strings[30], 0);
                  break;
               }

               // Buying opens a quantity picker starting at 1.
               if(this.gold >= this.shopPrices[this.cursorIndex]) {
                  this.actionFlags = 11;
                  this.savedCursor = 1;
                  this.menuCursor = 0;
                  this.menuItems = new String[1];
                  this.menuItems[0] = this.strings[76] + this.strings[97] + this.savedCursor;
                  break;
               }

               this.postMessage(this.strings[21] + this.strings[98] + this.strings[22] + this.strings[91], 0);
               break;
            }

            if(key == KEY_UP) {
               // UP raises the quantity while count + quantity stays below 99 and the next
               // quantity is affordable. With 1000 gold and price 150 it stops at 6, since 7 × 150
               // = 1050.
               if(this.savedCursor + this.countItem(this.cursorIndex) < 99 && (this.savedCursor + 1) * this.shopPrices[this.cursorIndex] <= this.gold) {
                  ++this.savedCursor;
                  this.menuItems[0] = this.strings[76] + this.strings[97] + this.savedCursor;
               }
               break;
            }

            if(key == KEY_DOWN) {
               if(this.savedCursor > 1) {
                  --this.savedCursor;
                  this.menuItems[0] = this.strings[76] + this.strings[97] + this.savedCursor;
               }
               break;
            }

            if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
               if(key == KEY_SOFT_RIGHT) {
                  this.savedCursor = 0;
                  this.actionFlags = 0;
                  this.menuCursor = -1;
               }
               break;
            }

            // The UP guard keeps count + quantity at 99 at most, so adjustItem does not hit its
            // cap here.
            this.gold -= this.savedCursor * this.shopPrices[this.cursorIndex];
            if(this.adjustItem(this.cursorIndex, this.savedCursor) == -1) {
               this.postMessage(this.strings[30] + this.strings[32] + this.strings[44], 1);
            } else {
               this.postMessage(this.strings[85] + this.savedCursor + this.strings[101] + this.itemName(this.cursorIndex), 1);
            }

            this.savedCursor = 0;
            this.actionFlags = 0;
            this.menuCursor = -1;
            break;
         case 50:
            if(key == KEY_SOFT_LEFT) {
               this.leaveBattle();
            }
            break;
         case 99:
            if(key != KEY_SOFT_LEFT && key != KEY_NUM5) {
               if(key == KEY_SOFT_RIGHT) {
                  this.menuItems = null;
                  this.leaveBattle();
                  break;
               }

               this.handleMenuKeys(0, this.menuItems.length, 1, 1, 0);
               break;
            }

            this.clearFlag();
            // System menu entries by row: return to the map, the bag, the save prompt, the party
            // list, the sound toggle, the title screen.
            if(this.cursorIndex == 0) {
               this.leaveBattle();
               this.menuItems = null;
               break;
            }

            if(this.cursorIndex == 1) {
               this.actionFlags = 9;
               this.openTarget();
               break;
            }

            if(this.cursorIndex == 2) {
               this.stateCode = 100;
               this.animFrame = 0;
               break;
            }

            if(this.cursorIndex == 3) {
               this.openCommand();
               break;
            }

            if(this.cursorIndex == 4) {
               // Toggles playback and relabels entry 4 with strings[110] or strings[111] to match.
               if(this.loader.soundPlayer.playbackEnabled) {
                  this.loader.soundPlayer.playbackEnabled = false;
               } else {
                  this.loader.soundPlayer.playbackEnabled = true;
               }

               if(this.loader.soundPlayer.playbackEnabled) {
                  this.menuItems[4] = this.strings[104] + this.strings[110];
                  break;
               }

               this.menuItems[4] = this.strings[104] + this.strings[111];
               break;
            }

            if(this.cursorIndex == 5) {
               this.stateCode = 0;
               this.menuItems = null;
               this.openMainMenu();
            }
            break;
         default:
            break;
         }

         // On the map, only confirm keys clear repaintNeeded; other keys leave it set for
         // mapScene.
         if(this.stateCode != -10 || this.stateCode == -10 && (key == KEY_SOFT_LEFT || key == KEY_NUM5)) {
            this.clearFlag();
         }

         return;
      }

      this.clearFlag();
   }

   /**
    * Appends the card to the next card slot. With 2 cards it writes stats[5] and stats[6] and
    * raises stats[0] to 3; uses start at cardStats[card][1].
    */
   void applyItem(CharacterData unit, int card) {
      unit.stats[1 + unit.stats[0] * 2] = (byte)card;
      unit.stats[2 + unit.stats[0] * 2] = this.cardStats[card][1];
      ++unit.stats[0];
      this.postMessage(this.stringOf(unit.stats[15]) + this.strings[127] + this.cardName((byte)card), 0);
   }

   /**
    * Single entry point for the record store, chosen by mode: 0 only opens, 1 reads record index,
    * 2 overwrites it with data, 3 closes and deletes the store, 4 closes. Errors are printed and
    * the result is null.
    */
   byte[] accessStore(int index, byte[] data, int mode) {
      try {
         if(mode == 4) {
            if(this.recordStore != null) {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            }

            return null;
         }

         if(this.recordStore == null) {
            this.recordStore = RecordStore.openRecordStore("a", true);
         }

         // A new store gets 41 records of 34 bytes whose first byte is -1, the mark loadParty and
         // loadUnits read as empty. Record ids start at 1, so records 4, 5 and 6 exist from then
         // on.
         if(this.recordStore.getNumRecords() == 0) {
            data = new byte[34];
            data[0] = -1;

            for(int i = 0; i < 41; ++i) {
               this.recordStore.addRecord(data, 0, data.length);
            }
         }

         if(mode != 0) {
            if(mode == 1) {
               return this.recordStore.getRecord(index);
            }

            if(mode == 2) {
               this.recordStore.setRecord(index, data, 0, data.length);
            } else if(mode == 3) {
               if(this.recordStore != null) {
                  this.recordStore.closeRecordStore();
                  this.recordStore = null;
               }

               RecordStore.deleteRecordStore("a");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * which 0 writes the reserve to record 5, any other value the party to record 6. The layout is
    * a count byte, then 24 stats bytes per unit; modifiers are not written.
    */
   public void saveParty(int which) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
         if(which == 0) {
            stream.write(this.reserveSize);

            for(int i = 0; i < this.reserveSize; ++i) {
               this.writeUnit(stream, this.reserve[i]);
            }

            this.accessStore(5, stream.toByteArray(), 2);
            return;
         }

         stream.write(this.partySize);

         for(int i = 0; i < this.partySize; ++i) {
            this.writeUnit(stream, this.party[i]);
         }

         this.accessStore(6, stream.toByteArray(), 2);
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 5 + which; a first byte of -1 means no units. Units are rebuilt with the
    * no-argument CharacterData, and only their stats are filled.
    */
   void loadParty(int which) {
      byte[] data = this.accessStore(5 + which, null, 1);
      if(which == 0) {
         this.reserve = new CharacterData[50];
         if(data[0] == -1) {
            this.reserveSize = 0;
            return;
         }

         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         this.reserveSize = (byte)stream.read();

         for(int i = 0; i < this.reserveSize; ++i) {
            this.reserve[i] = new CharacterData();
            this.readUnit(stream, this.reserve[i]);
         }

         return;
      }

      this.party = new CharacterData[5];
      if(data[0] == -1) {
         this.partySize = 0;
         return;
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      this.partySize = (byte)stream.read();

      for(int i = 0; i < this.partySize; ++i) {
         this.party[i] = new CharacterData();
         this.readUnit(stream, this.party[i]);
      }

   }

   /**
    * Record 4 holds three counts, then {id, count} pairs for groups 0, 1 and 2 in order. Counts 2,
    * 1 and 0 give 3 + 3 × 2 = 9 bytes.
    */
   public void saveUnits() {
      byte[] data = new byte[3 + (this.itemCounts[0] + this.itemCounts[1] + this.itemCounts[2]) * 2];
      int j = 0;
      data[0] = this.itemCounts[0];
      data[1] = this.itemCounts[1];
      data[2] = this.itemCounts[2];

      for(int group = 0; group < 3; ++group) {
         for(int i = 0; i < this.itemCounts[group]; ++i) {
            data[j * 2 + 3] = this.itemSlots[group][i][0];
            data[j * 2 + 4] = this.itemSlots[group][i][1];
            ++j;
         }
      }

      this.accessStore(4, data, 2);
   }

   /**
    * An empty record leaves all three counts at 0. Rows are read back in the order saveUnits wrote
    * them.
    */
   void loadUnits() {
      byte[] data = this.accessStore(4, null, 1);
      this.itemCounts = new byte[3];
      if(data[0] == -1) {
         this.itemCounts[0] = 0;
      } else {
         this.itemCounts[0] = data[0];
         this.itemCounts[1] = data[1];
         this.itemCounts[2] = data[2];
      }

      this.itemSlots = new byte[3][6][2];
      int j = 0;

      for(int group = 0; group < 3; ++group) {
         for(int i = 0; i < this.itemCounts[group]; ++i) {
            this.itemSlots[group][i][0] = data[j * 2 + 3];
            this.itemSlots[group][i][1] = data[j * 2 + 4];
            ++j;
         }
      }

   }

   /**
    * Draws the battle floor: slanted lines that fan out, then horizontal rows.
    */
   void drawGrid() {
      Graphics gfx = this.graphics;
      int x1 = -74;
      int y1 = 36;
      int y2 = 123;
      int y3 = 62;
      gfx.setColor(20950);
      // Each slanted line runs from (x1, 123) up to (y1, 62). The first goes from -74 to 36, and
      // each later one starts 37 + 4 × seg further right and ends 21 + 2 × seg further right.
      for (int seg = 0; seg < 7; seg++) {
         gfx.drawLine(x1, y2, y1, y3);
         x1 += (37 + seg * 4);
         y1 += (21 + seg * 2);
      }

      // The rows fall at y 62, 69, 79, 96 and 123.
      int x = 0;
      int x2 = 176;
      int gap = 4;
      int gapNext = 3;
      int rowY = 62;
      // horizontal lines spaced by a growing Fibonacci-like gap
      for (int r = 0; r < 5; r++) {
         gfx.drawLine(x, rowY, x2, rowY);
         int next = gap + gapNext;
         rowY += next;
         gap = gapNext;
         gapNext = next;
      }
   }

   /**
    * Battle backdrop: sky, floor grid, the lower panel, then the loader's background layer.
    */
   void beginBattleScreen() {
      this.screenDirty = 1;
      this.loader.drawSky(this.graphics);
      this.drawGrid();
      this.graphics.setColor(13226);
      this.graphics.fillRoundRect(1, 125, 174, 59, 4, 4);
      this.loader.drawBackground(this.graphics, this.painter);
   }

   /**
    * Stripes grow from the top as animFrame rises. At animFrame 16 the first stripe is 9 pixels,
    * the next 3, then 1-pixel stripes with 1-pixel gaps fill the rest.
    */
   void drawTransition() {
      this.drawStripes(0, 0, 176, 208, 1 + this.animFrame / 2, 6, 1, 2, 16777215, 4802889);
   }

   /**
    * Fills bgColor only when its top byte is non-zero. Mode 1 stacks stripes from the top, mode 2
    * from the bottom. Each stripe is decay pixels thinner than the last; once the height falls to
    * 0 or below it stays at 1, and the gap can grow while gapSize is below maxGapSteps, which
    * drops by one on each such stripe.
    */
   public void drawStripes(int x, int y, int width, int height, int initialStripeHeight, int decay, int scrollMode, int maxGapSteps, int bgColor, int stripeColor) {
      if ((bgColor & -16777216) != 0) {
         this.graphics.setColor(bgColor);
         this.graphics.fillRect(x, y, width, height);
      }

      this.graphics.setColor(stripeColor);
      int cursor = 0;
      int gapSize = 1;
      if (scrollMode == 1) {
         int end = y + height;
         while (y < end) {
            this.graphics.fillRect(x, y, width, initialStripeHeight);
            y = y + initialStripeHeight + gapSize;
            initialStripeHeight -= decay;
            if (initialStripeHeight <= 0) {
               if (gapSize < --maxGapSteps) {
                  ++gapSize;
               }

               initialStripeHeight = 1;
            }
         }

         return;
      }

      if (scrollMode == 2) {
         int top = y;
         int bottom = y + height;

         while (bottom > top) {
            this.graphics.fillRect(x, bottom - initialStripeHeight, width, initialStripeHeight);
            bottom = bottom - initialStripeHeight - gapSize;
            initialStripeHeight -= decay;
            if (initialStripeHeight <= 0) {
               if (gapSize < --maxGapSteps) {
                  ++gapSize;
               }

               initialStripeHeight = 1;
            }
         }
      }

   }

   /**
    * The lower text panel with its frame image and the small sprite at (80, 176).
    */
   void drawBottomBar() {
      this.graphics.setColor(13226);
      this.graphics.fillRoundRect(1, 125, 174, 59, 4, 4);
      this.graphics.drawImage(this.loader.images[0], 0, 185, 20);
      this.drawImageDirect(this.frameImages[2], 80, 176, 0);
   }

   /**
    * Filled box framed in line with an inner rectangle in tab, a 2-pixel band down the right edge
    * and a line under the bottom.
    */
   public void drawButtonFrame(int sx, int sy, int width, int height, int bg, int line, int tab) {
      this.graphics.setColor(bg);
      this.graphics.fillRect(sx + 1, sy + 1, width - 3, height - 2);
      this.graphics.setColor(line);
      this.graphics.drawRoundRect(sx, sy, width - 3, height - 1, 3, 3);
      this.graphics.setColor(tab);
      this.graphics.drawRect(sx + 1, sy + 1, width - 5, height - 3);
      this.graphics.setColor(line);
      this.graphics.fillRect(sx + width - 3, sy + 1, 2, height - 1);
      this.graphics.fillRect(sx + width - 1, sy + 3, 2, height - 3);
      this.graphics.drawLine(sx + 3, sy + height, sx + width, sy + height);
   }

   /**
    * Outline whose top-right and bottom-left corners are cut diagonally by 6 pixels; the other two
    * corners stay square.
    */
   void drawFrame(int sx, int sy, int width, int height) {
      this.graphics.setColor(589823);
      this.graphics.drawLine(sx, sy, sx + width - 6, sy);
      this.graphics.drawLine(sx + 6, sy + height, sx + width, sy + height);
      this.graphics.drawLine(sx, sy, sx, sy + height - 6);
      this.graphics.drawLine(sx + width, sy + 6, sx + width, sy + height);
      this.graphics.drawLine(sx + width - 6, sy, sx + width, sy + 6);
      this.graphics.drawLine(sx, sy + height - 6, sx + 6, sy + height);
   }

   /**
    * Panel for enemyUnit in the top left, hidden while facing is -2. It shows the name, the level
    * with strings[77] and the hp bar.
    */
   void drawPlayerCard() {
      if(this.facing == -2) {
         return;
      }

      int xx = 2;
      int yy = 26;
      this.drawFrame(xx, yy, 98, 24);
      this.graphics.setColor(16777215);
      this.graphics.drawString(this.stringOf(this.enemyUnit.stats[15]), xx, yy - 1, 20);
      this.graphics.drawString("" + this.enemyUnit.stats[11] + this.strings[77], xx + 96, yy - 1, 8 | 16);
      this.drawHpBar(xx + 29, yy + 18, this.enemyUnit.stats[16] + 100, this.enemyUnit.stats[17] + 100, 16762112, 16777114);
   }

   /**
    * Panel for party[activeSlot] with name, level, hp numbers plus 100 and the hp bar; hidden
    * while facing is 2.
    */
   void drawEnemyCard() {
      if(this.facing == 2) {
         return;
      }

      int x = 77;
      int y = 77;
      this.drawFrame(x, y, 97, 24 + 20);
      this.graphics.setColor(16777215);
      this.graphics.drawString(this.stringOf(this.party[this.activeSlot].stats[15]), x, y - 1, 20);
      this.graphics.drawString("" + this.party[this.activeSlot].stats[11] + this.strings[77], x + 95, y - 1, 8 | 16);
      this.graphics.drawString("" + (this.party[this.activeSlot].stats[16] + 100) + this.strings[93] + (this.party[this.activeSlot].stats[17] + 100), 169, 121, 8 | 32);
      this.drawHpBar(x + 28, y + 18, this.party[this.activeSlot].stats[16] + 100, this.party[this.activeSlot].stats[17] + 100, 16762112, 16777114);
   }

   /**
    * The bar is currentHp × 47 / maxHp pixels long: 60 of 120 gives 23. Nothing is filled at 0.
    */
   void drawHpBar(int x, int y, int currentHp, int maxHp, int c0, int c1) {
      this.graphics.setColor(4802889);
      this.graphics.fillRoundRect(x, y, 66, 6, 3, 3);
      this.graphics.drawImage(this.loader.images[10], x + 5, y, 0);
      if(currentHp > 0) {
         this.graphics.setColor(c1);
         this.graphics.drawLine(x + 16, y + 2, x + 16 + currentHp * 47 / maxHp, y + 2);
         this.graphics.setColor(16774656);
         this.graphics.drawLine(x + 16, y + 3, x + 16 + currentHp * 47 / maxHp, y + 3);
      }

      this.graphics.setColor(c0);
      this.graphics.drawRoundRect(x + 15, y + 1, 48, 2, 2, 2);
   }

   /**
    * length counts characters, so 2 × length bytes are read from start.
    */
   String decodeChars(byte[] data, int start, int length) {
      StringBuffer b = new StringBuffer();

      // two bytes per char, big-endian
      for(int i = 0; i < length; ++i) {
         b.append((char)(data[start + (i << 1)] << 8 | 255 & data[start + (i << 1) + 1]));
      }

      return b.toString();
   }

   /**
    * Chunk 3 keeps its character count in byte 1 and its text from byte 2; the text is wrapped to
    * 150 pixels.
    */
   void drawPortrait() {
      byte[] f = this.getPackedChunk(3);
      this.loader.wrapText(this.decodeChars(f, 2, f[1]), 150);
   }

   /**
    * Also advances animFrame, so states that call it count their frames through it.
    */
   void drawAll() {
      this.beginBattleScreen();
      this.drawPlayerHud();
      this.drawPlayerCard();
      this.advanceAnim();
      this.drawEnemyHud();
      this.drawEnemyCard();
   }

   /**
    * Wind-up state -85: shows the move's name and runs updateTurn until animFrame 100, then moves
    * to the damage state.
    */
   void drawEnd() {
      this.drawAll();
      this.showMessage(this.stringOf(this.attackerUnit.stats[15]) + this.strings[1] + this.strings[2] + this.cardName(this.cardIndex));
      this.updateTurn();
      if(this.animFrame == 100) {
         this.resetAnim();
         this.stateCode = -87;
      }

   }

   /**
    * Status state -93: draws the battle and runs processEvent for the attacker's status.
    */
   void drawIntro() {
      this.drawAll();
      this.drawBottomBar();
      this.processEvent();
   }

   /**
    * Awards experience to the unit in slot as a small state machine on actionFlags: 0 shows the
    * award, 1 applies it and levels up, 2 offers a new card or evolves, 3 waits for a message.
    * hitStage counts finished units so nextStep moves on.
    */
   void battleStep(int slot) {
      if(this.actionFlags == 0) {
         if(this.party[slot].stats[11] < 50) {
            this.setWaitTime(1500);
            this.actionFlags = 1;
            // The award is handleVictory's total in stringCursor, at least 1. difficultyLevel -1
            // doubles it and hardMode adds 450.
            this.damageAmount = this.stringCursor > 0?(short)this.stringCursor:1;
            if(this.difficultyLevel == -1) {
               this.damageAmount *= 2;
            }

            if(this.hardMode == 1) {
               this.damageAmount += 450;
            }

            this.showMessage(this.stringOf(this.party[slot].stats[15]) + this.strings[25] + this.damageAmount + this.strings[26]);
         } else {
            this.showMessage(this.stringOf(this.party[slot].stats[15]) + this.strings[38] + this.strings[44]);
            ++this.hitStage;
            this.setWaitTime(1500);
         }
      } else if(this.actionFlags == 1) {
         if(this.party[slot].stats[11] < 50) {
            // 100 experience makes a level, and any extra carries over. Stored -10 plus 18 gives
            // 8: the level rises, stats[14] resets to -100, and the next pass adds the 8 to give
            // -92.
            int experience = this.party[slot].stats[14] + this.damageAmount;
            if(experience >= 0) {
               ++this.party[slot].stats[11];
               this.damageAmount = (short)experience;
               this.party[slot].stats[14] = -100;
               // Each level adds 2 maximum hp, and resetUnitStats then refills hp and card uses.
               this.party[slot].stats[17] += 2;
               this.resetUnitStats(this.party[slot]);
               StringBuffer text = new StringBuffer();
               text.append(this.strings[42] + this.strings[27] + this.party[slot].stats[11] + this.strings[77] + this.strings[28] + this.strings[99]);
               // Even levels also add 1 speed.
               if((this.party[slot].stats[11] & 1) == 0) {
                  ++this.party[slot].stats[18];
                  text.append(this.strings[97] + this.strings[29] + this.strings[100]);
               }

               // Level 50 is the last; later awards set experience to 0.
               if(this.party[slot].stats[11] == 50) {
                  text.append(this.strings[97] + this.strings[38] + this.strings[44]);
               }

               this.showMessage(text.toString());
               this.setWaitTime(1500);
               this.actionFlags = 2;
            } else {
               this.party[slot].stats[14] += this.damageAmount;
               ++this.hitStage;
               this.actionFlags = 0;
            }
         } else {
            this.party[slot].stats[14] = 0;
            ++this.hitStage;
            this.actionFlags = 0;
         }
      } else if(this.actionFlags == 2) {
         if(this.menuCursor == -1) {
            this.shapeBuffer = null;
            // The old species is kept so the evolution message can name both.
            byte id = this.party[slot].stats[15];
            this.rollCards(this.party[slot], 1);
            // A level that reaches a card threshold shows a popup of the candidate cards and waits
            // here until onKey teaches one.
            if(this.battleMode == 0 && this.shapeBuffer != null) {
               this.menuCursor = 0;
               this.menuItems = new String[this.shapeBuffer.length];

               for(int i = 0; i < this.menuItems.length; ++i) {
                  this.menuItems[i] = this.cardName(this.shapeBuffer[i]);
               }

               return;
            }

            if(this.battleMode == 2) {
               this.showMessage(this.stringOf(id) + this.strings[128] + this.stringOf(this.party[slot].stats[15]));
               this.cursorIndex = (byte)slot;
               this.activeSlot = this.cursorIndex;
               this.refreshPlayer();
               this.actionFlags = 1;
               this.battleMode = 0;
               this.setWaitTime(1500);
            } else {
               this.actionFlags = 1;
               this.battleMode = 0;
            }
         } else {
            this.showMessage(this.strings[52] + this.strings[129] + this.strings[2] + ":");
            this.drawPanel(56, 208 - 18 * this.menuItems.length - 20 >> 1, 64, 18 * this.menuItems.length + 4);
         }
      } else if(this.actionFlags == 3 && this.messageTimer == 0) {
         this.actionFlags = 1;
      }

   }

   /**
    * Walks turnOrder with hitStage as the position. For each unit it sets activeSlot, heals 20 if
    * the unit holds item 8, loads its sprite and runs battleStep until battleStep raises hitStage.
    * Past the last entry, animFrame 100 ends the victory.
    */
   void nextStep() {
      if(this.hitStage < this.turnOrder[0]) {
         if(this.actionFlags == 0) {
            this.activeSlot = this.turnOrder[1 + this.hitStage];
            this.cursorIndex = this.turnOrder[1 + this.hitStage];
            if(this.party[this.activeSlot].stats[13] == 8) {
               this.healUnit(20, this.party[this.activeSlot]);
            }

            this.refreshPlayer();
            this.drawAll();
            // Offsets the advance made by the drawAll just above.
            --this.animFrame;
         }

         this.battleStep(this.turnOrder[1 + this.hitStage]);
      } else {
         this.animFrame = 100;
      }

   }

   /**
    * Sorts the party by stats[12] using swapUnits, so the objects stay in place and only their
    * data moves. This restores the slot order initBattle recorded after lead changes.
    */
   void sortUnits() {
      if(this.partySize > 1) {
         for(int i = 0; i < this.partySize - 1; ++i) {
            for(int j = i + 1; j < this.partySize; ++j) {
               if(this.party[i].stats[12] > this.party[j].stats[12]) {
                  this.swapUnits(this.party[i], this.party[j]);
               }
            }
         }

      }
   }

   /**
    * Popup list with rows 18 pixels apart; the menuCursor row uses the highlighted text style.
    */
   void drawPanel(int x, int y, int width, int height) {
      this.graphics.setColor(16768193);
      this.graphics.fillRoundRect(x, y, width + 2, height + 2, 6, 6);
      this.graphics.setColor(16749155);
      this.graphics.drawRoundRect(x, y, width + 1, height + 1, 5, 5);

      for(int i = 0; i < this.menuItems.length; ++i) {
         if(i == this.menuCursor) {
            this.loader.drawText(this.menuItems[i], x + 2, y + 2 + 18 * i, 20, 3, 16777215, 15164672);
         } else {
            this.graphics.setColor(4802889);
            this.graphics.drawString(this.menuItems[i], x + 2, y + 2 + 18 * i, 20);
         }
      }

   }

   /**
    * On its first frame (animFrame 1 after drawAll) it drops fallen units from turnOrder and
    * computes the award into stringCursor. Then it runs nextStep once per frame until animFrame is
    * 100.
    */
   void handleVictory() {
      this.drawAll();
      if(this.animFrame == 1) {
         this.sortUnits();
         int i = 1;

         // drop fallen units from the turn order
         while(i <= this.turnOrder[0]) {
            if(this.party[this.turnOrder[i]].stats[16] <= -100) {
               // Later entries shift left and i stays, so the shifted entry is checked next.
               System.arraycopy(this.turnOrder, i + 1, this.turnOrder, i, this.turnOrder[0] - i);
               --this.turnOrder[0];
               continue;
            }

            ++i;
         }

         this.stringCursor = 0;

         for(int j = 0; j < this.allUnitCount; ++j) {
            // Adds stats[19], half the level gap, 4 and 30 / leader level for each enemy. One
            // enemy with stats[19] 10 at level 12 against a level 10 leader gives 10 + 1 + 4 + 3 =
            // 18.
            this.stringCursor += this.allUnits[j].stats[19] + (this.allUnits[j].stats[11] - this.party[this.turnOrder[1]].stats[11]) / 2 + 4 + 30 / this.party[this.turnOrder[1]].stats[11];
         }

         this.stringCursor *= 3;
         // Then ×3 and divided by 2 plus the number of fighters: 18 × 3 / 3 = 18 for one fighter.
         this.stringCursor /= 2 + this.turnOrder[0];
         this.animFrame = 2;
         this.hitStage = 0;
      }

      if(this.animFrame >= 2) {
         this.animFrame = 1;
         this.nextStep();
      }

      if(this.animFrame == 100) {
         this.resetBattleState();
         this.leaveBattle();
      }

   }

   /**
    * Damage state -87. On frame 0 it rolls the hit and loads the projectile, then plays the attack
    * until animFrame 49. It shows the impact or the miss, drains hp or counts the miss, and at 100
    * moves to the after-effect state.
    */
   void paintDefeat() {
      if(this.animFrame == 0) {
         this.rollHit();
         this.loadCardShape(this.cardIndex);
      }

      this.drawAll();
      if(this.animFrame < 49) {
         this.drawAttackAnim();
      }

      // On frame 49 a hit shows the impact; a miss sounds track 4 and draws the target sprite
      // tinted.
      if(this.animFrame == 49) {
         if(this.hitStage >= 10) {
            this.drawImpact();
            this.setWaitTime(100);
         } else {
            this.loader.soundPlayer.setTrack(4, 1);
            this.slideOffset = -3;
            this.showMessage(this.stringOf(this.defenderUnit.stats[15]) + this.strings[11]);
            if(this.facing == 1) {
               this.drawTintedImage(this.frameImages[1], 139, 62, 0x20|1, 16777215);
            } else {
               this.drawTintedImage(this.frameImages[0], 40, 118, 0x20|1, 16777215);
            }
         }
      } else if(this.animFrame > 49) {
         if(this.hitStage >= 10) {
            this.updateHp();
         } else if(this.hitStage >= 2) {
            this.slideOffset = 0;
            ++this.hitStage;
            // A miss ends three frames later, when hitStage goes from 2 to 5, and skips the
            // after-effect state.
            if(this.hitStage == 5) {
               this.hitStage = 100;
               this.endBattle();
               return;
            }
         }

         if(this.hitStage == 100) {
            this.animFrame = 100;
         }
      }

      if(this.animFrame == 100) {
         this.resetAnim();
         this.stateCode = -91;
      }

   }

   /**
    * If the first mover just acted, the other side gets its move through setupTurn(1). If the
    * second just acted, the round ends: expired modifiers on both units are cleared and the
    * command tabs return.
    */
   void endBattle() {
      this.resetAnim();
      if(this.turnPhase != 0) {
         this.turnPhase = 0;
         this.actionFlags = 0;

         for(int i = 0; i < 4; ++i) {
            this.tickModifier(this.attackerUnit, i, 1);
            this.tickModifier(this.defenderUnit, i, 1);
         }

         this.enterMenu();
         return;
      }

      this.setupTurn(1);
      this.turnPhase = 1;
   }

   /**
    * Eight frames of a triangle shrinking by 3 pixels and moving down 2 per frame, then back to
    * the command tabs.
    */
   void animateFlash() {
      if(this.animFrame < 8) {
         this.drawGauge(16711680, 40, 93 + (this.animFrame << 1), 33 - this.animFrame * 3, 8, -1);
         ++this.animFrame;
      } else {
         this.enterMenu();
      }

   }

   /**
    * Triangle of width dx and height dy above or below ty by dir, plus a block half as wide. The
    * painter uses the color with its top byte set to 0xaa.
    */
   void drawGauge(int rgb, int cx, int ty, int dx, int dy, int dir) {
      this.painter.fillTriangle(cx - (dx >> 1), ty - dir * (dy >> 1), cx + (dx >> 1), ty - dir * (dy >> 1), cx, ty - dir * (dy + (dy >> 1)), 0xaa000000 | rgb);
      this.painter.setColor(-1442840576);
      if(dir == 1) {
         this.painter.setColor(0xaa000000 | rgb);
         this.graphics.fillRect(cx - (dx >> 2), ty - (dy >> 1), dx >> 1, dy >> 1);
      } else {
         this.painter.setColor(0xaa000000 | rgb);
         this.graphics.fillRect(cx - (dx >> 2), ty, dx >> 1, dy >> 1);
      }

   }

   /**
    * The party-side sprite comes from getSpriteImage here, while the list screens load it with
    * getGridImage.
    */
   void refreshPlayer() {
      this.frameImages[0] = this.getSpriteImage(this.party[this.cursorIndex].stats[15]);
   }

   void refreshEnemy() {
      this.frameImages[0] = this.getGridImage(this.party[this.cursorIndex].stats[15]);
   }

   void refreshInspect() {
      this.frameImages[0] = this.getGridImage(this.inspectUnit.stats[15]);
   }

   void refreshTarget() {
      this.frameImages[1] = this.getGridImage(this.enemyUnit.stats[15]);
   }

   /**
    * Cuts the 16×16 effect sprite once and keeps a rotated copy for stepEffect's odd frames.
    */
   public void loadSprites() {
      if(this.frameImages[2] == null) {
         this.frameImages[2] = SpriteRenderer.cropImage(this.sourceImages[2], 0, 352, 16, 16, 0);
         this.overlayImage = SpriteRenderer.rotateImage(this.frameImages[2], 1);
      }

   }

   /**
    * Moves the effect sprite one step on an arc. From (-10, 103) with effectDx 2, effectDy -12,
    * effectStep 2 and gravity 2, the first step goes to (-8, 89) and the second to (-6, 77), each
    * rise 2 smaller than the last.
    */
   public void stepEffect(byte direction, int gravity) {
      this.messageX += this.effectDx;
      this.messageY += this.effectDy - this.effectStep;
      if((direction & 1) == 0) {
         this.drawImageDirect(this.frameImages[2], this.messageX, this.messageY, 20);
      } else {
         this.drawImageDirect(this.overlayImage, this.messageX, this.messageY, 20);
      }

      this.effectDy += gravity;
   }

   /**
    * Four tabs 37 pixels apart; the selected one is highlighted, with pointers above and below it.
    */
   public void drawSelect() {
      this.graphics.setColor(13226);
      this.graphics.fillRoundRect(1, 125, 174, 59, 4, 4);
      for(int i = 0; i < this.menuItems.length; ++i) {
         if(this.tabIndex == i) {
            int offset = i * 37;
            this.loader.drawText(this.menuItems[i], 15 + offset, 156, 20, 3, 16777215, 15164672);
            this.drawPointer(31 + offset, 156, 25 + offset, 150, 37 + offset, 150, 1, 7);
            this.drawPointer(31 + offset, 174, 25 + offset, 180, 37 + offset, 180, 1, 7);
         } else {
            this.graphics.setColor(16777215);
            this.graphics.drawString(this.menuItems[i], 15 + i * 37, 156, 20);
         }
      }

      this.graphics.drawImage(this.loader.images[0], 0, 185, 20);
      this.drawImageDirect(this.frameImages[2], 80, 176, 0);
   }

   /**
    * Opens the card list (-80) for party[0], naming each of its stats[0] cards.
    */
   void openMenu() {
      this.stateCode = -80;
      this.tabIndex = 0;
      this.cursorIndex = 0;
      this.scrollOffset = 0;
      this.animFrame = 0;
      this.pageSize = 5;
      this.menuItems = new String[this.party[0].stats[0]];

      for(int i = 0; i < this.menuItems.length; ++i) {
         this.menuItems[i] = this.cardName(this.party[0].stats[i * 2 + 1]);
      }

   }

   /**
    * Three cards per page, each with its name, element label and uses over maximum.
    */
   public void drawResult() {
      int y = 132;
      this.drawBottomBar();
      y += 10;
      this.drawArrows(1, 126 - this.animFrame, 181 + this.animFrame, 164, this.scrollFlags);
      this.computeScrollFlags();
      this.advanceBlink();
      this.pageSize = 3;
      this.listCount = this.party[0].stats[0];
      int shown = 0;
      for(int i = this.scrollOffset; i < (this.scrollOffset + this.pageSize < this.listCount?this.scrollOffset + this.pageSize:this.listCount); ++i) {
         int style;
         if(i == this.cursorIndex) {
            style = 3;
         } else {
            style = 1;
         }

         this.loader.drawText(this.menuItems[i], 14, y, 0x40|4, style, 16777215, 15164672);
         this.cardIndex = this.party[0].stats[1 + i * 2];
         this.loader.drawText(this.strings[94] + this.unitNames[this.cardStats[this.cardIndex][3]] + this.strings[95], 98, y, 0x40|1, style, 16777215, 15164672);
         this.loader.drawText("" + this.party[0].stats[i * 2 + 2] + this.strings[93] + this.cardStats[this.cardIndex][1], 161, y, 0x40|8, style, 16777215, 15164672);
         y += 17;
      }

      this.graphics.drawImage(this.loader.images[0], 0, 185, 20);
      this.drawImageDirect(this.frameImages[2], 80, 176, 0);
   }

   /**
    * Party modifiers are dropped after battle; resetUnitStats and initBattle allocate them again.
    */
   void resetBattleState() {
      for(int i = 0; i < this.partySize; ++i) {
         this.party[i].modifiers = null;
      }

      this.activeSlot = 0;
      this.allUnits = new CharacterData[5];
      this.enemyUnit = new CharacterData();
      this.enemyUnit = null;
      this.frameImages[1] = null;
      this.frameImages[0] = null;
      this.facing = 0;
   }

   /**
    * Bag first, then reserve (record 5), then party (record 6).
    */
   public void loadAll() {
      this.loadUnits();
      this.loadParty(0);
      this.loadParty(1);
   }

   /**
    * Returns 1 and posts the removal message, or -1 when the unit is the last one.
    */
   byte removeUnitWithMessage(int slot) {
      byte id = this.party[slot].stats[15];
      if(this.removeUnit(slot) == 1) {
         this.postMessage(this.strings[23] + this.strings[42] + this.stringOf(id), 0);
         return 1;
      }

      this.postMessage(this.strings[96] + this.strings[54] + this.strings[42], 0);
      return -1;
   }

   /**
    * Refuses to remove the last member. The held item goes back to the bag and later slots move
    * up.
    */
   byte removeUnit(int slot) {
      if(this.partySize > 1) {
         if(this.party[slot].stats[13] != -1) {
            this.adjustItem(this.party[slot].stats[13], 1);
         }

         this.party[slot] = null;

         for(int i = slot; i < this.partySize - 1; ++i) {
            this.party[i] = this.party[i + 1];
         }

         --this.partySize;
         return 1;
      }

      return -1;
   }

   /**
    * Full hp, fresh modifiers, and every card's uses back to cardStats[card][1].
    */
   void resetUnitStats(CharacterData unit) {
      unit.stats[16] = unit.stats[17];
      unit.modifiers = new byte[4][2];

      for(int i = 0; i < unit.stats[0]; ++i) {
         unit.stats[2 + 2 * i] = this.cardStats[unit.stats[1 + 2 * i]][1];
      }

   }

   /**
    * Restores every party unit and sets mapScene.introShown to 1.
    */
   void healAll() {
      for(int i = 0; i < this.partySize; ++i) {
         this.party[i].stats[16] = this.party[i].stats[17];
         this.resetUnitStats(this.party[i]);
      }

      this.mapScene.introShown = 1;
      this.postMessage(this.strings[15] + this.strings[42] + this.strings[90] + this.strings[16], 0);
   }

   /**
    * Party slot of the first unit with species id, or -1.
    */
   byte findIndex(int id) {
      int notFound = -1;

      for(int i = 0; i < this.partySize; ++i) {
         if(this.party[i].stats[15] == id) {
            return (byte)i;
         }
      }

      return (byte)notFound;
   }

   /**
    * Returns -1 without adding when 5 are in the party and 50 in the reserve; otherwise adds the
    * new unit and posts its name.
    */
   byte createEnemy(int id, int level) {
      this.enemyUnit = new CharacterData(this, id, level, 1);
      if(this.reserveSize == 50 && this.partySize == 5) {
         this.postMessage(this.strings[82] + this.strings[42] + this.strings[44], 0);
         return -1;
      }

      this.addUnit();
      this.postMessage(this.strings[25] + this.strings[42] + this.stringOf((byte)id), 0);
      return 1;
   }

   /**
    * Fills the party first; a unit sent to the reserve is reset and announced.
    */
   void addUnit() {
      if(this.partySize < 5) {
         this.party[this.partySize] = this.enemyUnit;
         ++this.partySize;
      } else if(this.reserveSize < 50) {
         this.resetUnitStats(this.enemyUnit);
         this.showMessage(this.strings[57] + this.strings[44] + this.stringOf(this.enemyUnit.stats[15]) + this.strings[130] + this.strings[82]);
         this.reserve[this.reserveSize] = this.enemyUnit;
         ++this.reserveSize;
      }

   }

   /**
    * Items 0–5 are in group 0, 6–11 in group 1 and 12 and up in group 2. Item 7 gives group 1 and
    * the row holding 7, or rowIndex -1 when there is none.
    */
   void locateItem(int item) {
      if(item >= 6 && item < 12) {
         this.groupIndex = 1;
      } else if(item < 6) {
         this.groupIndex = 0;
      } else {
         this.groupIndex = 2;
      }

      for(byte row = 0; row < this.itemCounts[this.groupIndex]; ++row) {
         if(this.itemSlots[this.groupIndex][row][0] == item) {
            this.rowIndex = row;
            return;
         }
      }

      this.rowIndex = -1;
   }

   /**
    * Returns the slot of the first unit holding item and prepares pendingMessage for it; -1 when
    * nobody holds it.
    */
   byte findUnitWithItem(int item) {
      for(byte slot = 0; slot < this.partySize; ++slot) {
         if(this.party[slot].stats[13] == item) {
            this.pendingMessage = this.stringOf(this.party[slot].stats[15]) + this.strings[1] + this.itemName(item);
            return slot;
         }
      }

      return -1;
   }

   /**
    * Item 16 adds 100 gold per count, and item 14 is stored as item 8. Returns -1 when the row was
    * already at the 99 cap.
    */
   byte addItem(int item, int count) {
      if(item == 16) {
         this.gold += count * 100;
         this.postMessage(this.strings[25] + this.strings[98] + count * 100, 0);
         return 1;
      }

      if(item == 14) {
         item = 8;
      }

      if(this.adjustItem(item, count) == 1) {
         this.postMessage(this.strings[25] + this.itemName((byte)item) + count + this.strings[101], 0);
         return 1;
      }

      this.postMessage(this.strings[30] + this.strings[32] + this.strings[44], 0);
      return -1;
   }

   /**
    * Adds to the existing row, capping at 99 with a message and -1, or appends a new row at the
    * group's next free index.
    */
   byte adjustItem(int item, int count) {
      this.locateItem(item);
      if(this.rowIndex != -1) {
         this.itemSlots[this.groupIndex][this.rowIndex][1] += count;
         if(this.itemSlots[this.groupIndex][this.rowIndex][1] > 99) {
            this.itemSlots[this.groupIndex][this.rowIndex][1] = 99;
            this.postMessage(this.strings[30] + this.strings[44], 1);
            return -1;
         }
      } else {
         this.itemSlots[this.groupIndex][this.itemCounts[this.groupIndex]][0] = (byte)item;
         this.itemSlots[this.groupIndex][this.itemCounts[this.groupIndex]][1] = (byte)count;
         ++this.itemCounts[this.groupIndex];
      }

      return 1;
   }

   /**
    * Takes count only when the row holds that many. A row that reaches 0 is removed using
    * locateItem's groupIndex and rowIndex.
    */
   void useItem(int item, int count) {
      this.locateItem(item);
      if(this.rowIndex != -1) {
         if(this.itemSlots[this.groupIndex][this.rowIndex][1] >= count) {
            this.itemSlots[this.groupIndex][this.rowIndex][1] -= count;
         }

         if(this.itemSlots[this.groupIndex][this.rowIndex][1] == 0) {
            this.removeItemSlot();
         }
      }

   }

   /**
    * Returns any item the unit in savedCursor already holds to the bag, sets the new one, then
    * takes one from the bag.
    */
   void equipItem(int item) {
      if(this.party[this.savedCursor].stats[13] != -1) {
         this.postMessage(this.stringOf(this.party[this.savedCursor].stats[15]) + this.strings[63] + this.itemName(this.party[this.savedCursor].stats[13]) + this.strings[97] + this.strings[36] + this.itemName(this.itemSlots[this.groupIndex][this.rowIndex][0]), 1);
         this.adjustItem(this.party[this.savedCursor].stats[13], 1);
      } else {
         this.postMessage(this.stringOf(this.party[this.savedCursor].stats[15]) + this.strings[36] + this.itemName(this.itemSlots[this.groupIndex][this.rowIndex][0]), 1);
      }

      this.party[this.savedCursor].stats[13] = (byte)item;
      this.useItem(item, 1);
   }

   /**
    * Later rows move up, and the freed last row gets a fresh zero array so the next add starts
    * clean.
    */
   void removeItemSlot() {
      for(int i = this.rowIndex; i < this.itemCounts[this.groupIndex] - 1; ++i) {
         this.itemSlots[this.groupIndex][i] = this.itemSlots[this.groupIndex][i + 1];
      }

      this.itemSlots[this.groupIndex][this.itemCounts[this.groupIndex] - 1] = new byte[2];
      --this.itemCounts[this.groupIndex];
   }

   /**
    * The item is kept, a message explains it, and the party list returns after the popup
    * (pendingState -35).
    */
   void failEquip() {
      this.pendingState = -35;
      this.stateCode = -16;
      this.postMessage(this.stringOf(this.party[this.savedCursor].stats[15]) + this.strings[1] + this.strings[24], 1);
      this.savedCursor = 0;
   }

   /**
    * Consumes the used item and sets where the popup leads: in battle back to the command tabs
    * with the move given away (actionFlags 16), otherwise back to the bag at its saved scroll.
    */
   void finishEquip() {
      if(this.battleMode == 1) {
         this.pendingState = -70;
         this.screenDirty = 0;
         this.actionFlags = 16;
      } else {
         this.pendingState = -25;
         this.scrollOffset = (byte)this.savedIndex;
      }

      this.stateCode = -16;
      this.postMessage(this.stringOf(this.party[this.savedCursor].stats[15]) + this.strings[1] + this.itemName(this.itemSlots[this.groupIndex][this.rowIndex][0]), 1);
      this.useItem(this.itemSlots[this.groupIndex][this.rowIndex][0], 1);
      this.savedCursor = 0;
      this.savedIndex = 0;
   }

   /**
    * Heals only a wounded, living unit; anyone else keeps the item through failEquip.
    */
   void applyStage(int amount) {
      if(this.party[this.savedCursor].stats[16] < this.party[this.savedCursor].stats[17] && this.party[this.savedCursor].stats[16] > -100) {
         this.healUnit(amount, this.party[this.savedCursor]);
         this.drawHpBar(-14, 19, this.party[this.savedCursor].stats[16] + 100, this.party[this.savedCursor].stats[17] + 100, 16762112, 16777114);
         this.finishEquip();
      } else {
         this.failEquip();
      }

   }

   /**
    * Items 0, 1 and 2 heal 30, 70 and 160. Item 3 gives +25 attack (×5/4 in calcHit) for 5 turns.
    * Item 4 clears a negative status.
    */
   void applyRecipe() {
      switch(this.itemSlots[this.groupIndex][this.rowIndex][0]) {
      case 0:
         this.applyStage(30);
         break;
      case 1:
         this.applyStage(70);
         break;
      case 2:
         this.applyStage(160);
         break;
      case 3:
         this.party[this.savedCursor].modifiers[1][0] = 25;
         this.party[this.savedCursor].modifiers[1][1] = 5;
         this.finishEquip();
         break;
      case 4:
         if(this.party[this.savedCursor].modifiers[0][0] < 0) {
            this.party[this.savedCursor].modifiers[0][0] = 0;
            this.party[this.savedCursor].modifiers[0][1] = 0;
            this.finishEquip();
            break;
         }

         this.failEquip();
         break;
      default:
         break;
      }

   }

   /**
    * Filled box inside an outline.
    */
   public void drawBox(int x, int y, int width, int height) {
      this.graphics.setColor(21880);
      this.graphics.drawRect(x, y, width - 1, height);
      this.graphics.setColor(3912700);
      this.graphics.fillRect(x + 1, y + 1, width - 2, height - 1);
   }

   /**
    * Outline with only the top and left inner edges filled, a bevel.
    */
   public void drawShadowBox(int x, int y, int width, int height) {
      this.graphics.setColor(21880);
      this.graphics.drawRect(x, y, width, height - 1);
      this.graphics.setColor(3912700);
      this.graphics.fillRect(x + 1, y + 1, width - 1, 1);
      this.graphics.fillRect(x + 1, y + 1, 1, height - 2);
   }

   /**
    * Starts a battle's opening transition (-30) with a sprite load pending.
    */
   void resetMenu() {
      this.cursorIndex = 0;
      this.tabIndex = 0;
      this.scrollOffset = 0;
      this.actionFlags = 0;
      this.battleMode = 0;
      this.mapScene.walkCounter = 15;
      this.busyState = 0;
      this.stateCode = -30;
      this.resetSprite();
   }

   /**
    * The -22 opening: the effect sprite drops from y 10, centered on x 139, down 5 - 2 pixels on
    * the first frame and faster after.
    */
   void startSecondPhase() {
      this.stateCode = -22;
      this.stepCount = 3;
      this.busyState = 1;
      this.messageX = 139 - this.frameImages[2].getWidth() / 2;
      this.messageY = 10;
      this.effectDx = 0;
      this.effectDy = 5;
      this.animFrame = 0;
   }

   /**
    * Leaves the opening message (-40) for the throw animation (-60) of the first living party
    * unit.
    */
   void openMenuSub() {
      this.stateCode = -60;

      // first living unit leads the fight
      for(byte slot = 0; slot < this.partySize; ++slot) {
         if(this.party[slot].stats[16] > -100) {
            this.swapUnits(this.party[0], this.party[slot]);
            this.activeSlot = 0;
            this.turnOrder[0] = 1;
            // turnOrder starts with that unit's slot tag; swapUnits moves only data, so the tag
            // goes with it to slot 0.
            this.turnOrder[1] = slot;
            break;
         }
      }

      this.showMessage(this.strings[5] + this.strings[91] + this.stringOf(this.party[0].stats[15]));
      this.stepCount = 3;
      this.busyState = 1;
      this.effectDx = 2;
      this.effectDy = -12;
      this.messageX = -10;
      this.messageY = 103;
      this.animFrame = 0;
   }

   /**
    * Shows the opening message and waits in state -40 for the key that calls openMenuSub.
    */
   void showDefeatMsg() {
      this.animFrame = 0;
      this.drawPlayerCard();
      this.stateCode = -40;
      if(this.difficultyLevel == 1) {
         this.showMessage(this.strings[12] + this.strings[91] + this.strings[13] + this.stringOf(this.enemyUnit.stats[15]) + this.strings[14]);
      } else {
         this.showMessage(this.strings[40] + this.strings[1] + this.stringOf(this.enemyUnit.stats[15]));
      }

   }

   void setupTurn(int mode) {
      // Mode 0 starts a round: it picks the enemy's card, and if actionFlags is already set it
      // only reacts to the enemy flag.
      if(mode == 0) {
         this.pickRandomSlot();
         if(this.actionFlags != 0) {
            if((this.actionFlags & 32) == 32) {
               this.frameImages[1] = null;
               this.busyState = 1;
               this.enterMenu();
            }

            return;
         }

         // party[0] moves first on equal speed.
         if(this.party[0].stats[18] >= this.enemyUnit.stats[18]) {
            this.actionFlags = 16;
         } else {
            this.actionFlags = 32;
         }
      } else if(this.actionFlags == 16) {
         this.actionFlags = 32;
      } else {
         this.actionFlags = 16;
      }

      if(this.actionFlags == 16) {
         this.cardIndex = this.party[0].stats[this.cursorIndex * 2 + 1];
         this.attackerUnit = this.party[0];
         this.defenderUnit = this.enemyUnit;
         this.facing = -1;
      } else {
         this.attackerUnit = this.enemyUnit;
         this.defenderUnit = this.party[0];
         this.cardIndex = this.randomPick;
         this.facing = 1;
      }

      // An attacker with status turns left (modifiers[0][1]) goes through processEvent (-93) before
      // its move. Otherwise it goes straight to the wind-up (-85).
      if(this.attackerUnit.modifiers[0][1] > 0) {
         this.stateCode = -93;
      } else {
         this.stateCode = -85;
      }

      // The countdown runs after the status check, so a 5-turn status acts on five moves.
      for(int i = 0; i < 4; ++i) {
         this.tickModifier(this.attackerUnit, i, 0);
      }

      this.animFrame = 0;
   }

   void drawImpact() {
      this.graphics.setColor(15949568);
      this.drawImageTransformed(this.textImages[5], 90 + this.facing * 50, 90 - this.facing * 28, 0x20|1, 0);
   }

   /**
    * Half the time picks a random card slot, otherwise the last slot, then turns the slot into its
    * card id.
    */
   void pickRandomSlot() {
      if(GameCanvas.randomInt(2) == 0) {
         this.randomPick = (byte)GameCanvas.randomInt(this.enemyUnit.stats[0]);
      } else {
         this.randomPick = (byte)(this.enemyUnit.stats[0] - 1);
      }

      this.randomPick = this.enemyUnit.stats[this.randomPick * 2 + 1];
   }

   /**
    * Picks the first living enemy other than the current one; when none exists, enemyUnit stays
    * unchanged.
    */
   void pickNextUnit() {
      for(int i = 0; i < this.allUnitCount; ++i) {
         if(this.enemyUnit.stats[12] != this.allUnits[i].stats[12] && this.allUnits[i].stats[16] > -100) {
            this.enemyUnit = this.allUnits[i];
            return;
         }
      }

   }

   /**
    * Caps at 50, so 100 and other marks set on purpose stay put.
    */
   void advanceAnim() {
      if(this.animFrame < 50) {
         ++this.animFrame;
      }
   }

   /**
    * Splits text after 10 characters onto a second line. On the map (-10) it draws its own box and
    * shifts the text 43 pixels down, undoing the shift afterwards.
    */
   void showMessage(String text) {
      if(this.stateCode == -10) {
         this.drawButtonFrame(0, 163, 176, 39, -9023, 8421504, 16617574);
         this.graphics.translate(0, 43);
         this.graphics.setColor(4802889);
      } else {
         this.drawBottomBar();
         this.graphics.setColor(16777215);
      }

      if(text.length() > 10) {
         this.graphics.drawString(text.substring(0, 10), 10, 152, 0x40|4);
         this.graphics.drawString(text.substring(10, text.length()), 10, 170, 0x40|4);
      } else {
         this.graphics.drawString(text, 10, 152, 0x40|4);
      }

      if(this.stateCode == -10) {
         this.graphics.translate(0, -43);
      }
   }

   /**
    * left is drawn at the bottom left, right at the bottom right. Each is compared by reference
    * with the literal "", so only that literal skips it.
    */
   void drawFooter(String right, String left) {
      this.graphics.setColor(16777215);
      if(left != "") {
         this.graphics.drawString(left, 9, 205, 4 | 32);
      }

      if(right != "") {
         this.graphics.drawString(right, 167, 205, 8 | 32);
      }

   }

   /**
    * Draws a divider at y 128, then each wrapped line from loader.textLines, 18 pixels apart.
    */
   void drawPartyLines() {
      this.messageX = 44;
      this.messageY = 128;
      this.graphics.setColor(16777215);
      this.graphics.drawLine(this.messageX, this.messageY, 176 - this.messageX, this.messageY);
      ++this.messageX;
      this.messageY += 5;

      for(int i = 0; i < this.loader.textLines.length; ++i) {
         this.graphics.drawString(this.loader.textLines[i].toString(), this.messageX, this.messageY + 12, 0x40|4);
         this.messageY += 18;
      }

   }

   /**
    * Scrolls the text 2 pixels left per frame.
    */
   void drawInputField(String text) {
      // scrolls the text leftwards, restarting once it has left the screen
      this.messageX -= 2;
      this.messageY = 172;
      if(this.messageX + BaseCanvas.font.stringWidth(text) < 0) {
         this.messageX = 30;
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString(text, this.messageX, this.messageY, 0x40|4);
   }

   /**
    * Drives a header popup. Text longer than 10 characters shows its first 10 while the timer is 3
    * to 8 and the rest from 9 to 14. At 15 it clears and applies pendingState: -25 reopens the
    * bag, -70 returns to battle with the move given away, and any other value becomes stateCode.
    */
   void updateMessage() {
      if(this.popupText != null) {
         if(this.messageTimer > 0) {
            this.graphics.setColor(4802889);
            if(this.popupText.length() <= 10) {
               this.drawHeader(this.popupText);
            } else if(this.messageTimer < 9) {
               this.drawHeader(this.popupText.substring(0, 10));
            } else {
               this.drawHeader(this.popupText.substring(10, this.popupText.length()));
            }

            ++this.messageTimer;
         }

         if(this.messageTimer >= 15) {
            this.messageTimer = 0;
            if(this.pendingState != 0) {
               if(this.pendingState == -25) {
                  this.scrollOffset = (byte)this.savedIndex;
                  this.savedIndex = 0;
                  this.openTarget();
               } else if(this.pendingState == -70) {
                  this.actionFlags = 16;
                  this.resetSprite();
                  this.enterMenu();
                  this.frameCount = 0;
               } else {
                  this.stateCode = this.pendingState;
               }

               this.pendingState = 0;
            }
         }
      } else if(this.pendingMessage != null) {
         this.flushMessage();
      }

   }

   /**
    * System menu (99). Entry 4 carries the playback suffix, as on the title screen.
    */
   void openSystemMenu() {
      this.loader.soundPlayer.stopAll();
      this.loader.soundPlayer.setTrack(2, 1);
      this.messageTimer = 0;
      this.frameCount = 0;
      this.screenDirty = 0;
      String[] items = new String[]{this.strings[79], this.strings[1] + this.strings[30], this.strings[80], this.strings[81] + this.strings[42], this.strings[104], this.strings[84]};
      this.battleMode = 0;
      this.actionFlags = 0;
      this.menuItems = items;
      if(this.loader.soundPlayer.playbackEnabled) {
         StringBuffer buffer = new StringBuffer();
         String[] labels = this.menuItems;
         labels[4] = buffer.append(labels[4]).append(this.strings[110]).toString();
      } else {
         StringBuffer buffer = new StringBuffer();
         String[] labels = this.menuItems;
         labels[4] = buffer.append(labels[4]).append(this.strings[111]).toString();
      }

      this.stateCode = 99;
   }

   /**
    * Returns to the map (-10). It resets menu state and the map's encounter and walk counters,
    * drops the store list and starts track 1.
    */
   void leaveBattle() {
      this.clearFlag();
      this.loader.soundPlayer.setTrack(1, -1);
      this.animFrame = 0;
      this.resetAnim();
      this.menuCursor = -1;
      this.cursorIndex = 0;
      this.tabIndex = 0;
      this.scrollOffset = 0;
      this.actionFlags = 0;
      this.battleMode = 0;
      this.frameCount = 0;
      if(this.mapScene != null) {
         this.mapScene.encounterCounter = 0;
         this.mapScene.walkCounter = 0;
      }

      this.loader.state = this.loader.stateRunning;
      this.stateCode = -10;
      this.shopPrices = null;
      System.gc();
      this.setWaitTime(100);
      this.busyState = 0;
   }

   /**
    * Name lookups into the tables from loadTables: itemName reads itemRefs, stringOf reads
    * elementNames (used for unit names through stats[15]), and cardName reads itemNames.
    */
   String itemName(int item) {
      return this.itemRefs[item];
   }

   String stringOf(byte id) {
      return this.elementNames[id];
   }

   String cardName(byte card) {
      return this.itemNames[card];
   }

   /**
    * Writes the whole 24-byte stats array.
    */
   void writeUnit(ByteArrayOutputStream stream, CharacterData unit) {
      try {
         stream.write(unit.stats);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads 24 bytes into a fresh stats array.
    */
   void readUnit(ByteArrayInputStream stream, CharacterData unit) {
      unit.stats = new byte[24];

      try {
         stream.read(unit.stats);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Mode 0 queues text for the bottom bar through flushMessage; any other mode shows it in the
    * header through updateMessage. Either way the timer restarts at 3.
    */
   void postMessage(String text, int mode) {
      this.messageTimer = 3;
      if(mode == 0) {
         this.pendingMessage = text;
         this.popupText = null;
      } else {
         this.pendingMessage = null;
         this.popupText = text;
      }

   }

   /**
    * The first byte plus 100 is the number of strings; each string is a length byte followed by
    * two bytes per character. A count byte of -98 gives 2 strings, and a length byte of 3 advances
    * the cursor by 7.
    */
   String[] readStrings(byte[] data) {
      String[] result = new String[100 + data[this.stringCursor++]];

      for(int i = 0; i < result.length; ++i) {
         result[i] = this.decodeChars(data, this.stringCursor + 1, data[this.stringCursor]);
         this.stringCursor += 1 + data[this.stringCursor] * 2;
      }

      return result;
   }

   /**
    * Reads as much as the stream returns into buffer, then closes the stream.
    */
   void readFully(byte[] buffer, DataInputStream stream) {
      try {
         stream.read(buffer);
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   void skipBytes(DataInputStream stream, int count) {
      try {
         stream.skip(count);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns -1 when the read fails.
    */
   byte readByteOrMinus(DataInputStream stream) {
      try {
         return stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
         return -1;
      }
   }

   /**
    * Draws the queued bottom-bar text each frame from timer 3 until 15 clears it.
    */
   void flushMessage() {
      if(this.messageTimer > 0) {
         this.showMessage(this.pendingMessage);
         ++this.messageTimer;
      }

      if(this.messageTimer >= 15) {
         this.messageTimer = 0;
      }

   }

   /**
    * Draws the current map's label in a box at the top left while badgeTimer counts from 3 to 14.
    */
   void drawBadge() {
      if(this.badgeTimer > 0) {
         this.graphics.setColor(16768193);
         this.graphics.fillRoundRect(0, 0, 56, 22, 6, 6);
         this.graphics.setColor(5066061);
         this.graphics.drawRoundRect(0, 0, 55, 20, 6, 6);
         this.graphics.setColor(4802889);
         this.graphics.drawString(this.badgeLabels[this.mapScene.mapIndex], 2, 0, 20);
         ++this.badgeTimer;
      }

      if(this.badgeTimer >= 15) {
         this.badgeTimer = 0;
      }

   }

   /**
    * A 16×256 strip, room for 16 icons of 16×16 used by drawIconCell.
    */
   void loadBadgeImage() {
      if(this.frameImages[4] == null) {
         this.frameImages[4] = SpriteRenderer.cropImage(this.sourceImages[2], 0, 272, 16, 256, 0);
      }

   }

   /**
    * Chunk 2 has a fixed order: encounter tables, five byte tables, then seven string lists. All
    * of them are read through stringCursor, so reading one out of order would misalign every later
    * one.
    */
   void loadTables() {
      this.loadStrings();
      byte[] f = this.getPackedChunk(2);
      this.stringCursor = 0;
      this.encounterTable = new byte[f[this.stringCursor++] + 100][][];

      for(int i = 0; i < this.encounterTable.length; ++i) {
         this.encounterTable[i] = this.readTable(f);
      }

      this.shapeTable = this.readTable(f);
      this.cardSprites = this.readTable(f);
      this.cardStats = this.readTable(f);
      this.gridLayout = this.readTable(f);
      this.shapeIndex = this.readTable(f);
      this.cardNames = this.readStrings(f);
      this.itemNames = this.readStrings(f);
      this.unitNames = this.readStrings(f);
      this.elementNames = this.readStrings(f);
      this.rowLabels = this.readStrings(f);
      this.itemRefs = this.readStrings(f);
      this.badgeLabels = this.readStrings(f);
      f = null;
   }

   void releaseTables() {
      this.encounterTable = null;
      this.shapeTable = null;
      this.cardSprites = null;
      this.cardStats = null;
      this.shapeIndex = null;
      this.badgeLabels = null;
      this.cardNames = null;
      this.itemNames = null;
      this.unitNames = null;
      this.elementNames = null;
      this.rowLabels = null;
      this.itemRefs = null;
   }

   /**
    * The bytes -98, -97, 5, 6, 7, -100 give a two-row table: {5, 6, 7} and an empty row.
    */
   byte[][] readTable(byte[] data) {
      Object pending = null;
      // sizes are stored offset by -100
      byte[][] table = new byte[data[this.stringCursor++] + 100][];

      for(int i = 0; i < table.length; ++i) {
         table[i] = new byte[data[this.stringCursor++] + 100];

         for(int j = 0; j < table[i].length; ++j) {
            table[i][j] = data[this.stringCursor++];
         }
      }

      return table;
   }

   /**
    * Row 0 of a map's table lists zone rectangles as {x0, x1, y0, y1} in 16-pixel tiles. Rectangle
    * i selects rows 3i+1 to 3i+3: rising thresholds, species ids and base levels. The roll picks
    * the first threshold it does not exceed, so roll 57 with thresholds {30, 70, 100} picks entry
    * 1.
    */
   void rollEncounter(int map, byte[] result, int x, int y) {
      int roll = GameCanvas.randomInt(100);
      int zone = 0;

      for(int i = 0; i < 100; ++i) {
         if(x / 16 >= this.encounterTable[map][0][0 + i * 4] && x / 16 <= this.encounterTable[map][0][1 + i * 4] && y / 16 >= this.encounterTable[map][0][2 + i * 4] && y / 16 <= this.encounterTable[map][0][3 + i * 4]) {
            zone = i * 3 + 1;
            break;
         }
      }

      int k;
      for(k = 0; roll > this.encounterTable[map][zone][k]; ++k) {
         ;
      }

      result[0] = this.encounterTable[map][zone + 1][k];
      int spread;
      // Base levels above 1 get randomInt(3) added; level 1 gets randomInt(1).
      if(this.encounterTable[map][zone + 2][k] > 1) {
         spread = 3;
      } else {
         spread = 1;
      }

      result[1] = (byte)(this.encounterTable[map][zone + 2][k] + GameCanvas.randomInt(spread));
   }

   /**
    * Fills shapeBuffer with candidate cards for tier. A tier row of 3 entries gives 2 candidates
    * and one of 6 gives 4, the second pair 3 places past the first.
    */
   void pickShape(int unitId, int tier) {
      int count = this.shapeTable[tier].length / 3 * 2;
      this.shapeBuffer = new byte[count];
      this.shapeBuffer[0] = this.shapeTable[tier][this.shapeIndex[unitId][tier * 2]];
      this.shapeBuffer[1] = this.shapeTable[tier][this.shapeIndex[unitId][tier * 2 + 1]];
      if(count == 4) {
         this.shapeBuffer[2] = this.shapeTable[tier][this.shapeIndex[unitId][tier * 2] + 3];
         this.shapeBuffer[3] = this.shapeTable[tier][this.shapeIndex[unitId][tier * 2 + 1] + 3];
      }

   }

   /**
    * Mode 0 gives a new unit one random card per tier it has reached; a level 10 unit passes
    * thresholds 0 and 8 and gets 2 cards. Mode 1 runs after a level-up: exactly reaching 8, 20 or
    * 36 prepares learn candidates, and a listed level evolves the unit.
    */
   public void rollCards(CharacterData unit, int mode) {
      byte[] levels = new byte[]{0, 8, 20, 36};
      if(mode == 0) {
         for(int i = 0; i < 4 && unit.stats[11] >= levels[i]; ++i) {
            this.pickShape(unit.stats[15], i);
            unit.stats[1 + i * 2] = this.shapeBuffer[GameCanvas.randomInt(this.shapeBuffer.length)];
            unit.stats[2 + i * 2] = this.cardStats[unit.stats[1 + i * 2]][1];
            ++unit.stats[0];
         }

         return;
      }

      for(int i = 0; i < 4; ++i) {
         if(unit.stats[11] == levels[i]) {
            this.pickShape(unit.stats[15], i);
            this.battleMode = 0;
            return;
         }
      }

      // species id, level, evolved species id
      byte[][] evolutions = new byte[][]{{10, 15, 11}, {11, 35, 12}, {0, 16, 1}, {1, 35, 2}, {20, 18, 21}, {22, 15, 23}};

      for(int i = 0; i < evolutions.length; ++i) {
         if(unit.stats[15] == evolutions[i][0] && unit.stats[11] == evolutions[i][1]) {
            this.battleMode = 2;
            // Copies stats 15 to 23 from a unit built for the evolved species at that level.
            // Species, hp, maximum hp, speed and element change, while cards, level and experience
            // stay.
            System.arraycopy((new CharacterData(this, evolutions[i][2], evolutions[i][1], 1)).stats, 15, unit.stats, 15, 9);
            break;
         }
      }

   }

   /**
    * Row of cardSprites for index; drawInventory reads entry 3 of such a row as an index into
    * unitNames.
    */
   public byte[] getCardRow(int index) {
      return this.cardSprites[index];
   }

}
