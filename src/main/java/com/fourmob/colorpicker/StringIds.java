package com.fourmob.colorpicker;

/**
 * String resource identifiers used by the color picker project.
 */
public final class StringIds {

    /**
     * Values are inlined into callers, so changing one needs every user recompiled.
     */
    public static final int color_picker_default_title = 0x7f120047;
    public static final int color_swatch_description = 0x7f120048;
    public static final int color_swatch_description_selected = 0x7f120049;
    public static final int status_bar_notification_info_overflow = 0x7f1201cd;
}
