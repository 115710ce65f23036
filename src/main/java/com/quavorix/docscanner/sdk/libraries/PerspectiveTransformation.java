/*
 * Warps the quadrilateral that the given corners enclose into an upright rectangle. transform
 * sorts the corners into top-left, top-right, bottom-right and bottom-left order, and sizes the
 * output from the averaged lengths of opposite edges. It then maps the corners onto the output
 * rectangle with a perspective transform, using distance for the edge lengths.
 */
package com.quavorix.docscanner.sdk.libraries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PerspectiveTransformation {

    /**
     * corners must hold at least four points, because each of the two groups below needs two; any
     * extra points fall into the bottom group and are ignored.
     */
    public Mat transform(Mat image, MatOfPoint2f corners) {
        Point topLeft, topRight, bottomLeft, bottomRight;

        // split the corners into the two highest and the two lowest, so that a strongly rotated
        // quad, such as a diamond, still gives two of each
        List<Point> ps = corners.toList();
        Collections.sort(ps, (a, b) -> Double.compare(a.y, b.y));
        ArrayList<Point> topPoints = new ArrayList<>();
        ArrayList<Point> bottomPoints = new ArrayList<>();

        for(Point p : ps){
            // After sorting by y, the first two points are the top pair and the rest form the
            // bottom pair.
            if(topPoints.size() < 2){
                topPoints.add(p);
            }else{
                bottomPoints.add(p);
            }
        }

        // Within each pair, the smaller x is the left corner; on equal x, the earlier point
        // becomes the left one.
        topLeft = (topPoints.get(0).x>topPoints.get(1).x) ? topPoints.get(1) : topPoints.get(0);
        topRight = (topPoints.get(0).x>topPoints.get(1).x) ? topPoints.get(0) : topPoints.get(1);

        bottomLeft = (bottomPoints.get(0).x>bottomPoints.get(1).x) ? bottomPoints.get(1) : bottomPoints.get(0);
        bottomRight = (bottomPoints.get(0).x>bottomPoints.get(1).x) ? bottomPoints.get(0) : bottomPoints.get(1);

        MatOfPoint2f input_points = new MatOfPoint2f();
        input_points.fromArray(
                topLeft,
                topRight,
                bottomRight,
                bottomLeft
        );

        // Now that we have the order of the corner points, calculate the size of the bitmap
        Point[] pointArray = input_points.toArray();
        double topWidth = distance(pointArray[0], pointArray[1]);
        double rightHeight = distance(pointArray[1], pointArray[2]);
        double bottomWidth = distance(pointArray[2], pointArray[3]);
        double leftHeight = distance(pointArray[3], pointArray[0]);
        // Top and bottom widths of 400 and 380 give an output width of 390.
        double newBitmapWidth = (topWidth + bottomWidth) / 2;
        double newBitmapHeight = (rightHeight + leftHeight) / 2;
        Size size = new Size(new Point(newBitmapWidth, newBitmapHeight));
        Mat correctedImage = Mat.zeros(size, image.type());
        MatOfPoint2f outputPoint2f = new MatOfPoint2f();
        // Output corners follow the same clockwise order from top-left as input_points, so each
        // source corner maps to its matching rectangle corner.
        Point[] outputArray = {
                new Point(0, 0),
                new Point(correctedImage.cols(), 0),
                new Point(correctedImage.cols(), correctedImage.rows()),
                new Point(0, correctedImage.rows())
        };
        outputPoint2f.fromArray(outputArray);
        Mat getPerspectiveTransformMat = Imgproc.getPerspectiveTransform(
                input_points,
                outputPoint2f);
        Imgproc.warpPerspective(image, correctedImage, getPerspectiveTransformMat, size);
        return correctedImage;
    }

    public final double distance(Point point1, Point point2) {
        double x = point2.x - point1.x;
        double y = point2.y - point1.y;
        return Math.sqrt(x * x + y * y);
    }

}
