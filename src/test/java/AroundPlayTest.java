/*
 * Each test runs the game in the headless host through Phone. It presses keys and sets the game's
 * private fields on the display's event thread, between frames. It then checks the state, fields,
 * saved records and music players against the expected figures. Phone.playing and Phone.atMenu
 * each end the game a previous test left running, so every test starts from a fresh MIDlet and the
 * saved settings it loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 9 to 13: the last life lost, the bonus screen and the next level, the ending, game over and
 * pause; and the accuracy and grade figures of the bonus screen.
 */
public class AroundPlayTest {
	@Test
	public void theLastLifeLostShowsGameOverThenSavesTheNewHighScore()
			throws Exception {
		Phone phone = Phone.playing();
		// Lives, energy and score are set between frames so that the next step on reaches game
		// over with a known score.
		phone.set(phone.game, "lives", new Integer(1));
		phone.walkTo(Phone.RIGHT, 7);
		phone.set(phone.game, new String[] { "energy", "score" }, new Object[] {
				new Integer(20), new Integer(2000) });
		// The step right from column 7 must take the last of the 20 energy, or the wait below
		// times out after a minute.
		phone.walk(Phone.RIGHT);
		phone.waitFor(GameCanvas.STATE_GAME_OVER);
		assertEquals(0, phone.get("lives"));
		phone.waitFor(GameCanvas.STATE_MENU);
		assertEquals(2000, phone.get("highScore"));
		// Record 2 of the options store holds the high score as text; record 0 holds the music
		// level and record 1 the highest level.
		assertEquals("2000", phone.records()[2]);
		assertNull(phone.level());
		// After game over the menu's first entry is Continue again and no level is left loaded.
		assertEquals("CONTINUE", ((String[]) phone.object(phone.game, "menuItems"))[0]);
	}

	@Test
	public void levelCompleteCountsTheBonusThenPlaysTheNextLevel()
			throws Exception {
		Phone phone = Phone.playing();
		// Cheat mode is what lets the '#' tap below end the level at once.
		phone.set(phone.game, "cheatMode", Boolean.TRUE);
		phone.walk(Phone.RIGHT);
		phone.hold('3', 12);
		phone.walk(Phone.RIGHT);
		// Two shots, four frames apart; only one may hit, so the bonus screen shows 2 shots, 1 hit
		// and 1 * 100 / 2 = 50 percent.
		phone.tap(Phone.FIRE);
		phone.frames(4);
		phone.tap(Phone.FIRE);
		phone.tap('#');
		assertEquals(GameCanvas.STATE_BONUS, phone.game.state);
		assertEquals(Player.STARTED, phone.music("completeJingle"));
		phone.frames(3);
		assertEquals(2, phone.get("shots"));
		assertEquals(1, phone.get("hits"));
		assertEquals(50, phone.get("accuracyPercent"));
		// stateTimer 402 is the point the test waits for, by which the bonus is counted into the
		// score and the next level is saved as record 1.
		phone.until("stateTimer", 402);
		assertEquals(300 + 500 + 500, phone.get("score"));
		assertEquals(2, phone.get("currentLevel"));
		assertEquals("2", phone.records()[1]);
		phone.frames(5);
		// The bonus screen stays up until fire is pressed; the score of 1300 carries into the next
		// level, which starts with the player in column 1.
		assertEquals(GameCanvas.STATE_BONUS, phone.game.state);
		phone.tap(Phone.FIRE);
		phone.waitFor(GameCanvas.STATE_PLAY);
		assertEquals(1300, phone.get("score"));
		assertEquals(1, phone.levelInt("playerX"));
	}

	@Test
	public void theLastLevelEndsWithTheRollThenGameOverAndTheMenu()
			throws Exception {
		Phone phone = Phone.atMenu();
		// Highest level 11 makes Continue start level 11, and cheat mode lets '#' finish it at
		// once.
		phone.set(phone.game, new String[] { "highestLevel", "cheatMode" },
				new Object[] { new Integer(11), Boolean.TRUE });
		phone.tap(Phone.FIRE);
		phone.waitFor(GameCanvas.STATE_PLAY);
		assertEquals(11, phone.get("currentLevel"));
		phone.tap('#');
		phone.waitFor(GameCanvas.STATE_ENDING);
		assertEquals(500, phone.get("score"));
		assertEquals(11, phone.get("highestLevel"));
		assertEquals(5, phone.get("helpPageCount"));
		assertEquals("WELL DONE", phone.game.getString("H0"));
		phone.waitFor(GameCanvas.STATE_GAME_OVER);
		// Help string H0 shows the ending text only during the ending and is empty again by game
		// over.
		assertEquals("", phone.game.getString("H0"));
		phone.waitFor(GameCanvas.STATE_MENU);
	}

