package net.belrovan.image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belrovan.Util;

/**
 * Reads and writes FITS files. Reading takes the primary image and any
 * IMAGE extensions, with BITPIX 8, 16, 32, -32 or -64, two axes (one band)
 * or three (the third counting the bands), scaled by BZERO and BSCALE.
 * Writing handles 8- and 16-bit images; {@code Image32} and {@code Image64}
 * write their own FITS files with {@link #padTo(int, String)} and
 * {@link #rJustified20(int)}. As those writers do, the first row in the file
 * is the image's top row.
 */
public class FITS
   {
   // Headers and data come in blocks of 2880 bytes, headers in cards of 80
   private static final int BLOCK = 2880;
   private static final int CARD = 80;

   // Cards that describe the data's layout, which are not kept in the
   // metadata's card list because a writer puts its own.
   private static final Set <String> LAYOUT_KEYWORDS = new HashSet <> (Arrays.asList (
      "SIMPLE", "XTENSION", "BITPIX", "NAXIS", "NAXIS1", "NAXIS2", "NAXIS3", "EXTEND",
      "PCOUNT", "GCOUNT", "BZERO", "BSCALE", "BLANK", "END"));


   /**
    * Creates a FITS reader and writer.
    */
   public FITS ()
      {
      }


   /**
    * Pads a text with spaces, or cuts it, to a given length.
    *
    * @param length The length wanted, such as 80 for a card or 8 for a
    *    keyword
    * @param s The text
    *
    * @return The text, exactly {@code length} characters long
    */
   public static String padTo (int length, String s)
      {
      // A longer text is cut: padTo (8, "BITPIX") gives "BITPIX" and two spaces.
      StringBuilder sb = new StringBuilder (s);
      while (sb.length () < length)
         sb.append (' ');
      sb.setLength (length);
      return (sb.toString ());
      }


   /**
    * Pads a buffer with spaces, or cuts it, to a given length, such as a
    * header to a whole number of 2880-byte blocks.
    *
    * @param length The length wanted
    * @param sb The buffer, which is changed
    *
    * @return The same buffer, exactly {@code length} characters long
    */
   public static StringBuffer padTo (int length, StringBuffer sb)
      {
      // The buffer is changed in place and returned, not copied.
      while (sb.length () < length)
         sb.append (' ');
      sb.setLength (length);
      return (sb);
      }


   /**
    * Writes an integer right-justified in 20 characters, as a fixed-format
    * FITS value in columns 11 to 30.
    *
    * @param value The integer
    *
    * @return The integer, with spaces before it to make 20 characters
    */
   public static String rJustified20 (int value)
      {
      // An int never has more than 11 characters, so the result is always exactly 20 long.
      return (String.format ("%20d", value));
      }


   /**
    * Loads the primary image of a FITS file, if it holds two- or
    * three-dimensional data. The image is of the class whose depth fits its
    * levels after scaling: {@code Image8} or {@code Image16} for whole
    * levels of 0..255 or 0..65535 in 8- or 16-bit files with 1 or 3 bands;
    * {@code Image32} for other whole levels in the int range; otherwise (and
    * for floating-point data) {@code Image64}. It gets the header's values in
    * its metadata map, and the cards other than those of the data's layout
    * in its card list.
    *
    * @param file The FITS file
    *
    * @return The image read, or an empty list if none could be read
    */
   public List <Image> loadImage (File file)
      {
      Timer timer = new Timer ("FITS.loadImage (" + file.getName () + ")");
      List <Image> images = new ArrayList <> ();
      try (DataInputStream in = new DataInputStream (new BufferedInputStream 
         (new FileInputStream (file))))
         {
         // The header is read in whole 2880-byte blocks, so the stream is left at the first byte
         // of the data.
         List <String> cards = readHeader (in);
         Metadata metadata = new Metadata ();
         for (String card: cards)
            {
            // Every card with a value goes into the map; layout cards and cards with a blank
            // keyword are kept out of the card list.
            FITS_KeywordRecord record = new FITS_KeywordRecord (card);
            String value = getValue (card);
            if (null != value)
               metadata.addValue (record.getKeyword (), value);
            if (!LAYOUT_KEYWORDS.contains (record.getKeyword ()) &&
               !record.getKeyword ().isEmpty ())
               metadata.getList ().add (record);
            }
         // A header without BITPIX is read as 8-bit.
         int bitpix = getInt (metadata, "BITPIX", 8);
         int naxis = getInt (metadata, "NAXIS", 0);
         // 100 x 50 x 3, for example, gives 15000 values; NAXIS 0 or a missing NAXISn gives 0, and
         // nothing is read.
         long nValues = 0 == naxis ? 0 : 1;
         for (int i=1; i<=naxis; ++i)
            nValues *= getInt (metadata, "NAXIS" + i, 0);
         // One- and four-or-more-dimensional data give an empty list.
         if ((2 == naxis || 3 == naxis) && 0 < nValues)
            {
            Image image = readImage (in, metadata, bitpix, naxis);
            image.setMetadata (metadata);
            image.setFilePath (file.getPath ());
            images.add (image);
            }
         }
      catch (IOException | RuntimeException e)
         {
         Util.warning ("Error", "Could not read FITS file " + file.getPath () + "\n" + e);
         }
      timer.stop ();
      return (images);
      }


   /**
    * Reads the primary header's cards up to (without) END.
    */
   private static List <String> readHeader (DataInputStream in) 
      throws IOException
      {
      byte block[] = new byte [BLOCK];
      // A file shorter than one block throws EOFException here.
      in.readFully (block);
      List <String> cards = new ArrayList <> ();
      while (true)
         {
         for (int i=0; i<BLOCK; i+=CARD)
            {
            String card = new String (block, i, CARD, "US-ASCII");
            // END must be followed by blanks in columns 4 to 8, so a keyword such as ENDTIME does
            // not stop the header.
            if (card.startsWith ("END") && card.substring (3, 8).isBlank ())
               return (cards);
            cards.add (card);
            }
         // A new block is read only when the one before held no END card.
         in.readFully (block);
         }
      }


   /**
    * Gets a card's value: a string without its quotes and trailing spaces,
    * or the text before any comment; null if the card has no "= ".
    */
   private static String getValue (String card)
      {
      // The value indicator "= " is in columns 9 and 10 of a card; cards such as COMMENT and
      // HISTORY have none.
      if (!"= ".equals (card.substring (8, 10)))
         return (null);
      String text = card.substring (10).trim ();
      if (text.startsWith ("'"))
         {
         // A quote inside a string is written twice
         StringBuilder sb = new StringBuilder ();
         for (int i=1; i<text.length (); ++i)
            {
            char c = text.charAt (i);
            if ('\'' == c)
               {
               // 'it''s' gives it's; a single quote ends the string.
               if (i + 1 < text.length () && '\'' == text.charAt (i + 1))
                  ++i;
               else
                  break;
               }
            sb.append (c);
            }
         // Trailing spaces in a FITS string do not count; leading ones are kept.
         return (sb.toString ().stripTrailing ());
         }
      // "16 / bits per level" gives "16"; a logical value stays "T" or "F".
      int slash = text.indexOf ('/');
      return ((-1 == slash ? text : text.substring (0, slash)).trim ());
      }


   /**
    * Gets an integer value from the metadata, or a default.
    */
   private static int getInt (Metadata metadata, String keyword, int defaultValue)
      {
      String value = metadata.getValue (keyword);
      // Parsing as a double accepts "8.0"; the cast drops any fraction.
      return (null == value ? defaultValue : (int) Double.parseDouble (value));
      }


   /**
    * Gets a number value from the metadata, or a default.
    */
   private static double getDouble (Metadata metadata, String keyword, double defaultValue)
      {
      String value = metadata.getValue (keyword);
      // A Fortran exponent letter is taken as E: "1.5D3" gives 1500.0.
      return (null == value ? defaultValue : Double.parseDouble (value.replace ('D', 'E')));
      }


   /**
    * Reads one image's data and scales it into an image of the class that
    * fits.
    */
   private static Image readImage (DataInputStream in, Metadata metadata, int bitpix,
      int naxis) throws IOException
      {
      int width = getInt (metadata, "NAXIS1", 0);
      int height = getInt (metadata, "NAXIS2", 0);
      // Only three-axis data have bands; a missing NAXIS3 gives one band.
      int nBands = 3 == naxis ? getInt (metadata, "NAXIS3", 1) : 1;
      double zero = getDouble (metadata, "BZERO", 0.0);
      double scale = getDouble (metadata, "BSCALE", 1.0);

      // Every value is held as a double until the image's class is known; the size is an int
      // product.
      double values[] = new double [width * height * nBands];
      // Floating-point data are never whole, so they always go to Image64.
      boolean whole = 0 < bitpix;
      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      for (int i=0; i<values.length; ++i)
         {
         double raw;
         switch (bitpix)
            {
            // 8-bit FITS data are unsigned bytes; 16- and 32-bit data are signed.
            case 8:   raw = in.readUnsignedByte (); break;
            case 16:  raw = in.readShort (); break;
            case 32:  raw = in.readInt (); break;
            case -32: raw = in.readFloat (); break;
            case -64: raw = in.readDouble (); break;
            default:
               throw new IOException ("BITPIX " + bitpix + " is not handled");
            }
         // Physical level = BZERO + BSCALE x raw; with BZERO 32768 a raw -32768 becomes 0.
         double v = zero + scale * raw;
         values[i] = v;
         if (v < min)
            min = v;
         if (v > max)
            max = v;
         // Wholeness is checked after scaling, so a fractional BSCALE can send integer data to
         // Image64.
         if (whole && v != Math.rint (v))
            whole = false;
         }

      boolean rgbOrGrey = 1 == nBands || 3 == nBands;
      Image image;
      // Only BITPIX 8 gives Image8; 8-bit data scaled beyond 255 go on to Image16.
      if (whole && rgbOrGrey && 8 == bitpix && 0 <= min && max <= 255)
         image = new Image8 (width, height, nBands);
      else
      if (whole && rgbOrGrey && 16 >= bitpix && 0 <= min && max <= 65535)
         image = new Image16 (width, height, nBands);
      else
      if (whole && Integer.MIN_VALUE <= min && max <= Integer.MAX_VALUE)
         image = new Image32 (width, height, nBands);
      else
         image = new Image64 (width, height, nBands);

      // FITS data run along the rows, then down the image, then through the
      // bands.
      int i = 0;
      // The first row read is y = 0, the image's top row.
      for (int b=0; b<nBands; ++b)
         for (int y=0; y<height; ++y)
            for (int x=0; x<width; ++x, ++i)
               if (image instanceof Image64)
                  image.setPixelDouble (x, y, b, values[i]);
               else
                  image.setPixel (x, y, b, (int) values[i]);
      // Image32 and Image64 get their range by rescanning once every pixel is set; Image8 and
      // Image16 are not rescanned here.
      if (image instanceof Image64)
         image.getRangeByRescanningDouble ();
      else
      if (image instanceof Image32)
         image.getRangeByRescanning ();
      return (image);
      }


   /**
    * Saves an 8- or 16-bit image as a FITS file, with NAXIS 3 (width, height,
    * bands) as the other FITS writers. 8-bit levels are written as BITPIX 8;
    * 16-bit levels as BITPIX 16 with BZERO 32768, so 0..65535 fit the
    * signed 16-bit values. The metadata values that have a FITS keyword in
    * {@link Metadata#FITS_KEYWORDS} and the metadata's FITS cards are added
    * to the header.
    *
    * @param path The file's path
    * @param image The image
    */
   public void saveImage (String path, Image8or16Base image)
      {
      Timer timer = new Timer ("FITS.saveImage", image);
      int width = image.getWidth ();
      int height = image.getHeight ();
      int nBands = image.getNBands ();
      // Any depth other than 8 is written as 16-bit.
      boolean eightBits = 8 == image.getBitsPerChannel ();

      StringBuffer header = new StringBuffer ();
      header.append (padTo (CARD, "SIMPLE  =                    T / GRIP"));
      header.append (padTo (CARD, "BITPIX  = " + rJustified20 (eightBits ? 8 : 16)));
      header.append (padTo (CARD, "NAXIS   = " + rJustified20 (3)));
      header.append (padTo (CARD, "NAXIS1  = " + rJustified20 (width)));
      header.append (padTo (CARD, "NAXIS2  = " + rJustified20 (height)));
      header.append (padTo (CARD, "NAXIS3  = " + rJustified20 (nBands)));
      // 16-bit levels are stored less 32768: 0 becomes -32768 and 65535 becomes 32767.
      header.append (padTo (CARD, "BZERO   = " + rJustified20 (eightBits ? 0 : 32768)));
      header.append (padTo (CARD, "BSCALE  = " + rJustified20 (1)));
      header.append (padTo (CARD, "DATE    = '" + Util.format_yyyyMMddTHHmmss (new Date ()) + "'"));
      Metadata metadata = image.getMetadata ();
      if (null != metadata)
         {
         for (Map.Entry <String, String> entry: metadata.getMap ().entrySet ())
            {
            String keyword = Metadata.FITS_KEYWORDS.get (entry.getKey ());
            // Quotes are doubled, as getValue() reads them.
            String value = null == entry.getValue () ? null : entry.getValue ().replace ("'", "''");
            // 68 is 80 columns less the 10 before the value and the two quotes; a keyword already
            // in the header is not written twice.
            if (null != keyword && null != value && value.length () <= 68 &&
               -1 == header.indexOf (padTo (8, keyword) + "="))
               header.append (padTo (CARD, padTo (8, keyword) + "= '" + value + "'"));
            }
         // A list card is added when its keyword is not yet in the header, or when it has no "="
         // in column 9, so COMMENT and HISTORY cards are all kept; each is cut to 80 characters.
         for (FITS_KeywordRecord record: metadata.getList ())
            if (-1 == header.indexOf (padTo (8, record.getKeyword ()) + "=") ||
               !record.getRecord ().startsWith ("=", 8))
               header.append (padTo (CARD, record.getRecord ()));
         }
      header.append (padTo (CARD, "END"));
      // The header is rounded up to whole blocks: 11 cards, 880 characters, give 2880.
      int headerLength = (header.length () + BLOCK - 1) / BLOCK * BLOCK;

      try (DataOutputStream out = new DataOutputStream (new BufferedOutputStream 
         (new FileOutputStream (path))))
         {
         // writeBytes() writes the low byte of each char, which is the ASCII code of every header
         // character.
         out.writeBytes (padTo (headerLength, header).toString ());
         java.awt.image.Raster raster = image.getBufferedImage ().getRaster ();
         for (int b=0; b<nBands; ++b)
            for (int y=0; y<height; ++y)
               for (int x=0; x<width; ++x)
                  if (eightBits)
                     out.writeByte (raster.getSample (x, y, b));
                  else
                     out.writeShort (raster.getSample (x, y, b) - 32768);
         // The count is a long so that large images do not overflow; 100 x 100 one-band 8-bit
         // gives 10000 bytes and 1520 zero bytes of padding.
         long dataBytes = (eightBits ? 1L : 2L) * width * height * nBands;
         if (0 != dataBytes % BLOCK)
            out.write (new byte [(int) (BLOCK - dataBytes % BLOCK)]);
         // The path changes only when the writes above threw nothing.
         image.setFilePath (path);
         }
      catch (IOException e)
         {
         // On failure the user is warned, and whatever was already written stays in the file.
         Util.warning ("Error", e);
         }
      timer.stop ();
      }
   }
