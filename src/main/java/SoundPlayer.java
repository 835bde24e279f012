import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's sound, on the phone's media API. Music plays on numbered channels from a resource
 * path (init, musicLoopCount, play(path, channel), stop(channel)); effects are loaded once into
 * slots and played by index (load, effectLoopCount, play(slot), release()); stop() silences both.
 * A loop setting of -1 loops for ever and 0 plays once. A sound that cannot be loaded or played
 * stays silent.
 */
final class SoundPlayer
{
	/** music channels, null until init */
	static Player[] musicPlayers;
	/** loop setting for the next music played */
	static int musicLoopCount;
	/** effect slots, null until load */
	static Player[] effectPlayers;
	/** loop setting for the next effect played */
	static int effectLoopCount;
	/** the MIDlet whose jar holds the music */
	static MIDlet midlet;

	static void init( MIDlet owner )
	{
		midlet = owner;
		musicPlayers = new Player[ 1 ];
	}

	static void play( String path, int channel )
	{
		stop( channel );
		musicPlayers[ channel ] = open( midlet.getClass(), path );
		start( musicPlayers[ channel ], musicLoopCount );
	}

	static void stop( int channel )
	{
		close( musicPlayers[ channel ] );
		musicPlayers[ channel ] = null;
	}

	/** Loads every effect slot from the resource paths. */
	static void load( String[] paths )
	{
		effectPlayers = new Player[ paths.length ];
		for ( int i = 0; i < paths.length; i++ )
			effectPlayers[ i ] = open( SoundPlayer.class, paths[ i ] );
	}

	static void play( int slot )
	{
		stopEffects();
		start( effectPlayers[ slot ], effectLoopCount );
	}

	/** Silences the game: stops the music and every effect; the effect slots stay loaded. */
	static void stop()
	{
		for ( int i = 0; musicPlayers != null && i < musicPlayers.length; i++ )
			stop( i );
		stopEffects();
	}

	private static void stopEffects()
	{
		for ( int i = 0; effectPlayers != null && i < effectPlayers.length; i++ )
		{
			try
			{
				if ( effectPlayers[ i ] != null && effectPlayers[ i ].getState() == Player.STARTED )
					effectPlayers[ i ].stop();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/** Closes the music and every effect. */
	static void release()
	{
		stop();
		for ( int i = 0; effectPlayers != null && i < effectPlayers.length; i++ )
			close( effectPlayers[ i ] );
		effectPlayers = null;
	}

	private static Player open( Class owner, String path )
	{
		try
		{
			InputStream in = owner.getResourceAsStream( path );
			if ( in == null )
				return null;
			Player p = Manager.createPlayer( in, path.endsWith( ".mid" ) ? "audio/midi" : "audio/amr" );
			p.realize();
			p.prefetch();
			return p;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	private static void start( Player p, int loops )
	{
		try
		{
			if ( p == null )
				return;
			p.setLoopCount( loops == 0 ? 1 : loops );
			p.setMediaTime( 0 );
			p.start();
		}
		catch ( Exception e )
		{
		}
	}

	private static void close( Player p )
	{
		try
		{
			if ( p != null )
				p.close();
		}
		catch ( Exception e )
		{
		}
	}
}
