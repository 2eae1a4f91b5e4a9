package net.belrovan.grip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import net.belrovan.FileIO;
import net.belrovan.FileIO_CSVFilter;
import net.belrovan.FileIO_XMLFilter;
import net.belrovan.Statistics;
import net.belrovan.Util;

/**
 * Class to build histograms of blob areas and brightnesses.
 */
public class HistogramBlobArea extends HistogramBlobs implements Printable
{
	private ImFrame imframe;
	private BlobMeasList blobMeases;
	private int minArea;
	private int maxArea;
	private int modeArea;
	private double meanArea;
	private double stdDevArea;

	private double minBrightness;
	private double maxBrightness;
	private double modeBrightness;
	private double meanBrightness;
	private double stdDevBrightness;

	/** Frequencies of blob areas in 256 bins. */
	private int[] fArea = null;
	/** Frequencies of blob brightnesses in 256 bins. */
	private int[] fBrightness = null;
	/** Area frequencies scaled for plotting. */
	private int[] scaledFArea = null;
	/** Brightness frequencies scaled for plotting. */
	private int[] scaledFBrightness = null;
	/** Highest bin count for area chart. */
	private int maxAF = 0;
	/** Highest bin count for brightness chart. */
	private int maxBF = 0;

	/**
	 * Show the statistics and histograms through the default measurement handler.
	 */
	@Override
	public void display( )
	{
		Statistics[] stats = getStatistics( );

		//create a list for storing measurements results
		List<Measurement> list = new ArrayList<>( );

		list.add( new Measurement( "number of blobs", blobMeases.size( ), "" ) );

		// Area figures come from stats[0] and brightness figures from stats[1]; entries are listed
		// in the order they are added.
		list.add( new Measurement( "area min", stats[0].min, "" ) );
		list.add( new Measurement( "area mean ", stats[0].mean, "" ) );
		list.add( new Measurement( "area std.dev.", stats[0].stdDev, "" ) );
		list.add( new Measurement( "area mode", stats[0].mode, "" ) );
		list.add( new Measurement( "area max", stats[0].max, "" ) );

		list.add( new Measurement( "brightness min", stats[1].min, "" ) );
		list.add( new Measurement( "brightness mean ", stats[1].mean, "" ) );
		list.add( new Measurement( "brightness std.dev.", stats[1].stdDev, "" ) );
		list.add( new Measurement( "brightness mode", stats[1].mode, "" ) );
		list.add( new Measurement( "brightness max", stats[1].max, "" ) );

		list.add( new Measurement( "Histogram", this, "" ) );

		//display
		new DefaultMeasurementHandler( ).process( imframe, null, list );
	}



	/**
	 * Analyse blob data from a BlobMeasList.
	 *
	 * @param imframe ImFrame holding image for which BlobMeasList was created.
	 * @param blobMeases BlobMeasList being analysed.
	 */
	public HistogramBlobArea( ImFrame imframe, BlobMeasList blobMeases )
	{
		this.imframe = imframe;
		this.blobMeases = blobMeases;

		// Find min and max values
		int i = 0;
		// The first blob seeds min and max for both measures. With an empty list they all stay 0.
		for( BlobMeas bm: blobMeases )
		{
			if( 0 == i )
				minArea = maxArea = bm.area;
			else if( bm.area < minArea )
				minArea = bm.area;
			else if( bm.area > maxArea )
				maxArea = bm.area;

			if( 0 == i )
				minBrightness = maxBrightness = bm.brightness;
			else if( bm.brightness < minBrightness )
				minBrightness = bm.brightness;
			else if( bm.brightness > maxBrightness )
				maxBrightness = bm.brightness;

			i++;
		}

		// Gather frequency data
		fArea = new int[256];
		fBrightness = new int[256];
		// The scale puts minArea in bin 0 and maxArea in bin 255. Areas 10..60 give a scale of
		// 5.1, so area 35 lands in bin 127. If every blob has the same area the scale is infinite,
		// 0 times infinity is NaN, and the cast gives 0, so all blobs land in bin 0.
		double fscaleArea = 255D / ( maxArea - minArea );
		double fscaleBrightness = 255D / ( maxBrightness - minBrightness );

		for( BlobMeas bm: blobMeases )
		{
			fArea[(int)( fscaleArea * ( bm.area - minArea ) )]++;
			fBrightness[(int)( fscaleBrightness * ( bm.brightness - minBrightness ) )]++;
		}

		// Build up statistical data
		long acount = 0;
		long asum = 0;
		long asumsq = 0;
		long bcount = 0;
		long bsum = 0;
		long bsumsq = 0;
		// Sums are taken over bin indices, not raw values, so mean and mode are converted back
		// through the scale below. Because of the strict comparison, the first bin reaching the
		// highest count becomes the mode.
		for( int j = 0; j < 256; j++ )
		{
			acount += fArea[j];
			asum += ( fArea[j] * j );
			asumsq += ( fArea[j] * j * j );
			if( fArea[j] > maxAF )
			{
				maxAF = fArea[j];
				modeArea = j;
			}

			bcount += fBrightness[j];
			bsum += ( fBrightness[j] * j );
			bsumsq += ( fBrightness[j] * j * j );
			if( fBrightness[j] > maxBF )
			{
				maxBF = fBrightness[j];
				modeBrightness = j;
			}
		}

		// modeArea is an int, so the compound division truncates. Bin 127 at scale 5.1 gives 24,
		// plus minArea 10 gives 34.
		modeArea /= fscaleArea;
		modeArea += minArea;

		// The mean bin index is divided by the scale and shifted back by the minimum. A mean bin
		// of 51 at scale 5.1 with minArea 10 gives 20.
		meanArea = minArea + (double) asum / acount / fscaleArea;
		double m2 = (double) asumsq / acount - Math.pow( (double) asum / acount, 2 );
		stdDevArea = Math.sqrt( m2 ) / fscaleArea;

		// modeBrightness is a double, so unlike the area mode it is not truncated here.
		modeBrightness /= fscaleBrightness;
		modeBrightness += minBrightness;
		meanBrightness = minBrightness + (double) bsum / bcount / fscaleBrightness;
		m2 = (double) bsumsq / bcount - Math.pow( (double) bsum / bcount, 2 );
		stdDevBrightness = Math.sqrt( m2 ) / fscaleBrightness;

		// Set initial size of component
		this.setSize( 650, 300 );
		this.setPreferredSize( new Dimension( 650, 300 ) );

		// Set up arrays of scaled data to improve plotting speed
		scaledFArea = new int[256];
		scaledFBrightness = new int[256];
		// The tallest bin is drawn 255 pixels high. With maxAF 10, each blob adds 25.5 pixels
		// before the cast to int.
		double areaScaleY = (double) 255 / maxAF;
		double brightnessScaleY = (double) 255 / maxBF;
		for( int j = 0; j < 256; j++ )
		{
			scaledFArea[j] = (int)( areaScaleY * fArea[j] );
			scaledFBrightness[j] = (int)( brightnessScaleY * fBrightness[j] );
		}
	}


