package net.belrovan.grip;

/**
 * One measured quantity: a name, a value and its unit. The value may be a number, a text or a
 * component (a chart, for instance), which is then shown as itself.
 */
public class Measurement
{
	/**
	 * The fields are final and the value is kept as given, so a component value is the very object
	 * shown.
	 */
	private final String name;
	private final Object value;
	private final String unit;

	/**
	 * Creates a measurement.
	 *
	 * @param name name of the quantity
	 * @param value the value: a number, a text or a JComponent
	 * @param unit unit of the value, or "" if it has none
	 */
	public Measurement( String name, Object value, String unit )
	{
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	/**
	 * @return name of the quantity
	 */
	public String getName( )
	{
		return name;
	}

	/**
	 * @return the value
	 */
	public Object getValue( )
	{
		return value;
	}

	/**
	 * @return unit of the value
	 */
	public String getUnit( )
	{
		return unit;
	}
}
