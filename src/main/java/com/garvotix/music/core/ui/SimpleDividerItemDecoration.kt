package com.garvotix.music.core.ui

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/** Thin dividers between the rows of a vertical list. */
class SimpleDividerItemDecoration(context: Context) : DividerItemDecoration(context, VERTICAL)
