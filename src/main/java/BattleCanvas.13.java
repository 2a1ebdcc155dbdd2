import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	private Image[] images;

	private Image arrowImage;

	private Image backImage;

	private Image buttonImage;

	private Image titleImage;

	private Image headerImage;

	private Image backgroundImage;

	private Image backgroundImage2;

	private Image overlayImage;

	private byte keyAction;

	private GameThread gameState;

	private int screenWidth;

	private int screenHeight;

	private byte selectedIndex;

	private boolean eventPending;

	private boolean showHint;

	private byte choice;

	private byte actionIndex;

	private byte cursorIndex;

	private byte count;

	private byte[] aboutBytes;

	private int[] colorPalette =  {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,9299745, 6513507 };

	private String message;

	private String messageText;

	private Font font;

	private int lineHeight;

	private int columnGap;

	private Player musicPlayer;

	private VolumeControl volumeControl;

	private byte accessLevel;

	private byte commandState;

	private boolean hasAccount;

	private byte[] configFlags;

	private byte cityIndex;

	private byte[][] terrainGrid;

	private boolean cityUnguarded;

	private Sango game;

	boolean hasPendingAction;

	boolean active3;

	private byte cursorColumn;

	public short cityIndex2;

	public short rightCityIndex;

	public byte agentChoice;

	public boolean confirmed;

	public byte actionCode;

	private byte activeSlot;

	boolean animating2;

	public boolean autoPlay;

	public boolean finished;

	private int bgX;
	private int bgY;
	private int bgWidth;
	private int bgHeight;

	private Form form;

	private Command okCommand;

	private TextField nameField;

	private TextField userField;

	private TextField passField;

	private String displayText;

	private short[] spriteCoords;

	private byte[][] bufferRows;

	private byte createMenuCursor;

	private byte scrollIndex;

	private boolean connected;

	private boolean busy;

	private String generalName;
	
	private boolean fullScreen;

	private void updateStatusText() {
		String text;
		if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
			text = "城池: " + this.gameState.labels2[this.terrainGrid[this.count][this.cursorIndex]];
			if (this.gameState.owner[this.terrainGrid[this.count][this.cursorIndex]] > 0) {
				text += " 君主:" + this.gameState.names[this.gameState.owner[this.terrainGrid[this.count][this.cursorIndex]]];
			}
			if(this.gameState.isChosen(
					this.gameState.indexes[this.terrainGrid[this.count][this.cursorIndex]]
			)) {
				text += ("(盟)");
			}
		} else {
			if (this.gameState.phase3 != 1 && this.gameState.phase3 != 20  && this.gameState.phase3 != 12  && this.gameState.phase3 != 21) {
				if (this.gameState.phase3 == 22) {
					text = GameStrings.selectSuccessorPrompt;
				} else if (this.gameState.phase3 == 3) {
					text = "欲攻打何城?";
				} else if(this.gameState.phase3 == 4) {
					text = "请选择侦查的城池";
				}else if (this.gameState.phase3 == 111) {
					text = GameStrings.selectEmptyCityPrompt;
				} else {
					text = "对何州郡下令";
				}
			} else {
				text = "请选择目的城池";
			}
		}
		this.message = text;
	}

	private void drawDate(Graphics graphics) {
		this.displayText = (String.valueOf(String.valueOf(this.gameState.gold)) +
				"年" + String.valueOf(this.gameState.phase2 % 13) +
				"月");
		
		drawCenteredText(graphics, this.displayText);
		this.displayText = null;
	}

	private void drawCenteredPanel(Graphics graphics, String text) {
		if (this.backImage == null) {
			this.backImage = loadLibImage(20);
		}
		// Anchor 17 is HCENTER|TOP, which centres the panel horizontally on the screen.
		graphics.drawImage(this.backImage, this.screenWidth >> 1, 70, 17);
		graphics.setColor(16777215);
		drawWrappedText(graphics, text, 50, 85, 150, 100);
	}

	private void drawDialog(Graphics graphics, String text) {
		if (this.backImage == null) {
			this.backImage = loadLibImage(20);
		}
		if (this.buttonImage == null) {
			this.buttonImage = loadLibImage(14);
		}
		graphics.setColor(16777215);
		graphics.drawImage(this.backImage, this.screenWidth >> 1, 70, 17);
		drawWrappedText(graphics, text, 50, 85, 150, 100);

		// The arrow steps 50 pixels per actionIndex, so it lines up with the two buttons drawn at
		// x 76 and 126.
		graphics.drawImage(this.arrowImage, 65 + 50 * this.actionIndex, 135, 0);
		graphics.drawRegion(this.buttonImage, 0, 0, 29, 17, 0, 76, 130, 20);
		graphics.drawRegion(this.buttonImage, 29, 0, 29, 17, 0, 126, 130, 20);
	}

	private void drawCenteredText(Graphics graphics, String text) {
		graphics.setColor(16275794);
		graphics.drawString(text, this.screenWidth >> 1, 1, 17);
	}

	public final void locateSelectedCity() {
		if(this.gameState.phase3!=4||this.cursorIndex==0){
			// The break leaves only the column loop, so if the city appears more than once the
			// last match in scan order wins. In the scouting phase a cursor already placed off
			// column 0 is left where it is.
			for (byte i = 0; i < 32; i = (byte) (i + 1)) {
				for (byte i2 = 0; i2 < 29; i2 = (byte) (i2 + 1)) {
					if (this.terrainGrid[i][i2] == this.gameState.currentCity) {
						this.cursorIndex = i2;
						this.count = i;
						break;
					}
				}
			}
		}
	}

	private void applySpecialValues(short id) {
		if (id == 5) {
			this.gameState.specialValues[15] = 4;
			return;
		}
		if (id == 6) {
			this.gameState.specialValues[4] = 3;
			return;
		}
		if (id == 26) {
			this.gameState.specialValues[13] = 6;
		}
	}

	public final void setCityUnguarded() {
		this.cityUnguarded = true;
	}

	private static void pause(int i) {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void setMessage(String text) {
		this.message = text;
	}

	private void applyKeyState() {
		// A pending message absorbs the next key press, so the player must acknowledge it before
		// the cursor moves again.
		if (this.eventPending) {
			this.eventPending = false;
			this.gameState.phase = 1;
		} else {
			// keyAction holds one bit code per key: 1 up, 2 down, 4 left, 8 right, 16 select and
			// 32 back. Rows are tracked in count and columns in cursorIndex.
			switch (this.keyAction) {
			case 1:
				if (this.count > 2) {
					this.count = (byte) (this.count - 1);
				}
				break;
			case 2:
				if (this.count < 33) {
					this.count = (byte) (this.count + 1);
				}
				break;
			case 4:
				if (this.cursorIndex > 0) {
					this.cursorIndex = (byte) (this.cursorIndex - 1);
				}
				break;
			case 8:
				if (this.cursorIndex < 28) {
					this.cursorIndex = (byte) (this.cursorIndex + 1);
				}
				break;
			case 16:
				// phase3 decides which city may be picked. In phase 0 it is one of the active
				// ruler's own cities. In 1 and 12 it is another city with the same owner that
				// passes GameThread.differs. In 20 and 21 it is an owned city of a different
				// ruler. In 22 it is one's own city to set as the current city. In 3 it is a
				// neighbouring enemy city that is not chosen. In 4 it is any city. In 111 it is an
				// unowned city.
				switch (this.gameState.phase3) {
				case 0:
					// A terrainGrid value above zero is a city id, and zero means no city, so
					// every branch checks this before indexing owner.
					if (this.terrainGrid[this.count][this.cursorIndex] > 0 
							&& this.gameState.baseValues[this.gameState.activeGroup] == this.gameState.owner[this.terrainGrid[this.count][this.cursorIndex]] ) {
						byte index = this.terrainGrid[this.count][this.cursorIndex];
						this.gameState.selectTarget(index, 0);
						return;
					}
					break;
				case 1:
				case 12:
				{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
						final byte param = this.terrainGrid[this.count][this.cursorIndex];
						if ( this.gameState.currentCity != param) {
							if( this.gameState.owner[this.gameState.currentCity] == this.gameState.owner[param] 
									&& GameThread.differs(this.gameState.currentCity ,param)) {
								this.gameState.selectTarget(param, 0);
							}
						}
						return;
					} 
				}
					break;
				case 20:
				case 21:
				{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
						final byte param = this.terrainGrid[this.count][this.cursorIndex];
						logDebug("objCity:" + param);
						if( this.gameState.owner[param]>0
								&& this.gameState.owner[this.gameState.currentCity] != this.gameState.owner[param]
								) {
							this.gameState.selectTarget(param, 0);
						}
						return;
					} 
				}
					break;
				case 22:
				{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
						final byte param = this.terrainGrid[this.count][this.cursorIndex];
						if( this.gameState.owner[param] == this.gameState.baseValues[this.gameState.activeGroup] ) {
							this.gameState.currentCity = param;
							this.gameState.phase = 1;
							return;
						}
					}
				}
					break;
				case 3:
				{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
						final byte param = this.terrainGrid[this.count][this.cursorIndex];
						if( this.gameState.owner[this.gameState.currentCity] != this.gameState.owner[param]
								&& this.gameState.isNeighbor(this.gameState.currentCity,param)
								&& !this.gameState.isChosen(param)
								) {
							this.gameState.selectTarget(param, 0);
						}
						return;
					} 
				}
					break;
				case 4:
				{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {

						final byte param = this.terrainGrid[this.count][this.cursorIndex];
						this.gameState.selectTarget(param, 0);
						return;
					}
				}
					break;
				case 111:{
					if (this.terrainGrid[this.count][this.cursorIndex] > 0) {
						final byte cityId = this.terrainGrid[this.count][this.cursorIndex];
						if(this.gameState.owner[cityId] == 0) {
							this.gameState.spawnGroup(this.terrainGrid[this.count][this.cursorIndex]);
							this.gameState.phase3 = 0;
							this.gameState.selectSlot((byte) 8);
							return;
						} else {
							// Choosing an occupied city while picking a capital only queues a
							// message; nothing is spawned.
							this.eventPending = true;
							messageText = "请选择空城!";
						}
					}
				}
					break;
				default:
					break;
				}
				break;
			case 32:
				if(this.gameState.phase3 == 111) {
					this.cityIndex = 0;
					this.setScreen((byte)1);
				}else {
					this.gameState.selectTarget((byte)1, 1);
				}
				break;
			default:
				break;
			}

			// Branches that finish with return skip this refresh, so the status text updates only
			// after plain moves or rejected picks.
			this.updateStatusText();
		}
	}

	public final void clearKeyState(byte key) {
		this.keyAction = 0;
	}

	public final int getKeyState() {
		return this.keyAction;
	}

	private synchronized Image loadLibImage(int id)
	{
		logDebug(new StringBuffer("*****\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01createImage:lib").append(id).append("jg").toString());
		Image image = null;
		byte[] data = (byte[])null;
		int length = 0;
		InputStream in = null;
		String path = new StringBuffer("/lib").append(id).append(".jg").toString();

		try
		{
			in = getClass().getResourceAsStream(path);
			data = new byte[length = in.available()];

			length = in.read(data);
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Restore the PNG signature and IHDR chunk header stripped from the resource
		data[0] = -119; data[1] = 80; data[2] = 78; data[3] = 71;
		data[4] = 13; data[5] = 10; data[6] = 26; data[7] = 10;
		
		data[8] = 0; data[9] = 0; data[10] = 0; data[11] = 13;
		
		data[12] = 73; data[13] = 72; data[14] = 68; data[15] = 82;
		
		try
		{
			// The decode length is the count actually read, not the array size, so a short read
			// decodes only the bytes present.
			image = Image.createImage(data, 0, length);
		}
		catch (Exception e)
		{
		}
		return image;
	}

	private Image loadAvatar(short id)
	{
		// Ids above 228 belong to custom generals and map through bonusStats starting at 229. For
		// example, id 230 reads bonusStats[1].
		if(id>228){
			id = this.gameState.bonusStats[id - 229];
		}
		return loadPngImage(id);
	}

	private Image loadPngImage(short id){
		Image image = null;

		String path = new StringBuffer("/").append(id).append(".png").toString();
		try
		{
			image = Image.createImage(path);
		}
		catch (Exception e) {
			logDebug(new StringBuffer("Load avatar2 error - ").append(id).toString());
		}

		return image;
	}
	
	/**
	 * Debug output is printed only while fullScreen is set.
	 */
	private void logDebug(String msg) {
		if(this.fullScreen) {
			System.out.println(msg);
		}
	}

	/**
	 * This draws a 12 by 11 marker: a light outline with the palette colour inset one pixel inside
	 * it.
	 */
	private void drawCell(Graphics graphics, byte colorIndex, int left, int top) {
		graphics.setColor(16579836);
		graphics.fillRect(left + 3, top, 6, 3);
		graphics.fillRect(left, top + 3, 12, 8);
		graphics.setColor(colorPalette[colorIndex]);
		graphics.fillRect(left + 4, top + 1, 4, 2);
		graphics.fillRect(left + 1, top + 4, 10, 6);
		graphics.setColor(16777215);
	}

	private void drawMapScreen(Graphics graphics) {
		// While another group is acting, the status line shows that ruler's name instead of the
		// cursor text.
		if((this.gameState.activeGroup2 != this.gameState.activeGroup)) {
			final String str = new StringBuffer(String.valueOf(this.gameState.names[this.gameState.baseValues[this.gameState.activeGroup2]])).append(" 战略中.....").toString();
			this.message = str;
		}
		graphics.drawImage(this.images[0], 0, 0, 20);
		if ((this.gameState.phase3 ) == 4) {
			this.drawCenteredText(graphics, GameStrings.actionsByCategory[3][3]);
		} else if (((this.gameState.phase3) == 111) || ((this.gameState.phase3 ) == 112)) {
			this.drawCenteredText(graphics, "选城建都");
		} else {
			this.drawDate(graphics);
		}

		// Each grid cell is 8 pixels square, so shifting by 3 turns row and column into pixel
		// positions.
		for (byte row = 0; row < 34; row = (byte) (row + 1)) {
			for (byte col = 0; col < 29; col = (byte) (col + 1)) {
				if (this.terrainGrid[row][col] > 0) {
					if (this.gameState.owner[this.terrainGrid[row][col]] > 0) {
						// The cell colour comes from the unitKinds entry of the group whose base
						// value owns the city; unowned cities use palette entry 0.
						for(byte group=1;group<9;group++) {
							if(this.gameState.owner[this.terrainGrid[row][col]] == this.gameState.baseValues[group]){
								drawCell(graphics, this.gameState.unitKinds[group], col << 3, row << 3);
							}
						}
					}else{
						drawCell(graphics, (byte)0, col << 3, row << 3);
					}
				} 
			}
		}

		drawMessage(graphics);

		// The cursor is drawn only while the active group is the one acting, or while picking a
		// capital in phase 112.
		if ((this.gameState.activeGroup2 == this.gameState.activeGroup)
				|| (this.gameState.phase3 ) == 112){
			graphics.drawImage(this.images[1], (this.cursorIndex*8) + 4,
					(this.count*8) + 4, 20);
		}
	}

	private void drawMessage(Graphics g) {
		g.setColor(0);
		// Anchor 33 is HCENTER|BOTTOM, which places the message just above the bottom edge.
		g.drawString(message, this.screenWidth >> 1,
				this.screenHeight - 2, 33);
	}

	private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height) {
		// Text is laid out on a fixed grid. bgX is characters per line, bgY is visible lines,
		// bgWidth is total lines and bgHeight is the first line shown. For example, a width of 150
		// with a 12-pixel glyph gives 12 characters per line, and a height of 100 with 16-pixel
		// lines gives 6 lines; a 30-character text then needs (30 - 1) / 12 + 1 = 3 lines.
		graphics.setClip(x, y, width, height);
		this.bgX = width / this.columnGap;
		this.bgY = height / this.lineHeight;
		this.bgWidth = (text.length() - 1) / this.bgX + 1;
		int end;
		// The last visible line is capped at the total line count, so a short text is never read
		// past its end.
		if ((end = this.bgHeight + this.bgY) > this.bgWidth) {
			end = this.bgWidth;
		}
		for (int i = this.bgHeight; i < end; i++) {
			int start = i * this.bgX;
			int stop = start + this.bgX;
			// The final line may be shorter than bgX, so its substring end is clamped to the text
			// length.
			if (stop > text.length()) {
				stop = text.length();
			}
			graphics.drawString(text.substring(start, stop),
					this.screenWidth >> 1,
					y + this.lineHeight * ((i - this.bgHeight) % this.bgY),
					17);
		}
		// The clip is restored to the full screen so the scroll arrows and anything drawn later
		// are not cut off by the text box.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Scroll arrows appear only when the text has more lines than fit: the upper one once
		// scrolled down, the lower one while lines remain below.
		if (this.bgWidth > this.bgY) {
			if (this.arrowImage == null) {
				this.arrowImage = loadLibImage(109);
			}
			if (this.bgHeight > 0) {
				graphics.drawRegion(this.arrowImage, 0, 0, 6, 8, 6,
						this.screenWidth >> 1, 20, 17);
			}
			if (end < this.bgWidth) {
				graphics.drawRegion(this.arrowImage, 0, 0, 6, 8, 5,
						this.screenWidth >> 1, this.screenHeight - 20, 33);
			}
		}
	}

	private void playMusic(int id) {
		// accessLevel records the track now playing and is reset to 0 when the music stops.
		this.accessLevel = (byte)id;
		String path = new StringBuffer("/").append(this.accessLevel).append(".mid").toString();
		try {
			this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");		
			this.musicPlayer.realize();
			setMusicVolume(this.commandState);
			this.musicPlayer.setLoopCount(10);
			this.musicPlayer.start();
			System.gc();
		} catch (Exception e) {
			logDebug(new StringBuffer("music error:").append(e.toString()).toString());
		}
	}

	private void stopMusic() {
		try {
			this.musicPlayer.stop();
			this.musicPlayer.close();
			this.musicPlayer = null;
			this.accessLevel = 0;
		} catch (MediaException e) {
			logDebug(new StringBuffer("close Music error:").append(e.toString()).toString());
		}
	}

	private void setMusicVolume(byte level) {
		if (this.musicPlayer != null && this.musicPlayer.getState() > 0) {
			this.volumeControl = (VolumeControl)((Controllable)this.musicPlayer).getControl("VolumeControl");
			// The volume level maps linearly onto the player's 0 to 100 scale; for example, level
			// 2 gives 10 + 2 * 20 = 50.
			this.volumeControl.setLevel(10 + level * 20);
		}
	}

	private void loadEncryptedData() {
		final byte[] data = this.gameState.loadResourceBytes("/lib202.jg");
		this.aboutBytes = new byte[data.length];
		// Decode each byte against a fixed-seed random stream
		Random random = new Random(88);
		for (int i = 0; i < data.length; i++) {
			data[i] = GameThread.xorByte(data[i], random);
			this.aboutBytes[i] = data[i];
		}
	}

	private void initFont(Graphics graphics, byte id) {
		this.font = Font.getFont(0, 0, 8);
		this.font = Font.getFont(0, 0, 8);
		graphics.setFont(this.font);
		// The width of one CJK glyph is used as the fixed cell width, because the wrapped texts
		// are laid out one full-width character per cell.
		this.columnGap = this.font.charWidth('爱');
		this.lineHeight = this.font.getHeight();
	}

	public static void logException(Exception ex) {
		ex.toString();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			if (displayable == null) {
				this.userField.getString();
			} else if (displayable == null) {
				this.passField.getString();
			} else if (displayable == this.form) {
				this.generalName = this.nameField.getString().trim();
				// A new name is compared against every general from id 1 up to, but not including,
				// the first free custom slot, so custom generals already created are checked too.
				// A match blocks the name by clearing it and queuing a message.
				for (short i = 1; i < findFreeGeneralId(); i = (short) (i + 1)) {
					if (this.generalName.compareTo(this.gameState.names[i]) == 0) {
						this.eventPending = true;
						this.messageText = "武将名重复!";
						this.generalName = "";
						break;
					}
				}
			}
		}

		// Whichever command fires, the display always returns to this canvas.
		Display.getDisplay(this.game).setCurrent(this);
	}

	private short findFreeGeneralId() {
		// Custom generals occupy ids 229 to 231, and a slot counts as free while its exp is zero.
		// The method returns 0 when all three are taken.
		for (short result = 229; result < 232; result = (short) (result + 1)) {
			if (this.gameState.exp[result] == 0) {
				return result;
			}
		}
		return 0;
	}

	private void drawCustomGeneral(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.drawImage(this.images[0], this.screenWidth >> 1, 30, 17);
		this.drawCenteredText(graphics, "自建武将");
		this.message = "设置自建武将参数";
		drawMessage(graphics);
		if (this.createMenuCursor == 0) {
			graphics.setColor(16777011);
		} else {
			graphics.setColor(16777215);
		}
		if (this.scrollIndex < 2)
			graphics.drawRect(31 + this.scrollIndex * 72, 70, 46, 25);
		else {
			graphics.drawRect(167, 70, 46, 25);
		}

		graphics.drawImage(this.images[1], 34, 126, 0);

		graphics.setColor(16777011);
		graphics.drawString(String.valueOf(this.bufferRows[this.scrollIndex][6]),
				143, 253, 17);
		graphics.setColor(16275794);
		for (byte b = 0; b < 4; b = (byte)(b + 1)) {
			// spriteCoords holds four values, x, y, width and height, for each field. Stats 0 to 3
			// are drawn in fields 2 to 5, and values 4 and 5 use the entries starting at 24 and
			// 26.
			graphics.drawString(
					String.valueOf(this.bufferRows[this.scrollIndex][b]),
					this.spriteCoords[(b + 2 << 2)] + 15,
					this.spriteCoords[((b + 2 << 2) + 1)] + 2, 17);
		}
		graphics.drawString(
				String.valueOf(this.bufferRows[this.scrollIndex][4]),
				this.spriteCoords[24] + 15, this.spriteCoords[25] + 3, 17);
		graphics.drawString(
				String.valueOf(this.bufferRows[this.scrollIndex][5]),
				this.spriteCoords[26] + 15, this.spriteCoords[27] + 3, 17);

		graphics.drawString(this.generalName, 177, 124, 17);

		if (this.createMenuCursor == 1) {
			graphics.setColor(16777011);

			if (this.busy) {
				graphics.setColor(16275794);
			}

			// Selections 0 to 5 highlight a field rectangle from spriteCoords, while 6 and 7 are
			// the two fixed buttons below.
			if (this.selectedIndex <= 5)
				graphics.drawRect(this.spriteCoords[(this.selectedIndex << 2)],
						this.spriteCoords[((this.selectedIndex << 2) + 1)],
						this.spriteCoords[((this.selectedIndex << 2) + 2)],
						this.spriteCoords[((this.selectedIndex << 2) + 3)]);
			if (this.selectedIndex == 6)
				graphics.drawRect(124, 203, 29, 23);
			if (this.selectedIndex == 7)
				graphics.drawRect(180, 203, 29, 23);
			if (this.connected) {
				graphics.setColor(16275794);
				graphics.drawRect(121, 253, 43, 19);
			}
		}
		if (this.createMenuCursor == 2)
			drawHint(graphics, this.choice);
	}

	private final void drawRecordScreen(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		graphics.drawImage(this.titleImage, this.screenWidth >> 1, 60, 17);

		drawMessage(graphics);
		if (this.gameState.phase3 == 22)
			drawCenteredText(graphics, GameStrings.actionsByCategory[5][0]);
		else {
			drawCenteredText(graphics, GameStrings.actionsByCategory[5][1]);

			if (hasNoRecords()) {
				graphics.setColor(16776960);
				graphics.drawString("无存贮记录", this.screenWidth >> 1, 120, 17);
				return;
			}

		}
		for (byte b = 0; b < 3; b = (byte)(b + 1)) {
			if (this.selectedIndex == b) {
				graphics.setColor(16275794);
				graphics.drawImage(this.arrowImage, 45, 95 + b * 25, 20);
			} else {
				graphics.setColor(16777215);
			}
			// A zero entry in bonuses marks an empty save slot. There are three slots, and each
			// used one shows its name, year and month.
			if (this.gameState.bonuses[b] == 0)
				graphics.drawString("空记录", this.screenWidth >> 1, 90 + b * 25, 17);
			else {
				graphics.drawString(new StringBuffer(String.valueOf(this.gameState.messages[b])).append("  ")
						.append(String.valueOf(this.gameState.fleetSizes[b]))
						.append("年")
						.append(String.valueOf(this.gameState.bonusFlags[b]))
						.append("月").toString(), this.screenWidth >> 1, 90 + b * 25, 17);
			}
		}
		if (this.showHint)
			drawHint(graphics, this.choice);
	}

	/**
	 * Returns true only when all three save slots are empty.
	 */
	private final boolean hasNoRecords() {
		for (byte b = 0; b < 3; b = (byte)(b + 1))
			if (this.gameState.bonuses[b] != 0) {
				return false;
			}

		return true;
	}

}
