package com.telnevio.Palitra;

/**
 * LineColorPicker calls this only when selectColor actually changes the color; color is a packed
 * ARGB int.
 */
public interface OnColorChangedListener {
    // Called when the color changes
    public void onColorChanged(int color);
}
