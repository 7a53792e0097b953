/*
 * Runs a menu system of numbered screens for a car game on a 128x160 canvas. init builds a screen
 * table from a text resource, onKeyPressed and onKeyReleased record key state, update turns that
 * state into cursor moves, purchases and screen changes, and paint draws the current screen with a
 * bitmap font. A screen is an index into parallel arrays holding its label, child items, back
 * target, cursor row and column, and soft-key label ids, so navigation only rewrites
 * currentScreen. Player progress lives in AppState.current, which update edits and saves while
 * paint reads it to enable or disable actions. update must run before paint: it raises
 * repaintPending from dirty, and paint clears it after drawing the background and soft-key labels.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
   //   Переменные обработки ввода (Input handling)
   public boolean needsRedraw;
   /**
    * Set by onKeyPressed and, through dirty, at the end of update; while true, paint redraws the
    * background and recomputes the soft-key labels, then clears it.
    */
   public boolean repaintPending;
   /**
    * Per-update change marker: update sets it whenever something moved and, at its end, copies it
    * into repaintPending and clears it.
    */
   public boolean dirty;
   /**
    * The KeyDown flags mirror physical key state: onKeyPressed sets them, and onKeyReleased or
    * resetKeys clears them.
    */
   public boolean leftKeyDown;
   public boolean rightKeyDown;
   public boolean upKeyDown;
   public boolean downKeyDown;
   public boolean fireKeyDown;
   public boolean confirmKeyDown;
   public boolean softKeyDown;
   //   Счётчики удержания клавиш
   public int leftHoldCount;
   /**
    * Hold counters: onKeyPressed sets 1 on a fresh press, update raises the count after each
    * action it takes, and 0 or -1 mean nothing is pending. Release does not clear them, so a tap
    * shorter than one update still acts once through the count of 1.
    */
   public int rightHoldCount;
   public int upHoldCount;
   public int downHoldCount;
   public int fireHoldCount;
   public int confirmHoldCount;
   public int softHoldCount;
   /**
    * Auto-repeat timing in milliseconds: the first repeat needs more than 250 ms of hold, and each
    * later repeat more than 50 ms.
    */
   public int[] repeatDelays = new int[]{250, 50};
   /**
    * Time of the last action per direction, compared with now to pace repeats.
    */
   public long leftHoldStart;
   public long rightHoldStart;
   public long upHoldStart;
   public long downHoldStart;
   /**
    * Clock sample taken once at the start of each update, so all directions measure against the
    * same time.
    */
   public long now;
   //   Навигация по меню
   public int currentScreen;       //   Текущий экран
   /**
    * Every per-screen array has 55 entries and is indexed by screen number, so screen numbers must
    * stay below 55.
    */
   public String[] itemLabels;     //   Тексты пунктов меню
   /**
    * Each set-up screen stores its own number here, so screenIds[menuItems[s][row]] gives the
    * number of the selected child.
    */
   public int[] screenIds;         //   ID экранов
   /**
    * Back target for the soft key; 0 means no back move, which the generic soft-key path checks
    * before leaving.
    */
   public int[] previousScreen;    //   Предыдущий экран
   /**
    * Child screen numbers shown as list rows; confirm opens menuItems[screen][selectedRow].
    */
   public int[][] menuItems;       //   Массивы ID пунктов меню
   /**
    * Cursor row and column are kept per screen, so returning to a screen restores its position;
    * only setupScreen and a few confirm paths zero them.
    */
   public int[] selectedRow;       //   Выбранная строка
   public int[] selectedCol;       //   Выбранный столбец
   /**
    * Right-move limit for screens without their own rule; setupScreen sets it to 0.
    */
   public int[] colCount;          //   Количество столбцов
   /**
    * Soft-key label ids are 1-based indexes into menuLabels, and 0 draws nothing. Many confirm
    * actions in update run only when the right label is 2, so the label paint chooses also gates
    * the action.
    */
   public int[] leftLabelIds;      //   Подписи левой софт-клавиши
   public int[] rightLabelIds;     //   Подписи правой софт-клавиши
   /**
    * Scratch buffer shared by textWidth and drawTextAligned; every call overwrites it.
    */
   public char[] charBuffer;       //   Буфер для символов
   //   Тексты (загружаются из ресурса)
   public String[][] texts;
   //   Игровые данные
   public int[][] levelUnlocks = new int[][]{{1, 0}, {0, 0}, {-1, 1}, {2, 0}, {1, 1}, {-1, 2}, {0, 1}, {2, 1}, {-1, 3}, {1, 2}, {0, 2}, {2, 2}, {0, 0}};
   /**
    * Prize per race, indexed [level / 3][level % 3]. Screen 47 reads row 3 for levels 9-11, while
    * the total on screen 46 only sums levels below 9.
    */
   public int[][] prizes = new int[][]{{1000, 2000, 5000}, {5000, 7000, 10000}, {10000, 12000, 15000}, {10000, 12000, 15000}};
   /**
    * Price per car index 0-3; screen 44 also uses it as the trade-in value of the current car.
    */
   public int[] carPrices = new int[]{8000, 9000, 10000, 50000};
   /**
    * Cost per [upgrade 0-2][column], where the upgrade is screen - 40 for screens 40 to 42.
    */
   public int[][] upgradeCosts = new int[][]{{1500, 4000, 4000}, {1000, 3000, 3000}, {2000, 5500, 5500}};
   //   Тексты для отображения
   public String[] carNamesShort;
   public String[] carNames;
   public String[] menuLabels;
   /**
    * Text blocks for screens 49 to 54, indexed by screen - 49.
    */
   public String[][] infoLines;
   public String[][] optionNames;
   /**
    * Working copy of the two settings edited on screen 4. Only entries 0 and 1 are used, and the
    * soft key on screen 4 replaces the array with the saved values.
    */
   public int[] optionValues = new int[5];
   public String[] settingLabels;
   /**
    * Character grid for name entry, one single-character string per cell, built in loadTexts.
    */
   public String[][] nameGrid;
   /**
    * Name typed on screen 7: fire appends up to 6 characters and the soft key removes the last
    * one.
    */
   public String playerName = "";
   //   Исходные подписи экрана ввода имени и индекс загруженной машины
   public int savedLeftLabel;
   /**
    * savedLeftLabel and savedRightLabel capture screen 7's labels when setupScreen runs for it;
    * paint swaps them in and out as the name becomes empty or not.
    */
   public int savedRightLabel;
   /**
    * Index of the car whose image is in carImage; -1 makes the next car screen load one.
    */
   public int loadedCarIndex = -1;
   //   Изображения меню
   public Image[] arrowImages;
   public Image[] alphabetImages;
   public Image backgroundImage;
   public Image nameBarImage;
   public Image stripImage;
   public Image[] digitImages;
   public Image carImage;
   public Image[] upgradeBarImages;
   public Image gaugeImage;
   //   Размеры изображений и надписей
   public int[][] arrowSizes;
   public int[][] alphabetSizes;
   /**
    * Holds the name bar width, the panel height (bar height + 49) and the name bar height; the
    * content panel starts at x 9, y 65.
    */
   public int[] panelSizes;
   public int[] stripSize;
   public int[][] menuLabelSizes;
   public int[] carImageSize;
   public int[][] labelSizes;
   public int[] gaugeSize;

   /**
    * Highest level among saved slots, found when a new game starts; it limits which cars and start
    * levels can be chosen.
    */
   public int maxOwnedLevel;
   //   Таблицы символов шрифта
   public char[][][] letterGlyphs;
   /**
    * Digit and punctuation glyph positions in the digit sheets, two rows of 11.
    */
   public char[][] symbolGlyphs;
   /**
    * Glyph pixel widths: [0] per letter cell and [1] per symbol cell, both [row][col]. Text
    * advances by the width minus 1.
    */
   public int[][][] glyphWidths;

   {
      symbolGlyphs = new char[][]{{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!'}, {':', ',', '\\', '/', '-', '?', '#', '.', '_', '$', '*'}};
      // glyphWidths[0][0][0], which is 5, doubles as the full advance of a space.
      glyphWidths = new int[][][]{{{5, 5, 5, 5, 7, 5, 5, 7, 5, 6, 6}, {5, 6, 7, 5, 5, 5, 5, 5, 5, 5, 7}, {5, 6, 5, 7, 7, 6, 7, 5, 5, 7, 5}}, {{5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5}, {3, 4, 5, 5, 4, 5, 7, 3, 5, 7, 7}}};
   }

   /**
    * Reads the text resource into texts, then slices it into the named arrays. The format is one
    * unsigned byte for the group count, then for each group a byte line count, and for each line a
    * byte length followed by that many bytes, so every count and length is 0-255. An IOException
    * on a count or length byte is printed and the value stays 0. One inside a line's bytes ends
    * all reading and leaves the later groups null.
    */
   public final void loadTexts() {
      String path = "/images/texts.bin";
      // path.getClass() is String.class, and the leading slash makes the lookup start at the
      // resource root.
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      int group = 0;
      int groupCount = 0;

      try {
         // & 255 turns the signed byte into 0-255, so a byte 0xC8 gives 200, not -56.
         groupCount = stream.readByte() & 255;
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.texts = new String[groupCount][];

      try {
         for(group = 0; group < groupCount; ++group) {
            int lineCount = 0;

            try {
               lineCount = stream.readByte() & 255;
            } catch (IOException e) {
               e.printStackTrace();
            }

            this.texts[group] = new String[lineCount];

            for(int line = 0; line < lineCount; ++line) {
               int length = 0;

               try {
                  length = stream.readByte() & 255;
               } catch (IOException e) {
                  e.printStackTrace();
               }

               byte[] bytes = new byte[length];

               for(int pos = 0; pos < length; ++pos) {
                  bytes[pos] = stream.readByte();
               }

               // Bytes are decoded with the platform default encoding, one string per line.
               this.texts[group][line] = new String(bytes);
            }
         }

         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Fixed group layout: 0 short car names, 1 full car names, 3 option value names, 13 the name
      // grid, 14 screen labels, 21-26 info pages, 27-28 letter glyph sets; paint reads the other
      // groups directly.
      this.carNamesShort = this.texts[0];
      this.carNames = this.texts[1];
      this.infoLines = new String[][]{this.texts[21], this.texts[22], this.texts[23], this.texts[24], this.texts[25], this.texts[26]};
      // Both setting rows share group 3, so both show the same names for values 0 and 1.
      this.optionNames = new String[][]{this.texts[3], this.texts[3]};
      // Every grid row gets the width of the first text row, so a shorter row leaves null cells
      // past its text.
      this.nameGrid = new String[this.texts[13].length][this.texts[13][0].length()];

      for(int row = 0; row < this.texts[13].length; ++row) {
         for(int col = 0; col < this.texts[13][row].length(); ++col) {
            this.nameGrid[row][col] = String.valueOf(this.texts[13][row].charAt(col));
         }
      }

      // Both glyph sets are sized from group 27 and group 28 is copied into the same shape, so the
      // two must match cell for cell. textWidth and drawTextAligned treat a hit in either set as
      // the same cell.
      this.letterGlyphs = new char[2][this.texts[27].length][this.texts[27][0].length()];

      for(int set = 0; set < 2; ++set) {
         for(int row = 0; row < this.texts[27 + set].length; ++row) {
            for(int col = 0; col < this.texts[27 + set][row].length(); ++col) {
               this.letterGlyphs[set][row][col] = this.texts[27 + set][row].charAt(col);
            }
         }
      }

   }

   /**
    * Loads the texts, then fills the screen table. setupScreen, addScreen and addScreenWithItems
    * each return their screen number, so a nested call both registers a child and puts its number
    * in the parent's item list. All three flags start true, so the first update and paint draw a
    * full frame.
    */
   public final void init() {
      loadTexts();
      this.needsRedraw = true;
      this.repaintPending = true;
      this.dirty = true;
      // 55 slots cover screen numbers 0 to 54; 0 is never set up and serves as "no back screen".
      this.itemLabels = new String[55];
      this.screenIds = new int[55];
      this.previousScreen = new int[55];
      this.menuItems = new int[55][];
      this.selectedRow = new int[55];
      this.selectedCol = new int[55];
      this.colCount = new int[55];
      this.leftLabelIds = new int[55];
      this.rightLabelIds = new int[55];
      this.setupScreen(this.texts[14][0], 1);
      this.setupScreen(this.texts[14][1], 2);
      // Screen 3 lists slots 31-35, whose labels stay null until confirm on screen 27 fills them
      // with save names.
      this.addScreenWithItems(this.texts[14][2], new int[]{this.setupScreen(null, 31), this.setupScreen(null, 32), this.setupScreen(null, 33), this.setupScreen(null, 34), this.setupScreen(null, 35)}, 1, 4, 3);
      this.addScreenWithItems(this.texts[14][3], new int[]{this.setupScreen(this.texts[14][5], 13), this.setupScreen(this.texts[14][6], 15)}, 1, 2, 4);
      this.addScreen(this.texts[14][4], 7, 8, 6);
      // Screen 27 lists screens by number. 49 opens the chain 49, 50 ... 54, 27 built at the end,
      // and numbers may appear before their screens are set up because items store only numbers.
      this.addScreenWithItems(null, new int[]{1, 2, 3, 4, 49, 6}, 0, 2, 27);
      // Screen 23 lists slots 8-12, which confirm fills with save names when all five slots are
      // used.
      this.addScreenWithItems(null, new int[]{this.setupScreen(null, 8), this.setupScreen(null, 9), this.setupScreen(null, 10), this.setupScreen(null, 11), this.setupScreen(null, 12)}, 1, 6, 23);
      this.addScreen(null, 1, 3, 7);
      this.addScreen(null, 1, 2, 18);
      this.addScreen(null, 1, 2, 19);
      this.addScreen(null, 1, 5, 20);
      this.setupScreen(null, 36);
      this.setupScreen(null, 25);
      this.addScreenWithItems(this.texts[14][7], new int[]{this.setupScreen(this.texts[14][8], 29), this.setupScreen(this.texts[14][9], 30)}, 0, 2, 28);
      // Start screen; paint and update both read currentScreen, so it must be set before either
      // runs.
      this.currentScreen = 27;
      this.addScreenWithItems(this.texts[14][10], new int[]{this.addScreen(this.texts[14][11], 1, 2, 40), this.addScreen(this.texts[14][12], 1, 2, 41), this.addScreen(this.texts[14][13], 1, 2, 42)}, 1, 2, 39);
      this.addScreen(null, 0, 2, 43);
      this.addScreen(this.texts[14][14], 1, 2, 44);
      // Screen 26 lists 47, 45 and 46; 45 lists 39 and 44.
      this.addScreenWithItems(null, new int[]{47, this.addScreenWithItems(this.texts[14][15], new int[]{39, 44}, 1, 2, 45), this.addScreen(this.texts[14][16], 1, 0, 46)}, 1, 2, 26);
      this.addScreen(this.texts[14][17], 1, 5, 47);
      this.addScreen(null, 1, 0, 48);
      // Each of screens 49-54 has a single item naming the next one, and 54 returns to 27, so
      // confirm walks through the six info pages.
      this.addScreenWithItems(this.texts[14][18], new int[]{this.addScreenWithItems(null, new int[]{this.addScreenWithItems(null, new int[]{this.addScreenWithItems(null, new int[]{this.addScreenWithItems(null, new int[]{this.addScreenWithItems(null, new int[]{27}, 1, 10, 54)}, 1, 10, 53)}, 1, 10, 52)}, 1, 10, 51)}, 1, 10, 50)}, 1, 10, 49);
   }

   /**
    * Resets a screen's cursor and column count, records its id and label, and returns the number
    * for chaining. Labels set by addScreen must already be in place, because screen 7's soft-key
    * labels are copied here into the saved fields that paint restores.
    */
   public final int setupScreen(String label, int screen) {
      this.selectedRow[screen] = 0;
      this.selectedCol[screen] = 0;
      this.colCount[screen] = 0;
      this.screenIds[screen] = screen;
      this.itemLabels[screen] = label;
      if (screen == 7) {
         this.savedLeftLabel = this.leftLabelIds[screen];
         this.savedRightLabel = this.rightLabelIds[screen];
      } else if (screen == 18) {
         // Clearing the cached car image makes screen 18 load a fresh one.
         this.loadedCarIndex = -1;
         this.carImage = null;
      }

      return screen;
   }

   /**
    * Stores the soft-key label ids before setupScreen runs; in the other order screen 7's saved
    * labels would be 0.
    */
   public final int addScreen(String label, int leftLabel, int rightLabel, int screen) {
      this.leftLabelIds[screen] = leftLabel;
      this.rightLabelIds[screen] = rightLabel;
      this.setupScreen(label, screen);
      return screen;
   }

   /**
    * Attaches the child list, then registers the screen with its labels.
    */
   public final int addScreenWithItems(String label, int[] items, int leftLabel, int rightLabel, int screen) {
      this.menuItems[screen] = items;
      this.addScreen(label, leftLabel, rightLabel, screen);
      return screen;
   }

   /**
    * Sums glyph advances using the same lookup as drawTextAligned. Each glyph found adds its width
    * minus 1, a space adds glyphWidths[0][0][0] (5) in full, a character in no table adds nothing,
    * and null gives 0. Example: "1 0", with letter sets that hold no digits, gives (4 - 1) + 5 +
    * (5 - 1) = 12.
    */
   public final int textWidth(String text) {
      if (text == null) {
         return 0;
      } else {
         int width = 0;
         this.charBuffer = text.toCharArray();

         for(int index = 0; index < this.charBuffer.length; ++index) {
            if (this.charBuffer[index] != ' ') {
               int row;
               int col;
               for(row = 0; row < this.letterGlyphs[0].length; ++row) {
                  for(col = 0; col < this.letterGlyphs[0][row].length; ++col) {
                     // The scan does not stop at the first hit, so a character found in several
                     // cells adds every width.
                     if (this.charBuffer[index] == this.letterGlyphs[0][row][col] || this.charBuffer[index] == this.letterGlyphs[1][row][col]) {
                        width += this.glyphWidths[0][row][col] - 1;
                     }
                  }
               }

               for(row = 0; row < this.symbolGlyphs.length; ++row) {
                  for(col = 0; col < this.symbolGlyphs[row].length; ++col) {
                     if (this.charBuffer[index] == this.symbolGlyphs[row][col]) {
                        width += this.glyphWidths[1][row][col] - 1;
                     }
                  }
               }
            } else {
               width += this.glyphWidths[0][0][0];
            }
         }

         return width;
      }
   }

   /**
    * Anchor 20 has none of the bits drawTextAligned tests, so the text starts exactly at (x, y).
    */
   public final void drawText(String text, int color, int x, int y, Graphics graphics) {
      this.drawTextAligned(text, color, x, y, graphics, 20);
   }

   /**
    * Draws text from the two glyph sheets chosen by color (0 or 1). Anchor bits: 1 centres the
    * text on x using textWidth, 32 makes it end at x, 2 lifts y by 5 and 8 lifts it by 10, which
    * is half and all of the 10-pixel glyph height. text must not be null; only textWidth accepts
    * null.
    */
   public final void drawTextAligned(String text, int color, int x, int y, Graphics graphics, int anchor) {
      if ((anchor & 1) != 0) {
         x -= this.textWidth(text) / 2;
      }

      if ((anchor & 32) != 0) {
         x -= this.textWidth(text);
      }

      if ((anchor & 2) != 0) {
         y -= 5;
      }

      if ((anchor & 8) != 0) {
         y -= 10;
      }

      int offset = 0;
      // Refilled after the width calls above, because textWidth overwrites the shared charBuffer.
      this.charBuffer = text.toCharArray();

      for(int index = 0; index < this.charBuffer.length; ++index) {
         if (this.charBuffer[index] != ' ') {
            int row;
            int col;
            for(row = 0; row < this.letterGlyphs[0].length; ++row) {
               for(col = 0; col < this.letterGlyphs[0][row].length; ++col) {
                  if (this.charBuffer[index] == this.letterGlyphs[0][row][col] || this.charBuffer[index] == this.letterGlyphs[1][row][col]) {
                     // The clip exposes one glyph cell, and the whole sheet is drawn shifted so
                     // that cell (row, col) lands at the pen, the sheet having 7-pixel columns and
                     // 10-pixel rows. Example: col 3, row 1 draws the sheet at x + offset - 21, y
                     // - 10.
                     graphics.setClip(x + offset, y, this.glyphWidths[0][row][col], 10);
                     graphics.drawImage(this.alphabetImages[color], x + offset - 7 * col, y - 10 * row, 20);
                     // Advancing by width - 1 overlaps neighbouring glyphs by one pixel, matching
                     // textWidth.
                     offset += this.glyphWidths[0][row][col] - 1;
                  }
               }
            }

            for(row = 0; row < this.symbolGlyphs.length; ++row) {
               for(col = 0; col < this.symbolGlyphs[row].length; ++col) {
                  if (this.charBuffer[index] == this.symbolGlyphs[row][col]) {
                     graphics.setClip(x + offset, y, this.glyphWidths[1][row][col], 10);
                     graphics.drawImage(this.digitImages[color], x + offset - 7 * col, y - 10 * row, 20);
                     offset += this.glyphWidths[1][row][col] - 1;
                  }
               }
            }
         } else {
            offset += this.glyphWidths[0][0][0];
         }
      }

      // Resets the clip to the full 128x160 screen for later drawing.
      graphics.setClip(0, 0, 128, 160);
   }

   /**
    * Draws one frame. It loads images on first use, redraws the background and soft-key labels
    * when repaintPending is set, then draws the content for currentScreen inside the panel at (9,
    * 65). The soft-key enable rules are decided here and read back by update, so a screen's
    * actions follow what was last painted.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      // A load failure is logged, sets GameCanvas debugMode, and leaves the later images null.
      // Once backgroundImage has loaded, no retry happens.
      if (this.backgroundImage == null) {
         try {
            this.menuLabels = this.texts[30];
            this.backgroundImage = Image.createImage("/images/podlogka.png");
            this.nameBarImage = Image.createImage("/images/podlogka-imya.png");
            this.stripImage = Image.createImage("/images/polosa.png");
            this.digitImages = new Image[]{Image.createImage("/images/cifri.png"), Image.createImage("/images/cifri-red.png")};
            this.alphabetImages = new Image[]{Image.createImage("/images/alfavit.png"), Image.createImage("/images/alfavit-red.png")};
            this.arrowImages = new Image[]{Image.createImage("/images/strelki/big-aktiv.png"), Image.createImage("/images/strelki/big-neaktiv.png"), Image.createImage("/images/strelki/decl-aktiv.png"), Image.createImage("/images/strelki/decl-neaktiv.png")};
            this.settingLabels = this.texts[31];
            this.gaugeImage = Image.createImage("/images/shkala.png");
            this.arrowSizes = new int[this.arrowImages.length][];

            for(int index = 0; index < this.arrowImages.length; ++index) {
               this.arrowSizes[index] = new int[]{this.arrowImages[index].getWidth(), this.arrowImages[index].getHeight()};
            }

            this.alphabetSizes = new int[this.alphabetImages.length][];

            for(int index = 0; index < this.alphabetImages.length; ++index) {
               this.alphabetSizes[index] = new int[]{this.alphabetImages[index].getWidth(), this.alphabetImages[index].getHeight()};
            }

            // Index 2 keeps the bar height and index 1 becomes the full panel height. Example: a
            // 30-pixel bar gives panelSizes[1] = 79 and progressY = 65 + 79 - 8 = 136.
            this.panelSizes = new int[]{this.nameBarImage.getWidth(), this.nameBarImage.getHeight(), this.nameBarImage.getHeight()};
            this.panelSizes[1] += 49;
            GameCanvas.instance.progressY = 65 + this.panelSizes[1] - 8;
            this.stripSize = new int[]{this.stripImage.getWidth(), this.stripImage.getHeight()};
            this.menuLabelSizes = new int[this.menuLabels.length][];

            for(int index = 0; index < this.menuLabels.length; ++index) {
               // Label heights are taken as 8, and widths come from the bitmap font metrics.
               this.menuLabelSizes[index] = new int[]{this.textWidth(this.menuLabels[index]), 8};
            }

            this.gaugeSize = new int[]{this.gaugeImage.getWidth(), this.gaugeImage.getHeight()};
            this.labelSizes = new int[this.settingLabels.length][];

            for(int index = 0; index < this.settingLabels.length; ++index) {
               this.labelSizes[index] = new int[]{this.textWidth(this.settingLabels[index]), 8};
            }
         } catch (Exception e) {
            GameCanvas.instance.debugMode = true;
            System.err.println("kartinki1");
         }

         // Runs after each load attempt made while backgroundImage is still null.
         System.gc();
      }

      // Labels are recomputed only on frames with repaintPending, so update sees the values from
      // the last full repaint.
      if (this.repaintPending) {
         if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
         }

         // On name entry, a non-empty name turns the left key into label 6, which the soft-key
         // handler treats as delete, and shows the saved right label; an empty name restores the
         // saved left label and hides the right one.
         if (this.currentScreen == 7) {
            if (this.playerName.length() > 0) {
               this.leftLabelIds[this.currentScreen] = 6;
               this.rightLabelIds[this.currentScreen] = this.savedRightLabel;
            } else {
               this.leftLabelIds[this.currentScreen] = this.savedLeftLabel;
               this.rightLabelIds[this.currentScreen] = 0;
            }
         }

         // Upgrade picker: the right label is hidden once the chosen upgrade's level reaches the
         // number of car names.
         if (this.currentScreen == 39) {
            if (AppState.current.upgrades[this.selectedCol[this.currentScreen]] >= this.carNames.length) {
               this.rightLabelIds[this.currentScreen] = 0;
            } else {
               this.rightLabelIds[this.currentScreen] = 2;
            }
         } else if (this.currentScreen == 40 || this.currentScreen == 41 || this.currentScreen == 42) {
            boolean unlocked = false;
            // Column 2 is only reachable from level 9 on, and from level 9 it is forced, with the
            // arrows on these screens hidden.
            if (AppState.current.level < 9 && this.selectedCol[this.currentScreen] == 2) {
               this.selectedCol[this.currentScreen] = 1;
            }

            if (AppState.current.level >= 9) {
               this.selectedCol[this.currentScreen] = 2;
            }

            // A column is unlocked once a completed level (step below level) has a levelUnlocks
            // row naming this upgrade (screen - 40) and this column. Example: level 2 covers rows
            // {1,0} and {0,0}, which opens column 0 of upgrades 1 and 0.
            for(int step = 0; step < AppState.current.level; ++step) {
               if (this.levelUnlocks[step][0] == this.currentScreen - 39 - 1 && this.levelUnlocks[step][1] == this.selectedCol[this.currentScreen]) {
                  unlocked = true;
               }
            }

            // Buying needs a column above the owned upgrade level, enough money and an unlock.
            // Example: with upgrades[0] = 0 at level 7 (row {0, 1} unlocks column 1) and 4500
            // money, column 1 costs 4000, so label 2 is shown.
            if (AppState.current.upgrades[this.currentScreen - 39 - 1] < this.selectedCol[this.currentScreen] && this.upgradeCosts[this.currentScreen - 39 - 1][this.selectedCol[this.currentScreen]] <= AppState.current.money && unlocked) {
               this.rightLabelIds[this.currentScreen] = 2;
            } else {
               this.rightLabelIds[this.currentScreen] = 0;
            }
         } else if (this.currentScreen == 18) {
            // New-game car choice: cars up to maxOwnedLevel / 3 are allowed. Example: a best level
            // of 7 allows columns 0 to 2.
            if (this.selectedCol[this.currentScreen] > this.maxOwnedLevel / 3) {
               this.rightLabelIds[this.currentScreen] = 0;
            } else {
               this.rightLabelIds[this.currentScreen] = 2;
            }
         } else if (this.currentScreen == 19) {
            // Start-level choice: column 3 needs a saved best level of at least 12.
            if (this.selectedCol[this.currentScreen] != 3 || this.maxOwnedLevel >= 12) {
               this.rightLabelIds[this.currentScreen] = 2;
            } else {
               this.rightLabelIds[this.currentScreen] = 0;
            }
         } else if (this.currentScreen == 43) {
            // First car purchase: only column 0 is enabled.
            if (this.selectedCol[this.currentScreen] != 0) {
               this.rightLabelIds[this.currentScreen] = 0;
            } else {
               this.rightLabelIds[this.currentScreen] = 2;
            }
         } else if (this.currentScreen == 44) {
            // Trade: only the car of the current tier (level / 3), not already owned, and
            // affordable with the current car's price counted in. Example: level 4, car 0 and 1500
            // money: car 1 costs 9000 <= 8000 + 1500, so it is enabled.
            if (this.selectedCol[this.currentScreen] == AppState.current.level / 3 && this.carPrices[this.selectedCol[this.currentScreen]] <= this.carPrices[AppState.current.car] + AppState.current.money && AppState.current.car != this.selectedCol[this.currentScreen]) {
               this.rightLabelIds[this.currentScreen] = 2;
            } else {
               this.rightLabelIds[this.currentScreen] = 0;
            }
         }

         // Screen 38 shows label 9 after level 13 and label 2 otherwise.
         if (this.currentScreen == 38) {
            if (AppState.current.level - 1 == 12) {
               this.rightLabelIds[this.currentScreen] = 9;
            } else {
               this.rightLabelIds[this.currentScreen] = 2;
            }
         }

         // Labels sit 4 pixels above the bottom edge at y = 160 - (4 + 8) - 1 = 147; the left one
         // starts at x 10 and the right one ends 10 pixels from the right edge.
         if (this.leftLabelIds[this.currentScreen] != 0) {
            if (this.menuLabels[this.leftLabelIds[this.currentScreen] - 1] != null) {
               this.drawText(this.menuLabels[this.leftLabelIds[this.currentScreen] - 1], 0, 10, 160 - (4 + this.menuLabelSizes[this.leftLabelIds[this.currentScreen] - 1][1]) - 1, graphics);
            }
         }

         if (this.rightLabelIds[this.currentScreen] != 0) {
            if (this.menuLabels[this.rightLabelIds[this.currentScreen] - 1] != null) {
               this.drawText(this.menuLabels[this.rightLabelIds[this.currentScreen] - 1], 0, 128 - (10 + this.menuLabelSizes[this.rightLabelIds[this.currentScreen] - 1][0]), 160 - (4 + this.menuLabelSizes[this.rightLabelIds[this.currentScreen] - 1][1]) - 1, graphics);
            }
         }
      }

      // Screens 27, 26, 4, 3, 23, 28 and 45 are strip lists drawn by the final else; every other
      // screen has its own layout.
      if (this.currentScreen != 27 && this.currentScreen != 26 && this.currentScreen != 4 && this.currentScreen != 3 && this.currentScreen != 23 && this.currentScreen != 28 && this.currentScreen != 45) {
         if (this.currentScreen >= 49 && this.currentScreen <= 54) {
            // Lines are centred vertically in the panel. Example: a 79-pixel panel and 4 lines
            // give a top of 65 + 39 - 16 = 88.
            int top = 65 + this.panelSizes[1] / 2 - this.infoLines[this.currentScreen - 49].length * 8 / 2;

            for(int line = 0; line < this.infoLines[this.currentScreen - 49].length; ++line) {
               this.drawTextAligned(this.infoLines[this.currentScreen - 49][line], 0, 64, top + 8 * line, graphics, 1);
            }
         } else if (this.currentScreen == 6) {
            this.drawTextAligned(this.texts[15][0], 0, 64, 65 + this.panelSizes[1] / 2 - 4, graphics, 1);
         } else if (this.currentScreen == 7) {
            if (this.nameBarImage != null) {
               graphics.drawImage(this.nameBarImage, 9, 65, 20);
            }

            // The trailing underscore marks the insertion point after the typed name.
            this.drawTextAligned(this.playerName + "_", 0, 64, 65 + this.panelSizes[2] / 2 - 5, graphics, 1);
            // Grid rows start below the name bar and are centred in the rest of the panel height,
            // 8 pixels per row.
            int rowY = 65 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - this.nameGrid.length * 8) / 2;

            for(int row = 0; row < this.nameGrid.length; ++row) {
               // Centres a row of 8-pixel cells. Example: 10 cells give 64 - 77 / 2 - 3 = 23 with
               // integer division.
               int cellX = 64 - (this.nameGrid[row].length + 1) * 7 / 2 - 3;

               for(int col = 0; col < this.nameGrid[row].length; ++col) {
                  String cell;
                  // The last cell of the last row is drawn as an underscore, while fire still
                  // appends the grid's own character for that cell.
                  if (row == this.nameGrid.length - 1 && col == this.nameGrid[row].length - 1) {
                     cell = "_";
                  } else {
                     cell = this.nameGrid[row][col];
                  }

                  // The selected cell is drawn with sheet 1 and the others with sheet 0.
                  if (row == this.selectedRow[this.currentScreen] && col == this.selectedCol[this.currentScreen]) {
                     this.drawText(cell, 1, cellX + (7 - this.textWidth(cell)) / 2, rowY, graphics);
                  } else {
                     this.drawText(cell, 0, cellX + (7 - this.textWidth(cell)) / 2, rowY, graphics);
                  }

                  cellX += 8;
               }

               rowY += 8;
            }
         } else if (this.currentScreen != 18 && this.currentScreen != 43 && this.currentScreen != 44) {
            // Race intro: tier is the race within the current car tier, or 3 from level 12.
            // Example: level 4 gives tier 1, short car name 1 and prize prizes[1][1] = 7000.
            if (this.currentScreen == 47) {
               int tier;
               if (AppState.current.level >= 12) {
                  tier = 3;
               } else {
                  tier = AppState.current.level % 3;
               }

               int lineY = 65 + (this.panelSizes[1] - 40) / 2;
               this.drawTextAligned(this.texts[9 + tier][0], 0, 64, lineY, graphics, 1);
               lineY += 8;
               this.drawTextAligned(this.texts[9 + tier][1], 0, 64, lineY, graphics, 1);
               lineY += 12;
               if (AppState.current.level < 12) {
                  this.drawTextAligned(this.carNamesShort[AppState.current.level / 3], 0, 64, lineY, graphics, 1);
                  lineY += 12;
                  this.drawTextAligned(this.texts[17][0] + this.prizes[AppState.current.level / 3][tier] + " $", 0, 64, lineY, graphics, 1);
               } else {
                  this.drawTextAligned(this.carNamesShort[3], 0, 64, lineY, graphics, 1);
               }
            } else if (this.currentScreen == 48) {
               // Reached from screen 47 when the car does not match the tier: the lines of group
               // 2, plus one line from group 5 + tier, with tier 3 from level 12.
               int top = 65 + this.panelSizes[1] / 2 - this.texts[2].length * 8 / 2;

               for(int line = 0; line < this.texts[2].length + 1; ++line) {
                  if (line < this.texts[2].length) {
                     this.drawTextAligned(this.texts[2][line], 0, 64, top + 8 * line, graphics, 1);
                  } else {
                     this.drawTextAligned(this.texts[5 + (AppState.current.level >= 12 ? 3 : AppState.current.level / 3)][0], 0, 64, top + 8 * line, graphics, 1);
                  }
               }
            } else if (this.currentScreen == 19) {
               // Start-level picker: title and subtitle come from group 9 + column.
               int titleY = 65 + this.panelSizes[2] / 2 - 4;
               this.drawTextAligned(this.texts[9 + this.selectedCol[this.currentScreen]][0], 0, 64, titleY, graphics, 1);
               int subtitleY = 65 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - 32) / 2;
               subtitleY = subtitleY + 8;
               this.drawTextAligned(this.texts[9 + this.selectedCol[this.currentScreen]][1], 0, 64, subtitleY, graphics, 1);
               // The arrow image holds both directions side by side. Clipping to its left half
               // shows the left arrow, and drawing it one full width further left under a
               // right-half clip shows the right one. Image 0 is used while more columns lie that
               // way, image 1 at the end.
               graphics.setClip(15, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
               graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] > 0 ? 0 : 1], 15, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
               graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
               graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < 3 ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
               graphics.setClip(0, 0, 128, 160);
            } else if (this.currentScreen == 39 || this.currentScreen == 40 || this.currentScreen == 41 || this.currentScreen == 42) {
               // Upgrade screens: 39 is titled with the selected child's label and 40-42 with
               // their own; headings are centred in the left and right halves of the panel.
               if (this.currentScreen != 39) {
                  this.drawTextAligned(this.itemLabels[this.currentScreen], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 65, graphics, 1);
               } else {
                  this.drawTextAligned(this.itemLabels[this.menuItems[this.currentScreen][this.selectedCol[this.currentScreen]]], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 65, graphics, 1);
               }

               this.drawTextAligned(this.texts[18][0] + AppState.current.money + "$", 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 65, graphics, 1);
               if (this.currentScreen != 39) {
                  this.drawTextAligned(this.carNames[this.selectedCol[this.currentScreen]], 0, 9 + 3 * this.arrowSizes[0][0] / 4 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 75, graphics, 1);
                  this.drawTextAligned(this.texts[18][1] + this.upgradeCosts[this.currentScreen - 39 - 1][this.selectedCol[this.currentScreen]] + "$", 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] - 3 * this.arrowSizes[0][0] / 2) / 4, 75, graphics, 1);
               }

               // From level 9 the column is fixed by the label logic above, so the arrows on 40-42
               // appear only below level 9.
               if (AppState.current.level < 9 || this.currentScreen == 39) {
                  graphics.setClip(10, 75 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                  graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] > 0 ? 0 : 1], 10, 75 - this.arrowSizes[0][1] / 2, 20);
                  graphics.setClip(9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0] / 2, 75 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                  if (this.currentScreen == 39) {
                     graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < AppState.current.upgrades.length - 1 ? 0 : 1], 9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0], 75 - this.arrowSizes[0][1] / 2, 20);
                  } else {
                     graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < this.carNames.length - 2 ? 0 : 1], 9 + this.panelSizes[0] - 1 - this.arrowSizes[0][0], 75 - this.arrowSizes[0][1] / 2, 20);
                  }

                  graphics.setClip(0, 0, 128, 160);
               }

               int gaugeY = 85;
               // Three gauges share the panel height below y 85.
               int gaugeStep = (this.panelSizes[1] - 20) / 3 + 1;

               for(int stat = 0; stat < 3; ++stat) {
                  graphics.setClip(0, 0, 128, 160);
                  if (this.settingLabels[stat] != null) {
                     this.drawText(this.settingLabels[stat], 0, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2 - 7, gaugeY - 1, graphics);
                  }

                  if (this.gaugeImage != null) {
                     graphics.drawImage(this.gaugeImage, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2 - 7, gaugeY + 8, 20);
                     graphics.setColor(16777215);
                     // The white rectangle hides the part of the gauge past a fill of (upgrade +
                     // 2) / 3 of its width. Example: a 30-pixel gauge at upgrade 0 is filled to 20
                     // pixels and covered from pixel 19 for 10; at upgrade 1 the cover width is 0.
                     graphics.fillRect(9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2 + this.gaugeSize[0] * (AppState.current.upgrades[stat] + 2) / 3 - 1 - 7, gaugeY + 8, this.gaugeSize[0] - this.gaugeSize[0] * (AppState.current.upgrades[stat] + 2) / 3, this.gaugeSize[1]);
                  }

                  gaugeY += gaugeStep;
               }

               graphics.setClip(0, 0, 128, 160);
               // carImage is shared with the car preview screens, which key it by column instead
               // of AppState.current.car, so switching between them triggers a reload.
               if (this.carImage == null || this.loadedCarIndex != AppState.current.car) {
                  this.loadedCarIndex = AppState.current.car;

                  try {
                     this.carImage = Image.createImage("/images/data/image/cars/player/car" + AppState.current.car + ".png");
                     this.carImageSize = new int[]{this.carImage.getWidth(), this.carImage.getHeight()};
                  } catch (Exception e) {
                     System.err.println("kartinki1");
                  }

                  System.gc();
               }

               int freeHeight = this.panelSizes[1] - 20 - this.carImageSize[1];
               if (this.carImage != null) {
                  // The car is centred in the left half of the panel and in the height left below
                  // y 85.
                  graphics.drawImage(this.carImage, 9 + (this.panelSizes[0] / 2 - this.carImageSize[0]) / 2, 85 + freeHeight / 2, 20);
               }
            } else if (this.currentScreen == 39 || this.currentScreen == 40 || this.currentScreen == 41 || this.currentScreen == 42) {
               int lineY = 65;
               if (this.currentScreen != 39) {
                  this.drawTextAligned(this.itemLabels[this.currentScreen], 0, 64, 65, graphics, 1);
               } else {
                  this.drawTextAligned(this.itemLabels[this.menuItems[this.currentScreen][this.selectedCol[this.currentScreen]]], 0, 64, 70, graphics, 1);
               }

               lineY += 10;
               if (this.currentScreen != 39) {
                  this.drawTextAligned(this.carNames[this.selectedCol[this.currentScreen]], 0, 64, 75, graphics, 1);
                  lineY += 10;
               }

               if (AppState.current.level < 9 || this.currentScreen == 39) {
                  graphics.setClip(15, lineY - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                  graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] > 0 ? 0 : 1], 15, lineY - this.arrowSizes[0][1] / 2, 20);
                  graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, lineY - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
                  if (this.currentScreen == 39) {
                     graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < AppState.current.upgrades.length - 1 ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], lineY - this.arrowSizes[0][1] / 2, 20);
                  } else {
                     graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < this.carNames.length - 2 ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], lineY - this.arrowSizes[0][1] / 2, 20);
                  }
               }

               graphics.setClip(0, 0, 128, 160);
               if (this.currentScreen == 39) {
                  lineY += 10;
               } else {
                  this.drawTextAligned(this.texts[18][1] + this.upgradeCosts[this.currentScreen - 39 - 1][this.selectedCol[this.currentScreen]] + " $", 0, 64, lineY, graphics, 1);
               }

               lineY += 10;
               int barY = lineY;
               int barStep = (this.panelSizes[1] - (lineY - 65) - 10) / 6;

               for(int stat = 0; stat < 3; ++stat) {
                  graphics.setClip(0, 0, 128, 160);
                  if (this.upgradeBarImages[stat] != null) {
                     graphics.drawImage(this.upgradeBarImages[stat], 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2, barY, 20);
                  }

                  int gaugeY = barY + barStep;
                  if (this.gaugeImage != null) {
                     graphics.drawImage(this.gaugeImage, 9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2, gaugeY, 20);
                     graphics.setColor(16777215);
                     graphics.fillRect(9 + this.panelSizes[0] / 2 + (this.panelSizes[0] / 2 - this.gaugeSize[0]) / 2 + this.gaugeSize[0] * (AppState.current.upgrades[stat] + 2) / 3 - 1, gaugeY, this.gaugeSize[0] - this.gaugeSize[0] * (AppState.current.upgrades[stat] + 2) / 3, this.gaugeSize[1]);
                  }

                  barY = gaugeY + (barStep + 2);
               }

               graphics.setClip(0, 0, 128, 160);
               if (this.carImage == null || this.loadedCarIndex != AppState.current.car) {
                  this.loadedCarIndex = AppState.current.car;

                  try {
                     this.carImage = Image.createImage("/images/data/image/cars/player/car" + AppState.current.car + ".png");
                     this.carImageSize = new int[]{this.carImage.getWidth(), this.carImage.getHeight()};
                  } catch (Exception e) {
                     System.err.println("kartinki1");
                  }

                  System.gc();
               }

               int freeHeight = this.panelSizes[1] - (lineY - 65) - 10 - this.carImageSize[1];
               if (this.carImage != null) {
                  graphics.drawImage(this.carImage, 9 + freeHeight / 2, lineY + freeHeight / 2, 20);
               }

               this.drawTextAligned(this.texts[18][0] + AppState.current.money + " $", 0, 64, lineY + this.carImageSize[1] + freeHeight, graphics, 1);
            } else if (this.currentScreen == 38) {
               // Level result: the text block starts 25 pixels above the panel middle.
               int lineY = 65 + this.panelSizes[1] / 2 - 25;
               this.drawTextAligned(this.texts[19][0], 0, 64, lineY, graphics, 1);
               lineY += 10;
               if (AppState.current.level - 1 < 12) {
                  this.drawTextAligned(this.texts[19][1], 0, 64, lineY, graphics, 1);
                  lineY += 10;
                  // Level must be at least 1 here, since level - 1 indexes levelUnlocks.
                  if (this.levelUnlocks[AppState.current.level - 1][0] >= 0) {
                     // A first value of 0-2 picks one of three upgrade messages, and the column
                     // follows, shown 1-based.
                     if (this.levelUnlocks[AppState.current.level - 1][0] == 0) {
                        this.drawTextAligned(this.texts[19][2], 0, 64, lineY, graphics, 1);
                     } else if (this.levelUnlocks[AppState.current.level - 1][0] == 1) {
                        this.drawTextAligned(this.texts[19][3], 0, 64, lineY, graphics, 1);
                     } else if (this.levelUnlocks[AppState.current.level - 1][0] == 2) {
                        this.drawTextAligned(this.texts[19][4], 0, 64, lineY, graphics, 1);
                     }

                     lineY += 10;
                     // From level 9 a fixed line replaces the column number.
                     if (AppState.current.level < 9) {
                        this.drawTextAligned(String.valueOf(this.levelUnlocks[AppState.current.level - 1][1] + 1) + this.texts[19][5], 0, 64, lineY, graphics, 1);
                     } else {
                        this.drawTextAligned(this.texts[19][6], 0, 64, lineY, graphics, 1);
                     }

                     // After level 12 an extra closing line is added.
                     if (AppState.current.level - 1 == 11) {
                        lineY += 10;
                        this.drawTextAligned(this.texts[19][7], 0, 64, lineY, graphics, 1);
                     }
                  } else {
                     // A row with -1 announces a car with texts[5 + second value][0]; level 3, for
                     // example, reads row {-1, 1} and shows texts[6][0].
                     this.drawTextAligned(this.texts[19][8], 0, 64, lineY, graphics, 1);
                     lineY += 10;
                     this.drawTextAligned(this.texts[5 + this.levelUnlocks[AppState.current.level - 1][1]][0], 0, 64, lineY, graphics, 1);
                  }
               } else if (AppState.current.level - 1 == 12) {
                  this.drawTextAligned(this.texts[19][9], 0, 64, lineY, graphics, 1);
                  lineY += 10;
                  this.drawTextAligned(this.texts[19][10], 0, 64, lineY, graphics, 1);
                  lineY += 10;
                  this.drawTextAligned(this.texts[19][11], 0, 64, lineY, graphics, 1);
               }
            } else if (this.currentScreen == 46) {
               this.drawTextAligned(this.itemLabels[this.currentScreen], 0, 64, 65, graphics, 1);
               this.drawTextAligned(this.texts[20][0], 0, 14, 85, graphics, 16);
               this.drawTextAligned(String.valueOf(AppState.current.games), 0, 14 + this.textWidth(this.texts[20][2]) + (this.panelSizes[0] - this.textWidth(this.texts[20][2]) - 5) / 2, 85, graphics, 1);
               this.drawTextAligned(this.texts[20][1], 0, 14, 95, graphics, 16);
               this.drawTextAligned(String.valueOf(AppState.current.level), 0, 14 + this.textWidth(this.texts[20][2]) + (this.panelSizes[0] - this.textWidth(this.texts[20][2]) - 5) / 2, 95, graphics, 1);
               this.drawTextAligned(this.texts[20][2], 0, 14, 105, graphics, 16);
               int earned = 0;

               // Earnings add the prize of each finished level below 9. Example: level 4 gives
               // 1000 + 2000 + 5000 + 5000 = 13000.
               for(int stage = 0; stage < AppState.current.level; ++stage) {
                  if (stage < 9) {
                     earned += this.prizes[stage / 3][stage % 3];
                  }
               }

               this.drawTextAligned(String.valueOf(earned), 0, 14 + this.textWidth(this.texts[20][2]) + (this.panelSizes[0] - this.textWidth(this.texts[20][2]) - 5) / 2, 105, graphics, 1);
            }
         } else {
            // Car preview shared by screens 18, 43 and 44: the car for the selected column is
            // drawn over the name bar, with its text below.
            if (this.nameBarImage != null) {
               graphics.drawImage(this.nameBarImage, 9, 65, 20);
            }

            if (this.carImage == null || this.loadedCarIndex != this.selectedCol[this.currentScreen]) {
               this.loadedCarIndex = this.selectedCol[this.currentScreen];

               try {
                  this.carImage = Image.createImage("/images/data/image/cars/player/car" + this.selectedCol[this.currentScreen] + ".png");
                  this.carImageSize = new int[]{this.carImage.getWidth(), this.carImage.getHeight()};
               } catch (Exception e) {
                  System.err.println("kartinki1");
               }

               System.gc();
            }

            if (this.carImage != null) {
               graphics.drawImage(this.carImage, 64 - this.carImageSize[0] / 2, 65 + this.panelSizes[2] / 2 - this.carImageSize[1] / 2, 20);
            }

            // Group 5 + column holds the selected car's lines; the block is centred below the bar
            // at 8 pixels per line.
            int lineY = 65 + this.panelSizes[2] + (this.panelSizes[1] - this.panelSizes[2] - this.texts[4 + this.selectedCol[this.currentScreen] + 1].length * 8) / 2;
            if (this.currentScreen == 18) {
               for(int line = 0; line < this.texts[4 + this.selectedCol[this.currentScreen] + 1].length; ++line) {
                  // On screen 18 each line gets the matching prefix from group 4.
                  this.drawTextAligned(this.texts[4][line] + this.texts[4 + this.selectedCol[this.currentScreen] + 1][line], 0, 64, lineY, graphics, 1);
                  lineY += 8;
               }
            } else if (this.currentScreen == 43) {
               this.drawTextAligned(this.texts[4 + this.selectedCol[this.currentScreen] + 1][0], 0, 64, lineY, graphics, 1);
               lineY += 8;
               this.drawTextAligned(this.texts[16][0] + this.carPrices[this.selectedCol[this.currentScreen]] + " $", 0, 64, lineY, graphics, 1);
               lineY += 8;
               lineY += 8;
               this.drawTextAligned(this.texts[16][2] + AppState.current.money + " $", 0, 64, lineY, graphics, 1);
            } else if (this.currentScreen == 44) {
               this.drawTextAligned(this.texts[4 + this.selectedCol[this.currentScreen] + 1][0], 0, 64, lineY, graphics, 1);
               lineY += 8;
               this.drawTextAligned(this.texts[16][0] + this.carPrices[this.selectedCol[this.currentScreen]] + " $", 0, 64, lineY, graphics, 1);
               lineY += 8;
               // Shows the current car's price minus the selected price, the same amount confirm
               // adds to money.
               this.drawTextAligned(this.texts[16][1] + (this.carPrices[AppState.current.car] - this.carPrices[this.selectedCol[this.currentScreen]]) + " $", 0, 64, lineY, graphics, 1);
               lineY += 8;
               this.drawTextAligned(this.texts[16][2] + AppState.current.money + " $", 0, 64, lineY, graphics, 1);
            }

            graphics.setClip(15, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] > 0 ? 0 : 1], 15, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0] / 2, 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, this.arrowSizes[0][0] / 2, this.arrowSizes[0][1]);
            graphics.drawImage(this.arrowImages[this.selectedCol[this.currentScreen] < 3 ? 0 : 1], 9 + this.panelSizes[0] - 6 - this.arrowSizes[0][0], 65 + this.panelSizes[2] / 2 - this.arrowSizes[0][1] / 2, 20);
            graphics.setClip(0, 0, 128, 160);
         }
      } else {
         // Strip list: one strip per child, strips 2 pixels apart, starting at y 68.
         int indent = 0;
         if (this.menuItems[this.currentScreen] != null) {
            for(int item = 0; item < this.menuItems[this.currentScreen].length; ++item) {
               int itemY = 68 + (2 + this.stripSize[1]) * item;
               // Screens 38 and 28 put their own title on the first row and push every strip down
               // by two rows.
               if (this.currentScreen == 38 || this.currentScreen == 28) {
                  if (item == 0) {
                     this.drawTextAligned(this.itemLabels[this.currentScreen], 0, 9 + this.stripSize[0] / 2, itemY, graphics, 1);
                  }

                  itemY += (2 + this.stripSize[1]) * 2;
               }

               graphics.drawImage(this.stripImage, 9, itemY, 20);
               // Row text is drawn 2 pixels above the strip's top.
               itemY -= 2;
               if (this.currentScreen == 27 || this.currentScreen == 26 || this.currentScreen == 38 || this.currentScreen == 28 || this.currentScreen == 45) {
                  indent = this.stripSize[0] / 2 - this.textWidth(this.itemLabels[this.menuItems[this.currentScreen][item]]) / 2;
               }

               if (this.currentScreen == 4) {
                  indent = 5;
               }

               // Save-slot lists are numbered from 1; a slot whose label is the empty string gets
               // no number.
               if (this.currentScreen == 3 || this.currentScreen == 23) {
                  indent = 5;
                  if (this.itemLabels[this.menuItems[this.currentScreen][item]].compareTo("") != 0) {
                     this.drawText(Integer.toString(item + 1) + ".", 1, 14, itemY, graphics);
                  }

                  indent += 7;
               }

               if (item == this.selectedRow[this.currentScreen]) {
                  this.drawText(this.itemLabels[this.menuItems[this.currentScreen][item]], 1, 9 + indent, itemY, graphics);
               } else {
                  this.drawText(this.itemLabels[this.menuItems[this.currentScreen][item]], 0, 9 + indent, itemY, graphics);
               }

               if (this.currentScreen == 4) {
                  // Setting rows: the value name is centred at x 93 between two small arrows.
                  this.drawTextAligned(this.optionNames[item][this.optionValues[item]], 0, 93, itemY, graphics, 1);
                  graphics.setClip(9, itemY, this.stripSize[0], this.stripSize[1]);
                  // The clip is narrowed to the strip and then to half the small arrow image,
                  // showing one direction as with the big arrows.
                  graphics.clipRect(74 - this.arrowSizes[2][0] / 2, itemY + 1, this.arrowSizes[2][0] / 2, this.arrowSizes[2][1]);
                  // Value 0 uses image 3 on the left and image 2 on the right, value 1 the
                  // reverse, so image 2 marks the side the value can move to.
                  graphics.drawImage(this.arrowImages[3 - this.optionValues[item]], 74 - this.arrowSizes[2][0] / 2, itemY + 1, 20);
                  graphics.setClip(9, itemY, this.stripSize[0], this.stripSize[1]);
                  graphics.clipRect(113, itemY + 1, this.arrowSizes[2][0] / 2, this.arrowSizes[2][1]);
                  graphics.drawImage(this.arrowImages[2 + this.optionValues[item]], 113 - this.arrowSizes[2][0] / 2, itemY + 1, 20);
                  graphics.setClip(0, 0, 128, 160);
               }

               if (this.currentScreen == 3 || this.currentScreen == 23) {
                  this.drawTextAligned("", 0, 93, itemY, graphics, 1);
               }
            }
         }
      }

      // Cleared on every paint, so labels are recomputed only after update sets dirty again.
      this.repaintPending = false;
   }

   /**
    * Drops all key and hold state, so a held key does nothing more until it is pressed again;
    * update calls it after each soft or confirm action, so one press acts once.
    */
   public final void resetKeys() {
      this.leftKeyDown = false;
      this.rightKeyDown = false;
      this.upKeyDown = false;
      this.downKeyDown = false;
      this.fireKeyDown = false;
      this.confirmKeyDown = false;
      this.softKeyDown = false;
      this.leftHoldCount = 0;
      this.rightHoldCount = 0;
      this.upHoldCount = 0;
      this.downHoldCount = 0;
      this.fireHoldCount = 0;
      this.confirmHoldCount = 0;
      this.softHoldCount = 0;
   }

   /**
    * Handles one frame of input in a fixed order: up, down, left, right, soft key, confirm or
    * fire, then the automatic moves off screens 36 and 25. Directions move the cursor with
    * auto-repeat, the soft key goes back, and confirm acts on the current screen, often only when
    * paint left its right label at 2.
    */
   public final void update() {
      this.now = System.currentTimeMillis();
      // Up acts while held without down, or once for a tap still counted as 1. Example: pressed at
      // t = 0, it moves at 0, again once more than 250 ms have passed, then after every further 50
      // ms.
      if (this.upKeyDown && !this.downKeyDown || this.upHoldCount == 1 && this.downHoldCount == 0) {
         // A fresh press starts its timer here, so the first action is immediate.
         if (this.upHoldCount == 1) {
            this.upHoldStart = this.now;
         }

         if (this.repeatDelays[0] < this.now - this.upHoldStart && this.upHoldCount == 2 || this.repeatDelays[1] < this.now - this.upHoldStart && this.upHoldCount > 2 || this.upHoldCount == 1) {
            if (this.currentScreen == 7) {
               // On the name grid, moving up is allowed only if the row above is long enough for
               // the current column.
               if (this.selectedRow[this.currentScreen] - 1 >= 0 && this.selectedCol[this.currentScreen] < this.nameGrid[this.selectedRow[this.currentScreen] - 1].length) {
                  --this.selectedRow[this.currentScreen];
               }
            } else if (this.selectedRow[this.currentScreen] - 1 >= 0) {
               --this.selectedRow[this.currentScreen];
               this.needsRedraw = true;
            }

            this.dirty = true;
            ++this.upHoldCount;
            this.upHoldStart = this.now;
         }
      }

      if (this.downKeyDown && !this.upKeyDown || this.downHoldCount == 1 && this.upHoldCount == 0) {
         if (this.downHoldCount == 1) {
            this.downHoldStart = this.now;
         }

         if (this.repeatDelays[0] < this.now - this.downHoldStart && this.downHoldCount == 2 || this.repeatDelays[1] < this.now - this.downHoldStart && this.downHoldCount > 2 || this.downHoldCount == 1) {
            // Save-slot lists limit the cursor to the filled slots, AppState.count, rather than
            // the list length.
            if (this.currentScreen != 3 && this.currentScreen != 23) {
               if (this.currentScreen == 7) {
                  if (this.selectedRow[this.currentScreen] + 1 < this.nameGrid.length && this.selectedCol[this.currentScreen] < this.nameGrid[this.selectedRow[this.currentScreen] + 1].length) {
                     ++this.selectedRow[this.currentScreen];
                  }
               } else if (this.menuItems[this.currentScreen] != null && this.selectedRow[this.currentScreen] + 1 < this.menuItems[this.currentScreen].length) {
                  ++this.selectedRow[this.currentScreen];
                  this.needsRedraw = true;
               }
            } else if (this.selectedRow[this.currentScreen] + 1 < AppState.count) {
               ++this.selectedRow[this.currentScreen];
            }

            this.dirty = true;
            ++this.downHoldCount;
            this.downHoldStart = this.now;
         }
      }

      if (this.leftKeyDown && !this.rightKeyDown || this.leftHoldCount == 1 && this.rightHoldCount == 0) {
         if (this.leftHoldCount == 1) {
            this.leftHoldStart = this.now;
         }

         if (this.repeatDelays[0] < this.now - this.leftHoldStart && this.leftHoldCount == 2 || this.repeatDelays[1] < this.now - this.leftHoldStart && this.leftHoldCount > 2 || this.leftHoldCount == 1) {
            // Settings toggle once per press: resetKeys and a count of -1 stop repeats until the
            // key is pressed again.
            if (this.currentScreen == 4) {
               if (this.optionValues[this.selectedRow[this.currentScreen]] == 1) {
                  this.optionValues[this.selectedRow[this.currentScreen]] = 0;
                  this.needsRedraw = true;
               }

               this.resetKeys();
               this.leftHoldCount = -1;
            } else if (this.currentScreen == 19) {
               if (this.selectedCol[this.currentScreen] - 1 >= 0) {
                  --this.selectedCol[this.currentScreen];
               }
            } else if (this.currentScreen == 39) {
               if (this.selectedCol[this.currentScreen] - 1 >= 0) {
                  --this.selectedCol[this.currentScreen];
               }
            } else if (this.currentScreen != 40 && this.currentScreen != 41 && this.currentScreen != 42) {
               if (this.selectedCol[this.currentScreen] - 1 >= 0) {
                  --this.selectedCol[this.currentScreen];
                  this.needsRedraw = true;
               }
            } else if (this.selectedCol[this.currentScreen] - 1 >= 0) {
               --this.selectedCol[this.currentScreen];
            }

            this.dirty = true;
            ++this.leftHoldCount;
            this.leftHoldStart = this.now;
         }
      }

      // Right mirrors left with per-screen limits: the row length on the name grid, 4 columns on
      // 18, 19, 43 and 44, the upgrade count on 39, car names on 40-42 and colCount elsewhere.
      if (this.rightKeyDown && !this.leftKeyDown || this.rightHoldCount == 1 && this.leftHoldCount == 0) {
         if (this.rightHoldCount == 1) {
            this.rightHoldStart = this.now;
         }

         if (this.repeatDelays[0] < this.now - this.rightHoldStart && this.rightHoldCount == 2 || this.repeatDelays[1] < this.now - this.rightHoldStart && this.rightHoldCount > 2 || this.rightHoldCount == 1) {
            if (this.currentScreen == 4) {
               if (this.optionValues[this.selectedRow[this.currentScreen]] == 0) {
                  this.optionValues[this.selectedRow[this.currentScreen]] = 1;
                  this.needsRedraw = true;
               }

               this.resetKeys();
               this.rightHoldCount = -1;
            } else if (this.currentScreen == 7) {
               if (this.selectedCol[this.currentScreen] + 1 < this.nameGrid[this.selectedRow[this.currentScreen]].length) {
                  ++this.selectedCol[this.currentScreen];
               }
            } else if (this.currentScreen != 18 && this.currentScreen != 43 && this.currentScreen != 44) {
               if (this.currentScreen == 19) {
                  if (this.selectedCol[this.currentScreen] + 1 < 4) {
                     ++this.selectedCol[this.currentScreen];
                  }
               } else if (this.currentScreen == 39) {
                  if (this.selectedCol[this.currentScreen] + 1 < AppState.current.upgrades.length) {
                     ++this.selectedCol[this.currentScreen];
                  }
               } else if (this.currentScreen != 40 && this.currentScreen != 41 && this.currentScreen != 42) {
                  if (this.selectedCol[this.currentScreen] + 1 < this.colCount[this.currentScreen]) {
                     ++this.selectedCol[this.currentScreen];
                     this.needsRedraw = true;
                  }
               } else if (this.selectedCol[this.currentScreen] + 1 < this.carNames.length) {
                  ++this.selectedCol[this.currentScreen];
               }
            } else if (this.selectedCol[this.currentScreen] + 1 < 4) {
               ++this.selectedCol[this.currentScreen];
            }

            this.dirty = true;
            ++this.rightHoldCount;
            this.rightHoldStart = this.now;
         }
      }

      // Soft key: back to previousScreen, with special cases: settings drop their edits, screen 6
      // exits, and the name screen deletes a character while its left label is 6.
      if (this.softKeyDown || this.softHoldCount == 1) {
         if (this.currentScreen == 4) {
            // Restores the saved settings, so unconfirmed toggles are lost.
            this.optionValues = new int[]{AppState.settings[0], AppState.settings[1]};
            this.currentScreen = this.previousScreen[this.currentScreen];
         } else if (this.currentScreen != 6) {
            if (this.currentScreen == 7) {
               if (this.leftLabelIds[this.currentScreen] == 6) {
                  // Paint sets label 6 only for a non-empty name.
                  this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
               } else {
                  this.currentScreen = this.previousScreen[this.currentScreen];
               }
            } else if (this.previousScreen[this.currentScreen] != 0) {
               this.currentScreen = this.previousScreen[this.currentScreen];
               this.dirty = true;
            }
         } else {
            // On screen 6 the soft key ends the application.
            MainClass.instance.destroyApp(true);
            MainClass.instance.notifyDestroyed();
         }

         // resetKeys also clears a confirm pressed in the same frame, so the soft key takes
         // precedence.
         this.dirty = true;
         this.resetKeys();
      }

      if (this.confirmKeyDown || this.confirmHoldCount == 1 || this.fireKeyDown || this.fireHoldCount == 1) {
         // Screens 27 and 26 act on the selected child's id; every other screen acts by its own
         // number.
         if (this.currentScreen != 27 && this.currentScreen != 26) {
            if (this.currentScreen == 6) {
               this.currentScreen = this.previousScreen[this.currentScreen];
               this.dirty = true;
            } else if (this.currentScreen == 3) {
               AppState.index = this.selectedRow[this.currentScreen];
               AppState.current = AppState.states[this.selectedRow[this.currentScreen]];
               if (AppState.current.car >= 0) {
                  this.previousScreen[26] = 27;
                  this.currentScreen = 26;
               } else {
                  this.currentScreen = 43;
               }
            } else if (this.currentScreen == 23) {
               AppState.index = this.selectedRow[this.currentScreen];
               this.previousScreen[7] = this.currentScreen;
               this.currentScreen = 7;
            } else if (this.currentScreen == 6) {
               this.currentScreen = this.previousScreen[this.currentScreen];
            } else if (this.currentScreen == 4) {
               // Saves the toggles and applies them: 0 turns sound or vibration off and any other
               // value on; then the music is set again.
               AppState.settings = new int[]{this.optionValues[0], this.optionValues[1]};
               if (AppState.settings[0] == 0) {
                  GameState.soundOn = false;
               } else {
                  GameState.soundOn = true;
               }

               if (AppState.settings[1] == 0) {
                  GameState.vibration = false;
               } else {
                  GameState.vibration = true;
               }

               GameCanvas.instance.music.setMusic("/images/data/" + GameState.songNames[0] + ".mid");
               this.currentScreen = this.previousScreen[this.currentScreen];
            } else if (this.currentScreen == 7) {
               // On the name screen fire types the selected cell, while confirm saves the name,
               // but only when paint showed the right label for a non-empty name.
               if (!this.confirmKeyDown && this.confirmHoldCount != 1) {
                  if ((this.fireKeyDown || this.fireHoldCount == 1) && this.playerName.length() < 6) {
                     this.playerName = this.playerName + this.nameGrid[this.selectedRow[this.currentScreen]][this.selectedCol[this.currentScreen]];
                  }
               } else if (this.rightLabelIds[this.currentScreen] != 0) {
                  // Coming from screen 27, reached only while fewer than five slots exist, appends
                  // a slot at AppState.count; otherwise the slot picked on 23 is replaced with a
                  // fresh state.
                  if (this.screenIds[this.previousScreen[this.currentScreen]] == 27) {
                     AppState.states[AppState.count++] = AppState.current = new AppState();
                     AppState.current.name = this.playerName;
                     AppState.index = AppState.count;
                  } else {
                     AppState.states[AppState.index] = AppState.current = new AppState();
                     AppState.current.name = this.playerName;
                  }

                  // Both paths continue to the first-car purchase at column 0.
                  this.currentScreen = 43;
                  this.selectedCol[this.currentScreen] = 0;
               }
            } else if (this.currentScreen != 18 || this.rightLabelIds[this.currentScreen] != 2) {
               if (this.currentScreen == 43 && this.rightLabelIds[this.currentScreen] == 2) {
                  AppState.current.car = this.selectedCol[this.currentScreen];
                  // Buying the first car charges its price and saves before opening screen 26.
                  AppState.current.money -= this.carPrices[AppState.current.car];
                  AppState.saveProgress();
                  this.previousScreen[26] = 27;
                  this.currentScreen = 26;
               } else if (this.currentScreen == 44 && this.rightLabelIds[this.currentScreen] == 2) {
                  // Trade-in: money changes by the old price minus the new one. Example: car 0 to
                  // car 1 costs 1000.
                  AppState.current.money += this.carPrices[AppState.current.car] - this.carPrices[this.selectedCol[this.currentScreen]];
                  AppState.current.car = this.selectedCol[this.currentScreen];
                  // Trading into car 3 sets all three upgrades to -1, which the gauges draw one
                  // third full.
                  if (AppState.current.car == 3) {
                     AppState.current.upgrades[0] = -1;
                     AppState.current.upgrades[1] = -1;
                     AppState.current.upgrades[2] = -1;
                  }

                  AppState.saveProgress();
                  this.previousScreen[45] = 26;
                  this.currentScreen = 45;
               } else if (this.currentScreen == 19 && this.rightLabelIds[this.currentScreen] == 2) {
                  // The chosen start level is 9 plus the column, so 9 to 12.
                  AppState.current.level = 9 + this.selectedCol[this.currentScreen];
                  this.currentScreen = 25;
               } else if (this.currentScreen == 47) {
                  // The race starts only when the car matches the tier level / 3, or is car 3 from
                  // level 12; otherwise screen 48 explains and leads back to 26. Example: at level
                  // 7 car 2 starts, car 1 does not.
                  if (AppState.current.level / 3 != AppState.current.car && (AppState.current.level < 12 || AppState.current.car != 3)) {
                     this.currentScreen = 48;
                     this.previousScreen[this.currentScreen] = 26;
                  } else {
                     this.currentScreen = 25;
                  }
               } else if (this.currentScreen == 20) {
                  this.currentScreen = 25;
               } else if (this.currentScreen == 28) {
                  AppState.saveProgress();
                  if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 29) {
                     this.previousScreen[25] = 26;
                     this.currentScreen = 25;
                     this.previousScreen[26] = 27;
                  } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 30) {
                     this.previousScreen[18] = 26;
                     this.currentScreen = 26;
                     this.previousScreen[26] = 27;
                  }
               } else if (this.currentScreen == 38) {
                  AppState.saveProgress();
                  if (AppState.current.level - 1 < 12) {
                     this.previousScreen[26] = 27;
                     this.currentScreen = 26;
                  } else {
                     this.currentScreen = 27;
                  }
               } else if (this.currentScreen == 39 && this.rightLabelIds[this.currentScreen] == 2) {
                  this.previousScreen[this.menuItems[this.currentScreen][this.selectedCol[this.currentScreen]]] = this.currentScreen;
                  this.currentScreen = this.menuItems[this.currentScreen][this.selectedCol[this.currentScreen]];
                  this.selectedCol[this.currentScreen] = AppState.current.upgrades[this.currentScreen - 39 - 1] + 1;
                  if (this.selectedCol[this.currentScreen] == this.carNames.length) {
                     this.selectedCol[this.currentScreen] = this.carNames.length - 1;
                  }
               } else if (this.currentScreen == 45) {
                  if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 44) {
                     this.previousScreen[44] = 45;
                     this.currentScreen = 44;
                     this.selectedCol[this.currentScreen] = AppState.current.car;
                  } else if (this.menuItems[this.currentScreen] != null) {
                     this.previousScreen[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] = this.currentScreen;
                     this.currentScreen = this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]];
                     this.dirty = true;
                  }
               } else {
                  // Buying an upgrade sets its level to the column, charges the cost, saves and
                  // returns to the back screen, which is 39 when entered from it.
                  if ((this.currentScreen == 40 || this.currentScreen == 41 || this.currentScreen == 42) && this.rightLabelIds[this.currentScreen] == 2) {
                     AppState.current.upgrades[this.currentScreen - 39 - 1] = this.selectedCol[this.currentScreen];
                     AppState.current.money -= this.upgradeCosts[this.currentScreen - 39 - 1][this.selectedCol[this.currentScreen]];
                     AppState.saveProgress();
                     this.currentScreen = this.previousScreen[this.currentScreen];
                  } else if (this.menuItems[this.currentScreen] != null) {
                     this.previousScreen[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] = this.currentScreen;
                     this.currentScreen = this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]];
                     this.dirty = true;
                  }
               }
            } else {
               // New-game car choice on screen 18: the car is written into AppState.current, which
               // is defaultState on this path. defaultState's upgrades start at 0, or at 2 for car
               // 3, and the start level is then chosen on 19.
               AppState.current.car = this.selectedCol[this.currentScreen];
               if (AppState.current.car < 3) {
                  AppState.defaultState.upgrades[0] = 0;
                  AppState.defaultState.upgrades[1] = 0;
                  AppState.defaultState.upgrades[2] = 0;
               } else {
                  AppState.defaultState.upgrades[0] = 2;
                  AppState.defaultState.upgrades[1] = 2;
                  AppState.defaultState.upgrades[2] = 2;
               }

               this.previousScreen[19] = this.currentScreen;
               this.currentScreen = 19;
               this.selectedCol[this.currentScreen] = 0;
            }
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 1) {
            this.previousScreen[18] = 27;
            this.currentScreen = 18;
            AppState.index = -1;
            AppState.current = AppState.defaultState;
            this.maxOwnedLevel = 0;

            for(int slot = 0; slot < AppState.count; ++slot) {
               if (AppState.states[slot].level > this.maxOwnedLevel) {
                  this.maxOwnedLevel = AppState.states[slot].level;
               }
            }

            // A default car of -1 becomes 0, so the preview has a valid column.
            if (AppState.current.car == -1) {
               AppState.current.car = 0;
            }

            this.selectedCol[this.currentScreen] = AppState.current.car;
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 2) {
            if (AppState.count == 5) {
               for(int slot = 0; slot < 5; ++slot) {
                  if (slot < AppState.count) {
                     this.itemLabels[8 + slot] = AppState.states[slot].name;
                  } else {
                     this.itemLabels[8 + slot] = "";
                  }
               }

               this.previousScreen[23] = this.currentScreen;
               this.currentScreen = 23;
            } else {
               this.previousScreen[7] = this.currentScreen;
               this.currentScreen = 7;
            }
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 3) {
            if (AppState.count > 0) {
               for(int slot = 0; slot < 5; ++slot) {
                  if (slot < AppState.count) {
                     this.itemLabels[31 + slot] = AppState.states[slot].name;
                  } else {
                     this.itemLabels[31 + slot] = "";
                  }
               }

               this.previousScreen[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] = this.currentScreen;
               this.currentScreen = this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]];
               this.dirty = true;
            }
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 29) {
            this.previousScreen[25] = 26;
            this.currentScreen = 25;
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 4) {
            this.optionValues[0] = AppState.settings[0];
            this.optionValues[1] = AppState.settings[1];
            this.previousScreen[4] = 27;
            this.currentScreen = 4;
         } else if (this.screenIds[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] == 30) {
            this.previousScreen[18] = 26;
            this.currentScreen = 18;
         } else if (this.menuItems[this.currentScreen] != null) {
            this.previousScreen[this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]]] = this.currentScreen;
            this.currentScreen = this.menuItems[this.currentScreen][this.selectedRow[this.currentScreen]];
            this.dirty = true;
         }

         // These run after every confirm, so resetKeys makes fire and confirm act once per press.
         this.dirty = true;
         this.needsRedraw = true;
         this.resetKeys();
      }

      // Screen 36 is turned into 27 at the end of each update.
      if (this.currentScreen == 36) {
         this.currentScreen = 27;
      }

      if (this.currentScreen == 25) {
         // Games are counted only for a saved slot; the new-game path sets index -1.
         if (AppState.index != -1) {
            ++AppState.current.games;
         }

         AppState.saveProgress();
         GameState.loading = true;
         GameCanvas.instance.progressPending = true;
         System.gc();
         this.dirty = false;
         this.repaintPending = false;
         this.needsRedraw = false;
         // Screen 25 is only a launch trigger. Progress is saved, GameState.loading is raised,
         // the redraw flags are cleared and the menu is left on screen 26.
         this.currentScreen = 26;
      }

      // This frame's dirty becomes repaintPending for paint.
      if (this.dirty) {
         this.repaintPending = true;
         this.dirty = false;
      }

   }

   /**
    * Records a key press: each key maps to one or two direction flags, fire, confirm or soft. A
    * fresh press sets its hold count to 1 and zeroes the opposite direction's count, so a pending
    * tap the other way is dropped. On screens 36 and 25 the repaint flags are set and the key is
    * ignored.
    */
   public final void onKeyPressed(int keyCode) {
      this.repaintPending = true;
      this.needsRedraw = true;
      this.dirty = true;
      if (this.currentScreen == 36) {
         return;
      }

      if (this.currentScreen == 25) {
         return;
      }

      // Digit keys 1, 3, 7 and 9 press two directions at once, and 5 is fire.
      if (keyCode != -6) {
         // Key code -7 sets confirm; -6, handled by the else branch, sets the soft key.
         if (keyCode == -7) {
            if (!this.confirmKeyDown) {
               this.confirmHoldCount = 1;
            }

            this.confirmKeyDown = true;
            return;
         }

         if (keyCode == Canvas.KEY_NUM1) {
            if (!this.leftKeyDown) {
               this.leftHoldCount = 1;
            }

            this.leftKeyDown = true;
            this.rightHoldCount = 0;
            if (!this.upKeyDown) {
               this.upHoldCount = 1;
            }

            this.upKeyDown = true;
            this.downHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM2) {
            if (!this.upKeyDown) {
               this.upHoldCount = 1;
            }

            this.upKeyDown = true;
            this.downHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM3) {
            if (!this.rightKeyDown) {
               this.rightHoldCount = 1;
            }

            this.rightKeyDown = true;
            this.leftHoldCount = 0;
            if (!this.upKeyDown) {
               this.upHoldCount = 1;
            }

            this.upKeyDown = true;
            this.downHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM4) {
            if (!this.leftKeyDown) {
               this.leftHoldCount = 1;
            }

            this.leftKeyDown = true;
            this.rightHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM6) {
            if (!this.rightKeyDown) {
               this.rightHoldCount = 1;
            }

            this.rightKeyDown = true;
            this.leftHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM7) {
            if (!this.leftKeyDown) {
               this.leftHoldCount = 1;
            }

            this.leftKeyDown = true;
            this.rightHoldCount = 0;
            if (!this.downKeyDown) {
               this.downHoldCount = 1;
            }

            this.downKeyDown = true;
            this.upHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM8) {
            if (!this.downKeyDown) {
               this.downHoldCount = 1;
            }

            this.downKeyDown = true;
            this.upHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM9) {
            if (!this.rightKeyDown) {
               this.rightHoldCount = 1;
            }

            this.rightKeyDown = true;
            this.leftHoldCount = 0;
            if (!this.downKeyDown) {
               this.downHoldCount = 1;
            }

            this.downKeyDown = true;
            this.upHoldCount = 0;
            return;
         }

         if (keyCode == Canvas.KEY_NUM5) {
            if (!this.fireKeyDown) {
               this.fireHoldCount = 1;
            }

            this.fireKeyDown = true;
            return;
         }

         // Keys not matched above fall back to the canvas game-action mapping.
         int gameAction = GameCanvas.instance.getGameAction(keyCode);
         if (gameAction == Canvas.UP) {
            if (!this.upKeyDown) {
               this.upHoldCount = 1;
            }

            this.upKeyDown = true;
            this.downHoldCount = 0;
            return;
         }

         if (gameAction == Canvas.DOWN) {
            if (!this.downKeyDown) {
               this.downHoldCount = 1;
            }

            this.downKeyDown = true;
            this.upHoldCount = 0;
            return;
         }

         if (gameAction == Canvas.LEFT) {
            if (!this.leftKeyDown) {
               this.leftHoldCount = 1;
            }

            this.leftKeyDown = true;
            this.rightHoldCount = 0;
            return;
         }

         if (gameAction == Canvas.RIGHT) {
            if (!this.rightKeyDown) {
               this.rightHoldCount = 1;
            }

            this.rightKeyDown = true;
            this.leftHoldCount = 0;
            return;
         }

         if (gameAction == Canvas.FIRE) {
            if (!this.fireKeyDown) {
               this.fireHoldCount = 1;
            }

            this.fireKeyDown = true;
            return;
         }
      } else {
         if (!this.softKeyDown) {
            this.softHoldCount = 1;
         }

         this.softKeyDown = true;
      }

   }

   /**
    * Clears the down flags for the released key. Hold counts are left as they are, so a press
    * released before the next update still acts once; -6 is tested on its own before the chain.
    */
   public final void onKeyReleased(int keyCode) {
      if (keyCode == -6) {
         this.softKeyDown = false;
      }

      if (keyCode == -7) {
         this.confirmKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM1) {
         this.leftKeyDown = false;
         this.upKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM2) {
         this.upKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM3) {
         this.rightKeyDown = false;
         this.upKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM4) {
         this.leftKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM6) {
         this.rightKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM7) {
         this.leftKeyDown = false;
         this.downKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM8) {
         this.downKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM9) {
         this.rightKeyDown = false;
         this.downKeyDown = false;
      } else if (keyCode == Canvas.KEY_NUM5) {
         this.fireKeyDown = false;
      } else {
         int gameAction = GameCanvas.instance.getGameAction(keyCode);
         if (gameAction == Canvas.UP) {
            this.upKeyDown = false;
         } else if (gameAction == Canvas.DOWN) {
            this.downKeyDown = false;
         } else if (gameAction == Canvas.LEFT) {
            this.leftKeyDown = false;
         } else if (gameAction == Canvas.RIGHT) {
            this.rightKeyDown = false;
         } else if (gameAction == Canvas.FIRE) {
            this.fireKeyDown = false;
         }
      }

   }
}
