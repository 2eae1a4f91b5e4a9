package net.belrovan.astro;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrovan.Util;

/**
* The client of the virtual-observatory desktop (AstroGrid): it lists the cone-search services
* that the desktop knows and runs a cone search on the one assigned. It speaks a plain-text
* protocol over HTTP to the desktop whose base address is the system property
* {@value #URL_PROPERTY} (by default http://localhost:8079/astrogrid/, where the stand-in
* skyservice.SkyServiceStandIn answers):
* <ul>
* <li>services answers one "uri TAB title" line for each cone-search service;</li>
* <li>cone?service=URI&amp;RA=R&amp;DEC=D&amp;SR=S (degrees, J2000.0) answers a tab-separated
* table: a header line of field names as in SimbadGateway's records (object, ids, type, ra, dec,
* pmra, pmdec, "mag V", ...), then one line for each object within the radius.</li>
* </ul>
* Lines starting with '#' are comments.
*/

public class AstroGridGateway
{
    /** The system property that holds the base address of the desktop. */
    public static final String URL_PROPERTY = "net.belrovan.astro.astrogrid.url";

    /** The base address used when the property is not set. */
    private static final String DEFAULT_URL = "http://localhost:8079/astrogrid/";

    /** The only instance. */
    private static AstroGridGateway instance = null;

    /** The URI of the cone-search service that searchCone asks, null until one is assigned. */
    private String coneServiceURI = null;

    /** Use getInstance(). */
    private AstroGridGateway()
    {
    }

    /**
    * Gets the gateway.
    * @return The only instance.
    */
    public static synchronized AstroGridGateway getInstance()
    {
        // Created on the first call; synchronized so that only one instance is ever made.
        if(null == instance) instance = new AstroGridGateway();
        return instance;
    }

    /**
    * Gets the cone-search services that the desktop lists.
    * @return Their URIs, none when the desktop cannot be reached.
    */
    public String[] getAcceptableConeServiceURIs()
    {
        // If the desktop cannot be reached, the list stays empty, so callers get an empty array
        // and never null.
        List<String> uris = new ArrayList<String>();
        try
        {
            String url = SimbadGateway.baseUrl(URL_PROPERTY, DEFAULT_URL) + "services";
            for(String line : SimbadGateway.fetch(url).split("\n"))
            {
                // The URI is the text before the first tab. A line without a tab is taken whole.
                String uri = line.split("\t")[0].trim();
                // Only a '#' in the first column marks a comment. Blank lines give an empty uri
                // and are skipped.
                if(!line.startsWith("#") && uri.length() > 0) uris.add(uri);
            }
        }
        catch(IOException e)
        {
            Util.logWarning("AstroGrid desktop not available: {0}", e.toString());
        }
        return uris.toArray(new String[0]);
    }

    /**
    * Sets the cone-search service that searchCone asks.
    * @param uri One of the URIs from getAcceptableConeServiceURIs.
    */
    public void assignConeServiceURI(String uri)
    {
        coneServiceURI = uri;
    }

    /**
    * Finds, with the assigned cone-search service, the objects with a magnitude within a radius of
    * a position.
    * @param centre The centre; the stars found are referred to its equinox.
    * @param radiusDegrees The radius in degrees.
    * @return The stars, or null when no service is assigned or the search fails.
    */
    public List<Star> searchCone(SkyPoint centre, double radiusDegrees)
    {
        if(null == coneServiceURI)
        {
            Util.logWarning("No AstroGrid cone-search service assigned");
            return null;
        }
        // The service takes J2000.0 coordinates. atJ2000 precesses a copy, so centre keeps its own
        // equinox.
        SkyPoint c = SimbadGateway.atJ2000(centre);
        // The service URI is itself an address, so it is encoded to keep its characters from
        // splitting this query.
        String url = SimbadGateway.baseUrl(URL_PROPERTY, DEFAULT_URL) + "cone?service="
          + URLEncoder.encode(coneServiceURI, StandardCharsets.UTF_8) + "&RA=" + c.getRA().toDegrees()
          + "&DEC=" + c.getDec().toDegrees() + "&SR=" + radiusDegrees;
        String[] lines;
        try
        {
            lines = SimbadGateway.fetch(url).split("\n");
        }
        catch(IOException e)
        {
            Util.logWarning("AstroGrid cone search {0} failed: {1}", url, e.toString());
            return null;
        }
        List<Star> stars = new ArrayList<Star>();
        String[] header = null;
        for(String line : lines)
        {
            // The first line left after comments and blank lines is taken as the header of field
            // names.
            if(line.startsWith("#") || line.trim().length() == 0) continue;
            // A limit of -1 keeps trailing empty cells. They map to "", which addStar treats as no
            // value.
            String[] cells = line.split("\t", -1);
            if(null == header)
            {
                header = cells;
                continue;
            }
            Map<String, String> fields = new HashMap<String, String>();
            // A row shorter than the header lacks its last fields, and cells beyond the header are
            // ignored.
            for(int i=0; i<header.length && i<cells.length; i++)
            {
                fields.put(header[i].trim(), cells[i].trim());
            }
            // addStar logs and skips a row with a missing or bad ra or dec. A row without an
            // equinox field is read as J2000.0.
            SimbadGateway.addStar(stars, fields, centre.getEquinox());
        }
        // A star is plotted by its magnitude, so objects without one are left out.
        stars.removeIf(star -> star.getMagnitudes().isEmpty());
        Util.logInfo("AstroGrid {0}: {1} stars within {2} degrees of {3}", coneServiceURI, stars.size(),
          radiusDegrees, centre);
        return stars;
    }
}
