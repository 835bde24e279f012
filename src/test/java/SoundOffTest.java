import static org.junit.Assert.*;

import org.junit.Test;

/** Sound off silences the game: the chapter's music stops with the effects. */
public class SoundOffTest
{
	@Test
	public void soundOffStopsTheChapterMusic() throws Exception
	{
		Phone.toMainMenu( true );
		Phone.newGame();
		assertNotNull( "the chapter's music", SoundPlayer.musicPlayers[ 0 ] );
		Phone.closeReminder();
		assertNotNull( "the menu's effect slot leaves the music", SoundPlayer.musicPlayers[ 0 ] );
		Phone.choose( 6 );
		Phone.choose( 11 );
		assertFalse( GameScreen.soundEnabled );
		assertNull( "the music is stopped", SoundPlayer.musicPlayers[ 0 ] );
	}
}
