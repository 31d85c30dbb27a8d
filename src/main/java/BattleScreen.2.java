/**
 * Routes key presses for the battle by game.phase, mode and actionMode. If either static key
 * differs from its GuardTable entry, all input is ignored.
 */
public final class BattleScreen implements InputHandler {
   public static int guardKey0 = 20086;
   public GameState game;
   public GameCanvas canvas;
   public byte healthLevel;
   public int hintLevel;
   public int frame;
   public int activeUnitIndex;
   public int lastActionTick;
   public int lastActionTick2;
   public int cursorX;
   public int cursorY;
   public int scrollX;
   public int screenHeight;
   public byte actionMode;
   public byte mode;
   public int lastHitTick;
   public int lastModeTick;
   public int cursorFrame;
   public byte actionDone[];
   public byte mapLayout[][];
   public byte targetIds[];
   public byte targetSides[];
   public byte blockGrid[][];
   public byte menuRow;
   public byte candidateCount;
   public ScrollPanel battleScreen;
   public byte aiRole;
   public byte nextLevel;
   public int baseTurn;
   public String helpTexts[];
   public int scrollY;
   public Unit[] playerUnits;
   public Unit[] enemyUnits;
   public int targetX;
   public int targetY;
   public String[] dialogLines;
   public byte aiFlags[];
   public byte moveFlag;
   public byte counterFlag;
   public byte[] choiceFlags;
   public byte chosenOption;
   public static int checkKey4 = 30280;
   public int[] animFrames;

   /**
    * Clears the held-key state. In actionMode 0 it also drops mapLayout.
    */
   public final void onKeyReleased(int keyCode) {
      // integrity check against the guard table
      if(checkKey4 != GuardTable.guards[4]) {
         return;
      }
      this.frame = 0;
      if(this.actionMode == 0) {
         this.mapLayout = null;
      }
   }

