package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

/**
 * Custom view for graphically editing the high-pass/low-pass crossover filters of a set of speaker channels.
 * <p>
 * Each channel's band is drawn as a curve with two cutoff points (low and high) with individual
 * frequency and slope values. Draws handles for dragging the cutoff frequencies and slopes.
 * </p>
 */
public class SpFilterView extends BaseSeekBar {
    /**
     * Callback interface for notifying when the filter curve is edited.
     */
    public interface FilterChangeListener {
        /**
         * Called when the filter of a speaker channel is modified.
         *
         * @param group  The speaker channel being modified.
         * @param filter The updated crossover filter settings.
         */
        void onFilterChanged(SpeakerChannel group, CrossoverFilter filter);

        /**
         * Called while the slope of a cutoff point is being dragged.
         *
         * @param group The speaker channel being modified.
         * @param band  The cutoff point index (0: HPF, 1: LPF).
         * @param slope The slope value currently selected.
         */
        void onSlopeChanging(SpeakerChannel group, int band, float slope);

        /**
         * Called when another speaker channel has been selected.
         *
         * @param group The newly selected speaker channel.
         */
        void onGroupChanged(SpeakerChannel group);
    }

    /**
     * Represents a single cutoff point on the curve, with position and slope value.
     */
    public static class FilterPoint {
        private float position; // Normalized position (0.0 to 1.0), or the "off" value.
        private float gain;     // Slope value.

        /**
         * Constructs a FilterPoint with given frequency and slope value.
         *
         * @param position Frequency in Hz.
         * @param gain     Slope value.
         */
        FilterPoint(float position, float gain) {
            setFrequency(position);
            this.gain = gain;
        }

        /**
         * Sets the slope value of this point.
         *
         * @param gain The slope value.
         */
        public void setGain(float gain) {
            this.gain = gain;
        }


        /**
         * Checks whether the point is in use (not at the "off" value).
         *
         * @return true if in use; false if off.
         */
        public boolean isActive() {
            return position != BandSettings.FreqConverter.getOffValue();
        }

        /**
         * Converts frequency to normalized [0,1] value in log2 space for the 10–30000 Hz range.
         *
         * @param freq Frequency in Hz.
         * @return Normalized position.
         */
        public static float toNormalized(float freq) {
            // log10(f)/ln(2) equals log2(f)·log10(2)/ln(2)... the constant factor cancels in the
            // ratio, so the result is the same as a plain log2 normalization: 10 Hz maps to 0,
            // 30000 Hz to 1, 1000 Hz to about 0.575.
            double log2Min = Math.log10(10) / Math.log(2.0);
            double logRange = Math.log10(30000) / Math.log(2.0) - log2Min;
            return (float) ((Math.log10(freq) / Math.log(2.0) - log2Min) / logRange);
        }

        /**
         * Returns whether the slope value is greater than zero.
         *
         * @return true if the point has a slope.
         */
        public boolean hasGain() {
            return gain > 0;
        }

        /**
         * Returns the frequency of this point, rounded to whole Hz.
         *
         * @return Frequency in Hz, or the "off" value.
         */
        public float getFrequency() {
            if (isActive()) {
                // Log2 of the lower bound of the frequency range.
                double log2Min = Math.log10(10) / Math.log(2.0);
                // The range of frequency values in the log base 2 scale.
                double logRange = Math.log10(30000) / Math.log(2.0) - log2Min;
                // Inverse of toNormalized: log10(f) is recovered as (logRange·position +
                // log2Min)·ln(2), so a position of 0 gives 10 Hz and 1 gives 30000 Hz, rounded to
                // whole Hz.
                return (int) (Math.round(Math.pow(10, (logRange * this.position + log2Min) * Math.log(2.0))));
            } else {
                return BandSettings.FreqConverter.getOffValue();
            }
        }

        /**
         * Returns the slope value of this point.
         *
         * @return Slope value.
         */
        public float getGain() {
            return gain;
        }

        /**
         * Sets the position from an absolute Hz value, or the "off" value.
         *
         * @param freq Frequency in Hz.
         */
        public void setFrequency(float freq) {
            // The "off" value is stored as is, not normalized, so isActive can compare position
            // against it directly.
            if (freq != BandSettings.FreqConverter.getOffValue()) {
                position = toNormalized(freq);
            } else {
                position = BandSettings.FreqConverter.getOffValue();
            }
        }
    }

    /**
     * Represents and manages filter curve rendering and interaction for one speaker channel.
     */
    private static class FilterCurve {
        /**
         * The gap is the log2 distance from 15000 to 30000 Hz over the 10–30000 Hz axis: one
         * octave of about 11.55, so roughly 0.087 of the width.
         */
        private static float minBandGap = computeSpan(); // Minimum gap between band points (normalized).
        private static float minFreqPos = FilterPoint.toNormalized(BandSettings.FreqConverter.getMinHz());
        private static float maxFreqPos = FilterPoint.toNormalized(BandSettings.FreqConverter.getMaxHz());
        private Path handlePath; // Sector swept by the slope being dragged.
        private Path rangePath;  // Lines for every allowed slope.
        private Path markerPath; // Line at the snapped slope.
        private Path curvePath;  // Path for the curve polygon.
        private Region curveRegion;
        private boolean enabled = true; // Whether this curve is active for the group.

        // Array of points for low/high cutoff (0: HPF, 1: LPF).
        private FilterPoint[] points = new FilterPoint[2];
        // Allowed frequencies (Hz) and slope values per point.
        private ArrayList<Float>[] freqChoices = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
        private ArrayList<Float>[] gainChoices = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
        // Normalized position limits per point.
        private float[] minPos = new float[2];
        private float[] maxPos = new float[2];
        private static WeakReference<Drawable[]> gainDrawablesRef;
        private static WeakReference<Drawable[]> freqDrawablesRef;

        /**
         * Constructs a curve with low and high cutoff points.
         *
         * @param lowPosition  Frequency for HPF.
         * @param lowGain      Slope value for HPF.
         * @param highPosition Frequency for LPF.
         * @param highGain     Slope value for LPF.
         */
        FilterCurve(float lowPosition, float lowGain, float highPosition, float highGain) {
            this.points[0] = new FilterPoint(lowPosition, lowGain);
            this.points[1] = new FilterPoint(highPosition, highGain);
        }

        /**
         * Returns the allowed frequency of a point nearest to the given one.
         *
         * @param index Band index.
         * @param r     Frequency in Hz.
         * @return Nearest allowed frequency.
         */
        private float nearestFrequency(int index, float r) {
            return nearest(r, freqChoices[index]);
        }

        /**
         * Checks if the HPF point is enabled.
         *
         * @return true if HPF point in use.
         */
        public boolean hasHighPass() {
            return points[0].isActive();
        }

        /**
         * Checks if the LPF point is enabled.
         *
         * @return true if LPF point in use.
         */
        public boolean hasLowPass() {
            return points[1].isActive();
        }

        /**
         * Limits a normalized drag amount by the allowed range and the other point.
         *
         * @param index Band index (0: HPF, 1: LPF).
         * @param diff  Normalized drag amount.
         */
        private float clampDrag(int index, float diff) {
            float positionDiff = diff;
            int sign = Float.compare(diff, 0.0f);
            // If no change, no need to perform all computation and rounding.
            if (sign == 0) {
                return 0;
            }
            // HPF moving right is limited by its own maximum and by staying at least minBandGap
            // below the LPF; moving left only by its own minimum.
            if (index == 0) {
                if (sign > 0) {
                    if (hasHighPass())
                        positionDiff = Math.min(diff, this.maxPos[0] - this.points[0].position);
                    if (hasLowPass())
                        positionDiff = Math.min(positionDiff, this.points[1].position - this.points[0].position - minBandGap);
                } else if (sign < 0) {
                    if (hasHighPass())
                        positionDiff = Math.max(diff, -(this.points[0].position - minPos[0]));
                }
            } else if (index == 1) {
                if (sign > 0) {
                    if (hasLowPass())
                        positionDiff = Math.min(diff, this.maxPos[1] - this.points[1].position);
                } else if (sign < 0) {
                    if (hasHighPass())
                        positionDiff = Math.max(diff, -(this.points[1].position - this.points[0].position - minBandGap));
                    if (hasLowPass())
                        positionDiff = Math.max(positionDiff, -(this.points[1].position - minPos[1]));
                }
            }

            return positionDiff;
        }

