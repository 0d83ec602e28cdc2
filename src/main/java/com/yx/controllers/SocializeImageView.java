/*
 * Gives an ImageView a clickable background of one shape in two colours, one at rest and one while
 * pressed. Every constructor and both setters end in updateBackground, which rebuilds the whole
 * StateListDrawable from the current colour and shape fields, so the setters can be called in any
 * order after construction.
 */
package com.yx.controllers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon of a share channel on a coloured background that changes colour while pressed.
 */
public class SocializeImageView extends ImageView {
    /** A round (oval) background. */
    public static final int SHAPE_ROUND = 1;

    private int normalColor = 0xffffffff;
    private int pressedColor = 0xffd0d0d0;
    private int shape = SHAPE_ROUND;

    public SocializeImageView(Context context) {
        super(context);
        // Clickable so that touches put the view into the pressed state, which the background's
        // first entry matches.
        setClickable(true);
        updateBackground();
    }

    public SocializeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        updateBackground();
    }

    public SocializeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        updateBackground();
    }

    /** Background colour at rest and while pressed. */
    public void setColors(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        updateBackground();
    }

    /** SHAPE_ROUND gives a round background; any other value a rectangle. */
    public void setBackgroundShape(int shape) {
        this.shape = shape;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // The pressed entry goes first because StateListDrawable takes the first state set that
        // matches, and the empty set added next matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, makeShape(pressedColor));
        states.addState(new int[]{}, makeShape(normalColor));
        setBackground(states);
    }

    private GradientDrawable makeShape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // Reads the shape field at call time, so both colours share whichever shape was set last.
        drawable.setShape(shape == SHAPE_ROUND ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        return drawable;
    }
}
