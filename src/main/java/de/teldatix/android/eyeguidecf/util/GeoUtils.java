/*
 * Converts between latitude/longitude and screen pixels for a map whose GeoBounds may be rotated,
 * and solves the two geodesic problems on an ellipsoid. toScreen and toGeo rotate a point around
 * the bounds centre through offsetPoint, which measures bearing and distance from the centre with
 * inverseVincenty and re-places the point with directVincenty at the shifted bearing; they then
 * scale linearly between the bounds edges and the screen size. Points are double[2] arrays of
 * {lat, lon} in degrees, and results are written into caller-supplied arrays. relativePoint chains
 * toGeo and toScreen to carry a screen point from one Booth map to another.
 */
package de.teldatix.android.eyeguidecf.util;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import android.graphics.PointF;

import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.bounds.GeoBounds;

public final class GeoUtils {

    // ellipsoid semi-axes and flattening
    private static final double a = 6378137.0;
    private static final double b = 6356752.314;
    private static final double f = 0.0033528107031880554;
    private static final double bMinA = 0.996647189296812;   // b / a

    /**
     * Point arrays hold {lat, lon}; inverse results hold {distance, bearing}, so index 0 means
     * latitude or distance depending on the array.
     */
    private static final int latIdx = 0;
    private static final int lonIdx = 1;
    private static final int distIdx = 0;
    private static final int bearIdx = 1;

    /**
     * Iterates on the longitude difference on the auxiliary sphere until it settles, then computes
     * the ellipsoidal distance (in the units of a and b) and the initial bearing from p1 to p2 in
     * degrees, written into result.
     */
    public static void inverseVincenty(double p1[], double p2[], double result[]) {
        double U1 = toRadians(p1[latIdx]);
        double U2 = toRadians(p2[latIdx]);
        // U1 and U2 hold the geodetic latitudes in radians; rP and rK are the reduced latitudes
        // derived from them with the b/a ratio.
        double rP = atan(tan(U1) * bMinA);
        double rK = atan(tan(U2) * bMinA);
        double SU1 = sin(rP);
        double SU2 = sin(rK);
        double CU1 = cos(rP);
        double CU2 = cos(rK);

        // The longitude difference is the first guess for lambda; each pass corrects it for the
        // flattening.
        double lambda1 = toRadians(p2[lonIdx]) - toRadians(p1[lonIdx]);
        double lambda = lambda1;
        final int limit = 100;
        // Caps the loop at 100 passes, since nearly antipodal points may not converge.
        int safeout = limit;
        double sinSigma;
        double cosSigma;
        double sigma;
        double cosSqAlpha;
        double cosSigmaM;
        while (true) {
            double sLambda = sin(lambda);
            double cLambda = cos(lambda);
            sinSigma = sqrt(pow(CU2 * sLambda, 2) + pow(CU1 * SU2 - SU1 * CU2 * cLambda, 2));       // (14)
            if (sinSigma == 0.0) {
                // result is left exactly as the caller passed it, so callers see their initial
                // values (zeros for a new array) as distance and bearing.
                return;  // coincident points
            }

            double cosU1cosU2 = CU1 * CU2;
            cosSigma = SU1 * SU2 + cLambda * cosU1cosU2;  // (15)
            sigma = atan2(sinSigma, cosSigma);    // (16)
            double sinAlpha = cosU1cosU2 * sLambda / sinSigma;  // (17)
            cosSqAlpha = 1.0 - pow(sinAlpha, 2);
            cosSigmaM = cosSigma - 2.0 * SU1 * SU2 / cosSqAlpha; // (18)
            if (cosSigmaM != cosSigmaM) {
                cosSigmaM = 0.0;  // equatorial line: cosSqAlpha=0 (§6)
            }
            double C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));

            double lambdap = lambda;
            lambda = lambda1 +
                    (1.0 - C) * f * sinAlpha *
                            (sigma + C * sinSigma * (cosSigmaM + C * cosSigma * (-1.0 + 2 * pow(cosSigmaM, 2))));   // (11)