        /**
         * Returns the given slope value if allowed, else the closest allowed one.
         *
         * @param index Band index.
         * @param r     Slope value.
         * @return Allowed slope value closest to the given one.
         */
        private float nearestSlope(int index, float r) {
            Map<Float, Float> gainFreq = availableSlopes(index);
            if (gainFreq.containsKey(r)) return r;
            // Starts at a large value so the first candidate always wins; returns 0 when no slope
            // is allowed for this point.
            float minGainDiff = Integer.MAX_VALUE;
            // Nearest available slope value.
            float minRGain = 0;
            for (Float d : gainFreq.keySet()) {
                float currentDiff = Math.abs(r - d);
                if (currentDiff < minGainDiff) {
                    minGainDiff = currentDiff;
                    minRGain = d;
                }
            }
            return minRGain;
        }

        /**
         * Returns the allowed slope value whose angle is closest to the given one.
         *
         * @param index     Band index.
         * @param gainAngle Current angle in degrees.
         * @return Best matching slope value, or -1 if none.
         */
        private float slopeForAngle(int index, float gainAngle) {
            // Angles from 90 degrees on are compared as they are, smaller ones mirrored.
            boolean isRightPoint = (gainAngle >= 90);
            float rGain = -1.0f;
            float minGainAngleDifference = Float.MAX_VALUE;
            Map<Float, Float> gainFreq = availableSlopes(index);
            for (Map.Entry<Float, Float> gi : gainFreq.entrySet()) {
                // Stored angles are for the low-cut side; below 90 degrees they are mirrored to
                // compare against the right-hand side.
                float roundedGainAngle = isRightPoint ? gi.getValue() : 180f - gi.getValue();
                float absCurrentDif = Math.abs(roundedGainAngle - gainAngle);
                if (absCurrentDif < minGainAngleDifference) {
                    minGainAngleDifference = absCurrentDif;
                    rGain = gi.getKey();
                }
            }
            return rGain;
        }

        /**
         * Returns the active filter type (LPF, HPF, BPF, UNKNOWN) based on which points are enabled.
         *
         * @return FilterType.
         */
        private CrossoverFilter.FilterType getFilterType() {
            CrossoverFilter.FilterType type = CrossoverFilter.FilterType.UNKNOWN;
            if (hasHighPass() && hasLowPass()) {
                type = CrossoverFilter.FilterType.BPF;
            } else if (hasLowPass()) {
                type = CrossoverFilter.FilterType.LPF;
            } else if (hasHighPass()) {
                type = CrossoverFilter.FilterType.HPF;
            }
            return type;
        }

        /**
         * Returns the plot area below the top gain step.
         *
         * @return Plot Rect.
         */
        private Rect plotRect() {
            // The top gain step is kept free, so the plot starts one grid interval below the
            // bounds' top, matching updatePath.
            return new Rect(bounds.left,
                    bounds.top + bounds.height() / (SpFilterView.gainSteps.length - 1), bounds.right,
                    bounds.bottom);
        }

        /**
         * Returns the distance of the slope handles from their cutoff points.
         *
         * @return Radius in pixels.
         */
        private float handleRadius() {
            return bounds.height() * 2.0f / 5.0f;
        }

        /**
         * Computes the minimum gap between the two cutoff points as a fraction of the frequency axis.
         *
         * @return Span fraction.
         */
        private static float computeSpan() {
            double log2Min = Math.log10(10) / Math.log(2.0);
            double log2Max = Math.log10(15000) / Math.log(2.0) - log2Min;
            double logRange = Math.log10(30000) / Math.log(2.0) - log2Min;
            return (float) ((logRange - log2Max) / logRange);
        }

        /**
         * Gets the graph surface bounds.
         *
         * @return Bounds Rect.
         */
        public static Rect getBounds() {
            return bounds;
        }

        /**
         * Updates the list of allowed cutoff frequencies for each point from model data.
         *
         * @param hpfList List of HPF frequencies.
         * @param lpfList List of LPF frequencies.
         */
        public void setFrequencyChoices(List<CrossoverFilter.FilterFrequency> hpfList, List<CrossoverFilter.FilterFrequency> lpfList) {
            List<Float> freqGainPairs = freqChoices[0];
            freqGainPairs.clear();
            for (CrossoverFilter.FilterFrequency f : hpfList) {
                freqGainPairs.add(BandSettings.FreqConverter.toHz(f));
            }
            // The first and last choices bound the drag range, so the lists are taken as sorted
            // ascending; an empty list falls back to the full frequency range.
            if (freqGainPairs.size() > 0) {
                minPos[0] = FilterPoint.toNormalized(freqGainPairs.get(0));
                maxPos[0] = FilterPoint.toNormalized(freqGainPairs.get(freqGainPairs.size() - 1));
            } else {
                minPos[0] = minFreqPos;
                maxPos[0] = maxFreqPos;
            }
            freqGainPairs = freqChoices[1];
            freqGainPairs.clear();
            for (CrossoverFilter.FilterFrequency f : lpfList) {
                freqGainPairs.add(BandSettings.FreqConverter.toHz(f));
            }
            if (freqGainPairs.size() > 0) {
                minPos[1] = FilterPoint.toNormalized(freqGainPairs.get(0));
                maxPos[1] = FilterPoint.toNormalized(freqGainPairs.get(freqGainPairs.size() - 1));
            } else {
                minPos[1] = minFreqPos;
                maxPos[1] = maxFreqPos;
            }
        }

        public void setSlopeChoices(List<CrossoverFilter.FilterSlope> hpfList, List<CrossoverFilter.FilterSlope> lpfList) {
            List<Float> gainSlopePairs = gainChoices[0];
            gainSlopePairs.clear();
            for (CrossoverFilter.FilterSlope s : hpfList) {
                gainSlopePairs.add(BandSettings.GainConverter.toValue(s));
            }
            gainSlopePairs = gainChoices[1];
            gainSlopePairs.clear();
            for (CrossoverFilter.FilterSlope s : lpfList) {
                gainSlopePairs.add(BandSettings.GainConverter.toValue(s));
            }
        }

        /**
         * Positions all handles to the current points.
         */
        public void updateHandles() {
            // Without a size there is nothing to position.
            if (bounds == null || bounds.isEmpty())
                return;

            // The drawables are held weakly and statically, shared by all curves; get() may return
            // null once the arrays are collected.
            if (gainDrawablesRef != null) {
                Drawable[] drawableGains = gainDrawablesRef.get();
                moveHandle(drawableGains[0], frequencyHandlePoint(0));
                moveHandle(drawableGains[1], frequencyHandlePoint(1));
            }
            if (freqDrawablesRef != null) {
                Drawable[] drawableFreqs = freqDrawablesRef.get();
                moveHandle(drawableFreqs[0], slopeHandlePoint(0));
                moveHandle(drawableFreqs[1], slopeHandlePoint(1));
            }
        }

        /**
         * Moves a point horizontally by a pixel amount.
         *
         * @param index Band index.
         * @param dx    Drag amount in pixels.
         * @return Amount actually moved in pixels.
         */
        public float dragFrequency(int index, float dx) {
            float moved = moveFrequency(index, dx / bounds.width());
            return bounds.width() * moved;
        }

