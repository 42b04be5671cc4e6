/*
 * Base screen that stacks widgets in rows inside a vertical band below the title, scrolls that
 * band with the mouse wheel and draws a scrollbar beside it. Subclasses add rows in buildContent
 * through addRowCenter and addRowLR; init clears all widgets, sizes the band, runs computeLayout
 * and buildContent, then restores the scroll offset clamped to the new range.
 * updateWidgetPositions recomputes layout and bounds and places every widget from the current
 * offset; it runs after init, after each wheel scroll and on every frame. Wide screens put
 * left/right pairs side by side, narrow ones stack them in the centre column, and closing shows
 * the parent screen again.
 */
package me.elroto.silicon.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class SiliconScrollingScreen extends Screen {

    public static final int ROW_GAP = 4;
    public static final int SECTION_GAP = 8;
    public static final int SCROLL_SPEED = 18;
    /**
     * Width at which left/right rows go side by side; computeLayout can still fall back to one
     * column.
     */
    public static final int MIN_TWO_COL_WIDTH = 360;

    protected final Screen parent;

    public static abstract class SiliconSliderButton extends AbstractSliderButton {
        public SiliconSliderButton(int x, int y, int width, int height, Component text, double value) {
            super(x, y, width, height, text, value);
        }
    }

    /**
     * A row uses either center or the left/right pair; rowHeight and placement test center first,
     * so a row with center ignores left and right.
     */
    protected static final class Row {
        AbstractWidget left;
        AbstractWidget right;
        AbstractWidget center;
        int gapAfter;
    }

    protected final List<Row> rows = new ArrayList<>();
    /**
     * Every widget added through rows, used by allowScrollInteraction to tell whether focus is
     * inside the list.
     */
    protected final List<AbstractWidget> allWidgets = new ArrayList<>();

    protected int contentTop, contentBottom;
    protected int contentHeight, viewHeight, maxScroll;
    /**
     * Pixels the content is shifted up, kept within 0..maxScroll.
     */
    protected int scrollOffset;

    protected boolean twoCol;
    protected int xLeft, xRight, wCol;
    protected int xCenter, wCenter;

    protected SiliconScrollingScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    protected abstract void buildContent();

    @Override
    protected final void init() {
        // Saved before the rebuild and reapplied after, so a re-init keeps the list where it was,
        // clamped to the new range.
        final int preservedScroll = this.scrollOffset;

        this.rows.clear();
        this.allWidgets.clear();
        // Both this class's row lists and the screen's own widget lists are cleared so widgets
        // from a previous init do not linger.
        this.clearWidgets();

        this.twoCol = this.width >= MIN_TWO_COL_WIDTH;

        // Example: height 240 gives top max(44, 40) = 44 and bottom 228. If the band is not more
        // than 20 px tall the margins shrink to 28 and 4; if it still is not, the full height is
        // used.
        this.contentTop = Math.max(44, this.height / 6);
        this.contentBottom = this.height - 12;
        if (this.contentBottom <= this.contentTop + 20) {
            this.contentTop = 28;
            this.contentBottom = this.height - 4;
        }
        if (this.contentBottom <= this.contentTop + 20) {
            this.contentTop = 0;
            this.contentBottom = this.height;
        }

        computeLayout();
        buildContent();

        this.scrollOffset = preservedScroll;
        recalcScrollBounds();
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, this.maxScroll);

        updateWidgetPositions();
    }

    protected void computeLayout() {
        final int scrollbarReserve = 12;
        final int leftPad = 10;
        final int rightPad = leftPad + scrollbarReserve;
        final int gutter = 8;

        // Example: width 400 gives usable 400 - 10 - 22 = 368, col (368 - 8) / 2 = 180, xLeft 10,
        // xRight 198; centre width min(220, 260) = 220 at x 90.
        final int usable = Math.max(0, this.width - leftPad - rightPad);

        if (this.twoCol) {
            final int col = (usable - gutter) / 2;
            // Columns narrower than 60 px drop the screen back to one column.
            if (col < 60) {
                this.twoCol = false;
            } else {
                this.wCol = col;
                this.xLeft = leftPad;
                this.xRight = leftPad + col + gutter;
            }
        }

        int centerMax = Math.min(260, usable);
        int cw = Math.min(220, centerMax);
        // The centre width never goes below 60, so on very narrow screens it can exceed the usable
        // width and xCenter can go negative.
        cw = Math.max(60, cw);
        this.wCenter = cw;
        this.xCenter = (this.width - cw) / 2;

        if (!this.twoCol) {
            this.wCol = 0;
            this.xLeft = 0;
            this.xRight = 0;
        }
    }

    protected void addRowCenter(AbstractWidget widget, int gapAfter) {
        Row r = new Row();
        r.center = widget;
        r.gapAfter = gapAfter;
        rows.add(r);
        allWidgets.add(widget);
        // Registering with the screen gives drawing and input; the Row only records layout.
        addRenderableWidget(widget);
    }

    protected void addRowLR(AbstractWidget left, AbstractWidget right, int gapAfter) {
        Row r = new Row();
        r.left = left;
        r.right = right;
        r.gapAfter = gapAfter;
        rows.add(r);
        // Either side may be null; the row still counts, sized by the side present.
        if (left != null) {
            allWidgets.add(left);
            addRenderableWidget(left);
        }
        if (right != null) {
            allWidgets.add(right);
            addRenderableWidget(right);
        }
    }

    protected void recalcScrollBounds() {
        this.viewHeight = Math.max(0, this.contentBottom - this.contentTop);
        int h = 0;
        for (Row r : rows) {
            // Includes the gap after the last row as well.
            h += rowHeight(r) + r.gapAfter;
        }
        this.contentHeight = h;
        // Example: content 300 and view 184 give maxScroll 116; content that fits gives 0.
        this.maxScroll = Math.max(0, this.contentHeight - this.viewHeight);
    }

    protected int rowHeight(Row r) {
        if (r == null) {
            return 0;
        }
        if (r.center != null) {
            return r.center.getHeight();
        }
        // Two columns take the taller side; one column stacks both with ROW_GAP between, so two 20
        // px buttons make 44.
        if (this.twoCol) {
            int lh = r.left == null ? 0 : r.left.getHeight();
            int rh = r.right == null ? 0 : r.right.getHeight();
            return Math.max(lh, rh);
        } else {
            int h = 0;
            if (r.left != null) {
                h += r.left.getHeight();
            }
            if (r.right != null) {
                if (h > 0) {
                    h += ROW_GAP;
                }
                h += r.right.getHeight();
            }
            return h;
        }
    }

    protected void updateWidgetPositions() {
        // Layout and bounds are recomputed on each call, so size changes since the last init are
        // picked up.
        computeLayout();
        recalcScrollBounds();
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, this.maxScroll);

        int baseY = this.contentTop;
        // Content shorter than the band is centred: view 184 and content 100 put the first row at
        // contentTop + 42.
        if (this.maxScroll == 0 && this.viewHeight > this.contentHeight) {
            baseY = this.contentTop + (this.viewHeight - this.contentHeight) / 2;
        }

        int yCursor = 0;
        for (Row r : this.rows) {
            // Rows scrolled out of the band get positions outside it and are hidden by the scissor
            // in extractRenderState.
            final int y = baseY + yCursor - this.scrollOffset;

            if (r.center != null) {
                r.center.setX(this.xCenter);
                r.center.setWidth(this.wCenter);
                r.center.setY(y);
                yCursor += r.center.getHeight() + r.gapAfter;
                continue;
            }

            if (this.twoCol) {
                final int rh = rowHeight(r);
                if (r.left != null) {
                    r.left.setX(this.xLeft);
                    r.left.setWidth(this.wCol);
                    r.left.setY(y);
                }
                if (r.right != null) {
                    r.right.setX(this.xRight);
                    r.right.setWidth(this.wCol);
                    r.right.setY(y);
                }
                yCursor += rh + r.gapAfter;
            } else {
                int used = 0;
                if (r.left != null) {
                    r.left.setX(this.xCenter);
                    r.left.setWidth(this.wCenter);
                    r.left.setY(y);
                    used += r.left.getHeight();
                }
                if (r.right != null) {
                    int ry = y + used;
                    if (used > 0) {
                        ry += ROW_GAP;
                    }
                    r.right.setX(this.xCenter);
                    r.right.setWidth(this.wCenter);
                    r.right.setY(ry);
                    // Measured from y, so it includes the ROW_GAP and matches rowHeight's stacked
                    // total.
                    used = (ry - y) + r.right.getHeight();
                }
                yCursor += used + r.gapAfter;
            }
        }
    }

    /**
     * Scrolling is allowed wherever the pointer is when a list widget has focus; otherwise only
     * the pointer's vertical position inside the band counts.
     */
    protected boolean allowScrollInteraction(double mouseX, double mouseY) {
        GuiEventListener focused = getFocused();
        if (focused != null) {
            for (AbstractWidget w : allWidgets) {
                if (w == focused) {
                    return true;
                }
            }
        }
        return mouseY >= this.contentTop && mouseY <= this.contentBottom;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!allowScrollInteraction(mouseX, mouseY)) {
            return false;
        }
        // Nothing to scroll, so the event goes to default handling.
        if (this.maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Wheel up gives a positive amount and so a negative delta toward the top; one notch of
        // 1.0 moves 18 px.
        int delta = (int) Math.round(-verticalAmount * SCROLL_SPEED);
        // Amounts small enough to round to 0 fall through to the default handling.
        if (delta != 0) {
            this.scrollOffset = Mth.clamp(this.scrollOffset + delta, 0, this.maxScroll);
            updateWidgetPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** Widgets are clipped to the content band, so a press outside it reaches none of them. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return event.y() >= this.contentTop && event.y() < this.contentBottom && super.mouseClicked(event, doubleClick);
    }

    protected SiliconSliderButton intSlider(int x, int y, int w,
                                            int initial, Consumer<Integer> save,
                                            Function<Integer, Component> fmt,
                                            int min, int max) {
        // Maps the initial value to a 0..1 slider position: 15 in 10..30 gives 0.25.
        double init = (double) (initial - min) / (max - min);
        return new SiliconSliderButton(x, y, w, 20, fmt.apply(initial), init) {
            @Override
            protected void updateMessage() {
                // Converts back and rounds: 0.25 in 10..30 gives 10 + 0.25 * 20 = 15.
                this.setMessage(fmt.apply((int) Math.round(min + this.value * (max - min))));
            }

            @Override
            protected void applyValue() {
                // save receives the same rounded integer the label shows.
                save.accept((int) Math.round(min + this.value * (max - min)));
            }
        };
    }

    protected SiliconSliderButton floatSlider(int x, int y, int w,
                                              float initial, Consumer<Float> save,
                                              Function<Float, Component> fmt,
                                              float min, float max) {
        final float span = max - min;
        // A zero span maps to position 0, and the clamp puts an initial value outside the range at
        // the nearer end.
        double init = (span == 0.0f) ? 0.0 : (initial - min) / span;
        init = Mth.clamp(init, 0.0, 1.0);

        return new SiliconSliderButton(x, y, w, 20, fmt.apply(initial), init) {
            @Override
            protected void updateMessage() {
                float v = (float) (min + this.value * span);
                this.setMessage(fmt.apply(v));
            }

            @Override
            protected void applyValue() {
                // No rounding: save gets the interpolated float as is.
                float v = (float) (min + this.value * span);
                save.accept(v);
            }
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Positioning every frame keeps widgets in step with any scroll or size change since the
        // last event.
        updateWidgetPositions();

        graphics.fill(0, 0, this.width, this.height, 0xB0000000);

        // Widgets are clipped to the band; the title is drawn after the scissor ends so it is not
        // clipped.
        graphics.enableScissor(0, this.contentTop, this.width, this.contentBottom);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.disableScissor();

        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);

        // scrollbar
        if (this.maxScroll > 0 && this.viewHeight > 0 && this.contentHeight > 0) {
            final int trackX1 = this.width - 2;
            final int trackX0 = this.width - 5;

            graphics.fill(trackX0, this.contentTop, trackX1, this.contentBottom, 0x40000000);

            // Bar height is proportional to the visible share: view 184 and content 300 give 112,
            // held between 12 and the view height.
            int barH = (int) Math.floor((this.viewHeight / (float) this.contentHeight) * this.viewHeight);
            barH = Math.max(12, Math.min(this.viewHeight, barH));
            int barRange = this.viewHeight - barH;
            int barY = this.contentTop;
            if (barRange > 0 && this.maxScroll > 0) {
                // Example: range 184 - 112 = 72 and offset 58 of 116 put the bar at contentTop +
                // 36.
                barY = this.contentTop + Math.round((this.scrollOffset / (float) this.maxScroll) * barRange);
            }
            graphics.fill(trackX0, barY, trackX1, barY + barH, 0xA0FFFFFF);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen passed in at construction.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }
}
