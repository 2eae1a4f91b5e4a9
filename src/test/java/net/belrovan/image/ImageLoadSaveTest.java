/*
 * Round-trips images through files in a temporary directory shared by every test of the class and
 * checks what comes back. PNG, BMP, TIFF, JPEG and GIF go through the image classes, and TIFF and
 * JPEG files carry metadata back. FITS files are written by hand at each BITPIX and scaling and
 * also saved by the images themselves, with header and data in whole 2880-byte blocks. Further
 * tests cover the float TIFF of a 32-bit image, the accumulation format, a TIFF-structured RAW
 * file, depth conversion and its metadata, the info dialogue, an image with an alpha band, and
 * whether a loaded file is closed.
 */
package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;

/** Loading and saving images with their metadata, and depth conversion. */
class ImageLoadSaveTest
{
	/**
	 * Static, so one directory holds the files of every test.
	 */
	@TempDir
	static Path dir;

	/**
	 * Dialogues close by themselves, so saves that ask or warn cannot stall the run.
	 */
	@BeforeAll
	static void closeDialogues()
	{
		Dialogs.autoClose();
	}

	/**
	 * Absolute path of a name in the shared temporary directory.
	 */
	private static String path(String name)
	{
		return dir.resolve(name).toString();
	}

	/**
	 * Levels grow with x, y and band; at (3, 2) they are 110, 160 and 210, all below 256.
	 */
	private static final Levels RGB = (x, y, b) -> 30 * x + 50 * b + 10 * y;

	@Test
	void imageIOFormatsSaveAndLoadBack()
	{
		Image8 colour = image8(4, 3, 3, RGB);
		// Each format must load back as Image8 with the path it came from; only the lossy JPEG
		// gets a tolerance, of 40 levels.
		for (String name : new String[] { "c.png", "c.bmp", "c.tif", "c.jpg" })
		{
			colour.save(path(name));
			Image loaded = ImageLoader.load(path(name));
			assertTrue(loaded instanceof Image8, name);
			assertEquals(path(name), loaded.getFilePath());
			int tolerance = name.endsWith(".jpg") ? 40 : 0;
			for (int b = 0; b < 3; b++)
				assertEquals(RGB.at(3, 2, b), loaded.getPixel(3, 2)[b], tolerance, name);
		}
		Dialogs.clear();
		// An unknown extension and no extension each give one message asking for an extension.
		colour.save(path("c.abc"));
		colour.save(path("c"));
		assertEquals(2, Dialogs.seen().stream().filter(s -> s.contains("You must put an extension")).count());
		// GIF is tried with one band; only its width is checked.
		image8(4, 3, 1, RGB).save(path("g.gif"));
		assertEquals(4, ImageLoader.load(path("g.gif")).getWidth());
		// 1000 x + y at 16 bits: (3, 2) is 3002, which PNG and TIFF must keep in an Image16.
		Image16 deep = image16(4, 3, 1, (x, y, b) -> 1000 * x + y);
		deep.save(path("d.png"));
		deep.save(path("d.tif"));
		for (String name : new String[] { "d.png", "d.tif" })
		{
			Image loaded = ImageLoader.load(path(name));
			assertTrue(loaded instanceof Image16, name);
			assertEquals(3002, loaded.getPixel(3, 2)[0], name);
		}
	}

