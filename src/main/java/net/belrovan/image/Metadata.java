package net.belrovan.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.ExifParentTIFFTagSet;
import javax.imageio.plugins.tiff.ExifTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;

import net.belrovan.Util;

/**
 * Holds an image's metadata: a map of names and values, which are TIFF
 * field names (as "Make", "ExposureTime", "FNumber") for images read by
 * ImageIO, the tag names read by {@link Exif Exif} for other files, or FITS
 * keywords for FITS images, plus any name a method adds (as "FFT"); and,
 * for FITS images, the header cards as read.
 */
public class Metadata
   {
   /**
    * Maps metadata names to the FITS keywords under which the FITS writers
    * save their values.
    */
   public static final Map <String, String> FITS_KEYWORDS;
   /**
    * The map is unmodifiable, so no caller can change which keyword a name is written under.
    */
   static
      {
      Map <String, String> keywords = new HashMap <> ();
      keywords.put ("DateTimeOriginal", "DATE-OBS");
      keywords.put ("Model", "INSTRUME");
      keywords.put ("Artist", "OBSERVER");
      keywords.put ("ExposureTime", "EXPTIME");
      keywords.put ("ImageKind", "IMAGETYP");
      FITS_KEYWORDS = Collections.unmodifiableMap (keywords);
      }

   // TIFF fields that describe how the pixels are stored, which no longer
   // hold once the pixels change depth or layout, and which a writer sets
   // for itself.
   private static final Set <String> STORAGE_FIELDS = new HashSet <> (Arrays.asList (
      "NewSubfileType", "SubfileType", "ImageWidth", "ImageLength", "ImageHeight",
      "BitsPerSample", "Compression", "PhotometricInterpretation", "FillOrder",
      "StripOffsets", "SamplesPerPixel", "RowsPerStrip", "StripByteCounts",
      "PlanarConfiguration", "Predictor", "ColorMap", "TileWidth", "TileLength",
      "TileOffsets", "TileByteCounts", "ExtraSamples", "SampleFormat",
      "SMinSampleValue", "SMaxSampleValue", "MinSampleValue", "MaxSampleValue",
      "JPEGTables", "JPEGInterchangeFormat", "JPEGInterchangeFormatLength",
      "YCbCrCoefficients", "YCbCrSubSampling", "YCbCrPositioning", "ICCProfile",
      "ColorSpace", "PixelXDimension", "PixelYDimension"));

   // Names and values, in name order
   private final Map <String, String> map;
   // FITS header cards, in the order read
   private final List <FITS_KeywordRecord> list = new ArrayList <> ();


   /**
    * Creates empty metadata.
    */
   public Metadata ()
      {
      // A TreeMap keeps the names sorted, which gives toFoldedString and the merge their name
      // order. With natural ordering it rejects a null name.
      map = new TreeMap <> ();
      }


   /**
    * Creates metadata holding a copy of a map's names and values.
    *
    * @param map The names and values
    */
   public Metadata (Map <String, String> map)
      {
      // Later changes to the caller's map do not reach this copy. The FITS cards start empty.
      this.map = new TreeMap <> (map);
      }


   /**
    * Sets a value, replacing any held under the same name.
    *
    * @param key The name
    * @param value The value
    */
   public void addValue (String key, String value)
      {
      map.put (key, value);
      }


   /**
    * Finds whether a value is held under a name.
    *
    * @param key The name
    *
    * @return {@code true} if a value is held under the name
    */
   public boolean contains (String key)
      {
      return (map.containsKey (key));
      }


   /**
    * Gets a value.
    *
    * @param key The name
    *
    * @return The value, or {@code null} if there is none
    */
   public String getValue (String key)
      {
      return (map.get (key));
      }


   /**
    * Gets the names and values, which may be changed through the map.
    *
    * @return The map of names to values, in name order
    */
   public Map <String, String> getMap ()
      {
      return (map);
      }


   /**
    * Gets the FITS header cards, which may be changed through the list.
    *
    * @return The cards, empty unless the image was read from a FITS file
    */
   public List <FITS_KeywordRecord> getList ()
      {
      return (list);
      }


   /**
    * Removes all names, values and cards.
    */
   public void clear ()
      {
      map.clear ();
      list.clear ();
      }


   /**
    * Removes the TIFF fields that describe how the pixels were stored (such
    * as BitsPerSample, Compression and StripOffsets), which no longer hold
    * for an image of another depth.
    */
   public void removeTiffFields ()
      {
      // Removing through the key set removes the values too. Names that are not held are ignored.
      map.keySet ().removeAll (STORAGE_FIELDS);
      }


   /**
    * Returns a copy of these names, values and FITS cards without the TIFF
    * fields, for an image converted to another depth.
    *
    * @return The copy
    */
   public Metadata copyWithoutTiffFields ()
      {
      Metadata copy = new Metadata (map);
      // The copy gets its own list but the same card objects. FITS_KeywordRecord has no setter, so
      // sharing the cards leaves each list's cards as they are.
      copy.list.addAll (list);
      copy.removeTiffFields ();
      return copy;
      }


   /**
    * Gets the lens aperture as an f-number, from the FNumber value.
    *
    * @return The f-number, such as 2.8, or 0 if unknown
    */
   public double getAperture ()
      {
      return (getNumber ("FNumber"));
      }


   /**
    * Gets the exposure time, from the ExposureTime value.
    *
    * @return The exposure time in seconds, such as 0.01, or 0 if unknown
    */
   public double getExposure ()
      {
      return (getNumber ("ExposureTime"));
      }


   /**
    * Gets the ISO speed, from the ISOSpeedRatings value.
    *
    * @return The ISO speed, such as 200, or 0 if unknown
    */
   public double getISO ()
      {
      return (getNumber ("ISOSpeedRatings"));
      }


   /**
    * Reads a number from the first word of a value, which may be a decimal
    * ("0.01"), a fraction ("1/100") or an f-number ("f/2.8").
    */
   private double getNumber (String key)
      {
      String value = map.get (key);
      if (null == value)
         return (0.0);
      // A leading "f/" is dropped, so "f/2.8" reads as 2.8. Only the first word counts, so "1/100
      // sec" gives 0.01. A blank value splits to one empty word, which fails to parse and gives 0.
      String words[] = value.trim ().replaceFirst ("^[fF]/", "").split ("[\\s,]+");
      try
         {
         int slash = words[0].indexOf ('/');
         if (-1 == slash)
            return (Double.parseDouble (words[0]));
         double denominator = Double.parseDouble (words[0].substring (slash + 1));
         // A zero denominator gives 0, the same as unknown, rather than infinity or NaN.
         return (0 == denominator ? 0.0 : 
            Double.parseDouble (words[0].substring (0, slash)) / denominator);
         }
      catch (NumberFormatException e)
         {
         return (0.0);
         }
      }


   /**
    * Merges the values that name TIFF or EXIF fields into the image
    * metadata that the TIFF writer will write, as TIFF fields (the EXIF
    * ones in an EXIF directory). Fields that describe the pixels' storage are left to the
    * writer, and values that do not suit their field's type are left out.
    *
    * @param iioImage The image and metadata to be written
    */
   public void mergeIntoIIOI (IIOImage iioImage)
      {
      IIOMetadata iioMetadata = iioImage.getMetadata ();
      // With no metadata, or read-only metadata, the values are dropped without a warning.
      if (null == iioMetadata || iioMetadata.isReadOnly ())
         return;

      // The main directory holds the baseline fields and, through the EXIF parent set, the pointer
      // to the EXIF directory. The EXIF directory's parent tag is that pointer.
      TIFFDirectory ifd = new TIFFDirectory (new TIFFTagSet[] 
         {BaselineTIFFTagSet.getInstance (), ExifParentTIFFTagSet.getInstance ()}, null);
      TIFFTag exifPointer = ExifParentTIFFTagSet.getInstance ().getTag 
         (ExifParentTIFFTagSet.TAG_EXIF_IFD_POINTER);
      TIFFDirectory exifIfd = new TIFFDirectory (new TIFFTagSet[] 
         {ExifTIFFTagSet.getInstance ()}, exifPointer);

      for (Map.Entry <String, String> entry: map.entrySet ())
         {
         String key = entry.getKey ();
         if (STORAGE_FIELDS.contains (key) || null == entry.getValue ())
            continue;
         TIFFDirectory directory = ifd;
         // A name is looked up as a baseline field first, so a name in both sets goes to the main
         // directory.
         TIFFTag tag = BaselineTIFFTagSet.getInstance ().getTag (key);
         if (null == tag)
            {
            directory = exifIfd;
            tag = ExifTIFFTagSet.getInstance ().getTag (key);
            }
         // Pointer tags are skipped because a text value cannot stand for a directory. Names that
         // neither set knows are dropped.
         TIFFField field = (null == tag || tag.isIFDPointer ()) ? null :
            createField (tag, entry.getValue ());
         if (null != field)
            directory.addTIFFField (field);
         }

      try
         {
         String format = iioMetadata.getNativeMetadataFormatName ();
         // Only the standard TIFF plugin's native format is merged. Other metadata is left as it
         // was.
         if ("javax_imageio_tiff_image_1.0".equals (format))
            {
            // The pointer is added only when some EXIF field was made, so no empty EXIF directory
            // is written.
            if (0 < exifIfd.getNumTIFFFields ())
               // The offset is a placeholder; the writer places the directory.
               ifd.addTIFFField (new TIFFField (exifPointer, TIFFTag.TIFF_LONG, 8L, exifIfd));
            iioMetadata.mergeTree (format, ifd.getAsMetadata ().getAsTree (format));
            }
         }
      catch (IIOInvalidTreeException | RuntimeException e)
         {
         // A failed merge is logged, not thrown, so the caller carries on without these values.
         Util.logWarning ("Metadata not merged: {0}", e.toString ());
         }
      }


   /**
    * Makes a one-value TIFF field of a type the tag accepts, or null if the
    * value does not suit the tag.
    */
   private static TIFFField createField (TIFFTag tag, String value)
      {
      // A tag that accepts ASCII takes the whole value as text, even if it also accepts numbers.
      if (tag.isDataTypeOK (TIFFTag.TIFF_ASCII))
         return (new TIFFField (tag, TIFFTag.TIFF_ASCII, 1, new String[] {value}));
      // Numbers use the first word only, as getNumber does. A word that fails to parse ends in
      // null.
      String word = value.trim ().split ("[\\s,]+")[0];
      try
         {
         if (tag.isDataTypeOK (TIFFTag.TIFF_RATIONAL) || 
            tag.isDataTypeOK (TIFFTag.TIFF_SRATIONAL))
            {
            long fraction[];
            int slash = word.indexOf ('/');
            if (-1 != slash)
               fraction = new long[] {Long.parseLong (word.substring (0, slash)),
                  Long.parseLong (word.substring (slash + 1))};
            else
               // A decimal such as 0.01 becomes 100/10000.
               fraction = new long[] {Math.round (10000.0 * Double.parseDouble (word)),
                  10000L};
            // RATIONAL is unsigned, so it needs a numerator of at least 0 and a positive
            // denominator. Otherwise a signed rational is tried, and a tag that accepts neither
            // gives null.
            if (tag.isDataTypeOK (TIFFTag.TIFF_RATIONAL) && 0 <= fraction[0] && 0 < fraction[1])
               return (new TIFFField (tag, TIFFTag.TIFF_RATIONAL, 1, new long[][] {fraction}));
            if (tag.isDataTypeOK (TIFFTag.TIFF_SRATIONAL))
               return (new TIFFField (tag, TIFFTag.TIFF_SRATIONAL, 1, 
                  new int[][] {{(int) fraction[0], (int) fraction[1]}}));
            return (null);
            }
         // An integer must fit the unsigned type: SHORT up to 65535, LONG up to 4294967295. SHORT
         // is chosen first when both are accepted. A decimal such as "2.5" fails to parse here.
         long number = Long.parseLong (word);
         if (tag.isDataTypeOK (TIFFTag.TIFF_SHORT) && 0 <= number && number <= 0xFFFF)
            return (new TIFFField (tag, TIFFTag.TIFF_SHORT, 1, new char[] {(char) number}));
         if (tag.isDataTypeOK (TIFFTag.TIFF_LONG) && 0 <= number && number <= 0xFFFFFFFFL)
            return (new TIFFField (tag, TIFFTag.TIFF_LONG, 1, new long[] {number}));
         }
      catch (NumberFormatException e)
         {
         // The value does not suit the field
         }
      return (null);
      }


   /**
    * Gives the names and values as "name: value" lines, in name order, each
    * followed by the delimiter.
    *
    * @param delimiter The text put after each line, such as "\n" or "&lt;br&gt;"
    *
    * @return The names and values
    */
   public String toFoldedString (String delimiter)
      {
      StringBuilder sb = new StringBuilder ();
      // A null value is appended as "null".
      for (Map.Entry <String, String> entry: map.entrySet ())
         sb.append (entry.getKey ()).append (": ").append (entry.getValue ()).append (delimiter);
      return (sb.toString ());
      }
   }
