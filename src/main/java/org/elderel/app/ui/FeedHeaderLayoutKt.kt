@file:JvmName("FeedHeaderLayoutKt")

package org.elderel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun feedHeaderLayout(progress: Float, headingHeight: Dp, categoryCount: Int = 3, reduceMotion: Boolean = false): FeedHeaderLayout {
    val density = LocalDensity.current
    return with(density) {
        // The 14sp/14dp ratio gives the text scale, e.g. 1.3 when 14sp measures 18.2dp.
        FeedHeaderLayout(
            progress,
            48.sp.toDp(),
            29.sp.toDp(),
            headingHeight,
            14.sp.toDp() / 14.dp,
            categoryCount,
            reduceMotion,
        )
    }
}
