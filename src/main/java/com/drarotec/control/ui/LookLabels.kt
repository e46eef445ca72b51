/*
 * Translates each value of the four look enums (background, color, font and scale) into the string
 * resource id of its label. Only the id comes back, and callers turn it into text themselves, for
 * example with getString. Every function is a plain exhaustive when, so the enums and these labels
 * have to stay in step.
 */
package com.drarotec.control.ui

import androidx.annotation.StringRes
import com.drarotec.control.R
import com.drarotec.control.ui.look.LookBg
import com.drarotec.control.ui.look.LookColor
import com.drarotec.control.ui.look.LookFont
import com.drarotec.control.ui.look.LookScale

/**
 * Maps each look-theme value to the string resource of its UI label.
 */
object LookLabels {

    /**
     * The when covers every LookBg constant and has no else branch. Adding a constant to the enum
     * therefore stops compilation here until it is given a label. IMAGE is mapped like any other
     * background.
     */
    @StringRes
    fun background(bg: LookBg): Int = when (bg) {
        LookBg.STANDARD -> R.string.look_bg_standard
        LookBg.PAPIER -> R.string.look_bg_papier
        LookBg.NEBEL -> R.string.look_bg_nebel
        LookBg.SALBEI -> R.string.look_bg_salbei
        LookBg.SAND -> R.string.look_bg_sand
        LookBg.SCHIEFER -> R.string.look_bg_schiefer
        LookBg.LILA -> R.string.look_bg_lila
        LookBg.DAEMMERUNG -> R.string.look_bg_daemmerung
        LookBg.TIEFE -> R.string.look_bg_tiefe
        LookBg.WALD -> R.string.look_bg_wald
        LookBg.IMAGE -> R.string.look_bg_image
    }

    /**
     * Same one-to-one mapping for LookColor, again with no else branch. Each of the twelve
     * constants listed has its own resource id, and no two share one.
     */
    @StringRes
    fun color(c: LookColor): Int = when (c) {
        LookColor.NEUTRAL -> R.string.look_color_neutral
        LookColor.VIOLETT -> R.string.look_color_violett
        LookColor.FLIEDER -> R.string.look_color_flieder
        LookColor.INDIGO -> R.string.look_color_indigo
        LookColor.PFLAUME -> R.string.look_color_pflaume
        LookColor.ROSE -> R.string.look_color_rose
        LookColor.OZEAN -> R.string.look_color_ozean
        LookColor.PETROL -> R.string.look_color_petrol
        LookColor.MOOS -> R.string.look_color_moos
        LookColor.BERNSTEIN -> R.string.look_color_bernstein
        LookColor.CREME -> R.string.look_color_creme
        LookColor.GRAPHIT -> R.string.look_color_graphit
    }

    /**
     * Each of the three font constants maps to its own label id. The label only names the choice
     * and carries no typeface.
     */
    @StringRes
    fun font(f: LookFont): Int = when (f) {
        LookFont.SYSTEM -> R.string.look_font_system
        LookFont.SERIF -> R.string.look_font_serif
        LookFont.MONO -> R.string.look_font_mono
    }

    /**
     * Scale labels follow the same pattern. What is returned is a label id, not a numeric size
     * factor.
     */
    @StringRes
    fun scale(s: LookScale): Int = when (s) {
        LookScale.S -> R.string.look_scale_s
        LookScale.M -> R.string.look_scale_m
        LookScale.L -> R.string.look_scale_l
        LookScale.XL -> R.string.look_scale_xl
    }
}
