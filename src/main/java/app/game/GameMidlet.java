package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * GameMidlet runs the menus, help pages, settings and loading screens of the game.
 */
public class GameMidlet extends MIDlet implements CommandListener {

    // - Final
    private static final boolean debugMode = false;

    // - Display
    public Display display = Display.getDisplay(this);

    // - Canvases
    public GameCanvas screen;
    public GameCanvas splashCanvas;
    public GameCanvas scoreScreen;
    public GameCanvas loadingScreen;

    // - Lists
    public List mainMenu;
    public List slotList;
    public List optionsList;

    // - Forms
    public Form loadingForm;
    public Form confirmForm;
    public Form levelForm;

    // - Internal Forms
    public Gauge progressGauge;

    // - Images
    public int[] logoColors;

    // - Sounds
    public Object melodyPlayer;

    // - Fonts
    public Font font;
    public Font smallFont;

    // - Strings
    public String[] labels;
    public String[] mainMenuItems;
    public String[] optionsItems;
    public String[] slotNames;
    public String[] pageTexts;
    public String url;

    // - Commands
    public Command prevCommand;
    public Command nextCommand;
    public Command backToMenuCommand;
    public Command blankCommand;
    public Command okCommand;
    public Command finishCommand;
    public Command backToGameCommand;

    // - Counters
    public int pageIndex;

    // - Mode
    public int menuMode;
    public int mainMode = 2;
    public int optionsMode = 3;

    // - Options
    public boolean hasVibrationOption;
    public boolean hasMOption;

    // - Values
    public int topScore;
    public int spareCount = 4;
    public int selectedSlot;

    // - Constructor
    public GameMidlet(
        GameCanvas view,
        boolean vibrationMod,
        boolean moMod,
        int[] logoColors
    ) {
        // - Store BSG Screen
        this.screen = view;
        
        // - Store BSG Midlet
        this.screen.owner = this;
        
        // - Add command listener to screen
        this.screen.listener = this;
        // The listener is stored on the canvas and also registered, so canvas commands come back
        // to commandAction.
        this.screen.setCommandListener(this);
        
        // - Store Options
        hasVibrationOption = vibrationMod;
        hasMOption = moMod;
        
        // - Store Logo Colors
        this.logoColors = logoColors;
        
        // - Show Loading Screen
        this.showLoading("", GameCanvas.STATE_GAUGE);
    }

    // - Method to read a persistent record
    protected byte[] loadRecord(String name) {
        // Reads only record 1. On any failure the store is closed if open and then deleted, so
        // unreadable data is removed and null is returned.
        RecordStore recStore = null;
        byte[] result = null;
        try {
            // - Open Record Store
            recStore = RecordStore.openRecordStore(name, false);
            // - Load Settings
            result = recStore.getRecord(1);
            // - Close RMS
            recStore.closeRecordStore();
        } catch (Exception err) {
            try {
                if (recStore != null) {
                    recStore.closeRecordStore();
                }
            } catch (Exception err2) {
            }
			// - Truncate
			try {
				// Deleting here means a bad "Settings" store is not read again on the next start.
				RecordStore.deleteRecordStore(name);
			} catch (Exception err2) {
			}
        }
        return result;
    } // - End loadRecord

    // - Method to write a persistent record
    protected boolean saveRecord(String name, byte[] recData) {
        // Deleting first leaves the new record as record 1, which is where loadRecord reads it.
        RecordStore recStore = null;
        try {
            // - Delete Record Store
            RecordStore.deleteRecordStore(name);
        } catch (Exception err) {
        }
        try {
            // - Create Record Store
            recStore = RecordStore.openRecordStore(name, true);
            // - Save Settings
            recStore.addRecord(recData, 0, recData.length);
            // - Close RMS
            recStore.closeRecordStore();
            return true;
        } catch (Exception err) {
            try {
                if (recStore != null) {
                    recStore.closeRecordStore();
                }
            } catch (Exception err2) {
            }
			// - Truncate
			try {
				// After a failed write the store is removed, so no partial record is left to be
				// read later.
				RecordStore.deleteRecordStore(name);
			} catch (Exception err2) {
			}
            return false;
        }
    } // - End saveRecord

