/*
 * Defines the text styles that Theme.kt installs as MaterialTheme typography. Every style set here
 * uses the platform default font family and centredLineHeight, so glyphs sit in the middle of each
 * line box.
 */
package com.telnodex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * All the styles below share this one family, so changing it changes the font everywhere at once.
 * Headings and body text then differ only in weight, size and line height.
 */
private val fallback = FontFamily.Default

// Centres text in its line height without trimming the extra space.
private val centredLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Eleven slots are set. displayLarge, displayMedium, headlineLarge and titleLarge keep Material's
 * defaults, which lack centredLineHeight. Because trim is None, the extra line height is split
 * above and below the text: bodyLarge at 16 sp in a 25 sp line leaves 9 sp, about 4.5 sp on each
 * side. titleSmall and labelLarge are both 15 sp but differ in weight and line height (22 sp
 * versus 20 sp). displaySmall alone tightens letter spacing, by 0.4 sp.
 */
val CleanItTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 30.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.4).sp,
        lineHeightStyle = centredLineHeight,
    ),
    headlineMedium = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 34.sp,
        lineHeightStyle = centredLineHeight,
    ),
    headlineSmall = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 29.sp,
        lineHeightStyle = centredLineHeight,
    ),
    titleMedium = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Bold,
        fontSize = 17.sp,
        lineHeight = 25.sp,
        lineHeightStyle = centredLineHeight,
    ),
    titleSmall = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        lineHeightStyle = centredLineHeight,
    ),
    bodyLarge = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 25.sp,
        lineHeightStyle = centredLineHeight,
    ),
    bodyMedium = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 22.sp,
        lineHeightStyle = centredLineHeight,
    ),
    bodySmall = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centredLineHeight,
    ),
    labelLarge = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centredLineHeight,
    ),
    labelMedium = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        lineHeightStyle = centredLineHeight,
    ),
    labelSmall = TextStyle(
        fontFamily = fallback,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        lineHeightStyle = centredLineHeight,
    ),
)
