package net.belrovan.astro;

import java.io.Serializable;

import net.belrovan.Angle;
import net.belrovan.Maths;

/**
 * <p>The vector from one point in the sky to another.
 */

public class SkyVector implements Cloneable, Serializable
{
    /** The separation between the points of which this is the vector
        joining. Should be a positive value. */
    private Angle separation = null;

    /** The position angle: the angle measured east from north seen
        from the first point of which this vector joins to the other. */
    private Angle pa = null;

    /** The separation between the points with which this sky vector
        is concerned (always a positive quantity). */
    public Angle getSeparation ()
    {
        return separation;
    }

    /** The position angle: the angle measured east from north seen from the first point
        between which this vector joins. */
    public Angle getPa ()
    {
        return pa;
    }
    
    /**
     * <p>Construct a sky vector from the information given.
     * @param separation The separation between the points joined by this vector, in degrees.
     * @param pa The angle measured east from north seen from an observer at the first
     * point to the second, in degrees.
     */
    public SkyVector (double separation, double pa)
    {
        // A negative separation is made positive by turning the vector round, adding 180 to pa.
        // For example a separation of -2 with pa 350 gives 2 with pa 530, which Maths.in360 brings
        // into the 0..360 range.
        if (separation < 0)
        {
            // Make the separation positive by reversing the direction of the vector.
            separation = -separation;
            pa = Maths.in360 (pa + 180);
        }
        this.separation = new Angle (separation, Angle.Units.DEGREES);
        this.pa = new Angle (pa, Angle.Units.DEGREES);
    }

    /**
     * <p>Construct a sky vector from the information given.
     * @param separation The separation between the points joined by this vector.
     * @param pa The angle measured east from north seen from an observer at the first
     * point to the second.
     */
    public SkyVector (Angle separation, Angle pa)
    {
        // The given Angle instances are held directly rather than copied. clone() passes them on,
        // so a clone refers to the same Angle objects.
        this.separation = separation;
        this.pa = pa;
        if (this.separation.getRadians () < 0)
        {
            // When flipping the sign, the standard errors of both angles are carried over
            // unchanged.
            this.separation = new
                     Angle (-this.separation.getRadians (), this.separation.getStdErrRadians (),
                            Angle.Units.RADIANS);
            this.pa = new Angle (this.pa.getDegrees() + 180,
                                                this.pa.getStdErrDegrees (),
                                                Angle.Units.DEGREES).in360 ();
        }
    }
    
    /**
     * <p>Determine whether or not the given object matches this one.
     * @param o The object to test for equality.
     * @return true if the given object is equal to this one, false if not.
     */
    @Override
    public boolean equals (Object o)
    {
        if (null == o) return false;
        // Instances of a subclass never equal a SkyVector, because the exact runtime classes must
        // match.
        if (! o.getClass().equals (getClass()))
            return false;
        SkyVector vector = (SkyVector) o;
        if (! pa.equals (vector.pa))
            return false;
        if (! separation.equals (vector.separation))
            return false;
        return true;
    }

    /**
     * <p>Return a hash code for this instance.
     * @return (This vector's pa hash code multiplied by
     * 37) plus (this vector's separation hash code multiplied by 11).
     */
    @Override
    public int hashCode()
    {
        // The hash uses the same two fields that equals() compares, so equal vectors give equal
        // hashes.
        return pa.hashCode() * 37 + separation.hashCode() * 11;
    }

    /**
     ** Create a copy of this object.
     * @return A copy of this SkyVector.
     */
    @Override
    public SkyVector clone ()
    {
        // The separation here is already non-negative, so the constructor does not reverse pa
        // again.
        return new SkyVector (separation, pa);
    }
    
    /**
     * Return a string representation of this sky vector.
     * @return The string representation of this sky vector: the position angle
     * and the separation.
     */
    @Override
    public String toString()
    {
        StringBuilder repn = new StringBuilder ();
        repn.append ("PA ");
        repn.append (pa.toString ());
        repn.append (", separation ");
        repn.append (separation.toString ());
        return repn.toString ();
    }
    
    /**
     * Return a string representation of this sky vector in the units given.
     * @param unit The units to use: degrees, arcmin, etc.
     * @return A representation in the units given.
     */
    public String toString (Angle.Units unit)
    {
        StringBuilder repn = new StringBuilder ();
        repn.append ("PA ");
        repn.append (pa.toString (unit));
        repn.append (", separation ");
        repn.append (separation.toString (unit));
        return repn.toString ();
    }
}
