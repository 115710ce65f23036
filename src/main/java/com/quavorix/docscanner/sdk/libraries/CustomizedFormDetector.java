/*
 * Finds four dark circular corner markers on a form in a bitmap and returns them as a corner map,
 * and also offers logo-region cropping and template matching. detectForm finds circles with a
 * Hough transform and scores each by the darkest k-means colour cluster in a small patch at its
 * centre. It keeps the four darkest, building a fourth with completeQuad when only three exist,
 * and orders them by angle around their centroid. It then tests the corner angles with angle and
 * isRectangle. If the corners are not square enough, it checks side ratios against standardRatio
 * and rebuilds one corner from the side that fits. crop and doTemplateMatching stand apart from
 * this path, and the only shared state is the static scoreComparator.
 */
package com.quavorix.docscanner.sdk.libraries;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import com.quavorix.docscanner.sdk.enums.FormLogoPosition;
import com.quavorix.docscanner.sdk.helpers.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

public class CustomizedFormDetector {
    /**
     * A candidate marker: its rounded circle centre and the channel sum of its darkest colour
     * cluster, so a lower score means darker; a corner built by completeQuad gets score 0.
     */
    public static class ColumnScore {
        public int score;
        public PointF point;
        public ColumnScore(int i, int score, PointF point) {
            this.score = score;
            this.point = point;
        }
    }

    /**
     * Sorts ascending, so the darkest markers come first; plain subtraction cannot overflow
     * because scores lie in 0..765.
     */
    public static final Comparator<ColumnScore> scoreComparator = new Comparator<ColumnScore>() {
        @Override
        public int compare(ColumnScore columnScore1, ColumnScore columnScore2) {
            return columnScore1.score - columnScore2.score;
        }
    };

