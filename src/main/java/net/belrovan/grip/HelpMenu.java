package net.belrovan.grip;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import net.belrovan.Util;

/**
 * Shows the program's help pages: HTML files among its resources.
 */
public class HelpMenu
{
	/**
	 * Shows a help page in a window of its own, or warns if there is no such page.
	 *
	 * @param page path of the page from the root of the resources, such as "pages/x.html"
	 */
	public static void help( String page )
	{
		// The leading slash makes the lookup start from the root of the resources, not from this
		// class's package.
		URL url = HelpMenu.class.getResource( "/" + page );
		if( null == url )
		{
			Util.warning( "Help", "No help page " + page );
			return;
		}
		try
		{
			// A page that cannot be read is reported as a warning, not thrown to the caller.
			JEditorPane pane = new JEditorPane( url );
			pane.setEditable( false );
			JFrame gui = new JFrame( "GRIP help" );
			gui.getContentPane( ).add( new JScrollPane( pane ) );
			gui.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
			gui.setIconImage( GRIP.getIcon( ).getImage( ) );
			gui.setSize( 600, 500 );
			gui.setVisible( true );
		}
		catch( IOException e )
		{
			Util.warning( "Help", e );
		}
	}
}
