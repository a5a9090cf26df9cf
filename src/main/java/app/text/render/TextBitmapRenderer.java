/*
 * Renders text settings into an ARGB bitmap as wrapped straight lines or as lines bent along
 * concentric arcs, with optional per-line, arc-band, round or ring backgrounds, image or gradient
 * fills and underline or strikethrough; it also draws vector shape materials and simple solid,
 * framed, gradient or bordered bitmaps. renderText scales sizes by a mode factor, reuses or
 * computes line breaks through a shared LRU cache, then sizes the bitmap from the text block or
 * from arc bounds. Background draws first, then glyphs and decorations. Curved lines are arc paths
 * around one origin, moved into the bitmap and reordered before glyphs are placed along them.
 */
package app.text.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every member is static, and the layout cache is the only state shared between calls, so no
 * instance is ever needed.
 */
public abstract class TextBitmapRenderer {

    /**
     * Entry count for the layout cache; LruCache counts each entry as size 1 unless sizeOf is
     * overridden, so at most 32 layouts are kept before the least recently used one is evicted.
     */
    private static final int LAYOUT_CACHE_SIZE = 32;

    /**
     * Selects the pixel scale through getDensityScale: PREVIEW multiplies every size by 1 and
     * FINAL by getBaseScale, so a 24 font size becomes 24 px in preview and 48 px in final output.
     */
    public enum RenderMode {
        PREVIEW,
        FINAL
    }

    /**
     * Identifies one line-break result by every input that can change it. Floats are compared by
     * their raw bits, so 0.0 and -0.0 are different keys while two NaN values match. The typeface
     * enters only as an identity hash, so two separate but identical typeface objects produce
     * separate cache entries.
     */
    private static final class LayoutCacheKey {
        private final String text;
        private final float wrapWidth;
        private final float maxHeight;
        private final float refSize;
        private final float fontSize;
        private final float letterSpacing;
        private final int typefaceHash;
        private final boolean isCurved;
        /**
         * Precomputed once in the constructor because all fields are final, which keeps repeated
         * LruCache lookups from rehashing the text.
         */
        private final int hash;

