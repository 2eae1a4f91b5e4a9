/*
 * STAND-IN, not the real library: a small reader written for this project in place of the
 * camera-RAW ImageIO plugin (jrawio, package it.tidalwave.imageio), which no registry here
 * serves. It reads the TIFF-structured RAW files (DNG, NEF, CR2, PEF, SRF) by handing them to
 * the JDK's TIFF reader, so it gives the file's first image (often the camera's preview, or the
 * undemosaiced sensor data) with its TIFF metadata. Other RAW files (CRW, MRW) report no images.
 * It does no demosaicing.
 */
package it.tidalwave.imageio.raw;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in camera RAW reader that hands TIFF-structured files to the JDK's TIFF reader.
 */
public class RawImageReader extends ImageReader
{
	/** The JDK TIFF reader, set while the input is a TIFF-structured file. */
	private ImageReader tiff = null;

	/**
	 * @param provider the provider that made this reader.
	 */
	public RawImageReader( ImageReaderSpi provider )
	{
		super( provider );
	}

	/**
	 * @param stream an image stream, whose position is kept.
	 * @return true if the stream starts with a TIFF header, "II*\0" or "MM\0*".
	 * @throws IOException if the stream cannot be read.
	 */
	static boolean isTiff( ImageInputStream stream ) throws IOException
	{
		byte[] b = new byte[4];
		stream.mark( );
		try
		{
			stream.readFully( b );
		}
		catch( java.io.EOFException e )
		{
			return false;
		}
		finally
		{
			stream.reset( );
		}
		return ( b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0 )
			|| ( b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42 );
	}

	@Override
	public void setInput( Object input, boolean seekForwardOnly, boolean ignoreMetadata )
	{
		super.setInput( input, seekForwardOnly, ignoreMetadata );
		disposeTiff( );
		try
		{
			if( input instanceof ImageInputStream && isTiff( (ImageInputStream) input ) )
			{
				Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName( "tiff" );
				if( readers.hasNext( ) )
				{
					tiff = readers.next( );
					tiff.setInput( input, seekForwardOnly, ignoreMetadata );
				}
			}
		}
		catch( IOException e )
		{
			tiff = null;
		}
	}

	/** @return the TIFF reader, or throws if the input is not a TIFF-structured file. */
	private ImageReader tiff( ) throws IOException
	{
		if( null == tiff )
			throw new IOException( "Not a TIFF-structured RAW file: this stand-in reads only DNG, "
				+ "NEF, CR2, PEF and SRF" );
		return tiff;
	}

	@Override
	public int getNumImages( boolean allowSearch ) throws IOException
	{
		return null == tiff ? 0 : tiff.getNumImages( allowSearch );
	}

	@Override
	public int getWidth( int imageIndex ) throws IOException
	{
		return tiff( ).getWidth( imageIndex );
	}

	@Override
	public int getHeight( int imageIndex ) throws IOException
	{
		return tiff( ).getHeight( imageIndex );
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes( int imageIndex ) throws IOException
	{
		return tiff( ).getImageTypes( imageIndex );
	}

	@Override
	public IIOMetadata getStreamMetadata( ) throws IOException
	{
		return tiff( ).getStreamMetadata( );
	}

	@Override
	public IIOMetadata getImageMetadata( int imageIndex ) throws IOException
	{
		return tiff( ).getImageMetadata( imageIndex );
	}

	@Override
	public BufferedImage read( int imageIndex, ImageReadParam param ) throws IOException
	{
		return tiff( ).read( imageIndex, param );
	}

	@Override
	public IIOImage readAll( int imageIndex, ImageReadParam param ) throws IOException
	{
		return tiff( ).readAll( imageIndex, param );
	}

	@Override
	public void dispose( )
	{
		disposeTiff( );
		super.dispose( );
	}

	/** Lets go of the TIFF reader, if any. */
	private void disposeTiff( )
	{
		if( null != tiff )
			tiff.dispose( );
		tiff = null;
	}
}
