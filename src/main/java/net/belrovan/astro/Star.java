package net.belrovan.astro;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
* A star: its identifiers, position, proper motion, magnitudes and variability, and where a chart
* plots it. Identifiers are never null: an unknown one is "".
*/

public class Star
{
    /** Chart coordinates, set by StarChartLoader.calculateChartCoordinates: east-west... */
    public double xdd;

    /** ...and south-north, as direction cosines in units of the sphere's radius. */
    public double zdd;

    /** A common name, e.g. "Betelgeuse". */
    private String commonId = "";

    /** The Hipparcos number, e.g. "27989". */
    private String hipparcosId = "";

    /** The Tycho identifier, e.g. "129-1873-1". */
    private String tychoId = "";

    /** Any other identifier, e.g. an AAVSO AUID. */
    private String otherId = "";

    /** The position, null until set. */
    private SkyPoint position = null;

    /** The proper motion. */
    private ProperMotion properMotion = new ProperMotion(0.0, 0.0);

    /** The magnitudes, at most one in each band. */
    private List<Magnitude> magnitudes = new ArrayList<Magnitude>();

    /** The variability, null when not known. */
    private Variability variability = null;

    /** The type of object, e.g. "Star" or "Variable Star", "" when not known. */
    private String typeOfStellarObject = "";

    /** Where the star was last plotted on a chart, in pixels. */
    private Point plotPoint = null;

    /**
    * Creates a star with no identifiers, no position, no magnitudes and no proper motion.
    */
    public Star()
    {
    }

    /**
    * Gets the first known identifier, with its catalogue's prefix: common name, then "HIP n",
    * "TYC n-n-n", then the other identifier.
    * @return The identifier, "" when none is known.
    */
    public String getId()
    {
        // The order sets which identifier a chart labels a star with. Only the other identifier
        // comes back without a prefix, so "" means no identifier is known.
        if(commonId.length() > 0) return commonId;
        if(hipparcosId.length() > 0) return "HIP " + hipparcosId;
        if(tychoId.length() > 0) return "TYC " + tychoId;
        return otherId;
    }

    /** @return The common name, "" when none. */
    public String getCommonId()
    {
        return commonId;
    }

    /** @param id The common name (null counts as none). */
    public void setCommonId(String id)
    {
        // Mapping null to "" keeps identifiers non-null. getId, toFoldedString and toXML call
        // length() on them without a null check.
        commonId = null == id ? "" : id;
    }

    /** @return The Hipparcos number, "" when none. */
    public String getHipparcosId()
    {
        return hipparcosId;
    }

    /** @param id The Hipparcos number (null counts as none). */
    public void setHipparcosId(String id)
    {
        hipparcosId = null == id ? "" : id;
    }

    /** @return The Tycho identifier, "" when none. */
    public String getTychoId()
    {
        return tychoId;
    }

    /** @param id The Tycho identifier (null counts as none). */
    public void setTychoId(String id)
    {
        tychoId = null == id ? "" : id;
    }

    /** @return The other identifier, "" when none. */
    public String getOtherId()
    {
        return otherId;
    }

    /** @param id Another identifier, e.g. an AAVSO AUID (null counts as none). */
    public void setOtherId(String id)
    {
        otherId = null == id ? "" : id;
    }

    /** @return The position, null when not known. */
    public SkyPoint getPosition()
    {
        return position;
    }

    /** @param position The position. */
    public void setPosition(SkyPoint position)
    {
        this.position = position;
    }

    /** @return The proper motion, zero when not known. */
    public ProperMotion getProperMotion()
    {
        return properMotion;
    }

    /** @param pm The proper motion. */
    public void setProperMotion(ProperMotion pm)
    {
        properMotion = pm;
    }

    /**
    * Gets the magnitude that a chart plots: V if the star has one, otherwise its first.
    * @return The magnitude, null only for a star with none.
    */
    public Magnitude getMagnitude()
    {
        Magnitude v = getMagnitude("V");
        if(null != v) return v;
        // The fallback is the first magnitude in insertion order. A band replaced by addMagnitude
        // keeps its place in that order.
        return magnitudes.isEmpty() ? null : magnitudes.get(0);
    }

    /**
    * Gets the magnitude in a band.
    * @param bandId The band, e.g. "V".
    * @return The magnitude, null when the star has none in that band.
    */
    public Magnitude getMagnitude(String bandId)
    {
        for(Magnitude magnitude : magnitudes)
        {
            if(magnitude.getBandId().equals(bandId)) return magnitude;
        }
        return null;
    }

    /** @return The magnitudes, in the order added. */
    public List<Magnitude> getMagnitudes()
    {
        // This returns the list itself, not a copy. Adding through it skips the one-per-band rule
        // that addMagnitude keeps.
        return magnitudes;
    }

