package net.belrovan.image;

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
import java.text.DecimalFormat;

import javax.swing.JComponent;

import net.belrovan.FileIO;
import net.belrovan.FileIO_CSVFilter;
import net.belrovan.FileIO_XMLFilter;
import net.belrovan.Statistics;
import net.belrovan.Util;

/**
 *  Calculates and displays histograms of all channels of an {@link Image}.
 *  <p>
 *  An HistogramAll object is a <code>JComponent</code> that you can place in
 *  a containing window and it will paint itself with a histogram.
 *  It can also print itself.<br>
 *  Once constructed, these histograms become static - they cannot be changed.
 *  To see an up-to-date histogram, construct a new HistogramAll object.
 */

public class HistogramAll extends JComponent implements Printable {
   
   /**  Number of histogram levels per channel.  */
   protected int nLevels;
   
   /**  Number of channels - 3 for RGB and 1 for mono.  */
   protected int nBands;
   
   /**  Range of image data for histogram.  */
   protected RangeDouble range;
   
   /**  Frequency of data with given level, channel and binning resolution.  */
   protected int[][] freq = null;
   
   /**  Multiply a level (relative to the range low) by this to get the index into freq.  */
   protected double binToFreq;
   
   /**  Range of data in each channel.  */
   protected RangeDouble[] channelRanges;
   
   /**  Frequency of data with given level, channel and 8-bit resolution.  */
   protected int[][] fbin = null;
   
   /**  Statistics for each channel.  */
   protected Statistics[] statistics;
   
   /**  X axis labels. None drawn if null.  */
   protected String[] xLabels = null;

