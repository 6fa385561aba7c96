/*
 * Holds Android layout resource ids as int constants, so callers can pass
 * LayoutIds.color_picker_dialog wherever a layout id is expected. Each is a compile-time constant,
 * so javac copies the value into every caller, and a changed value takes effect only in classes
 * recompiled against it.
 */
package com.fourmob.colorpicker;

/**
 * Layout resource identifiers used by the color picker project.
 */
public final class LayoutIds {

    /**
     * Entries run in name order with strictly rising values, from 0x7f0d006e here to 0x7f0d0168 at
     * the end. A new entry should keep both orders.
     */
    public static final int color_picker_dialog = 0x7f0d006e;
    public static final int color_picker_swatch = 0x7f0d006f;
    public static final int notification_action = 0x7f0d015a;
    public static final int notification_action_tombstone = 0x7f0d015b;
    public static final int notification_media_action = 0x7f0d015c;
    public static final int notification_media_cancel_action = 0x7f0d015d;
    public static final int notification_template_big_media = 0x7f0d015e;
    public static final int notification_template_big_media_custom = 0x7f0d015f;
    public static final int notification_template_big_media_narrow = 0x7f0d0160;
    public static final int notification_template_big_media_narrow_custom = 0x7f0d0161;
    public static final int notification_template_custom_big = 0x7f0d0162;
    public static final int notification_template_icon_group = 0x7f0d0163;
    public static final int notification_template_lines_media = 0x7f0d0164;
    public static final int notification_template_media = 0x7f0d0165;
    public static final int notification_template_media_custom = 0x7f0d0166;
    public static final int notification_template_part_chronometer = 0x7f0d0167;
    public static final int notification_template_part_time = 0x7f0d0168;

}
