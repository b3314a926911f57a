/*
 * Cubic Bezier curve from (0, y) down to (x, 0), with both control points given as percentages of
 * x and y. yForX finds the curve's height at a given x by bisecting on the parameter t.
 */
package util;

public class BezierCurve
{
    // starting point
    double startX = 0;
    double startY;

    // 2 control points
    double controlX1;
    double controlY1;
    double controlX2;
    double controlY2;

    // end point
    double endX;
    double endY = 0;

    /**
     * c,d place the first control point and a,b the second, each as a percent: x=200, y=100, a=50,
     * b=25 gives a second control point of (100, 25).
     */
    public BezierCurve(int x, int y, int a, int b, int c, int d) {
        startY = y;
        controlX1 = c * (double) x / 100.0;
        controlY1 = d * (double) y / 100.0;
        controlX2 = a * (double) x / 100.0;
        controlY2 = b * (double) y / 100.0;
        endX = x;
    }

    public double yAt(double t) {
        return startY * (1 - t) * (1 - t) * (1 - t) +
                3 * controlY1 * t * (1 - t) * (1 - t) +
                3 * controlY2 * t * t * (1 - t) +
                endY * t * t * t;
    }

    public double xAt(double t) {
        return startX * (1 - t) * (1 - t) * (1 - t) +
                3 * controlX1 * t * (1 - t) * (1 - t) +
                3 * controlX2 * t * t * (1 - t) +
                endX * t * t * t;
    }

    /*
    使用xAt二分查找xStable对应的t。
     */
    /**
     * @param xStable 稳定的x坐标。
     * @return 对应xStable的y坐标。
     */
    public double yForX(int xStable) {
        double t = 0.5;
        double min = 0.0;
        double max = 1.0;
        // Sixteen halvings narrow t to about 1/65536. This relies on xAt rising with t; an xStable
        // outside 0..endX drives t toward 0 or 1.
        for (int i = 0; i < 16; ++i) {
            double x = xAt(t);
            if (x > xStable) {
                max = t;
                t = (t + min) / 2.0;
            } else {
                min = t;
                t = (t + max) / 2.0;
            }
        }
        return yAt(t);
    }
}