	/** TIFF fields and EXIF values go out with a saved TIFF and come back with the load. */
	@Test
	void metadataTravelsThroughTiffAndExposureGivesEv()
	{
		Image8 image = image8(4, 3, 1, RGB);
		Metadata metadata = image.getMetadata();
		metadata.addValue("Make", "Acme");
		metadata.addValue("ExposureTime", "1/100");
		metadata.addValue("FNumber", "2");
		metadata.addValue("ISOSpeedRatings", "100");
		// BitsPerSample is set to 16 on an 8-bit image; after the round trip it reads 8, the depth
		// actually saved.
		metadata.addValue("BitsPerSample", "16");
		image.save(path("m.tif"));
		Image loaded = ImageLoader.load(path("m.tif"));
		Metadata back = loaded.getMetadata();
		assertEquals("Acme", back.getValue("Make"));
		assertEquals("8", back.getValue("BitsPerSample"));
		// The fraction 1/100 comes back as 0.01; f-number 2 and ISO 100 come back as doubles.
		assertEquals(0.01, back.getExposure(), 1e-12);
		assertEquals(2.0, back.getAperture());
		assertEquals(100.0, back.getISO());
		// With exposure, aperture and ISO present, setEv succeeds and gives 0.25.
		assertTrue(loaded.setEv());
		assertEquals(0.25, loaded.getEv(), 1e-12);
		// The folded text holds the line Make: Acme, ended by the separator passed in.
		assertTrue(loaded.toFoldedString("\n").contains("Make: Acme\n"));
		Image8 jpeg = image8(5, 3, 3, RGB);
		// A JPEG save records the width 5 as ImageWidth in the metadata read back.
		jpeg.save(path("m.jpg"));
		assertEquals("5", ImageLoader.load(path("m.jpg")).getMetadata().getValue("ImageWidth"));
	}

