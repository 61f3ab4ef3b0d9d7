/*
 * Lets the player enter a seven-letter name for a finished game's score and stores it in the
 * "highscores_1" record store. The constructor builds a ControlGroup menu with a title, a prompt,
 * a score line, seven one-character letter controls, a hint box, and confirm and cancel items.
 * prepareScreen reloads the previous name and the score text each time the screen is shown.
 * handleInput cycles the selected letter with up and down, under a cooldown that onTick counts
 * down. onKeyPressed clears letters, saves the score and settings, and sets scoresSaved, after
 * which the next onTick shows the "HighScores" screen.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.GameScreen;
import unnamed.IntListener;
import unnamed.MidiPlayer;
import unnamed.Physics;
import unnamed.TextRenderer;

public final class HighScoreNameScreen extends BaseScreen implements IntListener {
   /**
    * Time left before another up or down press may change a letter. It is set to 150 after each
    * change and reduced by onTick's elapsed value, never below zero.
    */
   private int cooldown;
   private ControlGroup menu;
   /**
    * Menu control indices of the seven letters, left to right. The array length fixes the name
    * length used by every loop below.
    */
   private int[] letterItems = new int[7];
   private int confirmItem;
   private int cancelItem;
   /**
    * Index of the score line, whose text prepareScreen rebuilds on each showing.
    */
   private int scoreItem;
   /**
    * Scratch buffer that paint fills with the name and empties again before drawing.
    */
   private StringBuffer textBuffer;
   /**
    * Written by paint on every frame: true only while the first letter is a space and
    * selectedIndex equals 3.
    */
   public static boolean nameBlank;
   /**
    * Set once a score is stored. It blocks a second save from repeated confirm keys and makes
    * onTick leave for the high-score screen.
    */
   private boolean scoresSaved = false;
   /**
    * Each entry indexes BreakQuestMIDlet.languageCharacters and gives one letter of the name.
    */
   private byte[] letterIndices = new byte[]{0, 0, 0, 0, 0, 0, 0};

   public HighScoreNameScreen(String name, ScreenManager manager) {
      super(name, manager);

      try {
         TextRenderer.getInstance().setFontByName("FONT_NORMAL");
         int charWidth = TextRenderer.getInstance().getCharsWidth(1);
         int lineHeight = TextRenderer.getInstance().getLinesHeight(1);
         // charWidth and lineHeight come from the normal font, so each letter control is one
         // character wide and one line high.
         this.menu = ControlGroup.create(13, new int[]{6, lineHeight * 6, lineHeight * 3, lineHeight << 1, lineHeight, lineHeight, lineHeight, lineHeight, -1, 20}, new int[]{-1, charWidth, charWidth, charWidth, charWidth, charWidth, charWidth, charWidth, -1}, 208, 208, (byte)1, (byte)1);
         this.menu.listener = this;
         this.menu.addControl(1, 150, 40, -1, 1, 4, 10, 18, null, Config.titleTexts[GameSettings.language], 0, 0);
         this.menu.addControl(4, 100, 30, -1, 3, 4, 18, 18, null, Config.promptTexts[GameSettings.language], 0, 0);
         this.scoreItem = this.menu.addControl(4, 100, 10, -1, 2, 4, 18, 18, null, new StringBuffer("score 0"), 0, 0);

         for(int i = 0; i < this.letterItems.length; ++i) {
            this.letterItems[i] = this.menu.addControl(4, charWidth, lineHeight, i, 6, i + 1, 18, 18, null, new StringBuffer("a"), 0, 0);
            // Replaces the placeholder "a" with the character chosen by the letter's index.
            this.menu.controls[this.letterItems[i]].text.setCharAt(0, BreakQuestMIDlet.languageCharacters[this.letterIndices[i]]);
         }

         this.menu.addScrollBox(150, 80, -1, 8, 4, 18, 18, Config.hintTexts[GameSettings.language], 0);
         this.confirmItem = this.menu.addControl(4, 100, 10, -1, 9, 0, 17, 17, null, Config.confirmTexts[GameSettings.language], 0, 5);
         this.cancelItem = this.menu.addControl(4, 100, 10, -1, 9, 8, 20, 20, null, Config.cancelTexts[GameSettings.language], 0, 5);
         // Selection starts on the first letter so up and down edit it at once.
         this.menu.selectedIndex = this.letterItems[0];
      } catch (Exception e) {
      }

      this.textBuffer = new StringBuffer();
   }

   public final boolean prepareScreen(Object arg) {
      this.scoresSaved = false;
      // The same letterIndices array is handed to setLastName when a score is saved, and the loop
      // below redraws each letter from whatever it now holds.
      Difficulty.settings.copyLastName(this.letterIndices);

      for(int i = 0; i < this.letterItems.length; ++i) {
         this.menu.controls[this.letterItems[i]].text.setCharAt(0, BreakQuestMIDlet.languageCharacters[this.letterIndices[i]]);
      }

      // Music starts only when it is on, an id exists, and that id is not already the one playing,
      // so re-entering the screen does not restart the track.
      if (BreakQuestMIDlet.musicOn && BreakQuestMIDlet.menuMusicId != null && (MidiPlayer.getPlayingId() == null || MidiPlayer.getPlayingId() != BreakQuestMIDlet.menuMusicId)) {
         Physics.playMusic(BreakQuestMIDlet.menuMusicId);
      }

      // Recorded even when music is off.
      BreakQuestMIDlet.musicToPlay = BreakQuestMIDlet.menuMusicId;

      if (arg != null) {
         ((Short)arg).shortValue();
      }

      // A fresh buffer receives the localized score label followed by GameScreen.currentScore.
      this.menu.controls[this.scoreItem].text = new StringBuffer();
      this.menu.controls[this.scoreItem].text.append((Object)Config.scoreTexts[GameSettings.language]);
      this.menu.controls[this.scoreItem].text.append(GameScreen.currentScore);
      // shift the score text so the label stays where it would be without the number
      int offset = -((TextRenderer.getInstance().getCharsWidth(this.menu.controls[this.scoreItem].text.length()) - TextRenderer.getInstance().getCharsWidth(Config.scoreTexts[GameSettings.language].length())) / 2);
      // For example, if the full text is 30 pixels wider than the label alone, the offset is -15.
      this.menu.controls[this.scoreItem].layout(offset, 0, TextRenderer.getInstance());
      // Each showing starts on the first letter, with highlight states rebuilt to match.
      this.menu.selectedIndex = this.letterItems[0];
      this.refreshSelection();
      if (GameScreen.mirrored) {
         GameScreen.mirrored = false;
      }

      // Drops key presses left over from the previous screen.
      ScreenManager.clearKeys();
      return true;
   }

   /**
    * Polls held keys every frame. For the selected letter, up steps forward and down steps
    * backward through languageCharacters; the letter's text is updated and cooldown restarts. The
    * menu then gets the same keys and may move the selection.
    */
   public final void handleInput() {
      int keys = this.screenManager.getKeyStates();

      for(int i = 0; i < this.letterItems.length; ++i) {
         if (this.menu.selectedIndex == this.letterItems[i]) {
            // UP is tested first, so when both keys are held DOWN is ignored for that letter.
            if ((keys & GameCanvas.UP_PRESSED) != 0) {
               if (this.cooldown > 0) {
                  continue;
               }

               // Going up, index 0 jumps straight to 16. The up cycle is therefore 0, 16, 17, and
               // so on to the last index, then back to 0; indices 1 to 15 are reached only if a
               // saved name already held them.
               if (this.letterIndices[i] == 0) {
                  this.letterIndices[i] += 16;
               } else {
                  this.letterIndices[i]++;
               }

               // Wraps past the end: with L characters, index L-1 plus one becomes L, and L % L
               // gives 0.
               this.letterIndices[i] = (byte)(this.letterIndices[i] % BreakQuestMIDlet.languageCharacters.length);
            } else {
               if ((keys & GameCanvas.DOWN_PRESSED) == 0 || this.cooldown > 0) {
                  continue;
               }

               // Mirrors the up rule, so going down from 16 lands on 0 rather than 15.
               if (this.letterIndices[i] == 16) {
                  this.letterIndices[i] -= 16;
               } else {
                  this.letterIndices[i]--;
               }

               // Going down from 0 gives -1, which wraps to the last character.
               if (this.letterIndices[i] < 0) {
                  this.letterIndices[i] = (byte)(BreakQuestMIDlet.languageCharacters.length - 1);
               }
            }

            this.menu.controls[this.letterItems[i]].text.setCharAt(0, BreakQuestMIDlet.languageCharacters[this.letterIndices[i]]);
            // Holding a key then changes the letter again only after onTick has counted 150 away.
            this.cooldown = 150;
         }
      }

      // Letter changes use the selection from before this frame's menu movement.
      this.menu.handleKeys(keys);
      this.refreshSelection();
   }

   public final void onKeyPressed(int key) {
      // Key -7 resets the selected letter to index 0. It also moves selectedIndex back by one
      // unless the first letter is selected.
      if (key == -7) {
         for(int i = 0; i < this.letterItems.length; ++i) {
            if (this.menu.selectedIndex == this.letterItems[i]) {
               this.letterIndices[i] = 0;
               this.menu.controls[this.letterItems[i]].text.setCharAt(0, BreakQuestMIDlet.languageCharacters[0]);
               if (this.menu.selectedIndex != this.letterItems[0]) {
                  --this.menu.selectedIndex;
               }
            }
         }
      }

      // Saving runs once per showing; scoresSaved stays true until prepareScreen resets it.
      if ((key == -6 || key == -5 || key == Canvas.KEY_NUM5) && !this.scoresSaved) {
         HighScoreNameScreen screen = this;
         StringBuffer playerName = new StringBuffer("");

         for(int i = 0; i < screen.letterIndices.length; ++i) {
            playerName.append(BreakQuestMIDlet.languageCharacters[screen.letterIndices[i]]);
         }

         Vector records;
         try {
            // The table is read before addRecord below, and the trimming step works on this list.
            records = BaseScreen.readList("highscores_1", Class.forName("app.a"));
         } catch (ClassNotFoundException e) {
            throw new RuntimeException("Impossible!");
         }

         int count = records.size();
         // A name equal to the literal of spaces is stored as "anonym" instead. Either way the new
         // entry is written with id -1 and the current score.
         if (playerName.toString().compareTo("       ") == 0) {
            BaseScreen.addRecord("highscores_1", new a(-1, "anonym", GameScreen.currentScore));
            ++count;
         } else {
            BaseScreen.addRecord("highscores_1", new a(-1, playerName.toString(), GameScreen.currentScore));
            ++count;
         }

         // keep the table at 15 entries by removing the last one after sorting
         if (count > 15) {
            // count includes the new entry. The last element of the sorted list is deleted from
            // the store by its recordId.
            HighscoreManager.sort(records);
            int recordId = ((a)records.lastElement()).recordId;
            String storeName = "highscores_1";

            try {
               RecordStore store;
               (store = RecordStore.openRecordStore(storeName, false)).deleteRecord(recordId);
               store.closeRecordStore();
            } catch (RecordStoreNotFoundException e) {
               throw new RuntimeException("RecordStore not found. Did you create it?");
            } catch (RecordStoreFullException e) {
               throw new RuntimeException("RecordStore is full");
            } catch (IllegalArgumentException e) {
               throw new RuntimeException("Invalid Record Store name");
            } catch (RecordStoreNotOpenException e) {
               throw new RuntimeException("RecordStore is not open");
            } catch (InvalidRecordIDException e) {
               throw new RuntimeException("No more records are available");
            } catch (RecordStoreException e) {
               throw new RuntimeException("RecordStore error");
            }
         }

         // The chosen name goes into the settings record so prepareScreen can offer it next time.
         Difficulty.settings.setLastName(screen.letterIndices);
         BaseScreen.saveRecord("settings", Difficulty.settings);
         // Selection moves to confirm, which refreshSelection then highlights.
         this.menu.selectedIndex = this.confirmItem;
         this.scoresSaved = true;
      }

      // The star key toggles music on this screen.
      if (key == Canvas.KEY_STAR) {
         BreakQuestMIDlet.toggleMusic();
      }

      // Every key, including those handled above, is then passed to the menu, followed by a
      // highlight refresh.
      this.menu.handleCommand(key);
      this.refreshSelection();
   }

   /**
    * Sets state 0 on confirm, cancel and every letter, then state 1 on whichever letter or confirm
    * item is selected. Cancel is never given state 1 here.
    */
   private void refreshSelection() {
      this.menu.controls[this.confirmItem].state = 0;
      this.menu.controls[this.cancelItem].state = 0;

      int i;
      for(i = 0; i < this.letterItems.length; ++i) {
         this.menu.controls[this.letterItems[i]].state = 0;
      }

      for(i = 0; i < this.letterItems.length; ++i) {
         if (this.menu.selectedIndex == this.letterItems[i]) {
            this.menu.controls[this.letterItems[i]].state = 1;
         }
      }

      if (this.menu.selectedIndex == this.confirmItem) {
         this.menu.controls[this.confirmItem].state = 1;
      }

   }

   public final void paint(Graphics graphics) {
      BreakQuestMIDlet.renderMenuBackground(graphics);

      for(int i = 0; i < this.letterIndices.length; ++i) {
         this.textBuffer.append(BreakQuestMIDlet.languageCharacters[this.letterIndices[i]]);
      }

      // charAt(0) needs at least one character, which the seven-letter loop always supplies.
      if (this.textBuffer.toString().charAt(0) == ' ' && this.menu.selectedIndex == 3) {
         nameBlank = true;
      } else {
         nameBlank = false;
      }

      // Emptying the buffer keeps the next frame from appending to this one's name.
      this.textBuffer.delete(0, this.textBuffer.length());
      this.menu.paint(graphics);
      // brackets around the name letters
      graphics.setColor(16777215);
      graphics.drawLine(this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 5, this.menu.controls[this.letterItems[0]].y - this.menu.controls[this.letterItems[0]].height / 2 - 2, this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 5, this.menu.controls[this.letterItems[0]].y + this.menu.controls[this.letterItems[0]].height / 2 + 1);
      graphics.drawLine(this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 5, this.menu.controls[this.letterItems[0]].y - this.menu.controls[this.letterItems[0]].height / 2 - 2, this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 3, this.menu.controls[this.letterItems[0]].y - this.menu.controls[this.letterItems[0]].height / 2 - 2);
      graphics.drawLine(this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 5, this.menu.controls[this.letterItems[0]].y + this.menu.controls[this.letterItems[0]].height / 2 + 1, this.menu.controls[this.letterItems[0]].x - this.menu.controls[this.letterItems[0]].width / 2 - 3, this.menu.controls[this.letterItems[0]].y + this.menu.controls[this.letterItems[0]].height / 2 + 1);
      // The right bracket mirrors the left one around the last letter.
      graphics.drawLine(this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 5, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y - this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 - 2, this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 5, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y + this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 + 1);
      graphics.drawLine(this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 5, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y - this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 - 2, this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 3, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y - this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 - 2);
      graphics.drawLine(this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 5, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y + this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 + 1, this.menu.controls[this.letterItems[this.letterItems.length - 1]].x + this.menu.controls[this.letterItems[this.letterItems.length - 1]].width / 2 + 3, this.menu.controls[this.letterItems[this.letterItems.length - 1]].y + this.menu.controls[this.letterItems[this.letterItems.length - 1]].height / 2 + 1);

      // underline the selected letter
      for(int i = 0; i < this.letterItems.length; ++i) {
         if (this.menu.selectedIndex == this.letterItems[i]) {
            graphics.setColor(16777215);
            graphics.drawLine(this.menu.controls[this.letterItems[i]].x - this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 4, this.menu.controls[this.letterItems[i]].x + this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 4);
            graphics.drawLine(this.menu.controls[this.letterItems[i]].x - this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 3, this.menu.controls[this.letterItems[i]].x - this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 4);
            graphics.drawLine(this.menu.controls[this.letterItems[i]].x + this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 3, this.menu.controls[this.letterItems[i]].x + this.menu.controls[this.letterItems[i]].width / 2, this.menu.controls[this.letterItems[i]].y + this.menu.controls[this.letterItems[i]].height / 2 + 4);
         }
      }

   }

   /**
    * Counts the input cooldown down, clamped at zero, and advances the menu's own timing.
    */
   public final void onTick(int elapsed) {
      this.cooldown -= elapsed;
      if (this.cooldown < 0) {
         this.cooldown = 0;
      }

      this.menu.tick(elapsed);
      if (this.scoresSaved) {
         // Set in onKeyPressed, so the switch to the high-score screen happens on the first tick
         // after a save.
         this.screenManager.show("HighScores", new Boolean(false));
      }

   }

   /**
    * The menu reports values here through the listener set in the constructor; they are ignored.
    */
   public final void onValue(int value) {
   }

   /**
    * The base class handles the pause first, then BreakQuestMIDlet.togglePause gets the same flag.
    */
   public final void setPaused(boolean paused) {
      super.setPaused(paused);
      BreakQuestMIDlet.togglePause(paused);
   }
}
