/*
 * Represents a complex image as two Image64 objects of equal width, height and band count, tagging
 * their metadata as the real and imaginary parts. Addition, subtraction, inversion and scalar
 * scaling delegate to both parts. Complex multiply and divide run per pixel and per band and
 * overwrite this image's parts in place. fft and fftInverse hand both parts to Image64 and return
 * a new complex image, or null after a warning on a mismatch; convolve chains fft, multiply and
 * fftInverse. In multiply and divide, an operand with fewer bands than this image has its band 0
 * applied to every band.
 */
package net.belrovan.image;

import net.belrovan.Util;

public class ComplexImage64 implements ComplexImage {

    private Image64 real;
    private Image64 imaginary;

    @Override
    public Image64 getReal() {
        return real;
    }

    @Override
    public Image64 getImaginary() {
        return imaginary;
    }

    public ComplexImage64(Image64 real) {
        this.real = real;
        this.imaginary = new Image64(this.real.getWidth(), this.real.getHeight(), this.real.getNBands(), true);
        // checkMetadata also tags the real part's metadata, so the image passed in is modified.
        checkMetadata();
    }

    public ComplexImage64(Image64 real, Image64 imaginary) throws IncompatibleImageException {
        // Checked before any field is set, so a mismatch leaves no half-built object. The band
        // count must match as well as the size.
        if (   ( real.getWidth()   !=   imaginary.getWidth()  )
            || (real.getHeight()   !=   imaginary.getHeight() )
            || (real.getNBands()   !=   imaginary.getNBands() )
            ) {
            throw new IncompatibleImageException("Real and imaginary images are not the same size");
        }

        this.real = real;
        this.imaginary = imaginary;
        checkMetadata();
    }

    private void checkMetadata() {
        Metadata imageMetadata = real.getMetadata();
        // The tag is written only when it is missing or different, so calling this again on
        // already tagged images changes nothing.
        if (!imageMetadata.contains("FFT") || !imageMetadata.getValue("FFT").equals("REAL PART")) {
            imageMetadata.addValue("FFT", "REAL PART");
        }

        // additional Metadata check for imaginary part
        imageMetadata = imaginary.getMetadata();
        if (!imageMetadata.contains("FFT") || !imageMetadata.getValue("FFT").equals("IMAGINARY PART")) {
            imageMetadata.addValue("FFT", "IMAGINARY PART");
        }
    }

    @Override
    public void add(ComplexImage image) throws IncompatibleImageException {
        // Only another ComplexImage64 is accepted; the part-wise addition itself is left to
        // Image64.
        if (!(image instanceof ComplexImage64)) {
            throw new IncompatibleImageException("ComplexImage64.add(): other image is not same type");
        }
        real.add(image.getReal());
        imaginary.add(image.getImaginary());
    }

    @Override
    public ComplexImage convolve(ComplexImage image, boolean isSelf) {
        ComplexImage result;
        // Only this image is transformed. The other image is multiplied as it stands, so the
        // result is the inverse transform of this spectrum times that image.
        ComplexImage complexFFT = fft();

        if (isSelf) {
            // this image's data will be replaced by the result, so release it now
            real.dispose();
            imaginary.dispose();
        }

        complexFFT.multiply(image);
        result = complexFFT.fftInverse();
        // The intermediate spectrum is released once the inverse has been taken from it.
        complexFFT.dispose();
        if (isSelf) {
            // With isSelf, the result's parts become this image's parts and this same object is
            // returned, so callers keep their reference.
            this.real = (Image64) result.getReal();
            this.imaginary = (Image64) result.getImaginary();
            result = this;
        }
        return result;
    }

    @Override
    public void dispose() {
        real.dispose();
        imaginary.dispose();
    }

    @Override
    public ComplexImage fft() {
        ComplexImage rv = null;
        try {
            rv = real.fft(imaginary);
        }
        catch (IncompatibleImageException e) {
            Util.warning("Error", e.getMessage());
            rv = null;
        }
        return rv;
    }

    @Override
    public ComplexImage fftInverse() {
        ComplexImage rv = null;
        try {
            rv = real.fftInverse(imaginary);
        }
        catch (IncompatibleImageException e) {
            Util.warning("Error", e.getMessage());
            rv = null;
        }
        return rv;
    }

    @Override
    public void invert() {
        real.invert();
        imaginary.invert();
    }

