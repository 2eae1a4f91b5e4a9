package net.belrovan.grip;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JTextArea;

import net.belrovan.Util;

/**
 * A window showing a magnified blob, made by {@link Blob_#display(ImFrame, BlobMeas)}, with
 * the blob's measurement below it. The measurement is read each time the window is
 * redisplayed, since the blob fills in its accurate values after the window is made.
 */
@SuppressWarnings( "serial" )
public class BlobFrame extends ImFrame
{
	/** The measurement shown. */
	private final BlobMeas meas;

	/** The frame whose image holds the blob. */
	private final ImFrame source;

	/** Text of the measurement. */
	private final JTextArea text = new JTextArea( 7, 30 );

	/**
	 * Creates a window of a given size for a blob's magnified picture.
	 *
	 * @param title title of the window
	 * @param width width of the picture
	 * @param height height of the picture
	 * @param meas the blob's measurement, shown when the window is redisplayed
	 * @param source the frame whose image holds the blob
	 */
	public BlobFrame( String title, int width, int height, BlobMeas meas, ImFrame source )
	{
		super( title, width, height );
		this.meas = meas;
		this.source = source;
		text.setEditable( false );
		text.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		// The text goes below the picture. It is added before pack so that the window is sized to
		// hold both.
		getContentPane( ).add( text, BorderLayout.SOUTH );
		pack( );
	}

	/**
	 * Shows the picture again, with the measurement as it is now.
	 */
	@Override
	public void redisplay( )
	{
		// The picture is redrawn first. The text is then rebuilt from the measurement as it stands
		// now.
		super.redisplay( );
		StringBuilder sb = new StringBuilder( );
		sb.append( "Blob in " ).append( source.getTitle( ) );
		sb.append( "\ncentre (" ).append( Util.format( meas.centre.x ) ).append( ", " )
			.append( Util.format( meas.centre.y ) ).append( "), area " ).append( meas.area )
			.append( " px, brightness " ).append( Util.format( meas.brightness ) );
		// Until the blob is measured accurately, only the basic centre, area and brightness line
		// is shown.
		if( null != meas.accurateBrightnesses )
		{
			sb.append( "\naccurate brightness over " ).append( meas.nPixelsMeasured )
				.append( " px, less background:" );
			// The background statistics and S/N ratios are read with the same index. They must be
			// at least as long as accurateBrightnesses.
			for( int ch = 0; ch < meas.accurateBrightnesses.length; ch++ )
			{
				sb.append( "\n band " ).append( ch ).append( ": " )
					.append( meas.accurateBrightnesses[ch] );
				sb.append( ", background " )
					.append( Util.format( meas.backgroundStatistics[ch].mean ) ).append( " sd " )
					.append( Util.format( meas.backgroundStatistics[ch].stdDev ) );
				sb.append( ", S/N " ).append( Util.format( meas.snRatios[ch] ) );
			}
		}
		text.setText( sb.toString( ) );
	}
}
