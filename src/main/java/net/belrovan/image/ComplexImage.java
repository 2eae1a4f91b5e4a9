/*
 * Defines a complex-valued image held as real and imaginary Image parts, with forward and inverse
 * FFT, convolution, in-place arithmetic, modulus and resource release.
 */
package net.belrovan.image;

public interface ComplexImage {

    void add(ComplexImage image) throws IncompatibleImageException;

    ComplexImage convolve(ComplexImage image, boolean isSelf);

    void dispose();

    ComplexImage fft();

    ComplexImage fftInverse();

    Image getReal();

    Image getImaginary();

    void invert();

    Image modulus();

    void multiply(ComplexImage image);

    void multiply(double scalar);

    void subtract(ComplexImage image) throws IncompatibleImageException;
}