	/** Writes a FITS file of the given BITPIX, axes, scaling and data values. */
	private static File writeFits(String name, int bitpix, int[] axes, double zero, double scale,
		double[] values) throws Exception
	{
		File file = dir.resolve(name).toFile();
		// Each card is 80 characters; END closes the header.
		StringBuilder h = new StringBuilder();
		// T ends in column 30, the place FITS fixed format gives logical and integer values.
		h.append(FITS.padTo(80, "SIMPLE  =                    T"));
		h.append(FITS.padTo(80, "BITPIX  = " + FITS.rJustified20(bitpix)));
		h.append(FITS.padTo(80, "NAXIS   = " + FITS.rJustified20(axes.length)));
		for (int i = 0; i < axes.length; i++)
			h.append(FITS.padTo(80, "NAXIS" + (i + 1) + "  = " + FITS.rJustified20(axes[i])));
		// A level is BZERO + BSCALE times the stored value.
		h.append(FITS.padTo(80, "BZERO   =                 " + zero));
		h.append(FITS.padTo(80, "BSCALE  =                 " + scale));
		// The quoted string has trailing blanks and a comment after the slash; the loader must
		// return just M 31.
		h.append(FITS.padTo(80, "OBJECT  = 'M 31    '           / the target"));
		h.append(FITS.padTo(80, "END"));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			// (length + 2879) / 2880 * 2880 rounds the header up to whole blocks: nine cards for
			// two axes are 720 characters, padded to 2880.
			out.writeBytes(FITS.padTo((h.length() + 2879) / 2880 * 2880, h.toString()));
			// DataOutputStream writes big-endian, the byte order FITS uses; each value is cast to
			// the BITPIX type, and -64 or any other BITPIX writes doubles.
			for (double v : values)
				switch (bitpix)
				{
				case 8: out.writeByte((int) v); break;
				case 16: out.writeShort((int) v); break;
				case 32: out.writeInt((int) v); break;
				case -32: out.writeFloat((float) v); break;
				default: out.writeDouble(v);
				}
			// Zero bytes pad the data to the next 2880 boundary; the six values here take at most
			// 48 bytes.
			out.write(new byte[2880 - out.size() % 2880]);
		}
		return file;
	}

	@Test
	void fitsFilesLoadIntoTheClassWhoseDepthFits() throws Exception
	{
		double[] six = { 0, 1, 2, 3, 4, 5 };
		Object[][] cases = { // name, BITPIX, BZERO, BSCALE, class, level of the last value
			{ "8.fits", 8, 0.0, 1.0, Image8.class, 5.0 },
			{ "16.fit", 16, 32768.0, 1.0, Image16.class, 32773.0 },
			{ "s16.fts", 16, -10.0, 1.0, Image32.class, -5.0 },
			{ "32.fits", 32, 0.0, 1000.0, Image32.class, 5000.0 },
			{ "f32.fits", -32, 0.0, 1.0, Image64.class, 5.0 },
			{ "f64.fits", -64, 0.5, 1.0, Image64.class, 5.5 } };
		// Expected per case: 8 bits stays Image8; BZERO 32768 at 16 bits stays Image16 at 32768 +
		// 5; BZERO -10 gives negative levels in an Image32; BSCALE 1000 gives 5000 in an Image32;
		// float BITPIX loads as Image64, and BZERO 0.5 gives 5.5.
		for (Object[] c : cases)
		{
			// Axes 3 and 2 make a 3 by 2 image; (2, 1) is the sixth value, 5, as the first axis
			// runs fastest.
			writeFits((String) c[0], (Integer) c[1], new int[] { 3, 2 }, (Double) c[2],
				(Double) c[3], six);
			Image image = ImageLoader.load(path((String) c[0]));
			assertEquals(c[4], image.getClass(), (String) c[0]);
			assertEquals((Double) c[5], image.getPixelDouble(2, 1)[0], 1e-9, (String) c[0]);
			// The string value comes back without quotes, blanks or comment.
			assertEquals("M 31", image.getMetadata().getValue("OBJECT"));
		}
		// Axes 2, 1, 3 make a two-pixel, one-row image of three planes: pixel (1, 0) takes 1, 3
		// and 5, one value from each plane.
		writeFits("rgb.fits", 16, new int[] { 2, 1, 3 }, 0.0, 1.0, six);
		Image rgb = ImageLoader.load(path("rgb.fits"));
		assertTrue(rgb instanceof Image16);
		assertArrayEquals(new int[] { 1, 3, 5 }, rgb.getPixel(1, 0));
	}

	@Test
	void everyDepthSavesAsFitsAndLoadsBack()
	{
		// One image per class, with 16-bit levels over 60000 and 32-bit levels below zero.
		Image[] images = { image8(3, 2, 3, RGB), image16(3, 2, 1, (x, y, b) -> 60000 + x),
			image32(3, 2, 1, (x, y, b) -> -7 + x), image64(3, 2, 1, (x, y, b) -> x) };
		// A fractional level, so the double image must not come back rounded.
		images[3].setPixelDouble(2, 1, 0, 2.25);
		for (Image image : images)
		{
			image.getMetadata().addValue("Model", "Scope");
			// Names by depth, 8.fits to 64.fits; 8.fits is loaded again below.
			String name = path(image.getBitsPerChannel() + ".fits");
			image.saveAsFITS(name);
			// The saved file must be whole 2880-byte blocks.
			assertEquals(0, new File(name).length() % 2880, name);
			Image back = ImageLoader.load(name);
			assertEquals(image.getClass(), back.getClass(), name);
			assertArrayEquals(image.getPixelDouble(2, 1), back.getPixelDouble(2, 1), name);
			// The Model field goes out as the FITS keyword INSTRUME.
			assertEquals("Scope", back.getMetadata().getValue("INSTRUME"), name);
		}
		// The cards of a loaded FITS file go out again with the next save.
		Image back = ImageLoader.load(path("8.fits"));
		// A card added to the list of a loaded FITS image must be written by the next plain save
		// under a .fits name.
		back.getMetadata().getList().add(new FITS_KeywordRecord(FITS.padTo(80, "TELESCOP= 'C8'")));
		back.save(path("again.fits"));
		assertEquals("C8", ImageLoader.load(path("again.fits")).getMetadata().getValue("TELESCOP"));
	}

	/** 9 cards, 26 more and END fill one block exactly: the data follow it, with no blank block. */
	@Test
	void fitsHeaderOfWholeBlocksIsNotPaddedFurther()
	{
		// One integer and one double image.
		for (Image image : new Image[] { image32(3, 2, 1, (x, y, b) -> 70000 + x), image64(3, 2, 1, (x, y, b) -> x) })
		{
			// 26 extra cards, KEY10 to KEY35.
			for (int k = 10; k < 36; k++)
				image.getMetadata().getList().add(new FITS_KeywordRecord(FITS.padTo(80, "KEY" + k + "   =                    1")));
			String name = path("full" + image.getBitsPerChannel() + ".fits");
			image.saveAsFITS(name);
			// One header block and one data block: six values take at most 48 bytes.
			assertEquals(2 * 2880, new File(name).length(), name);
			assertArrayEquals(image.getPixelDouble(2, 1), ImageLoader.load(name).getPixelDouble(2, 1), name);
		}
	}

	@Test
	void image32SavesAsFloatTiff() throws Exception
	{
		Image32 image = image32(3, 2, 1, (x, y, b) -> 100 * x);
		// Saving a 32-bit image to TIFF asks a question, answered Yes here.
		Dialogs.answer("Yes");
		// Dialogs may press Yes before the dialogue has finished showing, which then counts as
		// closed; so the save is tried again.
		for (int i = 0; i < 5 && !new File(path("f.tif")).exists(); i++)
			image.save(path("f.tif"));
		Dialogs.clear();
		Raster raster = ImageIO.read(new File(path("f.tif"))).getRaster();
		// One 32-bit sample per pixel; the levels 0, 100 and 200 come back as 0, 0.5 and 1.0.
		assertEquals(32, raster.getSampleModel().getSampleSize(0));
		assertEquals(1.0f, raster.getSampleFloat(2, 1, 0));
		assertEquals(0.5f, raster.getSampleFloat(1, 0, 0));
	}

	@Test
	void accumFileLoadsAsImage32() throws Exception
	{
		File file = dir.resolve("a.accum").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			// Each header line is written as a 16-bit length followed by its characters, two bytes
			// each.
			for (String s : new String[] { "GRIP v1", "width(px)=2", "height(px)=2", "channels=1",
				"bitsPerChannel=32", "minValue=0", "maxValue=70000" })
			{
				out.writeShort(s.length());
				out.writeChars(s);
			}
			for (int v : new int[] { 0, 1, 70000, 3 }) // column by column
				out.writeInt(v);
		}
		// isAccumFile must accept the file just written.
		assertTrue(Image32.isAccumFile(file.getPath()));
		Image image = ImageLoader.load(file);
		assertTrue(image instanceof Image32);
		// Stored column by column, so (1, 0) is the third value, 70000, and (0, 1) the second, 1.
		assertEquals(70000, image.getPixel(1, 0)[0]);
		assertEquals(1, image.getPixel(0, 1)[0]);
		assertEquals(file.getPath(), image.getFilePath());
		// 70000 is the stated maxValue and maps to 255 at 8 bits.
		assertEquals(255, image.convertToImage8().getPixel(1, 0)[0]);
	}

	/** The RAW stand-in reads TIFF-structured RAW files; the image is flagged raw. */
	@Test
	void tiffStructuredRawLoadsThroughTheStandIn() throws Exception
	{
		// A 16-bit TIFF written under a .dng name must load as a raw Image16 with its TIFF fields,
		// width 4 among them.
		BufferedImage bim = image16(4, 2, 1, (x, y, b) -> 4000 + x).getBufferedImage();
		File dng = dir.resolve("r.dng").toFile();
		assertTrue(ImageIO.write(bim, "tiff", dng));
		Image image = ImageLoader.load(dng);
		assertTrue(image instanceof Image16);
		assertTrue(image.isRaw());
		assertEquals(4003, image.getPixel(3, 1)[0]);
		assertEquals("4", image.getMetadata().getValue("ImageWidth"));
		File crw = dir.resolve("r.crw").toFile();
		// Eight bytes under a .crw name: no reader takes them, so load returns null and reports
		// the file name.
		java.nio.file.Files.write(crw.toPath(), new byte[] { 'I', 'I', 26, 0, 0, 0, 'H', 'E' });
		Dialogs.clear();
		assertNull(ImageLoader.load(crw));
		assertTrue(Dialogs.seen().toString().contains("No reader available for r.crw"));
	}

	@Test
	void depthConversionsKeepLevelsInScale()
	{
		// Levels 0 and 255.
		Image8 image8 = image8(2, 1, 1, (x, y, b) -> 255 * x);
		image8.getMetadata().addValue("BitsPerSample", "8");
		// 255 widens to the full 65535, and BitsPerSample is dropped from the converted image.
		Image16 image16 = image8.convertToImage16();
		assertEquals(65535, image16.getPixel(1, 0)[0]);
		assertNull(image16.getMetadata().getValue("BitsPerSample"));
		// Converting a clone back to 8 bits returns 255.
		assertEquals(255, image16.clone().convertToImage8().getPixel(1, 0)[0]);
		Image32 image32 = image16.convertToImage32();
		Image64 image64 = image32.convertToImage64();
		// The wider depths keep 65535 as it is, and the narrowing steps bring it back to 65535 and
		// 255.
		assertEquals(65535.0, image64.getPixelDouble(1, 0)[0]);
		assertEquals(65535, image64.convertToImage32().convertToImage16().getPixel(1, 0)[0]);
		assertEquals(255, image64.convertToImage16().convertToImage8().getPixel(1, 0)[0]);
		assertEquals(255, image32.convertToImage8().getPixel(1, 0)[0]);
	}

	/** The converted image drops the TIFF fields from a copy of its own; the source keeps them. */
	@Test
	void depthConversionsLeaveTheSourceMetadata()
	{
		Image8 image8 = image8(2, 1, 1, (x, y, b) -> 255 * x);
		image8.getMetadata().addValue("BitsPerSample", "8");
		// Converting leaves the source's BitsPerSample at 8, and a field added to the result does
		// not reach the source.
		Image16 image16 = image8.convertToImage16();
		assertEquals("8", image8.getMetadata().getValue("BitsPerSample"));
		image16.getMetadata().addValue("Artist", "Ann");
		assertNull(image8.getMetadata().getValue("Artist"));
		image16.getMetadata().addValue("BitsPerSample", "16");
		// Converting down and up leaves image16's own BitsPerSample of 16 untouched.
		image16.convertToImage8();
		image16.convertToImage32();
		assertEquals("16", image16.getMetadata().getValue("BitsPerSample"));
	}

	@Test
	void showInfoShowsTheMetadata()
	{
		Image8 image = image8(2, 2, 1, RGB);
		image.getMetadata().addValue("Artist", "Ann");
		// showInfo opens a dialogue, found below among the showing windows by its class.
		image.showInfo();
		MetadataDialogue shown = null;
		for (Window w : Window.getWindows())
			if (w instanceof MetadataDialogue && w.isShowing())
				shown = (MetadataDialogue) w;
		assertNotNull(shown);
		// An image never saved is titled New image; the dialogue is disposed so it does not
		// outlast the test.
		assertTrue(shown.getTitle().contains("New image"));
		shown.dispose();
	}

	/** An 8-bit PNG with alpha has 4 bands, which Image8 refuses: the load gives no image. */
	@Test
	void imageThatCannotBeBuiltLoadsAsNothing() throws Exception
	{
		File file = dir.resolve("alpha.png").toFile();
		// A 3 by 3 ARGB PNG: load gives null and loadAll an empty list.
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), "png", file);
		assertNull(ImageLoader.load(file));
		assertTrue(ImageLoader.loadAll(file).isEmpty());
	}

	/** No file descriptor of this process is left open on a loaded file (where /proc lists them). */
	@Test
	void loadingClosesTheFile() throws Exception
	{
		File file = dir.resolve("closed.png").toFile();
		image8(4, 3, 3, RGB).save(file.getPath());
		assertNotNull(ImageLoader.load(file));
		// Where /proc lists this process's descriptors, none may resolve to the loaded file;
		// without /proc the test is skipped.
		File[] fds = new File("/proc/self/fd").listFiles();
		org.junit.jupiter.api.Assumptions.assumeTrue(null != fds);
		for (File fd : fds)
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
	}
}
