/*
 * Checks the readers through ResourceLoader and GameScreen's private parseTable and
 * skipWhitespace, reached by reflection, against the test resources.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** The rules of the text and table readers the menus rest on. */
public class ReadersTest
{
	@Test
	public void plainTextMapsHighBytesToCyrillicAndControlBytesToSpaces()
	{
		ResourceLoader.createInstance();
		// High bytes come back as Cyrillic letters and control bytes as spaces, while CR LF is
		// kept; an absent resource gives null.
		assertEquals( "x\u0410 y\r\nz", ResourceLoader.instance.readText( "/text.png" ) );
		assertNull( ResourceLoader.instance.readText( "/none.png" ) );
	}

	@Test
	public void tablesSplitCellsAtEqualsAndRowsAtAnyLineBreak() throws Exception
	{
		ResourceLoader.createInstance();
		Method parse = GameScreen.class.getDeclaredMethod( "parseTable", String.class, int.class );
		parse.setAccessible( true );
		// parseTable is static, so invoke takes null as its receiver.
		String[][] rows = ( String[][] ) parse.invoke( null, "/table.png", '=' );
		assertArrayEquals( new String[] { "a", "b", "c" }, rows[ 0 ] );
		assertArrayEquals( "the character after a separator is never one", new String[] { "d", "=e" }, rows[ 1 ] );
		assertArrayEquals( "LF CR is one break", new String[] { "f" }, rows[ 2 ] );
		assertEquals( 3, rows.length );
		rows = ( String[][] ) parse.invoke( null, "/lf.png", '=' );
		assertArrayEquals( "a text may end in a lone line break", new String[] { "a", "b" }, rows[ 0 ] );
		assertEquals( 1, rows.length );
	}

	@Test
	public void talkTextMayEndInWhitespace() throws Exception
	{
		GameScreen screen = Phone.start();
		// Starting at index 3, the space, CR and LF are skipped and parsePos stops at 6, the
		// string's length, not past it.
		Phone.call( "skipWhitespace", "<a> \r\n", 3 );
		assertEquals( 6, screen.parsePos );
	}
}
