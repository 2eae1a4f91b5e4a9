/*
 * Holds a byte grid indexed [row][column] in which only 3 counts as set for dilate and houghLines,
 * and only 0 counts as clear for erode. dilate and erode each apply one 3x3 morphological pass in
 * place, reading a snapshot of the grid so that a pass never feeds on its own writes. houghLines
 * casts every set cell's votes into a rho-theta accumulator and turns the single strongest bin
 * into a Line.
 */
package net.belrovan.image;

import java.util.ArrayList;
import java.util.List;

import net.belrovan.Line;
import net.belrovan.Maths;

public class ByteMask {

    public static final byte MASK_SET   = 3;
    public static final byte MASK_CLEAR = 0;

    protected byte[][] data;

    public byte[][] getData() {
        return data;
    }

    public void setData(byte[][] data) {
        this.data = data;
    }

    public ByteMask(int rows, int cols) {
        // nb: row major order
        data = new byte[rows][cols];
    }

    public ByteMask(byte[][] data) {
        this.data = data;
    }

    public void dilate() {
        if (null == data) {
            return;
        }
        Timer timer = new Timer("dilate");
        // Every row is copied so that tests read the snapshot while writes go to data. Without the
        // copy, a cell set earlier in this pass would spread again, and one set cell would smear
        // right and down across the whole mask.
        byte[][] clone = data.clone();
        for (int i = 0; i < data.length; i++) {
            clone[i] = data[i].clone();
        }
        // Centres run over interior cells only, with xl/xu and yl/yu holding the neighbours on
        // either side. A set cell on the outer border is never a centre, so it only changes as the
        // neighbour of an interior cell.
        int x = 1;
        int xl = 0;
        int xu = 2;
        while (x < data[0].length - 1) {
            int y = 1;
            int yl = 0;
            int yu = 2;
            while (y < data.length - 1) {
                if (MASK_SET == clone[y][x]) {
                    data[yl][xl] = MASK_SET;
                    data[y ][xl] = MASK_SET;
                    data[yu][xl] = MASK_SET;
                    data[yl][x ] = MASK_SET;
                    data[y ][x ] = MASK_SET;
                    data[yu][x ] = MASK_SET;
                    data[yl][xu] = MASK_SET;
                    data[y ][xu] = MASK_SET;
                    data[yu][xu] = MASK_SET;
                }
                y++;
                yl++;
                yu++;
            }
            x++;
            xl++;
            xu++;
        }
        timer.stop();
    }

    public void erode() {
        if (null == data) {
            return;
        }
        Timer timer = new Timer("erode");
        byte[][] clone = data.clone();
        for (int i = 0; i < data.length; i++) {
            clone[i] = data[i].clone();
        }
        int x = 1;
        int xl = 0;
        int xu = 2;
        while (x < data[0].length - 1) {
            int y = 1;
            int yl = 0;
            int yu = 2;
            while (y < data.length - 1) {
                // Only cells equal to 0 in the snapshot spread, so cells holding any other value
                // survive unless they are next to such a cell.
                if (MASK_CLEAR == clone[y][x]) {
                    data[yl][xl] = MASK_CLEAR;
                    data[y ][xl] = MASK_CLEAR;
                    data[yu][xl] = MASK_CLEAR;
                    data[yl][x ] = MASK_CLEAR;
                    data[y ][x ] = MASK_CLEAR;
                    data[yu][x ] = MASK_CLEAR;
                    data[yl][xu] = MASK_CLEAR;
                    data[y ][xu] = MASK_CLEAR;
                    data[yu][xu] = MASK_CLEAR;
                }
                y++;
                yl++;
                yu++;
            }
            x++;
            xl++;
            xu++;
        }
        timer.stop();
    }

    /**
     * Returns only the strongest peak as a line, or an empty list when nothing is set. Here y
     * counts rows and x columns.
     */
    public List<Line> houghLines() {
        List<Line> result = new ArrayList<>();

        // hough transform for lines
        int rows = data.length;
        int cols = data[0].length;
        // |y cos + x sin| is at most y + x, which is below rows + cols, so every vote fits. The
        // index r - rhoMin shifts -diagonal..diagonal to 0..2*diagonal.
        int diagonal = rows + cols;
        int rhoMin = -diagonal; // r
        int rhoMax = -rhoMin;
        int rhoRange = rhoMax - rhoMin + 1;
        int thetaMin = -90 ; // degrees
        int thetaMax =  90;
        int thetaSteps = 10; // 10ths degrees
        double thetaInterval = 1.0 / thetaSteps;
        int thetaRange = (thetaMax - thetaMin) * thetaSteps + 1;

        int[][] accumulator = new int[rhoRange][thetaRange];
        for (int t = 0; t < thetaRange; t++) {
            for (int r = 0; r < rhoRange; r++) {
                accumulator[r][t] = 0;
            }
        }
        // accumulator dimensions: y is rho values, x is theta values
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                if (MASK_SET == data[y][x]) {
                    int t = 0;
                    for (double theta = thetaMin; theta <= thetaMax; theta += thetaInterval) {
                        // Example: a set cell at y = 2, x = 0 votes rho 2 at theta 0 and rho 0 at
                        // theta 90, so cells on one straight line meet in a shared bin.
                        int r = (int) Math.round(y * Maths.cosDegs(theta) + x * Maths.sinDegs(theta));
                        accumulator[r - rhoMin][t++]++;
                    }
                }
            }
        }

        int maxVotes = 0;
        double peakRho = 0, peakTheta = 0;
        for (int t = 0; t < thetaRange; t++) {
            for (int r = 0; r < rhoRange; r++) {
                // The strict comparison keeps the first maximum in scan order, so among ties the
                // lowest theta wins, then the lowest rho.
                if (accumulator[r][t] > maxVotes) {
                    maxVotes = accumulator[r][t];
                    peakRho = r + rhoMin;
                    peakTheta = thetaMin + t * thetaInterval;
                }
            }
        }

        if (maxVotes > 0) {
            // Solving rho = y cos(theta) + x sin(theta) for x gives x = -y/tan(theta) +
            // rho/sin(theta), so m and c express x in terms of y.
            double m = -1 / Maths.tanDegs(peakTheta);
            double c = peakRho / Maths.sinDegs(peakTheta);
            result.add(new Line(m, c));
        }

        return result;
    }

}