    /**
    * Adds a magnitude, replacing any earlier one in the same band.
    * @param magnitude The magnitude.
    */
    public void addMagnitude(Magnitude magnitude)
    {
        if(null == magnitude) return;
        // The old magnitude is replaced in place rather than removed and re-added, so the list
        // order and the fallback magnitude stay the same.
        Magnitude old = getMagnitude(magnitude.getBandId());
        if(null != old) magnitudes.set(magnitudes.indexOf(old), magnitude);
        else magnitudes.add(magnitude);
    }

    /** @return The variability, null when not known. */
    public Variability getVariability()
    {
        return variability;
    }

    /** @param variability The variability. */
    public void setVariability(Variability variability)
    {
        this.variability = variability;
    }

    /** @param type The type of object, e.g. "Star". */
    public void setTypeOfStellarObject(String type)
    {
        typeOfStellarObject = null == type ? "" : type;
    }

    /** @return Where the star was last plotted, null when not yet. */
    public Point getPlotPoint()
    {
        return plotPoint;
    }

    /** @param point Where the star is plotted, in pixels. */
    public void setPlotPoint(Point point)
    {
        plotPoint = point;
    }

    /**
    * Gets the star's data as text, one item to a line, leaving out what is not known.
    * @return The text.
    */
    public String toFoldedString()
    {
        StringBuilder text = new StringBuilder();
        if(commonId.length() > 0) text.append("Name: ").append(commonId).append('\n');
        if(hipparcosId.length() > 0) text.append("HIP ").append(hipparcosId).append('\n');
        if(tychoId.length() > 0) text.append("TYC ").append(tychoId).append('\n');
        if(otherId.length() > 0) text.append("Id: ").append(otherId).append('\n');
        if(null != position)
        {
            // Each part is printed by its own toString, with the equinox in brackets.
            text.append("RA ").append(position.getRA()).append(", Dec ").append(position.getDec())
              .append(" (").append(position.getEquinox()).append(")\n");
        }
        for(Magnitude magnitude : magnitudes)
        {
            text.append("Magnitude ").append(magnitude).append('\n');
        }
        if(null != variability) text.append("Variability: ").append(variability).append('\n');
        if(typeOfStellarObject.length() > 0) text.append("Type: ").append(typeOfStellarObject).append('\n');
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale. For example,
        // 0.01234 prints as "0.0123".
        text.append(String.format(Locale.ROOT, "Proper motion (arcsec/yr): RA %.4f, Dec %.4f",
          properMotion.getPmRA_arcsecPerYr(), properMotion.getPmDec_arcsecPerYr()));
        return text.toString();
    }

    /**
    * Writes the star as a Star element that StarChart's chart reader takes back: identifiers,
    * SkyPt (the position), Mag elements, Var, Type and PM, with no spaces inside them.
    * @param indent The indent of the Star element; its contents get one tab more.
    * @return The XML, ending with a line break.
    */
    public StringBuffer toXML(String indent)
    {
        String in = indent + "\t";
        StringBuffer buffer = new StringBuffer();
        buffer.append(indent).append("<Star>\n");
        element(buffer, in, "CommonId", commonId);
        element(buffer, in, "HipparcosId", hipparcosId);
        element(buffer, in, "TychoId", tychoId);
        element(buffer, in, "OtherId", otherId);
        if(null != position)
        {
            buffer.append(in).append("<SkyPt>").append(position.toXML()).append("</SkyPt>\n");
        }
        for(Magnitude magnitude : magnitudes)
        {
            buffer.append(in).append("<Mag>");
            // A magnitude with no band is written as a bare value inside Mag. The chart reader
            // must therefore accept both forms.
            if(magnitude.getBandId().length() > 0)
            {
                buffer.append("<Band>").append(escape(magnitude.getBandId())).append("</Band>");
                buffer.append("<Value>").append(magnitude.getValue()).append("</Value>");
            }
            else buffer.append(magnitude.getValue());
            buffer.append("</Mag>\n");
        }
        if(null != variability) element(buffer, in, "Var", variability.toString());
        if(typeOfStellarObject.length() > 0) element(buffer, in, "Type", typeOfStellarObject);
        // The proper motion is always written, even when zero, because a star starts with (0, 0).
        buffer.append(in).append("<PM><RA>").append(properMotion.getPmRA_arcsecPerYr())
          .append("</RA><Dec>").append(properMotion.getPmDec_arcsecPerYr())
          .append("</Dec><Units>arcsec/yr</Units></PM>\n");
        buffer.append(indent).append("</Star>\n");
        return buffer;
    }

    /** Appends one element holding text, unless the text is empty. */
    private static void element(StringBuffer buffer, String indent, String name, String text)
    {
        // An empty text means "not known", so no element is written for it.
        if(text.length() == 0) return;
        buffer.append(indent).append('<').append(name).append('>').append(escape(text))
          .append("</").append(name).append(">\n");
    }

    /** Escapes the characters that XML text may not hold as they are. */
    static String escape(String text)
    {
        // The "&" is replaced first. Otherwise the "&" of "&lt;" and "&gt;" would be escaped
        // again, e.g. "<" would become "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
