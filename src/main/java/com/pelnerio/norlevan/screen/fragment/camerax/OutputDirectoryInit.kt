package com.pelnerio.norlevan.screen.fragment.camerax

/**
 * The folder the video screen records into: the same as outputDirectoryPath().
 */
internal fun OutputDirectoryInit(): String = outputDirectoryPath()
