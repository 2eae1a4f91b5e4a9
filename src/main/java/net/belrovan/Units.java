package net.belrovan;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of measurement, such as a length or an angle unit, that can be shown by its symbol.
 */
public interface Units
{
	/**
	 * Gets the short symbol of this unit, as shown after a value.
	 *
	 * @return the symbol, for example "px" or "°".
	 */
	public String getSymbol( );

	/**
	 * Gets the unit of this kind that has the given name. By default the units of a kind are the
	 * constants of this unit's enum, named by their toString.
	 *
	 * @param name one of the names given by {@link #getNames()}.
	 * @return the unit of that name, or null if no unit has it.
	 */
	public default Units createUnitsFromName( String name )
	{
		// These defaults work only for enums whose constants have no bodies of their own; for any
		// other class getEnumConstants gives null.
		for( Units u : getClass( ).getEnumConstants( ) )
		{
			// Names match exactly, case included: "degree" finds DEGREES, but "Degree" gives null.
			if( u.toString( ).equals( name ) )
				return u;
		}
		return null;
	}

	/**
	 * Gets the names of all the units of this kind, by default those of the enum's constants.
	 *
	 * @return the names, in order.
	 */
	public default List<String> getNames( )
	{
		List<String> names = new ArrayList<String>( );
		for( Units u : getClass( ).getEnumConstants( ) )
			names.add( u.toString( ) );
		return names;
	}
}
