/*
 * Computes free centers for the sibling circles around the selection's center, trying rings
 * outward from ring 2 to ring 10 until it has one point per sibling. Ring a is d*a pixels from the
 * center and holds 6*a evenly spaced points. A point is dropped if its circle would leave the view
 * or touch a selection rectangle. It is also dropped if it lies too close to a point already
 * accepted. The result may hold fewer points than siblings when the rings run out.
 */
package unnamed;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Finds free points around the center of the selection
 * within circles radius.
 */
public final class FreePointFinder extends ListSource {
	public FreePointFinder(BitmapTaskHost host) {
		super(host);
	}

	@Override
	public final ArrayList items() {
		final ArrayList arrayList = new ArrayList();
		int left = (int) host.getBounds().centerX();
		int top = (int) host.getBounds().centerY();
		int right = host.editor.view.getWidth();
		int bottom = host.editor.view.getHeight();
		int circlesCount = host.siblings.size();
		// this list is needed for the intersect check.
		final ArrayList<RectF> selectionRects = host.editor.getSelectionRects();
		float circleRadius = 0;
		for (int i = 0; i < circlesCount; i++) {
			BitmapTaskHost circle = (BitmapTaskHost) host.siblings.get(i);
			circleRadius = Math.max(circleRadius, circle.radius);
		}
		// Ring spacing is the largest sibling diameter plus 4%: a radius of 50 gives d = 104, so
		// ring 2 lies 208 px out.
		double d = circleRadius * 2f * 1.04;
		int areaOffset = 2;
		mainloop:
		for (int a = areaOffset; a <= areaOffset + 8; a++) {
			int count = a * 6;
			// Each point is pi/(3a) apart, so the 6a points cover the full turn; with screen y
			// pointing down, angle 270 degrees puts the first point straight above the center.
			for (int i = 0; i < count; i++) {
				// starts at 270 degrees, steps of 60 degrees divided by the ring number
				double angle = (double) i / a * 1.0471975511965976 + 4.71238898038469;
				TouchPoint newPoint = new TouchPoint(
					(int) (left + (d * a) * Math.cos(angle)),
					(int) (top + (d * a) * Math.sin(angle)));
				// The whole circle, not just its center, must fit inside the view.
				if (newPoint.x < circleRadius || newPoint.x > right - circleRadius) {
					continue;
				}
				if (newPoint.y < circleRadius || newPoint.y > bottom - circleRadius) {
					continue;
				}
				float x1 = newPoint.x - circleRadius, y1 = newPoint.y - circleRadius,
					x2 = newPoint.x + circleRadius, y2 = newPoint.y + circleRadius;
				boolean intersects = false;
				synchronized (selectionRects) {
					// A rectangle blocks the point if it holds the center or overlaps the circle's
					// bounding square; the empty branch is the case where the rectangles are
					// separated.
					for (int b = 0; b < selectionRects.size() && !intersects; b++) {
						RectF rect = selectionRects.get(b);
						if (newPoint.x >= rect.left && newPoint.x <= rect.right &&
							newPoint.y >= rect.top && newPoint.y <= rect.bottom) {
							intersects = true;
							break;
						}
						if ((rect.left >= x2) || (rect.right <= x1) || (rect.top >= y2) || (rect.bottom <= y1)) {
						} else {
							intersects = true;
							break;
						}
					}
				}
				if (intersects) {
					continue;
				}
				// Accepted centers must be at least 1.6 radii apart, since the test compares
				// against 0.8 * r * 2.
				float distance = circleRadius * 0.8f;
				boolean close = false;
				for (int j = 0; j < arrayList.size() && !close; j++) {
					TouchPoint frp = (TouchPoint) arrayList.get(j);
					if (Math.hypot(newPoint.x - frp.x, newPoint.y - frp.y) < distance * 2f) {
						close = true;
						break;
					}
				}
				if (!close) {
					arrayList.add(newPoint);
					// Leaves both loops as soon as there is one point for each sibling.
					if (arrayList.size() >= circlesCount)
						break mainloop;
				}
			}
		}
		return arrayList;
	}
}
