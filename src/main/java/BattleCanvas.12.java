import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Battle screen canvas: cursor handling, strategy and attack selection,
// and the digit editing helpers for the trade amount.
public final class BattleCanvas extends GameCanvas implements CommandListener {
	private Image[] images;
	private Image backgroundImage;
	private Image headerImage;
	private Image buttonImage;
	private Image titleImage;
	private Image overlayImage;
	private byte keyAction;
	private GameThread gameState;
	private int counter;
	private byte selectedIndex;
	private boolean showHint;
	private byte choice;
	private byte subChoice;
	private byte[] uiActions;
	private String message;
	private byte state;
	private byte[][] terrainGrid;
	private byte selectedCount;
	private byte digitPos;
	private byte[] digits;
	/**
	 * Set when a confirm is pressed with an amount of zero; the next confirm clears it together
	 * with the hint instead of applying the trade.
	 */
	private boolean blocked;
	private short[] displayStats;
	private boolean battleOver;
	private int foodValue;
	private boolean alertShown;
	private Sango game;
	private byte activeUnitIndex;
	private boolean inMenu;
	private boolean positionSelected;
	private byte selectStep;
	// map scroll offset
	private byte scrollX;
	private byte scrollY;
	// absolute map position of the active unit
	private byte cursorX;
	private byte cursorY2;
	// marked position and the scroll offset it was marked at
	private byte markX;
	private byte markY;
	private byte markScrollX;
	private byte markScrollY;
	// cursor position inside the visible part of the map
	private short cursorViewX;
	private short cursorViewY;
	private boolean selectingPosition;
	private boolean defendReady;
	private boolean isTargeting;
	private boolean attacking;
	private boolean attackReady;
	boolean hasPendingAction;
	boolean active3;
	private boolean awaitingScoutChoice;
	private byte strategyIndex;
	private byte frameDelay;
	private byte cursorColumn;
	private boolean strategyPlayed;
	public short cityIndex2;
	public short rightCityIndex;
	public boolean confirmed2;
	public byte option;
	public byte page;
	private byte attackMode;
	boolean animating2;
	public boolean autoPlay;
	private boolean debugOverlay;
	public boolean isAlternate;

	public final void doSelPos() {
		trace("call doSelPos()");
		// The cursor and mark are seeded only on the first call; later calls only rebuild the
		// message.
		if (!this.positionSelected) {
			this.cityIndex2 = this.gameState.adjacentSnapshot[this.activeUnitIndex];
			this.cursorX = this.gameState.attackerX[this.activeUnitIndex];
			this.cursorY2 = this.gameState.attackerY[this.activeUnitIndex];
			this.markX = this.gameState.attackerX[this.activeUnitIndex];
			this.markY = this.gameState.attackerY[this.activeUnitIndex];
			// Cursor view position is the absolute unit position minus the scroll offset, so the
			// cursor lands on the active unit without changing the scroll.
			this.cursorViewX = (byte) (this.cursorX - this.scrollX);
			this.cursorViewY = (byte) (this.cursorY2 - this.scrollY);
			this.active3 = true;
			this.selectingPosition = true;
			// Keeps only the low six bits of the unit's own cell, clearing the top two flag bits
			// before the position is picked.
			this.gameState.board[this.cursorY2][this.cursorX] &= 0x3f;
			this.selectStep = 1;
			this.positionSelected = true;
		}
		this.message = new StringBuffer("初始位置(敌:").append(TextTables.prefixes[this.gameState.enemyPrefix])
				.append(TextTables.suffixes[this.gameState.enemySuffix]).append(")").toString();
	}

