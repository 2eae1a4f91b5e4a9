package net.belrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilTest
{
	@BeforeAll
	static void closeDialogues( )
	{
		Dialogs.autoClose( );
	}

	@Test
	void warningFillsPlaceholdersOnlyWhenGivenArguments( )
	{
		Dialogs.clear( );
		Util.warning( "Error", "Could not find TABLE in file\n{0}", "chart.html" );
		Util.warning( "Sorry", "Can't read {x}" );
		assertTrue( Dialogs.seen( ).get( 0 ).contains( "chart.html" ), Dialogs.seen( ).toString( ) );
		assertTrue( Dialogs.seen( ).get( 1 ).contains( "Can't read {x}" ), Dialogs.seen( ).toString( ) );
	}

	@Test
	void confirmIsTrueOnlyForYes( )
	{
		Dialogs.clear( );
		Dialogs.answer( "Yes" );
		assertTrue( Util.confirm( "Confirm", "Close the charts again?" ) );
		Dialogs.answer( "No" );
		assertEquals( false, Util.confirm( "Confirm", "Close the charts again?" ) );
		Dialogs.clear( );
	}

	@Test
	void formats( )
	{
		assertEquals( "2.5", Util.format( 2.5 ) );
		assertEquals( "1.235E7", Util.format( 12345678 ) );
		assertEquals( "1.5&times;10<sup>-5</sup>", Util.formatHTML( 1.5e-5 ) );
		// FITS DATE is in UTC.
		assertEquals( "1970-01-01T00:00:01", Util.format_yyyyMMddTHHmmss( new Date( 1000 ) ) );
		assertEquals( ".jpg", FileIO.getExtension( "dir.d/Photo.JPG" ) );
		assertEquals( "", FileIO.getExtension( "dir.d/README" ) );
	}
}