        /**
         * Sets the slope of a point, snapped to the nearest allowed value.
         *
         * @param index Band index ( 0:HPF, 1:LPF).
         * @param freq  Slope value.
         */
        public void setSlope(int index, float freq) {
            this.points[index].setGain(nearestSlope(index, freq));
            updatePath(true);
        }

        /**
         * Moves a point by a normalized amount, limited by the allowed range.
         *
         * @param index Band index.
         * @param drag  Normalized drag amount.
         * @return Amount actually moved.
         */
        private float moveFrequency(int index, float drag) {
            float positionDifference = clampDrag(index, drag);
            // If no change, no need to perform all computation and rounding.
            if (Float.compare(positionDifference, 0.0f) == 0) {
                return 0;
            }
            this.points[index].position += positionDifference;
            updatePath(true);
            return positionDifference;
        }

        /**
         * Returns the x-coordinate where the slope of a point reaches the bottom of the curve.
         *
         * @param index Band index.
         * @return X coordinate.
         */
        private float slopeBottomX(int index) {
            float maxGainAngle = slopeAngle(index, points[index].gain);
            // Horizontal run of the slope over 80% of the plot height.
            return bounds.height() * 0.8f / (float) Math.tan(Math.toRadians(maxGainAngle)) +
                    frequencyHandlePoint(index).x;
        }

        /**
         * Returns the position of the slope handle of a point.
         *
         * @param index Band index.
         * @return Point.
         */
        public Point slopeHandlePoint(int index) {
            Rect bounds = plotRect();
            Point point = new Point((int) (bounds.left + bounds.width() * this.points[index].position), bounds.top);
            // Throws if the gain has no entry in freqGainMap, so the gain must be one of the
            // registered slope values.
            float finalPointAngle = SpFilterView.freqGainMap.get(this.points[index].gain);
            if (index == 1)
                finalPointAngle = 180f - finalPointAngle;
            return pointOnCircle(point, handleRadius(), (double) finalPointAngle);
        }

        private static void setBounds(Rect clipBounds) {
            bounds = new Rect(clipBounds);
        }

        /**
         * Calculates the angle of a slope drawn from a cutoff point.
         *
         * @param cutoffIndex Index for handle.
         * @param gain        Slope value.
         * @return Angle in degrees.
         */
        private static float slopeAngle(int cutoffIndex, float gain) {
            // A slope value of 40 reaches the full plot height over one minBandGap of width; the
            // HPF runs to the left (negative x), so its angle is above 90 degrees.
            float heightLimit = bounds.height() * Math.abs(gain) / 40f;
            int minPositionWRTMid = -1;
            if (cutoffIndex != 0) {
                minPositionWRTMid = 1;
            }
            float maximumGain = (float) angleBetween(0, 0,
                    bounds.width() * minBandGap * minPositionWRTMid, heightLimit);
            return maximumGain;
        }

        /**
         * Returns the point at a distance and angle from an origin.
         *
         * @param origin  Center origin reference.
         * @param length  Distance from the origin.
         * @param degrees Angle in degrees.
         * @return New point.
         */
        public static Point pointOnCircle(Point origin, double length, double degrees) {
            Point p = new Point();
            double angle = Math.toRadians(degrees);
            p.x = (int) (Math.cos(angle) * length);
            p.y = (int) (Math.sin(angle) * length);
            p.offset(origin.x, origin.y);
            return p;
        }

        /**
         * Returns the value in the list closest to the given one.
         *
         * @param f     Value to match.
         * @param param Candidate values.
         * @return Nearest value, or 0 if the list is empty.
         */
        private float nearest(float f, List<Float> param) {
            float minGainDiff = Float.MAX_VALUE;
            float rGain = 0;

            for (Float gain : param) {
                float absDiff = Math.abs(gain - f);
                if (absDiff < minGainDiff) {
                    minGainDiff = absDiff;
                    rGain = gain;
                }
            }

            return rGain;
        }

        /**
         * Returns a map from grid frequency to its position on the log2 frequency axis.
         *
         * @return Map of frequency in Hz to unscaled axis position.
         */
        public static Map<Integer, Float> buildFrequencyScale() {
            Map<Integer, Float> freqResponse = new HashMap<>();
            double log2Min = Math.log10(10) / Math.log(2.0);
            // Stepping size.
            int step = 10;
            // Steps 10 Hz up to 100, then 100 Hz up to 1000, 1000 Hz up to 10000 and 10000 Hz
            // beyond, giving 10..90, 100..900, 1000..9000, 10000..30000 as grid lines.
            for (int i = 10; i <= 30000; i += step) {
                if (i == 100 || i == 1000 || i == 10000)
                    step = i;
                float scale = (float) (Math.log10(i) / Math.log(2.0) - log2Min);
                freqResponse.put(i, scale);
            }
            return freqResponse;
        }

        /**
         * Returns the angle of a low cut slope for a slope value.
         *
         * @param gain Slope value.
         * @return Angle in degrees.
         */
        private static float lowCutAngle(float gain) {
            return slopeAngle(0, gain);
        }

        /**
         * Recomputes the angle for every known slope value.
         */
        private static void updateSlopeAngles() {
            for (Map.Entry<Float, Float> entry : SpFilterView.freqGainMap.entrySet()) {
                entry.setValue(lowCutAngle(entry.getKey()));
            }
        }

        /**
         * Centers a handle on the given point.
         *
         * @param handle Handle drawable.
         * @param point  New center of the handle.
         */
        private void moveHandle(Drawable handle, Point point) {
            Rect currentHandleBounds = handle.copyBounds();
            currentHandleBounds.offsetTo(point.x - currentHandleBounds.width() / 2, point.y -
                    currentHandleBounds.height() / 2);
            handle.setBounds(currentHandleBounds);
        }

        /**
         * Recomputes the curve path and its region, and the handle positions if requested.
         *
         * @param resizeHandles Whether to re-position handles.
         */
        public void updatePath(boolean resizeHandles) {
            // Without a size there is nothing to draw.
            if (bounds == null || bounds.isEmpty()) {
                return;
            }
            // Reuse path memory if curve exists.
            if (this.curvePath == null) {

                this.curvePath = new Path();
            } else {
                this.curvePath.reset();
            }
            // Drawing plot area bounds.
            Rect plotBounds = new Rect(bounds);
            // Leave the top gain step free.
            plotBounds.top = plotBounds.top + plotBounds.height() / (SpFilterView.gainSteps.length - 1);

            // A point with no slope drops straight down; without an HPF the curve starts at the
            // left edge.
            if (hasHighPass() && this.points[0].hasGain()) {
                this.curvePath.moveTo(slopeBottomX(0), plotBounds.bottom);
            } else {
                this.curvePath.moveTo(plotBounds.left, plotBounds.bottom);
                this.curvePath.lineTo(plotBounds.left, plotBounds.top);
            }
            // Curve.
            if (hasHighPass()) {
                this.curvePath.lineTo(plotBounds.left + plotBounds.width() * this.points[0].position, plotBounds.top);
            }
            if (hasLowPass()) {
                this.curvePath.lineTo(plotBounds.left + plotBounds.width() * this.points[1].position, plotBounds.top);
            }
            // Right side: low-pass slope or the full band.
            if (hasLowPass() && this.points[1].hasGain()) {
                this.curvePath.lineTo(slopeBottomX(1), plotBounds.bottom);
            } else {
                this.curvePath.lineTo(plotBounds.right, plotBounds.top);
                this.curvePath.lineTo(plotBounds.right, plotBounds.bottom);
            }
            updateRegion(this.curvePath);
            if (resizeHandles)
                updateHandles();
        }

        /**
         * Recalculates the region covered by the filter curve path.
         *
         * @param path The path representing the filter curve.
         */
        public void updateRegion(Path path) {
            // Reuse the region if it exists.
            if (this.curveRegion == null)
                this.curveRegion = new Region();
            else
                this.curveRegion.setEmpty();
            RectF r = new RectF();
            path.computeBounds(r, true);
            // A clip region from the path bounds is needed because Region.setPath only keeps the
            // part of the path inside it.
            this.curveRegion.setPath(path, new Region((int) r.left, (int) r.top,
                    (int) r.right, (int) r.bottom));
        }