    /**
     * Computes the same per-band magnitude as modulus, passed through log10.
     */
    public Image64 logModulus() {
        Timer t = new Timer("ComplexImage64.logModulus()", real);
        Image64 result = new Image64(real.getWidth(), real.getHeight(), real.getNBands(), false);
        if (null == result) {
            return null;
        }
        double[] r, i;
        int w = real.getWidth();
        int h = real.getHeight();
        int d = real.getNBands();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r = real.getPixelDouble(x, y);
                i = imaginary.getPixelDouble(x, y);
                for (int band = 0; band < d; band++) {
                    // A pixel with zero modulus gives log10(0), which is negative infinity.
                    result.setPixelDouble(x, y, band,
                            StrictMath.log10(StrictMath.sqrt(r[band] * r[band] + i[band] * i[band]))
                    );
                }
            }
        }
        t.stop();

        // The range is rescanned only after every pixel is written, so it covers the final values.
        result.getRangeByRescanningDouble();
        return result;
    }

    @Override
    public Image64 modulus() {
        Timer t = new Timer("ComplexImage64.modulus()", real);
        Image64 result = new Image64(real.getWidth(), real.getHeight(), real.getNBands(), false);
        if (null == result) {
            return null;
        }
        double[] r, i;
        int w = real.getWidth();
        int h = real.getHeight();
        int d = real.getNBands();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r = real.getPixelDouble(x, y);
                i = imaginary.getPixelDouble(x, y);
                for (int band = 0; band < d; band++) {
                    result.setPixelDouble(x, y, band,
                            StrictMath.sqrt(r[band] * r[band] + i[band] * i[band])
                    );
                }
            }
        }
        t.stop();

        result.getRangeByRescanningDouble();
        return result;
    }

    @Override
    public void multiply(ComplexImage image) {
        Timer t = new Timer("ComplexImage64.multiply()", real);
        double[] r, i, ro, io;
        int w = real.getWidth();
        int h = real.getHeight();
        int d = real.getNBands();
        // The other image must be a ComplexImage64; any other type fails this cast with
        // ClassCastException.
        Image64 otherReal = ((ComplexImage64) image).getReal();
        Image64 otherImaginary = ((ComplexImage64) image).getImaginary();
        r = i = ro = io = null;
        // a single-band other image is applied to every band of this one
        boolean broadcastSingle = (d > otherReal.getNBands()) && d > 1;
        if (broadcastSingle) {
            // These buffers are reused for every pixel and filled with the other image's band 0.
            // Without broadcasting, ro and io take the arrays returned for the other image's pixel
            // instead.
            ro = new double[d];
            io = new double[d];
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r = real.getPixelDouble(x, y);
                i = imaginary.getPixelDouble(x, y);
                if (broadcastSingle) {
                    double[] otherR = otherReal.getPixelDouble(x, y);
                    double[] otherI = otherImaginary.getPixelDouble(x, y);
                    for (int j = 0; j < d; j++) {
                        ro[j] = otherR[0];
                        io[j] = otherI[0];
                    }
                } else {
                    ro = otherReal.getPixelDouble(x, y);
                    io = otherImaginary.getPixelDouble(x, y);
                }
                // Complex product (a+bi)(c+di) = (ac-bd) + (ad+bc)i. For example, (1+2i)(3+4i) =
                // -5+10i.
                for (int band = 0; band < d; band++) {
                    real.setPixelDouble(x, y, band, r[band] * ro[band] - i[band] * io[band]);
                    imaginary.setPixelDouble(x, y, band, r[band] * io[band] + i[band] * ro[band]);
                }
            }
        }
        t.stop();
    }

    @Override
    public void multiply(double scalar) {
        // Scaling by a real number scales both parts alike.
        real.multiply(scalar);
        imaginary.multiply(scalar);
    }

    public void divide(ComplexImage image) {
        Timer t = new Timer("ComplexImage64.divide()", real);
        double[] r, i, ro, io;
        int w = real.getWidth();
        int h = real.getHeight();
        int d = real.getNBands();
        Image64 otherReal = ((ComplexImage64) image).getReal();
        Image64 otherImaginary = ((ComplexImage64) image).getImaginary();
        r = i = ro = io = null;
        // divisors smaller than this in both parts give a zero result
        double toler = otherReal.getRangeDouble().high / 500;
        boolean broadcastSingle = (d > otherReal.getNBands()) && d > 1;
        if (broadcastSingle) {
            ro = new double[d];
            io = new double[d];
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r = real.getPixelDouble(x, y);
                i = imaginary.getPixelDouble(x, y);
                if (broadcastSingle) {
                    double[] otherR = otherReal.getPixelDouble(x, y);
                    double[] otherI = otherImaginary.getPixelDouble(x, y);
                    for (int j = 0; j < d; j++) {
                        ro[j] = otherR[0];
                        io[j] = otherI[0];
                    }
                } else {
                    ro = otherReal.getPixelDouble(x, y);
                    io = otherImaginary.getPixelDouble(x, y);
                }
                for (int band = 0; band < d; band++) {
                    // Tolerance example: if the other real part peaks at 1000, toler is 2, and a
                    // divisor of 1.5+0.5i sets both parts to 0 instead of dividing.
                    if (Math.abs(ro[band]) < toler && Math.abs(io[band]) < toler) {
                        real.setPixelDouble(x, y, band, 0d);
                        imaginary.setPixelDouble(x, y, band, 0d);
                    } else {
                        // Multiplies by the conjugate over the squared magnitude. (-5+10i)/(3+4i)
                        // has denominator 25, real part (-15+40)/25 = 1 and imaginary part
                        // (30+20)/25 = 2, giving 1+2i, which undoes the multiply example.
                        double denominator = (ro[band] * ro[band] + io[band] * io[band]);
                        real.setPixelDouble(x, y, band, (r[band] * ro[band] + i[band] * io[band]) / denominator);
                        imaginary.setPixelDouble(x, y, band, (i[band] * ro[band] - r[band] * io[band]) / denominator);
                    }
                }
            }
        }
        t.stop();
    }

    @Override
    public void subtract(ComplexImage image) throws IncompatibleImageException {
        // Same type rule as add; the subtraction itself is done part by part through Image64.
        if (!(image instanceof ComplexImage64)) {
            throw new IncompatibleImageException("ComplexImage64.subtract(): other image is not the same type");
        }
        real.subtract(image.getReal());
        imaginary.subtract(image.getImaginary());
    }
}
