import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
   private Image[] images;
   private Image arrowImage;
   private Image titleImage;
   private Image headerImage;
   private Image backgroundImage;
   private Image backgroundImage2;
   private byte keyAction;
   private GameThread gameState;
   private byte selectedIndex;
   private byte cursorY;
   private boolean eventPending;
   private boolean showHint;
   private byte choice;
   private byte actionType;
   private byte cursorIndex;
   private String titleText;
   private String messageText;
   private byte menuIndex2;
   private byte commandState;
   private boolean hasAccount;
   private byte[] pendingOrders;
   private byte menuIndex;
   private byte lastSelection;
   private byte[][] terrainGrid;
   private short[] displayStats;
   private short amount;
   private boolean altTerrain;
   boolean confirmed;
   boolean fullScreen;
   private byte strategyIndex;
   private byte cityIndex;
   private short cursorPosX;
   private short rotationAngle;
   public short cityIndex2;
   public boolean showHint2;
   public byte actionCode;
   private short camH;
   public byte attackMode;
   private byte activeSlot;
   boolean animating2;
   private int offsetX;
   private int offsetY;
   public boolean loaded;
   public boolean busy;
   public boolean locked;
   private boolean lockedMenu;
   private boolean dialogVisible;
   private byte battleStage;
   private byte fightPhase;
   private boolean animating;
   private byte battleMode;
   private boolean debugOverlay;
   private String battleText;
   private byte battleCode;
   public boolean isAlternate;

   private void resolveAction() {
      byte tactic;
      // tactics 15, 23 and 21 need a matching unit type or high agility
      if((tactic = this.getTableValue(this.actionType, this.selectedIndex)) == 15) {
         // In the exp check and in payCost, isAlternate switches who acts. When it is false,
         // attackerIndex and currentCity are used. When it is true, cityIndex2 and the shared
         // alpha pool are used.
         if(this.gameState.exp[this.gameState.attackerIndex] == 5 || this.gameState.agility[this.cityIndex2] >= 95) {
            // payCost deducts the cost and records the tactic before returning true. The success
            // branch therefore runs only after the cost has already been paid.
            if(this.payCost(tactic)) {
               // The non-alternate path reports its outcome through chooseAction: 0 for success, 2
               // when the cost can't be paid, 3 when the unit requirement fails. The alternate
               // path reports through phase instead: 1, 3 and 4 for the same three outcomes.
               if(!this.isAlternate) {
                  // On success the current city's stamina is set to 1 before chooseAction(0) runs.
                  this.gameState.cityStamina[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.tags[this.gameState.mode2] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.isAlternate) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.isAlternate) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 23) {
         if(this.gameState.exp[this.gameState.attackerIndex] == 6 || this.gameState.agility[this.cityIndex2] >= 95) {
            if(this.payCost(tactic)) {
               if(!this.isAlternate) {
                  this.gameState.cityStamina[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.tags[this.gameState.mode2] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.isAlternate) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.isAlternate) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 21) {
         if(this.gameState.exp[this.gameState.attackerIndex] == 26 || this.gameState.agility[this.cityIndex2] >= 95) {
            if(this.payCost(tactic)) {
               if(!this.isAlternate) {
                  this.gameState.cityStamina[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.tags[this.gameState.mode2] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.isAlternate) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.isAlternate) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 22) {
         if(this.gameState.agility[this.cityIndex2] >= 90) {
            if(this.payCost(tactic)) {
               if(!this.isAlternate) {
                  this.gameState.cityStamina[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               // Unlike tactics 15, 23 and 21, this branch re-checks isAlternate, which is already
               // known to be true here. The result is that phase is always set to 1.
               this.gameState.tags[this.gameState.mode2] = 1;
               if(this.isAlternate) {
                  this.gameState.phase = 1;
                  return;
               }

               return;
            }

            if(this.isAlternate) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.isAlternate) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 30) {
         if(this.gameState.exp[this.cityIndex2] == 161) {
            if(this.payCost(tactic)) {
               if(!this.isAlternate) {
                  this.gameState.cityStamina[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.tags[this.gameState.mode2] = 1;
               if(this.isAlternate) {
                  this.gameState.phase = 1;
                  return;
               }

               return;
            }

            if(this.isAlternate) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.isAlternate) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      // Every other tactic has no unit requirement and succeeds whenever the cost can be paid.
      // Unlike the special tactics, it sets neither cityStamina nor tags.
      if(this.payCost(tactic)) {
         if(this.isAlternate) {
            this.gameState.phase = 1;
            return;
         }

         this.gameState.chooseAction(0);
         return;
      }

      if(this.isAlternate) {
         this.gameState.phase = 3;
         return;
      }

      this.gameState.chooseAction(2);
   }

   /**
    * Returns false and leaves every value unchanged when the payer can't cover cooldown[kind]. A
    * cost exactly equal to the available amount is accepted and leaves zero.
    */
   private boolean payCost(byte kind) {
      short cost = this.gameState.cooldown[kind];
      if(this.isAlternate) {
         if(this.gameState.alpha < cost) {
            return false;
         }

         this.gameState.alpha -= cost;
         // When actionType is 3 the tactic is stored as the cell terrain type; for any other
         // actionType it is stored as an attack kind.
         if(this.actionType == 3) {
            this.gameState.cellTerrainType[this.cityIndex2] = kind;
         } else {
            this.gameState.attackKinds[this.cityIndex2] = kind;
         }
      } else {
         if(this.gameState.hitPoints[this.gameState.currentCity] < cost) {
            return false;
         }

         this.gameState.hitPoints[this.gameState.currentCity] -= cost;
         if(this.actionType == 3) {
            this.gameState.cellTerrainType[this.gameState.attackerIndex] = kind;
         } else {
            this.gameState.attackKinds[this.gameState.attackerIndex] = kind;
         }
      }

      return true;
   }

   /**
    * keyAction is read as a bit code: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 cancel. Any
    * other value does nothing.
    */
   private void handleKeyAction() {
      switch(this.keyAction) {
      case 1:
         if(this.menuIndex > 0) {
            --this.menuIndex;
            return;
         }
         break;
      case 2:
         // menuIndex is kept between 0 and 2, one position for each entry in pendingOrders.
         if(this.menuIndex < 2) {
            ++this.menuIndex;
            return;
         }
         break;
      case 4:
         if(this.showHint) {
            this.choice = 0;
            return;
         }

         // The value is decremented first and then clamped back to 0 if it went negative.
         --this.pendingOrders[this.menuIndex];
         if(this.pendingOrders[this.menuIndex] < 0) {
            this.pendingOrders[this.menuIndex] = 0;
            return;
         }
         break;
      case 8:
         if(this.showHint) {
            this.choice = 1;
            return;
         }

         ++this.pendingOrders[this.menuIndex];
         // Orders 0 and 1 work as on/off toggles clamped to at most 1, while order 2 is clamped to
         // at most 4. For example, pressing right three times on entry 0 still leaves it at 1.
         if(this.menuIndex < 2 && this.pendingOrders[this.menuIndex] > 1) {
            this.pendingOrders[this.menuIndex] = 1;
         }

         if(this.menuIndex == 2 && this.pendingOrders[this.menuIndex] > 4) {
            this.pendingOrders[this.menuIndex] = 4;
            return;
         }
         break;
      case 16:
         // The first confirm only opens the yes/no hint. The second confirm acts on choice, where
         // 0 means yes, and then leaves through switchMode(6) either way.
         if(!this.showHint) {
            this.showHint = true;
            return;
         }

         if(this.choice == 0) {
            this.commandState = this.pendingOrders[2];
            // hasAccount becomes true only when order 0 is 0, that is, still switched off.
            if(this.pendingOrders[0] == 0) {
               this.hasAccount = true;
            } else {
               this.hasAccount = false;
            }

            if(this.hasAccount) {
               if(this.menuIndex2 == 0) {
                  this.setScreen(1);
               } else {
                  this.showEvent(this.commandState);
               }
            } else if(this.menuIndex2 > 0) {
               this.showEvent(this.commandState);
               this.commitOrders();
            }
         }

         this.switchMode((byte)6);
         return;
      case 32:
         // Cancel falls through into the empty cases, so it only switches mode.
         this.switchMode((byte)6);
      case 3:
      case 5:
      case 6:
      case 7:
      default:
         return;
      }
   }

   public final void updateHold() {
      // The checks run in priority order and only the first matching state is handled, so a
      // pending message swallows one key press before anything else reacts.
      if(this.eventPending) {
         this.eventPending = false;
      } else if(this.battleCode >= 0) {
         // A negative battleCode means no battle result is waiting; once a result has been shown
         // it is reset to -1.
         this.battleCode = -1;
         this.gameState.phase = 1;
      } else if(this.battleMode == 100) {
         this.battleMode = 0;
      } else if(this.battleMode > 0) {
         this.battleStage = this.battleMode;
      } else if(this.animating) {
         switch(this.keyAction) {
         case 4:
            if(this.fightPhase > 0) {
               --this.fightPhase;
            }
            break;
         case 8:
            // fightPhase is kept between 0 and 5.
            if(this.fightPhase < 5) {
               ++this.fightPhase;
            }
            break;
         case 16:
            // Confirming phase 5 is refused while the target's cellCooldown is exactly 100.
            if(this.fightPhase == 5 && this.gameState.cellCooldown[this.cityIndex2] == 100) {
               this.messageText = GameStrings.cannotSurrenderMessage;
               this.eventPending = true;
               return;
            }

            // debugOverlay is set so that this phase 3 prompt appears only once. A later confirm
            // on phase 3 ends the animation.
            if(!this.debugOverlay && this.animating && this.fightPhase == 3) {
               this.battleMode = 2;
               this.debugOverlay = true;
               this.battleText = "良禽择木,何不趁此另投明主...";
               return;
            }

            this.animating = false;
         }
      }

   }

   private void moveSelection(int direction) {
      // Row 0 has 5 slots and every other row has 4, so activeSlot runs 0..4 on row 0 and 0..3
      // elsewhere.
      int slotCount = 4;
      if(this.gameState.cursorRow == 0) {
         slotCount = 5;
      }

      switch(direction) {
      case 2:
         if(this.gameState.cursorRow > 0) {
            --this.gameState.cursorRow;
         }
         break;
      case 4:
         if(this.gameState.activeSlot[this.gameState.cursorRow] > 0) {
            --this.gameState.activeSlot[this.gameState.cursorRow];
         }
         break;
      case 6:
         if(this.gameState.activeSlot[this.gameState.cursorRow] < slotCount - 1) {
            ++this.gameState.activeSlot[this.gameState.cursorRow];
         }
         break;
      case 8:
         // cursorRow is kept between 0 and 3; the missing break falls into empty cases.
         if(this.gameState.cursorRow < 3) {
            ++this.gameState.cursorRow;
         }
      case 3:
      case 5:
      case 7:
      default:
      }
   }

   private void adjustCommand(int direction) {
      switch(direction) {
      case 4:
         if(this.activeSlot > 0) {
            --this.activeSlot;
         }
         break;
      case 6:
         // activeSlot is kept between 0 and 3.
         if(this.activeSlot < 3) {
            ++this.activeSlot;
         }
      case 5:
      default:
      }
   }

   final void updateInput() {
      // A pending message takes the whole key press. Dismissing it either ends animating2 by
      // setting phase 2, or resets the stage to 1 and the slot on row 0 to 1.
      if(this.eventPending) {
         this.eventPending = false;
         if(this.animating2) {
            this.animating2 = false;
            this.gameState.phase = 2;
            return;
         }

         this.gameState.stage = 1;
         if(this.lockedMenu) {
            this.lockedMenu = false;
            this.gameState.phase = 1;
         }

         this.gameState.activeSlot[0] = 1;
      } else {
         // While busy, which is set after strategy 5 succeeds, every key except the message
         // dismissal is ignored.
         if(this.busy) {
            return;
         }

         switch(this.keyAction) {
         case 1:
            if(this.attackMode == 2 && !this.dialogVisible) {
               this.moveSelection(2);
               return;
            }
            break;
         case 2:
            if(this.attackMode == 2 && !this.dialogVisible) {
               this.moveSelection(8);
               return;
            }
            break;
         case 4:
            if(this.attackMode == 1) {
               this.adjustCommand(4);
               return;
            }

            if(this.gameState.stage == 1) {
               if(this.actionCode > 0) {
                  --this.actionCode;
                  return;
               }
               break;
            }

            if(this.dialogVisible && this.strategyIndex > 0) {
               --this.strategyIndex;
               return;
            }

            if(!this.dialogVisible) {
               this.moveSelection(4);
               return;
            }
            break;
         case 8:
            if(this.attackMode == 1) {
               this.adjustCommand(6);
               return;
            }

            if(this.gameState.stage == 1) {
               // actionCode can only step from 0 up to 1, which makes it a two-way choice.
               if(this.actionCode <= 0) {
                  ++this.actionCode;
                  return;
               }
               break;
            }

            // strategyIndex is kept between 0 and 5 while the strategy dialog is open.
            if(this.dialogVisible && this.strategyIndex < 5) {
               ++this.strategyIndex;
               return;
            }

            // Moving right is gated on altTerrain, but moving left is gated on dialogVisible.
            if(!this.altTerrain) {
               this.moveSelection(6);
               return;
            }
            break;
         case 16:
         {
            // Confirm in attackMode 1 moves on to mode 2 and releases the three images used in
            // mode 1.
            BattleCanvas canvas = this;
            switch(this.attackMode) {
            case 1:
               canvas.attackMode++;
               canvas.backgroundImage2 = null;
               canvas.backgroundImage = null;
               canvas.titleImage = null;
               break;
            case 2:
               if(canvas.dialogVisible) {
                  canvas.dialogVisible = false;
                  canvas.eventPending = true;
                  byte moveCount = canvas.gameState.moveCount;
                  // The skill's cost is checked against moveCount before useStrategy is tried, so
                  // a failed attempt never reaches useStrategy without having the moves.
                  if(moveCount < GameThread.getStrategyCost(canvas.strategyIndex)) {
                     canvas.messageText = "战术能力不够";
                  } else if(canvas.gameState.useStrategy(canvas.strategyIndex)) {
                     // The skill name is cut to its first two characters, which assumes every
                     // entry in skillNames has at least 2 characters.
                     canvas.messageText = new StringBuffer("计策[").append(GameStrings.skillNames[canvas.strategyIndex].substring(0, 2)).append("] 施用成功！").toString();
                     if(canvas.strategyIndex == 1) {
                        canvas.lockedMenu = true;
                     } else if(canvas.strategyIndex == 5) {
                        // Strategy 5 clears eventPending so that no message blocks input. It also
                        // sets busy and puts the cursor back on row 0, slot 0, at stage 1.
                        canvas.busy = true;
                        canvas.gameState.originY = 40;
                        canvas.eventPending = false;
                        canvas.gameState.cursorRow = 0;
                        canvas.gameState.activeSlot[0] = 0;
                        canvas.gameState.stage = 1;
                     }
                  } else {
                     canvas.messageText = new StringBuffer("计策[").append(GameStrings.skillNames[canvas.strategyIndex].substring(0, 2)).append("] 施用失败！").toString();
                  }
               } else {
                  // Confirm at stage 1 moves to stage 2 only once cooldown2 has reached 0.
                  if(canvas.gameState.stage == 1 && canvas.gameState.cooldown2 == 0) {
                     canvas.gameState.stage = 2;
                     break;
                  }

                  // Slot 4 on row 0 opens the strategy dialog, but only when buyCount is 0.
                  // Otherwise a message is shown and the slot is reset to 0.
                  if(canvas.gameState.activeSlot[0] == 4) {
                     if(canvas.gameState.buyCount != 0) {
                        canvas.eventPending = true;
                        canvas.messageText = "计策使用中!";
                        canvas.gameState.activeSlot[0] = 0;
                        return;
                     }

                     canvas.dialogVisible = true;
                     canvas.strategyIndex = 0;
                  } else {
                     canvas.gameState.stage = 1;
                  }

                  canvas.gameState.cursorRow = 0;
               }
               return;
            }
            break;
         }
         case 32:
            // Cancel steps back from stage 2 to stage 1 only when cooldown2 is 0, and it also
            // closes any open strategy dialog.
            if(this.gameState.stage == 2 && this.gameState.cooldown2 == 0) {
               this.gameState.stage = 1;
            }

            if(this.dialogVisible) {
               this.dialogVisible = false;
               this.strategyIndex = 0;
            }
         case 3:
         case 5:
         case 6:
         case 7:
         default:
         }

      }
   }

   /**
    * Unknown ids return an empty string. Ids 4 and 100 return gameState.lastMessage, and id 8 also
    * sets phase to 1 as a side effect.
    */
   private String describeEvent(int eventId) {
      String message = "";
      switch(eventId) {
      case 2:
         message = "敌军攻打我军!";
         break;
      case 3:
         message = "敌将遁逃!";
         break;
      case 4:
         message = this.gameState.lastMessage;
         break;
      case 5:
         message = "敌方全军逃窜!";
         break;
      case 6:
         message = "敌方粮草耗竭,已全军逃窜!";
         break;
      case 7:
         message = "我军粮草耗竭,全军撤退!";
         break;
      case 8:
         message = "君主战亡!";
         this.gameState.phase = 1;
         break;
      case 9:
         message = "君主所在城市被攻占,无可退城市!";
         break;
      case 10:
         message = "退出村庄!";
         break;
      case 11:
         message = "武器购买成功!";
         break;
      case 12:
         message = "金子不足,无法购买兵器!";
         break;
      case 13:
         message = "阁下无能力购买此兵器!";
         break;
      case 14:
         message = "购买成功!";
         break;
      case 15:
         message = "当前武将毋需治疗!";
         break;
      case 16:
         message = "金子不够,无法进行治疗!";
         break;
      case 17:
         message = "武将体力恢复了";
         break;
      case 18:
         message = "无城可退，背水一战吧";
         break;
      case 19:
         message = "武将中计,无法动弹!";
         break;
      case 20:
      case 22:
         message = "战争回合结束！";
         break;
      case 21:
         message = "敌军占领我方城池!";
         break;
      case 100:
         message = this.gameState.lastMessage;
      }

      return message;
   }
}
