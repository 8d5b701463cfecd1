/* Replacement for the outside UI component library: a drawable stretched to a content size. */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;

public class NinePatchImage extends Image {

    public NinePatchImage(Resources res, int id) {
        super(res, id);
    }

    public NinePatchImage(String name, Resources res, int id) {
        this(res, id);
        mName = name;
    }

    public void setContentSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /** Places this image over the given component, wherever that one sits in the tree. */
    public void layout(Component component) {
        setPosition(component.getScreenX() - (getScreenX() - getX()),
                component.getScreenY() - (getScreenY() - getY()));
    }
}