        private LayoutCacheKey(@Nullable String text,
                               float wrapWidth,
                               float maxHeight,
                               float refSize,
                               float fontSize,
                               float letterSpacing,
                               int typefaceHash,
                               boolean isCurved) {
            this.text = text;
            this.wrapWidth = wrapWidth;
            this.maxHeight = maxHeight;
            this.refSize = refSize;
            this.fontSize = fontSize;
            this.letterSpacing = letterSpacing;
            this.typefaceHash = typefaceHash;
            this.isCurved = isCurved;
            // A null text contributes 0, matching equals, which treats two null texts as equal;
            // each further field is folded in with the usual 31 multiplier.
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + Float.floatToIntBits(wrapWidth);
            result = 31 * result + Float.floatToIntBits(maxHeight);
            result = 31 * result + Float.floatToIntBits(refSize);
            result = 31 * result + Float.floatToIntBits(fontSize);
            result = 31 * result + Float.floatToIntBits(letterSpacing);
            result = 31 * result + typefaceHash;
            result = 31 * result + (isCurved ? 1 : 0);
            hash = result;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Cheap int, boolean and float fields are compared before the text so most mismatches
            // never reach the string comparison.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LayoutCacheKey that = (LayoutCacheKey) o;
            if (typefaceHash != that.typefaceHash) return false;
            if (isCurved != that.isCurved) return false;
            if (Float.floatToIntBits(wrapWidth) != Float.floatToIntBits(that.wrapWidth)) return false;
            if (Float.floatToIntBits(maxHeight) != Float.floatToIntBits(that.maxHeight)) return false;
            if (Float.floatToIntBits(refSize) != Float.floatToIntBits(that.refSize)) return false;
            if (Float.floatToIntBits(fontSize) != Float.floatToIntBits(that.fontSize)) return false;
            if (Float.floatToIntBits(letterSpacing) != Float.floatToIntBits(that.letterSpacing)) return false;
            return text != null ? text.equals(that.text) : that.text == null;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Value stored per key: the text size actually used, the line list and the widest line as
     * measured by maxMeasuredWidth. The same list object is handed to every later cache hit;
     * renderText only adds to it before storing it.
     */
    private static final class CachedLayout {
        private final float textSize;
        private final List<String> lines;
        private final float lineWidth;

        private CachedLayout(float textSize, List<String> lines, float lineWidth) {
            this.textSize = textSize;
            this.lines = lines;
            this.lineWidth = lineWidth;
        }
    }

    /**
     * Geometry of one curved layout, centred on the origin. paths holds one arc per line with a
     * positive radius; bounds is the middle arc's box grown by half the stack thickness on every
     * side; arcPath is that middle arc. totalWidth receives the radial stack thickness plus
     * padding, outerRadius receives the widest line span measured along the middle arc, and
     * innerRadius the middle radius. Angles are in degrees, with the sweep signed.
     */
    private static final class CurveLayout {
        @NonNull
        private final List<Path> paths;
        @NonNull
        private final RectF bounds;
        @Nullable
        private final Path arcPath;
        private final float totalWidth;
        private final float outerRadius;
        private final float innerRadius;
        private final float startAngle;
        private final float sweepAngle;

        private CurveLayout(@NonNull List<Path> paths,
                            @NonNull RectF bounds,
                            @Nullable Path arcPath,
                            float totalWidth,
                            float outerRadius,
                            float innerRadius,
                            float startAngle,
                            float sweepAngle) {
            this.paths = paths;
            this.bounds = bounds;
            this.arcPath = arcPath;
            this.totalWidth = totalWidth;
            this.outerRadius = outerRadius;
            this.innerRadius = innerRadius;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }
    }

    /**
     * A closed band path with its bounds; createArcBackground always leaves outlinePath null.
     */
    private static final class ArcBackground {
        @NonNull
        private final Path path;
        @Nullable
        private final Path outlinePath;
        @Nullable
        private final RectF bounds;

        private ArcBackground(@NonNull Path path, @Nullable Path outlinePath, @Nullable RectF bounds) {
            this.path = path;
            this.outlinePath = outlinePath;
            this.bounds = bounds;
        }
    }

    /**
     * Shared across all callers; every get and put in this class is wrapped in a synchronized
     * block on the cache itself. If two threads miss the same key at once, both compute an
     * identical layout and the later put replaces the earlier one.
     */
    private static final LruCache<LayoutCacheKey, CachedLayout> layoutCache =
            new LruCache<>(LAYOUT_CACHE_SIZE);

    /**
     * Full render with both background and foreground; renderText lets callers produce either
     * layer alone so they can be composited separately.
     */
    @NonNull
    public static Bitmap createTextBitmap(@NonNull TextParams params,
                                          @Nullable ShadowParams shadowParams,
                                          @Nullable FontSource fontSource,
                                          @NonNull Context context,
                                          float boxWidthDp,
                                          boolean autoHeight,
                                          @NonNull RenderMode mode,
                                          boolean applyCurve) {
        return renderText(params, shadowParams, fontSource, context, boxWidthDp, autoHeight, mode, applyCurve, true, true);
    }

    @NonNull
    public static Bitmap renderText(@NonNull TextParams params,
                                    @Nullable ShadowParams shadowParams,
                                    @Nullable FontSource fontSource,
                                    @NonNull Context context,
                                    float boxWidthDp,
                                    boolean autoHeight,
                                    @NonNull RenderMode mode,
                                    boolean applyCurve,
                                    boolean includeBackground,
                                    boolean includeForeground) {
        // All sizes below are multiplied by the mode scale. The top padding value is used on every
        // side. refSizePx is used only in the cache key, which keeps preview and final layouts in
        // separate entries even when the other inputs coincide.
        float density = getDensityScale(mode);
        float padding = params.backgroundPaddingTop * density;
        float boxWidth = Math.max(0f, boxWidthDp) * density;
        float refSizePx = density * 10f;

        Paint textPaint = createTextPaint(fontSource);
        textPaint.setColor(params.textColor);

        String text = params.text != null ? params.text : "";
        float letterSpacingPx = params.letterSpacing * density;
        // Zero means no usable font size was given; a cache miss then resolves it to 100 times the
        // scale.
        float fontSizePx = (params.fontSize != null && params.fontSize > 0)
                ? params.fontSize * density : 0f;

        // curveFlag says the settings ask for a curve; curve, used for line breaking, additionally
        // needs applyCurve and a fixed-height box. In auto-height mode the lines are still wrapped
        // as straight text while drawCurved below can still lay them on arcs.
        boolean curveFlag = params.curveEnabled && params.curve != 0;
        boolean curve = applyCurve && curveFlag && !autoHeight;
        // For straight text maxHeight is the width that wrapText actually wraps against, so a box
        // of 150 in FINAL mode wraps at 300 px. wrapWidth and, for curves, the unlimited maxHeight
        // only shape the cache key, because curved lines are split only on newlines.
        float wrapWidth = autoHeight ? 0f : boxWidth;
        float maxHeight;
        if (curve) {
            wrapWidth = 0f;
            maxHeight = Float.MAX_VALUE;
        } else {
            maxHeight = boxWidth;
        }

        // Typefaces are told apart by object identity; with no typeface the key carries 0 and the
        // paint keeps its default face.
        int typefaceHash = (fontSource != null && fontSource.getTypeface() != null)
                ? System.identityHashCode(fontSource.getTypeface()) : 0;
        LayoutCacheKey layoutKey = new LayoutCacheKey(
                text,
                wrapWidth,
                maxHeight,
                refSizePx,
                fontSizePx,
                letterSpacingPx,
                typefaceHash,
                curve);
        CachedLayout cached;
        synchronized (layoutCache) {
            cached = layoutCache.get(layoutKey);
        }
        List<String> lines;
        float maxLineWidth;
        float resolvedTextSizePx;
        // A hit skips wrapping and measuring; a miss sets the paint size first because both
        // wrapping and width measurement depend on it.
        if (cached != null) {
            resolvedTextSizePx = cached.textSize;
            lines = cached.lines;
            maxLineWidth = cached.lineWidth;
        } else {
            resolvedTextSizePx = fontSizePx > 0 ? fontSizePx : (100f * density);

            textPaint.setTextSize(resolvedTextSizePx);

            lines = curve
                    ? buildCurvedLines(text)
                    : wrapText(text, textPaint, maxHeight, letterSpacingPx, autoHeight);
            // Guarantees at least one line, so empty text still yields one line of height and
            // later indexing never sees an empty list; text "" becomes the single line "".
            if (lines.isEmpty()) {
                lines.add("");
            }
            maxLineWidth = maxMeasuredWidth(textPaint, lines, letterSpacingPx);
            synchronized (layoutCache) {
                layoutCache.put(layoutKey, new CachedLayout(resolvedTextSizePx, lines, maxLineWidth));
            }
        }
        // Needed on a cache hit as well, since the paint was created fresh and still has its
        // default size.
        textPaint.setTextSize(resolvedTextSizePx);

        // Chỉ dùng curved drawing khi curve enabled VÀ giá trị curve != 0
        boolean drawCurved = applyCurve && curveFlag;
        // A ring (shape 3) counts as a background even with no colour or opacity, because it is
        // drawn as an outline.
        boolean hasBackground = hasBackground(params) || params.backgroundShape == 3;
        // Curved lines are measured character by character, the same way drawTextOnPath advances,
        // so kerning between characters is not counted; straight lines keep the whole-string width
        // from the cache.
        float lineWidth = drawCurved ? maxLineWidth(textPaint, lines, letterSpacingPx) : maxLineWidth;
        // With auto height the text area is the box width when there is one, otherwise the widest
        // line; the curve layout then uses whichever of that and the widest line is larger.
        float textWidth = autoHeight ? (boxWidth > 0 ? boxWidth : maxLineWidth) : maxLineWidth;
        float widthForLayout = autoHeight ? Math.max(textWidth, lineWidth) : lineWidth;

        float lineSpacingPx = params.lineSpacing * density;
        // ascent is negative, so textHeight is the full ascent-to-descent height. Curved lines use
        // the larger of this and the top-to-bottom extent so tall glyphs on neighbouring arcs stay
        // apart.
        float textHeight = textPaint.descent() - textPaint.ascent();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float curveLineHeight = Math.max(textHeight, fm.bottom - fm.top);

        float lineAdvance = textHeight + lineSpacingPx;
        // For 3 lines with textHeight 60 and spacing 10 this gives 3 * 70 - 10 = 200.
        float totalHeight = lines.size() * lineAdvance - lineSpacingPx; // Bỏ lineSpacing ở line cuối
        float textBlockHeight = totalHeight;
        float basePadding = hasBackground ? padding : 0f;
        // Shapes 2 and 3 are round and ring frames. Those get their padding added around a square
        // later, so the curve layout itself receives no padding for them.
        boolean isShapeBackground = hasBackground && (params.backgroundShape == 2 || params.backgroundShape == 3);

        float extraPaddingForCurve = isShapeBackground ? 0f : basePadding;

        RectF arcBounds = null;
        List<Path> curvePaths = null;
        ArcBackground arcBackground = null;
        CurveLayout curveLayout = null;

        if (drawCurved) {
            // Passed into createCurveLayout's last parameter; a positive value widens the minimum
            // span the arcs must cover, so auto-height curved text spans at least the box width.
            float layoutMaxWidth = autoHeight ? textWidth : 0f;
            curveLayout = createCurveLayout(lines,
                    widthForLayout,
                    curveLineHeight,
                    lineSpacingPx,
                    params.curve,
                    textPaint,
                    extraPaddingForCurve,
                    letterSpacingPx,
                    layoutMaxWidth);
            if (curveLayout != null) {
                curvePaths = curveLayout.paths;

                // Picks what the bitmap must enclose. Round and ring use the full curve bounds; a
                // pill uses the slice of the middle arc the text occupies, grown by half the stack
                // thickness. Since createCurveLayout always supplies arcPath when it returns a
                // layout, shape 1 always takes that branch and createArcBackground is reached only
                // for other shape values such as 0.
                if (hasBackground) {
                    if (params.backgroundShape == 2 || params.backgroundShape == 3) {
                        arcBounds = curveLayout.bounds;
                    } else if (params.backgroundShape == 1 && curveLayout.arcPath != null) {
                        arcBounds = getPathSegmentBounds(
                                curveLayout.arcPath,
                                curveLayout.totalWidth,
                                curveLayout.outerRadius,
                                params.gravity);
                    } else {
                        arcBackground = createArcBackground(curveLayout, params, density, params.gravity);
                    }
                }

                // Falls back to the full curve bounds when no background was chosen or the band
                // could not be built.
                if (arcBounds == null) {
                    if (arcBackground != null && arcBackground.bounds != null) {
                        arcBounds = arcBackground.bounds;
                    } else {
                        arcBounds = curveLayout.bounds;
                    }
                }

                // Bitmap size now comes from the arc box, kept at least 1 px in each direction.
                textWidth = Math.max(1f, arcBounds.width());
                totalHeight = Math.max(1f, arcBounds.height());
            } else {
                // No usable curve, for example when every line is empty and the layout width is 0,
                // so the text is drawn straight instead.
                drawCurved = false;
            }
        }
        // Captured before padding is added: straight lines are aligned within this unpadded width,
        // then shifted inward by the padding.
        float straightAreaWidth = textWidth;
        if (!drawCurved) {
            textWidth += basePadding * 2f;
        }
        if (!drawCurved) {
            totalHeight += basePadding * 2f;
        }

        // Curved text inside a round or ring frame gets its padding here around the arc box, since
        // createCurveLayout received none for those shapes.
        if (drawCurved && isShapeBackground && basePadding > 0f) {
            float extraWidth = basePadding * 2f;
            float extraHeight = basePadding * 2f;
            textWidth += extraWidth;
            totalHeight += extraHeight;
        }

        float backgroundWidth = textWidth;
        float backgroundHeight = totalHeight;
        // Round and ring frames need a square. Normally its side is the diagonal so the whole
        // rectangle fits inside the circle: a 300 by 400 block gives a 500 px square. Curved
        // auto-height text uses only the larger side.
        if (isShapeBackground) {
            if (drawCurved && autoHeight) {
                backgroundHeight = Math.max(backgroundWidth, backgroundHeight);
            } else {
                backgroundHeight = (float) Math.hypot(backgroundWidth, backgroundHeight);
            }
            backgroundWidth = backgroundHeight;
        }

        // stroke is fixed at 0 here, so the bitmap equals the background size and both draw
        // offsets are 0.
        float stroke = 0f;

        float bitmapWidth = backgroundWidth + stroke;
        float bitmapHeight = backgroundHeight + stroke;
        float drawOffsetX = (bitmapWidth - backgroundWidth) / 2f;
        float drawOffsetY = (bitmapHeight - backgroundHeight) / 2f;

        // Sizes are rounded up so fractional extents are not cut off, and held at 1 because
        // Bitmap.createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, (int) Math.ceil(bitmapWidth)),
                Math.max(1, (int) Math.ceil(bitmapHeight)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF frameBounds = new RectF(drawOffsetX, drawOffsetY, drawOffsetX + backgroundWidth, drawOffsetY + backgroundHeight);
        // Image fill: Glide's submit().get() blocks the calling thread until the image loads. The
        // shader clamps the image at canvas origin without scaling, so pixels past its edge repeat
        // the border colour. Any exception, including a failed load or an interrupt, falls back to
        // the flat text colour.
        if (params.fillType == 1 && params.thumbUrl != null) {
            try {
                Bitmap thumb = (Bitmap) com.bumptech.glide.Glide.with(context)
                        .asBitmap()
                        .load(params.thumbUrl)
                        .submit()
                        .get();
                if (thumb != null) {
                    Shader shader = new BitmapShader(thumb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    textPaint.setShader(shader);
                } else {
                    textPaint.setColor(params.textColor);
                    textPaint.setShader(null);
                }
            } catch (Exception e) {
                textPaint.setColor(params.textColor);
                textPaint.setShader(null);
            }
        } else if (params.fillType == 2 && params.gradientColors != null && params.gradientColors.length >= 2) {
            double angleRad = Math.toRadians(params.gradientAngle);
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            float dx = (float) Math.sin(angleRad);
            float dy = (float) Math.cos(angleRad);
            float x0 = cx - (w / 2f) * dx;
            float y0 = cy - (h / 2f) * dy;
            float x1 = cx + (w / 2f) * dx;
            float y1 = cy + (h / 2f) * dy;
            Shader gradient = new LinearGradient(x0, y0, x1, y1, params.gradientColors,
                    params.gradientPositions != null && params.gradientPositions.length == params.gradientColors.length ? params.gradientPositions : null, Shader.TileMode.CLAMP);
            textPaint.setShader(gradient);
        } else {
            textPaint.setColor(params.textColor);
            textPaint.setShader(null);
        }

        float baselineOffset = 0f;
        float groupOffsetX = 0f;
        float groupOffsetY = 0f;
        List<Path> groupedCurvePaths = null;
        List<Integer> geometricCurvePaths = null;

        // Arc paths are built around the origin, so they are moved into the bitmap: centred in the
        // square frame for round and ring backgrounds, otherwise with the arc box's top-left
        // placed at the draw offset. offsetPaths returns moved copies, leaving the layout's own
        // paths untouched.
        if (drawCurved && curvePaths != null && arcBounds != null) {
            if (isShapeBackground) {
                groupOffsetX = frameBounds.centerX() - arcBounds.centerX();
                groupOffsetY = frameBounds.centerY() - arcBounds.centerY();
            } else {
                groupOffsetX = drawOffsetX - arcBounds.left;
                groupOffsetY = drawOffsetY - arcBounds.top;
            }
            groupedCurvePaths = offsetPaths(curvePaths, groupOffsetX, groupOffsetY);
            if (arcBackground != null && arcBackground.path != null) {
                offsetPath(arcBackground.path, groupOffsetX, groupOffsetY);
            } else if (params.backgroundShape == 1 && curveLayout != null && curveLayout.arcPath != null) {
                offsetPath(curveLayout.arcPath, groupOffsetX, groupOffsetY);
            }
            if (arcBackground != null && arcBackground.outlinePath != null) {
                offsetPath(arcBackground.outlinePath, groupOffsetX, groupOffsetY);
            }
            // Centres each glyph's top-to-bottom box on its path: with top -90 and bottom 25 the
            // baseline sits 32.5 px from the path.
            baselineOffset = -(fm.top + fm.bottom) / 2f;
            // Decides which arc each line uses, so the first line lands on the arc that should
            // read first.
            geometricCurvePaths = sortIndicesByBounds(groupedCurvePaths, params.curve);
        }

        // Shape background (round/ring) không curve: căn text giữa khung vuông
        boolean useModalStyle = isShapeBackground && !drawCurved;
        // Text inside a straight round or ring frame is centred horizontally unless the height is
        // automatic, in which case the chosen gravity applies.
        int straightGravity = useModalStyle && !autoHeight ? 1 : params.gravity;
        float straightOffsetX = drawOffsetX + basePadding;
        // The first baseline sits one ascent below the padded top: with padding 20 and ascent -80
        // it is at y 100.
        float straightOffsetY = drawOffsetY + basePadding - textPaint.ascent();

        if (useModalStyle) {
            straightOffsetX = drawOffsetX;
            // Centres the whole text block vertically in the square frame, then aligns each line
            // across the full frame width.
            straightOffsetY = drawOffsetY + (backgroundHeight - textBlockHeight) / 2f - textPaint.ascent();
            straightAreaWidth = backgroundWidth; // backgroundWidth already equals backgroundHeight
        }

        // Curved text with a non-shape background gets a band behind each line; straight rectangle
        // or pill backgrounds get a box around each line's glyphs; everything else, including
        // round and ring frames, fills or strokes the whole frame.
        if (hasBackground && includeBackground) {
            if (drawCurved && !isShapeBackground && curveLayout != null) {
                drawCurvedBackground(canvas, lines, textPaint, params, curveLayout,
                        geometricCurvePaths, groupOffsetX, groupOffsetY, baselineOffset,
                        textHeight, lineSpacingPx, letterSpacingPx, density, padding);
            } else if (!drawCurved && (params.backgroundShape == 0 || params.backgroundShape == 1)) {
                // Rectangle hoặc Pill background (không curved)
                drawRectBackground(canvas, lines, textPaint, params, straightGravity,
                        straightOffsetX, straightAreaWidth, straightOffsetY,
                        textHeight, lineSpacingPx, letterSpacingPx, density, padding, params.backgroundShape);
            } else {
                // Background dạng shape (round, ring) và các giá trị khác
                drawBackgroundShape(canvas, params, frameBounds, density, params.backgroundShape);
            }
        }
        textPaint.clearShadowLayer();

        if (includeForeground) {
            // Each line is placed on the arc chosen by resolveLineIndex; a line without a matching
            // arc is skipped. Its width is measured per character to match how drawTextOnPath
            // advances, and gravity turns the spare path length into a starting distance.
            if (drawCurved && groupedCurvePaths != null) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    float advance = measureSpacedText(textPaint, line, letterSpacingPx);

                    int geom = resolveLineIndex(geometricCurvePaths, groupedCurvePaths.size(), i);

                    if (geom >= 0) {
                        Path geomPath = groupedCurvePaths.get(geom);
                        PathMeasure geomMeasure = new PathMeasure(geomPath, false);
                        float geomLength = geomMeasure.getLength();
                        float startDistance = curveAlignOffset(params.gravity, geomLength, advance);
                        drawTextOnPath(canvas, line, geomPath, startDistance, baselineOffset, textPaint, letterSpacingPx);
                    }
                }
            } else {
                // Straight lines step down by one line height plus spacing, each aligned within
                // the unpadded area and drawn with letter spacing.
                float lineY = straightOffsetY;
                for (String line : lines) {
                    float advance = measureText(textPaint, line, letterSpacingPx);
                    float lineX = straightOffsetX + alignOffset(straightGravity, straightAreaWidth, advance);
                    drawSpacedText(canvas, line, lineX, lineY, textPaint, letterSpacingPx);
                    lineY += lineAdvance;
                }
            }
            // Decorations are drawn after the glyphs using copies of the text paint, so they share
            // its colour or shader.
            if (drawCurved && (params.underline || params.strikethrough) && groupedCurvePaths != null) {
                drawPathDecorations(canvas, lines, textPaint, params, groupedCurvePaths, geometricCurvePaths, baselineOffset, letterSpacingPx);
            } else if (!drawCurved && (params.underline || params.strikethrough)) {
                drawStraightDecorations(canvas, lines, textPaint, params,
                        straightAreaWidth, straightOffsetX, straightOffsetY,
                        textHeight, lineSpacingPx, letterSpacingPx, straightGravity);
            }
        }
        return bitmap;
    }

    public static float getBaseScale() {
        // Fixed output scale for FINAL renders and for countLines.
        return 2f;
    }

    public static float getDensityScale(@NonNull RenderMode mode) {
        return mode == RenderMode.PREVIEW ? 1f : getBaseScale();
    }

    /**
     * Counts lines with the same wrapping rules renderText uses for straight text, always at the
     * final scale and without touching the layout cache. Curve settings are ignored, and the
     * result is never below 1, even for empty text.
     */
    public static int countLines(@Nullable TextParams params,
                                 @Nullable FontSource fontSource,
                                 float boxWidthDp,
                                 boolean autoHeight) {
        if (params == null) {
            return 1;
        }
        String text = params.text != null ? params.text : "";
        float scale = getBaseScale();
        float maxWidth = Math.max(0f, boxWidthDp) * scale;
        float letterSpacingPx = params.letterSpacing * scale;
        float fontSizePx = (params.fontSize != null && params.fontSize > 0)
                ? params.fontSize * scale : 0f;
        Paint paint = createTextPaint(fontSource);
        paint.setTextSize(fontSizePx > 0 ? fontSizePx : 100f * scale);
        return Math.max(1, wrapText(text, paint, maxWidth, letterSpacingPx, autoHeight).size());
    }

    /**
     * Greedy word wrap. Text is split on every newline, keeping trailing empty lines; a blank or
     * whitespace-only line becomes "". Words split on whitespace runs, so spacing inside a line
     * collapses to single spaces. Example: maxWidth 100 and three 40 px words with a 10 px space
     * give "aa bb" at 90, then "cc" on a new line because 140 does not fit.
     */
    private static List<String> wrapText(String text,
                                         Paint paint,
                                         float maxWidth,
                                         float letterSpacing,
                                         boolean autoBreak) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        String[] sourceLines = text.split("\\n", -1);
        for (String source : sourceLines) {
            if (source.trim().isEmpty()) {
                lines.add("");
                continue;
            }
            String[] words = source.split("\\s+");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                if (word.isEmpty()) {
                    continue;
                }
                String candidate = current.length() == 0 ? word : current + " " + word;
                // The first word of a line is always accepted when autoBreak is off, so an
                // over-wide word stays whole on its own line instead of being split.
                if (measureText(paint, candidate, letterSpacing) <= maxWidth || (!autoBreak && current.length() == 0)) {
                    current.setLength(0);
                    current.append(candidate);
                } else {
                    if (current.length() > 0) {
                        lines.add(current.toString());
                        current.setLength(0);
                    }
                    // With autoBreak an over-wide word is split into chunks; all chunks but the
                    // last become lines, and the last stays open so following words can join it. A
                    // maxWidth of 0 this way puts every character on its own line.
                    if (measureText(paint, word, letterSpacing) > maxWidth && autoBreak) {
                        List<String> parts = breakWord(paint, word, maxWidth, letterSpacing);
                        lines.addAll(parts.subList(0, Math.max(0, parts.size() - 1)));
                        if (!parts.isEmpty()) {
                            current.append(parts.get(parts.size() - 1));
                        }
                    } else {
                        current.append(word);
                    }
                }
            }
            if (current.length() > 0) {
                lines.add(current.toString());
            }
        }
        return lines;
    }