	/**
	 * Return an array of two Statistics objects.
	 * The first array element holds <b>area</b> statistics,
	 * the second holds <b>brightness</b> statistics.
	 *
	 * @return array of statistics.
	 */
	public Statistics[] getStatistics( )
	{
		// array of statistics to return
		Statistics[] stats = new Statistics[2];

		// first element: area
		stats[0] = new Statistics( );
		stats[0].min = minArea;
		stats[0].max = maxArea;
		stats[0].mode = modeArea;
		stats[0].mean = meanArea;
		stats[0].stdDev = stdDevArea;

		// second element: brightness
		stats[1] = new Statistics( );
		// Brightness min, max and mode are truncated to whole numbers; mean and standard deviation
		// are not.
		stats[1].min = (int) minBrightness;
		stats[1].max = (int) maxBrightness;
		stats[1].mode = (int) modeBrightness;
		stats[1].mean = meanBrightness;
		stats[1].stdDev = stdDevBrightness;

		return stats;
	}

	/**
	 * Draw histograms at a given starting point.
	 *
	 * @param g Graphics2D context.
	 * @param x0 X start position for schematic.
	 * @param y0 Y start position for schematic.
	 */
	@Override
	public void draw( Graphics2D g, int x0, int y0 )
	{
		// Erase the background
		g.setPaint( new Color( 212, 208, 200 ) );
		g.fillRect( x0, y0, this.getWidth( ), this.getHeight( ) );

		// Set up origins
		int leftPaneXOffset = x0 + 8;
		int rangeY = 256;
		// Each chart is 256 pixels wide with one column per bin, and bars rise up to 255 pixels.
		// The baseline sits at y0 + 278.
		int originY = y0 + rangeY + 22;

		// Grid lines at 50-pixel intervals
		g.setPaint( Color.black );
		int interval = 50;
		// Grid lines fall at 0, 50, ... 250, giving six per axis; none falls at 256.
		for( int i = 0; i < rangeY; i += interval )
		{
			// vertical grid line
			g.drawLine( leftPaneXOffset + i, originY - rangeY,
				leftPaneXOffset + i, originY + 5 );

			// horizontal grid line
			g.drawLine( leftPaneXOffset - 5, originY - i,
				leftPaneXOffset + 256, originY - i );
		}
		g.drawString( "Area", x0 + 130, y0 + 300 );
		g.drawString( Util.format( minArea ), x0 + 10, y0 + 300 );
		g.drawString( Util.format( maxArea ), x0 + 250, y0 + 300 );
		// LHS series gives highest count
		g.drawString( Util.format( maxAF ), x0, y0 + 40 );
		g.setPaint( Color.magenta );
		int xx = leftPaneXOffset;
		for( int i = 0; i < 256; i++ )
		{
			g.drawLine( xx, originY, xx, originY - scaledFArea[i] );
			xx++;
		}

		// Now for the brightnesses
		leftPaneXOffset += 300;	// for brightness
		g.setPaint( Color.black );
		interval = 50;
		for( int i = 0; i < rangeY; i += interval )
		{
			// vertical grid line
			g.drawLine( leftPaneXOffset + i, originY - rangeY,
				leftPaneXOffset + i, originY + 5 );
			// horizontal grid line
			g.drawLine( leftPaneXOffset - 5, originY - i,
				leftPaneXOffset + 256, originY - i );
		}
		g.drawString( "Brightness", x0 + 430, y0 + 300 );
		g.drawString( Util.format( minBrightness ), x0 + 310, y0 + 300 );
		g.drawString( Util.format( maxBrightness ), x0 + 550, y0 + 300 );
		g.drawString( Util.format( maxBF ), x0 + 300, y0 + 40 );
		g.setPaint( Color.cyan );
		xx = leftPaneXOffset;
		for( int i = 0; i < 256; i++ )
		{
			g.drawLine( xx, originY, xx, originY - scaledFBrightness[i] );
			xx++;
		}
	}


