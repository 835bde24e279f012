/*
 * Draws text from one glyph atlas image using per-glyph metrics read from the resource "cf" plus
 * dataName. create fills metrics and then glyphs through ResourceLoader, and both must be set
 * before any measuring or drawing. charIndex maps each character to a metric column, which
 * advance, measure and alignOffset turn into pen steps and alignment shifts. The draw methods then
 * clip to each glyph's cell and draw the whole atlas shifted so that glyph lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font stored as an image, and metrics stored in sidecar file.
 * 
 */
public final class BitmapFont
{
	public BitmapFont()
	{
	}

	/**
	 * Rows by glyph column: 0 and 1 are the source x and y in the atlas, 2 the width, 3 the
	 * height, 4 the x offset, and 5 the lift above the baseline.
	 */
	short[][] metrics;
	Image glyphs;
	String imageSuffix = "";
	String dataName = ""; /// this is the suffix for the metric file (filename is cf[dataname])
	/**
	 * Added to each glyph width, so with the default -1 a 5-pixel glyph advances 4.
	 */
	int spacing = -1; /// between character (horizontal)
	int baseline = 1;

	final byte[] encode( String s )
	{
		int count = s.length();
		byte bytes[] = new byte[ count ];
		for ( int i = 0; i < count; ++i )
			bytes[ i ] = ( byte ) charIndex( s.charAt( i ) );
		return bytes;
	}

	/**
	 * Returns {dx, dy}: BOTTOM lifts by a full line height and VCENTER by half; RIGHT shifts left
	 * by the run width and HCENTER by half, so a 30-pixel run gives dx = -15.
	 */
	private final int[] alignOffset( String s, int align, int offset, int count )
	{
		int[] result =
		{ 0, 0 };
		int x = 0, y = 0;
		int h = getLineHeight();
		int width = measure( s, offset, count ); 

		if ( ( align & Graphics.BOTTOM ) > 0 )	// vertical align
			y -= h;
		if ( ( align & Graphics.VCENTER ) > 0 )
			y -= h >> 1;

		if ( ( align & Graphics.RIGHT ) > 0 )	// horizontal
			x -= width;
		if ( ( align & Graphics.HCENTER ) > 0 )
			x -= width >> 1;

		result[ 0 ] = x;
		result[ 1 ] = y;
		return result;
	}

	public final int advance( char c )
	{
		int r = spacing + metrics[ 2 ][ charIndex( c ) ];

		if ( c == 10 || c == 13 )
			r = 0;

		return r;
	}


	/**
	 * Reads 6 bytes into each glyph column; charCount grows to fit the data but stays at least
	 * 127. Rows 0 and 1 are made unsigned, the others keep signed byte values, and columns past
	 * the data stay zero.
	 */
	private final void loadMetrics()
	{
		byte[] data;
		
		data = ResourceLoader.instance.readResource( new StringBuffer().append( "cf" ).append( dataName ).toString(), -1 );
		
		int maxChar = data.length / 6;

		if ( charCount < maxChar )
			charCount = maxChar;

		metrics = new short[ 6 ][ charCount + 2 ];
		int dataIndex = 0;
		for ( int i = 0; i < charCount; ++i )
		{
			for ( int c = 0; c < 6; ++c )
			{
				metrics[ c ][ i ] = data[ ( dataIndex++ ) ];
			}

			if ( metrics[ 0 ][ i ] < 0 )
				metrics[ 0 ][ i ] += 256;
			if ( metrics[ 1 ][ i ] < 0 )
				metrics[ 1 ][ i ] += 256;

			if ( dataIndex >= data.length )
				break;
		}

		// Column 0 is the fallback from charIndex: it borrows the width of column 16, the one
		// charIndex gives for '0', and gets height 0, so it only advances.
		if ( metrics[ 2 ][ 0 ] == 0 )
			metrics[ 2 ][ 0 ] = metrics[ 2 ][ 16 ];
		metrics[ 3 ][ 0 ] = 0;

	}


	/**
	 * ResourceLoader.loadImage throws when the resource is missing; the catch leaves glyphs null
	 * instead.
	 */
	private final void loadImage()
	{
		try
		{
			glyphs = ResourceLoader.loadImage( "/fnt" + imageSuffix + ".png" );
		}
		catch ( Exception e )
		{
		}
	}
		
	/**
	 * Lifts from baseline y by row 5 plus the glyph height, clips to the glyph cell and draws the
	 * atlas shifted back by the source position so only that glyph shows; the caller's clip is
	 * restored and the advance is returned.
	 */
	private int drawChar (Graphics g, char ch, int x, int y)
		{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		int i = charIndex( ch );
		short ih = metrics[ 3 ][ i ];

		x += metrics[ 4 ][ i ];
		y -= metrics[ 5 ][ i ] + ih;

		int clipX = x;
		int clipY = y;
		short clipW = metrics[ 2 ][ i ];
		short clipH = metrics[ 3 ][ i ];

		
		if(clipW>0 && clipH>0)
		{
			g.setClip(clipX, clipY, clipW, clipH);
			g.drawImage( glyphs, x - metrics[ 0 ][ i ], y - metrics[ 1 ][ i ], Graphics.LEFT | Graphics.TOP );
		}

		g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );

