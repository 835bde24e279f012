/*
 * Reads bundled resources into byte arrays and decodes them into images and text. Paths gain a
 * leading '/' and, when they have no '.', the extraName suffix. A size pass reads the stream once
 * to count bytes, and a second pass reads them. loadImage tries plain bytes, then key XOR, then
 * counter XOR, and readText removes a key XOR marked by the leading bytes before decoding. Both
 * work through the instance that createInstance sets, so it must run first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Manages resource loading.
 * 
 */
public final class ResourceLoader
{

	/**
	 * Starting key for xorWithKey: the value of 'd', which is 100.
	 */
	static int xorKey = 'd';

	/**
	 * Packs four characters per int for intsToString; readResource uses the result as a class name
	 * to probe.
	 */
	static int[] probeNames =
	{ 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };

	static int[] extraName =
	{ 0x2E706E67 };

	public static ResourceLoader instance; // singleton

	public static final void reset()
	{
		instance = null;
	}

	public static final void createInstance()
	{
		instance =  new ResourceLoader();
	}
	
	/**
	 * A missing resource gives null bytes, so the last step throws NullPointerException.
	 */
	static final Image loadImage( String name )
	{
		byte[] bytes = instance.readResource( name, -1 );

		/// keep trying
		try
		{
			// normal image
			return Image.createImage( bytes, 0, bytes.length );
		}
		catch ( Exception eA )
		{
		}

		/// then maybe XOR encoded with the key?
		try
		{
			// XOR works in place, so the bytes stay changed and are XORed again below to restore
			// them. The third attempt starts its counter at the raw third byte minus 3 and skips a
			// 3-byte header.
			return Image.createImage( xorWithKey( bytes, xorKey ), 0, bytes.length );
		}
		catch ( Exception eB )
		{
		}

		/// undo the key XOR again
		xorWithKey( bytes, xorKey );

		/// /if not, we have to look more
		int change = bytes[ 2 ] - 3;

		/// XOR with a running counter, skipping the 3-byte header
		return Image.createImage( xorWithCounter( bytes, ( byte ) change ), 3, bytes.length - 3 );

	}

	/**
	 * XOR a byte array through a counter. This can be a method for obfuscation 
	 * 
	 * @param src the byte array
	 * @param offset the xor offset
	 * @return the same array, decoded in place
	 */
	private static final byte[] xorWithCounter( byte[] src, int offset )
	{
		// changer is a byte, so it wraps from 127 to -128, which XORs the same as counting through
		// 0 to 255.
		int length = src.length;

		byte changer = ( byte ) offset;
		for ( int i = 0; i < length; ++i )
		{
			src[ i ] ^= changer;
			changer++;
		}

		return src;
	}

	/**
	 * The key runs key, key+1 and so on, wrapping from 255 to 0; key 100 XORs the bytes with 100,
	 * 101, 102. Applying it twice with the same key restores the data.
	 */
	private static byte[] xorWithKey( byte[] src, int key )
	{
		int length = src.length;

		int keyI = key;
		for ( int i = 0; i < length; ++i )
		{
			src[ i ] ^= keyI;

			++keyI;
			if ( keyI > 255 )
				keyI = 0;
		}

		return src;
	}

	/**
	 * An empty path becomes "/" and "a" becomes "/a" plus the suffix; a path holding a '.'
	 * anywhere gets no suffix.
	 */
	private static String resolvePath( String path )
	{
		try
		{
			if ( path.length() > 0 )
			{
				char init = path.charAt( 0 );
				boolean valid = ( init == '/' );
				if ( !valid )
					path = new String( new StringBuffer().append( '/' ).append( path ).toString() );
			}
			else
			{
				path = new String( new StringBuffer().append( '/' ).append( path ).toString() );
			}

			/// append extraName when the path contains no '.'
			boolean toAppend = true;
			for ( int i = 0; i < path.length(); ++i )
				if ( path.charAt( i ) == '.' )
					toAppend = false;
				
			if ( toAppend )
				path = new StringBuffer().append( path ).append( intsToString( extraName ) ).toString();
		}
		catch ( Exception ee )
		{
		}

		return path;
	}

	/**
	 * Counts bytes by reading to the end: size starts at -1 and also counts the final -1 read, so
	 * 3 bytes give 3. A missing resource or a read error gives -1.
	 */
	protected final int resourceSize( String path )
	{
		path = resolvePath( path );

		int size = -1;
		try
		{
			InputStream is = getClass().getResourceAsStream( path );

			if ( is == null )
				return -1;

			int nextByte = 0;
			while ( nextByte != -1 )
			{
				nextByte = is.read();
				size++;
			}
			
			is.close();

		}
		catch ( Exception e )
		{
			size = -1;
		}

		return size;
	}

	/**
	 * Emits each int's bytes high byte first as characters, treating negatives as unsigned by
	 * adding 2^32. A zero in any of the lower three bytes ends the whole string, so 0x41424300
	 * gives "ABC".
	 */
	private static String intsToString( final int arr[] )
	{
		String r = new String();
		for ( int i = 0; i < arr.length; ++i )
		{
			long toUse = arr[ i ];
			if ( toUse < 0 )
				toUse += 0x7fffffff * 2L + 2L;

			r = new StringBuffer().append( r ).append( ( char ) ( ( toUse & 0xff000000L ) >> 24 ) ).toString();


			byte part = ( byte ) ( ( toUse & 0x00ff0000 ) >> 16 );
			if ( part == 0 )
				break;

			r = new StringBuffer().append( r ).append( ( char ) part ).toString();

			part = ( byte ) ( ( toUse & 0x0000ff00 ) >> 8 );
			if ( part == 0 )
				break;

			r = new StringBuffer().append( r ).append( ( char ) part ).toString();

			part = ( byte ) ( ( toUse & 0x000000ff ) >> 0 );
			if ( part == 0 )
				break;

			r = new StringBuffer().append( r ).append( ( char ) part ).toString();
		}

		return r;

	}