        /**
         * Returns the position of a cutoff point on the top of the plot.
         *
         * @param cutoffIndex Index for each handle.
         * @return Absolute point.
         */
        public Point frequencyHandlePoint(int cutoffIndex) {
            Rect bounds = plotRect();
            return new Point((int) (bounds.left + bounds.width() * this.points[cutoffIndex].position), bounds.top);
        }

        /**
         * Returns a map of slope value to angle pairs allowed for LPF or HPF only.
         *
         * @param index Band index (0: HPF, 1: LPF).
         * @return Map of allowed slope values to angles.
         */
        private Map<Float, Float> availableSlopes(int index) {
            Map<Float, Float> freqGainMap = new LinkedHashMap<>();
            for (Map.Entry<Float, Float> entry : SpFilterView.freqGainMap.entrySet()) {
                if (gainChoices[index].contains(entry.getKey())) {
                    freqGainMap.put(entry.getKey(), entry.getValue());
                }
            }
            return freqGainMap;
        }

        /**
         * Returns the angles of the allowed slopes of a point.
         *
         * @param index Band index where 0 is HPF and 1 is LPF.
         * @return Array of angles in degrees, mirrored for LPF.
         */
        private float[] slopeAngles(int index) {
            Map<Float, Float> gainFreqMap = availableSlopes(index);
            float[] result = new float[gainFreqMap.size()];
            int i = 0;
            for (Float gain : gainFreqMap.values()) {
                result[i++] = (index == 0) ? gain : 180 - gain;
            }
            return result;
        }

        /**
         * Returns the angle from the first point to the second.
         *
         * @param oldX Start x.
         * @param oldY Start y.
         * @param newX Target x.
         * @param newY Target y.
         * @return Angle in degrees.
         */
        public static double angleBetween(double oldX, double oldY, double newX, double newY) {
            return (Math.toDegrees(Math.atan2(newY - oldY, newX - oldX)));
        }

        /**
         * Distance between two points.
         *
         * @param oldX Start x.
         * @param oldY Start y.
         * @param newX Target x.
         * @param newY Target y.
         * @return Distance.
         */
        public static double distance(double oldX, double oldY, double newX, double newY) {
            return Math.sqrt(Math.pow(newX - oldX, 2) + Math.pow(newY - oldY, 2));
        }

        /**
         * Returns the CrossoverFilter represented by this band with frequencies snapped to allowed values.
         *
         * @param index        Point being edited, 0: HPF, 1: LPF, else both.
         * @param updateHandle Whether to move the points to the snapped frequencies.
         * @return Current CrossoverFilter object with possibly adjusted frequencies.
         */
        public CrossoverFilter snapFilter(int index, boolean updateHandle) {
            CrossoverFilter.FilterFrequency[] rFreqs = {null, null};
            if (hasHighPass()) {
                rFreqs[0] = BandSettings.FreqConverter.fromHz(nearestFrequency(0, this.points[0].getFrequency()));
            }
            if (hasLowPass()) {
                rFreqs[1] = BandSettings.FreqConverter.fromHz(nearestFrequency(1, this.points[1].getFrequency()));
            }
            // If both points snap to the same frequency, move one of them apart.
            CrossoverFilter.FilterFrequency hpfValue = rFreqs[0];
            CrossoverFilter.FilterFrequency lpfValue = rFreqs[1];
            // Also true when both are null (no HPF and no LPF), and then previous/next get null.
            if (hpfValue == lpfValue) {
                CrossoverFilter.FilterFrequency tempFreq;
                // The point being dragged is moved one step away from the other; when both move,
                // the HPF steps down first and the LPF steps up only if that fails.
                switch (index) {
                    case 0:
                        tempFreq = BandSettings.FreqConverter.previous(hpfValue);
                        if (tempFreq != null) {
                            rFreqs[0] = tempFreq;
                        }
                        break;
                    case 1:
                        tempFreq = BandSettings.FreqConverter.next(lpfValue);
                        if (tempFreq != null) {
                            rFreqs[1] = tempFreq;
                        }
                        break;
                    default:
                        tempFreq = BandSettings.FreqConverter.previous(hpfValue);
                        if (tempFreq != null) {
                            rFreqs[0] = tempFreq;
                        } else {
                            tempFreq = BandSettings.FreqConverter.next(rFreqs[1]);
                            if (tempFreq != null) {
                                rFreqs[1] = tempFreq;
                            }
                        }
                }
            }
            // Without updateHandle the points keep their raw drag positions and only the reported
            // filter is snapped.
            if(updateHandle) {
                if (rFreqs[0] != null) {
                    setFrequency(0, BandSettings.FreqConverter.toHz(rFreqs[0]));
                }
                if (rFreqs[1] != null) {
                    setFrequency(1, BandSettings.FreqConverter.toHz(rFreqs[1]));
                }
            }
            return BandSettings.BandFactory.create(getFilterType(),rFreqs[0], BandSettings.GainConverter.fromValue(this.points[0].getGain()), rFreqs[1], BandSettings.GainConverter.fromValue(this.points[1].getGain()));
        }

        /**
         * Returns the CrossoverFilter represented by this band, frequencies at the nearest allowed values.
         *
         * @return Current CrossoverFilter object.
         */
        public CrossoverFilter toFilter() {
            float hpfFreq = this.points[0].getFrequency();
            float lpfFreq = this.points[1].getFrequency();
            float hpf = hasHighPass() ? nearestFrequency(0, hpfFreq) : hpfFreq;
            float lpf = hasLowPass() ? nearestFrequency(1, lpfFreq) : lpfFreq;
            return BandSettings.BandFactory.create(getFilterType(), BandSettings.FreqConverter.fromHz(hpf),
                    BandSettings.GainConverter.fromValue(this.points[0].getGain()), BandSettings.FreqConverter.fromHz(lpf),
                    BandSettings.GainConverter.fromValue(this.points[1].getGain()));
        }

        /**
         * Sets the cutoff frequency for the given point index.
         *
         * @param index Band index.
         * @param freq  Frequency to set.
         */
        public void setFrequency(int index, float freq) {
            this.points[index].setFrequency(freq);
            updatePath(true);
        }

