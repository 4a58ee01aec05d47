/*
 * Returns a lazy-list item lambda that, given a row index, lays out two module tiles side by side
 * as coloured clickable cards, each sending its tile's title to onOpen.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Precondition: row*2+2 must not exceed tiles.size; for example, row 1 with four tiles draws
 * indices 2 and 3.
 */
internal fun referenceDashboardRowItem(
    tiles: List<ModuleTile>,
    onOpen: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { row ->
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each row shows two consecutive tiles
        for (tile in tiles.subList(row * 2, (row * 2) + 2)) {
            // Equal weights give each card half the width after the 12 dp gap; heightIn sets only
            // a 112 dp floor, so taller content can grow.
            val modifier =
                Modifier
                    .weight(1.0f)
                    .heightIn(min = 112.dp)

            val colors = CardDefaults.cardColors(containerColor = tile.color, contentColor = Color.White)
            Card(
                onClick = { onOpen(tile.title) },
                modifier = modifier,
                shape = RoundedCornerShape(18.dp),
                colors = colors,
            ) {
                ReferenceDashboardTileContent(tile)
            }
        }
    }
}
