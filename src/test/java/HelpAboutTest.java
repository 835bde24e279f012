import static org.junit.Assert.*;

import org.junit.Test;

/** Help and About show their text pages, scroll and are left with the soft key. */
public class HelpAboutTest
{
	@Test
	public void helpAndAboutPagesScrollAndClose() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		int[][] pages = { { 7, 0 }, { 8, 1 } };
		for ( int[] page : pages )
		{
			Phone.choose( page[ 0 ] );
			Thread.sleep( 300 );
			assertEquals( 2, screen.menuMode );
			assertSame( GameScreen.textPages[ page[ 1 ] ], screen.listItems );
			Phone.press( Phone.DOWN );
			assertEquals( 1, screen.scrollOffset );
			Phone.press( Phone.UP );
			assertEquals( 0, screen.scrollOffset );
			Phone.press( Phone.RIGHT_SOFT );
			assertEquals( 0, screen.menuMode );
			assertNull( screen.listItems );
		}
		// the pages are wrapped by the same reader, which takes a lone line feed as a break
		Phone.call( "wrapText", "ab\ncd" );
		assertArrayEquals( new String[] { "ab", "cd" }, screen.wrappedLines );
	}
}
