package net.belrovan.image;

/**
 * One 80-character card (keyword record) of a FITS header, such as
 * "OBJECT  = 'M31     '           / object name".
 */
public class FITS_KeywordRecord
   {
   private final String record;


   /**
    * Keeps a card.
    *
    * @param record The card, 80 characters
    */
   public FITS_KeywordRecord (String record)
      {
      this.record = record;
      }


   /**
    * Gets the keyword: the card's first 8 characters without their trailing
    * spaces.
    *
    * @return The keyword, such as "OBJECT"
    */
   public String getKeyword ()
      {
      // Math.min keeps a card shorter than 8 characters from throwing. trim drops the padding, so
      // "OBJECT  " comes back as "OBJECT".
      return (record.substring (0, Math.min (8, record.length ())).trim ());
      }


   /**
    * Gets the whole card.
    *
    * @return The card, 80 characters
    */
   public String getRecord ()
      {
      return (record);
      }
   }
