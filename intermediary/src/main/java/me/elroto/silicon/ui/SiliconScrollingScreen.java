/*
 * Arranges widgets from a subclass into rows inside a vertical band between contentTop and
 * contentBottom, scrolls them with the mouse wheel, and draws a scrollbar when they overflow.
 * Subclasses implement buildContent, which method_25426 calls once the band and column geometry
 * are set. buildContent registers widgets through addRowCenter or addRowLR, which fill the rows
 * and allWidgets lists. No positions are stored per widget: updateWidgetPositions recomputes the
 * geometry and scroll bounds, then places every widget from rows and scrollOffset. It runs after
 * each scroll step and at the start of each render.
 */
package me.elroto.silicon.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Layout engine:
 * - 2-column mode when wide enough: left widgets in the left column, right widgets in the right column
 * - Narrow mode: single centered column, left and right widgets stacked
 * - Scrollable content with scissor clipping + mouse wheel scrolling
 */
public abstract class SiliconScrollingScreen extends class_437 {
    /**
     * The screen passed to field_22787.method_1507 by method_25419.
     */
    protected final class_437 parent;

    protected SiliconScrollingScreen(class_437 parent, class_2561 title) {
        super(title);
        this.parent = parent;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Scroll state
    // ════════════════════════════════════════════════════════════════════════

    protected final List<Row> rows = new ArrayList<>();
    /**
     * Holds every widget registered through the row helpers. allowScrollInteraction compares it by
     * identity against the focused element.
     */
    protected final List<class_339> allWidgets = new ArrayList<>();

    /**
     * These are band bounds in screen pixels. viewHeight is their difference, contentHeight is the
     * sum of row heights and gaps, and maxScroll is how far the rows overrun the band, never below
     * zero.
     */
    protected int contentTop;
    protected int contentBottom;
    protected int contentHeight;
    protected int viewHeight;
    protected int maxScroll;
    protected int scrollOffset;

    // Layout mode (2-column vs 1-column)
    protected boolean twoCol;

    /**
     * computeLayout fills these; the two-column fields are zero in single-column mode.
     */
    protected int xLeft, xRight, wCol;   // 2-col geometry
    protected int xCenter, wCenter;      // center geometry

    // ════════════════════════════════════════════════════════════════════════
    //  Layout constants
    // ════════════════════════════════════════════════════════════════════════

    public static final int ROW_GAP = 4;
    public static final int SECTION_GAP = 8;
    /**
     * Pixels moved per unit of verticalAmount in method_25401.
     */
    public static final int SCROLL_SPEED = 18;
    /**
     * The screen width from which method_25426 starts in two-column mode.
     */
    public static final int MIN_TWO_COL_WIDTH = 360;

    // ════════════════════════════════════════════════════════════════════════
    //  To implement in screens
    // ════════════════════════════════════════════════════════════════════════

    protected abstract void buildContent();

    // ════════════════════════════════════════════════════════════════════════
    //  Init
    // ════════════════════════════════════════════════════════════════════════

    @Override
    protected final void method_25426() {
        // The offset is read before the lists are cleared and written back after buildContent, so
        // any value buildContent sets is overwritten. It is then clamped against the new
        // maxScroll, so a rebuild keeps the position wherever the content still reaches.
        int preservedScroll = scrollOffset;

        rows.clear();
        allWidgets.clear();

        twoCol = (this.field_22789 >= MIN_TWO_COL_WIDTH);

        // Push scrollable area under the centered section header (so it isn't covered)
        contentTop = Math.max(44, this.field_22790 / 6);
        contentBottom = this.field_22790 - 12;

        // Fallbacks for small screen heights
        if (contentBottom <= contentTop + 20) {
            contentTop = 28;
            contentBottom = this.field_22790 - 4;
        }
        // Last fallback: use the whole height. Example: at height 40 the bands 44..28 and 28..36
        // are both too thin, so the band becomes 0..40.
        if (contentBottom <= contentTop + 20) {
            contentTop = 0;
            contentBottom = this.field_22790;
        }

        // Geometry must exist before buildContent, since subclasses can read xLeft, wCol or
        // xCenter while creating widgets.
        computeLayout();

        buildContent();

        scrollOffset = preservedScroll;
        recalcScrollBounds();
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
        updateWidgetPositions();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Layout helpers
    // ════════════════════════════════════════════════════════════════════════

    protected void computeLayout() {
        // Example at width 400: usable = 400 - 10 - 22 = 368, col = (368 - 8) / 2 = 180, xLeft =
        // 10, xRight = 198. A column under 60 pixels drops back to a single column.
        int scrollbarReserve = 12; // extra space reserved for the scrollbar
        int leftPad = 10;
        int rightPad = 10 + scrollbarReserve; // <- bump this to move column away from scrollbar
        int gutter = 8;

        int usable = Math.max(0, this.field_22789 - leftPad - rightPad);

        if (twoCol) {
            int col = (usable - gutter) / 2;
            if (col < 60) {
                twoCol = false;
            } else {
                wCol = col;
                xLeft = leftPad;
                xRight = leftPad + col + gutter;
            }
        }

        // The center width is min(220, usable) but at least 60, so it can exceed usable on very
        // narrow screens. At width 400 it is 220, and xCenter = (400 - 220) / 2 = 90.
        int centerMax = Math.min(260, usable);
        int cw = Math.min(220, centerMax);
        cw = Math.max(60, cw);
        wCenter = cw;
        xCenter = (this.field_22789 - wCenter) / 2;

        if (!twoCol) {
            wCol = 0;
            xLeft = 0;
            xRight = 0;
        }
    }

    /**
     * A center row always uses the center column, in either mode. The widget is also passed to
     * method_37063.
     */
    protected void addRowCenter(class_339 widget, int gapAfter) {
        Row r = new Row();
        r.center = widget;
        r.gapAfter = gapAfter;
        rows.add(r);
        allWidgets.add(widget);
        method_37063(widget);
    }

    /**
     * Either side may be null. Null sides are neither registered nor positioned, and a row with
     * both sides null adds only its gapAfter.
     */
    protected void addRowLR(class_339 left, class_339 right, int gapAfter) {
        Row r = new Row();
        r.left = left;
        r.right = right;
        r.gapAfter = gapAfter;
        rows.add(r);
        if (left != null) {
            allWidgets.add(left);
            method_37063(left);
        }
        if (right != null) {
            allWidgets.add(right);
            method_37063(right);
        }
    }

    /**
     * Example: row heights plus gaps totalling 300 in a 184-pixel band give maxScroll 116; a total
     * of 100 gives 0.
     */
    protected void recalcScrollBounds() {
        viewHeight = Math.max(0, contentBottom - contentTop);

        int h = 0;
        for (Row r : rows) h += rowHeight(r) + r.gapAfter;
        contentHeight = h;

        maxScroll = Math.max(0, contentHeight - viewHeight);
    }

    /**
     * A center widget takes precedence over left and right. Two 20-pixel sides measure 20 in
     * two-column mode and 20 + 4 + 20 = 44 when stacked.
     */
    protected int rowHeight(Row r) {
        if (r == null) return 0;

        if (r.center != null) return r.center.method_25364();

        if (twoCol) {
            int lh = (r.left == null) ? 0 : r.left.method_25364();
            int rh = (r.right == null) ? 0 : r.right.method_25364();
            return Math.max(lh, rh);
        } else {
            // 1-column: stack left + right
            int h = 0;
            if (r.left != null) h += r.left.method_25364();
            if (r.right != null) {
                if (h > 0) h += ROW_GAP;
                h += r.right.method_25364();
            }
            return h;
        }
    }

    /**
     * Reruns computeLayout and recalcScrollBounds so widths and bounds follow the current size
     * before placing anything. twoCol itself is only recomputed from the width in method_25426.
     */
    protected void updateWidgetPositions() {
        computeLayout();
        recalcScrollBounds();

        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);

        // Center content vertically ONLY if everything already fits (and scrolling isn't needed)
        int baseY = contentTop;
        // Example: view 184 and content 100 put baseY 42 below contentTop. Overflowing content
        // starts at contentTop.
        if (maxScroll == 0 && viewHeight > contentHeight) {
            baseY = contentTop + (viewHeight - contentHeight) / 2;
        }

        int yCursor = 0;
        for (Row r : rows) {
            // A row's y is baseY plus the heights of the rows above it, minus scrollOffset, so
            // rows above the band get y values less than contentTop.
            int y = baseY + yCursor - scrollOffset;

            if (r.center != null) {
                r.center.method_46421(xCenter);
                r.center.method_25358(wCenter);
                r.center.method_46419(y);
                yCursor += r.center.method_25364() + r.gapAfter;
                continue;
            }

            if (twoCol) {
                // Both columns share y, and the cursor advances by the taller side.
                int rh = rowHeight(r);

                if (r.left != null) {
                    r.left.method_46421(xLeft);
                    r.left.method_25358(wCol);
                    r.left.method_46419(y);
                }
                if (r.right != null) {
                    r.right.method_46421(xRight);
                    r.right.method_25358(wCol);
                    r.right.method_46419(y);
                }

                yCursor += rh + r.gapAfter;
            } else {
                // The right widget goes under the left one with ROW_GAP between them, or at y when
                // there is no left widget.
                int used = 0;

                if (r.left != null) {
                    r.left.method_46421(xCenter);
                    r.left.method_25358(wCenter);
                    r.left.method_46419(y);
                    used += r.left.method_25364();
                }
                if (r.right != null) {
                    int ry = y + used;
                    if (used > 0) ry += ROW_GAP;
                    r.right.method_46421(xCenter);
                    r.right.method_25358(wCenter);
                    r.right.method_46419(ry);
                    // used ends equal to rowHeight for this row, which keeps the cursor consistent
                    // with recalcScrollBounds.
                    used = (ry - y) + r.right.method_25364();
                }

                yCursor += used + r.gapAfter;
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Scroll
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Allow scroll when:
     * - One of this screen's widgets is currently focused, OR
     * - The cursor is within the content area.
     * Otherwise the event is not handled.
     */
    protected boolean allowScrollInteraction(double mouseX, double mouseY) {
        // A focused widget from this screen captures the wheel even when the cursor is outside the
        // band.
        class_364 focused = this.method_25399();
        if (focused != null) {
            for (class_339 w : allWidgets) {
                if (w == focused) return true;
            }
        }

        // Default: only trap scroll while hovering the actual scroll area.
        return (mouseY >= contentTop && mouseY <= contentBottom);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!allowScrollInteraction(mouseX, mouseY)) return false;

        // When the content fits there is nothing to scroll, so super handles the event.
        if (maxScroll <= 0) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);

        // A verticalAmount of 1 gives delta -18 and moves toward the top. An amount of 0.02 rounds
        // to 0 and falls through to super.
        int delta = (int) Math.round(-verticalAmount * SCROLL_SPEED);
        if (delta != 0) {
            scrollOffset = class_3532.method_15340(scrollOffset + delta, 0, maxScroll);
            updateWidgetPositions();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** Widgets are clipped to the content band, so a press outside it reaches none of them. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The range is half-open: a press exactly at contentBottom is rejected.
        return mouseY >= contentTop && mouseY < contentBottom && super.method_25402(mouseX, mouseY, button);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Slider helpers
    // ════════════════════════════════════════════════════════════════════════

    protected class_357 intSlider(int x, int y, int w, int initial, Consumer<Integer> save, Function<Integer, class_2561> fmt, int min, int max) {

        // Maps initial onto 0..1. Example: initial 5 with min 0 and max 10 gives 0.5. The result
        // is not clamped.
        double init = (double)(initial - min) / (max - min);

        // Height is fixed at 20. The widget is only returned; a row helper must register it.
        return new class_357(x, y, w, 20, fmt.apply(initial), init) {
            // Rebuilds the text from field_22753 mapped back to min..max and rounded. Example:
            // 0.37 over 0..10 gives 3.7, which rounds to 4.
            @Override
            protected void method_25346() {
                method_25355(fmt.apply((int) Math.round(min + this.field_22753 * (max - min))));
            }
            // Hands save the same rounded value the text shows.
            @Override
            protected void method_25344() {
                save.accept((int) Math.round(min + this.field_22753 * (max - min)));
            }
        };
    }

    protected class_357 floatSlider(int x, int y, int w, float initial, Consumer<Float> save, Function<Float, class_2561> fmt, float min, float max) {

        float span = max - min;
        // A zero span would divide by zero, so init starts at 0. Example: initial 1.25 over 0.5..2
        // gives 0.75 / 1.5 = 0.5.
        double init = (span == 0.0f) ? 0.0 : (initial - min) / span;

        // Clamps out-of-range initial values onto the slider ends.
        init = class_3532.method_15350(init, 0.0, 1.0);

        // Unlike intSlider, the value is not rounded; fmt and save receive min + field_22753 *
        // span directly.
        return new class_357(x, y, w, 20, fmt.apply(initial), init) {
            @Override
            protected void method_25346() {
                float v = (float) (min + this.field_22753 * span);
                method_25355(fmt.apply(v));
            }
            @Override
            protected void method_25344() {
                float v = (float) (min + this.field_22753 * span);
                save.accept(v);
            }
        };
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Render
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public void method_25394(class_332 dc, int mouseX, int mouseY, float delta) {
        // Always keep widget positions in sync (safety if size changed without init)
        updateWidgetPositions();

        // Translucent backdrop over the whole screen, drawn before any widget.
        dc.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        // Only super's widget drawing sits between method_44379, given the band bounds, and
        // method_44380. The title and scrollbar are drawn after this pair and stay fixed while
        // content scrolls.
        dc.method_44379(0, contentTop, this.field_22789, contentBottom);
        super.method_25394(dc, mouseX, mouseY, delta);
        dc.method_44380();

        // Title centered horizontally at y 20, above the smallest contentTop of 44 except in the
        // height fallbacks.
        dc.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);

        // Scrollbar
        if (maxScroll > 0 && viewHeight > 0 && contentHeight > 0) {
            // Tuck it slightly in from the edge so it doesn't touch the edge of the screen
            int trackX1 = this.field_22789 - 2;
            // A track three pixels wide, from width - 5 to width - 2, running the height of the
            // band.
            int trackX0 = this.field_22789 - 5;

            dc.method_25294(trackX0, contentTop, trackX1, contentBottom, 0x40000000);

            // The thumb size is proportional to the share visible. Example: view 184, content 300
            // gives floor(0.613 * 184) = 112, clamped to at least 12 and at most viewHeight.
            int barH = (int) Math.floor((viewHeight / (float) contentHeight) * viewHeight);
            barH = Math.max(12, Math.min(viewHeight, barH));

            int barRange = viewHeight - barH;
            int barY = contentTop;
            if (barRange > 0) {
                // Example: with barRange 184 - 112 = 72 and scrollOffset 58 of 116, the thumb sits
                // 36 pixels below contentTop. A range of zero or less keeps it at contentTop.
                barY = contentTop + Math.round((scrollOffset / (float) maxScroll) * barRange);
            }

            dc.method_25294(trackX0, barY, trackX1, barY + barH, 0xA0FFFFFF);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Close - back to parent
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public void method_25419() {
        // Hands parent to field_22787.method_1507.
        field_22787.method_1507(parent);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Internal
    // ════════════════════════════════════════════════════════════════════════

    protected static final class Row {
        /**
         * One layout row. When center is set, left and right are ignored; gapAfter is added below
         * the row in both modes.
         */
        class_339 left;
        class_339 right;
        class_339 center;
        int gapAfter;
    }
}