        public static void setHandleDrawables(Drawable[] curveDrawableGain, Drawable[] curveDrawableFreq) {
            gainDrawablesRef = new WeakReference<>(curveDrawableGain);
            freqDrawablesRef = new WeakReference<>(curveDrawableFreq);
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Clears the slope drag overlays.
         */
        public void clearSlopePaths() {
            handlePath = null;
            rangePath = null;
            markerPath = null;
        }

        /**
         * Moves both points by a normalized amount, limited by their allowed ranges.
         *
         * @param diff Normalized drag amount.
         * @return Amount moved, signed like the drag.
         */
        private float moveBoth(float diff) {
            if (Float.compare(diff, 0.0f) != 0 && (hasHighPass() || hasLowPass())) {
                float[] moved = {0.0f, 0.0f};
                if (hasHighPass()) {
                    moved[0] = clampDrag(0, diff);
                }
                if (hasLowPass()) {
                    moved[1] = clampDrag(1, diff);
                }
                if (Float.compare(moved[0], 0.0f) == 0 && Float.compare(moved[1], 0.0f) == 0) {
                    return 0;
                }
                if (hasHighPass()) {
                    this.points[0].position += moved[0];
                }
                if (hasLowPass()) {
                    this.points[1].position += moved[1];
                }
                updatePath(true);
                // Reports the larger of the two clamped moves, so one point reaching its limit
                // does not stop the other.
                return Math.max(Math.abs(moved[0]), Math.abs(moved[1])) * (diff > 0 ? 1 : -1);
            }
            return 0;
        }

        /**
         * Moves the whole band horizontally by a pixel amount.
         *
         * @param dx Drag amount in pixels.
         * @return Amount actually moved in pixels.
         */
        public float dragBoth(float dx) {
            float moved = moveBoth(dx / bounds.width());
            return bounds.width() * moved;
        }

        /**
         * Updates the slope overlays and handle for a touch position.
         *
         * @param index Band index.
         * @param x     Touch x.
         * @param y     Touch y.
         * @return Slope value nearest to the touch angle, or -1 if none.
         */
        public float dragSlope(int index, int x, int y) {
            Point origin = frequencyHandlePoint(index);
            Point handle = slopeHandlePoint(index);
            float[] angles = slopeAngles(index);
            // Throws if no slope is allowed for this point.
            float first = angles[0];
            float last = angles[angles.length - 1];
            float touchAngle = (float) angleBetween(origin.x, origin.y, x, y);
            float clamped;
            if (index == 0) {
                // A negative atan2 angle means the touch is above the cutoff; it is pinned to the
                // horizontal on that side before clamping to the allowed angles.
                clamped = Math.min(Math.max(touchAngle < 0 ? 180.0f : touchAngle, first), last);
            } else {
                clamped = Math.max(Math.min(touchAngle < 0 ? 0.0f : touchAngle, first), last);
            }
            int edgeX = index == 0 ? bounds.left : bounds.right;
            float radius = (float) distance(origin.x, origin.y, edgeX, bounds.bottom);
            handlePath = sector(origin, radius, 90.0f, clamped);
            if (rangePath == null) {
                rangePath = sectors(origin, radius, first, angles);
            }
            float slope = slopeForAngle(index, clamped);
            float snappedAngle = SpFilterView.freqGainMap.get(slope);
            markerPath = sectorLine(origin, radius, index == 1 ? 180.0f - snappedAngle : snappedAngle);
            // The handle keeps its distance from the cutoff and only turns to the clamped touch
            // angle.
            moveHandle(freqDrawablesRef.get()[index], pointAtDistance(origin, handle, clamped));
            return slope;
        }

        /**
         * Builds a circle sector between two angles.
         *
         * @param center   Center of the circle.
         * @param length   Radius.
         * @param finger   Start angle in degrees.
         * @param maxAngle End angle in degrees.
         * @return Sector path.
         */
        private Path sector(Point center, float length, float finger, float maxAngle) {
            RectF oval = new RectF(center.x - length, center.y - length, center.x + length, center.y + length);
            Path circle = new Path();
            circle.moveTo(center.x, center.y);
            circle.arcTo(oval, finger, maxAngle - finger);
            circle.lineTo(center.x, center.y);
            return circle;
        }

        /**
         * Outlines all valid slope values graduations.
         * @param center Current drawing origin.
         * @param length Radius.
         * @param finger Start angle.
         * @param gainChoiceAngles Available angles.
         * @return Path mark for every slope choice.
         */
        private Path sectors(Point center, float length, float finger, float[] gainChoiceAngles) {
            Path gainChoices = new Path();
            for (float i : gainChoiceAngles) {
                gainChoices.addPath(sector(center, length, finger, i));
            }
            return gainChoices;
        }

        /**
         * Draws the line at the given slope angle.
         *
         * @return Line path.
         */
        private Path sectorLine(Point center, float radius, float angle) {
            Path p = new Path();
            p.addPath(sector(center, radius, angle, angle));
            return p;
        }

        /**
         * Returns the point at the given angle, as far from the center as the measured point.
         * @param center Current center origin.
         * @param measured Point giving the distance.
         * @param desired Angle in degrees.
         * @return New point.
         */
        private Point pointAtDistance(Point center, Point measured, double desired) {
            float radius = (float) distance(center.x, center.y, measured.x, measured.y);
            return pointOnCircle(center, radius, desired);
        }

        /**
         * Clips out the sector being dragged, extended to the plot edge on its side.
         *
         * @param canvas Drawing canvas.
         * @param index  Point index.
         */
        public void clipSlope(Canvas canvas, int index) {
            if (this.handlePath == null)
                return;
            RectF oval = new RectF();
            this.handlePath.computeBounds(oval, true);
            if (index == 0) {
                oval.left = bounds.left;
            } else if (index == 1) {
                oval.right = bounds.right;
            }
            canvas.clipRect(bounds);
            // clipRect with Region.Op.DIFFERENCE is deprecated from API 28; clipOutRect is used on
            // newer versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                canvas.clipOutRect(oval);
            } else {
                canvas.clipRect(oval, Region.Op.DIFFERENCE);
            }
        }

        public static void setPlotBounds(Rect rect) {
            setBounds(rect);
            // Recompute slope angles for the new size.
            updateSlopeAngles();
        }
    }

    // Colors and paint.
    private int gridColor = 0xFF444444;
    private int zeroLineColor = 0xFF484848;
    private int labelColor = 0xFFCCCCCC;
    private int bandFillColor = 0x66333333;
    private int curveColor = 0x4400FFFF;
    private int handleColor = 0xFF00FFFF;
    private int gainHandleColor = 0xFF00FFFF, freqHandleColor = 0xFF00FFFF;
    private ColorStateList handleTint;
    private float gridStrokeWidth = 1.0f;
    private float curveStrokeWidth = 0.2f;
    private float labelTextSize = 12.0f;
    private float gainHandleSize = 36f;
    private float freqHandleSize = 42f;

    // Plot area shared by all curves.
    private static Rect bounds;

    // Editing handles for each cutoff point.
    private Drawable[] gainHandles;
    private Drawable[] freqHandles;
    private Map<SpeakerChannel, FilterCurve> bandCurves;

    // Axis steps.
    private static final int[] gainSteps = {Integer.MAX_VALUE, 0, 8, 16, 24, Integer.MIN_VALUE};
    private static final int[] freqLabels = {20, 100, 1000, 10000, 20000};
    private static final List<Integer> zeroFreqs = new ArrayList<Integer>() {{
        add(0);
    }}; // Gain step to highlight.
    // Frequencies to highlight.
    private static final List<Integer> markerFreqs = new ArrayList<Integer>() {{
        add(100);
        add(1000);
        add(10000);
    }};
    /**
     * Static and keyed by slope value, shared by every view; values are angles recomputed whenever
     * plot bounds change.
     */
    private static Map<Float, Float> freqGainMap = new LinkedHashMap<>();

    private Path freqLinesPath, gainLinesPath;
    private Path zeroLinePath;
    private Map<Integer, Float> freqResponse;

    // Editing drag states.
    private float dragStartX;
    private int activeGainIndex;
    private int activeFreqIndex;
    private float lastDragValue;
    private SpeakerChannel selectedGroup, hoveredGroup;

    private LinearGradient gradient;
    private Paint paint;
    // Text drawing and metrics for axes.
    private TextPaint labelPaint;
    private Rect gainAxisRect, freqAxisRect;
    private float maxLabelWidth, textHeight, textDescent;
    // Event listener for filter adjust changes.
    private FilterChangeListener listener;
    // True for disabling user filtering interaction.
    private boolean readOnly = false;

