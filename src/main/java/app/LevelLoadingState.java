/*
 * Shows a loading screen between the menus and the game. prepareScreen stops music, frees menu
 * resources, unpacks the parameter array (difficulty Byte, level Short, hard-mode Boolean,
 * GameRecord) and starts loading the level's resource file with this screen as requester. The
 * loader calls loadUnknownResource for the two custom resource types and
 * onResourcesLoadingProgress as it goes. When progress reaches 100, the next onTick shows "Game".
 * paint draws the caption and a vertical progress bar in one of two layouts chosen by the mirrored
 * setting.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.Board;
import unnamed.MidiPlayer;
import unnamed.ResourceManager;
import unnamed.ResourcesRequester;
import unnamed.Sprite;
import unnamed.TextRenderer;
import unnamed.Physics;
import framework.BaseScreen;
import framework.ScreenManager;

public final class LevelLoadingState extends BaseScreen implements ResourcesRequester
{
	private GameRecord levelParams;

	private boolean loaded = false;
	private int progress;
	private Boolean hardMode;
	private Byte difficultyByte;
	private short level, levelId;
	/**
	 * Id of the first resource reported, or -1 until the first progress callback; it is handed on
	 * to "Game".
	 */
	private short progressStart = -1;

	private int leftTextLength = Config.loadingText[GameSettings.language].length(), rightTextLength = Config.levelText[GameSettings.language].length(),
	            leftTextWidth, rightTextWidth, lineHeight, levelCode,
				barX, barTop;

	private Sprite normalFont;

	public LevelLoadingState(String _id, ScreenManager _manager)
	{
		super(_id, _manager);

		normalFont = (Sprite)ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
	}

	public final boolean prepareScreen(Object _params)
	{
		MidiPlayer .stop();
		BreakQuestMIDlet.releaseMenusResources();

		Object array[] = (Object[])_params;
		difficultyByte = (Byte)array[0];
		level = levelId = ((Short)array[1]).shortValue();
		hardMode = (Boolean)array[2];
		levelParams = (GameRecord)array[3];
		progressStart = -1;

		progress = 0;
		loaded = false;

		TextRenderer.getInstance().setFont(normalFont);

		leftTextWidth = TextRenderer. getInstance().getCharsWidth(leftTextLength);
		rightTextWidth = TextRenderer. getInstance().getCharsWidth(rightTextLength);
		lineHeight = TextRenderer. getInstance().getLinesHeight(2);

		barTop = 64;
		barX = 110;
		
		// Writes the level as two decimal digits into the last two characters (48 is '0'), so
		// level 7 gives "07"; this holds only for levels 0 to 99.
		Config.levelText[GameSettings.language].setCharAt(rightTextLength-2, (char)((48+(level/10))));
		Config.levelText[GameSettings.language].setCharAt(rightTextLength-1, (char)((48+(level%10))));

		// 0 selects the first layout in paint; any other value selects the flipped one.
		levelCode = Difficulty.settings.getMirrored();

		// these levels load each other's resource files
		if(level == 1) levelId = 12;
		if(level == 12) levelId = 1;
		if(level == 3) levelId = 29;
		if(level == 29) levelId = 3;
		if(level == 6) levelId = 15;
		if(level == 15) levelId = 6;
		if(level == 7) levelId = 18;
		if(level == 18) levelId = 7;


		ResourceManager.getInstance().startLoading(this, "/game/levels/level" +levelId+ ".res", (short)1);

		return true;
	}

	public final void handleInput()
	{
		ScreenManager.clearKeys();
	}

	public final void onKeyPressed(int i)
	{
		if(i == '*')
			BreakQuestMIDlet.toggleMusic();
	}

	public final void onTick(int _deltaTime)
	{
		if(loaded)
		{
			// The parameter order here is what "Game" receives; the record reference is dropped
			// once it is passed on.
			screenManager.show("Game", new Object[] {difficultyByte, new Short(progressStart), new Short(level), hardMode, levelParams});
			levelParams = null;
		}
		else
		{
			// Blocks the tick for 50 ms on each pass while loading continues.
			try { Thread.sleep(50L); } catch(InterruptedException _ex) { }
		}
	}

	public final void paint(Graphics _g)
	{
		BreakQuestMIDlet .renderMenuBackground(_g);

		_g.setColor(474986);

		int midX = 208>>1;
		int leftX = 0, rightX = 0;
		int y = midX - lineHeight - 14;

		TextRenderer.getInstance().setFont(normalFont);

		if(levelCode == 0)
		{
			leftX = midX - (leftTextWidth>>1);
			TextRenderer .getInstance().drawAlignedText(_g, leftX, y, Config.loadingText[GameSettings.language], (byte)1);

			rightX = midX - (rightTextWidth>>1);
			TextRenderer .getInstance().drawAlignedText(_g, rightX, y + (lineHeight>>1) +3, Config.levelText[GameSettings.language], (byte)1);


			// Draw the progress bar
			_g.drawRect(barX, 208 - barTop - 80, 14, 80);

			_g.setColor(15575852);

			int barY = progress * 73 / 100;
			_g.fillRect(barX +4, 208 - (barTop + 4) - barY, 7, barY);

			int y2;
			_g.setColor(5538483);
			for(int i = barTop+10; i < (barTop + 80); i +=6)
			{
				// Mirrors each tick mark's y so the marks run bottom-up like the fill.
				y2 = 208 -1 - i;
				_g.drawLine(barX +1, y2, barX + 14 -2, y2);
			}
		}
		else
		{
			leftX = midX - (leftTextWidth>>1);
			TextRenderer .getInstance().drawAlignedText(_g, leftX, y, Config.loadingText[GameSettings.language], (byte)0);

			rightX = midX - (rightTextWidth>>1);
			TextRenderer .getInstance().drawAlignedText(_g, rightX, y + (lineHeight>>1) +3, Config.levelText[GameSettings.language], (byte)0);


			// Draw the progress bar
		    _g.drawRect(208 - barX - 14, barTop, 14, 80);

			_g.setColor(15575852);

			int barY = progress * 73 / 100;
			_g.fillRect(208 - barX - 14 +4, barTop +4, 7, barY);

			int y2 = 0;
			_g.setColor(5538483);
			for(int i = barTop+10; i < (barTop + 80); i +=6)
			{
				y2 = i;
				_g.drawLine(208 -1 - barX, y2, 208 - barX - 14 +2, y2);
			}
			
		}

		// Checked on every paint; any "Error" in the debug string switches to the error screen.
		if(BreakQuestMIDlet.debugString.indexOf("Error") != -1)
			screenManager.show("ErrorAppState", BreakQuestMIDlet.debugString);
	}

	public final Object loadUnknownResource(short _id, String _key, String _type, String _fileName, String _totalEntries)
	{
		if(_type.equals("BREAKQUEST_BOARD"))
			return Board .load(_fileName, _id);

		if(_type.equals("SIMPLE_ANIMATION"))
			return Physics .createAnimation(_id, _key, _fileName, _totalEntries, false);

		// Any type other than the two handled aborts loading with an exception.
		throw new RuntimeException("Unknown resource type: "+_type);
	}

	public synchronized final void onResourcesLoadingProgress(short _id, short _progress, String _key)
	{
		if(progressStart == -1)
			progressStart = _id;

		progress = _progress;

		// Loading counts as done only when progress equals exactly 100.
		if(progress == '\u0064')
			loaded = true;
	}

	public final void setPaused(boolean _paused)
	{
		super.setPaused(_paused);
		BreakQuestMIDlet . togglePause(_paused);
	}

}
