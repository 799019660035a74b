/*
 * Drives a running game through the Phone helper by pressing keys and stepping frames, then reads
 * game fields to check score, shots, heat, time, the time stack and energy. Each test builds its
 * own game with Phone.playing(), so no state carries between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 8: playing a level, and the rules of shots, time and energy that play rests on.
 */
public class PlayTest {
	@Test
	public void playsLevelOneFromItsStartToTheBonusScreen() throws Exception {
		Phone phone = Phone.playing();
		assertEquals(1, phone.get("currentLevel"));
		assertEquals(19, phone.walk(Phone.RIGHT));
		assertEquals(100, phone.get("score"));
		assertEquals(6, phone.get("lives"));
		assertEquals(75, phone.get("energy"));
		assertEquals(1, phone.game.getStackSize());
		assertEquals(30, phone.game.getTime());

		phone.hold('3', 12);
		assertEquals(24, phone.walk(Phone.RIGHT));
		phone.tap(Phone.FIRE);
		phone.frames(4);
		assertEquals(1, phone.level().getHitCount());
		assertEquals(300, phone.get("score"));
		assertEquals(40, phone.walk('6'));
		phone.hold('3', 12);
		assertEquals(49, phone.walk(Phone.RIGHT));
		phone.hold(Phone.UP, 2);
		phone.walk(Phone.RIGHT);
		// Shots already reads 1 on entering the bonus state, but hits and accuracy are checked
		// only after two more frames.
		assertEquals(GameCanvas.STATE_BONUS, phone.game.state);
		assertEquals(1, phone.get("shots"));
		phone.frames(2);
		assertEquals(1, phone.get("hits"));
		assertEquals(100, phone.get("accuracyPercent"));
	}

	@Test
	public void noShotWhileOverheatedOrWithoutTime() throws Exception {
		final Phone phone = Phone.playing();
		// The forty presses run on the event thread with no frames between them, so heat cannot
		// cool during the burst and only 27 become shots.
		phone.onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < 40; ++i) {
					phone.game.keyPressed(Phone.FIRE);
				}
			}
		});
		assertTrue(phone.game.isOverheated());
		assertEquals(27, phone.get("shots"));
		assertTrue(phone.game.getTime() <= 73);
		// Cooling must finish first so that the next presses test only the time rule.
		while (phone.game.isOverheated()) {
			phone.frames(1);
		}
		// At 0 time, fire adds no shot; at 1 it adds one, so only zero time blocks firing.
		phone.press("timeLeft", new Integer(0), Phone.FIRE);
		assertEquals(27, phone.get("shots"));
		phone.press("timeLeft", new Integer(1), Phone.FIRE);
		assertEquals(28, phone.get("shots"));
	}

	@Test
	public void aTimeItemPushesItsTimeAndTheSavedTimeComesBackWhenItIsSpent()
			throws Exception {
		Phone phone = Phone.playing();
		phone.tap(Phone.FIRE);
		phone.walk(Phone.RIGHT);
		assertEquals(1, phone.game.getStackSize());
		assertEquals(30, phone.game.getTime());
		// Firing with one tick left empties the stack and brings the saved time back to at least
		// 98.
		phone.press("timeLeft", new Integer(1), Phone.FIRE);
		assertEquals(0, phone.game.getStackSize());
		assertTrue(phone.game.getTime() >= 98);
		phone.set(phone.game, "timeLeft", new Integer(90));
		phone.frames(25);
		assertTrue(phone.game.getTime() > 90);
	}

	@Test
	public void noEnergyLeftPlaysTheDeathJingleThenCostsALifeAndRestartsTheLevel()
			throws Exception {
		Phone phone = Phone.playing();
		phone.walkTo(Phone.RIGHT, 7);
		phone.set(phone.game, "energy", new Integer(20));
		// Energy falls from 20 to -5, so this step costs 25.
		assertEquals(9, phone.walk(Phone.RIGHT));
		assertEquals(-5, phone.game.getEnergy());
		assertEquals(Player.STARTED, phone.music("deathJingle"));
		// Forty-five frames let the jingle end before the level restarts.
		phone.frames(45);
		assertEquals(GameCanvas.STATE_PLAY, phone.game.state);
		assertEquals(4, phone.get("lives"));
		assertEquals(100, phone.game.getEnergy());
		assertEquals(1, phone.levelInt("playerX"));
		assertEquals(11, phone.levelInt("playerY"));
	}
}
