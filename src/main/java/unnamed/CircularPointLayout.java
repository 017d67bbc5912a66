/*
 * Places the host's sibling points evenly on a circle around the host's bounds centre, using the
 * widest arc of that circle that stays inside the editor view. items() samples the circle every 5
 * degrees, keeps the widest inside range and fits the radius to it; radius and lastTouch are
 * fields, so each call starts from the previous call's values.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;

public final class CircularPointLayout extends ListSource {
    public float radius = 300.0F;
    public final TouchPoint lastTouch = new TouchPoint();

    public CircularPointLayout(BitmapTaskHost host) {
        super(host);
    }

    @Override
    public final ArrayList<TouchPoint> items() {
        // recompute once more when the touch is new or has moved far enough
        boolean moved = lastTouch.isUnset();
        if (!moved) {
            final float dx = Math.abs(host.getTouchX() - lastTouch.x);
            final float dy = Math.abs(host.getTouchY() - lastTouch.y);
            moved = (float) Math.sqrt(dy * dy + dx * dx) > Utils.dp(20);
        }
        if (moved) {
            lastTouch.x = host.getTouchX();
            lastTouch.y = host.getTouchY();
            // The nested call stores a radius fitted to the current siblings, so this pass samples
            // the circle at that radius; the nested call's result list is discarded.
            items();
        }

        float step = 5;
        ArrayList<Pair<Float, Float>> list = new ArrayList<>();
        double x, y;
        float spaceStart = -1;
        Boolean wasInside = null;
        // walk around the circle and collect the angle ranges that stay inside the view
        for (float i = 0; true; i += step) {
            double margin = Utils.dp(10);
            x = host.getBounds().centerX() + radius * Math.cos(Math.toRadians(i));
            y = host.getBounds().centerY() + radius * Math.sin(Math.toRadians(i));
            // A sample counts as inside when it keeps host.radius plus 10 dp clear of every edge of
            // the editor view.
            final boolean inside = (x >= host.radius + margin
                          && x < (host.editor.view.getWidth() - host.radius - margin)
                          && y >= host.radius + margin
                          && y < (host.editor.view.getHeight() - host.radius - margin));
            if (wasInside == null) {
                wasInside = inside;
            }
            if (!wasInside && inside) {
                spaceStart = i;
            }
            if (!inside && wasInside) {
                if (spaceStart != -1) {
                    list.add(new Pair<>(spaceStart, i));
                    spaceStart = -1;
                }
                if (i > 360) break;
            }

            // With no range found, either every sample was inside or none was, and the full circle
            // is used.
            if (i > 360 && spaceStart == -1) {
                if (list.size() == 0) {
                    list.add(new Pair<>(0f, 360f));
                }
                break;
            }
            wasInside = inside;
        }
        Pair<Float, Float> space = null;
        // The strict comparison keeps the first of equally wide ranges.
        for(int i = 0; i < list.size(); i++) {
            if (space == null) {
                space = list.get(i);
            } else {
                final float d1 = space.second - space.first;
                final float d2 = list.get(i).second - list.get(i).first;
                if (d2 > d1) {
                    space = list.get(i);
                }
            }
        }
        float amount = host.siblings.size();
        float pointSize = 0f;
        for(final BitmapTaskHost sibling : host.siblings) pointSize = Math.max(pointSize, sibling.radius);
        // The arc length r·arc·π/180 must hold amount point diameters; e.g. 4 siblings of radius
        // 20 on a 180-degree arc give 160/π ≈ 51, so the floor of 4·20 = 80 wins.
        radius = Math.max((2 * pointSize * amount * 180) / ((space.second - space.first) * (float) Math.PI), pointSize * 4);

        lastTouch.x = host.getTouchX();
        lastTouch.y = host.getTouchY();
        ArrayList<TouchPoint> result = new ArrayList<>();
        x = host.getBounds().centerX();
        y = host.getBounds().centerY();
        float arc = space.second - space.first;
        // Near a full circle the step divides by amount, so the last point doesn't land on the
        // first; otherwise the points sit on both ends of the arc, e.g. 4 points over 180 degrees
        // are 60 apart.
        float angleStep = arc / (amount - ( arc > 340 ? 0 : 1));
        float startAngle = space.first;
        for (int i = 0; i < amount; i++) {
            result.add(new TouchPoint(
                (float) ( x + radius * Math.cos(Math.toRadians(startAngle + angleStep * i))),
                (float) ( y + radius * Math.sin(Math.toRadians(startAngle + angleStep * i)))
            ));
        }

        return result;
    }

}
