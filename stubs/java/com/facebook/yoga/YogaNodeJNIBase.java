// Stand-in for Yoga's YogaNodeJNIBase (com.facebook.yoga:yoga), whose layout runs in a native library
// that can't load here. It keeps the style the app sets and lays the tree out in Java along Yoga's
// flexbox steps: flex basis, lines (wrap), grow and shrink within min/max, justify, align and
// stretch, absolute children, display none, aspect ratio, measured leaves and rounding to pixels.
package com.facebook.yoga;

import static com.facebook.yoga.YogaMeasureMode.AT_MOST;
import static com.facebook.yoga.YogaMeasureMode.EXACTLY;
import static com.facebook.yoga.YogaMeasureMode.UNDEFINED;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class YogaNodeJNIBase extends YogaNode {
    private static final float NAN = YogaConstants.UNDEFINED;
    private static int generation;

    private YogaNodeJNIBase owner;
    private final List<YogaNodeJNIBase> nodes = new ArrayList<>();
    private YogaMeasureFunction measureFunction;
    private boolean dirty = true;

    private YogaFlexDirection flexDirection = YogaFlexDirection.COLUMN;
    private YogaJustify justifyContent = YogaJustify.FLEX_START;
    private YogaAlign alignItems = YogaAlign.STRETCH;
    private YogaAlign alignSelf;
    private YogaPositionType positionType = YogaPositionType.RELATIVE;
    private YogaWrap wrap = YogaWrap.NO_WRAP;
    private YogaOverflow overflow = YogaOverflow.VISIBLE;
    private YogaDisplay display = YogaDisplay.FLEX;
    private float flex = NAN, flexGrow = NAN, flexShrink = NAN, aspectRatio = NAN;
    // index 0 is the horizontal axis (width), 1 the vertical one (height)
    private final YogaValue[] size = new YogaValue[2], minSize = new YogaValue[2], maxSize = new YogaValue[2];
    // by YogaEdge ordinal
    private final YogaValue[] margin = new YogaValue[7], padding = new YogaValue[7], position = new YogaValue[7];

    private float x, y, width = NAN, height = NAN;
    private int cachedGeneration = -1;
    private final List<float[]> cache = new ArrayList<>();

    /**
     * None of the style setters in this stub marks the node dirty, while Yoga's setters dirty the
     * node and its owners whenever a value changes.
     */
    public void setFlexDirection(YogaFlexDirection flexDirection) { this.flexDirection = flexDirection; }
    public void setJustifyContent(YogaJustify justifyContent) { this.justifyContent = justifyContent; }
    public void setAlignItems(YogaAlign alignItems) { this.alignItems = alignItems; }
    public void setAlignSelf(YogaAlign alignSelf) { this.alignSelf = alignSelf; }
    public void setPositionType(YogaPositionType positionType) { this.positionType = positionType; }
    public void setWrap(YogaWrap wrap) { this.wrap = wrap; }
    public void setOverflow(YogaOverflow overflow) { this.overflow = overflow; }
    public void setDisplay(YogaDisplay display) { this.display = display; }
    public void setFlex(float flex) { this.flex = flex; }
    public void setFlexGrow(float flexGrow) { this.flexGrow = flexGrow; }
    public void setFlexShrink(float flexShrink) { this.flexShrink = flexShrink; }
    public void setAspectRatio(float aspectRatio) { this.aspectRatio = aspectRatio; }
    public void setWidth(float width) { size[0] = new YogaValue(width, YogaUnit.POINT); }
    public void setWidthPercent(float percent) { size[0] = new YogaValue(percent, YogaUnit.PERCENT); }
    public void setHeight(float height) { size[1] = new YogaValue(height, YogaUnit.POINT); }
    public void setHeightPercent(float percent) { size[1] = new YogaValue(percent, YogaUnit.PERCENT); }
    public void setMinWidth(float width) { minSize[0] = new YogaValue(width, YogaUnit.POINT); }
    public void setMinHeight(float height) { minSize[1] = new YogaValue(height, YogaUnit.POINT); }
    public void setMinHeightPercent(float percent) { minSize[1] = new YogaValue(percent, YogaUnit.PERCENT); }
    public void setMaxWidth(float width) { maxSize[0] = new YogaValue(width, YogaUnit.POINT); }
    public void setMaxWidthPercent(float percent) { maxSize[0] = new YogaValue(percent, YogaUnit.PERCENT); }
    public void setMargin(YogaEdge edge, float value) { margin[edge.ordinal()] = new YogaValue(value, YogaUnit.POINT); }
    public void setPadding(YogaEdge edge, float value) { padding[edge.ordinal()] = new YogaValue(value, YogaUnit.POINT); }
    public void setPosition(YogaEdge edge, float value) { position[edge.ordinal()] = new YogaValue(value, YogaUnit.POINT); }
    public void setPositionPercent(YogaEdge edge, float percent) { position[edge.ordinal()] = new YogaValue(percent, YogaUnit.PERCENT); }
    public void setMeasureFunction(YogaMeasureFunction measureFunction) { this.measureFunction = measureFunction; }

    /** The style width; AUTO when none is set. */
    public YogaValue getWidth() { return size[0] != null ? size[0] : new YogaValue(NAN, YogaUnit.AUTO); }
    public YogaValue getHeight() { return size[1] != null ? size[1] : new YogaValue(NAN, YogaUnit.AUTO); }

    public void addChildAt(YogaNode child, int i) {
        YogaNodeJNIBase node = (YogaNodeJNIBase) child;
        // A child that already has an owner is added without complaint and nothing is dirtied,
        // unlike Yoga's addChildAt, which throws IllegalStateException for such a child and
        // dirties the node.
        node.owner = this;
        nodes.add(i, node);
    }

    public YogaNodeJNIBase removeChildAt(int i) {
        YogaNodeJNIBase node = nodes.remove(i);
        node.owner = null;
        return node;
    }

    public int indexOf(YogaNode child) { return nodes.indexOf(child); }
    public YogaNodeJNIBase getOwner() { return owner; }
    /**
     * Only this node's flag is set in this stub, whereas Yoga propagates dirtiness up through the
     * owners and allows marking only on nodes with a measure function.
     */
    public void dirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public float getLayoutX() { return x; }
    public float getLayoutY() { return y; }
    public float getLayoutWidth() { return width; }
    public float getLayoutHeight() { return height; }

    /** Lays out this node and its subtree in the given size, as the root. */
    public void calculateLayout(float ownerWidth, float ownerHeight) {
        generation++;
        float[] owner = {ownerWidth, ownerHeight}, s = new float[2];
        YogaMeasureMode[] m = new YogaMeasureMode[2];
        for (int a = 0; a < 2; a++) {
            s[a] = resolve(size[a], owner[a]);
            float max = resolve(maxSize[a], owner[a]);
            m[a] = !Float.isNaN(s[a]) ? EXACTLY : max >= 0 ? AT_MOST : Float.isNaN(owner[a]) ? UNDEFINED : EXACTLY;
            if (Float.isNaN(s[a])) s[a] = max >= 0 ? max : owner[a] - margins(a);
        }
        float[] r = layout(s[0], m[0], s[1], m[1], ownerWidth, ownerHeight, true);
        width = r[0];
        height = r[1];
        x = margin(0, false) + relative(0, ownerWidth);
        y = margin(1, false) + relative(1, ownerHeight);
        round(0, 0);
    }

    private static YogaValue edge(YogaValue[] values, int axis, boolean trailing) {
        YogaValue v = values[axis == 0 ? (trailing ? 2 : 0) : (trailing ? 3 : 1)];
        if (v == null) v = values[4 + axis];
        return v != null ? v : values[6];
    }

    private static float resolve(YogaValue v, float ref) {
        if (v == null || v.unit == YogaUnit.AUTO) return NAN;
        return v.unit == YogaUnit.PERCENT ? v.value * ref / 100 : v.value;
    }

    private float margin(int axis, boolean trailing) {
        float m = resolve(edge(margin, axis, trailing), 0);
        return Float.isNaN(m) ? 0 : m;
    }

    private float padding(int axis, boolean trailing) {
        float p = resolve(edge(padding, axis, trailing), 0);
        return Float.isNaN(p) ? 0 : p;
    }

    private float margins(int axis) { return margin(axis, false) + margin(axis, true); }
    private float paddings(int axis) { return padding(axis, false) + padding(axis, true); }
    private float grow() { return !Float.isNaN(flexGrow) ? flexGrow : flex > 0 ? flex : 0; }
    private float shrink() { return !Float.isNaN(flexShrink) ? flexShrink : flex < 0 ? -flex : 0; }
    private YogaAlign align(YogaNodeJNIBase child) { return child.alignSelf != null ? child.alignSelf : alignItems; }

    /** Offset of a relatively positioned node. */
    private float relative(int axis, float ref) {
        float lead = resolve(edge(position, axis, false), ref), trail = resolve(edge(position, axis, true), ref);
        return !Float.isNaN(lead) ? lead : !Float.isNaN(trail) ? -trail : 0;
    }

    /** v within the min and max size, and no less than the padding. */
    private float bound(int axis, float v, float ref) {
        float max = resolve(maxSize[axis], ref), min = resolve(minSize[axis], ref);
        if (max >= 0 && v > max) v = max;
        if (min >= 0 && v < min) v = min;
        return Math.max(v, paddings(axis));
    }

    private float[] layoutAxes(int main, float mainSize, YogaMeasureMode mainMode, float crossSize, YogaMeasureMode crossMode, float[] inner, boolean perform) {
        return main == 0 ? layout(mainSize, mainMode, crossSize, crossMode, inner[0], inner[1], perform)
                : layout(crossSize, crossMode, mainSize, mainMode, inner[0], inner[1], perform);
    }

    /**
     * Size of this node (margins excluded) in a box of w x h under the given modes; ref is the
     * owner's inner size that percentages refer to. With perform, the children's frames are set.
     */
    private float[] layout(float w, YogaMeasureMode wm, float h, YogaMeasureMode hm, float refW, float refH, boolean perform) {
        float maxW = resolve(maxSize[0], refW), maxH = resolve(maxSize[1], refH);
        if (maxW >= 0) { w = wm == UNDEFINED ? maxW : Math.min(w, maxW); if (wm == UNDEFINED) wm = AT_MOST; }
        if (maxH >= 0) { h = hm == UNDEFINED ? maxH : Math.min(h, maxH); if (hm == UNDEFINED) hm = AT_MOST; }
        float[] key = {w, wm.ordinal(), h, hm.ordinal(), refW, refH};
        // Cached sizes here last for one calculateLayout call, unlike Yoga, which keeps a node's
        // cached measurements across layouts until the node is dirtied.
        if (cachedGeneration != generation) {
            cache.clear();
            cachedGeneration = generation;
        }
        if (!perform) {
            for (float[] e : cache) if (Arrays.equals(e, 0, 6, key, 0, 6) || stillFits(e, key)) return new float[]{e[6], e[7]};
        }
        float[] avail = {w, h}, ref = {refW, refH}, out = new float[2];
        YogaMeasureMode[] mode = {wm, hm};
        List<YogaNodeJNIBase> items = new ArrayList<>(), absolute = new ArrayList<>();
        for (YogaNodeJNIBase c : nodes) {
            if (c.display == YogaDisplay.NONE) {
                if (perform) c.zero();
            } else (c.positionType == YogaPositionType.ABSOLUTE ? absolute : items).add(c);
        }
        if (measureFunction != null) {
            float[] content = new float[2];
            if (wm != EXACTLY || hm != EXACTLY) {
                long m = measureFunction.measure(this, Math.max(0, w - paddings(0)), wm, Math.max(0, h - paddings(1)), hm);
                content[0] = YogaMeasureOutput.getWidth(m);
                content[1] = YogaMeasureOutput.getHeight(m);
            }
            for (int a = 0; a < 2; a++) out[a] = bound(a, mode[a] == EXACTLY ? avail[a] : content[a] + paddings(a), ref[a]);
        } else if (items.isEmpty()) {
            for (int a = 0; a < 2; a++) out[a] = bound(a, mode[a] == EXACTLY ? avail[a] : paddings(a), ref[a]);
        } else {
            flex(out, avail, mode, ref, items, perform);
        }
        if (perform) {
            for (YogaNodeJNIBase c : absolute) placeAbsolute(c, out);
        } else {
            cache.add(new float[]{key[0], key[1], key[2], key[3], key[4], key[5], out[0], out[1]});
        }
        return out;
    }

    /** As Yoga's cache: a size measured without limit on an axis still holds under a limit it fits in. */
    private static boolean stillFits(float[] e, float[] key) {
        for (int a = 0; a < 4; a += 2) {
            boolean same = Float.compare(e[a], key[a]) == 0 && e[a + 1] == key[a + 1];
            if (!same && !(key[a + 1] == AT_MOST.ordinal() && e[a + 1] == UNDEFINED.ordinal() && e[6 + a / 2] <= key[a])) return false;
        }
        return Float.compare(e[4], key[4]) == 0;
    }

    private void flex(float[] out, float[] avail, YogaMeasureMode[] mode, float[] ref, List<YogaNodeJNIBase> items, boolean perform) {
        int main = flexDirection == YogaFlexDirection.ROW ? 0 : 1, cross = 1 - main, n = items.size();
        boolean scroll = overflow == YogaOverflow.SCROLL;
        float[] inner = {avail[0] - paddings(0), avail[1] - paddings(1)};
        float[] basis = new float[n], mainSize = new float[n], crossSize = new float[n], pos = new float[n];
        for (int i = 0; i < n; i++) basis[i] = basis(items.get(i), main, inner, mode, scroll);

        // lines: items in [start, end) that fit the main size when wrapping
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        float used = 0;
        for (int i = 0; i < n; i++) {
            YogaNodeJNIBase c = items.get(i);
            float hypothetical = c.bound(main, basis[i], inner[main]) + c.margins(main);
            if (wrap == YogaWrap.WRAP && i > start && used + hypothetical > inner[main]) {
                lines.add(new int[]{start, i});
                start = i;
                used = 0;
            }
            used += hypothetical;
        }
        lines.add(new int[]{start, n});

        float minMain = resolve(minSize[main], ref[main]) - paddings(main), maxMain = resolve(maxSize[main], ref[main]) - paddings(main);
        float maxLineMain = 0, totalCross = 0;
        float[] lineCross = new float[lines.size()];
        for (int l = 0; l < lines.size(); l++) {
            int s = lines.get(l)[0], e = lines.get(l)[1];
            float consumed = 0, totalGrow = 0, totalShrink = 0;
            for (int i = s; i < e; i++) {
                YogaNodeJNIBase c = items.get(i);
                float b = c.bound(main, basis[i], inner[main]);
                consumed += b + c.margins(main);
                totalGrow += c.grow();
                totalShrink += c.shrink() * b;
            }
            float availMain = inner[main];
            if (mode[main] != EXACTLY) {
                if (minMain >= 0 && consumed < minMain) availMain = minMain;
                else if (maxMain >= 0 && consumed > maxMain) availMain = maxMain;
                else if (grow() == 0) availMain = consumed;
            }
            float free = !Float.isNaN(availMain) ? availMain - consumed : consumed < 0 ? -consumed : 0;

            // first pass: items that min/max stop from taking their share leave the distribution
            float delta = 0;
            for (int i = s; i < e; i++) {
                YogaNodeJNIBase c = items.get(i);
                float b = c.bound(main, basis[i], inner[main]);
                float factor = free < 0 ? c.shrink() * b : free > 0 ? c.grow() : 0;
                if (factor == 0) continue;
                float base = b + free / (free < 0 ? totalShrink : totalGrow) * factor;
                float bounded = c.bound(main, base, inner[main]);
                if (base != bounded) {
                    delta += bounded - b;
                    if (free < 0) totalShrink -= factor; else totalGrow -= factor;
                }
            }
            free -= delta;
            delta = 0;
            for (int i = s; i < e; i++) {
                YogaNodeJNIBase c = items.get(i);
                float b = c.bound(main, basis[i], inner[main]), sized = b;
                if (free < 0 && c.shrink() > 0) {
                    sized = c.bound(main, totalShrink == 0 ? b - c.shrink() * b : b + free / totalShrink * c.shrink() * b, inner[main]);
                } else if (free > 0 && c.grow() > 0) {
                    // as Yoga: with every grower held at its max in the first pass, free / 0 gives that max
                    sized = c.bound(main, b + free / totalGrow * c.grow(), inner[main]);
                }
                delta += sized - b;
                mainSize[i] = sized;
            }
            free -= delta;

            // cross sizes at the flexed main sizes
            float crossMax = 0;
            for (int i = s; i < e; i++) {
                YogaNodeJNIBase c = items.get(i);
                float styleCross = resolve(c.size[cross], inner[cross]), cs;
                YogaMeasureMode cm;
                if (!Float.isNaN(c.aspectRatio)) {
                    cs = main == 0 ? mainSize[i] / c.aspectRatio : mainSize[i] * c.aspectRatio;
                    cm = EXACTLY;
                } else if (!Float.isNaN(styleCross)) {
                    cs = styleCross;
                    cm = EXACTLY;
                } else {
                    cs = inner[cross] - c.margins(cross);
                    cm = Float.isNaN(cs) ? UNDEFINED
                            : mode[cross] == EXACTLY && lines.size() == 1 && align(c) == YogaAlign.STRETCH ? EXACTLY : AT_MOST;
                }
                crossSize[i] = c.layoutAxes(main, mainSize[i], EXACTLY, cs, cm, inner, false)[cross];
                crossMax = Math.max(crossMax, crossSize[i] + c.margins(cross));
            }
            lineCross[l] = mode[cross] == EXACTLY && lines.size() == 1 ? inner[cross] : crossMax;
            lineCross[l] = bound(cross, lineCross[l] + paddings(cross), ref[cross]) - paddings(cross);
            totalCross += lineCross[l];

            // justify
            if (mode[main] == AT_MOST && free > 0) {
                float content = availMain - free;
                free = minMain >= 0 && minMain >= content ? minMain - content : 0;
            }
            float lead = 0, between = 0;
            if (justifyContent == YogaJustify.CENTER) lead = free / 2;
            else if (justifyContent == YogaJustify.FLEX_END) lead = free;
            else if (justifyContent == YogaJustify.SPACE_BETWEEN && e - s > 1) between = Math.max(free, 0) / (e - s - 1);
            float p = padding(main, false) + lead;
            for (int i = s; i < e; i++) {
                YogaNodeJNIBase c = items.get(i);
                p += c.margin(main, false);
                pos[i] = p;
                p += mainSize[i] + c.margin(main, true) + (i < e - 1 ? between : 0);
            }
            maxLineMain = Math.max(maxLineMain, p + padding(main, true));
        }

        float crossContent = totalCross + paddings(cross);
        out[main] = mode[main] == EXACTLY ? bound(main, avail[main], ref[main])
                : mode[main] == AT_MOST && scroll ? Math.max(Math.min(avail[main], bound(main, maxLineMain, ref[main])), paddings(main))
                : bound(main, maxLineMain, ref[main]);
        out[cross] = mode[cross] == EXACTLY ? bound(cross, avail[cross], ref[cross])
                : mode[cross] == AT_MOST && scroll ? Math.max(Math.min(avail[cross], bound(cross, crossContent, ref[cross])), paddings(cross))
                : bound(cross, crossContent, ref[cross]);
        if (!perform) return;

        float lineStart = padding(cross, false);
        for (int l = 0; l < lines.size(); l++) {
            for (int i = lines.get(l)[0]; i < lines.get(l)[1]; i++) {
                YogaNodeJNIBase c = items.get(i);
                YogaAlign a = align(c);
                float cs = crossSize[i];
                if (a == YogaAlign.STRETCH && Float.isNaN(resolve(c.size[cross], inner[cross])) && Float.isNaN(c.aspectRatio)) {
                    cs = c.bound(cross, lineCross[l] - c.margins(cross), inner[cross]);
                }
                float offset = a == YogaAlign.CENTER ? (lineCross[l] - cs - c.margins(cross)) / 2
                        : a == YogaAlign.FLEX_END ? lineCross[l] - cs - c.margins(cross) : 0;
                float cp = lineStart + offset + c.margin(cross, false);
                float mp = flexDirection == YogaFlexDirection.COLUMN_REVERSE ? out[main] - pos[i] - mainSize[i] : pos[i];
                float[] r = c.layoutAxes(main, mainSize[i], EXACTLY, cs, EXACTLY, inner, true);
                c.width = r[0];
                c.height = r[1];
                c.x = (main == 0 ? mp : cp) + c.relative(0, inner[0]);
                c.y = (main == 0 ? cp : mp) + c.relative(1, inner[1]);
            }
            lineStart += lineCross[l];
        }
    }

    /** The main size a child takes before flexing. */
    private float basis(YogaNodeJNIBase c, int main, float[] inner, YogaMeasureMode[] mode, boolean scroll) {
        int cross = 1 - main;
        float style = resolve(c.size[main], inner[main]);
        if (c.flex > 0 && !Float.isNaN(inner[main])) return c.paddings(main);
        if (!Float.isNaN(style)) return Math.max(style, c.paddings(main));
        float[] s = new float[2];
        YogaMeasureMode[] m = new YogaMeasureMode[2];
        for (int a = 0; a < 2; a++) {
            s[a] = resolve(c.size[a], inner[a]);
            m[a] = Float.isNaN(s[a]) ? UNDEFINED : EXACTLY;
            if (m[a] == UNDEFINED && !Float.isNaN(inner[a]) && (!scroll || a != main)) {
                s[a] = inner[a] - c.margins(a);
                m[a] = AT_MOST;
            }
        }
        if (m[cross] != EXACTLY && mode[cross] == EXACTLY && !Float.isNaN(inner[cross]) && align(c) == YogaAlign.STRETCH) {
            s[cross] = inner[cross] - c.margins(cross);
            m[cross] = EXACTLY;
        }
        if (!Float.isNaN(c.aspectRatio) && m[cross] == EXACTLY) {
            s[main] = main == 1 ? s[0] / c.aspectRatio : s[1] * c.aspectRatio;
            m[main] = EXACTLY;
        }
        return Math.max(c.layout(s[0], m[0], s[1], m[1], inner[0], inner[1], false)[main], c.paddings(main));
    }

    /** Lays out an absolutely positioned child in this node's box. */
    private void placeAbsolute(YogaNodeJNIBase c, float[] box) {
        int main = flexDirection == YogaFlexDirection.ROW ? 0 : 1;
        float[] s = new float[2], lead = new float[2], trail = new float[2];
        for (int a = 0; a < 2; a++) {
            lead[a] = resolve(edge(c.position, a, false), box[a]);
            trail[a] = resolve(edge(c.position, a, true), box[a]);
            s[a] = resolve(c.size[a], box[a]);
            if (Float.isNaN(s[a]) && !Float.isNaN(lead[a]) && !Float.isNaN(trail[a])) {
                s[a] = c.bound(a, box[a] - lead[a] - trail[a] - c.margins(a), box[a]);
            }
        }
        if (!Float.isNaN(c.aspectRatio)) {
            if (Float.isNaN(s[0]) && !Float.isNaN(s[1])) s[0] = s[1] * c.aspectRatio;
            else if (Float.isNaN(s[1]) && !Float.isNaN(s[0])) s[1] = s[0] / c.aspectRatio;
        }
        if (Float.isNaN(s[0]) || Float.isNaN(s[1])) {
            YogaMeasureMode wm = Float.isNaN(s[0]) ? UNDEFINED : EXACTLY;
            float w = s[0];
            if (main == 1 && wm == UNDEFINED && box[0] > 0) {
                w = box[0];
                wm = AT_MOST;
            }
            s = c.layout(w, wm, s[1], Float.isNaN(s[1]) ? UNDEFINED : EXACTLY, box[0], box[1], false);
        }
        float[] r = c.layout(s[0], EXACTLY, s[1], EXACTLY, box[0], box[1], true);
        c.width = r[0];
        c.height = r[1];
        for (int a = 0; a < 2; a++) {
            boolean center = a == main ? justifyContent == YogaJustify.CENTER : align(c) == YogaAlign.CENTER;
            boolean end = a == main ? justifyContent == YogaJustify.FLEX_END : align(c) == YogaAlign.FLEX_END;
            float p = !Float.isNaN(lead[a]) ? lead[a] + c.margin(a, false)
                    : !Float.isNaN(trail[a]) ? box[a] - r[a] - trail[a] - c.margin(a, true)
                    : center ? (box[a] - r[a]) / 2 : end ? box[a] - r[a] : c.margin(a, false);
            if (a == 0) c.x = p; else c.y = p;
        }
    }

    private void zero() {
        x = y = width = height = 0;
        for (YogaNodeJNIBase c : nodes) c.zero();
    }

    /** Rounds the frames to whole pixels by their absolute edges, as Yoga does. */
    private void round(float absX, float absY) {
        // Edges are rounded to whole units as if the point scale factor were 1, whereas Yoga
        // rounds against its configured point scale factor.
        float ax = absX + x, ay = absY + y;
        width = Math.round(ax + width) - Math.round(ax);
        height = Math.round(ay + height) - Math.round(ay);
        x = Math.round(x);
        y = Math.round(y);
        dirty = false;
        for (YogaNodeJNIBase c : nodes) c.round(ax, ay);
    }
}
