import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's sound, on the phone's media API. Music plays on numbered channels from a resource
 * path (init, mode, play(path, channel), stop(channel)); effects are loaded once into slots and
 * played by index (load, loopCount, play(slot), release()); stop() silences both. A loop setting
 * of -1 loops for ever and 0 plays once. A sound that cannot be loaded or played stays silent.
 */
final class SoundPlayer
{
	/** music channels, null until init */
	static Player[] player;
	/** loop setting for the next music played */
	static int mode;
	/** effect slots, null until load */
	static Player[] players;
	/** loop setting for the next effect played */
	static int loopCount;
	/** the MIDlet whose jar holds the music */
	static MIDlet midlet;

	static void init( MIDlet owner )
	{
		midlet = owner;
		player = new Player[ 1 ];
	}

	static void play( String path, int channel )
	{
		stop( channel );
		player[ channel ] = open( midlet.getClass(), path );
		start( player[ channel ], mode );
	}

	static void stop( int channel )
	{
		close( player[ channel ] );
		player[ channel ] = null;
	}

	/** Loads every effect slot from the resource paths in source (a String[]). */
	static void load( Object source )
	{
		String[] paths = ( String[] ) source;
		players = new Player[ paths.length ];
		for ( int i = 0; i < paths.length; i++ )
			players[ i ] = open( SoundPlayer.class, paths[ i ] );
	}

	static void play( int slot )
	{
		stopEffects();
		start( players[ slot ], loopCount );
	}

	/** Silences the game: stops the music and every effect; the effect slots stay loaded. */
	static void stop()
	{
		for ( int i = 0; player != null && i < player.length; i++ )
			stop( i );
		stopEffects();
	}

	private static void stopEffects()
	{
		for ( int i = 0; players != null && i < players.length; i++ )
		{
			try
			{
				if ( players[ i ] != null && players[ i ].getState() == Player.STARTED )
					players[ i ].stop();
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
		for ( int i = 0; players != null && i < players.length; i++ )
			close( players[ i ] );
		players = null;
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