		return advance( ch );
	}

	public final void drawString( Graphics g, String s, int x, int y, int align )
	{
		drawStringAt( g, s, 0, s.length(), x, y, align );
	}

	public final void drawStringAt( Graphics g, String s, int offset, int count, int x, int y, int align )
	{
		int px = x;
		// py is the baseline row: y plus the glyph height that getLineHeight adds to baseline.
		int py = y + getLineHeight() - baseline;
		int[] a = alignOffset( s, align, offset, count );
		px += a[ 0 ];
		py += a[ 1 ];

		for ( int i = offset; i < offset + count; ++i )
			px += drawChar( g, s.charAt( i ), px, py );
	}

	

	/**
	 * Works like drawStringAt for columns made by encode, but without the zero-size check or the
	 * zero advance for line breaks.
	 */
	final void drawBytes( Graphics g, byte bytes[], int x, int y, int align )
	{
		int px = x;
		int py = y + getLineHeight() - baseline;
		int count = bytes.length;
		int ax = 0, ay = 0;
		int h = getLineHeight();
		int width = 0;
		for ( int i = 0; i < count; ++i )
			width += spacing + metrics[ 2 ][ bytes[ i ] ];

		if ( ( align & Graphics.BOTTOM ) > 0 )	// vertical align
			ay -= h;
		if ( ( align & Graphics.VCENTER ) > 0 )
			ay -= h >> 1;
		if ( ( align & Graphics.RIGHT ) > 0 )	// horizontal
			ax -= width;
		if ( ( align & Graphics.HCENTER ) > 0 )
			ax -= width >> 1;
		px += ax;
		py += ay;

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		for ( int i = 0; i < count; ++i )
		{
			int ch = bytes[ i ];
			int ih = metrics[ 3 ][ ch ];
			g.setClip( px + metrics[ 4 ][ ch ], py - metrics[ 5 ][ ch ] - ih, metrics[ 2 ][ ch ], metrics[ 3 ][ ch ] );
			g.drawImage( glyphs, px - metrics[ 0 ][ ch ] + metrics[ 4 ][ ch ], py - metrics[ 1 ][ ch ] - metrics[ 5 ][ ch ] - ih, Graphics.LEFT | Graphics.TOP );
			px += spacing + metrics[ 2 ][ ch ];
		}

		g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );

	}

	/**
	 * Loads the font image from /fnt[imgsuffix].png and the metrics from cf[datasuffix]
	 * @param imgsuffix The suffix of the image file
	 * @param datasuffix The suffix of the metrics file
	 * @return The loaded font
	 */
	public static BitmapFont create( String imgsuffix, String datasuffix )
	{
		BitmapFont font = new BitmapFont();
		font.imageSuffix = imgsuffix;
		font.dataName = datasuffix;
		font.metrics = null;
		font.loadMetrics();
		font.glyphs = null;
		font.loadImage();
		return font;
	}
	
	/**
	 * Leaves metrics null, so measuring or drawing with this font throws until it is set.
	 */
	public static BitmapFont createDefault(){
		return new BitmapFont();
	}


	/**
	 * Returns the line height of this font. This is the y pixel distance between two adjacent lines of text.
	 * @return The line height of this font
	 */
	public final int getLineHeight()
	{
		return baseline + metrics[ 3 ][ charIndex( 1062 ) ];
	}

	int charCount = 127;


	
	/**
	 * Characters from 192 that fall within accentTable map to 100 plus the table entry. Others
	 * drop by 848 when above 848, fold lowercase ASCII to uppercase and subtract 32, falling back
	 * to 0 when out of range: 'a' gives 33, the same as 'A', and 1040 gives 192, then 96, then 64.
	 */
	private int charIndex( int ch )
	{
		if ( ch == 946 )
			ch = 223;
		if ( ch >= 192 && ch - 192 <  accentTable.length )
		{
			final int offset = 100;

			return offset + accentTable[ ch - 192 ];
		}
		if ( ch > 848 )
			ch -= 848;
		if ( ch >= 97 && ch <= 122 )
		{
			ch -= 32;
		}
		else if ( ch >= 192 && ch <= 223 ) // uppercase accent
		{
			ch -= 96;
		}
		else if ( ch >= 224 && ch <= 255 ) // lowercase accent
		{
			ch -= 128;
		}
		ch -= 32;

		// fallback
		if ( ch < 0 || ch >= charCount ) ch = 0;


		return ch;
	}

	
	final byte accentTable[] =
	{ 0, 4, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 10, 0, 0, 0, 0, 0, 12, 0, 0, 2, 0, 0, 0, 16, 0, 3, 17, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0,

	0, 8, 0, 0, 0, 10, 0, 0, 0, 0, 0, 12, 0, 0, 2, 0, 0, 0, 16, 0, 3, 17, 1, 0, 0, 0, 5, 5, 19, 19, 20, 20, 0, 0, 0, 0, 6, 6, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 21, 21, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 22, 23, 23,

	0, 0, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 13, 24, 24, 0, 0, 0, 0, 14, 14, 0, 0, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 27, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 25, 26, 26, 18, 18, 0, 0, 0 };
	
	public final int stringWidth(String s){
		int count = s.length();
		int width = 0;
		for ( int i = 0; i < count; ++i )
		width += advance(s.charAt(i));
		return width;
	}
	
	/**
	 * alignOffset uses this to measure exactly the range that drawStringAt draws.
	 */
	private int measure( String s, int offset, int count )
	{
		int width = 0;
	
		for ( int i = 0; i < count; ++i )
			width += advance( s.charAt( i + offset ) );
		return width;
	}
}
