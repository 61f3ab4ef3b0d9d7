/*
 * Shows a two-page help screen: page 0 holds plain description text, and page 1 lists powerups
 * with an icon beside each entry. Left or right flips the page, up or down scrolls the text, and
 * the arrow control matching the held key is highlighted through updateSelection. On page 1,
 * scrollOffsets holds the y of each icon and moves by one font line whenever the text scrolls, so
 * icons track their entries. Two timers, counted down in onTick, throttle page flips and scroll
 * steps. The -7 key requests exit, which onTick carries out by showing "MainMenu".
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.ControlGroup;
import unnamed.IntListener;
import unnamed.Sprite;
import unnamed.TextRenderer;
import unnamed.Units;
import unnamed.ResourceManager;
import framework.BaseScreen;
import framework.ScreenManager;

public final class HelpScreen extends BaseScreen implements IntListener
{
	private boolean exitRequested = false;

	/**
	 * Milliseconds until the next page flip is allowed; handleInput resets it to 200 after each
	 * flip.
	 */
	private int blinkTimer = 200;
	/**
	 * Milliseconds until the next scroll step; reset to 50 after each step.
	 */
	private int repeatTimer = 50;
	private int descriptionTop;

	private TextRenderer font;

	/**
	 * Screen y of each of the 41 powerup icons; index i is also the frame drawn from
	 * powerupsImage.
	 */
	private int[] scrollOffsets = new int[41];
	private int backItem, playItem, nextItem, prevItem, infoItem, descriptionItem, scrollDownItem;
	private int page = 0;

	private Sprite powerupsImage;

	private ControlGroup menu;

	public HelpScreen(String _id, ScreenManager _manager)
	{
		super(_id, _manager);

		this.font = TextRenderer.getInstance();
		
		try
		{
			int[] rowHeights = new int[] {11, 15, 5, -1, 8, 10};
			int[] columnWidths = new int[] {15, -1, 15};
			
			Sprite scrollsLeft = (Sprite)ResourceManager .getInstance().getResource("MENU_SCROLLS_LEFT", BreakQuestMIDlet.menusResourcesPoolId);
			Sprite scrollsRight = (Sprite)ResourceManager .getInstance().getResource("MENU_SCROLLS_RIGHT", BreakQuestMIDlet.menusResourcesPoolId);			
			Sprite scrollsUp = (Sprite)ResourceManager .getInstance().getResource("MENU_SCROLLS_UP", BreakQuestMIDlet.menusResourcesPoolId);
			Sprite scrollsDown = (Sprite)ResourceManager .getInstance().getResource("MENU_SCROLLS_DOWN", BreakQuestMIDlet.menusResourcesPoolId);
			

			powerupsImage = (Sprite)ResourceManager.getInstance().getResource("POWERUPS", BreakQuestMIDlet.commonResourcesPoolId);

			menu = ControlGroup .create(8, rowHeights, columnWidths, 208, 208, (byte)0, (byte)0);
			menu.listener = this;
			int offs = 0;

			menu.addControl(4, 100, 10, -1, 0, 1, 18, 18, null, Config.menuTitle[GameSettings.language], 0, 0);

			prevItem = menu.addControl(4, 10, 10, -1, 1, 0, 20, 18, scrollsLeft, null, 0, 0);

			infoItem = menu.addControl(4, 20, 20, -1, 1, 1, 18, 18, null, Config.pageTitles[GameSettings.language][1], 0, 0);
			// Shows the first page's title until loadDescription sets the title for the current
			// page.
			menu.controls[infoItem].text = Config.pageTitles[GameSettings.language][0];


			scrollDownItem = menu.addControl(4, 10, 10, -1, 1, 2, 17, 18, scrollsRight, null, 0, 0);

			playItem = menu.addControl(4, 100, 10, -1, 2, 2, 10, 10, scrollsUp, null, 0, 0);

			// 73 * 65536 / Units.hundred is a 16.16 fixed-point ratio; multiplying and shifting
			// right by 16 drops its fraction bits.
			offs = ((208 << Units. shift) * (73 * 65536 / Units. hundred)) >> 16;

			int sh = ((208 << Units. shift) * (63 * 65536 / Units. hundred)) >> 16;

			descriptionItem = menu.addScrollBox(offs, sh, -1, 2, 1, 9, 9, Config.descriptionText[GameSettings.language], 0);
			nextItem = menu.addControl(4, 100, 10, -1, 4, 2, 10, 10, scrollsDown, null, 0, 0);
			backItem = menu.addControl(4, 100, 10, -1, 5, 2, 20, 20, null, Config.backLabel[GameSettings.language], 0, 5);

			// Taken after layout; it is the base for scrollOffsets and for the visibility test in
			// paint.
			descriptionTop = menu.controls[descriptionItem].y;
		}
		catch(Exception _e)
		{
			_e.printStackTrace();
			throw new RuntimeException();
		}
	}

	private void updateSelection()
	{
		// Every arrow and label is reset first, so at most one is highlighted; a selectedIndex of
		// -1 leaves all unlit.
		menu.controls[backItem].state = 0;
		menu.controls[playItem].state = 0;
		menu.controls[nextItem].state = 0;
		menu.controls[prevItem].state = 0;
		menu.controls[infoItem].state = 0;
		menu.controls[scrollDownItem].state = 0;

		if(menu.selectedIndex == backItem)
		{
			menu.controls[backItem].state = 1;
		}
		else if(menu.selectedIndex == playItem)
		{
			menu.controls[playItem].state = 1;
		}
		else if(menu.selectedIndex == nextItem)
		{
			menu.controls[nextItem].state = 1;
		}
		else if(menu.selectedIndex == prevItem)
		{
			menu.controls[prevItem].state = 1;
		}
		else if(menu.selectedIndex == infoItem)
		{
			menu.controls[infoItem].state = 1;
		}
		else if(menu.selectedIndex == scrollDownItem)
		{
			menu.controls[scrollDownItem].state = 1;
		}
	}

	private void updateScrollOffsets()
	{
		int i = 0;
		// Each entry starts three font lines below the previous one, less 2 pixels, matching
		// loadDescription's three-line padding; with a frameHeight of 10, entry 2 sits at
		// descriptionTop + 58.
		for(; i < 41; i++)
			scrollOffsets[i] = descriptionTop + menu.controls[descriptionItem].normalFont.frameHeight * i * 3 - 2;

	}

	public final boolean prepareScreen(Object _params)
	{
		updateScrollOffsets();

		page = 0;
		exitRequested = false;
		menu.selectedIndex = -1;

		updateSelection();

		loadDescription();

		ScreenManager .clearKeys();

		return true;
	}

	public final void onKeyPressed(int i)
	{
		// Selecting Back here keeps it highlighted, because handleInput's idle branch restores it
		// while exitRequested is set.
		if(i == -7)
		{
			exitRequested = true;
			menu.selectedIndex = backItem;
		}

		if(i == '*')
			BreakQuestMIDlet.toggleMusic();

		menu.handleCommand(i);        
		
		updateSelection();
	}

	private void loadDescription()
	{
		menu.controls[infoItem].text = Config.pageTitles[GameSettings.language][page];
		menu.controls[infoItem].layout(0, 0, font);

		if(page == 1)
		{
			StringBuffer buffer;
			buffer = new StringBuffer("");

			int length = Config.powerupDescriptions[GameSettings.language].length;
			for(int i = 0; i < length; i++)
			{
				StringBuffer line = Config.powerupDescriptions[GameSettings.language][i];
				int count = font.countWrappedLines(menu.controls[descriptionItem].width, menu.controls[descriptionItem].height, line, false);

				buffer.append(line);
				// Pads each entry to three lines, since a one-line entry gains two blank lines and
				// a two-line entry gains one. Icons stay aligned only while every entry wraps to
				// at most three lines.
				if(count == 1)
					buffer.append("\n\n\n");
				else if(count == 2)
					buffer.append("\n\n");
				else
					buffer.append("\n");
			}

			menu.controls[descriptionItem].text = buffer;
		}
		else
		{
			menu.controls[descriptionItem].text = Config.descriptionText[GameSettings.language];
		}

		// lineCount bounds downward scrolling in handleInput.
		menu.controls[descriptionItem].lineCount = font.countWrappedLines(menu.controls[descriptionItem].width, menu.controls[descriptionItem].height, menu.controls[descriptionItem].text, (menu.controls[descriptionItem].flags & 2) != 0);
		menu.controls[descriptionItem].scrollOffset = 0;

		// Scrolling was reset to zero, so the icon positions are rebuilt to match.
		if(page == 1)
			updateScrollOffsets();

	}

	public final void handleInput()
	{
		int _keyStates = screenManager.getKeyStates();

		if(((_keyStates & GameCanvas.LEFT_PRESSED) != 0) || ((_keyStates & GameCanvas.RIGHT_PRESSED) != 0))
		{
			// Paging
			if(blinkTimer <= 0)
			{
				// With only two pages, either arrow toggles between 0 and 1.
				page = (page ^ 1);

				loadDescription();

				if((_keyStates & GameCanvas.LEFT_PRESSED) != 0)
					menu.selectedIndex = prevItem;
				else
					menu.selectedIndex = scrollDownItem;
				
				blinkTimer = 200;
			}
		}
		else
		{
			if((_keyStates & GameCanvas.UP_PRESSED) != 0)
			{
				// Move up
				if(repeatTimer <= 0)
				{
					menu.selectedIndex = playItem;

					// Icons shift only while the decremented offset is still zero or more, so they
					// stop moving at the top.
					menu.controls[descriptionItem].scrollOffset--;
					if(menu.controls[descriptionItem].scrollOffset >= 0)
					{
						for(int i = 0; i < 41; i++)
							scrollOffsets[i] += menu.controls[descriptionItem].normalFont.frameHeight;
					}
					repeatTimer = 50;
				}
			}
			else if((_keyStates & GameCanvas.DOWN_PRESSED) != 0)
			{
				// Move down
				if(repeatTimer <= 0)
				{
					menu.selectedIndex = nextItem;

					menu.controls[descriptionItem].scrollOffset++;
					// Icons shift only while the visible window, offset plus pageLines, stays
					// within lineCount.
					if((menu.controls[descriptionItem].scrollOffset + menu.controls[descriptionItem].pageLines) <= menu.controls[descriptionItem].lineCount)
					{
						for(int i = 0; i < 41; i++)
							scrollOffsets[i] -= menu.controls[descriptionItem].normalFont.frameHeight;
					}
					repeatTimer = 50;
				}
			}
			else
			{
				// With no key held, the highlight clears unless an exit is pending.
				menu.selectedIndex = -1;
				if(exitRequested)
					menu.selectedIndex = backItem;
			}
		}

		updateSelection();
	}

	public final void onValue(int _value) { }

	public final void paint(Graphics _g)
	{
		BreakQuestMIDlet. renderMenuBackground(_g);

		menu.paint(_g);

		if(page == 1)
		{
			// draw the powerup icons next to the visible description lines
			for(int i = 0; i < 41; i++)
			{
				// Draws icon i only when it overlaps the description box, with 5 pixels of slack,
				// placing it 5 pixels left of the box.
				if(scrollOffsets[i] + powerupsImage.frameHeight - 5 > descriptionTop &&
						scrollOffsets[i] < descriptionTop + menu.controls[descriptionItem].height - powerupsImage.frameHeight + 5)
				{
					powerupsImage .drawFrame(_g, (menu.controls[descriptionItem].x - powerupsImage.frameWidth) - 5, scrollOffsets[i], i, 4);
				}
			}
		}
	}

	public final void onTick(int _deltaTime)
	{
		// Both timers are clamped at zero so long frames cannot push them far negative.
		blinkTimer -= _deltaTime;
		if(blinkTimer < 0)
			blinkTimer = 0;

		repeatTimer -= _deltaTime;
		if(repeatTimer < 0)
			repeatTimer = 0;

		menu.tick(_deltaTime);

		if(exitRequested)
			screenManager.show("MainMenu");
	}

	public final void setPaused(boolean _paused)
	{
		super.setPaused(_paused);
		BreakQuestMIDlet . togglePause(_paused);
	}

}
