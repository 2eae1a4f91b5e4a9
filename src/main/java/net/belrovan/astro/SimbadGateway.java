package net.belrovan.astro;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

import net.belrovan.Util;

/**
* The client of the astronomical name resolver with cone search (SIMBAD): it looks up an object by
* name and finds the objects within a radius of a sky position. It speaks a plain-text protocol
* over HTTP to the service whose base address is the system property {@value #URL_PROPERTY}
* (by default http://localhost:8079/simbad/, where the stand-in skyservice.SkyServiceStandIn
* answers):
* <ul>
* <li>ident?obj=NAME answers one record, or status 404 for an unknown name;</li>
* <li>cone?ra=R&amp;dec=D&amp;radius=S (degrees, J2000.0) answers the records within the radius.</li>
* </ul>
* A record is a run of "key: value" lines that starts with "object"; the other keys are ids
* (separated by ';', "NAME x" for a common name, "HIP n", "TYC n-n-n"), type, ra and dec in
* degrees, equinox (e.g. J2000.0), pmra (times cos Dec) and pmdec in milliarcseconds per year, and
* "mag B" style magnitudes. Lines starting with '#' are comments.
*/

public class SimbadGateway
{
    /** The system property that holds the base address of the service. */
    public static final String URL_PROPERTY = "net.belrovan.astro.simbad.url";

    /** The base address used when the property is not set. */
    private static final String DEFAULT_URL = "http://localhost:8079/simbad/";

    /** The equinox of the service's positions. */
    private static final Epoch J2000 = new Epoch('J', 2000.0f);

    /** The only instance. */
    private static SimbadGateway instance = null;

    /** Use getInstance(). */
    private SimbadGateway()
    {
    }

    /**
    * Gets the gateway.
    * @return The only instance.
    */
    public static synchronized SimbadGateway getInstance()
    {
        // Created on the first call; synchronized so that only one instance is ever made.
        if(null == instance) instance = new SimbadGateway();
        return instance;
    }

    /**
    * Looks up an object by name.
    * @param id The name, e.g. "Betelgeuse", "alf Ori" or "HIP 27989".
    * @param lookupUrlPrefix Null or "" to ask the service at {@value #URL_PROPERTY}; otherwise
    *   an address to which the encoded name is appended, e.g. "http://host/php/simbadi.php?obj=".
    * @param output If not null, shows the raw reply.
    * @return The object with position, equinox, proper motion, magnitudes, type and identifiers, or
    *   null when the name is unknown or the service cannot be reached.
    */
    public Star getStarFromId(String id, String lookupUrlPrefix, JTextArea output)
    {
        // A given prefix is used as it stands, so it must end with its own query key, e.g.
        // "?obj=". The name is trimmed and encoded as UTF-8.
        String url = (null == lookupUrlPrefix || 0 == lookupUrlPrefix.length()
          ? baseUrl(URL_PROPERTY, DEFAULT_URL) + "ident?obj=" : lookupUrlPrefix)
          + URLEncoder.encode(id.trim(), StandardCharsets.UTF_8);
        String reply;
        try
        {
            reply = fetch(url);
        }
        catch(FileNotFoundException e) // Unknown or empty name
        {
            // This catch must precede the IOException one, as FileNotFoundException is its
            // subclass. The 4xx text has no "object" line, so the name gives null.
            reply = e.getMessage();
        }
        catch(IOException e)
        {
            // The message of a failed request parses to no star, so the result is null.
            reply = e.toString();
            Util.warning("Sorry", "The name resolver at {0} cannot be reached:\n{1}", url, reply);
        }
        if(null != output) output.setText(reply);
        // Only the first record counts when the reply holds several.
        List<Star> stars = parseRecords(reply, J2000);
        return stars.isEmpty() ? null : stars.get(0);
    }

    /**
    * Finds the objects with a magnitude within a radius of a position.
    * @param centre The centre; the stars found are referred to its equinox.
    * @param radiusDegrees The radius in degrees.
    * @param urlPrefix Unused: the service at {@value #URL_PROPERTY} is asked.
    * @param output Unused.
    * @return The stars, or null when the service cannot be reached or fails.
    */
    public List<Star> searchCone(SkyPoint centre, double radiusDegrees, String urlPrefix, JTextArea output)
    {
        // The service takes J2000.0. parseRecords refers the results back to centre's equinox.
        SkyPoint c = atJ2000(centre);
        String url = baseUrl(URL_PROPERTY, DEFAULT_URL) + "cone?ra=" + c.getRA().toDegrees() + "&dec=" + c.getDec().toDegrees() + "&radius=" + radiusDegrees;
        String reply;
        try
        {
            reply = fetch(url);
        }
        catch(IOException e)
        {
            Util.logWarning("Simbad cone search {0} failed: {1}", url, e.toString());
            return null;
        }
        List<Star> stars = parseRecords(reply, centre.getEquinox());
        // A star is plotted by its magnitude, so objects without one are left out.
        stars.removeIf(star -> star.getMagnitudes().isEmpty());
        Util.logInfo("Simbad: {0} stars within {1} degrees of {2}", stars.size(), radiusDegrees, centre);
        return stars;
    }

