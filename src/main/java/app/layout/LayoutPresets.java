/*
 * Builds fixed tables of photo-collage layouts, keyed by how many photos there are and by the
 * aspect ratio of the output. layoutsFor picks one private builder per ratio. That builder
 * switches on the photo count and returns a newly built list of LayoutSpec objects. Each spec
 * carries a name, the count, the ratio, a false flag and an ordered list of NormalizedRect cells
 * made by createRegion. layoutsForCount repeats the lookup for every ratio in
 * AspectRatio.allRatios() and joins the results. Nothing is cached or shared between calls, and an
 * unsupported ratio or count gives an empty list, not null or an exception.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 拼图布局预设：按图片数量和输出比例提供布局。
 */
public abstract class LayoutPresets {

    /**
     * Returns the presets for one ratio and photo count. The ratio is matched with ==, by
     * reference, so only the listed AspectRatio constant objects reach a builder; any other value,
     * or a distinct object that merely looks equal, gets the empty list. The result is either a
     * fixed-size list from Arrays.asList or Collections.emptyList(). Neither accepts add or remove
     * (both throw UnsupportedOperationException), so callers who need to grow it must copy it, as
     * layoutsForCount does.
     */
    public static List<LayoutSpec> layoutsFor(int count, AspectRatio outputRatio) {
        // Early exit for a missing ratio. Since == with null never throws, a null would also fall
        // through the chain to the final empty return, so this line changes speed, not the
        // outcome.
        if (outputRatio == null) return Collections.emptyList();
        // Each branch hands the unchanged count to the builder for its own ratio. If the constants
        // are distinct objects, at most one branch can match, so the order of the branches does
        // not affect the result.
        if (outputRatio == AspectRatio.SQUARE) return layouts1x1(count);
        // The landscape builders for 4:3, 16:9, 3:2 and 5:4 come next. Each handles counts 2
        // through 9, so for these ratios any count outside that range ends in that builder's empty
        // default.
        if (outputRatio == AspectRatio.LANDSCAPE_4_3) return layouts4x3(count);
        if (outputRatio == AspectRatio.LANDSCAPE_16_9) return layouts16x9(count);
        if (outputRatio == AspectRatio.LANDSCAPE_3_2) return layouts3x2(count);
        if (outputRatio == AspectRatio.LANDSCAPE_5_4) return layouts5x4(count);
        // The portrait builders follow. Their coordinates use the same fractional scheme as the
        // landscape ones, so the same numbers give taller cells on a taller canvas.
        if (outputRatio == AspectRatio.PORTRAIT_2_3) return layouts2x3(count);
        if (outputRatio == AspectRatio.PORTRAIT_3_4) return layouts3x4(count);
        if (outputRatio == AspectRatio.PORTRAIT_4_5) return layouts4x5(count);
        // The 9:16 builder has cases for 2, 3, 4, 6, 7, 8 and 9 but not 5. So (5, PORTRAIT_9_16)
        // returns an empty list even though each of the other eight ratios offers five-photo
        // layouts.
        if (outputRatio == AspectRatio.PORTRAIT_9_16) return layouts9x16(count);
        // Reached by any AspectRatio value not named above. If allRatios() ever returns such a
        // value, layoutsForCount silently adds nothing for it.
        return Collections.emptyList();
    }

    /**
     * Gathers every preset for one photo count across all ratios, in the order allRatios() yields
     * them, one ratio's block after another. Worked example: for count 2 the builders give 3, 2,
     * 1, 2, 2, 3, 2, 2 and 2 specs, 19 in total, if allRatios() returns those nine ratios once
     * each. A count outside 2 to 9 yields an empty list.
     */
    public static List<LayoutSpec> layoutsForCount(int count) {
        // A new ArrayList, unlike the fixed-size lists the builders return, so the caller may
        // sort, filter or append to it freely.
        List<LayoutSpec> result = new ArrayList<>();
        // No filtering of duplicates: a ratio that appeared twice in allRatios() would contribute
        // its layouts twice. A null element is harmless here, because layoutsFor returns the empty
        // list for null.
        for (AspectRatio ratio : AspectRatio.allRatios()) {
            // addAll copies only references into the result. The LayoutSpec objects were just
            // created by this call's layoutsFor, so no other caller holds them.
            result.addAll(layoutsFor(count, ratio));
        }
        // The list may be empty but is never null.
        return result;
    }

