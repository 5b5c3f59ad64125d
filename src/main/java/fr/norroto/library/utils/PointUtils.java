/*
 * Geometry helpers for touch handling: the straight-line distance between two points, and the
 * midpoint, spacing and integer position of pointers in a MotionEvent. The MotionEvent methods
 * read coordinates through the nested VersionEvent wrapper.
 */
package fr.norroto.library.utils;

import android.graphics.Point;
import android.view.MotionEvent;

public class PointUtils {
    private static class VersionEvent {
        public static float getCoordX(MotionEvent event, int index) {
            return event.getX(index);
        }

        public static float getCoordY(MotionEvent event, int index) {
            return event.getY(index);
        }
    }

    public static float distanceBetweenPoints(Point p1, Point p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Reads pointers 0 and 1, so the event must hold at least two pointers. Each sum is truncated
     * to int before the integer halving: an x sum of 101.6 gives 101 / 2 = 50.
     */
    public static Point midPoint(MotionEvent pinchPointers) {
        float x = VersionEvent.getCoordX(pinchPointers, 0)
                + VersionEvent.getCoordX(pinchPointers, 1);
        float y = VersionEvent.getCoordY(pinchPointers, 0)
                + VersionEvent.getCoordY(pinchPointers, 1);
        Point point = new Point((int) x / 2, (int) y / 2);
        return point;
    }

    public static float spacingBetweenPoints(MotionEvent event) {
        float x = VersionEvent.getCoordX(event, 0) - VersionEvent.getCoordX(event, 1);
        float y = VersionEvent.getCoordY(event, 0) - VersionEvent.getCoordY(event, 1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Coordinates are truncated toward zero, so 12.9 becomes 12.
     */
    public static Point pointForIndex(MotionEvent event, int pointerIndex) {
        return new Point((int) VersionEvent.getCoordX(event, pointerIndex),
                (int) VersionEvent.getCoordY(event, pointerIndex));
    }
}
