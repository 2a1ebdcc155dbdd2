import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class SangoCanvas extends GameCanvas implements CommandListener {
	private byte mode;
	private Image[] images;
	private Image customIconImage;
	private Image customPanelImage;
	private Image auxImage;
	private Image frameImage;
	private Image backImage;
	private byte keyAction;
	private GameData gameState;
	private int screenWidth;
	private int screenHeight;
	private byte selectedIndex;
	private byte scrollX;
	private byte scrollY;
	private boolean eventPending;
	private boolean showHint;
	private boolean paused;
	private byte choice;
	private byte frameIndex;
	private byte frameCount;
	private byte cursorIndex;
	private byte count;
	private byte[] buffer;
	private String title;
	private String messageText;
	private int counter;
	private byte cityIndex;
	private byte menuCount;
	private byte selectedCount;
	private short lastSelected;
	private short[] scores;
	private byte itemTotal;
	private byte pageCount;
	private byte currentPage;
	private boolean choosingSave;
	private Sango game;
	boolean running;
	boolean dirty;
	private byte state;
	public short targetId;
	public byte turnPhase;
	private byte animFrame;
	boolean busy;
	public boolean soundEnabled;
	public boolean musicEnabled;
	private byte tick;
	private boolean blink;
	private byte blinkCounter;
	private boolean hintVisible;
	private byte hintX;
	private byte hintY;
	public boolean gameOver;
	private int visibleLines;
	private int totalLines;
	private int scrollLine;
	public boolean paintRequested;
	private Form form;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private byte[] portraitChoice;
	private byte[][] stats;
	private short[] portraitIds;
	private byte createRow;
	private byte createType;
	private boolean editingStat;
	private boolean choosingPortrait;
	private String generalName;
	private int customOption;
	private boolean customMenuOpen;
	private boolean choosingMode;
	private byte[][] minStats;
	private byte maxStat;

	// key actions: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back
	private final void handleCursorKey() {
		// A pending message swallows the first key so it can be dismissed without also acting on
		// the screen underneath.
		if(eventPending) {
			eventPending = false;
			return;
		}
		switch(this.keyAction) {
			case 1:
				if(!showHint && selectedIndex > 0) {
					selectedIndex--;
					return;
				}
				break;
			case 2:
				// Only slots 0 to 2 exist, so the cursor stops at index 2.
				if(!showHint && selectedIndex < 2) {
					selectedIndex++;
					return;
				}
				break;
			case 4:
			case 8:
				if(showHint) {
					// Left and right both flip the yes/no answer between 0 and 1 while the confirm
					// prompt is shown.
					choice ^= 1;
					return;
				}
				break;
			case 16:
				// On the first page a load request always ends up as setAmount(5), even before the
				// prompt is checked.
				if(isOnFirstPage() && gameState.phase3 == 23) {
					gameState.setAmount(5);
				}
				if(showHint) {
					if(choice == 0) {
						if(gameState.phase3 == 22) {
							gameState.setAmount(selectedIndex);
							return;
						}
						// Loading is only allowed from a slot whose bonuses entry is non-zero; an
						// empty slot leaves the prompt open.
						if(gameState.phase3 == 23 && gameState.bonuses[selectedIndex] != 0) {
							gameState.setAmount(selectedIndex);
							return;
						}
						break;
					}
					// Answering no, or pressing back, passes 5, which lies outside the slot range
					// 0 to 2.
					gameState.setAmount(5);
					return;
				}
				log(gameState.phase3 + "-" + gameState.bonuses[selectedIndex]);
				// Saving may overwrite an empty slot, but loading needs a filled one before the
				// prompt opens.
				if(gameState.bonuses[selectedIndex] == 0 && gameState.phase3 != 22) {
					break;
				}
				showHint = true;
				return;
			case 32:
				gameState.setAmount(5);
				break;
			default:
				return;
		}
	}

	/**
	 * Dispatches the current key by mode: 4 sub-screen, 25 scrolling text, 7 general list, 27
	 * general creation, and anything else the title menu.
	 */
	public final void handleKeyPress() {
		if(eventPending) {
			eventPending = false;
			return;
		}
		if(this.mode == 4) {
			this.exitSubScreen();
			return;
		}
		if(this.mode == 25) {
			// scrolling text screen
			switch(this.keyAction) {
				case 1:
					if(this.scrollLine > 0) {
						this.scrollLine--;
						return;
					}
					break;
				case 2:
					// The last start line is totalLines - visibleLines, so the final page stays
					// full; with 30 lines and 10 visible, scrolling stops at 20.
					if(this.scrollLine < this.totalLines - this.visibleLines) {
						this.scrollLine++;
						return;
					}
					break;
				case 32:
					this.scrollLine = 0;
					this.setScreen((byte) 1);
					return;
				default:
					break;
			}
			return;
		}
		if(this.mode == 7) {
			// paged list of generals, ten per page
			switch(this.keyAction) {
				case 1:
					if(!showHint && this.selectedIndex > 0) {
						this.selectedIndex--;
						return;
					}
					break;
				case 2:
					{
						byte maxIndex;
						// On a single page the cursor may reach itemTotal itself, one past the
						// last general, which is the confirm row.
						if(this.pageCount == 1) {
							maxIndex = this.itemTotal;
						} else if(this.currentPage < this.pageCount - 1) {
							maxIndex = 9;
						} else {
							// Only the last of several pages can be short; with 23 generals it
							// allows indices 0 to 3, where index 3 is the confirm row.
							maxIndex = (byte) (this.itemTotal % 10);
						}
						if(!showHint && this.selectedIndex < maxIndex) {
							this.selectedIndex++;
							return;
						}
						break;
					}
				case 4:
					if(showHint) {
						this.choice ^= 1;
						return;
					}
					if(this.currentPage > 0) {
						this.currentPage--;
						this.selectedIndex = 0;
						return;
					}
					break;
				case 8:
					if(showHint) {
						this.choice ^= 1;
						return;
					}
					if(this.currentPage < this.pageCount - 1) {
						this.currentPage++;
						this.selectedIndex = 0;
						return;
					}
					break;
				case 16:
					{
						if(this.gameState.canAttack) {
							// Converts the page and row into an index into scores; page 2, row 4
							// gives 24.
							int i2 = this.selectedIndex + this.currentPage * 10;
							if(!showHint && i2 < this.itemTotal) {
								// In attack mode only one general is marked at a time: picking the
								// marked one again clears it, and picking another moves the mark.
								if(this.lastSelected > 0) {
									this.gameState.cellVisited[this.lastSelected] = false;
									if(this.scores[i2] != this.lastSelected) {
										this.gameState.cellVisited[this.scores[i2]] = true;
										this.lastSelected = this.scores[i2];
										this.findSlot(this.scores[i2]);
										break;
									}
									this.lastSelected = 0;
									break;
								}
								this.lastSelected = this.scores[i2];
								this.gameState.cellVisited[this.lastSelected] = true;
								this.findSlot(this.lastSelected);
								break;
							}
							if(this.showHint) {
								if(choice == 0) {
									this.gameState.prepareSelection();
									this.cursorIndex = 16;
									this.count = 16;
									this.gameState.phase3 = 111;
									this.setScreen((byte) 4);
									break;
								}
								cityIndex = 0;
								this.setScreen((byte) 1);
								break;
							}
							// The row just past the last general confirms, and only once a general
							// is marked.
							if(i2 == this.itemTotal && this.lastSelected > 0) {
								if(!this.gameState.attackedFlag) {
									// choice is still 0 here, since the prompt is not open.
									this.gameState.chooseGenerals(this.choice);
									break;
								}
								this.showHint = true;
							}
							return;
						}
						// In the other modes any number of generals may be toggled, and
						// selectedCount tracks how many are marked.
						int i3 = this.selectedIndex + this.currentPage * 10;
						if(!showHint && i3 < this.itemTotal) {
							if(!this.gameState.cellVisited[this.scores[i3]]) {
								this.gameState.cellVisited[this.scores[i3]] = true;
								this.selectedCount++;
								this.findSlot(this.scores[i3]);
								break;
							}
							this.gameState.cellVisited[this.scores[i3]] = false;
							this.selectedCount--;
							break;
						}
						if(showHint) {
							if(choice != 0) {
								cityIndex = 0;
								this.setScreen((byte) 1);
								break;
							}
							// phase3 112 picks custom generals for a new game, and 113 deletes
							// them.
							if(this.gameState.phase3 == 112) {
								this.gameState.endSelection();
								this.gameState.phase3 = 111;
								this.setScreen((byte) 7);
								break;
							}
							if(this.gameState.phase3 == 113) {
								this.gameState.removeSelectedSlots();
								// Deleted slots are written to storage at once, before the message
								// is shown.
								this.gameState.saveState2();
								cityIndex = 0;
								eventPending = true;
								messageText = "\u5220\u9664\u6210\u529f!";
								this.setScreen((byte) 1);
								break;
							}
						} else if(i3 == this.itemTotal && this.selectedCount > 0) {
							this.showHint = true;
						}
						return;
					}
				case 32:
					cityIndex = 0;
					this.setScreen((byte) 1);
					break;
				default:
					return;
			}
			return;
		}
		if(this.mode == 27) {
			// custom general creation screen
			if(eventPending) {
				eventPending = false;
				return;
			}
			switch(this.keyAction) {
				case 1:
					if(choosingPortrait) {
						if(createType == 0) {
							// Ruler-type portraits cycle through indices 0 to 4 and wrap at either
							// end.
							if(portraitChoice[0] > 0) {
								portraitChoice[0]--;
							} else {
								portraitChoice[0] = 4;
							}
							images[1] = null;
							images[1] = loadPortrait(portraitIds[portraitChoice[0]]);
							return;
						}
						if(createType == 1) {
							// Commoner-type portraits cycle through indices 5 to 9, so 5 wraps up
							// to 9.
							if(portraitChoice[1] > 5) {
								portraitChoice[1]--;
							} else {
								portraitChoice[1] = 9;
							}
							images[1] = null;
							images[1] = loadPortrait(portraitIds[portraitChoice[1]]);
							return;
						}
						break;
					}
					if(editingStat) {
						// column 6 holds the points still free to spend
						if(stats[createType][selectedIndex - 2] < 100 && stats[createType][6] > 0) {
							stats[createType][selectedIndex - 2]++;
							stats[createType][6]--;
						}
						return;
					}
					if(createRow > 0) {
						createRow--;
						return;
					}
					break;
				case 2:
					if(choosingPortrait) {
						if(createType == 0) {
							if(portraitChoice[0] < 4) {
								portraitChoice[0]++;
							} else {
								portraitChoice[0] = 0;
							}
							images[1] = null;
							images[1] = loadPortrait(portraitIds[portraitChoice[0]]);
							return;
						}
						if(createType == 1) {
							if(portraitChoice[1] < 9) {
								portraitChoice[1]++;
							} else {
								portraitChoice[1] = 5;
							}
							images[1] = null;
							images[1] = loadPortrait(portraitIds[portraitChoice[1]]);
							return;
						}
						break;
					}
					if(editingStat) {
						// A stat cannot drop below its minimum for that type, and each point
						// lowered goes back into column 6.
						if(stats[createType][selectedIndex - 2] > minStats[createType][selectedIndex - 2]) {
							stats[createType][selectedIndex - 2]--;
							stats[createType][6]++;
						}
						return;
					}
					if(createRow < 2) {
						createRow++;
						return;
					}
					break;
				case 4:
					if(!editingStat && !choosingPortrait) {
						if(createRow == 0) {
							if(createType > 0) {
								createType--;
								if(createType == 0) {
									images[1] = null;
									images[1] = loadPortrait(portraitIds[0]);
									return;
								}
								if(createType == 1) {
									images[1] = null;
									images[1] = loadPortrait(portraitIds[5]);
									return;
								}
							}
							break;
						}
						if(createRow == 1) {
							if(selectedIndex > 0) {
								selectedIndex--;
							} else {
								// Moving left from the first field wraps to field 5; fields 0 and
								// 1 are the portrait and the name, not stats.
								selectedIndex = 5;
							}
							if(selectedIndex < 2) {
								editingStat = false;
								return;
							}
							break;
						}
						choice ^= 1;
						return;
					}
					return;
				case 8:
					if(!editingStat && !choosingPortrait) {
						if(createRow == 0) {
							if(createType < 2) {
								createType++;
								if(createType == 0) {
									images[1] = null;
									images[1] = loadPortrait(portraitIds[0]);
								} else if(createType == 1) {
									images[1] = null;
									images[1] = loadPortrait(portraitIds[5]);
								}
							}
							// Type 2 rolls a fresh random general each time it is selected with
							// the right key.
							if(createType == 2) {
								// random general: roll the stats and the portrait
								Random random = new Random();
								byte[] rolled = new byte[6];
								for(byte b1 = 0; b1 < 6; b1++) {
									// abs(nextInt()) % 1000 / 10 gives 0 to 99, so each stat is 3
									// to 102 before being capped at maxStat.
									// Math.abs(Integer.MIN_VALUE) stays negative and can give a
									// negative stat.
									rolled[b1] = (byte) (Math.abs(random.nextInt()) % 1000 / 10 + 3);
									if(rolled[b1] > maxStat) {
										rolled[b1] = maxStat;
									}
								}
								// The portrait index comes from the first stat's last digit, so it
								// is 0 to 9.
								portraitChoice[2] = (byte) (rolled[0] % 10);
								images[1] = null;
								images[1] = loadPortrait(portraitIds[portraitChoice[2]]);
								for(byte b1 = 0; b1 < 6; b1++) {
									stats[2][b1] = rolled[b1];
								}
								return;
							}
							break;
						}
						if(createRow == 1) {
							// The cursor allows up to 7, past the last stat field 5, before
							// wrapping to 0.
							if(selectedIndex < 7) {
								selectedIndex++;
								return;
							}
							selectedIndex = 0;
							return;
						}
						choice ^= 1;
						return;
					}
					return;
				case 16:
					if(createRow == 1) {
						if(choosingPortrait) {
							choosingPortrait = false;
							return;
						}
						// Rolled stats in type 2 cannot be edited by hand.
						if(selectedIndex > 1 && createType != 2) {
							editingStat = !editingStat;
							return;
						}
						if(selectedIndex == 0) {
							choosingPortrait = true;
							return;
						}
						if(selectedIndex == 1) {
							// The name form is built once and reused; okCommand and backCommand
							// come back through commandAction.
							if(form == null) {
								form = new Form("\u6b66\u5c06\u540d");
								form.append(nameField);
								form.addCommand(okCommand);
								form.addCommand(backCommand);
								form.setCommandListener(this);
							}
							Display.getDisplay(game).setCurrent(form);
							return;
						}
						break;
					}
					if(createRow == 2) {
						if(choice == 0) {
							// An empty name is refused before any id is taken.
							if(generalName.compareTo("") == 0) {
								eventPending = true;
								messageText = "\u6b66\u5c06\u540d\u4e0d\u80fd\u4e3a\u7a7a!";
								return;
							}
							log("pre create OK!");
							try {
								Random random = new Random();
								// Custom generals take ids from 229 upward, so s - 229 indexes
								// customPortraits.
								short s = newGeneralId();
								log("newID:" + s);
								gameState.generalIds[s] = s;
								gameState.generalNames[s] = generalName;
								gameState.generalRanks[s] = 5;
								gameState.generalTypes[s] = (byte) (Math.abs(random.nextInt()) % 3 + 1);
								gameState.generalSoldiers[s] = 3000;
								gameState.generalHp[s] = stats[createType][2];
								gameState.generalMaxHp[s] = stats[createType][2];
								gameState.generalAttack[s] = stats[createType][0];
								gameState.generalDefense[s] = stats[createType][1];
								gameState.generalIntellect[s] = stats[createType][3];
								gameState.generalCharm[s] = stats[createType][4];
								gameState.generalSpeed[s] = stats[createType][5];
								gameState.generalLoyalty[s] = 99;
								gameState.generalExp[s] = 0;
								gameState.generalItem[s] = 0;
								gameState.generalSkills[s] = 31;
								gameState.cellVisited[s] = false;
								gameState.customPortraits[s - 229] = portraitIds[portraitChoice[createType]];
								gameState.generalStatus[s] = 0;
								gameState.generalOwner[s] = 0;
								gameState.generalTask[s] = 0;
								gameState.generalTarget[s] = 0;
								gameState.generalTimer[s] = 0;
							} catch(Exception e) {
								e.printStackTrace();
							}
							gameState.saveState2();
							eventPending = true;
							messageText = "\u521b\u5efa\u6210\u529f!";
							setScreen((byte) 1);
							selectedIndex = 2;
							log("create OK!");
							return;
						}
						setScreen((byte) 1);
						selectedIndex = 2;
						return;
					}
					break;
				case 32:
					setScreen((byte) 1);
					selectedIndex = 2;
					return;
				default:
					break;
			}
			return;
		}
		// title menu
		switch(this.keyAction) {
			case 1:
				if(showHint) {
					return;
				}
				if(cityIndex == 0 && customMenuOpen) {
					if(customOption > 0) {
						customOption--;
						return;
					}
				} else if(cityIndex == 1) {
					if(choosingMode && selectedIndex > 0) {
						selectedIndex--;
						return;
					}
					if(choosingSave && !showHint && selectedIndex > 0) {
						selectedIndex--;
						return;
					}
				} else if(cityIndex != 2) {
					break;
				}
				// This code is shared by cityIndex 2 and the custom or mode lists that have not
				// already returned. The ruler cursor stops at 1, so slot 0 is never chosen.
				selectedIndex--;
				if(selectedIndex <= 0) {
					selectedIndex = 1;
				}
				images[3] = null;
				images[3] = loadRulerPortrait(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
				return;
			case 2:
				if(showHint) {
					return;
				}
				if(cityIndex == 0 && customMenuOpen) {
					if(customOption <= 0) {
						customOption++;
						return;
					}
					break;
				}
				if(cityIndex == 1) {
					if(choosingMode && selectedIndex < 2) {
						selectedIndex++;
						return;
					}
					if(choosingSave && !showHint && selectedIndex < 2) {
						selectedIndex++;
						return;
					}
					break;
				}
				if(cityIndex == 2) {
					selectedIndex++;
					// Moving down past ruler 8, the custom-general entry, wraps back to ruler 1.
					if(selectedIndex > 8) {
						selectedIndex = 1;
					}
					images[3] = null;
					images[3] = loadRulerPortrait(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
					return;
				}
				break;
			case 4:
				if(cityIndex == 0 && !customMenuOpen) {
					selectedIndex--;
					// The main menu wraps around its menuCount entries in both directions.
					if(selectedIndex < 0) {
						selectedIndex = (byte) (menuCount - 1);
						return;
					}
					break;
				}
				if(cityIndex != 2 && !showHint) {
					break;
				}
				choice ^= 1;
				return;
			case 8:
				if(cityIndex == 0 && !customMenuOpen) {
					selectedIndex++;
					if(selectedIndex > menuCount - 1) {
						selectedIndex = 0;
						return;
					}
					break;
				}
				if(cityIndex != 2 && !showHint) {
					break;
				}
				choice ^= 1;
				return;
			case 16:
				switch(cityIndex) {
					case 0:
						if(customMenuOpen) {
							if(customOption == 0) {
								// newGeneralId returns 0 when every custom slot is in use.
								if(newGeneralId() == 0) {
									eventPending = true;
									messageText = "\u81ea\u5efa\u6b66\u5c06\u6570\u91cf\u5df2\u6ee1!";
								} else {
									setScreen((byte) 27);
								}
							} else if(gameState.hasCustomGenerals()) {
								gameState.phase3 = 113;
								setScreen((byte) 7);
							} else {
								eventPending = true;
								messageText = "\u5c1a\u65e0\u81ea\u5efa\u6b66\u5c06!";
							}
							customMenuOpen = false;
							customOption = 0;
							return;
						}
						switch(selectedIndex) {
							case 0:
								cityIndex = 1;
								choosingMode = true;
								return;
							case 1:
								cityIndex = 1;
								choosingSave = true;
								gameState.loadSaveSlots();
								return;
							case 2:
								customMenuOpen = true;
								if(customPanelImage == null) {
									customPanelImage = loadImage(20);
								}
								if(customIconImage == null) {
									customIconImage = loadImage(109);
									return;
								}
								return;
							case 3:
								setScreen((byte) 25);
								return;
							case 4:
								game.exitGame();
								return;
							default:
								return;
						}
					case 1:
						if(choosingMode) {
							choosingMode = false;
							// Stores the game mode 1-based: menu rows 0 to 2 become modes 1 to 3.
							gameState.gameMode = (byte) (selectedIndex + 1);
							cityIndex = 2;
							selectedIndex = 1;
							title = "\u8bf7\u9009\u62e9\u626e\u6f14\u541b\u4e3b";
							images[2] = loadImage(110);
							images[3] = loadRulerPortrait(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
							images[4] = loadImage(15);
							return;
						}
						if(choosingSave) {
							if(showHint) {
								log("curDecide:" + choice);
								if(choice == 0) {
									if(gameState.bonuses[selectedIndex] != 0) {
										gameState.loadGame(selectedIndex);
										return;
									}
									break;
								}
								cityIndex = 0;
								// Leaving the load prompt passes slot 5, the same out-of-range
								// value used for cancel on the save screen.
								gameState.loadGame((byte) 5);
								return;
							}
							if(gameState.bonuses[selectedIndex] != 0) {
								showHint = true;
								return;
							}
						}
						return;
					case 2:
						if(choice == 0) {
							// Ruler entry 8 starts a game with custom generals, so at least one
							// must exist.
							if(selectedIndex == 8) {
								log("result:" + gameState.hasCustomGenerals());
								if(gameState.hasCustomGenerals()) {
									gameState.phase3 = 112;
									setScreen((byte) 7);
									return;
								}
								eventPending = true;
								messageText = "\u6b66\u5c06\u5c1a\u672a\u521b\u5efa!";
								return;
							}
							gameState.startGame(gameState.rulerIds[selectedIndex]);
							return;
						}
						selectedIndex = 0;
						choice = 0;
						cityIndex = 0;
						break;
					default:
						return;
				}
				return;
			case 32:
				if(customMenuOpen) {
					customMenuOpen = false;
					customOption = 0;
					return;
				}
				if(cityIndex == 1) {
					if(showHint) {
						showHint = false;
						choice = 0;
						return;
					}
					selectedIndex = 0;
					cityIndex = 0;
					if(choosingSave) {
						// Backing out of the save list also passes slot 5, as the cancel path
						// does.
						gameState.loadGame((byte) 5);
						return;
					}
					break;
				}
				return;
			default:
				return;
		}
	}
}
