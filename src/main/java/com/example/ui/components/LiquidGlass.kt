/*
 * Builds a translucent "liquid glass" look for Compose UI, with a container, card, badge, button
 * and four-tab bottom dock. LiquidGlassContainer creates a LayerBackdrop, records a background
 * image plus a light gradient into it, and publishes it through LocalLiquidBackdrop. The other
 * components read that local and hand it to liquidGlassSurface, which blurs and refracts the
 * recorded background behind their shape. If a component is placed outside a container, the local
 * is null and each surface falls back to a plain clipped gradient. Callers therefore need to nest
 * these components inside LiquidGlassContainer to get the glass effect.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight

/**
 * Shared backdrop for every glass surface below it in the tree, with null meaning no container has
 * provided one. Because it is a static local, providing a new value recomposes the whole subtree
 * that reads it.
 */
val LocalLiquidBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

@Composable
fun Modifier.liquidGlassSurface(
    shape: RoundedCornerShape,
    surface: Brush,
    refractionHeight: Dp = 6.dp,
    refractionAmount: Dp = 14.dp,
    backdrop: LayerBackdrop? = LocalLiquidBackdrop.current,
): Modifier {
    // Without a backdrop, fall back to a plain clipped gradient.
    if (backdrop == null) {
        // With no backdrop, clipping comes before background so the gradient takes the rounded
        // shape and never fills the full rectangle.
        return this
            .clip(shape)
            .background(surface)
    }
    // The effects are declared as vibrancy, then a fixed 5dp blur, then a lens with depth and
    // chromatic aberration. Highlight.Default adds an edge highlight along the shape.
    return this.drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur(5.dp.toPx())
            lens(
                refractionHeight = refractionHeight.toPx(),
                refractionAmount = refractionAmount.toPx(),
                depthEffect = true,
                chromaticAberration = true
            )
        },
        onDrawSurface = {
            drawRect(surface)
        },
        highlight = {
            Highlight.Default
        }
    )
}

@Composable
fun LiquidGlassContainer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The remembered backdrop survives recomposition, so every child samples the same recorded
    // layer.
    val backdrop = rememberLayerBackdrop()
    CompositionLocalProvider(
        LocalLiquidBackdrop provides backdrop
    ) {
        // The outer box fills the screen and stacks two siblings: the recorded background first,
        // then the caller's content drawn over it.
        Box(modifier = modifier.fillMaxSize()) {
            // Only this box's drawing is captured by layerBackdrop. Because content is a sibling
            // rather than a child, glass surfaces sample the background alone and never sample
            // themselves or other glass.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(backdrop)
            ) {
                // Crop scaling fills the whole area at any aspect ratio, trimming edges instead of
                // leaving empty bands.
                Image(
                    painter = painterResource(id = R.drawable.bj),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A vertical gradient that starts transparent and grows more white toward the
                // bottom. It lightens the lower part of the image before any glass samples it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color(0x08FFFFFF),
                                    Color(0x18FFFFFF)
                                )
                            )
                        )
                )
            }
            // Runs in the outer BoxScope, so callers can align children within the full-screen
            // box.
            content()
        }
    }
}

