package app.colors

import com.pelnerio.facepro.R

/**
 * The palettes the colour picker offers: material shades 50 to 900 and A100 to A700 per hue, the greys, and black
 * and white. Each palette starts on its 500 shade.
 */
object ColorPalettes {
    private val red = ColorGroup(5, R.string.palette_red, R.color.red_50, R.color.red_100, R.color.red_200, R.color.red_300,
        R.color.red_400, R.color.red_500, R.color.red_600, R.color.red_700, R.color.red_800, R.color.red_900,
        R.color.red_A100, R.color.red_A200, R.color.red_A400, R.color.red_A700)
    private val purple = ColorGroup(5, R.string.palette_purple, R.color.purple_50, R.color.purple_100, R.color.purple_200,
        R.color.purple_300, R.color.purple_400, R.color.purple_500, R.color.purple_600, R.color.purple_700,
        R.color.purple_800, R.color.purple_900, R.color.purple_A100, R.color.purple_A200, R.color.purple_A400,
        R.color.purple_A700)
    private val blue = ColorGroup(5, R.string.palette_blue, R.color.blue_50, R.color.blue_100, R.color.blue_200,
        R.color.blue_300, R.color.blue_400, R.color.blue_500, R.color.blue_600, R.color.blue_700, R.color.blue_800,
        R.color.blue_900, R.color.blue_A100, R.color.blue_A200, R.color.blue_A400, R.color.blue_A700)
    private val teal = ColorGroup(5, R.string.palette_teal, R.color.teal_50, R.color.teal_100, R.color.teal_200,
        R.color.teal_300, R.color.teal_400, R.color.teal_500, R.color.teal_600, R.color.teal_700, R.color.teal_800,
        R.color.teal_900, R.color.teal_A100, R.color.teal_A200, R.color.teal_A400, R.color.teal_A700)
    private val green = ColorGroup(5, R.string.palette_green, R.color.green_50, R.color.green_100, R.color.green_200,
        R.color.green_300, R.color.green_400, R.color.green_500, R.color.green_600, R.color.green_700,
        R.color.green_800, R.color.green_900, R.color.green_A100, R.color.green_A200, R.color.green_A400,
        R.color.green_A700)
    private val yellow = ColorGroup(5, R.string.palette_yellow, R.color.yellow_50, R.color.yellow_100,
        R.color.yellow_200, R.color.yellow_300, R.color.yellow_400, R.color.yellow_500, R.color.yellow_600,
        R.color.yellow_700, R.color.yellow_800, R.color.yellow_900, R.color.yellow_A100, R.color.yellow_A200,
        R.color.yellow_A400, R.color.yellow_A700)
    private val orange = ColorGroup(5, R.string.palette_orange, R.color.orange_50, R.color.orange_100,
        R.color.orange_200, R.color.orange_300, R.color.orange_400, R.color.orange_500, R.color.orange_600,
        R.color.orange_700, R.color.orange_800, R.color.orange_900, R.color.orange_A100, R.color.orange_A200,
        R.color.orange_A400, R.color.orange_A700)
    private val grey = ColorGroup(5, R.string.palette_grey, R.color.grey_50, R.color.grey_100, R.color.grey_200,
        R.color.grey_300, R.color.grey_400, R.color.grey_500, R.color.grey_600, R.color.grey_700, R.color.grey_800,
        R.color.grey_900)
    private val blackAndWhite = ColorGroup(0, R.string.palette_black_white, R.color.black, R.color.white)

    val palettes = arrayOf(red, purple, blue, teal, green, yellow, orange, grey, blackAndWhite)

    val defaultPalette = red

    fun all() = palettes.asList()

    fun blackAndWhite() = blackAndWhite
}
