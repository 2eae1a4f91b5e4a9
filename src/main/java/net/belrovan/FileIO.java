package net.belrovan;

import java.awt.Component;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File name helpers and file choosers.
 */
public class FileIO
{
	/**
	 * Gets the extension of a file name, from its last dot, in lower case.
	 *
	 * @param fileName a file name or path.
	 * @return for example ".jpg" for "dir/Photo.JPG"; "" when the name has no extension.
	 */
	public static String getExtension( String fileName )
	{
		// The dot is counted only after the last separator, so "my.dir/file" gives "" rather than
		// ".dir/file".
		int slash = Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) );
		int dot = fileName.lastIndexOf( '.' );
		// With no dot and no separator both indexes are -1, so the result is ""; a leading dot
		// counts, so ".chart" gives ".chart".
		if( dot <= slash )
			return "";
		// Locale.ROOT keeps lower-casing independent of the user's locale, so ".JPG" becomes
		// ".jpg" everywhere.
		return fileName.substring( dot ).toLowerCase( Locale.ROOT );
	}

	/**
	 * Asks the user to choose a file to read.
	 *
	 * @param title the chooser's title.
	 * @param parent the component to centre the chooser on, or null.
	 * @param filters the file filters to offer, the first selected; null for none.
	 * @param defaultName the file name first selected, or null.
	 * @return the chosen file's path, or null if the user cancelled.
	 */
	public static String selectInputFile( String title, Component parent, FileFilter[] filters,
		String defaultName )
	{
		JFileChooser chooser = createChooser( title, filters, defaultName );
		// Cancel, closing the window and a chooser error all return null.
		if( JFileChooser.APPROVE_OPTION != chooser.showOpenDialog( parent ) )
			return null;
		return chooser.getSelectedFile( ).getPath( );
	}

	/**
	 * Asks the user to choose one or more files to read.
	 *
	 * @param title the chooser's title.
	 * @param parent the component to centre the chooser on, or null.
	 * @param filters the file filters to offer, the first selected; null for none.
	 * @return the chosen files, or null if the user cancelled.
	 */
	public static File[] selectInputFiles( String title, Component parent, FileFilter[] filters )
	{
		JFileChooser chooser = createChooser( title, filters, null );
		chooser.setMultiSelectionEnabled( true );
		if( JFileChooser.APPROVE_OPTION != chooser.showOpenDialog( parent ) )
			return null;
		return chooser.getSelectedFiles( );
	}

	/**
	 * Asks the user to choose a file to write.
	 *
	 * @param title the chooser's title.
	 * @param parent the component to centre the chooser on, or null.
	 * @param filters the file filters to offer, the first selected; null for none.
	 * @param defaultName the file name first offered, or null.
	 * @return the chosen file's path, or null if the user cancelled.
	 */
	public static String selectOutputFile( String title, Component parent, FileFilter[] filters,
		String defaultName )
	{
		JFileChooser chooser = createChooser( title, filters, defaultName );
		if( JFileChooser.APPROVE_OPTION != chooser.showSaveDialog( parent ) )
			return null;
		// The save dialogue does not ask before an existing file is chosen, so the caller must
		// check for overwriting.
		return chooser.getSelectedFile( ).getPath( );
	}

	/**
	 * Creates a chooser in the working folder (system property user.dir) with the given title,
	 * filters and file name, which is taken in that folder unless it is an absolute path.
	 */
	private static JFileChooser createChooser( String title, FileFilter[] filters,
		String defaultName )
	{
		JFileChooser chooser = new JFileChooser( System.getProperty( "user.dir" ) );
		chooser.setDialogTitle( title );
		// An empty array counts as none; the chooser's "All files" filter is offered in either
		// case.
		if( null != filters && filters.length > 0 )
		{
			for( FileFilter f : filters )
				chooser.addChoosableFileFilter( f );
			// addChoosableFileFilter selects each filter as it is added, so without this line the
			// last one would be selected.
			chooser.setFileFilter( filters[0] );
		}
		if( null != defaultName )
		{
			File file = new File( defaultName );
			// A relative name is taken in the chooser's current folder, which is user.dir.
			if( ! file.isAbsolute( ) )
				file = new File( chooser.getCurrentDirectory( ), defaultName );
			chooser.setSelectedFile( file );
		}
		return chooser;
	}
}