   public final void onKeyPressed(int keyCode) {
      // integrity check against the guard table
      if(guardKey0 != GuardTable.guards[0]) {
         return;
      }
      // pause menu handling, skipped while the battle is paused or in a dialog
      if(this.mode != 19 && this.mode != 17 && this.mode != 15 && this.mode != 16) {
         switch(keyCode) {
         case -7:
            if(this.mode == 6 && this.baseTurn - this.lastHitTick > 5) {
               if(this.game.phase == 1 && this.actionMode == 0) {
                  this.game.phase = 6;
                  SoundEffects.stopAll();
                  this.counterFlag = 0;
                  break;
               }
               if(this.game.phase == 6) {
                  // Soft keys in phase 6 are replayed as 48 (back) or 35 (confirm). The phase is
                  // still 6, so the menu handling above runs on the replayed key.
                  this.onKeyPressed(48);
               }
            }
            break;
         case -6:
            if(this.mode == 6 && this.baseTurn - this.lastHitTick > 5) {
               if(this.game.phase == 1 && this.actionMode == 0) {
                  this.game.phase = 7;
                  this.canvas.getPainter().unloadAll();
                  // Asks the VM to collect what unloadAll just released.
                  System.gc();
                  this.game.pendingAction = 0;
                  // Outside the menu, counterFlag holds the mode. Reopening the menu resets it to
                  // 0.
                  this.counterFlag = this.mode;
                  SoundEffects.stopAll();
                  this.canvas.setFrameDelay((byte)3);
                  break;
               }
               if(this.game.phase == 6) {
                  this.onKeyPressed(35);
               }
            }
            break;
         case -5:
         case 35:
         case 53:
            // Outside phase 6, break drops to the per-mode handling below, so the same key also
            // acts on the battle. In phase 6, every key either returns here or returns in the
            // default branch.
            if(this.game.phase != 6) {
               break;
            }
            switch(this.actionMode) {
            case 0:
               switch(this.counterFlag) {
               case 0:
                  this.game.phase = 1;
                  if(this.mode == 6) {
                     SoundEffects.play(2, true);
                     return;
                  }
                  if(this.mode == 12) {
                     SoundEffects.play(1, true);
                     return;
                  }
                  return;
               case 1:
                  this.actionMode = 15;
                  return;
               case 2:
                  this.actionMode = 17;
                  return;
               case 3:
                  this.actionMode = 18;
                  return;
               case 4:
                  this.actionMode = 19;
                  return;
               case 5:
                  this.canvas.getPainter().unloadAll();
                  System.gc();
                  this.counterFlag = this.mode;
                  this.canvas.setFrameDelay((byte)4);
                  return;
               case 6:
                  this.game.phase = 7;
                  this.game.pendingAction = 0;
                  this.counterFlag = this.mode;
                  this.canvas.setFrameDelay((byte)3);
                  return;
               default:
                  return;
               }
            case 15:
            case 17:
            case 20:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            case 18:
               this.mode = 15;
               this.lastHitTick = this.baseTurn;
               this.game.phase = 1;
               return;
            default:
               break;
            }
            return;
         case -2:
         case 56:
            if(this.game.phase != 6) {
               break;
            }
            // counterFlag is the pause-menu entry and wraps within 0 to 6 in both directions.
            ++this.counterFlag;
            if(this.counterFlag > 6) {
               this.counterFlag = 0;
            }
            return;
         case -1:
         case 50:
            if(this.game.phase != 6) {
               break;
            }
            --this.counterFlag;
            if(this.counterFlag < 0) {
               this.counterFlag = 6;
            }
            return;
         case 48:
            if(this.game.phase != 6) {
               break;
            }
            switch(this.actionMode) {
            case 0:
               this.game.phase = 1;
               if(this.mode == 6) {
                  SoundEffects.play(2, true);
                  return;
               }
               if(this.mode == 12) {
                  SoundEffects.play(1, true);
               }
               break;
            case 15:
            case 17:
            case 20:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            case 18:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            default:
               break;
            }
            return;
         default:
            if(this.game.phase == 6) {
               return;
            }
            break;
         }
      }

      Unit[] units = this.playerUnits;
      Object sounds = null;
      // In mode 12 the keys drive the enemy side.
      if(this.mode == 12) {
         units = this.enemyUnits;
      }

      // Action timestamps are refreshed on every key except while actionMode is 5, 8, 22 or 12.
      if(this.actionMode != 5 && this.actionMode != 8 && this.actionMode != 22 && this.actionMode != 12) {
         this.lastActionTick2 = this.lastActionTick = this.baseTurn;
      }

      switch(this.mode) {
      case 3:
         if(keyCode != -5 && keyCode != 53 && keyCode != 35 && keyCode != -2 && keyCode != 56) {
            break;
         }
         ++this.chosenOption;
         // chosenOption indexes both dialogLines and aiFlags. Passing the last line ends the
         // dialog.
         if(this.chosenOption >= this.dialogLines.length) {
            this.scrollTo(new int[]{this.playerUnits[0].posX, this.playerUnits[0].posY});
            this.mode = 4;
            this.actionMode = 15;
            return;
         }
         // An aiFlags value of 8 scrolls to the first enemy of kind 7. If there is none, the view
         // stays where it is.
         if(this.aiFlags[this.chosenOption] == 8) {
            for(int i = 0; i < this.enemyUnits.length; ++i) {
               if(this.enemyUnits[i].kind == 7) {
                  this.scrollTo(new int[]{this.enemyUnits[i].posX, this.enemyUnits[i].posY});
                  return;
               }
            }
            break;
         }
         this.scrollTo(new int[]{this.playerUnits[0].posX, this.playerUnits[0].posY});
         return;
      case 4:
         this.mode = 5;
         this.actionMode = 17;
         return;
      case 5:
         this.actionMode = 0;
         // Mode 21 is shown only in playMode 0 on level 1, and only while healthLevel does not
         // exceed the helpTexts count.
         if(this.game.playMode == 0 && this.game.level == 1 && this.healthLevel <= this.helpTexts.length) {
            this.mode = 21;
         } else {
            this.mode = 6;
         }

         this.lastHitTick = this.baseTurn;
         this.game.phase = 1;
         return;
      case 6:
         // Input is ignored for 5 ticks after lastHitTick, which is why mode changes reset
         // lastHitTick to baseTurn.
         if(this.baseTurn - this.lastHitTick <= 5) {
            return;
         }
         switch(this.actionMode) {
         case 0:
            // hintLevel and frame keep the last key code. onKeyReleased sets frame back to 0, so a
            // nonzero frame means a key is held.
            this.hintLevel = keyCode;
            this.frame = keyCode;
            // moveFlag is only set here, while actionMode is 0, and cancel keys in later steps
            // return to it.
            this.moveFlag = this.actionMode;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               // Cursor coordinates are in pixels on a 24-pixel tile grid, so acting waits until
               // the cursor sits exactly on a tile. X 48 is column 2; X 50 is still moving.
               if(this.cursorX % 24 == 0 && this.cursorY % 24 == 0) {
                  this.handleAction((byte)0);
               }
               break;
            case 57: {
               // cycle to the next unit that can still act, starting after the one under the cursor
               int k = 0;
               // blockGrid cells hold -1 when empty. Values 0 to 15 are taken as unit indexes, and
               // anything larger is ignored.
               if(this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 16) {
                  k = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
               }

               // If no unit has a mood other than 2, 3, 4 or 5, this loop never ends, so at least
               // one unit must still be able to act. When the cell is empty, k starts at 0 and
               // unit 0 is checked last. With 4 units and the cell holding 2, the order is 3, 0,
               // 1, 2.
               do {
                  ++k;
                  if(k == units.length) {
                     k = 0;
                  }
               } while(units[k].mood == 2 || units[k].mood == 4 || units[k].mood == 3 || units[k].mood == 5);

               this.scrollTo(new int[]{units[k].posX, units[k].posY});
               break;
            }
            default:
               break;
            }
            break;
         case 3:
         case 6:
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)1);
               break;
            case -4:
            case 54:
               // aiRole steps through choiceFlags with wraparound and skips entries that are 0. At
               // least one entry must be nonzero, or the loop never ends.
               do {
                  ++this.aiRole;
                  if(this.aiRole == this.choiceFlags.length) {
                     this.aiRole = 0;
                  }
               } while(this.choiceFlags[this.aiRole] == 0);
               break;
            case -3:
            case 52:
               do {
                  --this.aiRole;
                  if(this.aiRole < 0) {
                     this.aiRole = (byte)(this.choiceFlags.length - 1);
                  }
               } while(this.choiceFlags[this.aiRole] == 0);
               break;
            case 48:
               // Back in actionMode 6 puts the active unit at targetX/targetY. It then re-marks
               // reachable tiles from that tile (pixels / 24), refreshes occupancy and returns to
               // actionMode 4.
               if(this.actionMode == 6) {
                  units[this.activeUnitIndex].posX = this.targetX;
                  units[this.activeUnitIndex].posY = this.targetY;
                  this.markReachable(new int[]{units[this.activeUnitIndex].posX / 24, units[this.activeUnitIndex].posY / 24}, (byte)units[this.activeUnitIndex].frames[4], (byte)1, units[this.activeUnitIndex].count);
                  this.updateOccupancy(units[this.activeUnitIndex]);
                  this.scrollTo(new int[]{units[this.activeUnitIndex].posX, units[this.activeUnitIndex].posY});
                  this.aiRole = 0;
                  this.actionMode = 4;
                  break;
               }
               this.actionMode = 0;
               break;
            default:
               break;
            }
            break;
         case 4:
            this.hintLevel = keyCode;
            this.frame = keyCode;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)2);
               break;
            case 48:
               this.scrollTo(new int[]{units[this.activeUnitIndex].posX, units[this.activeUnitIndex].posY});
               // Option 0 is always offered; option 1 only when the unit has a reachable target.
               this.choiceFlags[0] = 1;
               if(this.hasReachableTarget(units[this.activeUnitIndex])) {
                  this.choiceFlags[1] = 1;
               } else {
                  this.choiceFlags[1] = 0;
               }

               this.aiRole = 0;
               this.actionMode = 3;
               break;
            default:
               break;
            }
            break;
         case 7:
            this.hintLevel = keyCode;
            this.frame = keyCode;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)4);
               break;
            case 48:
               this.actionMode = this.moveFlag;
               this.scrollTo(new int[]{units[this.activeUnitIndex].posX, units[this.activeUnitIndex].posY});
               this.aiRole = 1;
               break;
            default:
               break;
            }
            break;
         case 10:
            this.chosenOption = -1;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)5);
               break;
            case -2:
            case 56:
               // cursorFrame is the list index, from 0 to candidateCount - 1. menuRow is the
               // visible row, capped at 3. With 6 candidates, five presses down give cursorFrame 5
               // and menuRow 3.
               if(this.cursorFrame < this.candidateCount - 1) {
                  ++this.cursorFrame;
               }

               if(this.menuRow < 3 && this.menuRow < this.candidateCount - 1) {
                  ++this.menuRow;
               }
               break;
            case -1:
            case 50:
               if(this.cursorFrame > 0) {
                  --this.cursorFrame;
               }

               if(this.menuRow > 0) {
                  --this.menuRow;
               }
               break;
            case 48:
               this.aiRole = 2;
               this.actionMode = this.moveFlag;
               this.animFrames = null;
               break;
            default:
               break;
            }
            break;
         case 11:
            this.hintLevel = keyCode;
            this.frame = keyCode;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)3);
               break;
            case 48:
               this.actionMode = 10;
               this.scrollTo(new int[]{units[this.activeUnitIndex].posX, units[this.activeUnitIndex].posY});
               this.aiRole = 0;
               break;
            default:
               break;
            }
            break;
         case 13:
            switch(keyCode) {
            case -5:
            case 35:
            case 48:
            case 53:
               this.actionMode = this.moveFlag;
               this.targetIds = null;
               this.targetSides = null;
               this.aiRole = 4;
               break;
            case -2:
            case 56:
               // Down scrolls by -8 and up by +8.
               this.battleScreen.scroll(-8);
               break;
            case -1:
            case 50:
               this.battleScreen.scroll(8);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         return;
      case 18:
         if(keyCode != -5 && keyCode != 53 && keyCode != 35 && keyCode != -2 && keyCode != 56) {
            break;
         }
         ++this.chosenOption;
         if(this.chosenOption < this.dialogLines.length) {
            break;
         }
         // Saves after the last line. In playMode 0 the level advances until it reaches nextLevel.
         this.saveProgress((byte)1);
         if(this.game.playMode == 0) {
            if(this.game.level < this.nextLevel) {
               ++this.game.level;
               this.actionMode = 0;
               this.mode = 0;
               this.cursorFrame = 0;
               this.game.phase = 2;
               this.lastHitTick = this.baseTurn;
               // -1 cannot equal a tick count, so the next mode-change check always sees a change.
               this.lastModeTick = -1;
               return;
            }
            this.game.phase = 0;
            ++this.game.episode;
            // Saved again so the stored data includes the incremented episode.
            this.saveProgress((byte)1);
            this.canvas.setFrameDelay((byte)8);
            return;
         }
         this.game.phase = 0;
         this.canvas.setFrameDelay((byte)3);
         return;
      case 19:
         switch(keyCode) {
         case -5:
         case 35:
         case 53:
            this.mode = 1;
            this.cursorFrame = 0;
            this.game.phase = 2;
            this.chosenOption = 0;
            return;
         case 48:
            this.game.pendingAction = 0;
            this.canvas.setFrameDelay((byte)3);
            return;
         default:
            return;
         }
      case 21:
         // Only confirm keys leave mode 21, and the input delay restarts.
         if(keyCode != -5 && keyCode != 53 && keyCode != 35) {
            break;
         }
         this.lastHitTick = this.baseTurn;
         this.mode = 6;
         return;
      default:
         break;
      }
   }
}
