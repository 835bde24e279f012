import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** Sound off silences the game: the chapter's music stops with the effects. */
public class SoundOffTest
{
	@Test
	public void soundOffStopsTheChapterMusic() throws Exception
	{
		final GameScreen screen = Phone.toMainMenu( true );
		Phone.newGame();
		assertNotNull( "the chapter's music", SoundPlayer.player[ 0 ] );
		Phone.waitFor( "the purchase reminder", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.errorLines != null;
			}
		}, 5000 );
		Thread.sleep( 1000 );
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitForMode( 2, 5000 );
		Phone.waitFor( "the main menu", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.commandSeq != null;
			}
		}, 5000 );
		assertNotNull( "the menu's effect slot leaves the music", SoundPlayer.player[ 0 ] );
		Phone.choose( 6 );
		Phone.choose( 11 );
		assertFalse( GameScreen.soundEnabled );
		assertNull( "the music is stopped", SoundPlayer.player[ 0 ] );
	}
}