    public SpFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Register every slope value; angles are computed once the size is known.
        float[] degs = BandSettings.GainConverter.getValues();
        // Absolute values are used so positive and negative slope values share one key.
        for (int i = degs.length - 1; i >= 0; --i) {
            freqGainMap.put(Math.abs(degs[i]), 0.0f);
        }
        this.dragStartX = -1;
        this.activeGainIndex = -1;
        this.activeFreqIndex = -1;
        this.lastDragValue = -1;
        this.bandCurves = new HashMap<>();
        // Sample data for the layout editor.
        if (this.isInEditMode()) {
            Map<SpeakerChannel, CrossoverFilter> filtersPerChannel = new ArrayMap<>();
            filtersPerChannel.put(SpeakerChannel.SUBWOOFER, BandSettings.BandFactory.create(CrossoverFilter.FilterType.LPF,
                    null, null, CrossoverFilter.FilterFrequency.FREQ_100HZ, CrossoverFilter.FilterSlope.SLOPE_36DB));
            filtersPerChannel.put(SpeakerChannel.NETWORK_MID, BandSettings.BandFactory.create(CrossoverFilter.FilterType.BPF, CrossoverFilter.FilterFrequency.FREQ_125HZ,
                    CrossoverFilter.FilterSlope.SLOPE_36DB, CrossoverFilter.FilterFrequency.FREQ_1_25KHZ, CrossoverFilter.FilterSlope.SLOPE_36DB));
            filtersPerChannel.put(SpeakerChannel.NETWORK_HIGH, BandSettings.BandFactory.create(CrossoverFilter.FilterType.HPF, CrossoverFilter.FilterFrequency.FREQ_1_25KHZ, CrossoverFilter.FilterSlope.SLOPE_36DB,
                    null, null));
            setFilters(filtersPerChannel, SpeakerGroup.NETWORK);
        }
        readAttributes(attrs,0);
    }

    private void measureLabels() {
        this.labelPaint.setTextSize(this.labelTextSize);
        this.labelPaint.setColor(this.labelColor);
        for (int db : SpFilterView.gainSteps) {
            float width = this.labelPaint.measureText(gainLabel(db));
            maxLabelWidth = Math.max(width, maxLabelWidth);
        }
        Paint.FontMetrics metrics = this.labelPaint.getFontMetrics();
        // Text height spans from ascent to descent.
        this.textHeight = metrics.descent - metrics.ascent;
        this.textDescent = metrics.descent;
    }

    /**
     * Returns the current speaker group being edited.
     *
     * @return The selected SpeakerChannel group.
     */
    public SpeakerChannel getFilterGroup() {
        return this.selectedGroup;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.gainLinesPath != null) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.gridColor);
            this.paint.setStrokeWidth(this.gridStrokeWidth);
            canvas.drawPath(this.gainLinesPath, this.paint);
        }
        if (this.freqLinesPath != null) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.gridColor);
            this.paint.setStrokeWidth(this.gridStrokeWidth);
            canvas.drawPath(this.freqLinesPath, this.paint);
        }
        if (this.zeroLinePath != null) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.zeroLineColor);
            this.paint.setStrokeWidth(this.gridStrokeWidth);
            canvas.drawPath(this.zeroLinePath, this.paint);
        }
        // Draw axis labels (left Y axis).
        if (gainAxisRect != null) {
            this.labelPaint.setTextAlign(Paint.Align.RIGHT);
            this.labelPaint.setTextSize(this.labelTextSize);
            this.labelPaint.setColor(this.labelColor);
            // Baseline of the first label, centered vertically on the first line.
            float firstLinePositionY = gainAxisRect.top + (textHeight / 2) - textDescent;
            // Space between labels, each interval shares the same size.
            float equivalentSpace = ((float) gainAxisRect.height()) / (SpFilterView.gainSteps.length - 1);
            for (int i = 0; i < SpFilterView.gainSteps.length; i++) {
                float ypos = firstLinePositionY + equivalentSpace * i;
                canvas.drawText(gainLabel(gainSteps[i]), gainAxisRect.centerX(), ypos, labelPaint);
            }
        }
        // Draw axis labels (bottom X axis).
        if (freqAxisRect != null) {
            this.labelPaint.setTextAlign(Paint.Align.CENTER);
            this.labelPaint.setTextSize(this.labelTextSize);
            this.labelPaint.setColor(this.labelColor);
            // All frequency labels share the same Y position.
            float freqLabelY = this.freqAxisRect.centerY() + textDescent;
            for (int i : SpFilterView.freqLabels) {
                float x = freqResponse.get(i);
                float xpos = this.freqAxisRect.left + this.freqAxisRect.width() *
                        (x / this.freqResponse.get(30000));
                String freqText = i < 1000 ? String.format(Locale.ENGLISH, "%d", i) : String.format(Locale.ENGLISH, "%dk", i / 1000);
                canvas.drawText(freqText, xpos, freqLabelY, this.labelPaint);
            }
        }
        // Fill the curves of the other bands.
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(this.bandFillColor);
        canvas.save();
        canvas.clipRect(FilterCurve.getBounds());
        Iterator<FilterCurve> curveIter = this.bandCurves.values().iterator();
        // currentCurve is null until setFilters has built a curve for the selected group.
        FilterCurve currentCurve = bandCurves.get(selectedGroup);
        while (curveIter.hasNext()) {
            FilterCurve curve = curveIter.next();
            if (curve != currentCurve && curve.curvePath != null) {
                canvas.drawPath(curve.curvePath, this.paint);
            }
        }
        canvas.restore();
        if (currentCurve == null)
            return;
        // Draw the filled/stroked curve area for selected group.
        if (currentCurve.curvePath != null) {
            canvas.save();
            canvas.clipRect(FilterCurve.getBounds());
            this.paint.setShader(this.gradient);
            if (!this.readOnly) {
                // Outline the band being dragged.
                if (this.hoveredGroup != null && this.hoveredGroup == this.selectedGroup) {
                    this.paint.setStyle(Paint.Style.STROKE);
                    float strokeWidth = getContext().getResources().getDisplayMetrics().density * 2;
                    this.paint.setStrokeWidth(strokeWidth);
                    this.paint.setColor(0x66000000);
                    canvas.drawPath(currentCurve.curvePath, this.paint);
                }
            }
            int cutoffIndex = this.activeFreqIndex;
            // Cut out the slope sector being dragged.
            if (cutoffIndex >= 0) {
                currentCurve.clipSlope(canvas, cutoffIndex);
            }
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setColor(this.curveColor);
            canvas.drawPath(currentCurve.curvePath, this.paint);
            canvas.restore();
            this.paint.setShader(null);
        }
        // Handle drawables and overlays.
        canvas.save();
        canvas.clipRect(FilterCurve.getBounds());
        if (!this.readOnly) {
            if (currentCurve.handlePath != null) {
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(this.curveColor);
                this.paint.setShader(this.gradient);
                canvas.drawPath(currentCurve.handlePath, this.paint);
                this.paint.setShader(null);
            }

            if (currentCurve.rangePath != null) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(this.curveStrokeWidth);
                this.paint.setColor(Color.CYAN);
                canvas.drawPath(currentCurve.rangePath, this.paint);
            }
            if (currentCurve.markerPath != null) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(this.curveStrokeWidth * 1.5f);
                this.paint.setColor(Color.GREEN);
                canvas.drawPath(currentCurve.markerPath, this.paint);
            }
            // Draw all handles.
            if (this.freqHandles != null) {
                for (int i = 0; i < freqHandles.length; i++) {
                    if (((currentCurve.hasHighPass() || i != 0) && (currentCurve.hasLowPass() || i != 1))) {
                        this.freqHandles[i].draw(canvas);
                    }
                }
            }

            if (this.gainHandles != null) {
                for (int i = 0; i < gainHandles.length; i++) {
                    if (((currentCurve.hasHighPass() || i != 0) && (currentCurve.hasLowPass() || i != 1))) {
                        this.gainHandles[i].draw(canvas);
                    }
                }
            }

        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Rect drawRect = contentRect(w, h);
        this.layoutGraph(drawRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.readOnly)
            return false;
        if (!isEnabled() || paused)
            return false;
        int x = (int) event.getX(), y = (int) event.getY();
        FilterCurve curve = this.bandCurves.get(this.selectedGroup);
        if (curve == null)
            return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Gain handle press.
                for (int i = 0; i < gainHandles.length; i++) {
                    if ((i == 0 && !curve.hasHighPass()) || (i == 1 && !curve.hasLowPass()))
                        continue;
                    if (gainHandles[i].getBounds().contains(x, y)) {
                        DrawableUtils.addState(gainHandles[i], android.R.attr.state_pressed);
                        this.activeGainIndex = i;
                        this.dragStartX = event.getX();
                        invalidate();
                        return true;
                    }
                }
                // Frequency handle press.
                for (int i = 0; i < freqHandles.length; i++) {
                    if ((i == 0 && !curve.hasHighPass()) || (i == 1 && !curve.hasLowPass()))
                        continue;
                    if (freqHandles[i].getBounds().contains(x, y)) {
                        // Indicate that the drawable is pushed.
                        DrawableUtils.addState(freqHandles[i], android.R.attr.state_pressed);
                        this.activeFreqIndex = i;
                        this.dragStartX = event.getX();
                        invalidate();
                        return true;
                    }
                }
                // Selected/active band hit test.
                if (curve.curveRegion.contains(x, y)) {
                    this.hoveredGroup = selectedGroup;
                    this.dragStartX = event.getX();
                    invalidate();
                    return true;
                } else {
                    // Check for a press on another enabled band.
                    for (Map.Entry<SpeakerChannel, FilterCurve> e : bandCurves.entrySet()) {
                        if (e.getValue() != curve && e.getValue().isEnabled()) {
                            if (e.getValue().curveRegion.contains(x, y)) {
                                SpeakerChannel key = e.getKey();
                                // Ignore the press where several enabled bands overlap.
                                if(key != this.selectedGroup) {
                                    for(FilterCurve c : this.bandCurves.values()) {
                                        if(c.isEnabled() && e.getValue() != c && c.curveRegion.contains(x,y)) {
                                            return false;
                                        }
                                    }
                                }
                                this.hoveredGroup = key;
                                return true;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.activeGainIndex >= 0) {
                    DrawableUtils.removeState(gainHandles[this.activeGainIndex], android.R.attr.state_pressed);
                    this.invalidate();
                    if (listener != null)
                        listener.onFilterChanged(selectedGroup, curve.snapFilter(activeGainIndex, true));
                    this.invalidate();
                } else if (this.activeFreqIndex >= 0) {
                    DrawableUtils.removeState(freqHandles[activeFreqIndex], android.R.attr.state_pressed);
                    // lastDragValue stays -1 when the slope drag never produced a value, and then
                    // the filter is left as it was.
                    if(this.lastDragValue >= 0) {
                        curve.setSlope(this.activeFreqIndex, this.lastDragValue);
                        if (listener != null)
                            listener.onFilterChanged(selectedGroup, curve.toFilter());
                    }
                    curve.clearSlopePaths();
                    curve.updateHandles();
                    this.invalidate();
                } else if (this.hoveredGroup != null) {

                    if (this.hoveredGroup == this.selectedGroup) {
                        if (listener != null)
                            listener.onFilterChanged(this.selectedGroup, curve.snapFilter(-1, true));
                        this.invalidate();
                    } else {
                        selectGroup(this.hoveredGroup);
                        if(listener != null) {
                            listener.onGroupChanged(selectedGroup);
                        }
                    }
                }
                this.hoveredGroup = null;
                this.activeFreqIndex = -1;
                this.activeGainIndex = -1;
                this.lastDragValue = -1;
                this.dragStartX = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.activeGainIndex >= 0) {
                    float dx = event.getX() - this.dragStartX;
                    float curAngle = curve.dragFrequency(this.activeGainIndex,dx);
                    if(Float.compare(curAngle, 0) != 0 ) {
                        invalidate();
                        // The start moves only by what was actually applied, so clamped drag is
                        // not lost or accumulated.
                        this.dragStartX += curAngle;
                        if (listener != null)
                            listener.onFilterChanged(this.selectedGroup, curve.snapFilter(this.activeGainIndex, false));
                    }
                } else if (this.activeFreqIndex >= 0) {
                    float newAngle = curve.dragSlope(this.activeFreqIndex, x, y);
                    invalidate();
                    if(newAngle >= 0 && lastDragValue != newAngle) {
                        if (listener != null)
                            listener.onSlopeChanging(this.selectedGroup, this.activeFreqIndex, newAngle);
                        lastDragValue = newAngle;
                    }
                } else if (this.hoveredGroup != null) {
                    if (this.hoveredGroup == this.selectedGroup) {
                        // Move both points of the band together.
                        float curAngle = curve.dragBoth(event.getX() - this.dragStartX);
                        if(Float.compare(curAngle, 0) != 0) {
                            this.dragStartX += curAngle;
                            if (listener != null)
                                listener.onFilterChanged(this.selectedGroup, curve.snapFilter(-1, false));
                            invalidate();
                        }
                    } else {
                        // Keep the press only while it stays on the pressed band.
                        FilterCurve hoveredCurve = this.bandCurves.get(hoveredGroup);
                        if(hoveredCurve.curveRegion.contains(x, y))
                            return true;
                        hoveredGroup = null;
                        return false;
                    }
                }
            // ACTION_MOVE falls through here on purpose, so handled moves also reach
            // super.onTouchEvent.
            default:
                // Pass on to other listeners.
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setOnFilterChangeListener(FilterChangeListener l) {
        this.listener = l;
    }

    private Rect insetForLabels(Rect measure) {
        Rect local = new Rect(measure);
        int heightToInset = (int) (textHeight * 2.0f);
        local.inset((int) (maxLabelWidth * 2.0f), 0);
        local.bottom -= heightToInset;
        return local;
    }

    /**
     * Initializes the rectangular area for drawing the curve and axes,
     * setting up geometry and editable path.
     *
     * @param measure The view's measured layout bounds.
     */
    private void layoutGraph(Rect measure) {
        Rect local = insetForLabels(measure);
        int heightToInset = (int) (textHeight * 2.0f);
        int widthToInset = (int) (maxLabelWidth * 2.0f);
        freqAxisRect = new Rect(local.left, local.bottom, local.right, local.bottom + heightToInset);
        gainAxisRect = new Rect(local.left - widthToInset, local.top, local.left, local.bottom);
        this.zeroLinePath = new Path();
        this.gainLinesPath = new Path();
        float equivalentSpace = ((float) local.height()) / (SpFilterView.gainSteps.length - 1);
        for (int i = 0; i < SpFilterView.gainSteps.length; i++) {
            float ys = equivalentSpace * i;
            gainLinesPath.moveTo(local.left, local.top + ys);
            gainLinesPath.lineTo(local.right, local.top + ys);
            // Highlight the 0 line.
            if (SpFilterView.zeroFreqs.contains(SpFilterView.gainSteps[i])) {
                this.zeroLinePath.moveTo(local.left, local.top + ys);
                this.zeroLinePath.lineTo(local.right, local.top + ys);
            }
        }
        // Logarithmic scale for frequency axis.
        this.freqLinesPath = new Path();
        this.freqResponse = FilterCurve.buildFrequencyScale();
        float maxFreqScale = this.freqResponse.get(30000);
        for (Map.Entry<Integer, Float> e : this.freqResponse.entrySet()) {
            float xps = local.width() * (e.getValue() / maxFreqScale);
            this.freqLinesPath.moveTo(local.left + xps, local.top);
            this.freqLinesPath.lineTo(local.left + xps, local.bottom);
            if (markerFreqs.contains(e.getKey())) {
                zeroLinePath.moveTo(local.left + xps, local.top);
                zeroLinePath.lineTo(local.left + xps, local.bottom);
            }
        }

        FilterCurve.setPlotBounds(local);
        // Build each band's curve; handles only for the editable selected band.
        for (Map.Entry<SpeakerChannel, FilterCurve> e : this.bandCurves.entrySet()) {
            e.getValue().updatePath(e.getKey() == this.selectedGroup && !this.readOnly);
        }
        // Fill gradient for the selected band.
        this.gradient = new LinearGradient(local.left, local.top, 0, local.bottom,
                new int[]{ColorUtils.setAlphaComponent(this.curveColor, 0x90),
                        ColorUtils.setAlphaComponent(this.curveColor, 0x00)},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * Initializes all curves for provided speaker channel filters and group.
     *
     * @param filterMap Map of channel to filter.
     * @param group     The SpeakerGroup.
     */
    public void setFilters(Map<SpeakerChannel, CrossoverFilter> filterMap, SpeakerGroup group) {
        // Default to the channel with the highest ordinal.
        int selectedIndex = SpeakerChannel.UNKNOWN.ordinal();
        this.bandCurves.clear();
        // For each band filter data.
        for (Map.Entry<SpeakerChannel, CrossoverFilter> entryFilter : filterMap.entrySet()) {
            selectedIndex = Math.max(selectedIndex, entryFilter.getKey().ordinal());
            SpeakerChannel speaker = entryFilter.getKey();
            // Initial frequency 0 is active unless it equals the off value; applyFilter then
            // overwrites only the points its type uses.
            FilterCurve info = new FilterCurve(0, 0, 0, 0);
            Map<CrossoverFilter.FilterType, List<CrossoverFilter.FilterFrequency>> freqs = BandSettings.BandFactory.getFrequencyChoices(speaker, group);
            info.setFrequencyChoices(freqs.get(CrossoverFilter.FilterType.HPF), freqs.get(CrossoverFilter.FilterType.LPF));
            Map<CrossoverFilter.FilterType, List<CrossoverFilter.FilterSlope>> gains = BandSettings.BandFactory.getSlopeChoices(speaker, group);
            info.setSlopeChoices(gains.get(CrossoverFilter.FilterType.HPF), gains.get(CrossoverFilter.FilterType.LPF));
            FilterCurve curve = applyFilter(entryFilter.getValue(), info);
            this.bandCurves.put(speaker, curve);
        }
        this.selectedGroup = (SpeakerChannel.values())[selectedIndex];
        FilterCurve selected = this.bandCurves.get(this.selectedGroup);
        if (selected != null) selected.updateHandles();
        invalidate();
    }

    /**
     * Sets the filter data of a speaker band.
     *
     * @param band   The band for which the filter data is to be set.
     * @param filter CrossoverFilter to initialize with.
     */
    public void setFilter(SpeakerChannel band, CrossoverFilter filter) {
        applyFilter(filter, this.bandCurves.get(band));
        FilterCurve selected = this.bandCurves.get(this.selectedGroup);
        if (selected != null) selected.updateHandles();
        invalidate();
    }

    private FilterCurve applyFilter(CrossoverFilter filter, FilterCurve curve) {
        CrossoverFilter.FilterType type = filter.getFilterType();
        if (type == CrossoverFilter.FilterType.BPF || type == CrossoverFilter.FilterType.LPF) {
            // Band 1 is LPF.
            curve.setFrequency(1, BandSettings.FreqConverter.toHz(filter.getLpfFrequency()));
            curve.setSlope(1, BandSettings.GainConverter.toValue(filter.getLpfSlope()));
        }
        if (type == CrossoverFilter.FilterType.BPF || type == CrossoverFilter.FilterType.HPF) {
            // Band 0 is HPF.
            curve.setFrequency(0, BandSettings.FreqConverter.toHz(filter.getHpfFrequency()));
            curve.setSlope(0, BandSettings.GainConverter.toValue(filter.getHpfSlope()));
        }
        return curve;
    }

    /**
     * Sets the channel as current editing speaker channel.
     *
     * @param band The speaker channel to set as selected.
     * @return The active/selected speaker channel.
     */
    public SpeakerChannel selectGroup(@Nullable SpeakerChannel band) {
        // A null or unknown channel falls back to the highest ordinal present, which throws if
        // that channel has no curve.
        if (!this.bandCurves.containsKey(band)) {
            // Fall back to the channel with the highest ordinal.
            int selectedIndex = SpeakerChannel.UNKNOWN.ordinal();
            for (SpeakerChannel ch : this.bandCurves.keySet()) {
                selectedIndex = Math.max(selectedIndex, ch.ordinal());
            }
            band = (SpeakerChannel.values())[selectedIndex];
        }
        this.selectedGroup = band;
        this.bandCurves.get(this.selectedGroup).updateHandles();
        invalidate();
        return this.selectedGroup;
    }

    private String gainLabel(int db) {
        switch (db) {
            case Integer.MAX_VALUE:
                return "+";
            case Integer.MIN_VALUE:
                return "-";
            default:
                return String.valueOf(db);
        }
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        Context ctx = getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        TypedArray ta = ctx.obtainStyledAttributes(attrs, ResourceIds.SpFilterView,
                defStyleAttr, 0);
        // Indices are positions in the ResourceIds.SpFilterView styleable array.
        this.curveColor = ta.getColor(1, this.curveColor);
        this.bandFillColor = ta.getColor(0, this.bandFillColor);
        this.handleColor = ta.getColor(2, this.handleColor);
        this.gridColor = ta.getColor(6, this.gridColor);
        this.gainHandleColor = ta.getColor(3, this.gainHandleColor);
        this.freqHandleColor = ta.getColor(11, this.freqHandleColor);
        this.handleTint = ta.getColorStateList(14);
        this.gridStrokeWidth = ta.getDimension(7, density * this.gridStrokeWidth);
        this.curveStrokeWidth = ta.getDimension(8, density * this.curveStrokeWidth);
        this.labelTextSize = ta.getDimension(9, density * this.labelTextSize);
        this.gainHandleSize = ta.getDimension(5, density * this.gainHandleSize);
        this.freqHandleSize = ta.getDimension(13, density * this.freqHandleSize);
        this.readOnly = ta.getBoolean(10, this.readOnly);
        this.gainHandles = new Drawable[2];
        // Create and tint the handle drawables.
        for (int i = 0; i < this.gainHandles.length; i++) {
            gainHandles[i] = DrawableUtils.getDrawableAttr(ctx, ta, 4);
            if (gainHandles[i] != null) {
                // Apply color state list.
                if(handleTint != null) {
                    gainHandles[i].mutate().setTintList(this.handleTint);
                } else {
                    gainHandles[i].mutate().setTint(this.gainHandleColor);
                }
                gainHandles[i].setBounds(0, 0, (int) this.gainHandleSize, (int) this.gainHandleSize);
                gainHandles[i].setCallback(this);
            }
        }
        this.freqHandles = new Drawable[2];
        for (int i = 0; i < this.freqHandles.length; i++) {
            freqHandles[i] = DrawableUtils.getDrawableAttr(ctx, ta, 12);
            if (freqHandles[i] != null) {
                if(handleTint != null) {
                    freqHandles[i].mutate().setTintList(this.handleTint);
                } else {
                    freqHandles[i].mutate().setTint(this.freqHandleColor);
                }
                freqHandles[i].setBounds(0, 0, (int) this.freqHandleSize, (int) this.freqHandleSize);
                freqHandles[i].setCallback(this);
            }
        }

        ta.recycle();
        FilterCurve.setHandleDrawables(this.gainHandles, this.freqHandles);
        this.paint = new Paint();
        this.labelPaint = new TextPaint();
        this.labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        // Measure the axis labels.
        measureLabels();
    }

    private Rect contentRect(int width, int height) {
        int paddedWidth = getPaddingLeft();
        int paddedHeight = getPaddingTop();
        int paddedRight = getPaddingRight();
        int paddedEnd = getPaddingBottom();

        // The left and top paddings cancel out, so the right edge is width minus right padding and
        // the bottom is height minus bottom padding.
        int drawingWidth = width - paddedWidth - paddedRight + paddedWidth;
        int drawingHeight = height - paddedHeight - paddedEnd + paddedHeight;

        return new Rect(paddedWidth, paddedHeight, drawingWidth, drawingHeight);
    }
}
