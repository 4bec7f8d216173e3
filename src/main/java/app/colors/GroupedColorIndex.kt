/*
 * Finds a group's position in ColorPalettes.all(), or -1 when absent.
 */
@file:JvmName("GroupedColorIndex")

package app.colors

import kotlin.collections.indexOf

fun paletteIndexOf(groupedColor: ColorGroup) = ColorPalettes.all().indexOf(groupedColor)
