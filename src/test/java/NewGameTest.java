import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game: the loading screen counts up, "press any key" waits, then play (state 8) opens on
 * the chapter's briefing, and in the demo the purchase reminder comes up at once; closed with
 * its soft key it returns to the main menu.
 */
public class NewGameTest
{
	@Test
	public void chapterLoadsThenBriefingAndTheDemoReminder() throws Exception
	{
		final GameScreen screen = Phone.toMainMenu( false );
		Phone.choose( 1 );
		int stages = 0;
		long end = System.currentTimeMillis() + 20000;
		while ( ( screen.loadingDigits == null || screen.loadingDigits[ 0 ] != 1 ) && System.currentTimeMillis() < end )
		{
			if ( screen.loadingDigits != null && screen.loadingDigits[ 0 ] == -1 )
				stages = Math.max( stages, screen.loadingDigits[ 1 ] );
			Thread.sleep( 5 );
		}
		assertTrue( "loading stages shown: " + stages, stages >= 5 );
		assertEquals( 8, screen.gameMode );
		assertTrue( "the player and the room's NPC", screen.actorCount >= 2 );
		// Props 4 and 5, the player's seat and the NPC's ledge, are plain props with seat cells.
		assertTrue( "the seat and the ledge", screen.gapTable[ 4 ] > 0 && screen.gapTable[ 5 ] > 0 );
		for ( int i = 0; i < 20 && !screen.briefingShown; i++ )
			Phone.press( Phone.FIRE );
		assertTrue( "the briefing", screen.briefingShown );
		assertEquals( 50, screen.talkId );
		Phone.closeReminder();
		assertNull( screen.errorLines );
	}
}
