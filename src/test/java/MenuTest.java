/*
 * The main menu is worked through the same headless Phone harness: Continue, New game with its yes
 * or no question, the music setting, help with its cheat code, and Exit. The tests also check that
 * settings saved in the options store are read back by a new GameCanvas. Each test starts at the
 * menu or in play with a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 3 to 7, 14 and 15: the main menu's choices, the saved settings and the music.
 */
public class MenuTest {
	@Test
	public void continueShowsTheStartupScreenThenPlaysTheHighestLevelReached()
			throws Exception {
		Phone phone = Phone.atMenu();
		phone.set(phone.game, "highestLevel", new Integer(3));
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_STARTUP, phone.game.state);
		// The startup screen is still up after 20 frames; only then does play begin on level 3.
		phone.frames(20);
		assertEquals(GameCanvas.STATE_STARTUP, phone.game.state);
		phone.waitFor(GameCanvas.STATE_PLAY);
		assertEquals(3, phone.get("currentLevel"));
	}

	@Test
	public void newGameAsksOnlyWithProgressSavedAndYesResetsIt() throws Exception {
		Phone phone = Phone.atMenu();
		// With highest level 1 there is no progress to lose, so New game skips the question; the
		// pause menu's second entry then returns to the menu.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_STARTUP, phone.game.state);
		phone.waitFor(GameCanvas.STATE_PLAY);
		phone.tap('*');
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);

		phone.set(phone.game, "highestLevel", new Integer(3));
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_CONFIRM, phone.game.state);
		// Right selects 1 and left 0; confirming with 1 resets record 1 to level 1 and starts play
		// there.
		phone.tap(Phone.RIGHT);
		assertEquals(1, phone.get("yesNoSelection"));
		phone.tap(Phone.LEFT);
		assertEquals(0, phone.get("yesNoSelection"));
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.FIRE);
		assertEquals("1", phone.records()[1]);
		phone.waitFor(GameCanvas.STATE_PLAY);
		assertEquals(1, phone.get("currentLevel"));
	}

	@Test
	public void musicLabelCyclesOffOneTwoThreeAndEachChoiceIsSaved()
			throws Exception {
		Phone phone = Phone.atMenu();
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		// Music starts at level 1, so presses show 2, 3, OFF, 1 and save (i + 2) % 4: 2, 3, 0, 1.
		String[] labels = { "MUSIC 2", "MUSIC 3", "MUSIC OFF", "MUSIC 1" };
		for (int i = 0; i < labels.length; ++i) {
			phone.tap(Phone.FIRE);
			assertEquals(labels[i], ((String[]) phone.object(phone.game, "menuItems"))[2]);
			assertEquals(String.valueOf((i + 2) % 4), phone.records()[0]);
		}
	}

	@Test
	public void helpScrollsWithinItsLinesAndItsCodeTogglesCheatMode()
			throws Exception {
		Phone phone = Phone.atMenu();
		// Two steps up from Continue reach Help; one step up reaches Exit.
		phone.tap(Phone.UP);
		phone.tap(Phone.UP);
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_HELP_TEXT, phone.game.state);
		assertEquals(13, phone.get("helpPageCount"));
		// Twelve steps down stop the scroll at 9, and one step up goes back to 8.
		for (int i = 0; i < 12; ++i) {
			phone.tap(Phone.DOWN);
		}
		assertEquals(9, phone.get("helpScroll"));
		phone.tap(Phone.UP);
		assertEquals(8, phone.get("helpScroll"));
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_MENU, phone.game.state);
		assertEquals("", phone.game.getString("H0"));

		phone.tap(Phone.UP);
		phone.tap(Phone.UP);
		phone.tap(Phone.FIRE);
		// Typed on the help screen, this code returns to the menu with cheat mode on.
		String code = "*7474#";
		for (int i = 0; i < code.length(); ++i) {
			phone.tap(code.charAt(i));
		}
		assertEquals(GameCanvas.STATE_MENU, phone.game.state);
		assertTrue(((Boolean) phone.object(phone.game, "cheatMode")).booleanValue());
		phone.tap(Phone.FIRE);
		phone.waitFor(GameCanvas.STATE_PLAY);
		// Under cheat mode the walk to column 19 leaves energy at 100 and lives at 6, and '#'
		// jumps to the bonus screen.
		assertEquals(19, phone.walk(Phone.RIGHT));
		assertEquals(100, phone.game.getEnergy());
		assertEquals(6, phone.get("lives"));
		phone.tap('#');
		assertEquals(GameCanvas.STATE_BONUS, phone.game.state);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Phone phone = Phone.atMenu();
		phone.tap(Phone.UP);
		phone.tap(Phone.FIRE);
		phone.frames(5);
		// Exit clears the MIDlet's game and the host no longer holds this MIDlet as current.
		assertEquals(null, phone.midlet.game);
		assertFalse(MIDletBridge.getCurrentMIDlet() == phone.midlet);
	}

	@Test
	public void settingsAreReadBackOnTheNextStart() throws Exception {
		Phone phone = Phone.atMenu();
		assertEquals(1, phone.get("musicLevel"));
		assertEquals(1, phone.get("highestLevel"));
		assertEquals(1500, phone.get("highScore"));
		phone.set(phone.game, new String[] { "highestLevel", "highScore" },
				new Object[] { new Integer(4), new Integer(3000) });
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		// One music press saves the settings; the test expects the new highest level and high
		// score to be saved with the music level of 2.
		phone.tap(Phone.FIRE);
		GameCanvas next = new GameCanvas(phone.midlet);
		assertEquals(new Integer(2), phone.object(next, "musicLevel"));
		assertEquals(new Integer(4), phone.object(next, "highestLevel"));
		assertEquals(new Integer(3000), phone.object(next, "highScore"));
	}

	@Test
	public void levelMusicLoopsDuringPlayAndNothingPlaysWithMusicOff()
			throws Exception {
		Phone phone = Phone.playing();
		assertEquals(Player.STARTED, phone.music("bgmPlayer"));
		phone.frames(60);
		assertEquals(Player.STARTED, phone.music("bgmPlayer"));
		phone.tap('*');
		// Music level 0, set while paused, keeps the background music from starting on resume.
		phone.set(phone.game, "musicLevel", new Integer(0));
		phone.tap(Phone.FIRE);
		assertFalse(Player.STARTED == phone.music("bgmPlayer"));
	}
}