	@Test
	public void pauseShowsItsMenuOverThePreviewThenResumesOrQuits()
			throws Exception {
		Phone phone = Phone.playing();
		// Walking right from the start stops at column 19.
		assertEquals(19, phone.walk(Phone.RIGHT));
		phone.tap('*');
		assertEquals(GameCanvas.STATE_PAUSE, phone.game.state);
		assertFalse(Player.STARTED == phone.music("bgmPlayer"));
		phone.frames(3);
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_PLAY, phone.game.state);
		assertEquals(Player.STARTED, phone.music("bgmPlayer"));
		// The pause keeps the player's column, and music starts again on resume.
		assertEquals(19, phone.levelInt("playerX"));
		// Holding '3' lets the next walk get past column 19, where it stopped before, as far as
		// column 24.
		phone.hold('3', 12);
		assertEquals(24, phone.walk(Phone.RIGHT));

		phone.tap('*');
		// The second pause entry quits to the menu, dropping the level and the score.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_MENU, phone.game.state);
		assertNull(phone.level());
		assertEquals(0, phone.get("score"));
	}

	@Test
	public void theHostPausingPlayShowsThePauseMenuAndRestartingRebuildsTheMusic()
			throws Exception {
		final Phone phone = Phone.playing();
		Object music = phone.object(phone.game, "bgmPlayer");
		// pauseApp and startApp run on the event thread, as the host would call them.
		phone.onEventThread(new Runnable() {
			public void run() {
				MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
			}
		});
		assertEquals(GameCanvas.STATE_PAUSE, phone.game.state);
		phone.onEventThread(new Runnable() {
			public void run() {
				try {
					MIDletBridge.getMIDletAccess(phone.midlet).startApp();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Restarting must build a new background music player rather than reuse the old one.
		assertFalse(music == phone.object(phone.game, "bgmPlayer"));
		phone.tap(Phone.FIRE);
		assertEquals(GameCanvas.STATE_PLAY, phone.game.state);
		assertEquals(Player.STARTED, phone.music("bgmPlayer"));
	}

	@Test
	public void accuracyIsTheShareOfShotsThatHitRoundedDown() throws Exception {
		Phone phone = Phone.playing();
		Level level = phone.level();
		// Each case is shots fired, hits and expected percent; 2 of 3 gives 66.67, shown as 66.
		int[][] cases = { { 7, 7, 100 }, { 6, 3, 50 }, { 3, 2, 66 } };
		for (int i = 0; i < cases.length; ++i) {
			phone.set(level, "hitCount", new Integer(cases[i][1]));
			// The bonus screen is entered directly with stateTimer 0 and the level that holds the
			// hit count.
			phone.set(phone.game, new String[] { "shots", "activeLevel",
					"stateTimer", "state" }, new Object[] { new Integer(cases[i][0]),
					level, new Integer(0), new Byte(GameCanvas.STATE_BONUS) });
			phone.frames(3);
			assertEquals(cases[i][2], phone.get("accuracyPercent"));
		}
	}

	@Test
	public void gradeBonusFollowsTheEnergyUsed() throws Exception {
		Phone phone = Phone.playing();
		// Each case is energy used and the expected score; with score 0 before, the score read
		// after two frames from stateTimer 220 is the grade bonus alone, and 41 used earns
		// nothing.
		int[][] cases = { { 0, 500 }, { 20, 300 }, { 40, 100 }, { 41, 0 } };
		for (int i = 0; i < cases.length; ++i) {
			phone.set(phone.game, new String[] { "score", "startEnergy", "energy",
					"energyLost", "stateTimer", "state" }, new Object[] {
					new Integer(0), new Integer(100), new Integer(100 - cases[i][0]),
					new Integer(0), new Integer(220), new Byte(GameCanvas.STATE_BONUS) });
			phone.frames(2);
			assertEquals(cases[i][1], phone.get("score"));
		}
	}
}
