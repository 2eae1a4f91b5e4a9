package net.belrovan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and star chart files, whose names end in ".chart".
 */
public class FileIOChartFilter extends FileFilter
{
	/**
	 * @param n number of this filter in the chooser's list; the filter does not depend on it.
	 */
	public FileIOChartFilter( int n )
	{
	}

	/**
	 * Folders are accepted so the user can move through them; the extension test ignores case.
	 */
	@Override
	public boolean accept( File f )
	{
		// n is ignored; every instance accepts the same files.
		return f.isDirectory( ) || FileIO.getExtension( f.getName( ) ).equals( ".chart" );
	}

	@Override
	public String getDescription( )
	{
		return "Star charts (*.chart)";
	}
}