	protected final byte[] readResource( String path, int size )
	{
		if ( size < 0 )
		{
			size = resourceSize( path );
		}

		path = resolvePath( path );


		/// missing or empty resources yield null
		if ( size <= 0 )
			return null;

		try
		{
			// read in chunks when the probed class is available
			Class.forName( intsToString( probeNames ) );
			// If the probed class loads, readStream reads in chunks; otherwise
			// ClassNotFoundException falls through to readFully.
			return readStream( path, size );
		}
		catch ( java.lang.Exception e )
		{
			// fall back to readFully
		}

		byte data[] = new byte[ size ];
		try
		{
			InputStream is = getClass().getResourceAsStream( path );
			new DataInputStream( is ).readFully( data );
			is.close();
		}
		catch ( Exception e )
		{
			// not found
		}
		return data;

	}

	private final byte[] readStream( String path, int size )
	{
		byte[] data = new byte[ size ];
		try
		{
			InputStream is = getClass().getResourceAsStream( path );

			if ( is == null )
				return data;

			DataInputStream dis = new DataInputStream( is );

			int total = 0; // total read
			int read = 0; // to read this iteration
			do
			{
				// read may return fewer bytes than asked, so the loop repeats until the array is
				// full or the stream ends.
				read = dis.read( data, total, data.length - total );

				total += read;
			}
			while ( read != -1 && total < data.length );
			dis.close();

		}
		catch ( Exception e )
		{
		}

		return data;
	}

	private String readTextDelimited( String path, char delimiter )
	{
		int length = resourceSize( path );
		String str = new String();
		byte[] data;
		if ( ( data = readResource( path, length ) ) != null && data.length > 0 )
		{
			// The first two bytes choose a key for an in-place XOR of the whole array, signature
			// bytes included.
			if ( data.length > 1 && data[ 0 ] == -105 && data[ 1 ] == -17 )
				data = xorWithKey( data, 200 );
			else if ( data.length > 1 && data[ 0 ] == 0x3b && data[ 1 ] == 0x43 )
				data = xorWithKey( data, xorKey );
			else if ( data.length > 1 && data[ 0 ] == -101 && data[ 1 ] == -101 )
				data = xorWithKey( data, xorKey );

			int b = 0;

			/// a leading '_' marks a two-byte header to skip
			if ( data.length >= 1 && data[ 0 ] == '_' )
				b = 2;

			// detect unicode
			if ( data.length >= 2 && data[ 0 ] == -1 && data[ 1 ] == -2 )
			{
				return decodeUtf16( data );
			}


			char[] result = null;

			// Text ends at the first zero byte after the header; without one, length keeps the
			// resource size, which equals data.length.
			int newlength = data.length - b;
			int loop = b;
			int h = newlength + b;
			while ( loop < h )
			{
				int c = data[ loop ];
				if ( c == 0 )
				{
					newlength = loop - b;
					length = loop;
					break;
				}
				loop++;
			}
			result = new char[ newlength ];

			for ( int i = 0; i < newlength; ++i )
			{
				int chard = data[ i + b ];
				if ( chard < 0 )
					chard += 256;
				result[ i ] = ( char ) ( chard );
			}

			int end = length;
			// Bytes are read as 0..255; the delimiter and codes below 10 become spaces, and
			// 192..255 shift up by 848, so 192 becomes 1040.
			for ( int i = b; i < end; ++i )
			{
				int c = data[ i ];
				if ( c < 0 )
					c += 256;
				else if ( c == 0 )
					break;

				if ( c == delimiter )
					result[ i - b ] = ' ';

				// control characters
				if ( c < 0xa )
					result[ i - b ] = ' ';

				// map single-byte Cyrillic to Unicode
				if ( c >= 192 && c <= 255 )
				{
					c += 848;

					result[ i - b ] = ( char ) ( c );
				}
			}
			try
			{
				str = new String( result );
			}
			catch ( Exception e )
			{
			}

		}
		else
			return null;

		return str;
	}

	public final String readText( String path )
	{
		return readTextDelimited( path, ' ' );
	}

	/**
	 * Little-endian: the first byte of each pair is the low half, so 41 00 gives 'A'. Counting
	 * stops at a pair whose low byte is zero and whose high byte is zero or absent.
	 */
	private static String decodeUtf16( byte[] src )
	{
		int offset = 0;

		// skip BOM
		if ( src.length >= 2 && src[ 0 ] == -1 && src[ 1 ] == -2 )
			offset = 2;

		int charLength = 0;
		for ( int i = offset; i < src.length; i += 2 )
		{
			if ( src[ i ] == 0 && !( i + 1 < src.length && src[ i + 1 ] != 0 ) )
				break;
			charLength += 1;
		}

		char[] result = new char[ charLength ];
		int read = offset;

		for ( int i = 0; i < charLength; ++i )
		{
			int i0 = src[ read ];
			if ( i0 < 0 )
				i0 += 256;
			++read;

			int i1 = src[ read ];
			if ( i1 < 0 )
				i1 += 256;
			++read;

			result[ i ] = ( char ) ( i0 + 256 * i1 );
		}

		return new String( result );
	}
}
