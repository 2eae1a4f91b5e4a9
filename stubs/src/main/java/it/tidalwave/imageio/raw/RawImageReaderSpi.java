/*
 * STAND-IN, not the real library: a small provider written for this project in place of the
 * camera-RAW ImageIO plugin (jrawio, package it.tidalwave.imageio), which no registry here
 * serves. It registers RawImageReader for the RAW format names that ImageLoader maps (cr2, crw,
 * dng, mrw, nef, pef, srf). The reader reads only the TIFF-structured files, through the JDK's
 * TIFF reader, and does no demosaicing.
 */
package it.tidalwave.imageio.raw;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in provider of {@link RawImageReader} for camera RAW format names.
 */
public class RawImageReaderSpi extends ImageReaderSpi
{
	private static final String[] NAMES = { "cr2", "crw", "dng", "mrw", "nef", "pef", "srf",
		"CR2", "CRW", "DNG", "MRW", "NEF", "PEF", "SRF" };
	private static final String[] SUFFIXES = { "cr2", "crw", "dng", "mrw", "nef", "pef", "srf" };
	private static final String[] MIME_TYPES = { "image/x-canon-cr2", "image/x-canon-crw",
		"image/x-adobe-dng", "image/x-minolta-mrw", "image/x-nikon-nef", "image/x-pentax-pef",
		"image/x-sony-srf" };

	/** Creates the provider. */
	public RawImageReaderSpi()
	{
		super( "GRIP stand-in", "1.0", NAMES, SUFFIXES, MIME_TYPES,
			RawImageReader.class.getName(), new Class<?>[] { ImageInputStream.class }, null,
			false, null, null, null, null, false, null, null, null, null );
	}

	/**
	 * @return true if the stream starts with a TIFF header ("II*\0" or "MM\0*"), the structure
	 *         of DNG, NEF, CR2, PEF and SRF files.
	 */
	@Override
	public boolean canDecodeInput( Object source ) throws IOException
	{
		return source instanceof ImageInputStream
			&& RawImageReader.isTiff( (ImageInputStream) source );
	}

	@Override
	public ImageReader createReaderInstance( Object extension )
	{
		return new RawImageReader( this );
	}

	@Override
	public String getDescription( Locale locale )
	{
		return "Camera RAW stand-in reader (TIFF-structured files, no demosaicing)";
	}
}