@Composable
fun X0BrandIcon(
    modifier: Modifier = Modifier,
    size: Dp = 36.dp
) {
    // Shows a drawable as a square of the given size, with Fit keeping its whole aspect inside
    // that square.
    Image(
        painter = painterResource(id = R.drawable.x0_bai_tm),
        contentDescription = "x0",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun LiquidGlassCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(18.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Read once here and passed explicitly to the surface, which gives the same result as the
    // modifier's default.
    val backdrop = LocalLiquidBackdrop.current
    // The surface brush fades from a more opaque white at the top to a fainter one at the bottom.
    val cardSurface = Brush.verticalGradient(
        colors = listOf(
            Color(0x3DFFFFFF),
            Color(0x1EFFFFFF)
        )
    )
    // The border gradient runs on a fixed 320px diagonal instead of following the card's size, so
    // on larger cards its last color simply continues past that point.
    val cardBorder = Brush.linearGradient(
        colors = listOf(
            Color(0xF0FFFFFF),
            Color(0x30FFFFFF),
            Color(0x8AFFFFFF)
        ),
        start = Offset.Zero,
        end = Offset(320f, 320f)
    )

    // Modifier order matters here. The shadow comes first with clip = false so it draws outside
    // the rounded shape. The border follows the glass surface so it sits on top of it. The click
    // handler comes last so its ripple covers the whole clipped card.
    Box(
        modifier = modifier
            .shadow(10.dp, shape, clip = false)
            .liquidGlassSurface(
                shape = shape,
                surface = cardSurface,
                refractionHeight = 8.dp,
                refractionAmount = 22.dp,
                backdrop = backdrop,
            )
            .border(BorderStroke(0.8.dp, cardBorder), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        // matchParentSize sizes the canvas to the box without taking part in measuring it, so the
        // highlight never changes the card's size.
        Canvas(
            modifier = Modifier
                .matchParentSize()
        ) {
            val topHighlight = Brush.horizontalGradient(
                colors = listOf(
                    Color(0x08FFFFFF),
                    Color(0x88FFFFFF),
                    Color(0xCFFFFFFF),
                    Color(0x18FFFFFF)
                )
            )
            drawLine(
                brush = topHighlight,
                start = Offset(size.width * 0.08f, 1.dp.toPx()),
                end = Offset(size.width * 0.92f, 1.dp.toPx()),
                strokeWidth = 0.7.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        content()
    }
}

@Composable
fun LiquidGlassBadge(
    text: String,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // Badge brushes come from accentColor, and copy(alpha = …) replaces whatever alpha the given
    // color already had.
    val shape = RoundedCornerShape(8.dp)
    val backdrop = LocalLiquidBackdrop.current
    val badgeBg = Brush.horizontalGradient(
        listOf(
            accentColor.copy(alpha = 0.20f),
            accentColor.copy(alpha = 0.10f)
        )
    )
    val badgeBorder = Brush.linearGradient(
        listOf(
            accentColor.copy(alpha = 0.75f),
            accentColor.copy(alpha = 0.35f)
        )
    )

    // Padding is applied after the border, so it spaces the text inside the glass shape rather
    // than adding an outer margin.
    Box(
        modifier = modifier
            .liquidGlassSurface(
                shape = shape,
                surface = badgeBg,
                refractionHeight = 3.dp,
                refractionAmount = 6.dp,
                backdrop = backdrop,
            )
            .border(BorderStroke(0.7.dp, badgeBorder), shape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text uses the full accentColor, while the background and border use faded copies of
        // it.
        Text(
            text = text,
            color = accentColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun LiquidGlassButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = true,
    enabled: Boolean = true,
) {
    // isPrimary selects only the brightness of the fill and border brushes. The shape, refraction
    // and text stay the same for both kinds.
    val backdrop = LocalLiquidBackdrop.current
    val shape = RoundedCornerShape(10.dp)
    val bg = if (isPrimary) {
        Brush.verticalGradient(
            listOf(
                Color(0x48FFFFFF),
                Color(0x20FFFFFF)
            )
        )
    } else {
        Brush.verticalGradient(
            listOf(
                Color(0x22FFFFFF),
                Color(0x0EFFFFFF)
            )
        )
    }
    val border = if (isPrimary) {
        Brush.linearGradient(
            listOf(
                Color(0xDFFFFFFF),
                Color(0x58FFFFFF)
            )
        )
    } else {
        Brush.linearGradient(
            listOf(
                Color(0x80FFFFFF),
                Color(0x33FFFFFF)
            )
        )
    }

    // Only clickable reads enabled. When it is false, taps are ignored but the button is drawn
    // exactly as when enabled.
    Box(
        modifier = modifier
            .liquidGlassSurface(
                shape = shape,
                surface = bg,
                refractionHeight = 6.dp,
                refractionAmount = 14.dp,
                backdrop = backdrop,
            )
            .border(BorderStroke(0.8.dp, border), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun LiquidGlassBottomDock(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: LayerBackdrop? = LocalLiquidBackdrop.current,
) {
    // Each entry pairs a page index with its icon and a label that becomes the icon's content
    // description. The indices match list positions, which the indicator math below depends on.
    val items = listOf(
        Triple(0, Icons.Default.Home, "首页"),
        Triple(1, Icons.AutoMirrored.Filled.Assignment, "考试"),
        Triple(2, Icons.Default.MonetizationOn, "进度"),
        Triple(3, Icons.Default.Person, "设置")
    )
    val dockShape = RoundedCornerShape(32.dp)
    val dockSurface = Brush.verticalGradient(
        listOf(
            Color(0x50FFFFFF),
            Color(0x28FFFFFF),
            Color(0x1CFFFFFF),
            Color(0x38FFFFFF)
        )
    )
    val dockBorder = Brush.linearGradient(
        listOf(
            Color(0xF5FFFFFF),
            Color(0x60FFFFFF),
            Color(0x25FFFFFF),
            Color(0xB0FFFFFF)
        ),
        start = Offset.Zero,
        end = Offset(300f, 150f)
    )

    // BoxWithConstraints exposes maxWidth for the slot math. widthIn caps the dock at 328dp before
    // fillMaxWidth, so on wide screens it stays 328dp and on narrow ones it fills the width.
    BoxWithConstraints(
        modifier = modifier
            .widthIn(max = 328.dp)
            .fillMaxWidth()
            .height(64.dp)
            .shadow(10.dp, dockShape, clip = false)
            .liquidGlassSurface(
                shape = dockShape,
                surface = dockSurface,
                refractionHeight = 10.dp,
                refractionAmount = 22.dp,
                backdrop = backdrop,
            )
            .border(BorderStroke(1.dp, dockBorder), dockShape)
    ) {
        val dockInset = 4.dp
        // The inner width is split equally among the tabs. At 328dp this gives (328 − 8) / 4 =
        // 80dp per slot.
        val indexWidth = (maxWidth - dockInset * 2) / items.size
        // The indicator position is clamped to a valid tab. For example, currentPage 7 becomes 3
        // and currentPage −1 becomes 0, so the pill always stays inside the dock.
        val safePage = currentPage.coerceIn(items.indices)
        // The indicator's left edge is the inset plus whole slots. Page 2 at 80dp slots gives 4 +
        // 160 = 164dp.
        val targetOffset = dockInset + (indexWidth * safePage)
        // A spring with damping below 1 lets the indicator overshoot slightly before settling on
        // the new tab.
        val animatedOffset by animateDpAsState(
            targetValue = targetOffset,
            animationSpec = spring(
                dampingRatio = 0.78f,
                stiffness = 400f
            ),
            label = "dock_indicator_offset"
        )

        // The same kind of top highlight as on the card, but spanning 10% to 90% of the dock
        // width.
        Canvas(modifier = Modifier.matchParentSize()) {
            val topHighlight = Brush.horizontalGradient(
                listOf(
                    Color(0x08FFFFFF),
                    Color(0x78FFFFFF),
                    Color(0xBFFFFFFF),
                    Color(0x14FFFFFF)
                )
            )
            drawLine(
                brush = topHighlight,
                start = Offset(size.width * 0.10f, 1.dp.toPx()),
                end = Offset(size.width * 0.90f, 1.dp.toPx()),
                strokeWidth = 0.7.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        val indicatorShape = RoundedCornerShape(28.dp)
        val indicatorSurface = Brush.verticalGradient(
            0f to Color(0x70FFFFFF),
            0.50f to Color(0x38FFFFFF),
            1f to Color(0x20FFFFFF)
        )
        val indicatorBorder = BorderStroke(
            width = 0.9.dp,
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xEFFFFFFF),
                    Color(0x55FFFFFF)
                )
            )
        )
        // The indicator is drawn before the Row, so the icons paint on top of it. Its 3dp padding
        // shrinks the pill inside its slot, and it refracts the same background as the dock.
        Box(
            modifier = Modifier
                .offset(x = animatedOffset)
                .width(indexWidth)
                .fillMaxHeight()
                .padding(3.dp)
                .liquidGlassSurface(
                    shape = indicatorShape,
                    surface = indicatorSurface,
                    refractionHeight = 8.dp,
                    refractionAmount = 16.dp,
                    backdrop = backdrop,
                )
                .border(indicatorBorder, indicatorShape)
        )

        // The Row is padded by dockInset, and each cell is weighted equally. This keeps the tap
        // targets in line with the indicator slots computed above.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(dockInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { (index, icon, label) ->
                val selected = currentPage == index
                // Each tab keeps its own scale animation, keyed by a per-index label. The selected
                // icon grows to 1.08× and the others return to 1×.
                val iconScale by animateFloatAsState(
                    targetValue = if (selected) 1.08f else 1f,
                    animationSpec = spring(
                        dampingRatio = 0.76f,
                        stiffness = 400f
                    ),
                    label = "dock_icon_scale_$index"
                )

                // Clipping before selectable keeps the press ripple inside the rounded cell.
                // Role.Tab together with the selected state lets accessibility services announce
                // the cells as tabs.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(indicatorShape)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelectPage(index) }
                        )
                        .padding(vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The scale is applied after size, so layout reserves 24dp while the drawn
                    // icon grows. Unselected icons are drawn in a dimmer white.
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier
                            .size(24.dp)
                            .scale(iconScale),
                        tint = if (selected) Color.White else Color.White.copy(alpha = 0.78f)
                    )
                }
            }
        }
    }
}