    /**
     * Returns null if grey conversion fails, if fewer than four markers remain after completion,
     * or if rebuilt corners fail the rectangle test. The Boolean is true only when four markers
     * were found directly and the three checked corners pass the 0.1 cosine test. standardRatio is
     * compared against edge height over edge width, e.g. 1.414 for a portrait sheet.
     */
    public static Pair<Map<Integer, PointF>,Boolean> detectForm(Bitmap bitmap, double standardRatio) {
        // The native OpenCV library has to be loaded before any Mat is created below.
        OpenCvHelper.INSTANCE.load();

        Mat m = ImageUtils.bitmapToMat(bitmap);
        Mat grayImage =  new Mat();
        try {
            Imgproc.cvtColor(m, grayImage, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception ex) {
            Log.e("CustomizedFormDetector", ex.getLocalizedMessage());
            return null;
        }
        Mat blurImage = new Mat();
        // A 5-pixel median blur removes speckle that would otherwise produce false gradient
        // circles.
        Imgproc.medianBlur(grayImage, blurImage, 5);
        Mat circles = new Mat();
        // dp 1 keeps the accumulator at image resolution, centres must lie at least 200 px apart
        // so each marker yields one circle, 50 is the edge threshold, 30 the accumulator votes
        // needed, and radii run from 10 to 30 px; each column of circles holds (x, y, r).
        Imgproc.HoughCircles(blurImage, circles, Imgproc.HOUGH_GRADIENT, 1, 200, 50.0, 30.0, 10, 30);
        List<PointF> valid_points =  new ArrayList<>();
        List<ColumnScore> scoredMarkers = new ArrayList<>();
        for (int j=0; j<circles.cols(); j++)
        {
            double[] arr = circles.get(0,j);

            PointF center = new PointF(Math.round(arr[0]), Math.round(arr[1]));
            int radius = (int)Math.round(arr[2]);
            // The sample is a square of side radius around the centre, e.g. centre (100,80) and
            // radius 20 give Rect(90,70,20,20). Near a border it is cut to the part inside the image.
            float sample_x = Math.max(0, center.x-radius/2);
            float sample_y = Math.max(0, center.y-radius/2);
            Mat sample = m.submat(new Rect((int)sample_x, (int)sample_y, Math.min(radius, m.cols()-(int)sample_x), Math.min(radius, m.rows()-(int)sample_y)));
            Scalar selectedColor =  null;
            try {
                // The patch becomes four-channel, so the reshape below gives each pixel a row of
                // four values.
                Imgproc.cvtColor(sample, sample, Imgproc.COLOR_BGR2BGRA, 3);
            } catch (Exception ex) {
                Log.e("CustomizedFormDetector", ex.getLocalizedMessage());
                continue;
            }
            // kmeans needs one sample per row, so a 20x20 patch becomes 400 rows of 4 columns.
            Mat pixel_array = sample.reshape(1, sample.cols() * sample.rows());
            Mat pixel_float = new Mat();
            // kmeans only accepts CV_32F data, here scaled to 0..1.
            pixel_array.convertTo(pixel_float, CvType.CV_32F, 1.0 / 255.0);
            // Clustering stops after 10 iterations or once centres move by less than 1.0.
            TermCriteria criteria = new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 10, 1.0);
            int K = 4;
            int attempts = 10;
            Mat labels = new Mat();
            Mat centers = new Mat();
            // Four clusters, keeping the best of 10 random-start runs; centers gets one row per
            // cluster with four columns.
            Core.kmeans(pixel_float, K, labels, criteria, attempts, Core.KMEANS_RANDOM_CENTERS, centers);
            Scalar targetColor = new Scalar(0, 0, 0);
            double bestDistance = 1000000;

            // Scaling back by 255 returns the centres to 0..255 bytes, so their channel sums are
            // integers comparable with bestDistance.
            centers.convertTo(centers, CvType.CV_8UC1, 255.0);
            centers.reshape(3);
            HashMap<Integer, Integer> distances = new HashMap<>();
            for (int d = 0; d < centers.rows(); d++) {
                distances.put(d, 0);
            }
            // pick the cluster color closest to black
            for (Integer d : distances.keySet()) {
                // Columns 2, 1 and 0 are read as red, green and blue from BGR order; the fourth
                // column is ignored.
                int red = (int) centers.get(d, 2)[0];
                int green = (int) centers.get(d, 1)[0];
                int blue = (int) centers.get(d, 0)[0];
                Scalar color = new Scalar(red, green, blue);

                // L1 distance to black equals the channel sum, e.g. a centre of (30, 40, 50) gives
                // 120; the starting bestDistance exceeds the maximum 765, so the first row always
                // wins.
                double distance = Math.abs(color.val[0] - targetColor.val[0]) + Math.abs(color.val[1] - targetColor.val[1]) + Math.abs(color.val[2] - targetColor.val[2]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    selectedColor = color;
                }
            }
            if(selectedColor != null)
            {
                // The score is that same distance, so a darkest cluster of (10, 20, 30) scores 60.
                int colorScore = (int) (selectedColor.val[0] + selectedColor.val[1] + selectedColor.val[2]) ;
                scoredMarkers.add(new ColumnScore(j, colorScore, center));
                Log.d("CustomizedFormDetector", "colScore= "+ colorScore);
            }

        }

        // sort candidates by color score, darkest first
        Collections.sort(scoredMarkers, scoreComparator);
        boolean valid_order = true;
        // With exactly three markers the fourth is built and the order is marked unconfirmed; with
        // more than four, only the four darkest are used below.
        if(scoredMarkers.size() == 3)
        {
            PointF center = new PointF();
            List<PointF> top3Corners = new ArrayList<>();
            for (int i=0; i<3; i++)
            {
                PointF currentPoint = scoredMarkers.get(i).point;
                top3Corners.add(scoredMarkers.get(i).point);
                center.x += currentPoint.x / 4;
                center.y += currentPoint.y / 4;
            }
            // completeQuad needs its three points in angular order, so it sees the corners as
            // neighbours.
            Collections.sort(top3Corners, angleComparator(center));
            valid_order = false;
            PointF correct_corner = completeQuad(top3Corners);
            // Inserting at index 3 puts the built corner among the first four points taken below.
            scoredMarkers.add(3,new ColumnScore(3,0,correct_corner));
        }

        if(scoredMarkers.size() < 4)
        {
            return null;
        }
        PointF center = new PointF();
        for (int i=0; i<4; i++)
        {
            PointF currentPoint = scoredMarkers.get(i).point;
            valid_points.add(scoredMarkers.get(i).point);
            center.x += currentPoint.x / 4;
            center.y += currentPoint.y / 4;
        }
        if(valid_points.size()<4)
        {
            return null;
        } else
        {
            // Image y grows downward, so ascending atan2 gives top-left, top-right, bottom-right,
            // bottom-left; around centroid (100, 100), the points (50, 50), (150, 50), (150, 150)
            // and (50, 150) have angles -135, -45, 45 and 135 degrees.
            Collections.sort(valid_points, angleComparator(center));
        }
        Log.d("CustomizedFormDetector", Arrays.toString(valid_points.toArray()));
        Pair<Boolean,Boolean> validForm;
        if(valid_points.size()<4)
        {
            validForm = new Pair<>(false,false);
        } else
        {
            double max_cosine = 0;

            // Each step takes the cosine at vertex i-1 between its two neighbours, so vertices 1,
            // 2 and 3 are checked and vertex 0 is not.
            for (int i = 2; i < 5; i++) {
                double cosine = Math.abs(angle(valid_points.get(i % 4), valid_points.get(i - 2), valid_points.get(i - 1)));
                max_cosine = Math.max(cosine, max_cosine);
            }
            // first: corners form a rectangle, second: stricter check that the order is reliable
            validForm = new Pair<>(!(max_cosine >= 0.3), !(max_cosine >= 0.1));
        }
        // An order already marked unconfirmed stays false.
        if(valid_order)
        {
            valid_order = validForm.second;
        }

        if (!validForm.first)
        {
            // ar1 is the left edge height over the top width, and ar2 the right edge height over
            // the bottom width; TL (0, 0), TR (100, 0) and BL (0, 141) give ar1 = 1.41.
            double ar1 = (double) (valid_points.get(3).y- valid_points.get(0).y)/(valid_points.get(1).x- valid_points.get(0).x);
            // Each ratio must fall within ±15% of standardRatio, e.g. 1.414 accepts 1.202 to 1.626.
            double delta = 0.15*standardRatio;
            double ar2 = (double) (valid_points.get(2).y- valid_points.get(1).y)/(valid_points.get(2).x - valid_points.get(3).x);
            Log.d("CustomizedFormDetector", "ar1 " + ar1);
            Log.d("CustomizedFormDetector", "ar2 " + ar2);
            boolean isAr1V = false;
            boolean isAr2V = false;
            if ((standardRatio + delta)>ar1 && (standardRatio-delta)<ar1)
            {
                isAr1V = true;
            }
            if ((standardRatio +delta)>ar2 && (standardRatio-delta)<ar2)
            {
                isAr2V = true;
            }
            // The three points on the side whose ratio fits are kept, and the corner across from
            // them is rebuilt; here TL, TR and BL are kept, and BR is rebuilt.
            if(isAr1V && !isAr2V)
            {
                List<PointF> newPoints =  new ArrayList<PointF>();
                newPoints.add(valid_points.get(0));
                newPoints.add(valid_points.get(1));
                newPoints.add(valid_points.get(3));
                // completeQuad appends the new corner to newPoints, so the list ends with four
                // points; the rebuilt bottom-right is moved between top-right and bottom-left.
                completeQuad(newPoints);
                newPoints.add(2, newPoints.remove(3));
                Log.d("CustomizedFormDetector", "Test valid points a4 " + Arrays.toString(newPoints.toArray()));
                valid_points.clear();
                valid_points = newPoints;
            } else if (!isAr1V && isAr2V)
            {
                List<PointF> newPoints =  new ArrayList<PointF>();
                newPoints.add(valid_points.get(1));
                newPoints.add(valid_points.get(2));
                newPoints.add(valid_points.get(3));
                completeQuad(newPoints);
                // The rebuilt corner is the top-left, so it goes first.
                newPoints.add(0, newPoints.remove(3));
                Log.d("CustomizedFormDetector", "Test valid points " + Arrays.toString(newPoints.toArray()));
                valid_points.clear();
                valid_points = newPoints;
            } else if (!isAr1V && !isAr2V)
            {
                Log.d("CustomizedFormDetector", "Test isAr1V " + String.valueOf(isAr1V));
                List<PointF> newPoints =  new ArrayList<PointF>();
                newPoints.add(valid_points.get(0));
                newPoints.add(valid_points.get(1));
                newPoints.add(valid_points.get(2));
                completeQuad(newPoints);
                Log.i("Test valid points ", Arrays.toString(newPoints.toArray()));
                valid_points.clear();
                valid_points = newPoints;
            }
            // Corners that still fail the 0.3 cosine test end detection with null.
            boolean check_square = isRectangle(valid_points);
            if(!check_square){
                Log.d("CustomizedFormDetector", "Not a rectangle");
                return null;
            }
        }

        //re-arrange to 0:top-left, 1: top-right, 2:bottom-left, 3:bottom-right
        Map<Integer, PointF> result = new HashMap<Integer, PointF>();
        result.put(0,valid_points.get(0));
        result.put(1,valid_points.get(1));
        result.put(2,valid_points.get(3));
        result.put(3,valid_points.get(2));

        return new Pair<>(result, valid_order);
    }

