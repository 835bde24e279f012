import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reports a fixed 128x160 size, whatever the real display is.
 */
public class GameCanvas extends Canvas // game canvas
{

	static int alphaBuffer[];

	public void paint( Graphics g ){}

	
	public GameCanvas()
	{
		
		setFullScreenMode(true);
	}


	public int getWidth()
	{
		return 128;
	}

	public int getHeight()
	{
		return 160;
	}


	

	/**
	 * Fills a rectangle with an alpha-blended color, falling back to an opaque fill
	 * when the display has no alpha levels or drawing fails.
	 */
	static final void fillAlphaRect( Graphics g, int x, int y, int width, int height, int color, int alpha )
	{

		// Drawing happens in untranslated coordinates. The translation is removed here and
		// restored at the end, and x and y are shifted to match.
		int xOffset = g.getTranslateX();
		int yOffset = g.getTranslateY();

		g.translate( -xOffset, -yOffset );

		x += xOffset;
		y += yOffset;

		// The buffer holds at least 256 ints and never shrinks. drawRGB reads it with scanlength
		// 0, so every row reuses the same first width pixels.
		int size = width;
		if ( width < 256 ) size = 256;
		// reuse a larger existing buffer, so it need not be reallocated
		if ( alphaBuffer != null && size < alphaBuffer.length )
			size = alphaBuffer.length;

		boolean alphaFailure = true;

		try
		{
			// Alpha goes into the top byte, e.g. alpha 128 over 0x00FF00 gives 0x8000FF00. This
			// relies on color having a zero top byte.
			int finalColor = color + ( alpha << 24 );

			// Displays with two or fewer alpha levels fall through to the opaque fill below.
			if ( Display.getDisplay( NET_Lizard.instance ).numAlphaLevels() <= 2 )
			{
				alphaFailure = true; // forcing this failure

			}
			else
			{
				// A refill is skipped when the buffer already holds this colour, judged by its
				// first element only.
				if ( alphaBuffer == null || alphaBuffer.length != size || alphaBuffer[0] != finalColor )

				{
					if ( alphaBuffer == null || alphaBuffer.length != size )
					{
						if ( alphaBuffer != null )
							alphaBuffer = null;

						alphaBuffer = new int[ size ];
					}

					int[] alphabuf = alphaBuffer;

					int bufsize = alphabuf.length;
					for ( int i = 0; i < bufsize; i++ )
						alphabuf[ i ] = finalColor;

				}
				g.drawRGB( alphaBuffer, 0, 0, x, y, width, height, true );
				alphaFailure = false;


			}
		}
		catch ( java.lang.Exception e )
		{
		}

		// fallback
		if ( alphaFailure )
		{
			try
			{
				int oldColor = g.getColor();

				g.setColor( color );
				g.fillRect( x, y, width, height );
				
				g.setColor( oldColor );
			}
			catch ( java.lang.Exception ee )
			{
			}
		}

		g.translate( xOffset, yOffset );

	}

	

	/**
	 * Loads the frame image /z[number].png, or falls back to a mirrored copy of the given image.
	 * @param defaultImage The image to mirror when the frame cannot be loaded
	 * @param number The frame number
	 * @return The loaded frame or the mirrored default image
	 */
	static final Image loadFrame( Image defaultImage, int number )
	{

		try
		{
			Image image;
			// On failure, Sprite.TRANS_MIRROR makes a horizontally mirrored copy of the default
			// image.
			if ( ( image = ResourceLoader.loadImage( "/z" + number + ".png" ) ) != null )
				return image;
		}
		catch ( Exception e )
		{
			// silent failure
		}

		// else use the mirrored default image
		return Image.createImage( defaultImage, 0, 0, defaultImage.getWidth(), defaultImage.getHeight(), Sprite.TRANS_MIRROR );
	}

	static final int identity( int x )
	{
		return x;
	}


}
