import static org.junit.Assert.*;

import org.junit.Test;

/** The licence check stays in force: the game runs in demo mode from the demo table. */
public class DemoModeTest
{
	@Test
	public void theGameRunsInDemoMode() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		assertTrue( GameScreen.cheatUnlocked );
		assertTrue( screen.serverLines[ 0 ].length > 0 );
		assertEquals( "purchase offered", 1, screen.menuTable[ 4 ][ 1 ] );
		assertEquals( "continue hidden", 0, screen.menuTable[ 2 ][ 1 ] );
		assertEquals( "chapter select hidden", 0, screen.menuTable[ 3 ][ 1 ] );
	}
}