    /**
     * Appends to points a fourth, axis-aligned corner opposite whichever of the three has an angle
     * strictly between 80 and 95 degrees, so the list is changed in place. The returned point is
     * the same object as the list's fourth element, so the shifts below move both. If no angle
     * qualifies, the fourth point stays at the origin and then becomes (5, 0).
     */
    public static PointF completeQuad(List<PointF> points)
    {
        Log.d("CustomizedFormDetector", " 3 points" + Arrays.toString(points.toArray()));
        // acos of the cosine at points[0] gives the angle between its two neighbours, in degrees
        // after the next line.
        double angl1 = Math.acos(angle(points.get(1), points.get(2), points.get(0)));
        angl1 = Math.toDegrees(angl1);
        // This is the angle at points[1].
        double angl2 = Math.acos(angle(points.get(0), points.get(2), points.get(1)));
        angl2 = Math.toDegrees(angl2);
        PointF tmp = new PointF();
        if ((angl1 > 80) && (angl1 < 95))
        {
            // The corner is built axis-aligned from one point's x and another's y. If that fails
            // isRectangle, with the right-angle corner between its two neighbours, the other
            // pairing is tried.
            tmp.x =  points.get(2).x;
            tmp.y = points.get(1).y;
            points.add(tmp);
            if(!isRectangle(Arrays.asList(points.get(1), points.get(0), points.get(2), tmp)))
            {
                tmp.x =  points.get(1).x;
                tmp.y = points.get(2).y;
                points.remove(3);
                points.add(tmp);
            }
        }
        else if ((angl2>80) && (angl2<95))
        {
            tmp.x = points.get(2).x;
            tmp.y = points.get(0).y;
            points.add(tmp);
            if(!isRectangle(points))
            {
                tmp.x = points.get(0).x;
                tmp.y = points.get(2).y;
                points.remove(3);
                points.add(tmp);
            }
        }
        else
        {
            // The three angles of a triangle sum to 180, so this is the angle at points[2].
            double angl3 = 180 - (angl1+angl2);
            if ((angl3>80) && (angl3<95))
            {
                tmp.x = points.get(0).x;
                tmp.y = points.get(1).y;
                points.add(tmp);
                if(!isRectangle(Arrays.asList(points.get(0), points.get(2), points.get(1), tmp)))
                {
                    tmp.x = points.get(1).x;
                    tmp.y = points.get(0).y;
                    points.remove(3);
                    points.add(tmp);
                }
            }
            Log.d("CustomizedFormDetector", "angl3 " + angl3);
        }
        Log.d("CustomizedFormDetector", " angle1 " + angl1);
        Log.d("CustomizedFormDetector", " angle2 " + angl2);
        Log.d("CustomizedFormDetector", " point 4 " + tmp.toString());
        // Guarantees four points for the centroid loop even when no branch added one.
        if(points.size() ==3)
        {
            points.add(tmp);
        }
        PointF center = new PointF();
        for (int i=0; i<4; i++)
        {
            PointF currentPoint = points.get(i);
            center.x += currentPoint.x / 4;
            center.y += currentPoint.y / 4;
        }
        // The new corner is pushed 50 px horizontally away from the centroid, e.g. (400, 600) with
        // centroid (250, 300) becomes (450, 600); a point level with the centroid on either axis
        // is not moved.
        if(tmp.x > center.x && tmp.y > center.y)
        {
            tmp.x = tmp.x + 50;
        } else if (tmp.x > center.x && tmp.y < center.y) {
            tmp.x = tmp.x + 50;
        }
        else if (tmp.x < center.x && tmp.y > center.y) {
            tmp.x = tmp.x - 50;
        } else if (tmp.x < center.x && tmp.y < center.y) {
            tmp.x = tmp.x - 50;
        }
        // A negative x after the left shift is clamped to 5.
        tmp.x = tmp.x<0? 5 : tmp.x;
        return tmp;
    }

