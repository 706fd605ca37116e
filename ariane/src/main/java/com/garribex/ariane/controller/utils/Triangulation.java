/*
 * Finds a point at the given height z whose distances from two known 3D points equal da and db, by
 * solving both sphere equations in closed form within the plane at that height. The single static
 * method builds each coordinate from polynomials in the inputs, shares one square root between
 * them, and returns an empty Optional when the arithmetic does not give finite numbers.
 */
package com.garribex.ariane.controller.utils;

import java.util.Optional;

import javafx.geometry.Point3D;

import static java.lang.Math.pow;

public class Triangulation {

    /**
     * z is an input, not something the method solves for, and the returned point always carries it
     * as its z coordinate.
     */
    public static Optional<Point3D> triangulateCoordinate(Point3D Pa, Point3D Pb,
                                       double da, double db, double z) {

        double xa = Pa.getX(), ya = Pa.getY(), za = Pa.getZ();
        double xb = Pb.getX(), yb = Pb.getY(), zb = Pb.getZ();

        // When the two spheres do not meet at height z, the square root's argument is negative and
        // yields NaN, which flows into xout and yout and is caught by the finiteness check below.
        double repeatedCalc = Math.sqrt(-( pow((ya - yb),2)*(
                        pow(da,4) - 2.0*pow(da,2)*pow(db,2) + pow(db,4) - 2.0*pow(da,2)*pow(xa,2) -
                        2.0*pow(db,2)*pow(xa,2) + pow(xa,4) + 4.0*pow(da,2)*xa*xb + 4.0*pow(db,2)*xa*xb -
                        4.0*pow(xa,3)*xb - 2.0*pow(da,2)*pow(xb,2) - 2.0*pow(db,2)*pow(xb,2) +
                        6.0*pow(xa,2)*pow(xb,2) - 4.0*xa*pow(xb,3) + pow(xb,4) - 2.0*pow(da,2)*pow(ya,2) -
                        2.0*pow(db,2)*pow(ya,2) + 2.0*pow(xa,2)*pow(ya,2) - 4.0*xa*xb*pow(ya,2) +
                        2.0*pow(xb,2)*pow(ya,2) + pow(ya,4) + 4.0*pow(da,2)*ya*yb + 4.0*pow(db,2)*ya*yb -
                        4.0*pow(xa,2)*ya*yb + 8.0*xa*xb*ya*yb - 4.0*pow(xb,2)*ya*yb - 4.0*pow(ya,3)*yb -
                        2.0*pow(da,2)*pow(yb,2) - 2.0*pow(db,2)*pow(yb,2) + 2.0*pow(xa,2)*pow(yb,2) -
                        4.0*xa*xb*pow(yb,2) + 2.0*pow(xb,2)*pow(yb,2) + 6.0*pow(ya,2)*pow(yb,2) -
                        4.0*ya*pow(yb,3) + pow(yb,4) + pow(Math.abs(z-za),4) + 2.0*(pow(da,2) -
                        pow(db,2) + pow(xa,2) - 2.0*xa*xb + pow(xb,2) + pow(ya,2) - 2.0*ya*yb +
                        pow(yb,2))*pow(Math.abs(z-zb),2) + pow(Math.abs(z-zb),4) -
                        2.0*pow(Math.abs(z-za),2)*(pow(da,2) - pow(db,2) - pow(xa,2) +
                        2.0*xa*xb - pow(xb,2) - pow(ya,2) + 2.0*ya*yb - pow(yb,2) +
                        pow(Math.abs(z-zb),2)))));

        // The denominator is twice the squared horizontal distance between Pa and Pb, so points
        // sharing both x and y divide by zero here.
        double xout = (-(pow(da,2)*xa) + pow(db,2)*xa + pow(xa,3) + pow(da,2)*xb -
                pow(db,2)*xb - pow(xa,2)*xb - xa*pow(xb,2) + pow(xb,3) + xa*pow(ya,2) +
                xb*pow(ya,2) - 2.0*xa*ya*yb - 2.0*xb*ya*yb + xa*pow(yb,2) + xb*pow(yb,2) +
                xa*pow(Math.abs(z-za),2) - xb*pow(Math.abs(z-za),2) - xa*pow(Math.abs(z-zb),2) +
                xb*pow(Math.abs(z-zb),2) - repeatedCalc) /
                (2.0*(pow(xa,2) - 2.0*xa*xb + pow(xb,2) + pow((ya - yb),2)));

        // This divides by (ya - yb), so points with equal y make the division by zero yield
        // infinity or NaN instead of a usable y, and give the empty result below.
        double yout = (-(pow(da,2)*pow(ya,2)) + pow(db,2)*pow(ya,2) + pow(xa,2)*pow(ya,2) -
                2.0*xa*xb*pow(ya,2) + pow(xb,2)*pow(ya,2) + pow(ya,4) +
                2.0*pow(da,2)*ya*yb - 2.0*pow(db,2)*ya*yb - 2.0*pow(ya,3)*yb -
                pow(da,2)*pow(yb,2) + pow(db,2)*pow(yb,2) - pow(xa,2)*pow(yb,2) +
                2.0*xa*xb*pow(yb,2) - pow(xb,2)*pow(yb,2) + 2.0*ya*pow(yb,3) - pow(yb,4) +
                pow(ya,2)*pow(Math.abs(z-za),2) - 2.0*ya*yb*pow(Math.abs(z-za),2) + pow(yb,2)*pow(Math.abs(z-za),2) -
                pow(ya,2)*pow(Math.abs(z-zb),2) + 2.0*ya*yb*pow(Math.abs(z-zb),2) -
                pow(yb,2)*pow(Math.abs(z-zb),2) + xa*repeatedCalc - xb*repeatedCalc) /
                (2.0*(pow(xa,2) - 2.0*xa*xb + pow(xb,2) + pow((ya - yb),2))*(ya - yb));

        // Only one sign of repeatedCalc is used, so at most one of the two intersection points is
        // returned.
        if(!Double.isFinite(xout) || !Double.isFinite(yout)) return Optional.empty();

        // For Pa=(0,0,0), Pb=(0,2,0), da=db=√2 and z=0, repeatedCalc is 8, xout is -8/8=-1 and
        // yout is -16/-16=1, giving (-1,1,0) rather than (1,1,0).
        return Optional.of(new Point3D(xout,yout,z));

    }

}
