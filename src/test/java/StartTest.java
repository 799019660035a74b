/*
 * Checks the start-up path from a fresh Phone through intro and title to the menu, then how menu
 * keys move the highlight and pick an entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 and 2: the start through intro, title and loading to the main menu, and the menu's keys.
 */
public class StartTest {
	@Test
	public void startShowsIntroTitleAndTheMenuOfTextMenu() throws Exception {
		Phone phone = new Phone();
		// Real time is measured: 121 frames at 20 a second is about 6050 ms, and the 5000 to 8000
		// window allows for slack.
		long start = System.currentTimeMillis();
		phone.waitFor(GameCanvas.STATE_TITLE);
		long intro = System.currentTimeMillis() - start;
		assertTrue("121 frames at 20 a second, not " + intro + " ms", intro > 5000
				&& intro < 8000);
		phone.waitFor(GameCanvas.STATE_MENU);
		assertTrue(phone.game.getSceneManager().getAnimation(4) != null);
		String[] labels = (String[]) phone.object(phone.game, "menuItems");
		assertEquals("CONTINUE", labels[0]);
		assertEquals("NEW GAME", labels[1]);
		assertEquals("MUSIC 1", labels[2]);
		assertEquals("HELP", labels[3]);
		assertEquals("EXIT", labels[4]);
	}

	@Test
	public void menuHighlightWrapsBothWaysAndFirePicks() throws Exception {
		// From 0, up wraps to 4 and down wraps back to 0; three presses of 8 reach 3, and 2 steps
		// back to 2.
		Phone phone = Phone.atMenu();
		phone.tap(Phone.UP);
		assertEquals(4, phone.get("selectedIndex"));
		phone.tap(Phone.DOWN);
		assertEquals(0, phone.get("selectedIndex"));
		phone.tap('8');
		phone.tap('8');
		phone.tap('8');
		phone.tap('2');
		assertEquals(2, phone.get("selectedIndex"));
		// Down reaches HELP at 3, 5 picks it, and two frames let the state change.
		phone.tap(Phone.DOWN);
		phone.tap('5');
		phone.frames(2);
		assertEquals(GameCanvas.STATE_HELP_TEXT, phone.game.state);
	}
}
