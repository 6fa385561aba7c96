// Stand-in for uk.co.deanwild.materialshowcaseview.target.Target (MaterialShowcaseView, not
// served here): what a showcase points at.
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {

    /** Centre of the target, in window coordinates. */
    Point getPoint();

    /** Bounds of the target, in window coordinates. */
    Rect getBounds();
}