            safeout--;
            // The negated comparison also exits when the difference is NaN, not only when it drops
            // to 1e-12 or below.
            if (!(Math.abs(lambda - lambdap) > 1e-12) || safeout <= 0) {
                break;
            }
        }

        // Once all 100 passes are used up, both distance and bearing are reported as -1.
        if (safeout == 0) {
            result[distIdx] = result[bearIdx] = -1;
            return;
        }
        // uSq scales the series coefficients A and B by how far the geodesic runs from the
        // equator; on the equator cosSqAlpha is 1.
        double uSq = cosSqAlpha * (pow(a, 2) - pow(b, 2)) / pow(b, 2);
        double A = 1 + uSq / 16384.0 * (4096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)));   // (3)
        double B = uSq / 1024.0 * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)));   // (4)
        double deltaSigma = B * sinSigma *  // (6)
                (cosSigmaM + 0.25 * B * (cosSigma * (-1.0 + 2.0 * pow(cosSigmaM, 2)) -
                        B * (1.0 / 6.0) * cosSigmaM * (-3.0 + 4.0 * pow(sinSigma, 2) * (-3.0 + 4.0 * pow(cosSigmaM, 2)))));
        double distance = b * A * (sigma - deltaSigma);   // (19)
        double alpha1 = atan2(CU2 * sin(lambda), CU1 * SU2 - SU1 * CU2 * cos(lambda));  // (20)
        result[bearIdx] = toDegrees(alpha1);
        // atan2 gives -180..180; shifting negatives maps the bearing into 0..360, for example -90
        // becomes 270.
        if (result[bearIdx] < 0) {
            result[bearIdx] += 360;
        }
        result[distIdx] = distance;
    }

    /**
     * Given a start point, a bearing in degrees and a distance in the units of a and b, finds the
     * end point and writes {lat, lon} in degrees into result; result may be a different array from
     * p1, which is only read.
     */
    public static void directVincenty(double[] p1, double[] result, double bearing, double distance) {
        double alpha1 = toRadians(bearing);
        double lat1 = toRadians(p1[latIdx]);
        double lon1 = toRadians(p1[lonIdx]);
        double tanU1 = tan(lat1) * bMinA;
        double U1 = atan(tanU1);
        double cosAlpha1 = cos(alpha1);
        double cosU1 = cos(U1);
        double sinAlpha1 = sin(alpha1);
        // Angular distance on the auxiliary sphere from the equator to the start point along the
        // geodesic.
        double sigma1 = atan2(tanU1, cosAlpha1);
        double sinAlpha = cosU1 * sinAlpha1;
        double sinSqAlpha = pow(sinAlpha, 2);
        double cosSqAlpha = 1 - sinSqAlpha;

        double uSq = (pow(a, 2) - pow(b, 2)) * cosSqAlpha / pow(b, 2);
        double B = uSq / 1024.0 * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)));
        double A = 1 + uSq / 16384.0 * (4096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)));
        // First approximation of the arc length on the auxiliary sphere, refined by the loop
        // below.
        double sigma0 = distance / (b * A);
        double sigma = sigma0;

        int iter = 100;
        double cos2SigmaM;
        double cosSigma;
        double sinSigma;
        double term;
        double sigmaNew;
        while (true) {
            cos2SigmaM = cos(2 * sigma1 + sigma);
            double cos2SqSigmaM = pow(cos2SigmaM, 2);
            cosSigma = cos(sigma);
            sinSigma = sin(sigma);
            double sinSqSigma = pow(sinSigma, 2);
            term = -1 + 2 * cos2SqSigmaM;
            sigmaNew = sigma0 + B * sinSigma * (cos2SigmaM + 0.25 * B
                    * (cosSigma * term - 1.0 / 6.0 * B * cos2SigmaM * (-3 + 4 * sinSqSigma) * (-3 + 4 * cos2SqSigmaM)));
            iter--;
            // Stops after the change falls to 1e-12 or below, on NaN, or after 100 passes;
            // sigmaNew, not sigma, holds the last refinement used below.
            if (!(Math.abs(sigmaNew - sigma) > 1e-12) || iter <= 0) {
                break;
            }
            sigma = sigmaNew;
        }

        double sinU1 = sin(U1);
        double tmp = sinU1 * sinSigma;
        double cosU1cosSigma = cosU1 * cosSigma;
        // Latitude of the end point; the b/a factor turns the reduced value back into a geodetic
        // latitude.
        double lat2 = atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                sqrt(sinSqAlpha + pow(tmp - cosU1cosSigma * cosAlpha1, 2)) * bMinA);
        double lambda = atan2(sinSigma * sinAlpha1, cosU1cosSigma - tmp * cosAlpha1);
        double C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));
        result[latIdx] = toDegrees(lat2);
        // lambda is the longitude difference on the sphere; subtracting the flattening correction
        // gives the ellipsoidal difference, and adding lon1 makes it absolute.
        result[lonIdx] = toDegrees(lambda - (1.0 - C) * f * sinAlpha
                * (sigmaNew + sinSigma * C * (cos2SigmaM + C * cosSigma * term)) + lon1);
    }

    /**
     * Rotates tp in place around center by deg degrees while keeping its distance from center: a
     * bearing of 30 plus deg 10 moves the point onto bearing 40 at the same distance. Zero leaves
     * tp untouched.
     */
    public static void offsetPoint(double[] tp, double[] center, double deg) {
        if (deg == 0) {
            return;
        }
        double[] bnppa = new double[2];
        inverseVincenty(center, tp, bnppa);
        // center and tp are distinct arrays here, so writing into tp does not change the start
        // point being read.
        directVincenty(center, tp, (bnppa[bearIdx] + deg), bnppa[distIdx]);
    }

    /**
     * Undoes the map's rotation around the bounds centre, then maps longitude to x from the west
     * edge and latitude to y from the north edge, so north is at y = 0.
     */
    public static void toScreen(double lat, double lon, float[] out, float screenWidth, float screenHeight, GeoBounds bounds, boolean noAmapRotation) {
        double centerLat = bounds.getCenterY();
        double centerLon = bounds.getCenterX();
        double[] tp = new double[]{lat, lon};
        offsetPoint(tp, new double[]{centerLat, centerLon}, noAmapRotation ? 0 : bounds.getRotation());
        // Example: west 10, east 12, width 1000 and a rotated longitude of 11 give x = 1000 / 2 *
        // 1 = 500.
        out[0] = (float) (screenWidth / (bounds.getEast() - bounds.getWest()) * (tp[1] - bounds.getWest()));
        out[1] = (float) (screenHeight / (bounds.getNorth() - bounds.getSouth()) * (bounds.getNorth() - tp[0]));
    }

    public static void toScreen(double lat, double lon, float[] out, float screenWidth, float screenHeight, GeoBounds bounds) {
        toScreen(lat, lon, out, screenWidth, screenHeight, bounds, false);
    }

    /**
     * Inverse of toScreen: scales pixels linearly back into bounds coordinates, then rotates by
     * the negated bounds rotation so a round trip returns near the starting point.
     */
    public static void toGeo(float x, float y, double[] out, float screenWidth, float screenHeight, GeoBounds bounds, boolean noAmapRotation) {
        double top = bounds.getNorth();
        double lef = bounds.getWest();
        // y = 0 gives the north edge and y = screenHeight the south edge, matching toScreen's
        // downward y.
        double latRad =
                top - y * (top - bounds.getSouth()) / screenHeight;
        double lonRad = lef + x * (bounds.getEast() - lef) / screenWidth;
        out[0] = latRad;
        out[1] = lonRad;
        double centerLat = bounds.getCenterY();
        double centerLon = bounds.getCenterX();
        offsetPoint(out, new double[]{centerLat, centerLon}, noAmapRotation ? 0 : -bounds.getRotation());
    }

    public static void toGeo(float x, float y, double[] out, float screenWidth, float screenHeight, GeoBounds bounds) {
        toGeo(x, y, out, screenWidth, screenHeight, bounds, false);
    }

    /**
     * Returns the unsigned angle between two vectors in radians, from 0 to pi; a zero-length
     * vector makes cosTheta NaN, which the clamps do not catch, so the result is NaN.
     */
    public static float angleBetween(float v1x, float v1y, float v2x, float v2y) {
        float result = 0;
        double q = Math.sqrt(v1x * v1x + v1y * v1y) * Math.sqrt(v2x * v2x + v2y * v2y);
        double p = v1x * v2x + v1y * v2y;
        double cosTheta = p / q;

        // clamp rounding errors into the domain of acos
        if (cosTheta > 1) {
            cosTheta = 1;
        } else if (cosTheta < -1) {
            cosTheta = -1;
        }
        result = (float) Math.acos(cosTheta);
        return result;
    }

    /**
     * Finds the screen point on target that shows the same geographic spot as (x, y) on
     * currentAmap, using each booth's width, height and bounds.
     */
    public static PointF relativePoint(float x, float y, Booth currentAmap, Booth target) {
        double[] lonLat = new double[2];
        toGeo(x, y, lonLat, currentAmap.getWidth().floatValue(), currentAmap.getHeight().floatValue(), currentAmap.getBounds());
        float[] tPoint = new float[2];
        toScreen(lonLat[0], lonLat[1], tPoint, target.getWidth().floatValue(), target.getHeight().floatValue(), target.getBounds());
        return new PointF(tPoint[0], tPoint[1]);
    }

    /**
     * Converts degrees to radians; toDegrees below is its exact inverse.
     */
    public static double toRadians(double alpha) {
        return PI * alpha / 180;
    }

    public static double toDegrees(double alpha) {
        return 180 * alpha / PI;
    }

}