    /**
     * Returns the cosine of the angle at pt0 between pt1 and pt2, e.g. pt0 (0, 0), pt1 (1, 0) and
     * pt2 (0, 1) give 0, a right angle. The 1e-10 term keeps the denominator non-zero, so a point
     * equal to pt0 yields 0.
     */
    public static double angle(PointF pt1, PointF pt2, PointF pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Applies the same 0.3 cosine test as detectForm to vertices 1, 2 and 3; lists shorter than
     * four give false, and only the first four points are used.
     */
    public static boolean isRectangle(List<PointF> valid_points) {
        boolean isRectangle = false;
        if (valid_points.size() < 4) {
            return false;
        }
        double max_cosine = 0;

        for (int i = 2; i < 5; i++) {
            double cosine = Math.abs(angle(valid_points.get(i % 4), valid_points.get(i - 2), valid_points.get(i - 1)));
            max_cosine = Math.max(cosine, max_cosine);
        }
        isRectangle = !(max_cosine >= 0.3);

        return isRectangle;
    }
    public static Comparator<PointF> angleComparator(PointF center) {
        return (p1, p2) -> compareAngles(center, p1, p2);
    }
    /**
     * atan2 returns values from -pi to pi, so a point straight left of the centre has the largest
     * angle and sorts last.
     */
    public static int compareAngles(PointF center, PointF p1, PointF p2) {
        double angle1 = Math.atan2(p1.y - center.y, p1.x - center.x);
        double angle2 = Math.atan2(p2.y - center.y, p2.x - center.x);
        return Double.compare(angle1, angle2);
    }

    /**
     * The region always spans the top quarter of the height, and its width is a quarter unless
     * TOP_CENTER widens it.
     */
    public static Bitmap crop(Bitmap bitmap, FormLogoPosition curFormLogoPosition)
    {
        Rect roiRect = new Rect();
        roiRect.x = 0;
        roiRect.y = 0;
        roiRect.height = (int)(bitmap.getHeight()*0.25);
        roiRect.width = (int)(bitmap.getWidth()*0.25);
        switch (curFormLogoPosition) {
            case TOP_CENTER:
                // TOP_CENTER uses the full-width top band, RIGHT_TOP the top-right quarter, and any
                // other value the top-left quarter.
                roiRect.width = bitmap.getWidth();
                break;
            case RIGHT_TOP:
                roiRect.x = bitmap.getWidth() - roiRect.width;
                break;
        }
        Mat m = new Mat();
        // Utils.bitmapToMat gives a four-channel RGBA Mat of the whole bitmap.
        Utils.bitmapToMat(bitmap, m);

        Mat croppedMat =  m.submat(roiRect);
        return ImageUtils.matToBitmap(croppedMat);
    }

    /**
     * Returns true when the best template match lies past column 0 and below row 5, and false when
     * grey conversion fails or the template cannot fit even after shrinking.
     */
    public static Boolean doTemplateMatching(Bitmap selectedImage, Bitmap templ)
    {
        Mat img = ImageUtils.bitmapToMat(selectedImage);
        Mat templateImage = ImageUtils.bitmapToMat(templ);

        try {
            Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
            Imgproc.cvtColor(templateImage, templateImage, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception ex) {
            Log.e("CustomizedFormDetector", ex.getLocalizedMessage());
            return false;
        }

        int result_cols = img.cols() - templateImage.cols() + 1;
        int result_rows = img.rows() - templateImage.rows() + 1;
        Log.d("CustomizedFormDetector", "result_cols " +result_cols);
        Log.d("CustomizedFormDetector", "result_rows " +result_rows);
        // A template larger than the image is scaled by width / (2 x longest side): 800x600
        // becomes 400x300, and 600x800 becomes 225x300.
        if(result_cols < 0 || result_rows < 0)
        {
            double fw = templateImage.size().width/2/Math.max(templateImage.width(), templateImage.height());
            Size sz = new Size(templateImage.width() * fw, templateImage.height() * fw);
            Mat resizeImage = new Mat(sz,  templateImage.type());
            Imgproc.resize(templateImage, resizeImage, sz);
            templateImage = resizeImage.clone();
            result_cols = img.cols() - templateImage.cols() + 1;
            result_rows = img.rows() - templateImage.rows() + 1;
            Log.d("CustomizedFormDetector", "result_cols " +result_cols);
            Log.d("CustomizedFormDetector", "result_rows " +result_rows);
            if(result_cols < 0 || result_rows < 0)
                return false;
        }
        Mat results =  new Mat(result_rows, result_cols, CvType.CV_32FC1);
        // With TM_SQDIFF, a lower value means a closer match, so the minimum marks the best
        // position.
        Imgproc.matchTemplate(img, templateImage, results, Imgproc.TM_SQDIFF);
        // Min-max normalisation maps values to 0..1 without moving the minimum.
        Core.normalize( results, results, 0.0, 1.0, Core.NORM_MINMAX, -1, new Mat());
        Core.MinMaxLocResult mmr = Core.minMaxLoc( results);
        Point matchLoc = mmr.minLoc;
        Log.d("CustomizedFormDetector", "matchLoc "+ matchLoc);
        // A best match at the left edge or within the top six rows counts as not found.
        return matchLoc.x>0 && matchLoc.y>5;
    }
}
