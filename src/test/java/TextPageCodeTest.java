/*
 * On the About page, '#' then '3' sets no code, while '#', '2' and '5' set codeFlags[0], close the
 * page and show every chapter row from 12 to 17 in menuTable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A code typed at the top of the About page: '#', then two digits. */
public class TextPageCodeTest
{
	@Test
	public void codeTwoFiveUnlocksEveryChapterRow() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		Phone.choose( 8 );
		Thread.sleep( 300 );
		Phone.press( Phone.POUND );
		Phone.press( '3' );
		assertFalse( "3 starts no code", GameScreen.codeFlags[ 0 ] );
		Phone.press( Phone.POUND );
		Phone.press( '2' );
		Phone.press( '5' );
		Thread.sleep( 300 );
		assertTrue( GameScreen.codeFlags[ 0 ] );
		assertEquals( "the page closes", 0, screen.menuMode );
		for ( int row = 12; row <= 17; row++ )
			assertEquals( 1, screen.menuTable[ row ][ 1 ] );
	}
}
