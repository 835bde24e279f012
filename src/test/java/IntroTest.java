import static org.junit.Assert.*;

import org.junit.Test;

/** Intro, title and the start-up sound prompt lead to the main menu. */
public class IntroTest
{
	@Test
	public void titleAndSoundPromptLeadToTheMainMenu() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( true );
		assertTrue( GameScreen.soundEnabled );
		assertEquals( 1, Phone.row() );
		assertTrue( screen.texts.length >= 48 );
	}
}