    // ============= 1:1 正方形 =============
    private static List<LayoutSpec> layouts1x1(int count) {
        // Square builder. Every case returns directly, so there is no fall-through, and the braces
        // only scope each block. Names follow the pattern count, then "1x1", then a shape word.
        // Each spec records SQUARE as its ratio and the case's count as its photo count. Zero,
        // one, negatives and counts above nine reach the default.
        switch (count) {
            // Two photos. The columns layout splits the width 0.5 + 0.5 = 1 and the rows layout
            // splits the height the same way. In the third layout the first cell spans x 0.25 to
            // 0.75 and y 0.15 to 0.35, and the second is the whole bottom half from y 0.5. So the
            // two cells do not touch, and the first sits inside the top half rather than filling
            // it.
            case 2: {
                // 2张图：3种布局
                return Arrays.asList(
                    // 1. ★ 左右并排
                    createSpec("2_1x1_columns", 2, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1)),
                    // 2. ★ 上下并排
                    createSpec("2_1x1_rows", 2, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 3. 上窄条+下宽
                    createSpec("2_1x1_bottom_overlay", 2, AspectRatio.SQUARE, false,
                        createRegion(0.25f, 0.15f, 0.5f, 0.2f), createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Three photos. In left_big the big cell is 0.5854 wide and the right column takes
            // 0.4146, since 0.5854 + 0.4146 = 1; that column is split at y 0.5. top_big is a
            // full-width top half over two half-width cells. The last two cut the height or width
            // into thirds at offsets 0, 1f/3 and 2f/3. Because 1f/3 is a float (about 0.33333334),
            // the far edge comes out only approximately 1.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. ★ 左大右二
                    createSpec("3_1x1_left_big", 3, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.5854f, 1), createRegion(0.5854f, 0, 0.4146f, 0.5f), createRegion(0.5854f, 0.5f, 0.4146f, 0.5f)),
                    // 2. ★ 上主+下平分
                    createSpec("3_1x1_top_big", 3, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 3. ★ 上下三等分
                    createSpec("3_1x1_rows", 3, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 1f/3), createRegion(0, 1f/3, 1, 1f/3), createRegion(0, 2f/3, 1, 1f/3)),
                    // 4. ★ 左右三等分
                    createSpec("3_1x1_columns", 3, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 1), createRegion(1f/3, 0, 1f/3, 1), createRegion(2f/3, 0, 1f/3, 1))
                );
            }
            // Four photos. top_split moves the vertical seam between rows: the top row is 0.3529 +
            // 0.6471 = 1 wide and 0.5048 tall, and the bottom row is 0.6524 + 0.3476 = 1 wide and
            // 0.4952 tall, so 0.5048 + 0.4952 = 1. right_stack gives the left column 0.33 and the
            // right 0.67; its three rows are 0.33, 0.34 and 0.33, so the middle row absorbs the
            // extra 0.01. The last two layouts step by 0.25.
            case 4: {
                // 4张图：5种布局
                return Arrays.asList(
                    // 1. ★ 2x2网格
                    createSpec("4_1x1_grid", 4, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. ★ 上2下2不等分
                    createSpec("4_1x1_top_split", 4, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.3529f, 0.5048f), createRegion(0.3529f, 0, 0.6471f, 0.5048f),
                        createRegion(0, 0.5048f, 0.6524f, 0.4952f), createRegion(0.6524f, 0.5048f, 0.3476f, 0.4952f)),
                    // 3. ★ 左窄右三堆叠
                    createSpec("4_1x1_right_stack", 4, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.33f, 1), createRegion(0.33f, 0, 0.67f, 0.33f),
                        createRegion(0.33f, 0.33f, 0.67f, 0.34f), createRegion(0.33f, 0.67f, 0.67f, 0.33f)),
                    // 4. 上下四等分
                    createSpec("4_1x1_rows", 4, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 0.25f), createRegion(0, 0.25f, 1, 0.25f),
                        createRegion(0, 0.5f, 1, 0.25f), createRegion(0, 0.75f, 1, 0.25f)),
                    // 5. 横向四等分
                    createSpec("4_1x1_columns", 4, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1),
                        createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Five photos. center_big and plus_sign list the central cell first. center_big places
            // 0.25 squares in the corners around a 0.5 centre, so the middle of each edge (for
            // example x 0.25 to 0.75, y 0 to 0.25) holds no cell. plus_sign uses thirds and leaves
            // the four corner thirds empty. In diagonal the centre, x and y 0.3 to 0.7, reaches
            // 0.1 into each 0.4 corner square. top_big_grid stacks 2/3 + 0.16666667 ≈ 0.8333334,
            // then adds 0.16666667 more to reach about 1.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. ★ 中心大图+四角辅助
                    createSpec("5_1x1_center_big", 5, AspectRatio.SQUARE, false,
                        createRegion(0.25f, 0.25f, 0.5f, 0.5f),
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.75f, 0.25f, 0.25f), createRegion(0.75f, 0.75f, 0.25f, 0.25f)),
                    // 2. ★ 左大右堆叠
                    createSpec("5_1x1_left_big_stack", 5, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 2f/3, 1),
                        createRegion(2f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(2f/3, 0.5f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f)),
                    // 3. ★ 上大下四宫格
                    createSpec("5_1x1_top_big_grid", 5, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 2f/3),
                        createRegion(0, 2f/3, 0.5f, 0.16666667f), createRegion(0.5f, 2f/3, 0.5f, 0.16666667f),
                        createRegion(0, 0.8333334f, 0.5f, 0.16666667f), createRegion(0.5f, 0.8333334f, 0.5f, 0.16666667f)),
                    // 4. 十字布局
                    createSpec("5_1x1_plus_sign", 5, AspectRatio.SQUARE, false,
                        createRegion(1f/3, 1f/3, 1f/3, 1f/3),  // 中心
                        createRegion(1f/3, 0, 1f/3, 1f/3),     // 上
                        createRegion(1f/3, 2f/3, 1f/3, 1f/3),  // 下
                        createRegion(0, 1f/3, 1f/3, 1f/3),     // 左
                        createRegion(2f/3, 1f/3, 1f/3, 1f/3)), // 右
                    // 5. 对角线
                    createSpec("5_1x1_diagonal", 5, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.4f, 0.4f), createRegion(0.6f, 0, 0.4f, 0.4f),
                        createRegion(0.3f, 0.3f, 0.4f, 0.4f),  // 中心
                        createRegion(0, 0.6f, 0.4f, 0.4f), createRegion(0.6f, 0.6f, 0.4f, 0.4f))
                );
            }
            // Six photos. grid is three 1/3 columns by two 0.5 rows. left_stack has a 0.4-wide
            // full-height cell and five 0.2 rows in the remaining 0.6. top_split stacks three
            // bands: the top half holds a 0.3-wide cell beside two 0.25 rows, then comes a band of
            // two half-width cells from y 0.5 to 0.75, then a full-width strip from 0.75. columns
            // uses five 0.2 columns and splits only the second at y 0.5, so 4 + 2 = 6 cells.
            case 6: {
                // 6张图：4种布局
                return Arrays.asList(
                    // 1. ★ 三列两行宫格
                    createSpec("6_1x1_grid", 6, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. ★ 左大+右五堆叠
                    createSpec("6_1x1_left_stack", 6, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.4f, 1),
                        createRegion(0.4f, 0, 0.6f, 0.2f), createRegion(0.4f, 0.2f, 0.6f, 0.2f),
                        createRegion(0.4f, 0.4f, 0.6f, 0.2f), createRegion(0.4f, 0.6f, 0.6f, 0.2f),
                        createRegion(0.4f, 0.8f, 0.6f, 0.2f)),
                    // 3. ★ 上部左一右二，下部两张加长条
                    createSpec("6_1x1_top_split", 6, AspectRatio.SQUARE, false,
                        // 左上
                        createRegion(0, 0, 0.3f, 0.5f),
                        // 右列上下分割
                        createRegion(0.3f, 0, 0.7f, 0.25f), createRegion(0.3f, 0.25f, 0.7f, 0.25f),
                        // 中部两张
                        createRegion(0, 0.5f, 0.5f, 0.25f), createRegion(0.5f, 0.5f, 0.5f, 0.25f),
                        // 底部长条
                        createRegion(0, 0.75f, 1, 0.25f)),
                    // 4. 五列竖条，第二列上下分割
                    createSpec("6_1x1_columns", 6, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 1), createRegion(0.8f, 0, 0.2f, 1))
                );
            }
            // Seven photos. grid_with_bottom is two rows of thirds, each 0.25 tall, above one cell
            // filling the bottom half: 3 + 3 + 1. columns_split uses five 0.2 columns and halves
            // the second and fourth (x 0.2 and 0.6): 3 full + 2 × 2 = 7. top_rows stacks four
            // quarters, then two halves, each row 0.25 tall, and then a full bottom half: 4 + 2 +
            // 1.
            case 7: {
                // 7张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_1x1_grid_with_bottom", 7, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. ★ 五列竖条，两列上下分割
                    createSpec("7_1x1_columns_split", 7, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1)),
                    // 3. ★ 上四中二下一
                    createSpec("7_1x1_top_rows", 7, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Eight photos. The first layout is four 0.25 columns by two 0.5 rows. The second,
            // despite its "4x2" suffix, is two 0.5 columns by four 0.25 rows. The third stacks
            // four bands of 0.25: a full strip, four quarters, two halves and another full strip,
            // 1 + 4 + 2 + 1 = 8.
            case 8: {
                // 8张图：3种布局
                return Arrays.asList(
                    // 1. ★ 四列两行宫格
                    createSpec("8_1x1_grid", 8, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. ★ 两列四行宫格
                    createSpec("8_1x1_grid_4x2", 8, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.5f, 0.25f), createRegion(0.5f, 0, 0.5f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 0.5f, 0.25f), createRegion(0.5f, 0.5f, 0.5f, 0.25f),
                        createRegion(0, 0.75f, 0.5f, 0.25f), createRegion(0.5f, 0.75f, 0.5f, 0.25f)),
                    // 3. ★ 顶条+四+二+底条
                    createSpec("8_1x1_top_bottom_split", 8, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1, 0.25f),  // 顶部长条
                        createRegion(0, 0.25f, 0.25f, 0.25f), createRegion(0.25f, 0.25f, 0.25f, 0.25f), createRegion(0.5f, 0.25f, 0.25f, 0.25f), createRegion(0.75f, 0.25f, 0.25f, 0.25f),
                        createRegion(0, 0.5f, 0.5f, 0.25f), createRegion(0.5f, 0.5f, 0.5f, 0.25f),
                        createRegion(0, 0.75f, 1, 0.25f))  // 底部长条
                );
            }
            // Nine photos. In ring the rows are 0.25, 0.5 and 0.25 tall. The middle row is split
            // 0.25 / 0.5 / 0.25, so the large cell is the fifth in the list (index 4). ring_tall
            // makes the rows 0.2, 0.6 and 0.2 with the same middle widths. top2_mid3_bottom4 uses
            // rows of 0.25, 0.25 and 0.5 holding 2, 3 and 4 cells. side_stack splits its three 1/3
            // columns into 3, 2 and 4 cells. grid is a plain 3 × 3.
            case 9: {
                // 9张图：5种布局
                return Arrays.asList(
                    // 1. ★ 环绕主图
                    createSpec("9_1x1_ring", 9, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 0.25f, 0.5f), createRegion(0.25f, 0.25f, 0.5f, 0.5f), createRegion(0.75f, 0.25f, 0.25f, 0.5f),
                        createRegion(0, 0.75f, 1f/3, 0.25f), createRegion(1f/3, 0.75f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f)),
                    // 2. 环绕主图（中间行更高）
                    createSpec("9_1x1_ring_tall", 9, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.25f, 0.6f), createRegion(0.25f, 0.2f, 0.5f, 0.6f), createRegion(0.75f, 0.2f, 0.25f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f)),
                    // 3. ★ 上2+中3+下4
                    createSpec("9_1x1_top2_mid3_bottom4", 9, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 0.5f, 0.25f), createRegion(0.5f, 0, 0.5f, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 4. ★ 三列：左三、中二、右四
                    createSpec("9_1x1_side_stack", 9, AspectRatio.SQUARE, false,
                        // 左列
                        createRegion(0, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(0, 2f/3, 1f/3, 1f/3),
                        createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f),
                        createRegion(2f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(2f/3, 0.5f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f)),
                    // 5. 3x3标准宫格
                    createSpec("9_1x1_grid", 9, AspectRatio.SQUARE, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3))
                );
            }
            // Any count without a case, such as 0, 1 or 10, gets an empty list, so callers can
            // iterate without a null check.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 4:3 横向 =============
    private static List<LayoutSpec> layouts4x3(int count) {
        // 4:3 landscape builder, with the same shape of switch and default as the square one; spec
        // names carry "4x3" and the ratio is LANDSCAPE_4_3. Coordinates stay fractional, so a
        // shape reused from the square set gives different cell proportions. If fractions scale
        // the canvas width and height, a 0.5 × 1 column on a 4:3 canvas is 2 by 3 units, a
        // portrait cell.
        switch (count) {
            // Two photos. Under that scaling, the columns layout gives two 2:3 cells and the rows
            // layout gives two 4 by 1.5 cells, that is 8:3, wide strips.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 左右并排
                    createSpec("2_4x3_columns", 2, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1)),
                    // 2. 上下并排
                    createSpec("2_4x3_rows", 2, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Three photos. left_big and right_big mirror each other with a 2/3 big cell and a 1/3
            // column halved at y 0.5. left_big lists the big cell first, while right_big lists the
            // two small cells first and the big cell last. The columns layout uses thirds.
            case 3: {
                // 3张图：3种布局
                return Arrays.asList(
                    // 1. ★ 左大右二
                    createSpec("3_4x3_left_big", 3, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. 横向三等分
                    createSpec("3_4x3_columns", 3, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 1), createRegion(1f/3, 0, 1f/3, 1), createRegion(2f/3, 0, 1f/3, 1)),
                    // 3. 右大左二
                    createSpec("3_4x3_right_big", 3, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1))
                );
            }
            // Four photos. left_big_stack has a 0.6 main cell and a 0.4 column cut into thirds;
            // left_stack mirrors it with the big cell last in the list. top_3_bottom_big uses a
            // 0.55-tall row of thirds above a 0.45 full-width cell, since 0.55 + 0.45 = 1. The
            // others are the 2 × 2 grid and four 0.25 columns.
            case 4: {
                // 4张图：5种布局
                return Arrays.asList(
                    // 1. ★ 左大右三
                    createSpec("4_4x3_left_big_stack", 4, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 1f/3), createRegion(0.6f, 1f/3, 0.4f, 1f/3), createRegion(0.6f, 2f/3, 0.4f, 1f/3)),
                    // 2. ★ 2x2网格
                    createSpec("4_4x3_grid", 4, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 3. 左三右大
                    createSpec("4_4x3_left_stack", 4, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.4f, 1f/3), createRegion(0, 1f/3, 0.4f, 1f/3), createRegion(0, 2f/3, 0.4f, 1f/3),
                        createRegion(0.4f, 0, 0.6f, 1)),
                    // 4. 上三下一大图
                    createSpec("4_4x3_top_3_bottom_big", 4, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.55f), createRegion(1f/3, 0, 1f/3, 0.55f), createRegion(2f/3, 0, 1f/3, 0.55f),
                        createRegion(0, 0.55f, 1, 0.45f)),
                    // 5. 横向四等分
                    createSpec("4_4x3_columns", 4, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Five photos. top3_bottom2 is three thirds over two halves, each row 0.5 tall.
            // left_split_right_stack splits the width 0.45 / 0.55, halving the left column and
            // cutting the right into thirds. right_stack_left_big puts a 0.6 cell beside four 0.25
            // rows. top_split_bottom: 0.4791 + 0.5209 = 1 on top; below, 0.2581 + 0.4535 = 0.7116
            // and 0.7116 + 0.2884 = 1; and 0.5305 + 0.4695 = 1 vertically. columns_split halves
            // only the third 0.25 column.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. ★ 上3下2
                    createSpec("5_4x3_top3_bottom2", 5, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. ★ 左二右三
                    createSpec("5_4x3_left_split_right_stack", 5, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.45f, 0.5f),  // 左侧上
                        createRegion(0, 0.5f, 0.45f, 0.5f),  // 左侧下
                        createRegion(0.45f, 0, 0.55f, 1f/3),   // 右侧上
                        createRegion(0.45f, 1f/3, 0.55f, 1f/3),   // 右侧中
                        createRegion(0.45f, 2f/3, 0.55f, 1f/3)),  // 右侧下
                    // 3. 右侧四堆叠（左大）
                    createSpec("5_4x3_right_stack_left_big", 5, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 0.25f), createRegion(0.6f, 0.25f, 0.4f, 0.25f),
                        createRegion(0.6f, 0.5f, 0.4f, 0.25f), createRegion(0.6f, 0.75f, 0.4f, 0.25f)),
                    // 4. ★ 上二下三
                    createSpec("5_4x3_top_split_bottom", 5, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.4791f, 0.5305f),  // 左上
                        createRegion(0.4791f, 0, 0.5209f, 0.5305f),  // 右上
                        createRegion(0, 0.5305f, 0.2581f, 0.4695f),  // 左下小
                        createRegion(0.2581f, 0.5305f, 0.4535f, 0.4695f),  // 中间大
                        createRegion(0.7116f, 0.5305f, 0.2884f, 0.4695f)),  // 右下小
                    // 5. ★ 四列，第三列上下分割
                    createSpec("5_4x3_columns_split", 5, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Six photos. grid is thirds by halves. top_split is four 0.25-wide cells in a
            // 0.4-tall row above two halves 0.6 tall. columns_split uses five 0.2 columns and
            // halves the fourth (x 0.6). stacked_columns halves the first two 0.25 columns and
            // leaves the last two whole: 2 + 2 + 1 + 1 = 6.
            case 6: {
                // 6张图：4种布局
                return Arrays.asList(
                    // 1. ★ 二排三列
                    createSpec("6_4x3_grid", 6, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. ★ 上四下二
                    createSpec("6_4x3_top_split", 6, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 0.4f), createRegion(0.25f, 0, 0.25f, 0.4f), createRegion(0.5f, 0, 0.25f, 0.4f), createRegion(0.75f, 0, 0.25f, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.6f), createRegion(0.5f, 0.4f, 0.5f, 0.6f)),
                    // 3. 五列竖条，第四列上下分割
                    createSpec("6_4x3_columns_split", 6, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 1), createRegion(0.4f, 0, 0.2f, 1),
                        createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1)),
                    // 4. 左两列上下分割，右两列整列
                    createSpec("6_4x3_stacked_columns", 6, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0, 0.5f, 0.25f, 0.5f),
                        createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Seven photos. left_stack_right gives the left cell 0.35 and splits the rest into two
            // 0.325 columns, since 0.35 + 0.325 = 0.675 and 0.675 + 0.325 = 1. Each column has
            // three 1/3 rows, so 1 + 6 = 7. The other three repeat the square set's
            // grid_with_bottom, top_rows and columns_split coordinates.
            case 7: {
                // 7张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_4x3_grid_with_bottom", 7, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 上四中二下一
                    createSpec("7_4x3_top_rows", 7, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 3. ★ 左一大+右三行两列
                    createSpec("7_4x3_left_stack_right", 7, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.35f, 1),
                        createRegion(0.35f, 0, 0.325f, 1f/3), createRegion(0.675f, 0, 0.325f, 1f/3),
                        createRegion(0.35f, 1f/3, 0.325f, 1f/3), createRegion(0.675f, 1f/3, 0.325f, 1f/3),
                        createRegion(0.35f, 2f/3, 0.325f, 1f/3), createRegion(0.675f, 2f/3, 0.325f, 1f/3)),
                    // 4. 五列竖条，两列上下分割
                    createSpec("7_4x3_columns_split", 7, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1))
                );
            }
            // Eight photos. The grid is 4 × 2. top_split stacks bands of 0.2, 0.2, 0.3 and 0.3
            // (total 1) holding 1, 4, 2 and 1 cells. So it has the same counts per band as the
            // square set's top_bottom_split, but the bands are not all the same height.
            case 8: {
                // 8张图：2种布局
                return Arrays.asList(
                    // 1. ★ 两排四列
                    createSpec("8_4x3_grid", 8, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. ★ 顶条+四+二+底条
                    createSpec("8_4x3_top_split", 8, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1, 0.2f),  // 顶部长条
                        createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0.25f, 0.2f, 0.25f, 0.2f), createRegion(0.5f, 0.2f, 0.25f, 0.2f), createRegion(0.75f, 0.2f, 0.25f, 0.2f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 1, 0.3f))
                );
            }

            // Nine photos. ring uses 0.2 / 0.6 / 0.2 both for row heights and for the middle row's
            // widths, making the fifth cell a 0.6 × 0.6 centre. top_split puts two rows of four
            // 0.25 cells, each 0.25 tall, above a full bottom half: 4 + 4 + 1. ring_compact reuses
            // the 0.25 / 0.5 / 0.25 numbers of the square ring. grid is 3 × 3 in thirds.
            case 9: {
                // 9张图：4种布局
                return Arrays.asList(
                    // 1. ★ 环绕主图
                    createSpec("9_4x3_ring", 9, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.2f, 0.6f), createRegion(0.2f, 0.2f, 0.6f, 0.6f), createRegion(0.8f, 0.2f, 0.2f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f)),
                    // 2. ★ 上两行四列+下大图
                    createSpec("9_4x3_top_split", 9, AspectRatio.LANDSCAPE_4_3, false,
                        // 上排四张
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        // 中排四张
                        createRegion(0, 0.25f, 0.25f, 0.25f), createRegion(0.25f, 0.25f, 0.25f, 0.25f), createRegion(0.5f, 0.25f, 0.25f, 0.25f), createRegion(0.75f, 0.25f, 0.25f, 0.25f),
                        // 1张长条在底部
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 3. ★ 三行三列标准
                    createSpec("9_4x3_grid", 9, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 4. 紧凑环绕主图
                    createSpec("9_4x3_ring_compact", 9, AspectRatio.LANDSCAPE_4_3, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 0.25f, 0.5f), createRegion(0.25f, 0.25f, 0.5f, 0.5f), createRegion(0.75f, 0.25f, 0.25f, 0.5f),
                        createRegion(0, 0.75f, 1f/3, 0.25f), createRegion(1f/3, 0.75f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 16:9 横向 =============
    private static List<LayoutSpec> layouts16x9(int count) {
        // 16:9 landscape builder; names carry "16x9" and the ratio is LANDSCAPE_16_9. Its cases
        // offer between 1 and 5 layouts per count, and out-of-range counts reach the empty
        // default.
        switch (count) {
            // Only the columns layout exists for two photos. If fractions scale the canvas, each
            // half is 8 by 9 units, close to square.
            case 2: {
                // 2张图：1种布局，左右并排
                return Arrays.asList(
                    createSpec("2_16x9_columns", 2, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.5f, 1f), createRegion(0.5f, 0, 0.5f, 1f))
                );
            }
            // Three photos. top_2 puts two 0.5 × 0.5 cells over one full-width bottom half.
            // right_big lists the two 1/3-wide cells first and the 2/3 cell last; left_big does
            // the reverse. columns is three equal thirds.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. 上二下一
                    createSpec("3_16x9_top_2", 3, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 右大左二
                    createSpec("3_16x9_right_big", 3, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1)),
                    // 3. 横向三等分
                    createSpec("3_16x9_columns", 3, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 1), createRegion(1f/3, 0, 1f/3, 1), createRegion(2f/3, 0, 1f/3, 1)),
                    // 4. 左大右二
                    createSpec("3_16x9_left_big", 3, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f))
                );
            }
            // Four photos. left_big_stack uses a 2/3 main cell, not the 0.6 of the 4:3 version,
            // beside a 1/3 column cut into thirds. right_big_stack mirrors it and lists the big
            // cell last. bottom_big is three thirds, 0.5 tall, over a full-width half. The grid
            // and the four 0.25 columns complete the set.
            case 4: {
                // 4张图：5种布局
                return Arrays.asList(
                    // 1. 左大右三
                    createSpec("4_16x9_left_big_stack", 4, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 2f/3, 1),
                        createRegion(2f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. ★ 2x2 网格
                    createSpec("4_16x9_grid", 4, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 3. 横向四等分
                    createSpec("4_16x9_columns", 4, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1)),
                    // 4. 右大左三
                    createSpec("4_16x9_right_big_stack", 4, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(0, 2f/3, 1f/3, 1f/3),
                        createRegion(1f/3, 0, 2f/3, 1)),
                    // 5. 上三下一
                    createSpec("4_16x9_bottom_big", 4, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Five photos. top3_bottom2 uses 0.4 / 0.6 rows instead of 0.5 / 0.5. top_split_bottom
            // splits the width 0.45 / 0.55 on top and 0.5 / 0.25 / 0.25 below, with rows of 0.45
            // and 0.55, so the larger bottom cell is the third in the list. The other three use
            // the same coordinates as the 4:3 set.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. 上3下2
                    createSpec("5_16x9_top3_bottom2", 5, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.4f), createRegion(1f/3, 0, 1f/3, 0.4f), createRegion(2f/3, 0, 1f/3, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.6f), createRegion(0.5f, 0.4f, 0.5f, 0.6f)),
                    // 2. 左二右三
                    createSpec("5_16x9_left_split_right_stack", 5, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.45f, 0.5f),  // 左上
                        createRegion(0, 0.5f, 0.45f, 0.5f),  // 左下
                        createRegion(0.45f, 0, 0.55f, 1f/3),  // 右上
                        createRegion(0.45f, 1f/3, 0.55f, 1f/3),  // 右中
                        createRegion(0.45f, 2f/3, 0.55f, 1f/3)),  // 右下
                    // 3. 左大右四堆叠
                    createSpec("5_16x9_right_stack_left_big", 5, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 0.25f), createRegion(0.6f, 0.25f, 0.4f, 0.25f),
                        createRegion(0.6f, 0.5f, 0.4f, 0.25f), createRegion(0.6f, 0.75f, 0.4f, 0.25f)),
                    // 4. 上二下三
                    createSpec("5_16x9_top_split_bottom", 5, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.45f, 0.45f),  // 左上
                        createRegion(0.45f, 0, 0.55f, 0.45f),  // 右上
                        createRegion(0, 0.45f, 0.5f, 0.55f),  // 左下大
                        createRegion(0.5f, 0.45f, 0.25f, 0.55f),  // 中下
                        createRegion(0.75f, 0.45f, 0.25f, 0.55f)),  // 右下
                    // 5. 四列，第三列上下分割
                    createSpec("5_16x9_columns_split", 5, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Six photos. 3x2_grid has rows of 0.4 and 0.6, so the lower row of thirds is taller.
            // top4_bottom2 is four 0.25 cells in the 0.4 row over two halves in the 0.6 row.
            case 6: {
                // 6张图：2种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_16x9_3x2_grid", 6, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.4f), createRegion(1f/3, 0, 1f/3, 0.4f), createRegion(2f/3, 0, 1f/3, 0.4f),
                        createRegion(0, 0.4f, 1f/3, 0.6f), createRegion(1f/3, 0.4f, 1f/3, 0.6f), createRegion(2f/3, 0.4f, 1f/3, 0.6f)),
                    // 2. 上四下二
                    createSpec("6_16x9_top4_bottom2", 6, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 0.4f), createRegion(0.25f, 0, 0.25f, 0.4f), createRegion(0.5f, 0, 0.25f, 0.4f), createRegion(0.75f, 0, 0.25f, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.6f), createRegion(0.5f, 0.4f, 0.5f, 0.6f))
                );
            }
            // Seven photos. rows_stack is four quarters over three thirds, each row 0.5 tall.
            // top_split_bottom uses 0.35 / 0.65 rows, and the lower three widths 0.33, 0.33 and
            // 0.34 start at 0, 0.33 and 0.66. columns_split has unequal columns, 0.15 + 0.15 +
            // 0.25 + 0.15 + 0.3 = 1, and halves the second and fourth. The grid_with_bottom
            // coordinates are the same as in the square set.
            case 7: {
                // 7张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上四下三
                    createSpec("7_16x9_rows_stack", 7, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. 上四下三（上矮下高）
                    createSpec("7_16x9_top_split_bottom", 7, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 0.35f), createRegion(0.25f, 0, 0.25f, 0.35f), createRegion(0.5f, 0, 0.25f, 0.35f), createRegion(0.75f, 0, 0.25f, 0.35f),
                        createRegion(0, 0.35f, 0.33f, 0.65f), createRegion(0.33f, 0.35f, 0.33f, 0.65f), createRegion(0.66f, 0.35f, 0.34f, 0.65f)),
                    // 3. 五列竖条，两列上下分割
                    createSpec("7_16x9_columns_split", 7, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.15f, 1), createRegion(0.15f, 0, 0.15f, 0.5f), createRegion(0.15f, 0.5f, 0.15f, 0.5f),
                        createRegion(0.3f, 0, 0.25f, 1), createRegion(0.55f, 0, 0.15f, 0.5f), createRegion(0.55f, 0.5f, 0.15f, 0.5f),
                        createRegion(0.7f, 0, 0.3f, 1)),
                    // 4. 上两行三列+下大图
                    createSpec("7_16x9_grid_with_bottom", 7, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Eight photos. The first layout is four columns by two rows. top_split uses 0.2 / 0.2
            // / 0.3 / 0.3 bands holding 1, 4, 2 and 1 cells. grid_4x2 here is two 0.5 columns by
            // four 0.25 rows.
            case 8: {
                // 8张图：3种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_16x9_grid", 8, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. 顶条+四+二+底条
                    createSpec("8_16x9_top_split", 8, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1, 0.2f),  // 顶部长条
                        createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0.25f, 0.2f, 0.25f, 0.2f), createRegion(0.5f, 0.2f, 0.25f, 0.2f), createRegion(0.75f, 0.2f, 0.25f, 0.2f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 1, 0.3f)),
                    // 3. 两列四行网格
                    createSpec("8_16x9_grid_4x2", 8, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 0.5f, 0.25f), createRegion(0.5f, 0, 0.5f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 0.5f, 0.25f), createRegion(0.5f, 0.5f, 0.5f, 0.25f),
                        createRegion(0, 0.75f, 0.5f, 0.25f), createRegion(0.5f, 0.75f, 0.5f, 0.25f))
                );
            }
            // Nine photos. The standard 3 × 3 grid, and a ring with 0.2 / 0.6 / 0.2 rows and
            // middle widths, where the fifth cell is the 0.6 × 0.6 centre.
            case 9: {
                // 9张图：2种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格（标准）
                    createSpec("9_16x9_grid", 9, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. ★ 环绕主图
                    createSpec("9_16x9_ring", 9, AspectRatio.LANDSCAPE_16_9, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.2f, 0.6f), createRegion(0.2f, 0.2f, 0.6f, 0.6f), createRegion(0.8f, 0.2f, 0.2f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 3:2 横向 =============
    private static List<LayoutSpec> layouts3x2(int count) {
        // 3:2 landscape builder; names carry "3x2" and the ratio is LANDSCAPE_3_2. It covers
        // counts 2 to 9, with a single layout for nine photos.
        switch (count) {
            // Two photos. The side-by-side halves are listed before the stacked halves, with the
            // same coordinates as the 4:3 pair.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 左右并排
                    createSpec("2_3x2_columns", 2, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1)),
                    // 2. 上下并排
                    createSpec("2_3x2_rows", 2, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Three photos. right_big comes first, lists its big 2/3 cell last, and halves its 1/3
            // column at y 0.5. top_2 is two 0.5 squares of the grid over a full bottom half.
            // left_big mirrors right_big with the big cell first, and columns is three thirds.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. ★ 右大左二
                    createSpec("3_3x2_right_big", 3, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1)),
                    // 2. 上二下一
                    createSpec("3_3x2_top_2", 3, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 3. 左大右二
                    createSpec("3_3x2_left_big", 3, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 4. 横向三等分
                    createSpec("3_3x2_columns", 3, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 1), createRegion(1f/3, 0, 1f/3, 1), createRegion(2f/3, 0, 1f/3, 1))
                );
            }
            // Four photos. left_big_bottom_split keeps a 2/3 main cell and splits the right
            // column's bottom half into two 0.16666667 columns: 2/3 + 0.16666667 ≈ 0.8333333, then
            // another 0.16666667 reaches about 1. left_big_middle_split instead stacks the column
            // as 0.5, 0.25 and 0.25. right_big_stack lists its 2/3 cell last. top_3_bottom_big is
            // thirds over a full half.
            case 4: {
                // 4张图：5种布局
                return Arrays.asList(
                    // 1. 2x2 网格
                    createSpec("4_3x2_grid", 4, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 右大左三
                    createSpec("4_3x2_right_big_stack", 4, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(0, 2f/3, 1f/3, 1f/3),
                        createRegion(1f/3, 0, 2f/3, 1)),
                    // 3. 左大，右侧上一下二并排
                    createSpec("4_3x2_left_big_bottom_split", 4, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 2f/3, 1),
                        createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 0.16666667f, 0.5f), createRegion(0.8333333f, 0.5f, 0.16666667f, 0.5f)),
                    // 4. 左大，右侧上一下二堆叠
                    createSpec("4_3x2_left_big_middle_split", 4, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 2f/3, 1),
                        createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f)),
                    // 5. 上三下一
                    createSpec("4_3x2_top_3_bottom_big", 4, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Five photos. left_big_stack splits the width 0.55 / 0.45, and right_stack splits it
            // 0.45 / 0.55; both put the single full-height cell on the left and first in the list,
            // beside four 0.25 rows. top3_bottom2 uses 0.45 / 0.55 rows. columns_split halves the
            // second 0.25 column. top_split_bottom uses 0.4979 + 0.5021 = 1 on top and 0.33 / 0.33
            // / 0.34 below, with 0.4 / 0.6 rows.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. ★ 左大右四堆叠
                    createSpec("5_3x2_left_big_stack", 5, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.55f, 1),
                        createRegion(0.55f, 0, 0.45f, 0.25f), createRegion(0.55f, 0.25f, 0.45f, 0.25f),
                        createRegion(0.55f, 0.5f, 0.45f, 0.25f), createRegion(0.55f, 0.75f, 0.45f, 0.25f)),
                    // 2. 上三下二
                    createSpec("5_3x2_top3_bottom2", 5, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 0.45f), createRegion(1f/3, 0, 1f/3, 0.45f), createRegion(2f/3, 0, 1f/3, 0.45f),
                        createRegion(0, 0.45f, 0.5f, 0.55f), createRegion(0.5f, 0.45f, 0.5f, 0.55f)),
                    // 3. 四列，第二列上下分割
                    createSpec("5_3x2_columns_split", 5, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1)),
                    // 4. 左大右四（右侧更宽）
                    createSpec("5_3x2_right_stack", 5, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.45f, 1),
                        createRegion(0.45f, 0, 0.55f, 0.25f), createRegion(0.45f, 0.25f, 0.55f, 0.25f),
                        createRegion(0.45f, 0.5f, 0.55f, 0.25f), createRegion(0.45f, 0.75f, 0.55f, 0.25f)),
                    // 5. 上二下三
                    createSpec("5_3x2_top_split_bottom", 5, AspectRatio.LANDSCAPE_3_2, false,
                        // 上二
                        createRegion(0, 0, 0.4979f, 0.4f), createRegion(0.4979f, 0, 0.5021f, 0.4f),
                        // 下三
                        createRegion(0, 0.4f, 0.33f, 0.6f), createRegion(0.33f, 0.4f, 0.33f, 0.6f), createRegion(0.66f, 0.4f, 0.34f, 0.6f))
                );
            }
            // Six photos. grid is thirds with 0.4 / 0.6 rows. rows_split is four quarters in a
            // 0.45 row over two halves in a 0.55 row. columns is two 0.5 columns by three 1/3
            // rows, so despite its name it stacks three rows.
            case 6: {
                // 6张图：3种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_3x2_grid", 6, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 0.4f), createRegion(1f/3, 0, 1f/3, 0.4f), createRegion(2f/3, 0, 1f/3, 0.4f),
                        createRegion(0, 0.4f, 1f/3, 0.6f), createRegion(1f/3, 0.4f, 1f/3, 0.6f), createRegion(2f/3, 0.4f, 1f/3, 0.6f)),
                    // 2. 上四下二
                    createSpec("6_3x2_rows_split", 6, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.25f, 0.45f), createRegion(0.25f, 0, 0.25f, 0.45f), createRegion(0.5f, 0, 0.25f, 0.45f), createRegion(0.75f, 0, 0.25f, 0.45f),
                        createRegion(0, 0.45f, 0.5f, 0.55f), createRegion(0.5f, 0.45f, 0.5f, 0.55f)),
                    // 3. 三排二列
                    createSpec("6_3x2_columns", 6, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.5f, 1f/3), createRegion(0.5f, 0, 0.5f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 0.5f, 1f/3), createRegion(0.5f, 2f/3, 0.5f, 1f/3))
                );
            }
            // Seven photos. All three use coordinates identical to the square set's
            // grid_with_bottom, columns_split and top_rows. Only the name suffix and the ratio
            // differ.
            case 7: {
                // 7张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_3x2_grid_with_bottom", 7, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 五列竖条，两列上下分割
                    createSpec("7_3x2_columns_split", 7, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1)),
                    // 3. 上四中二下一
                    createSpec("7_3x2_top_rows", 7, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Eight photos. grid_4x2 here is four 0.25 columns by two 0.5 rows.
            // left_big_right_grid splits the left half 0.67 / 0.33 into two cells and fills the
            // right half with two 0.25 columns of rows 0.33, 0.34 and 0.33. top_grid_bottom_grid
            // stacks 0.4 + 0.3 + 0.3 with 4, 2 and 2 cells. mosaic_creative fills every part of
            // the canvas, with a 0.4 × 0.6 cell, two 0.3 squares, a 0.6-wide strip and four bottom
            // quarters. center_focus_surround puts two side cells at y 0.3 to 0.7 on the left but
            // one at y 0.4 to 0.6 on the right.
            case 8: {
                // 8张图：5种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_3x2_grid_4x2", 8, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. ★ 左大+右六宫格
                    createSpec("8_3x2_left_big_right_grid", 8, AspectRatio.LANDSCAPE_3_2, false,
                        // 左大图
                        createRegion(0, 0, 0.5f, 0.67f), createRegion(0, 0.67f, 0.5f, 0.33f),
                        // 右侧三行两列
                        createRegion(0.5f, 0, 0.25f, 0.33f), createRegion(0.75f, 0, 0.25f, 0.33f),
                        createRegion(0.5f, 0.33f, 0.25f, 0.34f), createRegion(0.75f, 0.33f, 0.25f, 0.34f),
                        createRegion(0.5f, 0.67f, 0.25f, 0.33f), createRegion(0.75f, 0.67f, 0.25f, 0.33f)),
                    // 3. 上四中二下二
                    createSpec("8_3x2_top_grid_bottom_grid", 8, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 0.25f, 0.4f), createRegion(0.25f, 0, 0.25f, 0.4f), createRegion(0.5f, 0, 0.25f, 0.4f), createRegion(0.75f, 0, 0.25f, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 0.5f, 0.3f), createRegion(0.5f, 0.7f, 0.5f, 0.3f)),
                    // 4. 穿插拼图（左上大图）
                    createSpec("8_3x2_mosaic_creative", 8, AspectRatio.LANDSCAPE_3_2, false,
                        // 左上大图
                        createRegion(0.0f, 0, 0.4f, 0.6f),
                        // 右上两张
                        createRegion(0.4f, 0, 0.3f, 0.3f), createRegion(0.7f, 0, 0.3f, 0.3f),
                        createRegion(0.4f, 0.3f, 0.6f, 0.3f),  // 右中横条
                        // 底部四张
                        createRegion(0, 0.6f, 0.25f, 0.4f), createRegion(0.25f, 0.6f, 0.25f, 0.4f),
                        createRegion(0.5f, 0.6f, 0.25f, 0.4f), createRegion(0.75f, 0.6f, 0.25f, 0.4f)),
                    // 5. 中心大图环绕
                    createSpec("8_3x2_center_focus_surround", 8, AspectRatio.LANDSCAPE_3_2, false,
                        // 中心大图
                        createRegion(0.25f, 0.25f, 0.5f, 0.5f),
                        // 上下各两张
                        createRegion(0.2f, 0, 0.3f, 0.25f), createRegion(0.5f, 0, 0.3f, 0.25f),
                        createRegion(0.2f, 0.75f, 0.3f, 0.25f), createRegion(0.5f, 0.75f, 0.3f, 0.25f),
                        // 两侧小图
                        createRegion(0, 0.3f, 0.25f, 0.2f), createRegion(0, 0.5f, 0.25f, 0.2f),
                        createRegion(0.75f, 0.4f, 0.25f, 0.2f))
                );
            }
            // Nine photos: only the 3 × 3 grid, listed row by row from the top-left.
            case 9: {
                // 9张图：1种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_3x2_grid", 9, AspectRatio.LANDSCAPE_3_2, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 5:4 横向 =============
    private static List<LayoutSpec> layouts5x4(int count) {
        // 5:4 landscape builder; names carry "5x4" and the ratio is LANDSCAPE_5_4. Most of its
        // shapes reuse the numbers of the 4:3 or 16:9 sets.
        switch (count) {
            // Two photos: side-by-side halves first, then stacked halves.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 左右并排
                    createSpec("2_5x4_columns", 2, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1)),
                    // 2. 上下并排
                    createSpec("2_5x4_rows", 2, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Three photos. left_big lists its 2/3 cell first and right_big lists it last; both
            // halve the 1/3 column at y 0.5. columns is three thirds.
            case 3: {
                // 3张图：3种布局
                return Arrays.asList(
                    // 1. ★ 左大右二
                    createSpec("3_5x4_left_big", 3, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. 右大左二
                    createSpec("3_5x4_right_big", 3, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1)),
                    // 3. 横向三等分
                    createSpec("3_5x4_columns", 3, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 1), createRegion(1f/3, 0, 1f/3, 1), createRegion(2f/3, 0, 1f/3, 1))
                );
            }
            // Four photos. The 2 × 2 grid, a 0.6 main cell beside three 1/3 rows in the 0.4
            // column, and four 0.25 columns.
            case 4: {
                // 4张图：3种布局
                return Arrays.asList(
                    // 1. ★ 2x2 网格
                    createSpec("4_5x4_grid", 4, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 左大右三
                    createSpec("4_5x4_left_big_stack", 4, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 1f/3), createRegion(0.6f, 1f/3, 0.4f, 1f/3), createRegion(0.6f, 2f/3, 0.4f, 1f/3)),
                    // 3. 横向四等分
                    createSpec("4_5x4_columns", 4, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 1), createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Five photos. top3_bottom2 uses 0.5 / 0.5 rows as in 4:3. top_split_bottom takes the
            // 16:9 numbers: 0.45 / 0.55 on top, 0.5 / 0.25 / 0.25 below, with rows of 0.45 and
            // 0.55. columns_split halves the third 0.25 column, the one at x 0.5.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. ★ 上3下2
                    createSpec("5_5x4_top3_bottom2", 5, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 左二右三
                    createSpec("5_5x4_left_split_right_stack", 5, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.45f, 0.5f), createRegion(0, 0.5f, 0.45f, 0.5f),
                        createRegion(0.45f, 0, 0.55f, 1f/3), createRegion(0.45f, 1f/3, 0.55f, 1f/3), createRegion(0.45f, 2f/3, 0.55f, 1f/3)),
                    // 3. 左大右四堆叠
                    createSpec("5_5x4_right_stack_left_big", 5, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 0.25f), createRegion(0.6f, 0.25f, 0.4f, 0.25f),
                        createRegion(0.6f, 0.5f, 0.4f, 0.25f), createRegion(0.6f, 0.75f, 0.4f, 0.25f)),
                    // 4. 上二下三
                    createSpec("5_5x4_top_split_bottom", 5, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.45f, 0.45f), createRegion(0.45f, 0, 0.55f, 0.45f),
                        createRegion(0, 0.45f, 0.5f, 0.55f), createRegion(0.5f, 0.45f, 0.25f, 0.55f), createRegion(0.75f, 0.45f, 0.25f, 0.55f)),
                    // 5. 四列，第三列上下分割
                    createSpec("5_5x4_columns_split", 5, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Six photos. grid is thirds by halves. top_split is four 0.25 cells in a 0.4 row over
            // two halves in a 0.6 row.
            case 6: {
                // 6张图：2种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_5x4_grid", 6, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. 上四下二
                    createSpec("6_5x4_top_split", 6, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.25f, 0.4f), createRegion(0.25f, 0, 0.25f, 0.4f), createRegion(0.5f, 0, 0.25f, 0.4f), createRegion(0.75f, 0, 0.25f, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.6f), createRegion(0.5f, 0.4f, 0.5f, 0.6f))
                );
            }
            // Seven photos. Two rows of thirds over a full bottom half, and five 0.2 columns with
            // the second and fourth halved.
            case 7: {
                // 7张图：2种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_5x4_grid_with_bottom", 7, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 五列竖条，两列上下分割
                    createSpec("7_5x4_columns_split", 7, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1))
                );
            }
            // Eight photos. A 4 × 2 grid, and bands of 0.2, 0.2, 0.3 and 0.3 holding 1, 4, 2 and 1
            // cells.
            case 8: {
                // 8张图：2种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_5x4_grid", 8, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. 顶条+四+二+底条
                    createSpec("8_5x4_top_split", 8, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1, 0.2f),
                        createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0.25f, 0.2f, 0.25f, 0.2f), createRegion(0.5f, 0.2f, 0.25f, 0.2f), createRegion(0.75f, 0.2f, 0.25f, 0.2f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 1, 0.3f))
                );
            }
            // Nine photos. The 3 × 3 grid, and the ring whose fifth cell is the 0.6 × 0.6 centre
            // at x and y 0.2 to 0.8.
            case 9: {
                // 9张图：2种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_5x4_grid", 9, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. 环绕主图
                    createSpec("9_5x4_ring", 9, AspectRatio.LANDSCAPE_5_4, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.2f, 0.6f), createRegion(0.2f, 0.2f, 0.6f, 0.6f), createRegion(0.8f, 0.2f, 0.2f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 2:3 竖向 =============
    private static List<LayoutSpec> layouts2x3(int count) {
        // 2:3 portrait builder; names carry "2x3" and the ratio is PORTRAIT_2_3. On a tall canvas,
        // if fractions scale its sides, a full-width 0.5 row is 2 by 1.5 units, so stacked layouts
        // give wider cells than they would on a square.
        switch (count) {
            // Two photos. bottom_overlay is listed first here. Its coordinates are the same as the
            // square set's third layout: a small cell at x 0.25 to 0.75, y 0.15 to 0.35, and a
            // full bottom half that does not touch it. Stacked and side-by-side halves follow.
            case 2: {
                // 2张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上窄条+下宽
                    createSpec("2_2x3_bottom_overlay", 2, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0.25f, 0.15f, 0.5f, 0.2f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 上下并排
                    createSpec("2_2x3_rows", 2, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 3. 左右并排
                    createSpec("2_2x3_columns", 2, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1))
                );
            }
            // Three photos. top_2 is two 0.5 squares of the grid over a full bottom half.
            // right_big lists its 2/3 × 1 cell last. top_big is a full top half over two halves.
            // rows is three 1/3 bands.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上二下一
                    createSpec("3_2x3_top_2", 3, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. ★ 右大左二
                    createSpec("3_2x3_right_big", 3, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1)),
                    // 3. 上一下二对称
                    createSpec("3_2x3_top_big", 3, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 4. 上下三等分横条
                    createSpec("3_2x3_rows", 3, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1, 1f/3), createRegion(0, 1f/3, 1, 1f/3), createRegion(0, 2f/3, 1, 1f/3))
                );
            }
            // Four photos. rows is four 0.25 bands and grid is 2 × 2. top_big_middle_split stacks
            // thirds: a full band, two halves, then another full band, 1 + 2 + 1. left_stack lists
            // its three 1/3 cells before the 2/3 main cell. right_stack puts the 2/3 cell on the
            // left and lists it first.
            case 4: {
                // 4张图：5种布局
                return Arrays.asList(
                    // 1. ★ 上下四行排列
                    createSpec("4_2x3_rows", 4, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1, 0.25f), createRegion(0, 0.25f, 1, 0.25f),
                        createRegion(0, 0.5f, 1, 0.25f), createRegion(0, 0.75f, 1, 0.25f)),
                    // 2. ★ 2x2 网格
                    createSpec("4_2x3_grid", 4, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 3. 上一中二下一
                    createSpec("4_2x3_top_big_middle_split", 4, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 1, 1f/3)),
                    // 4. 左三右大
                    createSpec("4_2x3_left_stack", 4, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(0, 2f/3, 1f/3, 1f/3),
                        createRegion(1f/3, 0, 2f/3, 1)),
                    // 5. 左大右三
                    createSpec("4_2x3_right_stack", 4, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 2f/3, 1),
                        createRegion(2f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3))
                );
            }
            // Five photos. top2_bottom3 uses 0.4 / 0.6 rows, with 0.33, 0.33 and 0.34 widths
            // below. left_stack_right_big has a full-height 0.35 left cell, listed first, and four
            // 0.25 rows in the 0.65 right part. columns_split uses 0.33 / 0.33 / 0.34 columns with
            // 1, 2 and 2 cells. center_big puts a 0.5-wide cell at x 0.25 to 0.75, y 0.4 to 0.75,
            // and two 0.35-wide cells at the bottom corners, so the bottom span x 0.35 to 0.65
            // holds no cell.
            case 5: {
                // 5张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上二下三
                    createSpec("5_2x3_top2_bottom3", 5, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 0.4f), createRegion(0.5f, 0, 0.5f, 0.4f),
                        createRegion(0, 0.4f, 0.33f, 0.6f), createRegion(0.33f, 0.4f, 0.33f, 0.6f), createRegion(0.66f, 0.4f, 0.34f, 0.6f)),
                    // 2. ★ 左一右四
                    createSpec("5_2x3_left_stack_right_big", 5, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.35f, 1),
                        createRegion(0.35f, 0, 0.65f, 0.25f), createRegion(0.35f, 0.25f, 0.65f, 0.25f),
                        createRegion(0.35f, 0.5f, 0.65f, 0.25f), createRegion(0.35f, 0.75f, 0.65f, 0.25f)),
                    // 3. 左一大+中右各二
                    createSpec("5_2x3_columns_split", 5, AspectRatio.PORTRAIT_2_3, false,
                        // 左列一大
                        createRegion(0, 0, 0.33f, 1),
                        // 中列二行
                        createRegion(0.33f, 0, 0.33f, 0.5f), createRegion(0.33f, 0.5f, 0.33f, 0.5f),
                        // 右列二行
                        createRegion(0.66f, 0, 0.34f, 0.5f), createRegion(0.66f, 0.5f, 0.34f, 0.5f)),
                    // 4. 上二中一下二
                    createSpec("5_2x3_center_big", 5, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 0.4f), createRegion(0.5f, 0, 0.5f, 0.4f),
                        createRegion(0.25f, 0.4f, 0.5f, 0.35f),
                        createRegion(0, 0.75f, 0.35f, 0.25f), createRegion(0.65f, 0.75f, 0.35f, 0.25f))
                );
            }
            // Six photos. Three columns by two rows, then two columns by three rows.
            case 6: {
                // 6张图：2种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_2x3_grid", 6, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. ★ 两列三行
                    createSpec("6_2x3_columns", 6, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 1f/3), createRegion(0.5f, 0, 0.5f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 0.5f, 1f/3), createRegion(0.5f, 2f/3, 0.5f, 1f/3))
                );
            }
            // Seven photos. These reuse the square set's coordinates for grid_with_bottom,
            // columns_split and top_rows.
            case 7: {
                // 7张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_2x3_grid_with_bottom", 7, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 五列竖条，两列上下分割
                    createSpec("7_2x3_columns_split", 7, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1)),
                    // 3. 上四中二下一
                    createSpec("7_2x3_top_rows", 7, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Eight photos: one layout, two 0.5 columns by four 0.25 rows, listed left then right
            // within each row.
            case 8: {
                // 8张图：1种布局
                return Arrays.asList(
                    // 1. ★ 两列四行网格
                    createSpec("8_2x3_grid", 8, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 0.5f, 0.25f), createRegion(0.5f, 0, 0.5f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 0.5f, 0.25f), createRegion(0.5f, 0.5f, 0.5f, 0.25f),
                        createRegion(0, 0.75f, 0.5f, 0.25f), createRegion(0.5f, 0.75f, 0.5f, 0.25f))
                );
            }
            // Nine photos: only the 3 × 3 grid of thirds.
            case 9: {
                // 9张图：1种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_2x3_grid", 9, AspectRatio.PORTRAIT_2_3, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 3:4 竖向 =============
    private static List<LayoutSpec> layouts3x4(int count) {
        // 3:4 portrait builder; names carry "3x4" and the ratio is PORTRAIT_3_4. It offers up to
        // four layouts per count.
        switch (count) {
            // Two photos: stacked halves first, then side-by-side halves.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 上下堆叠
                    createSpec("2_3x4_rows", 2, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 左右并排
                    createSpec("2_3x4_columns", 2, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1))
                );
            }
            // Three photos. In bottom_overlay the third cell lies inside the second. It spans x
            // 1/3 to 2/3 and y 0.5833333 to about 0.9166667 (0.5833333 + 1/3). That leaves a
            // margin of about 0.0833333 above and below it within the bottom half (0.5833333 −
            // 0.5, and 1 − 0.9166667). The others are top_big, left_big with a 2/3 cell listed
            // first, and three 1/3 bands.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上大下二对称
                    createSpec("3_3x4_top_big", 3, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 上下两半+下方叠加小图
                    createSpec("3_3x4_bottom_overlay", 3, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f), createRegion(1f/3, 0.5833333f, 1f/3, 1f/3)),
                    // 3. 左大右二
                    createSpec("3_3x4_left_big", 3, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 4. 上下三等分横条
                    createSpec("3_3x4_rows", 3, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 1f/3), createRegion(0, 1f/3, 1, 1f/3), createRegion(0, 2f/3, 1, 1f/3))
                );
            }
            // Four photos. left_stack has a 0.3 left cell and a 0.7 column of rows 0.33, 0.33 and
            // 0.34. Here the last row takes the extra 0.01, unlike the square set's right_stack,
            // where the middle row does. The 2 × 2 grid and four 0.25 bands complete the set.
            case 4: {
                // 4张图：3种布局
                return Arrays.asList(
                    // 1. 2x2 网格
                    createSpec("4_3x4_grid", 4, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 左一右三
                    createSpec("4_3x4_left_stack", 4, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.3f, 1),
                        createRegion(0.3f, 0, 0.7f, 0.33f), createRegion(0.3f, 0.33f, 0.7f, 0.33f), createRegion(0.3f, 0.66f, 0.7f, 0.34f)),
                    // 3. 上下四等分横条
                    createSpec("4_3x4_rows", 4, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.25f), createRegion(0, 0.25f, 1, 0.25f),
                        createRegion(0, 0.5f, 1, 0.25f), createRegion(0, 0.75f, 1, 0.25f))
                );
            }
            // Five photos. left_big_stack is a 0.45 cell beside four 0.25 rows, 0.55 wide. The
            // layout named grid is three thirds in a 0.4 row over two halves in a 0.6 row.
            // right_big_stack lists its four 0.3-wide left cells before the 0.7 main cell. rows is
            // five 0.2 bands.
            case 5: {
                // 5张图：4种布局
                return Arrays.asList(
                    // 1. ★ 左大右四
                    createSpec("5_3x4_left_big_stack", 5, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.45f, 1),
                        createRegion(0.45f, 0, 0.55f, 0.25f), createRegion(0.45f, 0.25f, 0.55f, 0.25f),
                        createRegion(0.45f, 0.5f, 0.55f, 0.25f), createRegion(0.45f, 0.75f, 0.55f, 0.25f)),
                    // 2. ★ 上三下二
                    createSpec("5_3x4_grid", 5, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 0.4f), createRegion(1f/3, 0, 1f/3, 0.4f), createRegion(2f/3, 0, 1f/3, 0.4f),
                        createRegion(0, 0.4f, 0.5f, 0.6f), createRegion(0.5f, 0.4f, 0.5f, 0.6f)),
                    // 3. ★ 右大左四
                    createSpec("5_3x4_right_big_stack", 5, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.3f, 0.25f), createRegion(0, 0.25f, 0.3f, 0.25f), createRegion(0, 0.5f, 0.3f, 0.25f), createRegion(0, 0.75f, 0.3f, 0.25f),
                        createRegion(0.3f, 0, 0.7f, 1)),
                    // 4. 上下五等分横条
                    createSpec("5_3x4_rows", 5, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.2f), createRegion(0, 0.2f, 1, 0.2f), createRegion(0, 0.4f, 1, 0.2f),
                        createRegion(0, 0.6f, 1, 0.2f), createRegion(0, 0.8f, 1, 0.2f))
                );
            }
            // Six photos. Three columns by two rows, and two 0.5 columns by three 1/3 rows.
            case 6: {
                // 6张图：2种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_3x4_grid", 6, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. ★ 两列三行
                    createSpec("6_3x4_columns", 6, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.5f, 1f/3), createRegion(0.5f, 0, 0.5f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 0.5f, 1f/3), createRegion(0.5f, 2f/3, 0.5f, 1f/3))
                );
            }
            // Seven photos. These reuse the square set's coordinates for grid_with_bottom,
            // columns_split and top_rows.
            case 7: {
                // 7张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_3x4_grid_with_bottom", 7, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 五列竖条，两列上下分割
                    createSpec("7_3x4_columns_split", 7, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1)),
                    // 3. 上四中二下一
                    createSpec("7_3x4_top_rows", 7, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.25f, 0.25f), createRegion(0.25f, 0, 0.25f, 0.25f), createRegion(0.5f, 0, 0.25f, 0.25f), createRegion(0.75f, 0, 0.25f, 0.25f),
                        createRegion(0, 0.25f, 0.5f, 0.25f), createRegion(0.5f, 0.25f, 0.5f, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f))
                );
            }
            // Eight photos. A 4 × 2 grid, and bands of 0.2, 0.2, 0.3 and 0.3 holding 1, 4, 2 and 1
            // cells.
            case 8: {
                // 8张图：2种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_3x4_grid", 8, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. 顶条+四+二+底条
                    createSpec("8_3x4_top_split", 8, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.2f),
                        createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0.25f, 0.2f, 0.25f, 0.2f), createRegion(0.5f, 0.2f, 0.25f, 0.2f), createRegion(0.75f, 0.2f, 0.25f, 0.2f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 1, 0.3f))
                );
            }
            // Nine photos. grid is thirds. ring uses 0.2 / 0.6 / 0.2, and ring_compact uses 0.25 /
            // 0.5 / 0.25, with the centre as the fifth cell in both. top_big_bottom_grid is a full
            // top half, listed first, over two rows of four 0.25 squares of the grid: 1 + 4 + 4.
            case 9: {
                // 9张图：4种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_3x4_grid", 9, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. ★ 环绕主图
                    createSpec("9_3x4_ring", 9, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.2f, 0.6f), createRegion(0.2f, 0.2f, 0.6f, 0.6f), createRegion(0.8f, 0.2f, 0.2f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f)),
                    // 3. 紧凑环绕主图
                    createSpec("9_3x4_ring_compact", 9, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 0.25f, 0.5f), createRegion(0.25f, 0.25f, 0.5f, 0.5f), createRegion(0.75f, 0.25f, 0.25f, 0.5f),
                        createRegion(0, 0.75f, 1f/3, 0.25f), createRegion(1f/3, 0.75f, 1f/3, 0.25f), createRegion(2f/3, 0.75f, 1f/3, 0.25f)),
                    // 4. 上大下两行四列
                    createSpec("9_3x4_top_big_bottom_grid", 9, AspectRatio.PORTRAIT_3_4, false,
                        createRegion(0, 0, 1, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.25f), createRegion(0.25f, 0.5f, 0.25f, 0.25f), createRegion(0.5f, 0.5f, 0.25f, 0.25f), createRegion(0.75f, 0.5f, 0.25f, 0.25f),
                        createRegion(0, 0.75f, 0.25f, 0.25f), createRegion(0.25f, 0.75f, 0.25f, 0.25f), createRegion(0.5f, 0.75f, 0.25f, 0.25f), createRegion(0.75f, 0.75f, 0.25f, 0.25f))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 4:5 竖向 =============
    private static List<LayoutSpec> layouts4x5(int count) {
        // 4:5 portrait builder; names carry "4x5" and the ratio is PORTRAIT_4_5. Its coordinates
        // largely match the 3:4 and 16:9 sets, with only the names and the ratio changed.
        switch (count) {
            // Two photos: stacked halves first, then side-by-side halves.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 上下堆叠
                    createSpec("2_4x5_rows", 2, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 左右并排
                    createSpec("2_4x5_columns", 2, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.5f, 1), createRegion(0.5f, 0, 0.5f, 1))
                );
            }
            // Three photos. A full top half over two halves; a 2/3 left cell, listed first, beside
            // two 0.5 rows; and three 1/3 bands.
            case 3: {
                // 3张图：3种布局
                return Arrays.asList(
                    // 1. ★ 上一下二对称
                    createSpec("3_4x5_top_big", 3, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1, 0.5f), createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. ★ 左大右二
                    createSpec("3_4x5_left_big", 3, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 2f/3, 1), createRegion(2f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 3. 上下三等分横条
                    createSpec("3_4x5_rows", 3, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1, 1f/3), createRegion(0, 1f/3, 1, 1f/3), createRegion(0, 2f/3, 1, 1f/3))
                );
            }
            // Four photos. The coordinates are identical to the 3:4 set: a 2 × 2 grid, a 0.3 cell
            // beside 0.33 / 0.33 / 0.34 rows, and four bands.
            case 4: {
                // 4张图：3种布局
                return Arrays.asList(
                    // 1. 2x2 网格
                    createSpec("4_4x5_grid", 4, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 左一右三
                    createSpec("4_4x5_left_stack", 4, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.3f, 1),
                        createRegion(0.3f, 0, 0.7f, 0.33f), createRegion(0.3f, 0.33f, 0.7f, 0.33f), createRegion(0.3f, 0.66f, 0.7f, 0.34f)),
                    // 3. 上下四等分横条
                    createSpec("4_4x5_rows", 4, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1, 0.25f), createRegion(0, 0.25f, 1, 0.25f),
                        createRegion(0, 0.5f, 1, 0.25f), createRegion(0, 0.75f, 1, 0.25f))
                );
            }
            // Five photos. top3_bottom2 keeps 0.5 / 0.5 rows. left_split_right_stack splits the
            // width 0.45 / 0.55. right_stack_left_big is a 0.6 cell beside four 0.25 rows.
            // top_split_bottom uses 0.45 / 0.55 on top, 0.5 / 0.25 / 0.25 below, and rows of 0.45
            // and 0.55. columns_split halves the third column.
            case 5: {
                // 5张图：5种布局
                return Arrays.asList(
                    // 1. ★ 上3下2
                    createSpec("5_4x5_top3_bottom2", 5, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. ★ 左二右三
                    createSpec("5_4x5_left_split_right_stack", 5, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.45f, 0.5f),  // 左上
                        createRegion(0, 0.5f, 0.45f, 0.5f),  // 左下
                        createRegion(0.45f, 0, 0.55f, 1f/3),  // 右上
                        createRegion(0.45f, 1f/3, 0.55f, 1f/3),  // 右中
                        createRegion(0.45f, 2f/3, 0.55f, 1f/3)),  // 右下
                    // 3. 左大右四堆叠
                    createSpec("5_4x5_right_stack_left_big", 5, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.6f, 1),
                        createRegion(0.6f, 0, 0.4f, 0.25f), createRegion(0.6f, 0.25f, 0.4f, 0.25f),
                        createRegion(0.6f, 0.5f, 0.4f, 0.25f), createRegion(0.6f, 0.75f, 0.4f, 0.25f)),
                    // 4. 上二下三
                    createSpec("5_4x5_top_split_bottom", 5, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.45f, 0.45f),  // 左上
                        createRegion(0.45f, 0, 0.55f, 0.45f),  // 右上
                        createRegion(0, 0.45f, 0.5f, 0.55f),  // 左下大
                        createRegion(0.5f, 0.45f, 0.25f, 0.55f),  // 中下
                        createRegion(0.75f, 0.45f, 0.25f, 0.55f)),  // 右下
                    // 5. 四列，第三列上下分割
                    createSpec("5_4x5_columns_split", 5, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.25f, 1), createRegion(0.25f, 0, 0.25f, 1), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f),
                        createRegion(0.75f, 0, 0.25f, 1))
                );
            }
            // Six photos. Three columns by two rows, and two columns by three rows.
            case 6: {
                // 6张图：2种布局
                return Arrays.asList(
                    // 1. ★ 三列两行网格
                    createSpec("6_4x5_grid", 6, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(1f/3, 0, 1f/3, 0.5f), createRegion(2f/3, 0, 1f/3, 0.5f),
                        createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0.5f, 1f/3, 0.5f), createRegion(2f/3, 0.5f, 1f/3, 0.5f)),
                    // 2. ★ 两列三行
                    createSpec("6_4x5_columns", 6, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.5f, 1f/3), createRegion(0.5f, 0, 0.5f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 0.5f, 1f/3), createRegion(0.5f, 2f/3, 0.5f, 1f/3))
                );
            }
            // Seven photos. Two rows of thirds over a full half, and five 0.2 columns with the
            // second and fourth halved at y 0.5.
            case 7: {
                // 7张图：2种布局
                return Arrays.asList(
                    // 1. ★ 上两行三列+下大图
                    createSpec("7_4x5_grid_with_bottom", 7, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1f/3, 0.25f), createRegion(1f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0, 1f/3, 0.25f),
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1, 0.5f)),
                    // 2. 五列竖条，两列上下分割
                    createSpec("7_4x5_columns_split", 7, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.2f, 1), createRegion(0.2f, 0, 0.2f, 0.5f), createRegion(0.2f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.4f, 0, 0.2f, 1), createRegion(0.6f, 0, 0.2f, 0.5f), createRegion(0.6f, 0.5f, 0.2f, 0.5f),
                        createRegion(0.8f, 0, 0.2f, 1))
                );
            }
            // Eight photos. A 4 × 2 grid, and the 0.2 / 0.2 / 0.3 / 0.3 banded layout with 1, 4, 2
            // and 1 cells.
            case 8: {
                // 8张图：2种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_4x5_grid", 8, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. 顶条+四+二+底条
                    createSpec("8_4x5_top_split", 8, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1, 0.2f),
                        createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0.25f, 0.2f, 0.25f, 0.2f), createRegion(0.5f, 0.2f, 0.25f, 0.2f), createRegion(0.75f, 0.2f, 0.25f, 0.2f),
                        createRegion(0, 0.4f, 0.5f, 0.3f), createRegion(0.5f, 0.4f, 0.5f, 0.3f),
                        createRegion(0, 0.7f, 1, 0.3f))
                );
            }
            // Nine photos. The 3 × 3 grid and the 0.2 / 0.6 / 0.2 ring, whose large cell is fifth.
            case 9: {
                // 9张图：2种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_4x5_grid", 9, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. ★ 环绕主图
                    createSpec("9_4x5_ring", 9, AspectRatio.PORTRAIT_4_5, false,
                        createRegion(0, 0, 1f/3, 0.2f), createRegion(1f/3, 0, 1f/3, 0.2f), createRegion(2f/3, 0, 1f/3, 0.2f),
                        createRegion(0, 0.2f, 0.2f, 0.6f), createRegion(0.2f, 0.2f, 0.6f, 0.6f), createRegion(0.8f, 0.2f, 0.2f, 0.6f),
                        createRegion(0, 0.8f, 1f/3, 0.2f), createRegion(1f/3, 0.8f, 1f/3, 0.2f), createRegion(2f/3, 0.8f, 1f/3, 0.2f))
                );
            }
            // Counts outside 2 to 9 fall to the empty list here.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 9:16 竖向 =============
    private static List<LayoutSpec> layouts9x16(int count) {
        // 9:16 portrait builder; names carry "9x16" and the ratio is PORTRAIT_9_16. It has no case
        // 5, so five photos join 0, 1 and counts above 9 in the empty default. If fractions scale
        // its sides, a half-height full-width cell is 9 by 8 units.
        switch (count) {
            // Two photos: stacked halves first, then side-by-side halves, written with explicit 1f
            // widths that equal 1.
            case 2: {
                // 2张图：2种布局
                return Arrays.asList(
                    // 1. ★ 上下堆叠
                    createSpec("2_9x16_rows", 2, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 0.5f), createRegion(0, 0.5f, 1f, 0.5f)),
                    // 2. 左右并排
                    createSpec("2_9x16_columns", 2, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.5f, 1f), createRegion(0.5f, 0, 0.5f, 1f))
                );
            }
            // Three photos. top_big is a full top half over two halves. right_big lists its 2/3
            // cell last. top_2 is two halves over a full bottom half. rows is three 1/3 bands.
            case 3: {
                // 3张图：4种布局
                return Arrays.asList(
                    // 1. ★ 上一下二
                    createSpec("3_9x16_top_big", 3, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 0.5f), createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 2. 右大左二
                    createSpec("3_9x16_right_big", 3, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f/3, 0.5f), createRegion(0, 0.5f, 1f/3, 0.5f), createRegion(1f/3, 0, 2f/3, 1)),
                    // 3. 上二下一
                    createSpec("3_9x16_top_2", 3, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0, 0.5f, 1f, 0.5f)),
                    // 4. 上下三等分横条
                    createSpec("3_9x16_rows", 3, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 1f/3), createRegion(0, 1f/3, 1f, 1f/3), createRegion(0, 2f/3, 1f, 1f/3))
                );
            }
            // Four photos. top_left_big puts a 2/3 × 0.5 cell beside two 1/3 × 0.25 cells, with a
            // full bottom half: 1 + 2 + 1. middle_split stacks thirds as one, two, one. grid is 2
            // × 2, and rows is four 0.25 bands.
            case 4: {
                // 4张图：4种布局
                return Arrays.asList(
                    // 1. ★ 左上大图+右上两小+下大图
                    createSpec("4_9x16_top_left_big", 4, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 2f/3, 0.5f),
                        createRegion(2f/3, 0, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),
                        createRegion(0, 0.5f, 1f, 0.5f)),
                    // 2. ★ 网格
                    createSpec("4_9x16_grid", 4, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.5f, 0.5f), createRegion(0.5f, 0, 0.5f, 0.5f),
                        createRegion(0, 0.5f, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 3. 上一中二下一
                    createSpec("4_9x16_middle_split", 4, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 1f, 1f/3)),
                    // 4. 上下四等分横条
                    createSpec("4_9x16_rows", 4, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 0.25f), createRegion(0, 0.25f, 1f, 0.25f),
                        createRegion(0, 0.5f, 1f, 0.25f), createRegion(0, 0.75f, 1f, 0.25f))
                );
            }
            // Six photos: one layout, two 0.5 columns by three 1/3 rows.
            case 6: {
                // 6张图：1种布局
                return Arrays.asList(
                    // 1. ★ 两列三行
                    createSpec("6_9x16_columns", 6, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.5f, 1f/3), createRegion(0.5f, 0, 0.5f, 1f/3),
                        createRegion(0, 1f/3, 0.5f, 1f/3), createRegion(0.5f, 1f/3, 0.5f, 1f/3),
                        createRegion(0, 2f/3, 0.5f, 1f/3), createRegion(0.5f, 2f/3, 0.5f, 1f/3))
                );
            }
            // Seven photos. The first stacks a 0.25 strip, a row of three thirds, then two thirds
            // 0.25 tall beside a right third 0.5 tall from y 0.5 to 1. The first two cells of that
            // last band end at y 0.75. left_stack_right_grid is a 0.4 column of rows 0.33, 0.33
            // and 0.34 beside a 0.6 column of four quarters: 3 + 4. vertical_columns uses widths
            // 0.25, 0.25 and 0.5 holding 2, 3 and 2 cells. staggered puts three cells in a 0.2
            // row, two 0.33 cells at x 0.17 to 0.83 in a 0.25 row, and 0.4 / 0.6 cells in the
            // bottom 0.55.
            case 7: {
                // 7张图：4种布局
                return Arrays.asList(
                    // 1. ★ 顶条+两行三列，右下加高
                    createSpec("7_9x16_top_big_middle_grid_bottom_big", 7, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 0.25f),  // 顶条
                        createRegion(0, 0.25f, 1f/3, 0.25f), createRegion(1f/3, 0.25f, 1f/3, 0.25f), createRegion(2f/3, 0.25f, 1f/3, 0.25f),  // 第二行
                        createRegion(0, 0.5f, 1f/3, 0.25f), createRegion(1f/3, 0.5f, 1f/3, 0.25f),
                        createRegion(2f/3, 0.5f, 1f/3, 0.5f)),  // 右下加高
                    // 2. ★ 左三右四
                    createSpec("7_9x16_left_stack_right_grid", 7, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.4f, 0.33f),  // 左上
                        createRegion(0, 0.33f, 0.4f, 0.33f),  // 左中
                        createRegion(0, 0.66f, 0.4f, 0.34f),  // 左下
                        createRegion(0.4f, 0, 0.6f, 0.25f),  // 右上
                        createRegion(0.4f, 0.25f, 0.6f, 0.25f),  // 右中
                        createRegion(0.4f, 0.5f, 0.6f, 0.25f),  // 右下2
                        createRegion(0.4f, 0.75f, 0.6f, 0.25f)),  // 最下
                    // 3. ★ 竖向拼接（左列二中列三右列二）
                    createSpec("7_9x16_vertical_columns", 7, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0, 0.5f, 0.25f, 0.5f),
                        createRegion(0.25f, 0, 0.25f, 0.33f), createRegion(0.25f, 0.33f, 0.25f, 0.33f), createRegion(0.25f, 0.66f, 0.25f, 0.34f),
                        createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),
                    // 4. ★ 错层布局（上小短+下长）
                    createSpec("7_9x16_staggered", 7, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.33f, 0.2f), createRegion(0.33f, 0, 0.34f, 0.2f), createRegion(0.67f, 0, 0.33f, 0.2f),
                        createRegion(0.17f, 0.2f, 0.33f, 0.25f), createRegion(0.5f, 0.2f, 0.33f, 0.25f),
                        createRegion(0, 0.45f, 0.4f, 0.55f), createRegion(0.4f, 0.45f, 0.6f, 0.55f))
                );
            }
            // Eight photos. grid_4x2 is four 0.25 columns by two 0.5 rows. top_big_bottom_mosaic
            // stacks 0.4 + 0.3 + 0.3 with 1, 3 and 4 cells, the middle three being 0.33, 0.34 and
            // 0.33 wide. vertical_strips uses widths 0.2, 0.3 and 0.5 with 3, 3 and 2 cells, rows
            // 0.33, 0.34 and 0.33. diamond_pattern uses five 0.2 bands with 1, 2, 2, 2 and 1 cells
            // placed at varying x offsets.
            case 8: {
                // 8张图：4种布局
                return Arrays.asList(
                    // 1. ★ 四列两行网格
                    createSpec("8_9x16_grid_4x2", 8, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.25f, 0.5f), createRegion(0.25f, 0, 0.25f, 0.5f), createRegion(0.5f, 0, 0.25f, 0.5f), createRegion(0.75f, 0, 0.25f, 0.5f),
                        createRegion(0, 0.5f, 0.25f, 0.5f), createRegion(0.25f, 0.5f, 0.25f, 0.5f), createRegion(0.5f, 0.5f, 0.25f, 0.5f), createRegion(0.75f, 0.5f, 0.25f, 0.5f)),
                    // 2. ★ 上大下 mosaic 布局
                    createSpec("8_9x16_top_big_bottom_mosaic", 8, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f, 0.4f),  // 顶大
                        createRegion(0, 0.4f, 0.33f, 0.3f), createRegion(0.33f, 0.4f, 0.34f, 0.3f), createRegion(0.67f, 0.4f, 0.33f, 0.3f),  // 中三
                        createRegion(0, 0.7f, 0.25f, 0.3f), createRegion(0.25f, 0.7f, 0.25f, 0.3f), createRegion(0.5f, 0.7f, 0.25f, 0.3f), createRegion(0.75f, 0.7f, 0.25f, 0.3f)),  // 下四
                    // 3. ★ 竖向条纹
                    createSpec("8_9x16_vertical_strips", 8, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.2f, 0.33f), createRegion(0, 0.33f, 0.2f, 0.34f), createRegion(0, 0.67f, 0.2f, 0.33f),  // 左列三
                        createRegion(0.2f, 0, 0.3f, 0.33f), createRegion(0.2f, 0.33f, 0.3f, 0.34f), createRegion(0.2f, 0.67f, 0.3f, 0.33f),  // 中列三
                        createRegion(0.5f, 0, 0.5f, 0.5f), createRegion(0.5f, 0.5f, 0.5f, 0.5f)),  // 右列二
                    // 4. ★ 菱形分布
                    createSpec("8_9x16_diamond_pattern", 8, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0.25f, 0, 0.5f, 0.2f),   // 顶中
                        createRegion(0, 0.2f, 0.33f, 0.2f), createRegion(0.67f, 0.2f, 0.33f, 0.2f),  // 中左右
                        createRegion(0.17f, 0.4f, 0.33f, 0.2f), createRegion(0.5f, 0.4f, 0.33f, 0.2f),  // 中中
                        createRegion(0, 0.6f, 0.4f, 0.2f), createRegion(0.6f, 0.6f, 0.4f, 0.2f),  // 中下
                        createRegion(0.25f, 0.8f, 0.5f, 0.2f))  // 底中
                );
            }
            // Nine photos. grid_3x3 uses thirds. center_focus lists its 0.5 × 0.5 centre first;
            // its top and bottom rows of 0.27 + 0.26 + 0.27 = 0.8 span x 0.1 to 0.9, and its two
            // side cells are 0.25 wide at y 0.3 to 0.7. vertical_flow uses columns 0.25, 0.25 and
            // 0.5: the middle column's heights 0.45 + 0.3 + 0.25 = 1, and the left column's three
            // 0.2 cells end at y 0.6. In staircase every cell is 0.2 tall except the last, which
            // is 0.4 tall from y 0.6 to 1.
            case 9: {
                // 9张图：4种布局
                return Arrays.asList(
                    // 1. ★ 3x3 网格
                    createSpec("9_9x16_grid_3x3", 9, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 1f/3, 1f/3), createRegion(1f/3, 0, 1f/3, 1f/3), createRegion(2f/3, 0, 1f/3, 1f/3),
                        createRegion(0, 1f/3, 1f/3, 1f/3), createRegion(1f/3, 1f/3, 1f/3, 1f/3), createRegion(2f/3, 1f/3, 1f/3, 1f/3),
                        createRegion(0, 2f/3, 1f/3, 1f/3), createRegion(1f/3, 2f/3, 1f/3, 1f/3), createRegion(2f/3, 2f/3, 1f/3, 1f/3)),
                    // 2. ★ 中心焦点
                    createSpec("9_9x16_center_focus", 9, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0.25f, 0.25f, 0.5f, 0.5f),  // 中心大图
                        createRegion(0.1f, 0, 0.27f, 0.25f), createRegion(0.37f, 0, 0.26f, 0.25f), createRegion(0.63f, 0, 0.27f, 0.25f),  // 上三
                        createRegion(0.1f, 0.75f, 0.27f, 0.25f), createRegion(0.37f, 0.75f, 0.26f, 0.25f), createRegion(0.63f, 0.75f, 0.27f, 0.25f),  // 下三
                        createRegion(0, 0.3f, 0.25f, 0.4f), createRegion(0.75f, 0.3f, 0.25f, 0.4f)),  // 侧边双竖
                    // 3. ★ 竖向流转
                    createSpec("9_9x16_vertical_flow", 9, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.25f, 0.2f), createRegion(0, 0.2f, 0.25f, 0.2f), createRegion(0, 0.4f, 0.25f, 0.2f),  // 左列三
                        createRegion(0.25f, 0, 0.25f, 0.45f), createRegion(0.25f, 0.45f, 0.25f, 0.3f), createRegion(0.25f, 0.75f, 0.25f, 0.25f),  // 中列三
                        createRegion(0.5f, 0, 0.5f, 0.33f), createRegion(0.5f, 0.33f, 0.5f, 0.34f), createRegion(0.5f, 0.67f, 0.5f, 0.33f)),  // 右列三
                    // 4. ★ 阶梯布局
                    createSpec("9_9x16_staircase", 9, AspectRatio.PORTRAIT_9_16, false,
                        createRegion(0, 0, 0.4f, 0.2f), createRegion(0.1f, 0.2f, 0.4f, 0.2f), createRegion(0.5f, 0.2f, 0.4f, 0.2f),  // 上三
                        createRegion(0.2f, 0.4f, 0.3f, 0.2f), createRegion(0.5f, 0.4f, 0.3f, 0.2f), createRegion(0.8f, 0.4f, 0.2f, 0.2f),  // 中三
                        createRegion(0, 0.6f, 0.5f, 0.2f), createRegion(0.5f, 0.6f, 0.25f, 0.2f), createRegion(0.75f, 0.6f, 0.25f, 0.4f))  // 下三
                );
            }
            // The empty list returned here also covers count 5, since this switch has no case for
            // it.
            default:
                return Collections.emptyList();
        }
    }

    // ============= 辅助方法 =============

    private static LayoutSpec createSpec(String name, int photoCount, AspectRatio recommended,
                                        boolean isNonUniform, NormalizedRect... cells) {
        // Builds one spec from its parts. Arrays.asList wraps the varargs array as a fixed-size
        // list in argument order, so a cell's position in the call is its index in the list. Java
        // creates a fresh array for each varargs call, so no two specs share a backing array.
        // Every caller in this class passes false for isNonUniform. Nothing here checks that the
        // number of cells equals photoCount or that cells stay within 0 to 1; the tables simply
        // state them that way.
        return new LayoutSpec(name, photoCount, recommended, isNonUniform, java.util.Arrays.asList(cells));
    }

    /**
     * Shorthand used by every table above. Its parameters are floats, so integer literals such as
     * 0 and 1 widen to 0.0f and 1.0f. Across the tables the four values act as left, top, width
     * and height in fractions of the canvas; for example, (0.5f, 0, 0.5f, 1) and (0, 0, 0.5f, 1)
     * meet at x 0.5 and together span the full width.
     */
    private static NormalizedRect createRegion(float x, float y, float w, float h) {
        // Passes the four values straight through in the same order, with no clamping or
        // validation, so a table entry's numbers reach the NormalizedRect as written.
        return new NormalizedRect(x, y, w, h);
    }
}
