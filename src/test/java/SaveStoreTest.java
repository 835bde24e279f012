import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Saved games: a fresh store holds nothing to continue; starting a chapter saves it, and the
 * record the save writes is the one the next start reads.
 */
public class SaveStoreTest
{
	@Test
	public void freshStoreThenAutosaveThenTheSameRecordReadBack() throws Exception
	{
		final GameScreen screen = Phone.toMainMenu( false );
		byte[] fresh = Phone.record( "CAT" );
		assertEquals( 2560, fresh.length );
		for ( byte b : fresh )
			assertEquals( "nothing saved yet", -1, b );
		assertEquals( "nothing to continue", 0, screen.menuTable[ 2 ][ 1 ] );

		Phone.newGame();
		Phone.waitFor( "the chapter's autosave", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				byte[] saved = Phone.record( "CAT" );
				return saved != null && saved[ 1 ] == 0;
			}
		}, 20000 );
		byte[] saved = Phone.record( "CAT" );
		assertEquals( "best chapter", 0, saved[ 0 ] );
		assertEquals( "room", 0, saved[ 2 ] );

		// the next start reads the store anew
		screen.data = null;
		Phone.call( "loadSaveData", "CAT" );
		assertTrue( Arrays.equals( saved, screen.data ) );
	}
}