	/**
	 * Paints the component.
	 */
	@Override
	public void paintComponent( Graphics g )
	{
		draw( (Graphics2D) g, 0, 0 );
	}


	/**
	 * Used by the Java print architecture for rendering.
	 */
	@Override
	public int print( Graphics g, PageFormat pf, int pageNum ) throws PrinterException
	{
		// The whole chart fits on one page, so only page 0 exists.
		if( pageNum > 0 )
			return NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D) g;
		// The origin is shifted to the printable area so the chart is not cut off by the page
		// margins.
		g2.translate( pf.getImageableX( ), pf.getImageableY( ) );
		draw( g2, 0, 0 );
		return PAGE_EXISTS;
	}



	/**
	 * Create a CSV file for export of processed data such as centroids and areas of blobs.
	 */
	@Override
	public void saveCSV( )
	{
		String defaultExtension = "csv";
		String filePath = FileIO.selectOutputFile( "Create CSV file",
			null,
			new FileIO_CSVFilter[] {
			new FileIO_CSVFilter( 1 )
			},
			"x." + defaultExtension
		);
		// A null path is taken as no file chosen, and nothing is written.
		if( null == filePath )
			return;

		// open the destination file
		try( PrintWriter out = new PrintWriter( new FileWriter( filePath ) ) )
		{
			// try-with-resources closes the writer even if a write fails; an IOException is shown
			// as a warning rather than thrown.
			out.println( "centroid X, centroid Y, area (px), brightness" );
			for( BlobMeas meas: blobMeases )
			{
				out.println(
					meas.centre.x + ","
					+ meas.centre.y + ","
					+ meas.area + ","
					+ meas.brightness
				);
			}
			// PrintWriter keeps write errors, such as a full disk, to itself until asked.
			if( out.checkError( ) )
				Util.warning( this, "Error", "Could not write " + filePath );
		} catch( IOException e )
		{
			Util.warning( this, "Error", e.toString( ) );
		}
	}

	/**
	 * Create an XML file for export of processed data such as centroids and areas of blobs.
	 */
	@Override
	public void saveXML( )
	{
		String defaultExtension = "xml";
		String filePath = FileIO.selectOutputFile(
			"Create XML file",
			null,
			new FileIO_XMLFilter[] {
			new FileIO_XMLFilter( 1 )
			},
			"x." + defaultExtension
		);
		if( null == filePath )
			return;

		// open the destination file
		try( PrintWriter out = new PrintWriter( new FileWriter( filePath ) ) )
		{
			out.println( "<?xml version=\"1.0\"?>" );
			out.println( "<Blobs>" );
			out.println( "\t<!-- Units: pixels -->" );
			// escape characters that are special in XML text
			String imagePath = String.valueOf( imframe.getFilePath( ) )
				.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
			// The ampersand is replaced first, so the entities added for the angle brackets are
			// not escaped a second time. A null file path is written as the text "null".
			out.println( "\t<Image>" + imagePath + "</Image>" );
			for( BlobMeas meas: blobMeases )
			{
				out.println( "\t<Blob>" );
				out.println( "\t\t<Centroid>"
					+ "<X>" + meas.centre.x + "</X>"
					+ "<Y>" + meas.centre.y + "</Y>"
					+ "</Centroid>" );
				out.println( "\t\t<Area>" + meas.area + "</Area>" );
				out.println( "\t\t<Brightness>" + meas.brightness + "</Brightness>" );
				out.println( "\t</Blob>" );
			}
			out.println( "</Blobs>" );
			if( out.checkError( ) )
				Util.warning( this, "Error", "Could not write " + filePath );
		} catch( IOException e )
		{
			Util.warning( this, "Error", e.toString( ) );
		}
	}

} // end Class HistogramBlobArea