	private void showGeneralInfo() {
		byte unitIndex;
		if (this.gameState.mode <= 2
				&& GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
			for (unitIndex = 0; unitIndex < this.gameState.defenderCount; unitIndex++) {
				if ((this.gameState.defenderStates[unitIndex] <= 0 || this.gameState.defenderStates[unitIndex] > 3)
						&& this.gameState.defenderX[unitIndex] == (byte) (this.cursorViewX + this.scrollX)
						&& this.gameState.defenderY[unitIndex] == (byte) (this.cursorViewY + this.scrollY)) {
					this.rightCityIndex = this.gameState.defenderUnits[unitIndex];
					this.images[9] = null;
					this.images[9] = loadPortrait(this.rightCityIndex);
					this.awaitingScoutChoice = true;
					this.message = "武将信息";
					return;
				}
			}
		} else if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 1) {
			for (unitIndex = 0; unitIndex < this.gameState.enemyCount; unitIndex++) {
				if (this.gameState.attackerX[unitIndex] == (byte) (this.cursorViewX + this.scrollX)
						&& this.gameState.attackerY[unitIndex] == (byte) (this.cursorViewY + this.scrollY)) {
					this.rightCityIndex = this.gameState.adjacentSnapshot[unitIndex];
					this.images[9] = null;
					this.images[9] = loadPortrait(this.rightCityIndex);
					this.awaitingScoutChoice = true;
					this.message = "武将信息";
					return;
				}
			}
		}
	}

	private void applyStrategy() {
		byte enemyIndex;
		// First confirm: checks the mobility cost and records the cursor and scroll as the mark;
		// the second confirm takes the other branches and applies the strategy.
		if (this.attackReady) {
			byte cost;
			if ((cost = GameThread.groupOf(this.strategyIndex)) > this.gameState.sfxData[this.activeUnitIndex]) {
				this.message = "机动力不足";
				this.attackReady = false;
				this.isTargeting = false;
				this.strategyIndex = 0;
				this.active3 = false;
				this.hasPendingAction = true;
			} else {
				this.attackReady = false;
				this.markX = (byte) this.cursorViewX;
				this.markY = (byte) this.cursorViewY;
				this.markScrollX = this.scrollX;
				this.markScrollY = this.scrollY;
				this.message = "选择计策实施地点";
			}
		} else if (this.strategyIndex != 15) {
			if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
				for (enemyIndex = 0; enemyIndex < this.gameState.defenderCount; enemyIndex++) {
					if ((this.gameState.defenderStates[enemyIndex] <= 0 || this.gameState.defenderStates[enemyIndex] > 3)
							&& this.gameState.defenderX[enemyIndex] == (byte) (this.cursorViewX + this.scrollX)
							&& this.gameState.defenderY[enemyIndex] == (byte) (this.cursorViewY + this.scrollY)) {
						if (this.gameState.isValidMove(this.activeUnitIndex, enemyIndex, this.strategyIndex, true)) {
							this.strategyPlayed = true;
							this.images[9] = null;
							this.images[9] = loadImage(this.strategyIndex + 33);
							this.rightCityIndex = this.gameState.defenderUnits[enemyIndex];
							byte rate = this.gameState.calcHitRate(this.cityIndex2, this.rightCityIndex, this.strategyIndex);
							// Succeeds when a random value mod 100 is below the hit rate, so a
							// rate of 100 or more always succeeds. This assumes nextRandom() is
							// non-negative, since Java's % keeps the sign of a negative dividend.
							if (this.gameState.nextRandom() % 100 < rate) {
								int effect = this.gameState.applySkillEffect(this.cityIndex2, this.rightCityIndex, this.strategyIndex, enemyIndex, true);
								// Experience gains a third of the effect and wisdom a hundredth;
								// for example, an effect of 250 gives 83 experience and 2 wisdom.
								this.gameState.addExperience(this.cityIndex2, effect / 3);
								this.gameState.addWisdom(this.cityIndex2, (byte) (effect / 100));
							} else {
								this.gameState.lastMessage = "计策实施失败!";
							}
							this.gameState.sfxData[this.activeUnitIndex] -= (byte) GameThread.groupOf(this.strategyIndex);
							this.isTargeting = false;
							this.active3 = false;
							this.hasPendingAction = true;
						} else {
							this.message = "此地无法使用该计策";
							this.isTargeting = false;
							this.active3 = false;
							this.hasPendingAction = true;
							this.strategyIndex = 0;
						}
					}
				}
			}
		} else if (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] == 5
				|| this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] >= 7
				&& this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] <= 12) {
			// With less than 100 card value nothing happens and targeting stays active.
			if (this.gameState.cardValue[this.cityIndex2] >= 100) {
				this.strategyPlayed = true;
				this.gameState.sfxData[this.activeUnitIndex] -= (byte) GameThread.groupOf(this.strategyIndex);
				this.images[9] = null;
				this.images[9] = loadImage(this.strategyIndex + 33);
				this.gameState.lastMessage = "奇门遁甲施展完毕";
				this.isTargeting = false;
				this.strategyIndex = 0;
				this.active3 = false;
				this.hasPendingAction = true;
				this.gameState.cardValue[this.cityIndex2] -= 100;
				this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] |= 0x20;
			}
		}
	}

	private void attackTarget() {
		// Valid only when the target cell classifies as an enemy and the summed signed offset from
		// the unit has magnitude 1. Because the x and y differences are added before Math.abs, a
		// diagonal step such as (+1, -1) sums to 0 and is rejected, but a step such as (+2, -1)
		// sums to 1 and passes.
		if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) != 2 ||
			Math.abs(this.cursorX - this.scrollX - this.cursorViewX + (this.cursorY2 - this.scrollY - this.cursorViewY)) != 1) {
			this.message = "攻击无效!";
			this.attacking = false;
			this.active3 = false;
			this.hasPendingAction = true;
		} else if (this.gameState.sfxData[this.activeUnitIndex] < 2) {
			this.message = "机动力不足";
			this.attacking = false;
			this.active3 = false;
			this.hasPendingAction = true;
		} else {
			for (byte defenderIndex = 0; defenderIndex < this.gameState.defenderCount; defenderIndex++) {
				// Defenders whose state is 1 to 3 are skipped, as are defenders on other cells;
				// the same state test is used in showGeneralInfo, applyStrategy and moveCursor.
				if ((this.gameState.defenderStates[defenderIndex] > 0 && this.gameState.defenderStates[defenderIndex] <= 3)
						|| this.gameState.defenderX[defenderIndex] != (byte) (this.cursorViewX + this.scrollX)
						|| this.gameState.defenderY[defenderIndex] != (byte) (this.cursorViewY + this.scrollY)) {
					continue;
				}
				this.rightCityIndex = this.gameState.defenderUnits[defenderIndex];
				this.gameState.sfxData[this.activeUnitIndex] -= (byte) (2);
				// Only the low four bits of the target cell are passed on.
				this.gameState.hpRegen = (byte) (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] & 0x0f);
				this.gameState.attackerIndex = this.cityIndex2;
				this.gameState.activeSlot = this.rightCityIndex;
				// Phase 2 hands the fight to the game thread; the flags stay set because this
				// method returns at once.
				this.gameState.phase = (byte) (2);
				return;
			}
			// no enemy unit on the target cell
			this.attacking = false;
			this.active3 = false;
			this.hasPendingAction = true;
		}
	}

	/**
	 * Column wraps around through 0 to 5.
	 */
	private void changePlanIndex(int key) {
		switch (key) {
			case 4:
				if (this.cursorColumn > 0) {
					this.cursorColumn = (byte) (this.cursorColumn - 1);
				} else {
					this.cursorColumn = (byte) (5);
				}
				return;
			case 6:
				if (this.cursorColumn < 5) {
					this.cursorColumn = (byte) (this.cursorColumn + 1);
				} else {
					this.cursorColumn = (byte) (0);
				}
				return;
			default:
				return;
		}
	}

	private void moveCursor(int key) {
		byte planIndex;
		switch (key) {
			case 4:
				if (this.cursorViewX > 0) {
					this.cursorViewX--;
					break;
				}
				if (this.scrollX > 0) {
					this.scrollX = (byte) (this.scrollX - 1);
				}
				break;
			case 6:
				// The view is 15 columns (0 to 14) by 19 rows (0 to 18); past the edge the map
				// scrolls instead, until the scroll reaches the map size minus the view size.
				if (this.cursorViewX < 14) {
					this.cursorViewX++;
					break;
				}
				if (this.scrollX < this.gameState.mapWidth - 15) {
					this.scrollX = (byte) (this.scrollX + 1);
				}
				break;
			// Key 8 moves down and key 2 moves up; row indices grow downward.
			case 8:
				if (this.cursorViewY < 18) {
					this.cursorViewY++;
					break;
				}
				if (this.scrollY < this.gameState.mapHeight - 19) {
					this.scrollY = (byte) (this.scrollY + 1);
				}
				break;
			case 2:
				if (this.cursorViewY > 0) {
					this.cursorViewY--;
					break;
				}
				if (this.scrollY > 0) {
					this.scrollY = (byte) (this.scrollY - 1);
				}
				break;
		}
		// Each cursor move recomputes the status line so it describes the new cell.
		if (this.isTargeting) {
			boolean showAccept = false;
			if (this.strategyIndex != 15) {
				if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
					for (planIndex = 0; planIndex < this.gameState.defenderCount; planIndex++) {
						if ((this.gameState.defenderStates[planIndex] > 0 && this.gameState.defenderStates[planIndex] <= 3)
								|| this.gameState.defenderX[planIndex] != (byte) (this.cursorViewX + this.scrollX)
								|| this.gameState.defenderY[planIndex] != (byte) (this.cursorViewY + this.scrollY))
							continue;
						if (this.gameState.isValidMove(this.activeUnitIndex, planIndex, this.strategyIndex, true)) {
							showAccept = true;
							break;
						}
					}
				}
			} else if (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] == 5
					|| this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] >= 7
					&& this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] <= 12) {
				showAccept = true;
			}
			if (showAccept) {
				this.message = "当前计策可以使用";
			} else {
				this.message = "选择计策实施地点";
			}
		} else {
			if (this.defendReady) {
				// Modes above 2 never allow scouting enemy generals.
				if (this.gameState.mode <= 2) {
					this.message = "请选择要侦察的武将";
				} else {
					this.message = "超级难度无法查看敌将情报";
				}
			} else {
				if (this.attacking) {
					this.message = "选择欲攻击敌将";
				} else {
					if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 1) {
						for (planIndex = 0; planIndex < this.gameState.enemyCount; planIndex++) {
							if (this.gameState.attackerX[planIndex] == (byte) (this.cursorViewX + this.scrollX)
									&& this.gameState.attackerY[planIndex] == (byte) (this.cursorViewY + this.scrollY)
									&& (this.gameState.attackerStates[planIndex] == 0
									|| this.gameState.attackerStates[planIndex] > 3)) {
								this.message = new StringBuffer("").append(this.gameState.names[this.gameState.adjacentSnapshot[planIndex]]).append("队 机动力：").append(this.gameState.sfxData[planIndex]).toString();
								break;
							}
						}
					} else {
						if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
							this.message = "敌将!";
						} else {
							this.message = "选择武将下命令";
						}
					}
				}
			}
		}
	}

	private void selectPlan(int key) {
		switch (key) {
			case 4:
				this.strategyIndex = (byte) (this.strategyIndex - 1);
				if (this.strategyIndex < 0) {
					this.strategyIndex = (byte) (this.strategyIndex + 1);
				}
				break;
			case 6:
				this.strategyIndex = (byte) (this.strategyIndex + 1);
				// frameDelay acts as the number of available strategies; the index is clamped to 0
				// .. frameDelay-1 rather than wrapping.
				if (this.strategyIndex > this.frameDelay - 1) {
					this.strategyIndex = (byte) (this.strategyIndex - 1);
				}
				break;
		}
	}

	private void selectCityOption(int key) {
		trace("go to selCity");
		switch (key) {
			case 4:
				this.selectedIndex = (byte) (this.selectedIndex - 1);
				if (this.selectedIndex < 0) {
					this.selectedIndex = (byte) (0);
				}
				break;
			case 6:
				this.selectedIndex = (byte) (this.selectedIndex + 1);
				// Moving right may step one past the last slot, to cityGrid, unless the attacker's
				// cooldown is exactly 100.
				if (this.selectedIndex >= this.gameState.cityGrid) {
					if (this.gameState.cellCooldown[this.gameState.attackerIndex] != 100) {
						this.selectedIndex = this.gameState.cityGrid;
					} else {
						this.selectedIndex = (byte) (this.selectedIndex - 1);
					}
				}
				break;
		}
	}

	private void handleKeyAction2() {
		switch (this.keyAction) {
			case 1:
				if (this.battleOver || this.showHint) {
					break;
				}
				// A digit change that would push the amount above the selected stat is undone
				// immediately. The digit itself wraps 9 to 0 and 0 to 9.
				incrementDigit(this.digits, this.digitPos);
				if (exceeds((int) this.displayStats[this.selectedIndex], this.digits)) {
					decrementDigit(this.digits, this.digitPos);
				}
				break;
			case 2:
				if (this.battleOver || this.showHint) {
					break;
				}
				decrementDigit(this.digits, this.digitPos);
				if (exceeds((int) this.displayStats[this.selectedIndex], this.digits)) {
					incrementDigit(this.digits, this.digitPos);
				}
				break;
			case 4:
				if (this.battleOver) {
					// Once the battle is over, left and right toggle selectedIndex between 0 and
					// 1.
					this.selectedIndex = (byte) (this.selectedIndex ^ 1);
					break;
				}
				if (this.showHint) {
					this.choice = (byte) (1 ^ this.choice);
				} else {
					// Key 4 moves to a higher digit position and key 8 to a lower one, clamped to
					// 0 to 3.
					this.digitPos = increaseStep(this.digitPos);
				}
				break;
			case 8:
				if (this.battleOver) {
					this.selectedIndex = (byte) (this.selectedIndex ^ 1);
					break;
				}
				if (this.showHint) {
					this.choice = (byte) (1 ^ this.choice);
				} else {
					this.digitPos = decreaseStep(this.digitPos);
				}
				break;
			case 16:
				if (this.battleOver) {
					this.battleOver = false;
					break;
				}
				if (!this.showHint) {
					this.showHint = true;
					break;
				}
				if (this.blocked) {
					this.blocked = false;
					this.showHint = false;
					return;
				}
				if (this.choice == 0) {
					short cost;
					if ((cost = digitsToValue(this.digits)) == 0) {
						this.blocked = true;
						break;
					}
					if (this.selectedIndex == 0) {
						// The trade is lossy in both directions. Option 0 gives 4/3 of the amount,
						// so 300 gives 400. Option 1 gives 3/4, so 300 gives 225. Integer division
						// truncates: 100 gives 133 and 75 respectively.
						this.foodValue = (cost << 2) / 3;
						if (this.isAlternate) {
							this.gameState.alpha -= cost;
							this.gameState.ammoLeft += (short) this.foodValue;
						} else {
							this.gameState.hitPoints[this.gameState.currentCity] -= cost;
							this.gameState.defense[this.gameState.currentCity] += (short) this.foodValue;
						}
					} else {
						this.foodValue = 3 * cost / 4;
						if (this.isAlternate) {
							this.gameState.ammoLeft -= cost;
							this.gameState.alpha += (short) this.foodValue;
						} else {
							this.gameState.defense[this.gameState.currentCity] -= cost;
							this.gameState.hitPoints[this.gameState.currentCity] += (short) this.foodValue;
						}
					}
				}
				// The alternate mode trades the alpha and ammo pools and reports through the
				// phase; otherwise the current city's values change and confirmDeploy reports the
				// choice.
				if (this.isAlternate) {
					this.gameState.phase = (byte) (this.choice + 1);
				} else {
					this.gameState.confirmDeploy((int) this.choice);
				}
				break;
			// Cancel always reports choice 1, skipping the trade.
			case 32:
				if (this.isAlternate) {
					this.gameState.phase = (byte) (2);
				} else {
					this.gameState.confirmDeploy(1);
				}
				break;
		}
	}

	private static void incrementDigit(byte[] digits, byte pos) {
		if (digits[pos] < 9) {
			digits[pos] = (byte) (digits[pos] + 1);
		} else {
			digits[pos] = 0;
		}
	}

	private static void decrementDigit(byte[] digits, byte pos) {
		if (digits[pos] > 0) {
			digits[pos] = (byte) (digits[pos] - 1);
		} else {
			digits[pos] = 9;
		}
	}

	/**
	 * Compares the four-digit value against the limit; a four-digit entry of up to 9999 fits in a
	 * short.
	 */
	private boolean exceeds(int limit, byte[] digits) {
		short value;
		if ((value = digitsToValue(digits)) > limit) {
			return true;
		}
		return false;
	}

	private static short digitsToValue(byte[] digits) {
		// Digit 0 is the ones digit; for example, {5,2,0,1} gives 1025.
		return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
	}

	private static byte increaseStep(byte step) {
		if (step < 3) {
			step = (byte) (step + 1);
		}
		return step;
	}

	private static byte decreaseStep(byte step) {
		if (step > 0) {
			step = (byte) (step - 1);
		}
		return step;
	}

	/**
	 * The lower digits are filled only when the value is below 1000. For 1234 the thousands digit
	 * is 1 and the rest stay 0; for 234 it gives {4,3,2,0}.
	 */
	private static byte[] valueToDigits(short value) {
		byte[] result;
		(result = new byte[4])[3] = (byte) (value / 1000);
		if (result[3] == 0) {
			result[2] = (byte) (value / 100);
			result[1] = (byte) (value / 10 % 10);
			result[0] = (byte) (value % 10);
		}
		return result;
	}
}
