import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Options: sound, vibration and the three stored toggles, kept in n_opt from exit to start. */
public class OptionsTest
{
	@Test
	public void optionsSwitchAndTheStoredOnesAreWrittenOnExit() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		Phone.choose( 6 );
		Phone.choose( 11 );
		assertTrue( GameScreen.soundEnabled );
		assertNotNull( "menu music loaded", SoundPlayer.players );
		Thread.sleep( 1000 );
		Phone.choose( 11 );
		assertFalse( GameScreen.soundEnabled );
		boolean vibration = GameScreen.debugMode;
		Phone.choose( 10 );
		assertEquals( !vibration, GameScreen.debugMode );
		boolean gauge = screen.boostEnabled, shadows = screen.hardMode, colours = screen.done;
		Phone.choose( 18 );
		Phone.choose( 19 );
		Phone.choose( 20 );
		assertEquals( !gauge, screen.boostEnabled );
		assertEquals( !shadows, screen.hardMode );
		assertEquals( !colours, screen.done );
		Phone.press( Phone.RIGHT_SOFT );
		Phone.choose( 9 );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitForEnd();
		RecordStore store = RecordStore.openRecordStore( "n_opt", false );
		byte[] stored = store.getRecord( 1 );
		store.closeRecordStore();
		assertEquals( "1 means off", colours ? 1 : 0, stored[ 1 ] );
		assertEquals( shadows ? 1 : 0, stored[ 2 ] );
		assertEquals( gauge ? 1 : 0, stored[ 3 ] );
		// the next start's loadOptions takes them back from n_opt
		screen.boostEnabled = gauge;
		screen.hardMode = shadows;
		screen.done = colours;
		Phone.call( "loadOptions" );
		assertEquals( !gauge, screen.boostEnabled );
		assertEquals( !shadows, screen.hardMode );
		assertEquals( !colours, screen.done );
	}
}
