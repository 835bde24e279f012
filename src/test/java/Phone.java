import java.util.concurrent.Callable;

/**
 * Starts the MIDlet headless in this JVM, as the README's headless start does, and presses keys
 * on GameScreen the way the phone does.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			STAR = 42, POUND = 35;

	static GameScreen screen;

	/** Starts NET_Lizard once per JVM and waits until startApp has started GameScreen's thread. */
	static GameScreen start() throws Exception
	{
		if ( screen != null )
			return screen;
		Thread host = new Thread( new Runnable()
		{
			public void run()
			{
				org.microemu.app.Headless.main( new String[]
				{ "--rms", "memory", "--appclassloader", "system", "NET_Lizard" } );
			}
		} );
		host.setDaemon( true );
		host.start();
		waitFor( "the game thread", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return NET_Lizard.mainScreen != null && NET_Lizard.mainScreen.gameThread.isAlive();
			}
		}, 20000 );
		screen = NET_Lizard.mainScreen;
		return screen;
	}

	static void waitFor( String what, Callable<Boolean> condition, long millis ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while ( !Boolean.TRUE.equals( condition.call() ) )
		{
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}

	/** Waits until gameMode is the given state. */
	static void waitForMode( final int mode, long millis ) throws Exception
	{
		waitFor( "gameMode " + mode, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.gameMode == mode;
			}
		}, millis );
	}

	/** Presses and releases a key, holding it for a few frames. */
	static void press( int key ) throws Exception
	{
		screen.keyPressed( key );
		Thread.sleep( 150 );
		screen.keyReleased( key );
		Thread.sleep( 150 );
	}

	/** Starts the game, passes the title and answers the sound prompt, into the main menu. */
	static GameScreen toMainMenu( boolean sound ) throws Exception
	{
		start();
		waitFor( "the title's prompt", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.texts != null && screen.texts[ 45 ].equals( screen.statusText );
			}
		}, 30000 );
		press( FIRE );
		waitForMode( 9, 10000 );
		press( sound ? LEFT_SOFT : RIGHT_SOFT );
		waitForMode( 2, 10000 );
		waitFor( "the main menu", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.menuTable == screen.menuTableBase && screen.commandSeq != null;
			}
		}, 10000 );
		return screen;
	}

	/** The menu row under the cursor. */
	static int row()
	{
		return screen.commandSeq[ screen.commandSeq[ 0 ] + 1 ];
	}

	/** Moves the menu cursor down to the row and chooses it. */
	static void choose( int row ) throws Exception
	{
		for ( int i = 0; i < 12 && row() != row; i++ )
			press( DOWN );
		if ( row() != row )
			throw new AssertionError( "menu row " + row + " is not shown" );
		press( FIRE );
	}

	/** Waits until the MIDlet has ended through NET_Lizard.shutdown. */
	static void waitForEnd() throws Exception
	{
		waitFor( "the MIDlet to end", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return NET_Lizard.instance == null && !screen.gameThread.isAlive();
			}
		}, 10000 );
	}

	/** Calls one of GameScreen's private methods on the screen. */
	static Object call( String method, Object... args ) throws Exception
	{
		for ( java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods() )
			if ( m.getName().equals( method ) && m.getParameterTypes().length == args.length )
			{
				m.setAccessible( true );
				return m.invoke( screen, args );
			}
		throw new NoSuchMethodException( method );
	}

	/** The one record of an RMS store. */
	static byte[] record( String store ) throws Exception
	{
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore( store, false );
		try
		{
			return rs.getNumRecords() == 1 ? rs.getRecord( 1 ) : null;
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** Starts chapter 0 from the main menu and presses a key once it has loaded. */
	static void newGame() throws Exception
	{
		choose( 1 );
		waitFor( "the chapter to load", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.loadingDigits != null && screen.loadingDigits[ 0 ] == 1;
			}
		}, 20000 );
		// "press any key": the briefing opens once a press is taken
		for ( int i = 0; i < 20 && !screen.briefingShown; i++ )
			press( FIRE );
	}

	/** Waits for the demo's purchase reminder and closes it, back to the main menu. */
	static void closeReminder() throws Exception
	{
		waitFor( "the purchase reminder", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.errorLines != null;
			}
		}, 5000 );
		Thread.sleep( 1000 );
		press( RIGHT_SOFT );
		waitForMode( 2, 5000 );
		waitFor( "the main menu", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.commandSeq != null;
			}
		}, 5000 );
	}
}
