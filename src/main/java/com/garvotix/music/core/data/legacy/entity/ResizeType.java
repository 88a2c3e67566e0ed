package com.garvotix.music.core.data.legacy.entity;

/** How the image service fits a cover into the requested size. */
public enum ResizeType {
    /** Scale the whole image into the box. */
    resize,
    /** Fill the box and cut what is outside. */
    crop
}
