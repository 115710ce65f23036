/*
 * Callback that receives the current brightness and contrast seek bar values as floats.
 */
package com.quavorix.customview;

public interface IColorControlValueListener {
    void onValueChanged(float brightness, float contrast);
}