	// - Start the midlet's main activity
    public void startApp() {
    }

	// - This is called when the midlet stops
    public void pauseApp() {
    }

	// - This is called when the midlet is destroyed
    public void destroyApp(boolean unconditional) {
        // - Hide Screen
        this.screen.setActive(false);
        // - Save Settings
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // Layout is int topScore, byte selectedSlot, boolean vibration option, boolean M
            // option; loadResources reads it back in this exact order.
            dataStream.writeInt(this.topScore);
            // writeByte keeps only the low 8 bits, so a slot index above 127 reads back negative.
            dataStream.writeByte(this.selectedSlot);
            dataStream.writeBoolean(this.screen.vibrationEnabled);
            dataStream.writeBoolean(this.screen.mOptionEnabled);
            // - Save Settings
            saveRecord("Settings", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception err) {
        }
        // - End Midlet
        this.notifyDestroyed();
    }

	// - Method to create a screen command
    public Command newCommand(String main) {
        // Identical to createCommand; both make SCREEN commands with priority 1.
        return new Command(main, Command.SCREEN, 1);
    }

	// - Method to create a screen command
    public Command createCommand(String main) {
        return new Command(main, Command.SCREEN, 1);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND && d == slotList) {
            // - Get index of selected list item
            this.selectedSlot = slotList.getSelectedIndex();
            // - Begin New Game
            this.showLoading(labels[7], GameCanvas.STATE_LOAD);

        } else if (c == backToMenuCommand) {
			// - Go back to main menu
            showMainMenu();
        } else if (c == List.SELECT_COMMAND && (d == mainMenu || d == optionsList)) {
            // - Set Menu Mode
            if (d == mainMenu) {
                menuMode = mainMode;
            } else if (d == optionsList) {
                menuMode = optionsMode;
            }
            // - Convert Object to List
            List menu = (List) d;
            // - Check selected item
            if (menu.getString(menu.getSelectedIndex()).equals(labels[15]) && menu == mainMenu) {
                // - New Game
                if (this.slotNames.length > 0) {
                    // - Show Slots
                    this.showSlots();
                } else {
                    // - Begin New Game
                    this.showLoading(labels[7], GameCanvas.STATE_LOAD);
                }
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[1]) && menu == mainMenu) {
                // - Continue
                // - Load Saved Game
                this.showLoading(labels[7], GameCanvas.STATE_SAVE_FALLBACK);
			} else if (menu.getString(menu.getSelectedIndex()).equals(labels[27])) {
				// - Enable Vibration
                this.screen.vibrationEnabled = true;
				// - Update Main Menu
				swapMenuItem(mainMenu, this.mainMenuItems, labels[27], labels[26]);
				// - Update Options Menu
				swapMenuItem(optionsList, this.optionsItems, labels[27], labels[26]);
				// - Show Confirmation
				showConfirm(labels[11], labels[25]);
			} else if (menu.getString(menu.getSelectedIndex()).equals(labels[26])) {
				// - Disable Vibration
                this.screen.vibrationEnabled = false;
				// - Update Main Menu
				swapMenuItem(mainMenu, this.mainMenuItems, labels[26], labels[27]);
				// - Update Options Menu
				swapMenuItem(optionsList, this.optionsItems, labels[26], labels[27]);
				// - Show Confirmation
				showConfirm(labels[11], labels[24]);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[34])) {
				// - Enable MO Mod
                this.screen.mOptionEnabled = true;
				// - Update Main Menu
				swapMenuItem(mainMenu, this.mainMenuItems, labels[34], labels[33]);
				// - Update Options Menu
				swapMenuItem(optionsList, this.optionsItems, labels[34], labels[33]);
				// - Show Confirmation
				showConfirm(labels[11], labels[36]);
			} else if (menu.getString(menu.getSelectedIndex()).equals(labels[33])) {
				// - Disable MO Mod
                this.screen.mOptionEnabled = false;
				// - Update Main Menu
				swapMenuItem(mainMenu, this.mainMenuItems, labels[33], labels[34]);
				// - Update Options Menu
				swapMenuItem(optionsList, this.optionsItems, labels[33], labels[34]);
				// - Show Confirmation
				showConfirm(labels[11], labels[35]);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[31]) && menu == mainMenu) {
                // - Show Top Score
                showHighScore();
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[6])) {
                // - Help Menu Item
                // - Reset Page Counter
                pageIndex = 0;
                // The help pages come back to the menu or options list according to menuMode.
                showPage();
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[2]) && menu == mainMenu) {
				// - Show URL Text
                showConfirm(labels[2], url);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[21]) && menu == mainMenu) {
                // - Menu Item "Exit"
                this.destroyApp(true);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[12]) && menu == optionsList) {
                // - Enable Sound
                setSoundEnabled(true);
                // - Show Game
                this.display.setCurrent(this.screen);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[22]) && menu == optionsList) {
                // - Disable Sound
                setSoundEnabled(false);
                // - Show Game
                this.display.setCurrent(this.screen);
            } else if (menu.getString(menu.getSelectedIndex()).equals(labels[20]) && menu == optionsList) {
                // - Check Sound Enabled
                if (this.screen.soundEnabled) {
                    // - Stop Sound
                    setSoundEnabled(false);
                }
                // - Show Resume Game
                this.showLoading(labels[23], GameCanvas.STATE_SAVE);
            }
        } else if (c == backToGameCommand) {
			// - Show Game
            this.display.setCurrent(this.screen);
        } else if (c == okCommand) {
            // - Check Mode
            if (menuMode == mainMode) {
                // - Return to Menu
                showMainMenu();
            } else if (menuMode == optionsMode) {
                // - Return to Options
                showOptions();
            } else {
                // - Continue Game
                this.onLoadComplete();
            }
            // - Clear Confirmation
            clearConfirm();
        } else if (c == nextCommand) {
            // - Increase Page
            pageIndex++;
            // - Show New Page
            showPage();
        } else if ((c == prevCommand && pageIndex > 0)) {
            // - Reduce Page
            pageIndex--;
            // - Show New Page
            showPage();
        } else if (
            c == finishCommand || (c == prevCommand && pageIndex == 0)
        ) {
            // - Return to Menu
            // - Check Mode
            if (menuMode == mainMode) {
                // - Return to Menu
                showMainMenu();
            } else if (menuMode == optionsMode) {
                // - Return to Options
                showOptions();
            }
            // - Clear Pages
            clearPage();
        } else if (c == this.screen.cmdStartLevel) {
            // - Show Game
            this.display.setCurrent(this.screen);
            // - Dispose Loading Screen
            disposeLoading();
        } else if (c == this.screen.cmdLevelDone) {
            // - Show Loading
            this.showLoading(labels[7], GameCanvas.STATE_UPDATE);
        } else if (c == this.screen.cmdGameOver) {
            // - Unload Game Resources
            this.screen.unloadImages();
            // - Release Screen Resources
            this.screen.dispose();
            // - Truncate Save Record
            try {
                // The Continue item is removed and the menu cleared only when the delete succeeds;
                // a missing store throws and leaves the menu unchanged.
                RecordStore.deleteRecordStore("Save");
				// - Remove Continue Item
				mainMenuItems = removeString(mainMenuItems, labels[1]);
				// - Clear Main Menu
				clearMainMenu();
            } catch (Exception err) {
            }
            // - Check Score
            if (this.screen.totalScore > this.topScore) {
                // - Store New Top Score
                this.topScore = this.screen.totalScore;
                // - Show Top Score
                this.showHighScore();
                // - Play TopScore Melody
                this.screen.playSound(melodyPlayer);
            } else {
                // - Show Main Menu
                this.showMainMenu();
            }
        }
    } // - End commandAction

	// - Method to set sound enabled
	public void setSoundEnabled(boolean enabled) {
		// - Apply Setting
        this.screen.soundEnabled = enabled;
		// - Check Setting
		if (enabled) {
			// - Update Options List Items
			swapMenuItem(optionsList, this.optionsItems, labels[12], labels[22]);
		} else {
			// - Update Options List Items
			swapMenuItem(optionsList, this.optionsItems, labels[22], labels[12]);
		}
	}

	// - Method to swap a menu item
	public void swapMenuItem(List list, String[] array, String swapOut, String swapIn) {
		// swapOut must be present in the array; if it is not, changeIndex is -1 and both the list
		// update and the array write fail.
		int changeIndex = indexOfString(array, swapOut);
		// - Check List Exists
		if (list != null) {
			// - Update Menu Item
			list.set(changeIndex, swapIn, null);
		}
		// - Update Array
		array[changeIndex] = swapIn;
	}

	// - Method to find index of a string
	public int indexOfString(String[] array, String val) {
		// - Loop Array
		for (int i = 0; i < array.length; i++) {
			// - Compare Item
			if (array[i].equals(val)) {
				return i;
			}
		}
		// - Not Found
		return -1;
	}

	// - Method to insert a string into an array
	public String[] insertString(String[] array, String str, int index) {
		// index may run from 0 to array.length; a value past that end leaves the new last slot
		// holding null.
		String[] newArray = new String[array.length + 1];
		boolean offset = false;
		// - Loop New Array
		for (int i = 0; i < newArray.length; i++) {
			// - Check for insert index
			if (i == index) {
				// - Set Offset
				offset = true;
				// - Insert String
				newArray[i] = str;
			} else {
				// - Copy Value
				newArray[i] = array[(offset) ? (i - 1) : i];
			}
		}
		// - Return Array
		return newArray;
	}

	// - Method to remove a string from an array
	public String[] removeString(String[] array, String target) {
		int index = indexOfString(array, target);
		// - Check Found
		if (index != -1) {
			return removeAt(array, index);
		} else {
			return array;
		}
	}

	// - Method to remove string at index from an array
	public String[] removeAt(String[] array, int index) {
		// index must be a valid position; a value outside the array makes the final copy overflow
		// newArray.
		String[] newArray = new String[array.length - 1];
		boolean offset = false;
		// - Loop Old Array
		for (int i = 0; i < array.length; i++) {
			// - Check for removal index
			if (i == index) {
				// - Set Offset
				offset = true;
			} else {
				// - Copy Value
				newArray[(offset) ? (i - 1) : i] = array[i];
			}
		}
		// - Return Array
		return newArray;
	}

	// - Method called to continue the game after a confirmation
	public void onLoadComplete() {
		
	}

    // - Load shared game parts
    public void loadResources(Gauge progressGauge) {
        // - Initialize Language Data
        try {
            // - Load Language Data
            DataInputStream lang = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
            // - Skip Header Byte
            lang.readByte();
            // - Initialize Array
            labels = new String[lang.readUnsignedByte()];
            // - For Language Label
            for (int i = 0; i < labels.length; i++) {
                // - Read Label String
                labels[i] = lang.readUTF();
            }
            // - Update progress
            progressGauge.setValue(10);
            // - Font ID
            font = this.screen.getFont(lang.readByte());
            // - Small Font ID
            smallFont = this.screen.getFont(lang.readByte());
            // - Skip Unused Byte
            lang.readUnsignedByte();
            // - Skip Unused String
            lang.readUTF();
            // - Slot Names
            slotNames = new String[lang.readUnsignedByte()];
            // - For Slot Name
            for (int i = 0; i < slotNames.length; i++) {
                // - Read Slot Name
                slotNames[i] = lang.readUTF();
            }
            // - Read URL Text
            url = lang.readUTF();
            // - Skip Unused String
            lang.readUTF();
            // - Page Count
            pageTexts = new String[lang.readUnsignedByte()];
            // - Loop Paragraphs of Pages
            for (int i = 0; i < pageTexts.length; i++) {
                // - Read Paragraphs
                pageTexts[i] = lang.readUTF();
            }
            progressGauge.setValue(20);
            // - Loading Texts
            this.screen.textFonts = new byte[lang.readUnsignedByte()];
            this.screen.texts = new String[this.screen.textFonts.length];
            // - For Text
            for (int i = 0; i < this.screen.textFonts.length; i++) {
                // - Load font and text
                this.screen.textFonts[i] = lang.readByte();
                this.screen.texts[i] = lang.readUTF();
            }
            // - Close Language Array
            lang.close();
            progressGauge.setValue(30);
            // - Collect Garbage
            System.gc();
        } catch (Exception err) {
            // If the language data fails to load, labels may still be null and the menu arrays
            // below then throw NullPointerException.
            err.printStackTrace();
        }
        // - Create Main Menu Items
        mainMenuItems = new String[] {
            labels[15],
            labels[31],
            labels[6],
            labels[2],
            labels[21],
        };
        // - Create Options Items
        optionsItems = new String[] {
            labels[12],
            labels[6],
            labels[20]
        };
        // - Check Layout VAR BSG Options
        String options = this.getAppProperty("BSG_Options_Layout");
        // Only the exact value "Left" shifts the layout; any other value or no value leaves the
        // offset alone.
        if (options != null && options.equals("Left")) {
            // - Options on the left soft key
            this.screen.optionsKey = this.screen.LEFT_SOFT_KEY;
        }
        // - Apply Options
        this.screen.vibrationEnabled = hasVibrationOption;
        this.screen.mOptionEnabled = hasMOption;
        // - Load Settings
        try {
            // loadRecord returns null when the store is missing, so the ByteArrayInputStream
            // constructor throws and the catch keeps the defaults set just above.
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(this.loadRecord("Settings")));
            // The field order here must match destroyApp: int score, byte slot, then the two
            // option booleans.
            this.topScore = dataStream.readInt();
            this.selectedSlot = dataStream.readByte();
            this.screen.vibrationEnabled = dataStream.readBoolean();
            this.screen.mOptionEnabled = dataStream.readBoolean();
            // - Close Data Stream
            dataStream.close();
        } catch (Exception err) {
        }
        // - Update Progress
        progressGauge.setValue(40);
        // The M item is inserted at index 1 before the vibration item, so when both are present
        // the vibration item ends up at 1 and the M item at 2.
        if (hasMOption) {
			// - MO Option Label
			String moLabel;
			
			// The label shown is the one for switching the option's state, so an enabled option
			// shows labels[33] and a disabled one shows labels[34].
			if (this.screen.mOptionEnabled) {
				moLabel = labels[33];
			} else {
				moLabel = labels[34];
			}
			
			// - Insert Menu Items
			this.mainMenuItems = insertString(this.mainMenuItems, moLabel, 1);
			this.optionsItems = insertString(this.optionsItems, moLabel, 1);
		}
        // - Check Vibration Option
        if (hasVibrationOption) {
            // - Vibration Option Label
            String vibrationLabel;
            // - Check Enabled
            if (this.screen.vibrationEnabled) {
                // As with the M option, an enabled vibration option shows labels[26] and a disabled
                // one shows labels[27]; commandAction swaps between these pairs.
                vibrationLabel = labels[26];
            } else {
                vibrationLabel = labels[27];
            }
            // - Insert Menu Items
            this.mainMenuItems = insertString(this.mainMenuItems, vibrationLabel, 1);
            this.optionsItems = insertString(this.optionsItems, vibrationLabel, 1);
        }
        // - Check Saved Game
        try {
            // Only whether the "Save" store exists is checked; its content is not read. The
            // Continue item goes at index 0, ahead of all other items.
            RecordStore store = RecordStore.openRecordStore("Save", false);
            // - Close Record
            store.closeRecordStore();
            // - Legal Saved Game, Add Continue Item
            this.mainMenuItems = insertString(this.mainMenuItems, labels[1], 0);
        } catch (Exception err) {
        }
        // - Initialize Images
		Image[] images = null;
		// - Check Logo Colors
		if (this.logoColors != null) {
			try {
				// - Load Default Logo
				images = new Image[] {
					Image.createImage("/bsg.png"),
					null
				};
				// - Logos: /bsg.png, then /bsg1.png, /bsg2.png, ... until one is missing
				// - Loading Logo ID
				int logoId = 1;
				Image logo = null;
				
				// - Load Extra Logos
				do {
					// An IOException from a missing /bsgN.png sets logo to null, which is the only
					// way the do-while stops.
					try {
						// - Load Image
						logo = Image.createImage("/bsg" + logoId + ".png");
						// - Create New Array
						Image[] newLogos = new Image[images.length + 1];
						int[] newColors = new int[this.logoColors.length + 1];
						// - Copy New Logo
						newLogos[logoId] = logo;
						newColors[logoId] = logoColors[0];
						// - Set Title Color
						newColors[newColors.length - 1] = logoColors[logoColors.length - 1];
						// - Copy Old Logos
						for (int i = 0; i < logoId; i++) {
							newLogos[i] = images[i];
							newColors[i] = logoColors[i];
						}
						// - Update Array
						images = newLogos;
						// - Update Resources
						this.logoColors = newColors;
						// - Increse ID
						logoId++;
					} catch (IOException err) {
						// - End Loading
						logo = null;
					}
				} while (logo != null);
				
				// - Update Progress
				progressGauge.setValue(50);
				// - Add Title LOGO
				try {
					// If /title.png is missing, /titlesm.png is tried; if neither loads, images
					// becomes null and the splash is skipped in favour of the main menu.
					images[images.length - 1] = Image.createImage("/title.png");
				} catch (IOException err) {
					try {
						images[images.length - 1] = Image.createImage("/titlesm.png");
					} catch (IOException err2) {
						images = null;
					}
				}
				// - Update Progress
				progressGauge.setValue(60);
			} catch (IOException err) {
			}
		}
		// - Load Additional Resources
		this.onResourcesLoaded(progressGauge);
		// - Load Canvas Image Assets
		this.screen.prepareAssets(progressGauge);
		// - Update Progress
		progressGauge.setValue(100);
		// - Show Splash Screen
		if (images != null) {
			showSplash(images, 2500);
		} else {
			showMainMenu();
		}
		// - Vibrate Once
		this.screen.vibrate(50, 50, true);
		// - Show Screen
		this.screen.setActive(true);
    }

    // - Method called when resources are loaded
    public void onResourcesLoaded(Gauge useGauge) {

    }

    // - Method to show a splash screen
    public void showSplash(Image[] logos, int delay) {
        // Argument order for the splash canvas is logos, logo ids, loading mode 0, then the delay
        // in milliseconds.
        this.splashCanvas = new GameCanvas(this, GameCanvas.STATE_ANIMATE, new Object[] {
			// - Logo Images
			logos,
			// - Logo Colors
			this.logoColors,
			// - Loading MODE
			new Integer(0),
			// - Splash Delay
			new Integer(delay)
		});
        this.display.setCurrent(splashCanvas);
        // - Collect Garbage
        System.gc();
    }

    // - Method to dispose the splash screen
    public void stopSplash() {
        // - Dispose Screen
        this.splashCanvas.dispose();
        // - Dereference Canvas
        this.splashCanvas = null;
        // - Collect Garbage
        System.gc();
    }

    // - Method to show main menu
    public void showMainMenu() {
        // - Check Menu
        if (mainMenu == null) {
            // - Create Menu
            mainMenu = new List(labels[10], List.IMPLICIT, this.mainMenuItems, null);
            // - Add Command Listener
            mainMenu.setCommandListener(this);
        }
        // - Show Menu
        this.display.setCurrent(mainMenu);
        // - Collect Garbage
        System.gc();
    }

	// - Method to clear the main menu
	public void clearMainMenu() {
		// - Check Exists
		if (mainMenu != null) {
			// - Remove All Elements
			while (mainMenu.size() > 0) {
				// Emptying the list before dropping it means the next showMainMenu builds it again
				// from the current mainMenuItems.
				mainMenu.delete(0);
			}
			// - Dereference Main Menu
			mainMenu = null;
		}
        // - Collect Garbage
        System.gc();
    }

    // - Method to show high score screen
    public void showHighScore() {
        // - Check Melody
        if (melodyPlayer == null) {
            // The player is made once and kept, so later score screens reuse it; if it fails,
            // melodyPlayer stays null.
            try {
                // - Load Melody
                melodyPlayer = Manager.createPlayer(
                    this.getClass().getResourceAsStream(
                        "/TopScoreMelody.mid"
                    ),
                    "audio/midi"
                );
                // - Realize Player
                ((Player) melodyPlayer).realize();
            } catch (Exception err) {
            }
        }
		// - Create High Score Screen
		scoreScreen = new GameCanvas(this, GameCanvas.STATE_PLAY, null);
		scoreScreen.setCommandListener(this);
        // - Show Score Screen
        this.display.setCurrent(scoreScreen);
        // - Collect Garbage
        System.gc();
    }

	// - Method to paint score
	public void paintScore(Graphics g) {
		// - Fill Background
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, scoreScreen.getWidth(), scoreScreen.getHeight());
		// - Draw Score
		g.setColor(0x00000000);
		g.setFont(font);
		// - Draw Message
		String[] words = scoreScreen.wrapText(labels[31], font, scoreScreen.getWidth());
		// - For Each Word
		for (int i = 0; i < words.length; i++) {
			// - Draw Top Score
			g.drawString(words[i], scoreScreen.getWidth() / 2, font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
		}
		// - Draw Score
		g.drawString("" + topScore, scoreScreen.getWidth() / 2, Math.max(font.getHeight() * words.length, (scoreScreen.getHeight() - font.getHeight()) / 2), Graphics.TOP | Graphics.HCENTER);
		// - Revert Font
		g.setFont(smallFont);
    }

	// - Method used to clear the high score screen
	public void disposeScoreScreen() {
		// - Check Exists
        if (scoreScreen != null) {
            // - Dispose Canvas
            scoreScreen.dispose();
            // - Dereference Canvas
            scoreScreen = null;
        }
        // - Collect Garbage
        System.gc();
	}

    // - Method to show the loading screen
    public void showLoading(String addon, int mode) {
        progressGauge = new Gauge(addon, false, 100, 0);
        // labels is null on the first call from the constructor, before the language data loads,
        // so an empty title is used then.
        loadingForm = new Form((labels == null) ? "" : labels[16], new Item[] {
            progressGauge
        });
        // The canvas runs on its own thread in the given mode, while the form and gauge show its
        // progress.
        loadingScreen = new GameCanvas(this, mode, progressGauge);
        this.display.setCurrent(loadingForm);
        // - Start Method
        (new Thread(loadingScreen)).start();
        // - Collect Garbage
        System.gc();
    }

    /**
     * Only acts when a loading form exists, so calling it twice is harmless.
     */
    public void disposeLoading() {
        // - Dispose Loading Screen
        if (loadingForm != null) {
            // - Dereference Save Form
            loadingForm = null;
            // - Dereference Progress Gauge
            progressGauge = null;
            // - Dispose Loading Screen
            loadingScreen.dispose();
            // - Dereference Loading Screen
            loadingScreen = null;
        }
        // - Collect Garbage
        System.gc();
    }

    /**
     * okCommand and blankCommand are replaced each time; clearConfirm removes the current pair
     * from the form.
     */
    public void showConfirm(String message, String info) {
        confirmForm = new Form(message);
        // - Append Text
        confirmForm.append(info);
        // - Create Commands
        blankCommand = this.createCommand(" ");
        okCommand = this.newCommand(labels[9]);
        // - Add Commands
        confirmForm.addCommand(blankCommand);
        confirmForm.addCommand(okCommand);
        confirmForm.setCommandListener(this);
        // - Show Screen
        this.display.setCurrent(confirmForm);
        // - Collect Garbage
        System.gc();
    }

    /**
     * Requires a confirm form to be showing; calling it with confirmForm null throws.
     */
    public void clearConfirm() {
        // - Delete Items
        while (confirmForm.size() > 0) {
            confirmForm.delete(0);
        }
        // - Remove Command
        confirmForm.removeCommand(okCommand);
        confirmForm.removeCommand(blankCommand);
        // - Dereference Commands
        okCommand = null;
        blankCommand = null;
        // - Dereference Form
        confirmForm = null;
        // - Collect Garbage
        System.gc();
    }

    /**
     * pageIndex must be within pageTexts; the last page gets Finish in place of Next, and Prev on
     * page 0 behaves like Finish.
     */
    public void showPage() {
        this.levelForm = new Form(labels[6]);
        // - Append Text
        levelForm.append(pageTexts[pageIndex]);
        // - Check to Add Vars
        if (pageIndex < pageTexts.length - 1) {
            // - Not Last Page
            // - Next Command
            nextCommand = this.createCommand(labels[8]);
            // - Add Command
            levelForm.addCommand(nextCommand);
        } else {
            // - Add Finish Command
            finishCommand = this.createCommand(labels[10]);
            // - Add Command
            levelForm.addCommand(finishCommand);
        }
        // - Previous Command
        prevCommand = this.newCommand(labels[19]);
        // - Add Command
        levelForm.addCommand(prevCommand);
        // - Set Command Listener
        levelForm.setCommandListener(this);
        // - Show Screen
        display.setCurrent(levelForm);
        // - Collect Garbage
        System.gc();
    }

    /**
     * removeCommand is called for both Next and Finish, though a page holds only one of them.
     */
    public void clearPage() {
        // - Delete Items
        while (levelForm.size() > 0) {
            levelForm.delete(0);
        }
        // - Remove Command
        levelForm.removeCommand(nextCommand);
        levelForm.removeCommand(prevCommand);
        levelForm.removeCommand(finishCommand);
        // - Dereference Commands
        nextCommand = null;
        prevCommand = null;
        finishCommand = null;
        // - Dereference Form
        levelForm = null;
        // - Collect Garbage
        System.gc();
    }

    /**
     * The list is built once, so later changes to selectedSlot do not move the stored selection.
     */
    public void showSlots() {
        // - Check Slot List Object
        if (slotList == null) {
            slotList = new List(
                labels[4],
                List.IMPLICIT,
                this.slotNames,
                null
            );
            // selectedSlot comes from saved settings and must be a valid index into slotNames.
            slotList.setSelectedIndex(this.selectedSlot, true);
			// - Create Back Command
            backToMenuCommand = this.newCommand(labels[0]);
            // - Add Command To List
            slotList.addCommand(backToMenuCommand);
            // - Add Command Listener
            slotList.setCommandListener(this);
        }
        // - Show Slots
        this.display.setCurrent(slotList);
        // - Collect Garbage
        System.gc();
    }

    /**
     * Built once; later item changes go through swapMenuItem, which updates both the list and
     * optionsItems.
     */
    public void showOptions() {
        // - Check
        if (optionsList == null) {
            optionsList = new List(
                labels[10],
                List.IMPLICIT,
                this.optionsItems,
                null
            );
			// - Create Back Command
            backToGameCommand = this.newCommand(labels[0]);
            // - Add Command To List
            optionsList.addCommand(backToGameCommand);
            // - Add Command Listener
            optionsList.setCommandListener(this);
        }
        // - Show Options
        this.display.setCurrent(optionsList);
        // - Collect Garbage
        System.gc();
    }

} // - End GameMidlet Class
