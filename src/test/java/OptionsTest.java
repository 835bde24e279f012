/*
 * Toggles sound, vibration and three stored flags in the options menu, then exits so the flags are
 * written to record 1 of n_opt. It reads that record back and reloads it through the private
 * loadOptions.
 */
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
		assertNotNull( "menu music loaded", SoundPlayer.effectPlayers );
		Thread.sleep( 1000 );
		Phone.choose( 11 );
		assertFalse( GameScreen.soundEnabled );
		boolean vibration = GameScreen.vibrationOn;
		Phone.choose( 10 );
		assertEquals( !vibration, GameScreen.vibrationOn );
		// The starting values are read rather than assumed, so the test holds whatever n_opt held
		// before.
		boolean gauge = screen.timedStruggleOn, shadows = screen.shadowsOn, colours = screen.colourEffectsOn;
		Phone.choose( 18 );
		Phone.choose( 19 );
		Phone.choose( 20 );
		assertEquals( !gauge, screen.timedStruggleOn );
		assertEquals( !shadows, screen.shadowsOn );
		assertEquals( !colours, screen.colourEffectsOn );
		// RIGHT_SOFT leaves the options menu, then row 9 and LEFT_SOFT answer yes to the exit
		// question, which writes the options.
		Phone.press( Phone.RIGHT_SOFT );
		Phone.choose( 9 );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitForEnd();
		RecordStore store = RecordStore.openRecordStore( "n_opt", false );
		byte[] stored = store.getRecord( 1 );
		store.closeRecordStore();
		// Bytes 1 to 3 hold colour effects, shadows and timed struggle, with 1 meaning off; each
		// flag was toggled once, so one that started on is now off and stored as 1.
		assertEquals( "1 means off", colours ? 1 : 0, stored[ 1 ] );
		assertEquals( shadows ? 1 : 0, stored[ 2 ] );
		assertEquals( gauge ? 1 : 0, stored[ 3 ] );
		// the next start's loadOptions takes them back from n_opt
		screen.timedStruggleOn = gauge;
		screen.shadowsOn = shadows;
		screen.colourEffectsOn = colours;
		Phone.call( "loadOptions" );
		assertEquals( !gauge, screen.timedStruggleOn );
		assertEquals( !shadows, screen.shadowsOn );
		assertEquals( !colours, screen.colourEffectsOn );
	}
}