    /**
     * Splits a word char by char into pieces that fit maxWidth. Each piece keeps at least one
     * char, so a single char wider than the limit still forms its own piece and the loop always
     * advances.
     */
    private static List<String> breakWord(Paint paint, String word, float maxWidth, float letterSpacing) {
        List<String> parts = new ArrayList<>();
        if (word == null || word.isEmpty()) {
            return parts;
        }
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            String candidate = current.toString() + ch;
            if (measureText(paint, candidate, letterSpacing) <= maxWidth || current.length() == 0) {
                current.append(ch);
            } else {
                parts.add(current.toString());
                current.setLength(0);
                current.append(ch);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts;
    }

    /**
     * Curved lines break only at explicit newlines with no width wrapping; empty segments are
     * kept, and the result is never empty because splitting "" yields one empty string.
     */
    private static List<String> buildCurvedLines(@Nullable String text) {
        List<String> lines = new ArrayList<>();
        String value = text != null ? text : "";
        String[] parts = value.split("\\n", -1);
        for (String part : parts) {
            lines.add(part);
        }
        return lines;
    }

    /**
     * Gravity 1 centres and 2 aligns to the end; any other value aligns to the start. The offset
     * is not clamped, so a line wider than the area gets a negative offset and overhangs both
     * sides when centred.
     */
    public static float alignOffset(int gravity, float width, float lineWidth) {
        switch (gravity) {
            case 1:
                return (width - lineWidth) / 2f;
            case 2:
                return width - lineWidth;
            default:
                return 0f;
        }
    }

    /**
     * Whole-string width, so kerning between characters is included, plus one spacing per gap:
     * "abc" at 30 px with spacing 5 measures 40.
     */
    private static float measureText(Paint paint, String text, float letterSpacing) {
        if (letterSpacing == 0f || text.length() <= 1) {
            return paint.measureText(text);
        }
        float width = paint.measureText(text);
        width += letterSpacing * (text.length() - 1);
        return width;
    }

    /**
     * Sums single-character widths plus spacing between them, ignoring kerning; this matches how
     * drawTextOnPath, and drawSpacedText when spacing is non-zero, step from character to
     * character.
     */
    private static float measureSpacedText(Paint paint, String text, float letterSpacing) {
        if (text == null || text.isEmpty()) {
            return 0f;
        }
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            width += paint.measureText(String.valueOf(text.charAt(i)));
            if (i < text.length() - 1) {
                width += letterSpacing;
            }
        }
        return width;
    }