    /** Reads the records of a reply as stars referred to an equinox. */
    private static List<Star> parseRecords(String reply, Epoch equinox)
    {
        List<Star> stars = new ArrayList<Star>();
        Map<String, String> fields = null;
        // The appended "object:" line closes the last record, and the empty record it opens is
        // dropped. Lines before the first "object" are ignored while fields is null.
        for(String line : (reply + "\nobject:").split("\n"))
        {
            int colon = line.indexOf(':');
            if(line.startsWith("#") || colon < 0) continue;
            String key = line.substring(0, colon).trim();
            if(key.equals("object"))
            {
                if(null != fields) addStar(stars, fields, equinox);
                fields = new HashMap<String, String>();
            }
            // Only the first colon splits key from value, so values may hold colons.
            if(null != fields) fields.put(key, line.substring(colon + 1).trim());
        }
        return stars;
    }

    /**
    * Makes a star from the fields of one object of a reply and adds it to a list.
    * @param stars The list.
    * @param fields The fields by key: object, ids, type, ra, dec, equinox, pmra, pmdec, "mag X".
    * @param equinox The equinox to refer the star's position to.
    */
    static void addStar(List<Star> stars, Map<String, String> fields, Epoch equinox)
    {
        try
        {
            Star star = new Star();
            double dec = Double.parseDouble(fields.get("dec"));
            // Without an equinox field the position is taken as J2000.0. An empty equinox throws
            // StringIndexOutOfBoundsException, and the object is skipped.
            String eq = fields.getOrDefault("equinox", "J2000.0");
            SkyPoint position = new SkyPoint(new RA(Double.parseDouble(fields.get("ra"))), new Dec(dec),
              new Epoch(eq.charAt(0), Float.parseFloat(eq.substring(1))));
            if(!position.getEquinox().equals(equinox)) position.changeEquinox(equinox);
            star.setPosition(position);
            String pmRA = fields.getOrDefault("pmra", ""), pmDec = fields.getOrDefault("pmdec", "");
            // Proper motion is set only when both components are given.
            if(pmRA.length() > 0 && pmDec.length() > 0)
            {
                // The service gives mu alpha times cos Dec; ProperMotion holds mu alpha.
                double cosDec = Math.cos(Math.toRadians(dec));
                // pmra 10 mas/yr at Dec +60 gives 0.010 / 0.5 = 0.020"/yr.
                star.setProperMotion(new ProperMotion(Double.parseDouble(pmRA)/1000.0/cosDec,
                  Double.parseDouble(pmDec)/1000.0));
            }
            for(Map.Entry<String, String> field : fields.entrySet())
            {
                if(field.getKey().startsWith("mag ") && field.getValue().length() > 0)
                {
                    String band = field.getKey().substring(4);
                    star.addMagnitude(new Magnitude(Float.parseFloat(field.getValue()), band));
                }
            }
            star.setTypeOfStellarObject(fields.getOrDefault("type", ""));

            // The common name, else the main identifier; the main identifier is also the "other"
            // identifier of an object in neither Hipparcos nor Tycho.
            String mainId = fields.get("object"), commonId = mainId;
            for(String id : fields.getOrDefault("ids", "").split(";"))
            {
                id = id.trim();
                // If several ids start with "NAME ", the last one wins.
                if(id.startsWith("NAME ")) commonId = id.substring(5);
                else if(id.startsWith("HIP ")) star.setHipparcosId(id.substring(4));
                else if(id.startsWith("TYC ")) star.setTychoId(id.substring(4));
            }
            star.setCommonId(commonId);
            if(0 == star.getHipparcosId().length() && 0 == star.getTychoId().length())
            {
                star.setOtherId(mainId);
            }
            stars.add(star);
        }
        catch(NumberFormatException | NullPointerException | StringIndexOutOfBoundsException e)
        {
            // Only this object is lost. A missing ra or dec gives the NullPointerException, and a
            // bad number the NumberFormatException.
            Util.logWarning("Object {0} skipped: bad data ({1})", fields.get("object"), e.toString());
        }
    }

    /**
    * Gets a copy of a position referred to the equinox J2000.0 of the services.
    * @param position The position.
    * @return The copy.
    */
    static SkyPoint atJ2000(SkyPoint position)
    {
        // changeEquinox works in place, so the copy keeps the caller's position unchanged.
        SkyPoint c = new SkyPoint(position.getRA(), position.getDec(), position.getEquinox());
        if(!J2000.equals(c.getEquinox())) c.changeEquinox(J2000);
        return c;
    }

    /**
    * Gets the base address of a service, ending with '/'.
    * @param property The system property that may hold it.
    * @param defaultUrl The address when the property is not set.
    * @return The address.
    */
    static String baseUrl(String property, String defaultUrl)
    {
        String url = System.getProperty(property, defaultUrl);
        // A base without a trailing '/' still joins with "services" or "ident?obj=" into one path.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
    * Reads the text that a service answers to a GET request.
    * @param url The request.
    * @return The reply.
    * @throws FileNotFoundException The answer has a 4xx status (e.g. 404 for an unknown name); its
    *   text is the message.
    * @throws IOException The service cannot be reached or answers another error.
    */
    static String fetch(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // Gives up after 5 s without a connection or 30 s without data, either way with an
        // IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        try
        {
            int status = connection.getResponseCode();
            // getInputStream throws on an error status, so the error text comes from
            // getErrorStream, which may be null when there is none.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if(null != in)
            {
                try(in)
                {
                    in.transferTo(bytes);
                }
            }
            String text = bytes.toString(StandardCharsets.UTF_8);
            // A 4xx raised as FileNotFoundException lets getStarFromId tell an unknown name from a
            // failed service.
            if(status >= 400 && status < 500) throw new FileNotFoundException(text);
            // Only a 200 status returns text. Any other status below 400 is an error too.
            if(200 != status) throw new IOException("HTTP " + status + " " + text.trim());
            return text;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
