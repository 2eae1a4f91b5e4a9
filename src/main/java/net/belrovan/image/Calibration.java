/*
 * Stores how an image's pixel measurements map to real units: a scale, a Units pair of source and
 * target units, and a calibrated flag. The constructors derive the flag from whether a target unit
 * is present, while setCalibrated and setValue set it directly. getValue renders the scale and
 * units for display, and Units renders the pair or marks it as uncalibrated.
 */
package net.belrovan.image;

import java.io.Serializable;
import java.util.List;

import net.belrovan.Length;
import net.belrovan.Util;

public class Calibration implements Serializable {

    /**
     * These defaults match what uncalibrate() restores: pixel units with no target, scale 1, not
     * calibrated.
     */
    private boolean calibrated = false;
    private Units units = new Units(Length.Units.PIXEL, null);
    private double scale = 1;

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public Calibration() {
    }

    public Calibration(Units units, double scale) {
        this();
        this.units = units;
        this.scale = scale;
        // units must not be null. A missing target unit leaves this calibration uncalibrated
        // whatever the scale is.
        calibrated = null != units.getToUnits();
    }

    public Calibration(Calibration calibration) {
        this();
        // Takes the other calibration's Units object itself and recomputes the flag from its
        // target unit, rather than copying the other's flag.
        this.units = calibration.getUnits();
        this.scale = calibration.getScale();
        calibrated = null != calibration.units.getToUnits();
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }

        if (!obj.getClass().equals(getClass())) {
            return false;
        }

        Calibration other = (Calibration) obj;
        if (other.calibrated != calibrated) {
            return false;
        }

        // Units does not override equals, so this compares identity. Two calibrations are equal
        // only when they share one Units object, as the copy constructor produces.
        if (!other.units.equals(units)) {
            return false;
        }

        if (other.scale != scale) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the Units identity hash, in line with equals. The scale is multiplied by 1234 and
        // truncated, so scales closer than about 1/1234 can hash alike.
        return units.hashCode() * 23 + (int) (scale * 1234) + (calibrated ? 17 : 7);
    }

    @Override
    public String toString() {
        return "Calibration: " + getValue();
    }

    public String getValue() {
        return getValue(false);
    }

    public String getValue(boolean html) {
        if (!calibrated) {
            return units.toString();
        }

        // Scales below 1 are shown inverted so the number is at least 1: scale 0.25 shows as 4
        // followed by the units.
        if (scale < 1) {
            if (html) {
                return "<html>" + Util.formatHTML(1 / scale) + " " + units.toString();
            } else {
                return Util.format(1 / scale) + " " + units.toString();
            }
        } else {
            if (html) {
                return "<html>" + Util.formatHTML(scale) + " " + units.toString();
            } else {
                return Util.format(scale) + " " + units.toString();
            }
        }
    }

    /**
     * The flag is stored exactly as given, without checking it against the units' target.
     */
    public void setValue(double scale, Calibration.Units units, boolean calibrated) {
        this.scale = scale;
        this.units = units;
        this.calibrated = calibrated;
    }

    public void show() {
        Util.message("Calibration", getValue(true));
    }

    public void uncalibrate() {
        this.scale = 1;
        this.units = new Units(Length.Units.PIXEL, null);
        this.calibrated = false;
    }

    /**
     * Pairs the unit being measured in with the unit it is calibrated to, where a null target
     * means uncalibrated. fromUnits must be non-null for getSymbol and toString.
     */
    public static class Units implements net.belrovan.Units, Serializable {

        private net.belrovan.Units fromUnits;
        private net.belrovan.Units toUnits;

        public net.belrovan.Units getFromUnits() {
            return fromUnits;
        }

        public net.belrovan.Units getToUnits() {
            return toUnits;
        }

        public Units(net.belrovan.Units fromUnits, net.belrovan.Units toUnits) {
            super();
            this.fromUnits = fromUnits;
            this.toUnits = toUnits;
        }

        @Override
        public String getSymbol() {
            StringBuilder sb = new StringBuilder();
            if (null == toUnits) {
                sb.append(fromUnits.getSymbol());
                sb.append(" (uncalibrated)");
            } else {
                sb.append(fromUnits.getSymbol());
                sb.append(" / ");
                sb.append(toUnits.getSymbol());
            }
            return sb.toString();
        }

        @Override
        public net.belrovan.image.Calibration.Units createUnitsFromName(String name) {
            return null;
        }

        @Override
        public List<String> getNames() {
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (null == toUnits) {
                sb.append(fromUnits.toString());
                sb.append(" (uncalibrated)");
            } else {
                sb.append(fromUnits.toString());
                sb.append(" / ");
                sb.append(toUnits.toString());
            }
            return sb.toString();
        }
    }

}
