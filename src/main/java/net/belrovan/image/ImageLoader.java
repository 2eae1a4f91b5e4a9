package net.belrovan.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.belrovan.FileIO;
import net.belrovan.Util;

import org.w3c.dom.NodeList;

/** This class loads {@link Image Image} objects from files, choosing
 *  the loader from the file-name extension: ".accum" files are loaded
 *  by {@code Image32}, FITS files by {@code FITS} and other formats
 *  by ImageIO readers.
 */
public class ImageLoader
   {
   /** This static map associates ImageIO format names with lower-case
    *  file-name extensions, including the dot.
    */
   private static final Map <String, String> formats = new HashMap <> ();
   /**
    * Keys are lower-case and include the dot. Several extensions share one format name, so ".jpg"
    * and ".jpeg" both give "jpeg".
    */
   static
      {
      formats.put (".bmp", "bmp");
      formats.put (".cr2", "cr2");
      formats.put (".crw", "crw");
      formats.put (".dng", "dng");
      formats.put (".gif", "gif");
      formats.put (".jpeg", "jpeg");
      formats.put (".jpg", "jpeg");
      formats.put (".mrw", "mrw");
      formats.put (".nef", "nef");
      formats.put (".pef", "pef");
      formats.put (".png", "png");
      formats.put (".srf", "srf");
      formats.put (".tif", "tiff");
      formats.put (".tiff", "tiff");
      }

   /**
    * Gets the image-format name for the file name's extension.
    *
    * @param fileName A string representing a file name or path
    *
    * @return A string representing the image format, or {@code null}
    *    if the extension is not known
    */
   public static String getFormat (String fileName)
      {
      // The extension is lower-cased so that "PHOTO.JPG" matches the ".jpg" key.
      return (formats.get (FileIO.getExtension (fileName).toLowerCase ()));
      }


   /**
    * Loads the first image from a file.
    *
    * @param path A {@link String String} containing the filename
    *
    * @return The first {@link Image} loaded from the file, or 
    *     {@code null} if none could be loaded.
    */
   public static Image load (String path)
      {
      return (load (new File (path)));
      }


   /**
    * Loads the first image from a file.
    *
    * @param file A {@link File File} object
    *
    * @return The first {@link Image} loaded from the file, or 
    *     {@code null} if none could be loaded.
    */
   public static Image load (File file)
      {
      List <Image> list = loadAll (file);
      // Both a null list and an empty list give null.
      return (null == list || 0 == list.size ()) ? null : list.get (0);
      }


   /**
    * Loads all images from a file.
    *
    * @param path A {@link String String} containing the filepath
    *
    * @return A {@link List} containing the {@link Image} objects loaded
    *     from the file, or {@code null} if the file does not exist
    *     or is a directory.
    */
   public static List <Image> loadAll (String path)
      {
      return (loadAll (new File (path)));
      }


   /**
    * Loads all images from a file. Images loaded by ImageIO get a
    * {@link Metadata Metadata} object built from the file's metadata.
    *
    * @param file A {@link File File} object
    *
    * @return A {@link List} containing the {@link Image} objects loaded
    *     from the file, or {@code null} if the file does not exist
    *     or is a directory.
    */
   public static List <Image> loadAll (File file)
      {
      // A missing file or a directory gives null rather than an empty list.
      if (!file.exists ())
         {
         Util.warning ("Error", "File " + file.getPath () +
            "\ndoes not exist");
         return (null);
         }
      if (file.isDirectory ())
         {
         Util.warning ("Error", file.getPath () + 
            "\nis a directory, not an image file");
         return (null);
         }

      // Start timing, now we know the file exists and is not just a 
      // directory.
      Timer timer = new Timer ("ImageLoader.load (" + file.getName () + ")");
      List <Image> images;

      Image image = null;

      String name = file.getName ().toLowerCase ();
      // The name is lower-cased, so the suffix tests here ignore case.
      if (name.endsWith (".accum"))
         {
         // Accumulated image, loaded by Image32
         images = new ArrayList <> ();
         image = new Image32 (file.getPath ());
         if (null != image)
            images.add (image);
         }
      else
      if (name.endsWith (".fits") || name.endsWith (".fit") || 
         name.endsWith (".fts"))
         {
         // Use the FITS loader
         images = new FITS ().loadImage (file);
         }
      else
         {
         images = new ArrayList <> ();
         try
            {
            String format = getFormat (file.getName ());
            if (null != format)
               {
               // Try each reader for the format until one reads
               // an image.
               Iterator <ImageReader> iterator = 
                  ImageIO.getImageReadersByFormatName (format);
               IIOImage iioImage = null;
               ImageReader reader = null;
               // Readers are tried in the order ImageIO gives them, and the first one that reads
               // an image wins.
               while (iterator.hasNext () && 
                  null == iioImage)
                  {
                  reader = iterator.next ();
               	// Each reader gets its own new stream on the file, closed once it has read.
               	try (FileImageInputStream stream = new FileImageInputStream (file))
               	   {
               	   reader.setInput (stream);
               	   // Passing true lets the reader search the whole file to count images. A
               	   // reader that reports none is skipped.
               	   if (reader.getNumImages (true) > 0)
               		  iioImage = reader.readAll (0, null);
               	   }
               	catch (IOException e)
               	   {
               	   // The next reader for the format may read the file.
               	   if (!iterator.hasNext ())
               	      throw e;
               	   }
                  }

               if (null == iioImage)
                  {
                  Util.warning ("Error", "No reader available for " + 
                     file.getName ());
                  }
               else
                  {
                  if (null == iioImage.getRenderedImage ())
                     {
                     if (null != reader)
                     	reader.dispose ();
                     Util.warning ("Error", "No image loaded from " + 
                     	file.getName ());
                     }
                  else
                     {
                     BufferedImage bufferedImage = 
                        (BufferedImage) iioImage.getRenderedImage ();

                     // The reader's class name is kept because the flag below is derived from it.
                     String readerName = reader.getClass ().getName ();
                     Util.logInfo ("Reader class: {0}", readerName);
                     reader.dispose ();

                     // Passed on to Image16: whether the reader comes
                     // from the it.tidalwave packages
                     boolean raw = -1 != readerName.
                        indexOf ("it.tidalwave");

                     // The number of bits in the first band decides
                     // between an 8-bit and a 16-bit image.
                     int bitDepth = bufferedImage.getSampleModel ().
                        getSampleSize (0);
                     image = null;
                     try
                        {
                        // Only an 8-bit first band gives Image8. Every other depth is handed to
                        // Image16.
                        if (8 == bitDepth)
                           image = new Image8 (bufferedImage);
                        else
                           image = new Image16 (bufferedImage, raw);
                        }
                     catch (IncompatibleImageException e)
                        {
                        // Logged without a dialogue, and no image is added.
                        Util.logWarning (e.toString ());
                        timer.stop ();
                        return (images);
                        }

                     Map <String, String> map = 
                        getImageMetadataAsMap (iioImage, file.getPath ());
                     if (null != map)
                        image.setMetadata (new Metadata (map));
                     image.setFilePath (file.getPath ());
                     images.add (image);
                     }
                  }
               }
            }
         catch (IOException e)
            {
            Util.logWarning (e.toString ());
            Util.warning ("Error", "Could not load image " +
               (null != file? file.getPath () : ""));
            }
         }


      // Stop timing, and return the loaded images.
      timer.stop ();
      return (images);
      }


   /**
    * Gets metadata from an {@link IIOImage IIOImage}: the name and value
    * of every TIFFField element, and the value of any TIFFAscii element
    * whose value starts with "ImageKind=". If no TIFFField values are
    * found, the metadata are read from the file by {@code Exif}.
    *
    * @param iioImage The {@link IIOImage IIOImage} object
    * @param filePath The path of the file the image was read from
    *
    * @return A {@link Map Map} containing the metadata names and values
    */
   private static Map <String, String> getImageMetadataAsMap 
      (IIOImage iioImage, String filePath)
      {
      // Always a map, never null. It is empty when there is no IIOImage.
      Map <String, String> map = new HashMap <> ();
      if (null != iioImage)
         try
            {
            IIOMetadata iioMetadata = iioImage.getMetadata ();

            // Only TIFFField entries set this, so an ImageKind value alone does not stop the Exif
            // fallback.
            boolean haveMetadata = false;
            if (null != iioMetadata)
               {
               String metadataFormats[] = 
                  iioMetadata.getMetadataFormatNames ();
               if (null != metadataFormats)
                  {
                  XPath xPath = 
                     XPathFactory.newInstance ().newXPath ();
                  if (null != xPath)
                     for (int i=0; i<metadataFormats.length; ++i)
                        if (null != metadataFormats[i])
                           {
                           org.w3c.dom.Node node = 
                              iioMetadata.
                              getAsTree (metadataFormats[i]);

                           if (null != node)
                              {
                              // "//" searches the whole tree, not only the children of the root.
                              NodeList nodes = (NodeList) xPath.evaluate 
                                 ("//TIFFField", node, 
                                 XPathConstants.NODESET);
                              if (null != nodes)
                                 for (int k=0; k<nodes.getLength (); ++k)
                                    {
                                    org.w3c.dom.Node node2 = 
                                       nodes.item (k);
                                    if (null != node2)
                                       {
                                       String name = xPath.evaluate 
                                          ("@name", node2);
                                       // As a string, this gives the first value attribute beneath
                                       // the field in document order.
                                       String value = xPath.evaluate 
                                          (".//@value", node2);
                                       if (null != name && null != value)
                                          {
                                          haveMetadata = true;
                                          map.put (name, value);
                                          }
                                       }
                                    }
                              nodes = (NodeList) xPath.evaluate 
                                 ("//TIFFAscii[starts-with(@value,'ImageKind=')]",
                                 node, XPathConstants.NODESET);
                              if (null != nodes)
                                 for (int k=0; k<nodes.getLength (); ++k)
                                    {
                                    org.w3c.dom.Node node2 = nodes.item (k);
                                    if (null != node2)
                                       {
                                       if (node2 instanceof org.w3c.dom.Element)
                                          {
                                          org.w3c.dom.Element element = (org.w3c.dom.Element) 
                                             node2;
                                          // The whole attribute is stored, including the
                                          // "ImageKind=" prefix. If several elements match, the
                                          // last one wins.
                                          map.put ("ImageKind", 
                                             element.getAttribute ("value"));
                                          }
                                       }
                                    }
                              } // end if the tree is not null
                           } // end looping through metadata formats
                  }
               } // end if we got some metadata

            // The file is read directly only when the image metadata held no TIFFField, and only
            // when a path is known.
            if (!haveMetadata && null != filePath)
               {
               // No TIFF fields in the image metadata, so read them
               // from the file instead
               Exif.putMetadataInMap (filePath, map);
               }
            }
         catch (XPathExpressionException e)
            {
            Util.logWarning ("XPath error in parsing metadata");
            }
         catch (NullPointerException e)
            {
            // Leave metadata map as far as it got
            Util.logWarning ("NullPointerException in getting " +
               "image metadata. ");
            }
      return (map);
      }
   }
