package net.belrovan;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Dialogues to tell or ask the user something, logging, and number and date formats.
 * Patterns with {0}, {1}... placeholders follow java.text.MessageFormat; a pattern given with
 * no arguments is used as it stands.
 */
public class Util
{
	/** The program's log. */
	private static final Logger LOG = Logger.getLogger( "net.belrovan" );

	/** Plain numbers, up to 4 decimals. */
	private static final DecimalFormat PLAIN =
		new DecimalFormat( "0.####", DecimalFormatSymbols.getInstance( Locale.ROOT ) );

	/** Very large or small numbers: mantissa with up to 3 decimals, then E and exponent. */
	private static final DecimalFormat SCIENTIFIC =
		new DecimalFormat( "0.###E0", DecimalFormatSymbols.getInstance( Locale.ROOT ) );

	/**
	 * Shows an information dialogue and waits for the user to close it.
	 *
	 * @param title the dialogue's title.
	 * @param message the text, or a component such as a JTextArea, to show.
	 */
	public static void message( String title, Object message )
	{
		// A null parent centres the dialogue on the screen.
		JOptionPane.showMessageDialog( null, message, title, JOptionPane.INFORMATION_MESSAGE );
	}

	/**
	 * Shows an information dialogue over a component and waits for the user to close it.
	 *
	 * @param parent the component to centre on, or null.
	 * @param title the dialogue's title.
	 * @param message the text to show.
	 */
	public static void message( Component parent, String title, String message )
	{
		JOptionPane.showMessageDialog( parent, message, title, JOptionPane.INFORMATION_MESSAGE );
	}

	/**
	 * Logs a warning and shows it in a dialogue.
	 *
	 * @param title the dialogue's title, such as "Error".
	 * @param message the text, a MessageFormat pattern when args are given.
	 * @param args the values for the pattern's placeholders.
	 */
	public static void warning( String title, String message, Object... args )
	{
		// The cast sends the call to the Component overload, which does the logging and showing.
		warning( (Component) null, title, fill( message, args ) );
	}

	/**
	 * Logs an exception as a warning and shows it in a dialogue.
	 *
	 * @param title the dialogue's title.
	 * @param e the exception, shown by its toString().
	 */
	public static void warning( String title, Throwable e )
	{
		// toString gives the exception's class and message, with no stack trace.
		warning( (Component) null, title, e.toString( ) );
	}

	/**
	 * Logs a warning and shows it in a dialogue over a component.
	 *
	 * @param parent the component to centre on, or null.
	 * @param title the dialogue's title.
	 * @param message the text to show.
	 */
	public static void warning( Component parent, String title, String message )
	{
		// Logging comes first, because the dialogue blocks until the user closes it.
		LOG.warning( title + ": " + message );
		JOptionPane.showMessageDialog( parent, message, title, JOptionPane.WARNING_MESSAGE );
	}

	/**
	 * Asks a yes/no question.
	 *
	 * @param title the dialogue's title.
	 * @param message the question.
	 * @return true if the user answered Yes.
	 */
	public static boolean confirm( String title, String message )
	{
		return confirm( null, title, message );
	}

	/**
	 * Asks a yes/no question over a component.
	 *
	 * @param parent the component to centre on, or null.
	 * @param title the dialogue's title.
	 * @param message the question.
	 * @return true if the user answered Yes.
	 */
	public static boolean confirm( Component parent, String title, String message )
	{
		// Closing the dialogue without answering counts as No.
		return JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( parent, message, title,
			JOptionPane.YES_NO_OPTION );
	}

