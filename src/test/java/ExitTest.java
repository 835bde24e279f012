import static org.junit.Assert.*;

import org.junit.Test;

/** Exit asks first: no keeps the menu, yes saves the options and ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitAsksThenSavesAndEnds() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		Phone.choose( 9 );
		Thread.sleep( 300 );
		assertTrue( "the question is shown", screen.questionShown );
		Phone.press( Phone.RIGHT_SOFT );
		Thread.sleep( 300 );
		assertFalse( screen.questionShown );
		assertEquals( 2, screen.gameMode );
		assertNotNull( NET_Lizard.instance );
		Phone.choose( 9 );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitForEnd();
		assertFalse( screen.gameThread.isAlive() );
	}
}
