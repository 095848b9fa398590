// Stand-in for the PhotoPicker library (com.foamtrace.photopicker.SelectModel).
package com.foamtrace.photopicker;

public enum SelectModel {
    SINGLE,
    MULTI
}