   /**  Formatting.  */
   private static final DecimalFormat DF2 = new DecimalFormat("0.##");
   
   
   protected HistogramAll() {
   }
   
   
   /**
    *  Creates a histogram of the given Image over its full range.
    *  @param image  The image to be histogrammed.
    */
   public HistogramAll(Image image) {
       this();
       
       range= image.getRangeByRescanningDouble();
       
       buildData(image, range);
       Dimension dSize= new Dimension(340, 300);
       setSize(dSize);
       setPreferredSize(dSize);
   }
   
   
   /**
    *  Creates a histogram of the given Image over the given range.
    *  @param image  The image to be histogrammed.
    *  @param rd     The range of levels to include.
    */
   public HistogramAll(Image image, RangeDouble rd) {
       this();
       buildData(image, rd);
       Dimension dSize= new Dimension(340, 300);
       setSize(dSize);
       setPreferredSize(dSize);
   }
   
   
   /**
    *  Constructor helper method - creates data arrays and fills with data.
    */
   protected void buildData(Image image, RangeDouble rd) {
      // get image data
      int width= image.getWidth();
      int height= image.getHeight();
      nBands= image.getNBands();
      
      // temporary data arrays
      double[] channelCounts= new double[nBands];
      double[] channelSums= new double[nBands];
      double[] channelSumsSquared= new double[nBands];
      
      this.range= rd;
      double dynamicRange= rd.high - rd.low;
      
      switch (image.getBitsPerChannel()) {
      case 8:
         nLevels= 256;
         break;
      case 16:
         nLevels= 65536;
         break;
      default:  // cap the number of levels
         // For other bit depths there is one level per unit of dynamic range, truncated, with at
         // least the 256 display bins and at most 0x1000000 levels.
         nLevels= (int) Math.min(0x1000000, Math.max(256, dynamicRange));
         break;
      }
      //Number of bytes required by histogram (and some for safety)
      long freeBytes= Runtime.getRuntime().freeMemory();
      // Each band's int array costs 4 bytes per level plus a 12-byte header, with another 12 for
      // the outer array. For 8-bit RGB that is (256*4+12)*3+12 = 3120 bytes.
      long need= (nLevels * 4L + 12L) * nBands + 12L;
      // Allocation is tried only with a 50000-byte margin below the heap's current free memory.
      // Otherwise, or on OutOfMemoryError, control falls through to the message below.
      if ((need + 50000) < freeBytes) {
         try {
            freq= new int[nBands][nLevels];
            // Maps a level relative to rd.low onto bins 0 to nLevels-1, so rd.high lands exactly
            // in the last bin.
            binToFreq= (nLevels - 1) / dynamicRange;
            
            //Reduced resolution data
            fbin= new int[nBands][256];
            // Display bins always span the range in 256 steps whatever nLevels is. For a 0..65535
            // range, a level of 65535 gives 65535*255/65535 = bin 255.
            double binToFbin= 255.0 / dynamicRange;
            
            // This must come after freq is allocated, because for bit depths other than 8 and 16
            // makeXLabels reads freq.
            makeXLabels(image, rd);
   
            // build histogram
            for (int i= 0; i < nBands; i++) {
               channelSums[i]= 0.0;
               channelSumsSquared[i]= 0.0;
            }   
            for (int y= 0; y < height; y++) {
               for (int x= 0; x < width; x++) {
                  double[] pD= image.getPixelDouble(x, y);
                  for (int b= 0; b < nBands; b++) {
                     double v= pD[b];
                     // Values outside rd add nothing to the bins, the sums or the counts.
                     if (v >= rd.low && v <= rd.high) {
                        channelCounts[b]++;
                        channelSums[b]+= v;
                        channelSumsSquared[b]+= (v * v);
                        // Subtracting the low end first makes rd.low index bin 0.
                        v-= rd.low;  // make relative to zero
                        freq[b][(int) (v * binToFreq)]++;
                        fbin[b][(int) (v * binToFbin)]++;
                     }
                  }
               }
            }
            
            // calculate statistics
            statistics= new Statistics[nBands];
            channelRanges= image.getChannelRangesDouble();
            for (int b= 0; b < nBands; b++) {
               statistics[b]= new Statistics();
               int f= 0;   // frequency
               double m= 0.0; // mode
               // The mode is the first inner bin with the greatest count. If every inner bin is
               // empty it stays at index 0, which becomes rd.low.
               for (int i=1; i < (freq[b].length-1); ++i) {  // exclude ends
                  if (freq[b][i] > f) {
                     f= freq[b][i];
                     m= i;
                  }
               }
               // Turns the bin index back into a level. With binToFreq 1 and low 0, bin 128 gives
               // 128.
               m/= binToFreq;
               m+= rd.low;  // make absolute
               statistics[b].mode= m;
               statistics[b].min= channelRanges[b].low;
               statistics[b].max= channelRanges[b].high;
               int topIndex= freq[b].length-1;
               int i= 0;
               // min and max are replaced by the levels of the first and last non-empty bins.
               for (; i < topIndex && freq[b][i] == 0; ++i);
               statistics[b].min= rd.low + i / binToFreq;
               i= topIndex;
               for (; i > 0 && freq[b][i] == 0; --i);
               statistics[b].max= rd.low + i / binToFreq;
               statistics[b].n= (int) channelCounts[b];
               double mean= channelSums[b] / channelCounts[b];
               statistics[b].mean= mean;
               double meanSquare= channelSumsSquared[b] / channelCounts[b];
               // Variance is taken as E[v^2] - mean^2. stdDevMode is the spread about the mode,
               // E[v^2] - 2 m mean + m^2.
               statistics[b].stdDev= Math.sqrt(meanSquare - mean * mean);
               statistics[b].stdDevMode= Math.sqrt(meanSquare - 2 * m * mean + m * m);
            }
            
            // Success returns here, so the memory message below is reached only on failure.
            return;
         } catch (OutOfMemoryError err) {
         }
      }
      
      //Not enough memory...
      StringBuilder sb= new StringBuilder();
      sb.append("Cannot create histogram data array because it\nwould require ");
      // Shows the estimated need as a percentage of current free memory.
      sb.append(100L * (need + 50000L) / freeBytes);
      sb.append("% of available memory.\n");
      Util.message("Not enough memory", sb.toString());
   }
   
   
   /**
    *  Constructor helper - sets up X axis labels.
    */
   protected void makeXLabels(Image image, RangeDouble r) {
      switch (image.getBitsPerChannel()) {
         case  8:
            nLevels= 256;
            // Six labels match the six ticks drawn at 0, 50, ... 250 pixels along the 256-pixel
            // axis.
            xLabels= new String[] {"0", "50", "100", "150", "200", "250"};
            break;
         case 16:
            nLevels= 65536;
            xLabels= new String[] {"0", "13k", "26k", "38k", "51k", "64k"};
            break;
         default:
            nLevels= freq[0].length;
            xLabels= new String[6];
            double dynamicRange= r.high - r.low;
            double inc= dynamicRange / 5.0;
            String mult= "";   // suffix
            double conv= 1.0;
            // The suffix follows the whole span, not each label. A 0..5000 range gives inc 1000
            // and conv 1e-3, so the labels run "0k", "1k", ... "5k".
            if (dynamicRange > 1e12) {
               mult= "T";
               conv= 1e-12;
            } else if (dynamicRange > 1e9) {
               mult= "G";
               conv= 1e-9;
            } else if (dynamicRange > 1e6) {
               mult= "M";
               conv= 1e-6;
            } else if (dynamicRange > 1000) {
               mult= "k";
               conv= 1e-3;
            }
            // Labels sit at rd.low + k*range/5 for k = 0..5.
            double sum= r.low;
            for (int i= 0; i < 6; ++i) {
               String s= DF2.format(sum * conv) + mult;
               xLabels[i]= s;
               sum+= inc;
            }
            break;
      }
   }
   
   
   /**
    *  Equalises contrast across whole image by histogram equalisation
    *  of each channel.  
    *  <p>
    *  Each level is mapped through the cumulative frequency of levels.
    */
   public void equalise(Image image) {
      Timer t= new Timer("HistogramAll.equalise", image);
      
      // Create map for equalisation using histogram
      int nLevels= freq[0].length;
      int[][] eq= new int[nBands][nLevels];
      for (int b= 0; b < nBands; b++) {
         // eq becomes the cumulative frequency: eq[b][i] counts the in-range values that fell in
         // bins 0..i.
         eq[b][0]= freq[b][0];
         for (int i= 1; i < nLevels; ++i) {
            eq[b][i]= eq[b][i - 1] + freq[b][i];
         }
      }
      
      // get image data
      int width= image.getWidth();
      int height= image.getHeight();
      
      // Do equalisation
      double binToFreq= (nLevels - 1.0) / (range.high - range.low);
      for (int y= 0; y < height; y++) {
         for (int x= 0; x < width; x++) {
            int[] p= image.getPixel(x, y);
            for (int b= 0; b < nBands; b++) {
               // A level outside the range is taken as its nearer end, so the index stays inside eq.
               int i= (int) (binToFreq * (Math.min(range.high, Math.max(range.low, p[b])) - range.low));
               // The share is of the values counted in range, so the top bin reaches range.high.
               p[b]= (int) (eq[b][i] * (range.high - range.low) / eq[b][nLevels - 1] + range.low);
            }
            image.setPixel(x, y, p);
         }
      }
      
      // recalculate the range
      if (image.getBitsPerChannel() > 32) {
         image.getRangeByRescanningDouble();
      } else {
         image.getRangeByRescanning();
      }
      
      t.stop();
   }
   
   
   /**  
    *  Gets statistics in the given range.
    *  @param start  The histogram bin with the lowest level to include.
    *  @param end    The histogram bin with the highest level to include.
    *  @return A new Statistics array. One element for each colour channel. 
    */
   public Statistics[] getStatistics(int start, int end) {
      Statistics[] s= new Statistics[nBands];
      for (int b= 0; b < nBands; b++) {
         s[b]= new Statistics(freq[b], start, end, channelRanges[b]);
      }
      
      return s;
   }
   
   
   /**
    *    Gets statistics calculated when the histogram was made.
    *    @return  Max, min, mean and standard deviation for each logical
    *             channel e.g. for RGB, red, green and blue.
    *              Null if not created.
    */
   public Statistics[] getStatistics() {
   	return statistics;
   }
   
   
   /**
    *  Draw part of a three-colour profile line.
    *  @param g   The graphics on which to draw.
    *  @param x   Current x position.
    *  @param b   Baseline y position.
    *  @param r   Height of red bar.
    *  @param gr  Height of green bar.
    *  @param bl  Height of blue bar.
    */
   private void drawLineRGB(Graphics2D g, int x, int b, int r, int gr, int bl) {
      // Stack the bars from shortest to tallest; branch comments give tallest first
      if (bl > gr) {
         if (gr > r) { // b, g, r
            if (r > 0) {
               g.setPaint(Color.white);
               g.drawLine(x, b, x, b - r);
            }
            if (gr > r) {
               g.setPaint(Color.cyan);
               // The -1 starts each segment just above the previous one's top pixel, so no pixel
               // is drawn twice.
               g.drawLine(x, b - r - 1, x, b - gr);
            }
            if (bl > gr) {
               g.setPaint(Color.blue);
               g.drawLine(x, b - gr - 1, x, b - bl);
            }
         } else if (bl > r) { // b, r, g
            if (gr > 0) {
               g.setPaint(Color.white);
               g.drawLine(x, b, x, b - gr);
            }
            if (r > gr) {
               g.setPaint(Color.magenta);
               g.drawLine(x, b - gr - 1, x, b - r);
            }
            if (bl > r) {
               g.setPaint(Color.blue);
               g.drawLine(x, b - r - 1, x, b - bl);
            }
         } else { // r, b, g
            if (gr > 0) {
               g.setPaint(Color.white);
               g.drawLine(x, b, x, b - gr);
            }
            if (bl > gr) {
               g.setPaint(Color.magenta);
               g.drawLine(x, b - gr - 1, x, b - bl);
            }
            if (r > bl) {
               g.setPaint(Color.red);
               g.drawLine(x, b - bl - 1, x, b - r);
            }
         }
      } else if (bl > r) { // g, b, r
         if (r > 0) {
            g.setPaint(Color.white);
            g.drawLine(x, b, x, b - r);
         }
         if (bl > r) {
            g.setPaint(Color.cyan);
            g.drawLine(x, b - r - 1, x, b - bl);
         }
         if (gr > bl) {
            g.setPaint(Color.green);
            g.drawLine(x, b - bl - 1, x, b - gr);
         }
      } else if (gr > r) { // g, r, b
         if (bl > 0) {
            g.setPaint(Color.white);
            g.drawLine(x, b, x, b - bl);
         }
         if (r > bl) {
            g.setPaint(Color.yellow);
            g.drawLine(x, b - bl - 1, x, b - r);
         }
         if (gr > r) {
            g.setPaint(Color.green);
            g.drawLine(x, b - r - 1, x, b - gr);
         }
      } else { // r, g, b
         if (bl > 0) {
            g.setPaint(Color.white);
            g.drawLine(x, b, x, b - bl);
         }
         if (gr > bl) {
            g.setPaint(Color.yellow);
            g.drawLine(x, b - bl - 1, x, b - gr);
         }
         if (r > gr) {
            g.setPaint(Color.red);
            g.drawLine(x, b - gr - 1, x, b - r);
         }
      }
   }
   
   
   /**  
    *  Draws the histogram onto the given graphics at the given offset.
    */
   public void draw(Graphics2D g, int x, int y) {
   	// The plot's origin is 48 px from the left and its baseline 278 px down. The axes are 256 px
   	// wide and tall.
   	x+= 48;	// left of plot area
   	y+= 278;	// baseLine
   	
      // clear the rectangle
      g.setPaint(new Color(212, 208, 200));
      // Undoes the offsets so the fill covers the whole component from the caller's origin.
      g.fillRect(x - 48, y - 278, getWidth(), getHeight());
      
      // draw x-axis labels (50 intervals)
      g.setPaint(Color.black);
      int j= 0;
      // Ticks at i = 0..250 step 50 give six columns, which j uses to index the six xLabels.
      for (int i= 0; i < 256; i+= 50) {
         int xx= x+i;
         g.drawLine(xx, y-256, xx, y+5);
         if (null != xLabels) {
            g.drawString(xLabels[j], xx - 5, y + 20);
         }
         ++j;
      }
      g.drawString("level", x + 200, y + 40);  // below labels
      
      //draw y-axis labels
      String[] yAxisLabels= { "   0", "   1", "  10", " 100",
               "  1k", " 10k", "100k", "  1M", " 10M", " 100M"
      };
      int yy= 0;
      for (int i= 0; i < yAxisLabels.length; ++i) {
      	int yb= y-yy;
         g.drawLine(x-5, yb, x + 256, yb);
         g.drawString(yAxisLabels[i], x-35, yb);
         // 25 px per decade matches yLog. yLog(1) = 25 sits on the "1" line and yLog(10) = 50 on
         // the "10" line.
         yy+= 25;
      }
      g.drawString("freq.", x-45, y-260);
      
      // draw histogram
      if (nBands == 1) {  // mono
         g.setPaint(Color.black);
         for (int i= 0, px= x; i < 256; ++i, ++px) {
            g.drawLine(px, y, px, y-yLog(fbin[0][i]));
         }
      } else if (nBands == 2) {  // two bands, no blue
         for (int i= 0, px= x; i < 256; ++i, ++px) {
            // With two bands, a zero-height blue bar leaves only the red and green stacking.
            drawLineRGB(g, px, y, yLog(fbin[0][i]), yLog(fbin[1][i]), yLog(0));
         }
      } else {  // real RGB
         for (int i= 0, px= x; i < 256; ++i, ++px) {
            drawLineRGB(g, px, y, yLog(fbin[0][i]), yLog(fbin[1][i]),
                     yLog(fbin[2][i]));
         }
      }
   }
   
   
   /** 
    *  Converts frequency to y pixel coordinate (log scale).
    *  @param f  The frequency.
    *  @return  Number of pixels.
    */
   private int yLog(int f) {
      // Zero or negative frequency draws no bar, which keeps log10 off values below 1.
      if (1 > f)
         return 0;
      // Height is 25*(1 + log10 f), rounded. For f = 1000 that is 25*4 = 100 px.
      double d= 1.0 + StrictMath.log10(f);
      d*= 25.0;
      d+= 0.5;
      return (int) d;
   }

   
   /**  
    *  Paints the histogram onto this JComponent.
    */
   @Override
   public void paintComponent(Graphics g) {
   	draw((Graphics2D) g, 0, 0);
   }
   
   
   /**  
    *  Prints the histogram.
    *  @param g The Graphics object: this is a Graphics2D object.
    *  @param f The PageFormat: contains information about the page.
    *  @param p The index of the requested page.
    *  @return 0 if successful; 1 if not enough pages.
    *  @throws PrinterException If any problem detected.
    */
   @Override
   public int print(Graphics g, PageFormat f, int p)
            throws PrinterException {
      // The histogram fits on one page, so any page after index 0 reports NO_SUCH_PAGE.
      if (p>0) return 1;
      Graphics2D g2= (Graphics2D) g;
      // Moves the drawing origin inside the printable margins.
      g2.translate(f.getImageableX(), f.getImageableY());
      
      // draw histogram
      draw(g2, 0, 0);

      return 0; // status = ok
   }
   
   
   /**
    *  Saves histogram data to a CSV file. 
    */
   public void saveCSV() {
      String path= FileIO.selectOutputFile("Create CSV file", null,
               new FileIO_CSVFilter[] { new FileIO_CSVFilter(1) }, "x.csv");
      if (path != null) {
         try (PrintWriter pw= new PrintWriter(new FileWriter(path));) {
            if (nBands == 3) {
               pw.println("level,freq R,freq G,freq B");
               // Rows are indexed by bin, not by absolute level, and each row ends with a comma.
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.println(i + "," + freq[0][i] + ","
                           + freq[1][i] + ","
                           + freq[2][i] + ",");
               }
            } else if (nBands == 1) {
               pw.println("level,frequency");
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.println(i + "," + freq[0][i] + ",");
               }
            } else {
               // Band counts other than 1 and 3 get one numbered column per band.
               pw.print("level");
               for (int b= 0; b < nBands; ++b) {
                  pw.print(",band " + b);
               }
               pw.println();
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.print(i + ",");
                  for (int b= 0; b < nBands; ++b) {
                  pw.print(freq[b][i] + ",");
                  }
                  pw.println();
               }
            }
         } catch (IOException ex) {
            Util.warning(this, "Error", ex.toString());
         }
      }
   }
   
   
   /**
    *  Saves  histogram data to an XML file. 
    */
   public void saveXML() {
      String path= FileIO.selectOutputFile("Create XML file", null,
               new FileIO_XMLFilter[] { new FileIO_XMLFilter(1) }, "x.xml");
      if (path != null) {
         try (PrintWriter pw= new PrintWriter(new FileWriter(path));) {
            pw.println("<?xml version=\"1.0\"?>");
            pw.println("<Histogram>");
            if (nBands == 3) {
               // Entries use bin indices, one element per band frequency.
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.println("\t<Entry><I>" + i + "</I>"
                           +"<FreqR>" + freq[0][i] + "</FreqR>"
                           +"<FreqG>" + freq[1][i] + "</FreqG>"
                           +"<FreqB>" + freq[2][i] + "</FreqB>" 
                           +"</Entry>");
               }
            } else if (nBands == 1) {
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.println("\t<Entry><I>" + i + "</I>"
                           +"<Freq>" + freq[0][i] + "</Freq>"
                           +"</Entry>");
               }
            } else {
               for (int i= 0; i < freq[0].length; ++i) {
                  pw.println("\t<Entry>");
                  pw.println("<I>"+i+"</I>");
                  for (int b= 0; b < nBands; ++b) {
                     pw.println("<FreqBand"+b+">"+freq[b][i]+"</FreqBand"+b+">");
                  }
                  pw.println("</Entry>");
               }
            }
            pw.println("</Histogram>");
         } catch (IOException ex) {
            Util.warning(this, "Error", ex.toString());
         }
      }
   }
}