    /**
     * Widest line using per-character measurement; 0 for a list of empty lines.
     */
    private static float maxLineWidth(Paint paint, List<String> lines, float letterSpacing) {
        float maxWidth = 0f;
        for (String line : lines) {
            float width = measureSpacedText(paint, line, letterSpacing);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * Widest line using whole-string measurement; this is the width stored in the layout cache.
     */
    private static float maxMeasuredWidth(Paint paint, List<String> lines, float letterSpacing) {
        float maxWidth = 0f;
        for (String line : lines) {
            float width = measureText(paint, line, letterSpacing);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * If min exceeds max, min wins.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Builds one arc per line around the origin. Returns null for no lines, a non-positive width,
     * a negligible angle, no usable arc or a non-positive middle radius. maxHeight, when positive,
     * sets a minimum arc span for the background instead of a height.
     */
    private static CurveLayout createCurveLayout(@NonNull List<String> lines,
                                                 float maxWidth,
                                                 float textHeight,
                                                 float lineSpacing,
                                                 int curve,
                                                 @NonNull Paint paint,
                                                 float paddingPx,
                                                 float letterSpacing,
                                                 float maxHeight) {
        if (lines == null || lines.isEmpty() || paint == null) {
            return null;
        }
        if (maxWidth <= 0) {
            return null;
        }
        // The curve value maps to degrees at 3.6 per unit, capped at 358: curve 50 gives a half
        // circle and 100 or more gives 358.
        float angle = Math.min(358f, Math.abs(curve) * 3.6f);
        if (angle <= 0.01f) {
            return null;
        }
        float sweep = (float) Math.toRadians(angle);
        if (sweep <= 0f) {
            return null;
        }
        float lineAdvance = textHeight + lineSpacing;
        float totalHeight = lineAdvance * Math.max(0, lines.size() - 1);
        // The radius at maxWidth / sweep gives an arc exactly maxWidth long; the first line sits
        // that far plus the stack height out, and each later line one advance further in. Example:
        // width 600 over 180 degrees is about 191, and 3 lines with advance 70 put the radii at
        // 331, 261 and 191, with the middle radius 261.
        float outerRadius = maxWidth / sweep + totalHeight;
        float innerRadius = outerRadius - totalHeight / 2f;
        // A positive curve starts at 90 plus half the angle and sweeps negatively, running left to
        // right through the bottom of the circle; a negative curve starts at 270 minus half the
        // angle and sweeps positively through the top. Curve 50 runs from 180 to 0 degrees through
        // 90.
        float direction = curve >= 0 ? -1f : 1f;
        float startAngle = (curve >= 0 ? 90f : 270f) - (angle * direction) / 2f;

        List<Path> paths = new ArrayList<>(lines.size());
        // Named as a width but holds the radial thickness of the stack plus padding on both sides;
        // half of it grows the bounds below.
        float desiredTextWidth = lines.size() * lineAdvance - lineSpacing + Math.max(0f, paddingPx) * 2f;
        float totalPad = desiredTextWidth / 2f;
        float maxCurveSweep = 0f;
        // Seeds the widest needed span, in radians on the middle arc, from the requested minimum
        // width, so auto-height text covers at least its box.
        if (maxHeight > 0f && innerRadius > 0f) {
            maxCurveSweep = (maxHeight + Math.max(0f, paddingPx) * 2f) / innerRadius;
        }

        for (int i = 0; i < lines.size(); i++) {
            // Arcs whose radius would be zero or negative are skipped, so there can be fewer paths
            // than lines; callers map lines to paths through resolveLineIndex.
            float radius = outerRadius - i * lineAdvance;
            if (radius <= 0) {
                continue;
            }
            float lineWidth = measureSpacedText(paint, lines.get(i), letterSpacing);
            float curvePad = Math.max(0f, paddingPx) * 2f;
            lineWidth += curvePad;
            if (lineWidth > 0) {
                // Converts each padded line width into the angle it covers at its own radius,
                // keeping the largest: a 400 px line at radius 331 needs about 1.21 radians.
                float lineSweep = lineWidth / radius;
                if (lineSweep > maxCurveSweep) {
                    maxCurveSweep = lineSweep;
                }
            }

            RectF oval = new RectF(-radius, -radius, radius, radius);
            Path path = new Path();
            path.addArc(oval, startAngle, angle * direction);
            paths.add(path);
        }
        if (paths.isEmpty() || innerRadius <= 0f) {
            return null;
        }
        // The middle arc gives the box that all line arcs are measured against; computeBounds with
        // exact set follows the curve, not just its control points.
        Path arcPath = new Path();
        RectF arcOval = new RectF(-innerRadius, -innerRadius, innerRadius, innerRadius);
        arcPath.addArc(arcOval, startAngle, angle * direction);
        RectF arcBounds = new RectF();
        arcPath.computeBounds(arcBounds, true);

        float boundsInset = -totalPad;
        arcBounds.inset(boundsInset, boundsInset);
        // The widest span is turned back into a length on the middle arc: 1.21 radians at radius
        // 261 is about 315 px, plus padding on both sides.
        float curveAdvanceWidth = maxWidth + Math.max(0f, paddingPx) * 2f;
        if (maxCurveSweep > 0f) {
            curveAdvanceWidth = maxCurveSweep * innerRadius
                    + Math.max(0f, paddingPx) * 2f;
        }
        // totalWidth receives the stack thickness and outerRadius receives the span length on the
        // middle arc, as the CurveLayout fields are read elsewhere.
        return new CurveLayout(paths, arcBounds, arcPath, desiredTextWidth, curveAdvanceWidth, innerRadius, startAngle, angle * direction);
    }

    @Nullable
    private static RectF getPathSegmentBounds(@Nullable Path path, float descent, float advance, int gravity) {
        if (path == null) {
            return null;
        }
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) {
            return null;
        }
        float clampedAdvance = Math.min(length, Math.max(1f, advance));
        float start = curveAlignOffset(gravity, length, clampedAdvance);
        Path segment = new Path();
        measure.getSegment(start, start + clampedAdvance, segment, true);

        RectF bounds = new RectF();
        segment.computeBounds(bounds, true);
        float stroke = Math.max(0f, descent);
        if (stroke > 0f) {
            bounds.inset(-stroke / 2f, -stroke / 2f);
        }
        return bounds;
    }

    /**
     * Start distance along a path for gravity 1 (centre) or 2 (end). Unlike alignOffset it never
     * goes negative, so text longer than the path starts at its beginning: length 500 and text 300
     * centred start at 100.
     */
    private static float curveAlignOffset(int gravity, float pathLength, float textLength) {
        if (pathLength <= 0f) {
            return 0f;
        }
        float free = pathLength - textLength;
        switch (gravity) {
            case 1:
                return Math.max(0f, free / 2f);
            case 2:
                return Math.max(0f, free);
            default:
                return 0f;
        }
    }

    /**
     * Places each character by its midpoint: the canvas is moved to that point, rotated to the
     * tangent, and the glyph drawn centred there, with vOffset shifting it across the path.
     * Drawing stops once a midpoint would pass the path end, so overlong lines are cut short
     * rather than extended.
     */
    private static void drawTextOnPath(Canvas canvas,
                                       String text,
                                       Path path,
                                       float hOffset,
                                       float vOffset,
                                       Paint paint,
                                       float letterSpacing) {
        if (text == null || text.isEmpty()) {
            return;
        }
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) {
            return;
        }
        float distance = Math.max(0f, hOffset);
        float[] pos = new float[2];
        float[] tan = new float[2];

        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            float charWidth = paint.measureText(ch);
            float mid = distance + charWidth / 2f;
            if (mid > length) {
                break;
            }
            if (!measure.getPosTan(mid, pos, tan)) {
                break;
            }
            float angle = (float) Math.toDegrees(Math.atan2(tan[1], tan[0]));

            canvas.save();
            canvas.translate(pos[0], pos[1]);
            canvas.rotate(angle);
            canvas.drawText(ch, -charWidth / 2f, vOffset, paint);
            canvas.restore();

            distance += charWidth + letterSpacing;
        }
    }

    /**
     * With spacing the cursor moves by each single character's width plus the spacing, matching
     * measureSpacedText; without spacing the whole string is drawn in one call, keeping kerning.
     */
    private static void drawSpacedText(Canvas canvas, String text, float x, float baseline, Paint paint, float letterSpacing) {
        if (letterSpacing == 0f || text.length() <= 1) {
            canvas.drawText(text, x, baseline, paint);
            return;
        }
        float cursor = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            canvas.drawText(ch, cursor, baseline, paint);
            if (i < text.length() - 1) {
                cursor += paint.measureText(ch) + letterSpacing;
            }
        }
    }

