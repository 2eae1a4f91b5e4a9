package net.belrovan.image;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;

import net.belrovan.Util;

/**
 * Reads the EXIF and other metadata tags of an image file, through the
 * metadata-extractor library (com.drew).
 */
public class Exif
   {
   /**
    * Puts the metadata tags read from a file into a map. Each key is the
    * tag's name without spaces or punctuation, so "F-Number" becomes
    * "FNumber" and "Date/Time" becomes "DateTime", as the TIFF field names
    * are; a tag met again in a later directory (such as a thumbnail's) does
    * not replace the first. Each value is the tag's plain value, such as
    * "2.8" or "0.01", or for byte arrays its description.
    *
    * @param filePath The path of the image file
    * @param map The map to which the tags are added
    */
   public static void putMetadataInMap (String filePath, Map <String, String> map)
      {
      try
         {
         com.drew.metadata.Metadata metadata = 
            ImageMetadataReader.readMetadata (new File (filePath));
         for (Directory directory: metadata.getDirectories ())
            for (Tag tag: directory.getTags ())
               {
               // Everything but letters and digits goes, so "Exposure Time" becomes
               // "ExposureTime".
               String key = tag.getTagName ().replaceAll ("[^A-Za-z0-9]", "");
               Object object = directory.getObject (tag.getTagType ());
               // Byte arrays skip getString() and fall through to the tag's description.
               String value = (object instanceof byte[]) ? null :
                  directory.getString (tag.getTagType ());
               // The description is also used whenever getString() gives null.
               if (null == value)
                  value = tag.getDescription ();
               // A name made only of punctuation gives an empty key and is dropped; putIfAbsent
               // also keeps any value the map held before the call.
               if (!key.isEmpty () && null != value)
                  map.putIfAbsent (key, value);
               }
         }
      catch (ImageProcessingException | IOException e)
         {
         // The caller is not told of the failure, and a map that was empty before stays empty.
         Util.logWarning ("No metadata read from {0}: {1}", filePath, e.toString ());
         }
      }
   }
