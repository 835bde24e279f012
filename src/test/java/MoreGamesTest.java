import static org.junit.Assert.*;

import org.junit.Test;

/** More games asks the phone to open the site link, then the game ends as the browser opens. */
public class MoreGamesTest
{
	@Test
	public void moreGamesOpensTheSiteAndEnds() throws Exception
	{
		// the JAD's SiteURL attribute, which this headless start has none of
		GameScreen.siteUrl = "http://localhost/more-games";
		GameScreen screen = Phone.toMainMenu( false );
		assertNotNull( "the page with the link", GameScreen.textPages[ 2 ] );
		assertEquals( 1, screen.menuTable[ 5 ][ 1 ] );
		Phone.choose( 5 );
		Phone.waitForEnd();
	}
}