    /**
     * Draws underline and strikethrough for straight lines in a stroked copy of the text paint, so
     * a shader or colour carries over. Stroke width is one fifteenth of the text size, at least 1:
     * 60 px text gives 4.
     */
    private static void drawStraightDecorations(Canvas canvas,
                                                List<String> lines,
                                                Paint textPaint,
                                                TextParams params,
                                                float width,
                                                float startX,
                                                float startY,
                                                float lineHeight,
                                                float lineSpacing,
                                                float letterSpacing,
                                                int gravity) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        Paint decorPaint = new Paint(textPaint);
        decorPaint.setStyle(Paint.Style.STROKE);
        decorPaint.setStrokeWidth(Math.max(1f, decorPaint.getTextSize() / 15f));
        decorPaint.clearShadowLayer();
        Paint.FontMetrics fm = decorPaint.getFontMetrics();
        float y = startY;
        for (String line : lines) {
            float lineWidth = measureText(textPaint, line, letterSpacing);
            float offset = alignOffset(gravity, width, lineWidth);
            float startXDraw = startX + offset;
            if (params.underline) {
                // Underline sits half the descent below the baseline, at least 1 px; strikethrough
                // sits half the ascent above it, since ascent is negative.
                float underlineY = y + Math.max(1f, fm.descent / 2f);
                canvas.drawLine(startXDraw, underlineY, startXDraw + lineWidth, underlineY, decorPaint);
            }
            if (params.strikethrough) {
                float strikeY = y + fm.ascent / 2f;
                canvas.drawLine(startXDraw, strikeY, startXDraw + lineWidth, strikeY, decorPaint);
            }
            y += lineHeight + lineSpacing;
        }
    }

    /**
     * Draws underline and strikethrough along each line's arc, using the same path choice and
     * gravity start as the glyphs, and ending at the line width or the path end, whichever comes
     * first.
     */
    private static void drawPathDecorations(Canvas canvas,
                                            List<String> lines,
                                            Paint textPaint,
                                            TextParams params,
                                            List<Path> paths,
                                            @Nullable List<Integer> indices,
                                            float baselineOffset,
                                            float letterSpacing) {
        if (lines == null || lines.isEmpty() || paths == null || paths.isEmpty()) {
            return;
        }
        Paint decorPaint = new Paint(textPaint);
        decorPaint.setStyle(Paint.Style.STROKE);
        decorPaint.setStrokeWidth(Math.max(1f, decorPaint.getTextSize() / 15f));
        decorPaint.clearShadowLayer();
        Paint.FontMetrics fm = decorPaint.getFontMetrics();
        // Both offsets are measured from the path itself, so baselineOffset is added to place them
        // relative to the glyph baseline.
        float underlineOffset = baselineOffset + Math.max(1f, fm.descent / 2f);
        float strikeOffset = baselineOffset + fm.ascent / 2f;
        // Khoảng lấy mẫu dọc theo đường cong
        float step = Math.max(1f, decorPaint.getTextSize() / 12f);
        for (int i = 0; i < lines.size(); i++) {
            float lineWidth = measureSpacedText(textPaint, lines.get(i), letterSpacing);
            int geom = resolveLineIndex(indices, paths.size(), i);
            if (geom < 0) {
                continue;
            }
            Path path = paths.get(geom);
            float length = new PathMeasure(path, false).getLength();
            if (length <= 0f) {
                continue;
            }
            float start = curveAlignOffset(params.gravity, length, lineWidth);
            float end = Math.min(length, lineWidth + start);
            if (params.underline) {
                Path decoration = samplePathOffset(path, start, end, underlineOffset, step);
                if (decoration != null) {
                    canvas.drawPath(decoration, decorPaint);
                }
            }
            if (params.strikethrough) {
                Path decoration = samplePathOffset(path, start, end, strikeOffset, step);
                if (decoration != null) {
                    canvas.drawPath(decoration, decorPaint);
                }
            }
        }
    }

    /**
     * Returns a moved copy; the given path is left unchanged.
     */
    private static Path offsetPath(Path path, float dx, float dy) {
        Path copy = new Path(path);
        copy.offset(dx, dy);
        return copy;
    }

    /**
     * Returns null rather than an empty list for no input, which renderText checks before drawing
     * curved text.
     */
    private static List<Path> offsetPaths(List<Path> paths, float dx, float dy) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        List<Path> out = new ArrayList<>(paths.size());
        for (Path path : paths) {
            out.add(offsetPath(path, dx, dy));
        }
        return out;
    }

    /**
     * Builds one band for the whole curved block along the middle arc. The band is as thick as the
     * stack, as long as the span stored in outerRadius and no longer than the arc, and placed by
     * gravity. Returns null when thickness or arc length is not positive.
     */
    private static ArcBackground createArcBackground(CurveLayout curveLayout,
                                                     TextParams params,
                                                     float density,
                                                     int gravity) {
        if (curveLayout == null || params == null) {
            return null;
        }
        float advance = Math.max(0f, curveLayout.totalWidth);
        if (advance <= 0f) {
            return null;
        }
        float arcLength = Math.abs(curveLayout.innerRadius * (float) Math.toRadians(curveLayout.sweepAngle));
        if (arcLength <= 0f) {
            return null;
        }

        float usedLength = Math.min(arcLength, Math.max(1f, curveLayout.outerRadius));
        // Fractions of the arc: where the segment starts, from gravity, and how much of the arc it
        // covers, both kept within 0 to 1.
        float startFraction = clamp(curveAlignOffset(gravity, arcLength, usedLength) / arcLength, 0f, 1f);
        float endFraction = clamp(usedLength / arcLength, 0f, 1f);
        float segmentSweep = curveLayout.sweepAngle * endFraction;
        float segmentStartAngle = curveLayout.startAngle + curveLayout.sweepAngle * startFraction;

        float shape = params.backgroundShape;
        float requestedRadius = params.backgroundRadius;
        float cornerRadius = 0f;
        // A pill gets ends rounded by half its thickness; otherwise the requested radius is scaled
        // and capped at half the thickness so the end caps cannot exceed the band.
        if (shape == 1) {
            cornerRadius = advance * 0.5f; // pill
        } else if (requestedRadius > 0) {
            cornerRadius = Math.min(requestedRadius * density, advance * 0.5f);
        }

        Path path = createArcPath(
                curveLayout.innerRadius,
                advance,
                segmentStartAngle,
                segmentSweep,
                cornerRadius);
        if (path == null) {
            return null;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return new ArcBackground(path, null, bounds);
    }

    /**
     * Draws one box per non-empty line around its inked glyph bounds, grown by padding. Lines that
     * ink nothing, such as spaces only, get no box.
     */
    private static void drawRectBackground(Canvas canvas,
                                           List<String> lines,
                                           Paint textPaint,
                                           TextParams params,
                                           int gravity,
                                           float startX,
                                           float width,
                                           float startY,
                                           float lineHeight,
                                           float lineSpacing,
                                           float letterSpacing,
                                           float density,
                                           float padding,
                                           int shape) {
        if (canvas == null || lines == null || lines.isEmpty() || textPaint == null || params == null) {
            return;
        }
        if (!hasBackground(params)) {
            return;
        }
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(colorWithOpacity(params.backgroundColor, params.backgroundOpacity));
        float cornerPx = Math.max(0f, params.backgroundRadius * density);

        Rect bounds = new Rect();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            // getTextBounds is relative to the baseline, so the line's baseline y is added: with
            // baseline 100, bounds top -70 and padding 10 the box starts at y 20.
            textPaint.getTextBounds(line, 0, line.length(), bounds);
            if (bounds.isEmpty()) {
                continue;
            }
            float measuredWidth = measureText(textPaint, line, letterSpacing);
            float lineStartX = startX + alignOffset(gravity, width, measuredWidth);
            float lineTop = startY + i * (lineHeight + lineSpacing);
            float rectLeft = lineStartX + bounds.left - padding;
            float rectTop = lineTop + bounds.top - padding;
            // The right edge reaches at least the measured width, so letter spacing and trailing
            // advance stay inside the box.
            float rectRight = lineStartX + Math.max(bounds.right, bounds.left + measuredWidth) + padding;
            float rectBottom = lineTop + bounds.bottom + padding;
            RectF rect = new RectF(rectLeft, rectTop, rectRight, rectBottom);
            if (shape == 1) {
                float pillRadius = rect.height() / 2f;
                canvas.drawRoundRect(rect, pillRadius, pillRadius, bgPaint);
            } else {
                // Corner radius is capped at half the shorter side, so a short line still forms a
                // valid rounded box.
                float maxRadius = Math.min(rect.width(), rect.height()) / 2f;
                float radius = Math.max(0f, Math.min(cornerPx, maxRadius));
                if (radius > 0f) {
                    canvas.drawRoundRect(rect, radius, radius, bgPaint);
                } else {
                    canvas.drawRect(rect, bgPaint);
                }
            }
        }
    }

    /**
     * Draws a curved band behind each non-empty line, following the line's arc and covering the
     * glyph ink plus padding. Band geometry is rebuilt from the layout's middle radius and the
     * straight line height, then moved by the same offset as the text.
     */
    private static void drawCurvedBackground(Canvas canvas,
                                             List<String> lines,
                                             Paint textPaint,
                                             TextParams params,
                                             @Nullable CurveLayout curveLayout,
                                             @Nullable List<Integer> geometricIndices,
                                             float curveOffsetX,
                                             float curveOffsetY,
                                             float baselineOffset,
                                             float lineHeight,
                                             float lineSpacing,
                                             float letterSpacing,
                                             float density,
                                             float padding) {
        if (canvas == null || lines == null || lines.isEmpty() || textPaint == null || params == null || curveLayout == null) {
            return;
        }
        if (!hasBackground(params)) {
            return;
        }
        float angle = curveLayout.startAngle;
        float sweep = curveLayout.sweepAngle;
        if (Math.abs(sweep) <= 0.01f) {
            return;
        }

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(colorWithOpacity(params.backgroundColor, params.backgroundOpacity));

        // For a positive curve the baseline lies outward from the arc, so glyph tops are nearer
        // the centre; for a negative curve the order flips.
        boolean curved = params.curve > 0;
        boolean pill = params.backgroundShape == 1;
        float radiusPx = Math.max(0f, params.backgroundRadius * density);
        // Rebuilds the first line's radius from the middle radius by adding half the stack, then
        // each line's radius comes from its mapped arc index.
        float maxRadius = curveLayout.innerRadius + (lines.size() - 1) * (lineHeight + lineSpacing) / 2f;
        float targetPadding = Math.max(0f, padding);

        Rect bounds = new Rect();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null || line.isEmpty()) {
                continue;
            }

            int geom = resolveLineIndex(geometricIndices, lines.size(), i);
            if (geom < 0) {
                continue;
            }
            float radius = maxRadius - geom * (lineHeight + lineSpacing);
            if (radius <= 0) {
                continue;
            }

            textPaint.getTextBounds(line, 0, line.length(), bounds);
            if (bounds.isEmpty()) {
                continue;
            }
            float glyphInner;
            float glyphOuter;
            if (curved) {
                glyphInner = radius + baselineOffset + bounds.top;
                glyphOuter = radius + baselineOffset + bounds.bottom;
            } else {
                glyphInner = radius - baselineOffset - bounds.bottom;
                glyphOuter = radius - baselineOffset - bounds.top;
            }
            // The inner edge is kept at least 0.5 px from the centre; a band whose edges cross
            // after padding is skipped.
            glyphInner = Math.max(0.5f, glyphInner - targetPadding);
            glyphOuter = glyphOuter + targetPadding;
            if (glyphOuter <= glyphInner) {
                continue;
            }

            float arcLength = radius * (float) Math.toRadians(Math.abs(sweep));
            if (arcLength <= 0) {
                continue;
            }
            float lineWidth = measureSpacedText(textPaint, line, letterSpacing);
            float textStart = curveAlignOffset(params.gravity, arcLength, lineWidth) - targetPadding;
            float segmentLength = lineWidth + targetPadding * 2f;

            if (textStart < 0) {
                segmentLength += textStart;
                textStart = 0f;
            }
            if (textStart + segmentLength > arcLength) {
                segmentLength = arcLength - textStart;
            }
            if (segmentLength <= 0) {
                continue;
            }

            // Converts the clipped length and start into angles using the layout's signed sweep,
            // so the band follows the same direction as the text.
            float segmentSweep = (segmentLength / arcLength) * sweep;
            float segmentStart = angle + (textStart / arcLength) * sweep;
            float thickness = glyphOuter - glyphInner;
            float radiusCenter = (glyphOuter + glyphInner) * 0.5f;
            // A pill uses half the band thickness as its end radius; otherwise the requested
            // radius is capped at that value, and zero gives square ends.
            float effectiveRadius = radiusPx;
            if (pill) {
                effectiveRadius = thickness * 0.5f;
            } else if (effectiveRadius > 0) {
                effectiveRadius = Math.min(effectiveRadius, thickness * 0.5f);
            } else {
                effectiveRadius = 0f;
            }

            Path arcPath = createArcPath(radiusCenter, thickness, segmentStart, segmentSweep, effectiveRadius);
            if (arcPath != null) {
                arcPath.offset(curveOffsetX, curveOffsetY);
                canvas.drawPath(arcPath, bgPaint);
            }
        }
    }

    /**
     * Maps a line number to an arc index. Out-of-range lines give -1; a mapped index is used only
     * when in range, otherwise the line number itself is used.
     */
    private static int resolveLineIndex(@Nullable List<Integer> indices, int count, int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        if (indices != null && index < indices.size()) {
            int mapped = indices.get(index);
            if (mapped >= 0 && mapped < count) {
                return mapped;
            }
        }
        return index;
    }

    /**
     * Builds a closed ring sector between centerRadius minus and plus half of width, with the
     * inner radius kept at least 0.1. Returns null for a non-positive radius or width, or a sweep
     * of 0.01 degrees or less.
     */
    @Nullable
    private static Path createArcPath(float centerRadius,
                                      float width,
                                      float startAngle,
                                      float sweepAngle,
                                      float cornerRadiusPx) {
        if (centerRadius <= 0 || width <= 0 || Math.abs(sweepAngle) <= 0.01f) {
            return null;
        }
        float half = width * 0.5f;
        float outerRadius = centerRadius + half;
        float innerRadius = Math.max(0.1f, centerRadius - half);
        float direction = sweepAngle >= 0 ? 1f : -1f;

        RectF outerRect = new RectF(-outerRadius, -outerRadius, outerRadius, outerRadius);
        RectF innerRect = new RectF(-innerRadius, -innerRadius, innerRadius, innerRadius);

        float sweep = sweepAngle;
        float endAngle = startAngle + sweep;
        double startRad = Math.toRadians(startAngle);
        double endRad = Math.toRadians(endAngle);

        float outerStartX = (float) (outerRadius * Math.cos(startRad));
        float outerStartY = (float) (outerRadius * Math.sin(startRad));
        float outerEndX = (float) (outerRadius * Math.cos(endRad));
        float outerEndY = (float) (outerRadius * Math.sin(endRad));
        float innerStartX = (float) (innerRadius * Math.cos(startRad));
        float innerStartY = (float) (innerRadius * Math.sin(startRad));
        float innerEndX = (float) (innerRadius * Math.cos(endRad));
        float innerEndY = (float) (innerRadius * Math.sin(endRad));

        Path path = new Path();
        path.moveTo(outerStartX, outerStartY);
        path.arcTo(outerRect, startAngle, sweep);

        // With a corner radius each end gets a half circle of that radius centred on the middle
        // line: it starts at the outer edge and turns 180 degrees in the sweep direction, then the
        // inner arc runs back. A radius of half the width makes the caps meet both edges exactly.
        if (cornerRadiusPx > 0) {
            float startCenterX = (float) (centerRadius * Math.cos(startRad));
            float startCenterY = (float) (centerRadius * Math.sin(startRad));
            float endCenterX = (float) (centerRadius * Math.cos(endRad));
            float endCenterY = (float) (centerRadius * Math.sin(endRad));
            RectF endCap = new RectF(endCenterX - cornerRadiusPx, endCenterY - cornerRadiusPx,
                    endCenterX + cornerRadiusPx, endCenterY + cornerRadiusPx);
            RectF startCap = new RectF(startCenterX - cornerRadiusPx, startCenterY - cornerRadiusPx,
                    startCenterX + cornerRadiusPx, startCenterY + cornerRadiusPx);
            float capSweep = 180f * direction;
            path.arcTo(endCap, endAngle, capSweep);
            path.arcTo(innerRect, endAngle + capSweep, -sweep);
            path.arcTo(startCap, startAngle + capSweep, capSweep);
        } else {
            // Without rounding the ends are straight radial edges joining the outer and inner
            // arcs.
            path.lineTo(innerEndX, innerEndY);
            path.arcTo(innerRect, endAngle, -sweep);
            path.lineTo(innerStartX, innerStartY);
        }

        path.close();
        return path;
    }

    /**
     * Orders arcs by size as (width + height) / 4 of their bounds, which grows with radius because
     * all arcs share one angle. A positive curve lists the smallest first, so radii 331, 261, 191
     * give order [2, 1, 0] and the first line reads on the top arc; otherwise the largest comes
     * first. The sort is stable, so ties keep path order.
     */
    private static List<Integer> sortIndicesByBounds(List<Path> paths, int curve) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        final float[] areas = new float[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            RectF bounds = new RectF();
            paths.get(i).computeBounds(bounds, true);
            areas[i] = (bounds.width() + bounds.height()) * 0.25f;
        }
        List<Integer> order = new ArrayList<>(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            order.add(i);
        }
        if (curve > 0) {
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(areas[a], areas[b]);
                }
            });
        } else {
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(areas[b], areas[a]);
                }
            });
        }
        return order;
    }

    /**
     * Traces a copy of the path shifted sideways by offset along its unit normal (-tan y, tan x),
     * sampling every step between start and end clamped to the path length. A final sample at the
     * end keeps the trace from stopping short. Returns null if no sample could be taken.
     */
    private static Path samplePathOffset(Path path,
                                         float start,
                                         float end,
                                         float offset,
                                         float step) {
        if (path == null) {
            return null;
        }
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) {
            return null;
        }
        float from = Math.max(0f, Math.min(start, length));
        float to = Math.max(from, Math.min(end, length));
        float[] pos = new float[2];
        float[] tan = new float[2];
        Path out = new Path();
        boolean started = false;
        for (float d = from; d <= to; d += step) {
            if (!measure.getPosTan(d, pos, tan)) {
                break;
            }
            float nx = -tan[1];
            float ny = tan[0];
            float nLen = (float) Math.hypot(nx, ny);
            if (nLen > 0f) {
                nx /= nLen;
                ny /= nLen;
            }
            float px = pos[0] + nx * offset;
            float py = pos[1] + ny * offset;
            if (!started) {
                out.moveTo(px, py);
                started = true;
            } else {
                out.lineTo(px, py);
            }
        }
        if (measure.getPosTan(to, pos, tan)) {
            float nx = -tan[1];
            float ny = tan[0];
            float nLen = (float) Math.hypot(nx, ny);
            if (nLen > 0f) {
                nx /= nLen;
                ny /= nLen;
            }
            float px = pos[0] + nx * offset;
            float py = pos[1] + ny * offset;
            if (!started) {
                out.moveTo(px, py);
            } else {
                out.lineTo(px, py);
            }
        }
        return started ? out : null;
    }

    /**
     * A colour of 0 or an opacity of 0 or below means no fill background.
     */
    private static boolean hasBackground(@Nullable TextParams params) {
        return params != null
                && params.backgroundColor != 0
                && params.backgroundOpacity > 0f;
    }

    /**
     * Replaces the colour's own alpha with the clamped opacity: 0.5 gives alpha 128 after
     * rounding.
     */
    private static int colorWithOpacity(int color, float opacity) {
        float alpha = clamp(opacity, 0f, 1f);
        int alphaValue = Math.round(alpha * 255f);
        return Color.argb(alphaValue, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A 1 by 1 bitmap filled with one colour.
     */
    public static Bitmap createSolidBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The stroke is drawn inset by half its width so it stays entirely inside the bitmap.
     */
    public static Bitmap createFramedBitmap(int color, int width, int height, float stroke, int strokeColor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        if (stroke > 0f) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(strokeColor);
            float inset = stroke / 2f;
            RectF rect = new RectF(inset, inset, width - inset, height - inset);
            canvas.drawRect(rect, paint);
        }
        return bitmap;
    }

    /**
     * Unlike the text gradient, direction is (cos a, sin a): 0 degrees runs left to right and 90
     * degrees top to bottom.
     */
    public static Bitmap createGradientBitmap(int startColor, int endColor, float angleDeg, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        double rad = Math.toRadians(angleDeg);
        float dx = (float) Math.cos(rad);
        float dy = (float) Math.sin(rad);
        float cx = width / 2;
        float cy = height / 2;
        float x0 = cx - dx * width / 2f;
        float y0 = cy - dy * height / 2f;
        float x1 = cx + dx * width / 2f;
        float y1 = cy + dy * height / 2f;
        Shader shader = new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /**
     * Returns the same source object when stroke is not positive, otherwise a new bitmap with the
     * source copied in and a border drawn inside its edges.
     */
    public static Bitmap addBorder(Bitmap source, float stroke, int strokeColor) {
        if (stroke <= 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        float inset = stroke / 2f;
        RectF rect = new RectF(inset, inset, width - inset, height - inset);
        canvas.drawRect(rect, paint);
        return bitmap;
    }

    /**
     * Anti-aliased text paint with subpixel and linear text set; the typeface is applied only when
     * one is available.
     */
    private static Paint createTextPaint(@Nullable FontSource fontSource) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setSubpixelText(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setLinearText(true);
        if (fontSource != null && fontSource.getTypeface() != null) {
            paint.setTypeface(fontSource.getTypeface());
        }
        return paint;
    }

    /**
     * Draws a vector shape into a bitmap sized from its normalized anchor box. Returns null for
     * fewer than two anchors, an empty box, too few anchors for the shape, or an unknown kind.
     */
    @Nullable
    public static Bitmap renderShapeMaterial(@Nullable VectorShapeMaterial material) {
        if (material == null || material.anchors == null || material.anchors.size() < 2) {
            return null;
        }
        VectorShapeMaterial.NormalizedAnchors normalized = material.normalizedAnchors(material.resolveRenderPadding());
        RectF bounds = normalized.rect;
        float width = bounds.width();
        float height = bounds.height();
        if (width <= 0f || height <= 0f) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, Math.round(width)),
                Math.max(1, Math.round(height)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap size is rounded, so the canvas is scaled to map the exact box onto it: a
        // width of 100.4 gives 100 px at scale about 0.996.
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            canvas.scale(bitmap.getWidth() / width, bitmap.getHeight() / height);
        }

        // Anchor y is flipped against the box height, so normalized anchors counted upward map to
        // canvas rows counted downward.
        List<PointF> localAnchors = new ArrayList<>();
        for (PointF anchor : normalized.anchors) {
            localAnchors.add(new PointF(anchor.x, height - anchor.y));
        }

        Paint strokePaint = null;
        // A stroke paint exists only when stroke is enabled with positive width; dashes are used
        // only when every interval is positive.
        if (material.isStrokeEnabled && material.strokeWidth > 0f) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(material.strokeWidth);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setColor(withAlpha(material.strokeColor, material.strokeOpacity));
            float[] intervals = toFloatArray(material.dashPattern);
            if (intervals != null) {
                strokePaint.setPathEffect(new DashPathEffect(intervals, 0f));
            }
        }
        Paint fillPaint = null;
        if (material.isFillEnabled) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(material.fillColor, material.fillOpacity));
        }

        // A missing kind is drawn as a line. Line, spline and zigzag draw only the stroke, so
        // their fill settings have no effect.
        VectorShapeMaterial.ShapeKind shapeKind = material.shapeKind != null ? material.shapeKind : VectorShapeMaterial.ShapeKind.LINE;
        Path path = new Path();
        switch (shapeKind) {
            case LINE: {
                PointF start = localAnchors.get(0);
                PointF end = localAnchors.get(1);
                path.moveTo(start.x, start.y);
                path.lineTo(end.x, end.y);
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case ARROW: {
                if (localAnchors.size() < 2) {
                    return null;
                }
                PointF start = localAnchors.get(0);
                PointF end = localAnchors.get(1);

                // Render as simple line (no arrow heads)
                if (material.arrowHeadMode == VectorShapeMaterial.ArrowHeadMode.NONE) {
                    path.moveTo(start.x, start.y);
                    path.lineTo(end.x, end.y);
                    if (strokePaint != null) {
                        canvas.drawPath(path, strokePaint);
                    }
                    break; // skip arrow head geometry
                }

                // Only calculate arrow geometry if actually rendering arrow heads
                float dx = end.x - start.x;
                float dy = end.y - start.y;
                float length = Math.max(1f, (float) Math.hypot(dx, dy));
                float ux = dx / length;
                float uy = dy / length;
                float nx = -uy;
                // The head is at least three stroke widths long and its angle at least 10 degrees.
                // Half the base width is tan(angle / 2) times the length, at least 1.5 stroke
                // widths: 60 degrees and length 30 give about 17.3.
                float arrowLen = Math.max(material.arrowHeadLength, material.strokeWidth * 3f);
                float angle = Math.max(material.arrowHeadAngleDeg, 10f);
                float tan = (float) Math.tan(angle * (float) Math.PI / 360f);
                float halfWidth = Math.max(tan * arrowLen, material.strokeWidth * 1.5f);
                float baseX = end.x - ux * arrowLen;
                float baseY = end.y - uy * arrowLen;
                float startHeadBaseX = start.x + ux * arrowLen;
                float startHeadBaseY = start.y + uy * arrowLen;

                // With heads at both ends the shaft starts at the start head's base, so the line
                // never pokes through either head.
                float startLineX = material.arrowHeadMode == VectorShapeMaterial.ArrowHeadMode.BOTH ? startHeadBaseX : start.x;
                float startLineY = material.arrowHeadMode == VectorShapeMaterial.ArrowHeadMode.BOTH ? startHeadBaseY : start.y;

                path.moveTo(startLineX, startLineY);
                path.lineTo(baseX, baseY);
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }

                // Heads are filled with the stroke colour and opacity and drawn even when stroke
                // is off; the perpendicular (-uy, ux) is passed as their normal.
                Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                arrowPaint.setStyle(Paint.Style.FILL);
                arrowPaint.setColor(withAlpha(material.strokeColor, material.strokeOpacity));
                drawArrowHead(canvas, end.x, end.y, baseX, baseY, nx, ux, halfWidth, arrowPaint);
                if (material.arrowHeadMode == VectorShapeMaterial.ArrowHeadMode.BOTH) {
                    drawArrowHead(canvas, start.x, start.y, startHeadBaseX, startHeadBaseY, nx, ux, halfWidth, arrowPaint);
                }
                break;
            }
            case SPLINE: {
                if (localAnchors.size() < 2) {
                    return null;
                }
                // Draws a polyline through the points VectorShapeMaterial.catmullRomPoints returns
                // for the anchors.
                List<PointF> samples = VectorShapeMaterial.catmullRomPoints(localAnchors, 24);
                if (samples.isEmpty()) {
                    return null;
                }
                PointF first = samples.get(0);
                path.moveTo(first.x, first.y);
                for (int i = 1; i < samples.size(); i++) {
                    PointF point = samples.get(i);
                    path.lineTo(point.x, point.y);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case ZIGZAG: {
                if (localAnchors.size() < 2) {
                    return null;
                }
                buildZigzag(path, localAnchors.get(0), localAnchors.get(1), material.zigzagAmplitude, material.zigzagWavelength);
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case RECTANGLE: {
                if (localAnchors.size() < 4) {
                    return null;
                }
                // Polygons use the first four, three, five or six anchors; fill goes down first so
                // the stroke stays on top.
                buildPolygon(path, localAnchors.subList(0, 4));
                if (fillPaint != null) {
                    canvas.drawPath(path, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case CIRCLE: {
                if (localAnchors.size() < 3) {
                    return null;
                }
                float cx, cy;
                PointF majorEnd, minorEnd;

                if (localAnchors.size() >= 4) {
                    // Center is the average of all anchors
                    float centerX = 0f;
                    float centerY = 0f;
                    for (PointF point : localAnchors) {
                        centerX += point.x;
                        centerY += point.y;
                    }
                    cx = centerX / localAnchors.size();
                    cy = centerY / localAnchors.size();

                    // Major and minor axes from offsets relative to center
                    majorEnd = new PointF(localAnchors.get(1).x - cx, localAnchors.get(1).y - cy);
                    minorEnd = new PointF(localAnchors.get(0).x - cx, localAnchors.get(0).y - cy);
                } else {
                    // anchors[0] = center, anchors[1] = major axis end, anchors[2] = minor axis end
                    PointF center = localAnchors.get(0);
                    cx = center.x;
                    cy = center.y;
                    majorEnd = new PointF(localAnchors.get(1).x - cx, localAnchors.get(1).y - cy);
                    minorEnd = new PointF(localAnchors.get(2).x - cx, localAnchors.get(2).y - cy);
                }

                // Full axes are twice the offsets, at least 1 px; the oval is drawn rotated to the
                // major axis. Centre (50, 50), major end (90, 50) and minor end (50, 70) give an
                // 80 by 40 oval at 0 degrees.
                float w = Math.max(1f, (float) Math.hypot(majorEnd.x, majorEnd.y) * 2f);
                float h = Math.max(1f, (float) Math.hypot(minorEnd.x, minorEnd.y) * 2f);
                float angle = (float) Math.toDegrees(Math.atan2(majorEnd.y, majorEnd.x));
                canvas.save();
                canvas.translate(cx, cy);
                canvas.rotate(angle);
                RectF oval = new RectF(-w / 2f, -h / 2f, w / 2f, h / 2f);
                if (fillPaint != null) {
                    canvas.drawOval(oval, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawOval(oval, strokePaint);
                }
                canvas.restore();
                break;
            }
            case TRIANGLE: {
                if (localAnchors.size() < 3) {
                    return null;
                }
                buildPolygon(path, localAnchors.subList(0, 3));
                if (fillPaint != null) {
                    canvas.drawPath(path, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case PENTAGON: {
                if (localAnchors.size() < 5) {
                    return null;
                }
                buildPolygon(path, localAnchors.subList(0, 5));
                if (fillPaint != null) {
                    canvas.drawPath(path, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            case HEXAGON: {
                if (localAnchors.size() < 6) {
                    return null;
                }
                buildPolygon(path, localAnchors.subList(0, 6));
                if (fillPaint != null) {
                    canvas.drawPath(path, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
                break;
            }
            default:
                return null;
        }
        return bitmap;
    }

    /**
     * Round draws a filled circle and ring an outlined one, each the largest circle centred in the
     * frame; other shapes fill the whole frame through drawShapeBackground. A ring is drawn even
     * when the fill check fails.
     */
    private static void drawBackgroundShape(Canvas canvas,
                                            TextParams params,
                                            RectF bounds,
                                            float density,
                                            int shape) {
        if (canvas == null || params == null || bounds == null) {
            return;
        }
        boolean hasFill = hasBackground(params);
        boolean hasStroke = params.backgroundShape == 3;
        if (!hasFill && !hasStroke) {
            return;
        }
        float radiusPx = Math.max(0f, params.backgroundRadius * density);

        if (shape == 2 || shape == 3) { // Round or ring
            float baseSize = Math.min(bounds.width(), bounds.height());
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            RectF rect = new RectF(cx - baseSize / 2f, cy - baseSize / 2f,
                    cx - baseSize / 2f + baseSize, cy - baseSize / 2f + baseSize);

            // Round: draw fill when opacity > 0
            if (hasFill && shape == 2) {
                Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(colorWithOpacity(params.backgroundColor, params.backgroundOpacity));
                canvas.drawOval(rect, fillPaint);
            }

            // Ring: draw stroke
            if (shape == 3) {
                // Ring stroke is 2 percent of the frame width, at least 1, inset by half so it
                // stays inside: a 500 px frame gives a 10 px ring.
                float stroke = Math.max(1f, bounds.width() * 0.02f);
                Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(stroke);
                strokePaint.setColor(colorWithOpacity(params.backgroundColor, params.backgroundOpacity));
                RectF strokeRect = new RectF(rect);
                strokeRect.inset(stroke / 2f, stroke / 2f);
                canvas.drawOval(strokeRect, strokePaint);
            }
        } else if (hasFill) {
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(colorWithOpacity(params.backgroundColor, params.backgroundOpacity));
            drawShapeBackground(canvas, bounds, shape, radiusPx, fillPaint);
        }
    }

    private static void drawShapeBackground(Canvas canvas,
                                            RectF bounds,
                                            int shape,
                                            float radiusPx,
                                            Paint fillPaint) {
        if (canvas == null || bounds == null || fillPaint == null) {
            return;
        }
        // The corner radius is capped at half the shorter side so the rounded box stays valid.
        float clampedRadius = Math.max(0f, Math.min(radiusPx, Math.min(bounds.width(), bounds.height()) / 2f));
        switch (shape) {
            case 1: // pill
                float pillRadius = bounds.height() / 2f;
                canvas.drawRoundRect(bounds, pillRadius, pillRadius, fillPaint);
                break;
            case 2: // round
            case 3: // ring
                canvas.drawOval(bounds, fillPaint);
                break;
            default: // rectangle
                if (clampedRadius > 0f) {
                    canvas.drawRoundRect(bounds, clampedRadius, clampedRadius, fillPaint);
                } else {
                    canvas.drawRect(bounds, fillPaint);
                }
                break;
        }
    }

    /**
     * Joins the points in order and closes back to the first; no points leaves the path unchanged.
     */
    private static void buildPolygon(Path path, List<PointF> points) {
        if (points == null || points.isEmpty()) {
            return;
        }
        PointF first = points.get(0);
        path.moveTo(first.x, first.y);
        for (int i = 1; i < points.size(); i++) {
            PointF point = points.get(i);
            path.lineTo(point.x, point.y);
        }
        path.close();
    }

    /**
     * Splits the line into segments one wavelength long, at least 8 px each and at least 2
     * segments, placing each inner vertex off the line by the amplitude on alternating sides.
     * Length 100 and wavelength 20 give 5 segments with vertices at 20, 40, 60 and 80 percent.
     */
    private static void buildZigzag(Path path, PointF start, PointF end, float amplitude, float wavelength) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = Math.max(1f, (float) Math.hypot(dx, dy));
        int segments = Math.max(2, Math.round(length / Math.max(wavelength, 8f)));
        float ux = dx / length;
        float uy = dy / length;
        float nx = -uy;
        float ny = ux;
        path.moveTo(start.x, start.y);
        for (int i = 1; i < segments; i++) {
            float t = i / (float) segments;
            float px = start.x + ux * length * t;
            float py = start.y + uy * length * t;
            float offset = amplitude * (i % 2 == 0 ? 1f : -1f);
            path.lineTo(px + nx * offset, py + ny * offset);
        }
        path.lineTo(end.x, end.y);
    }

    /**
     * A filled triangle from the tip to two base corners set off along the normal by halfWidth
     * either way.
     */
    private static void drawArrowHead(Canvas canvas,
                                      float tipX,
                                      float tipY,
                                      float baseX,
                                      float baseY,
                                      float nx,
                                      float ny,
                                      float halfWidth,
                                      Paint paint) {
        Path head = new Path();
        head.moveTo(tipX, tipY);
        head.lineTo(baseX + nx * halfWidth, baseY + ny * halfWidth);
        head.lineTo(baseX - nx * halfWidth, baseY - ny * halfWidth);
        head.close();
        canvas.drawPath(head, paint);
    }

    /**
     * Null entries count as 0, and any value of 0 or below makes the whole pattern null, which
     * means a solid stroke.
     */
    private static float[] toFloatArray(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        float[] out = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            float value = values.get(i) != null ? values.get(i) : 0f;
            if (value <= 0f) {
                return null;
            }
            out[i] = value;
        }
        return out;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it: alpha 255 at 0.5 gives 128,
     * while an alpha of 0 stays 0.
     */
    private static int withAlpha(int color, float alpha) {
        float clamped = Math.max(0f, Math.min(1f, alpha));
        int channelAlpha = Math.round(Color.alpha(color) * clamped);
        return (channelAlpha << 24) | (color & 0x00FFFFFF);
    }
}
