/* Replacement for the outside UI component library: a component that only groups its children. */
package com.sonyericsson.uicomponents;

import android.graphics.RectF;

public class Container extends Component {

    /** The bounds of the children and everything below them, in this container's coordinates. */
    public RectF measureBounds() {
        RectF bounds = new RectF();
        Component child;
        for (int i = 0; (child = getChild(i)) != null; i++) {
            union(bounds, child, 0, 0);
        }
        return bounds;
    }

    private static void union(RectF bounds, Component c, float offsetX, float offsetY) {
        float x = offsetX + c.getX();
        float y = offsetY + c.getY();
        bounds.union(x - c.mWidth / 2, y - c.mHeight / 2, x + c.mWidth / 2, y + c.mHeight / 2);
        Component child;
        for (int i = 0; (child = c.getChild(i)) != null; i++) {
            union(bounds, child, x, y);
        }
    }
}