	/**
	 * Asks for a number in a range, asking again while the answer is not one.
	 *
	 * @param prompt the question.
	 * @param defaultValue the answer first offered.
	 * @param min the lowest answer allowed.
	 * @param max the highest answer allowed.
	 * @return the number, or NaN if the user cancelled.
	 */
	public static double askDouble( String prompt, double defaultValue, double min, double max )
	{
		// The default is formatted like every other number shown, for example "0.5".
		String answer = format( defaultValue );
		while( true )
		{
			// The last answer is offered again, so the user can correct a mistyped entry.
			answer = JOptionPane.showInputDialog( null, prompt, answer );
			if( null == answer )
				return Double.NaN;
			try
			{
				// Spaces around the number are allowed; "NaN" parses but fails the range test and
				// is asked again.
				double d = Double.parseDouble( answer.trim( ) );
				// Both limits are allowed answers.
				if( d >= min && d <= max )
					return d;
			}
			catch( NumberFormatException e )
			{
				// asked again below
			}
			// The limits are formatted here so MessageFormat does not apply its own locale's
			// number format.
			warning( "Error", "Please enter a number from {0} to {1}", format( min ),
				format( max ) );
		}
	}

	/**
	 * Asks for a line of text.
	 *
	 * @param prompt the question.
	 * @param defaultValue the answer first offered.
	 * @return the text, or null if the user cancelled.
	 */
	public static String askString( String prompt, String defaultValue )
	{
		// Cancel gives null, while OK with an empty box gives "".
		return JOptionPane.showInputDialog( null, prompt, defaultValue );
	}

	/**
	 * Logs information.
	 *
	 * @param pattern the text, a MessageFormat pattern when args are given.
	 * @param args the values for the pattern's placeholders.
	 */
	public static void logInfo( String pattern, Object... args )
	{
		LOG.info( fill( pattern, args ) );
	}

	/**
	 * Logs a warning.
	 *
	 * @param pattern the text, a MessageFormat pattern when args are given.
	 * @param args the values for the pattern's placeholders.
	 */
	public static void logWarning( String pattern, Object... args )
	{
		LOG.warning( fill( pattern, args ) );
	}

	/**
	 * Formats a number for display: up to 4 decimals, as 1234.5678 or 0.5, and from a million
	 * up or below 0.001 as 1.235E7 or 1.5E-5.
	 *
	 * @param value the number.
	 * @return the text.
	 */
	public static String format( double value )
	{
		// These are handled first so they read "NaN" and "Infinity" rather than DecimalFormat's
		// symbols.
		if( Double.isNaN( value ) || Double.isInfinite( value ) )
			return String.valueOf( value );
		double a = Math.abs( value );
		// Zero stays plain, since the scientific form would show "0E0"; 0.001 gives "0.001" but
		// 0.0009 gives "9E-4".
		if( 0.0 == a || ( a >= 1e-3 && a < 1e6 ) )
		{
			// DecimalFormat is not thread-safe, so each shared instance is used under its own
			// lock.
			synchronized( PLAIN )
			{
				return PLAIN.format( value );
			}
		}
		synchronized( SCIENTIFIC )
		{
			return SCIENTIFIC.format( value );
		}
	}

	/**
	 * Formats a number for an HTML label as {@link #format(double)} does, writing a power of ten
	 * as 1.235&amp;times;10&lt;sup&gt;7&lt;/sup&gt;.
	 *
	 * @param value the number.
	 * @return the HTML text, without the html tag.
	 */
	public static String formatHTML( double value )
	{
		String s = format( value );
		// Only scientific output holds an 'E'; "NaN" and "Infinity" have none, and 1.5E-5 becomes
		// 1.5&times;10<sup>-5</sup>.
		int e = s.indexOf( 'E' );
		if( e < 0 )
			return s;
		return s.substring( 0, e ) + "&times;10<sup>" + s.substring( e + 1 ) + "</sup>";
	}

	/**
	 * Formats a date and time in UTC as FITS headers write them.
	 *
	 * @param date the date.
	 * @return for example "2024-03-01T18:05:09".
	 */
	public static String format_yyyyMMddTHHmmss( Date date )
	{
		// A new formatter each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT );
		// UTC makes the text independent of the machine's time zone.
		f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return f.format( date );
	}

	/**
	 * Puts the arguments into a MessageFormat pattern; with no arguments the pattern is returned
	 * unchanged, so text with quotes or braces in it is safe.
	 */
	private static String fill( String pattern, Object... args )
	{
		if( null == args || 0 == args.length )
			return pattern;
		// With arguments, an apostrophe must be doubled, as in "can''t", or it starts a quoted
		// section.
		return MessageFormat.format( pattern, args );
	}
}
