/*
 * Draws a car diagram: a background drawable scaled to fit and centred in the padded area, with
 * seat, steering-wheel and speaker icons placed on it by fractional LayoutSpec coordinates. Each
 * icon is tinted by its selected flag. readAttributes reads colours, drawables and the starting
 * speaker layout, creates one SpeakerView per seat and per speaker of that layout, and binds their
 * drawables. onSizeChanged and the public setters then position everything through
 * layoutDrawables. When touch is enabled, a press that begins on a speaker or seat and stays over
 * it toggles that item on release and reports it to OnStateChangeListener. SpCarDrawable inflates
 * a layout holding this view so it can be drawn as a Drawable.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

public class SpCarView extends View
{
    /**
     * The view's state is built in readAttributes. Icon bounds stay unset until the first
     * onSizeChanged.
     */
    public SpCarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Nothing is drawn without a background, because icons are positioned only relative to its
     * bounds. The drawing order is background, seats, handle and then speakers, so speakers end up
     * on top.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // 背景画
        if (background != null) {
            background.draw(canvas);

            // 座席
            for (final SpeakerView view : seats.values()) {
                if (view.drawable == null) { continue; }
                // The tint is reapplied on every draw, so changing a selected flag only needs an
                // invalidate.
                view.drawable.setTint(view.selected ? activeColor : inactiveColor);
                view.drawable.draw(canvas);
            }

            // ハンドル
            if (handle.drawable != null) {
                handle.drawable.setTint(handle.selected ? activeColor : inactiveColor);
                handle.drawable.draw(canvas);
            }

            // スピーカー
            for (final SpeakerView view : speakers.values()) {
                if (view.drawable == null) { continue; }

                Rect bounds = view.drawable.getBounds();

                canvas.save();

                // 回転
                canvas.rotate(view.spec.rotation, bounds.centerX(), bounds.centerY());

                // 枠線
                view.drawable.setTint(view.selected ? activeColor : inactiveColor);
                view.drawable.draw(canvas);

                canvas.restore();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Icon bounds are derived from the view size, so all icons are repositioned whenever it
        // changes.
        layoutDrawables(contentRect(w, h));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // touchable starts false and is set by attribute or by setClickable. Without it, every
        // touch is declined.
        if (!touchable) { return false; }

        int ex = (int)event.getX();
        int ey = (int)event.getY();
        // Masking removes the pointer index bits, so multi-touch actions reduce to their base
        // action code.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:{
                // 押したスピーカーを選択。
                for (Map.Entry<BandSettings.SpeakerPosition, SpeakerView> entry : speakers.entrySet()) {
                    Drawable drawable = entry.getValue().drawable;
                    if (drawable == null) { continue; }

                    Rect bounds = new Rect(drawable.copyBounds());
                    if (bounds.contains(ex, ey)) {
                        pressedSpeaker = entry.getKey();
                        // Returning true on ACTION_DOWN is what makes the view receive the later
                        // MOVE and UP events of this gesture.
                        return true;
                    }
                }

                // 座席
                for (Map.Entry<BandSettings.SeatPosition, SpeakerView> entry : seats.entrySet()) {
                    Drawable drawable = entry.getValue().drawable;
                    if (drawable == null) { continue; }

                    if (drawable.copyBounds().contains(ex, ey)) {
                        pressedSeat = entry.getKey();
                        return true;
                    }
                }
            }
            // A press on empty space is declined, so the rest of that gesture is not delivered
            // here.
            return false;

            case MotionEvent.ACTION_MOVE:
                // スピーカーが押されている場合、
                // タッチ座標に変化に応じて押されていないと判定します。
                if (pressedSpeaker != null) {
                    Drawable drawable = speakers.get(pressedSpeaker).drawable;
                    if (drawable == null || !drawable.copyBounds().contains(ex, ey)) {
                        // 駄目です。
                        pressedSpeaker = null;
                        return false;
                    } else {
                        return true;
                    }
                }
                else if (pressedSeat != null) {
                    // 座席
                    Drawable drawable = seats.get(pressedSeat).drawable;
                    if (drawable == null || !drawable.copyBounds().contains(ex, ey)) {
                        // 駄目です。
                        pressedSeat = null;
                        return false;
                    } else {
                        return true;
                    }
                } break;

            // UP and CANCEL are handled alike: whichever press is still pending is toggled here.
            // The speaker check comes first.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // スピーカーが押されていれば、選択解除。
                if (pressedSpeaker != null) {
                    List<Integer> speakerIds = new ArrayList<>();
                    List<Boolean> speakerStates = new ArrayList<>();
                    // toggleSpeaker fills the two lists in parallel with one entry, or two when a
                    // rear pair is linked.
                    toggleSpeaker(pressedSpeaker, speakerIds, speakerStates);

                    // リスナーを呼び出します。
                    if (stateListener != null) {
                        stateListener.onSpeakerStatesChanged(
                                speakerIds.toArray(new Integer[0]),
                                speakerStates.toArray(new Boolean[0])
                        );
                    }
                    pressedSpeaker = null;
                    invalidate();
                }
                else if (pressedSeat != null) {
                    SpeakerView view = seats.get(pressedSeat);
                    view.selected = !view.selected;
                    if (stateListener != null) {
                        // The seat is reported by its SeatPosition ordinal, after the flag has
                        // already been flipped.
                        stateListener.onSeatStateChanged(pressedSeat.ordinal(), view.selected);
                    }
                    pressedSeat = null;
                    invalidate();
                }
                break;
        }

        // Handled UP events and MOVE events with no pending press fall through to the default View
        // handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setClickable(boolean clickable)
    {
        // This override stores the flag in touchable only and does not call super, so View's own
        // clickable state is left unchanged.
        touchable = clickable;
    }

    /**
     * ハンドルの位置を変更します。
     *
     * @param side ハンドルの位置
     */
    public void setHandlePosition(CarProfile.SteeringSide side)
    {
        // Only the spec is swapped. The handle keeps its drawable and selection and is just
        // repositioned.
        handle.spec = (side == CarProfile.SteeringSide.LEFT) ? handleLeft : handleRight;
        // getWidth and getHeight are zero before the first layout, so calling this early positions
        // icons in an empty area until onSizeChanged runs.
        layoutDrawables(contentRect(getWidth(), getHeight()));
        invalidate();
    }

    /**
     * ハンドルの状態を更新します。
     *
     * @param value 状態値。
     */
    public void setHandleState(boolean value)
    {
        handle.selected = value;
        invalidate();
    }

    /**
     * 状態が変化するこのビューに登録するリスナーを設定します。リスナーを設定すると、
     * このビューのスピーカー ID が変化したときにアクティビティはコールバックを受け取ります。
     *
     * @param listener 呼び出されるリスナー
     */
    public void setOnStateChangeListener(OnStateChangeListener listener)
    {
        stateListener = listener;
    }

    /**
     * 座席の状態を変更します。
     *
     * @param states 新しい状態。配列のサイズは {@link BandSettings.SeatPosition#values()} に等しい必要があります。
     */
    public void setSeatStates(@NonNull boolean[] states)
    {
        // Arrays of the wrong length are ignored silently. Index i maps to
        // SeatPosition.values()[i], i.e. the seat with ordinal i.
        if (states == null || states.length != BandSettings.SeatPosition.values().length) { return; }

        for (int i = 0; i < states.length; i ++) {
            SpeakerView view = seats.get(BandSettings.SeatPosition.values()[i]);
            if (view != null) { view.selected = states[i]; }
        }

        invalidate();
    }

    /**
     * スピーカーのレイアウトを変更します。
     *
     * @param layout 新しいスピーカーの構成
     */
    public void setSpeakerLayout(SpeakerLayout layout)
    {
        // Setting the current layout again does nothing. Otherwise the layout must have an entry
        // in speakerLayouts, because createStates iterates the map looked up there.
        if (speakerLayout != layout) {
            speakerLayout = layout;
            // New SpeakerView objects replace the old ones, so earlier speaker selections are
            // lost. bindDrawables then marks every speaker that receives a drawable as selected.
            speakers = createStates(speakerLayouts.get(speakerLayout));
            // A null TypedArray makes bindDrawables load icons from the resource ids captured in
            // speakerResIds. Attributes cannot be read again after construction.
            bindDrawables(null, speakers.values().toArray(new SpeakerView[0]));
            layoutDrawables(contentRect(getWidth(), getHeight()));
            invalidate();
        }
    }

    /**
     * スピーカーの状態を一括指定します。
     *
     * @param states 新しい状態。配列のサイズは {@link BandSettings.SpeakerPosition#values()} に等しい必要があります。
     */
    public void setSpeakerStates(@NonNull boolean[] states)
    {
        // Same contract as setSeatStates, indexed by SpeakerPosition ordinal. Positions absent
        // from the current layout are skipped.
        if (states == null || states.length != BandSettings.SpeakerPosition.values().length) { return; }

        for (int i = 0; i < states.length; i ++) {
            SpeakerView view = speakers.get(BandSettings.SpeakerPosition.values()[i]);
            if (view != null) { view.selected = states[i]; }
        }

        invalidate();
    }

    /**
     * 属性群からアプリ独自に登録したカスタム値を読み出す。
     *
     * @param context コンテキスト
     * @param attrs  属性群
     * @param defStyleAttr 属性セット ID
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        //
        // カスタム属性を読み出し
        //
        final TypedArray attr = getContext().obtainStyledAttributes(
                attrs, ResourceIds.spCarViewAttrs, defStyleAttr, 0);

        // スピーカーのルール
        speakerResIds = new int[SpeakerGrade.values().length];
        // SpeakerGrade.resId is used as the index into the styled attribute array. The resource id
        // found there is saved for later rebinding, and 0 means the attribute is absent.
        for (int index = 0; index < speakerResIds.length; index++) {
            int id = SpeakerGrade.values()[index].resId;
            speakerResIds[index] = attr.getResourceId(id, 0);
        }

        // 有効時の色値
        activeColor = attr.getColor(
                7,
                activeColor);

        // 下地の色値
        backgroundTint = attr.getColor(
                5,
                backgroundTint);

        // 無効時の色値
        inactiveColor = attr.getColor(
                12,
                inactiveColor);

        // タッチ操作
        touchable = attr.getBoolean(
                4,
                touchable);

        // 下地
        background = DrawableUtils.getDrawableAttr(context, attr, 1);
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource. The callback lets the drawable invalidate this view.
        if (background != null) {
            background.mutate();
            background.setTint(backgroundTint);
            background.setCallback(this);
        }

        // スピーカーの構成
        speakerLayout = SpeakerLayout.fromValue(attr.getInt(
                8,
                speakerLayout.getValue()));

        // ステータス生成とスタイルの割り当て
        handle = new SpeakerView(handleRight);
        // The seat and speaker SpeakerViews are built before any drawables are bound, because
        // bindDrawables works on these objects.
        seats = createStates(seatSpecs);
        speakers = createStates(speakerLayouts.get(speakerLayout));
        // Every drawable is read here, while the TypedArray is still open; it is recycled just
        // below.
        bindDrawables(attr, handle);
        bindDrawables(attr, seats.values().toArray(new SpeakerView[0]));
        bindDrawables(attr, speakers.values().toArray(new SpeakerView[0]));

        attr.recycle();
    }

    /**
     * 動的ステータスの生成。
     *
     * @param specs 状態
     * @param <T> 状態キー型
     * @return 状態
     */
    private <T> Map<T, SpeakerView> createStates(Map<T, LayoutSpec> specs)
    {
        // Each SpeakerView starts with no drawable and selected false. Because this is a HashMap,
        // the drawing order among seats or speakers is not fixed.
        Map<T, SpeakerView> states = new HashMap<>();
        for (Map.Entry<T, LayoutSpec> entry : specs.entrySet()) {
            states.put(entry.getKey(), new SpeakerView(entry.getValue()));
        }

        return states;
    }

    /**
     * ステータスにスタイルを割り当て。
     *
     * @param attr スタイル属性
     * @param views ステータス
     */
    private void bindDrawables(TypedArray attr, SpeakerView... views)
    {
        for (final SpeakerView view : views) {
            // スタイルを取得
            Drawable drawable;

            // When attr is null, each view's styleIndex must be one of the SpeakerGrade values,
            // because the grade lookup is dereferenced. Seats and the handle use other indexes and
            // are only bound while attr is available.
            if (attr != null) {
                drawable = DrawableUtils.getDrawableAttr(getContext(), attr, view.spec.styleIndex);
            } else {
                SpeakerGrade grade = SpeakerGrade.fromResId(view.spec.styleIndex);
                int resId = speakerResIds[grade.ordinal()];
                drawable = AppCompatResources.getDrawable(getContext(), resId);
            }

            // スタイルを適用
            if (drawable != null) {
                // mutate keeps each icon's tint independent even when several views share the same
                // resource.
                drawable.mutate();
                drawable.setCallback(this);
                view.drawable = drawable;
                // Every icon that receives a drawable starts out selected. Views without a
                // drawable keep their flag and are skipped when drawn.
                view.selected = true;
            }
        }
    }

    /**
     * コンテンツ領域を矩形で取得します。
     *
     * @param w 描画サイズ
     * @param h 描画サイズ
     * @return コンテンツ領域矩形
     */
    private Rect contentRect(int w, int h)
    {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // This works out to a rect from (paddingLeft, paddingTop) to (w - paddingRight, h -
        // paddingBottom).
        return new Rect(left, top, left + w - left - right, top + h - top - bottom);
    }

    /**
     * アイコンをコンテンツ領域に合わせて配置します。
     *
     * @param content コンテンツ領域
     */
    private void layoutDrawables(Rect content)
    {
        Rect bounds = new Rect();
        if (background != null) {
            // decide is the uniform fit scale. With a 400 x 300 content area and a 200 x 200
            // background it is min(2, 1.5) = 1.5, giving 300 x 300 bounds.
            float decide = Math.min(
                    (float)content.width() / background.getIntrinsicWidth(),
                    (float)content.height() / background.getIntrinsicHeight());

            // 下地を中央に配置。
            bounds.set(0, 0,
                    (int)(background.getIntrinsicWidth() * decide),
                    (int)(background.getIntrinsicHeight() * decide));

            // Centring the scaled background leaves equal margins. In the example above it shifts
            // 50 px right inside the 400 px width.
            bounds.offset(
                    content.centerX() - bounds.centerX(),
                    content.centerY() - bounds.centerY());
            background.setBounds(bounds);

            // ステータスの配置
            positionDrawables(new SpeakerView[]{handle}, bounds, decide);
            positionDrawables(seats.values().toArray(new SpeakerView[0]), bounds, decide);
            positionDrawables(speakers.values().toArray(new SpeakerView[0]), bounds, decide);
        }
    }

    /**
     * ステータスを配置。
     *
     * @param views ステータス
     * @param bounds 矩形領域
     * @param decide 実際に配置する領域決定値
     */
    private void positionDrawables(SpeakerView[] views, Rect bounds, float decide)
    {
        Rect po = new Rect();
        for (SpeakerView view : views) {
            if (view.drawable != null) {
                // Icon size is its intrinsic size times the background's fit scale times the
                // spec's own scale. This keeps icons proportional to the background.
                po.set(0, 0,
                        (int)(view.drawable.getIntrinsicWidth() * decide * view.spec.scale),
                        (int)(view.drawable.getIntrinsicHeight() * decide * view.spec.scale));

                // x and y are fractions of the free space. 0 aligns the icon with the background's
                // left or top edge, and 1 aligns it with the right or bottom edge. Values outside
                // 0..1 place it partly outside. Example: with bounds.left 50, a 300 px width, a 30
                // px icon and x = -0.27, the left edge is 50 - 72.9, which truncates to -22.
                po.offsetTo(
                        (int)(bounds.left + (bounds.width() - po.width()) * view.spec.x),
                        (int)(bounds.top + (bounds.height() - po.height()) * view.spec.y));
                view.drawable.setBounds(po);
            }
        }
    }

    /**
     * スピーカーの状態を変更します。
     * リアスピーカー Sw にスプリットされているタイプで左右の Rear スピーカーが変えた場合、
     * 対という値を返します。
     *
     * @param spos 変更したスピーカー。
     * @param ids スピーカー ID リスト
     * @param states スピーカーの状態リスト
     */
    private void toggleSpeaker(BandSettings.SpeakerPosition spos, List<Integer> ids, List<Boolean> states)
    {
        SpeakerView view = speakers.get(spos);
        // The toggle happens before any pairing, so the paired speaker copies the new state rather
        // than flipping on its own.
        view.selected = !view.selected;

        // 対のスピーカーの設定
        BandSettings.SpeakerPosition pairPos = null;
        // Linking happens only for layouts whose hasRearSwSplit is true, and only when the pressed
        // speaker is RearLeft or RearRight.
        if (speakerLayout.hasRearSwSplit()) {
            switch (spos) {
                case RearLeft: pairPos = BandSettings.SpeakerPosition.RearRight; break;
                case RearRight: pairPos = BandSettings.SpeakerPosition.RearLeft; break;
            }
        }

        if (pairPos != null) {
            speakers.get(pairPos).selected = view.selected;
        }

        if (ids != null) {
            // ids and states grow in step, so index k in both lists describes the same speaker.
            // Example: toggling a selected RearLeft in a split layout yields ids [RearLeft,
            // RearRight] and states [false, false].
            ids.add(spos.ordinal());
            if (pairPos != null) { ids.add(pairPos.ordinal()); }
        }

        if (states != null) {
            states.add(view.selected);
            if (pairPos != null) { states.add(view.selected); }
        }
    }

    // -------------------------------------------------------------------------
    // 構造定義
    // -------------------------------------------------------------------------

    enum SpeakerGrade {

        High(6),
        Mid(10),
        Low(9),
        Normal(11);

        /**
         * Despite the field name, this value is used as an index into the styled attribute array,
         * and LayoutSpec.styleIndex holds the same numbers.
         */
        public final int resId;

        SpeakerGrade(int resId)
        {
            this.resId = resId;
        }

        public static SpeakerGrade fromResId(int resId)
        {
            for (SpeakerGrade grade : values()) {
                if (grade.resId == resId) { return grade; }
            }

            // Returns null for any index that matches no grade.
            return null;
        }

    }

    /** スピーカー構造 */
    private static class LayoutSpec
    {
        /**
         * styleIndex is the attribute index used to look up the icon drawable.
         */
        public final int styleIndex;
        /**
         * x and y are fractional positions, as applied in positionDrawables. scale multiplies the
         * icon size after the background fit.
         */
        public final float x;
        public final float y;
        public final float scale;
        /**
         * rotation is in degrees, applied by canvas.rotate around the icon centre. The
         * four-argument constructor leaves it at 0.
         */
        public float rotation;

        LayoutSpec(int styleIndex, float x, float y, float scale)
        {
            this.styleIndex = styleIndex;
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.rotation = 0;
        }

        LayoutSpec(int styleIndex, float x, float y, float scale, float rotation)
        {
            this(styleIndex, x ,y, scale);
            this.rotation = rotation;
        }
    }

    /** スピーカーの状態 */
    private static class SpeakerView
    {
        /** 骨格。 */
        public LayoutSpec spec;

        /** アイコン。 */
        public Drawable drawable;

        /** 選択の状態。 */
        public boolean selected;

        public SpeakerView(LayoutSpec spec)
        {
            this.spec = spec;
        }
    }

    /**
     * Seat ids are SeatPosition ordinals. In onSpeakerStatesChanged, id and value are parallel
     * arrays of SpeakerPosition ordinals and their new selected states.
     */
    public interface OnStateChangeListener
    {
        /** 座席が選択または選択が解除されたときに呼び出されます。 */
        void onSeatStateChanged(int seat, boolean value);

        /**
         * スピーカーが選択または選択が解除されたときに呼び出されます。
         * 複数のスピーカーが変わることがあります。(== リアスピーカーSwスプリットでLR Rearを選択した場合。)
         */
        void onSpeakerStatesChanged(Integer[] id, Boolean[] value);
    }

    // -------------------------------------------------------------------------

    /**
     * 車種表現用の Drawable 実装。
     */
    public static class SpCarDrawable extends Drawable
    {
        private View view;

        public SpCarDrawable(Context context)
        {
            // The inflated hierarchy is never attached to a window. It is measured, laid out and
            // drawn by hand in draw.
            view = LayoutInflater.from(context).inflate(R.layout.widget_sp_car_drawable, null);
        }

        /**
         * スピーカーのレイアウトを変更します。
         *
         * @param layout 新しいスピーカーの構成
         */
        public void applySpeakerLayout(SpeakerLayout layout)
        {
            SpCarView spCarView = getCarView();
            if (spCarView != null) {
                spCarView.setSpeakerLayout(layout);
            }
        }

        /**
         * 座席の状態を変更します。
         *
         * @param states 新しい状態。配列のサイズは {@link BandSettings.SeatPosition#values()} に等しい必要があります。
         */
        public void applySeatStates(@NonNull boolean[] states)
        {
            SpCarView spCarView = getCarView();
            if (spCarView != null) {
                spCarView.setSeatStates(states);
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas)
        {
            Rect rect = copyBounds();
            // The view is measured at the exact bounds width and twice the bounds height.
            view.measure(
                    MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height() * 2, MeasureSpec.EXACTLY));

            view.layout(0,0, view.getMeasuredWidth(), view.getMeasuredHeight());

            canvas.save();

            // ビューを上方向へずらして描画。
            canvas.translate(0, -rect.centerY());
            view.draw(canvas);

            canvas.restore();
        }

        @Override
        public int getOpacity()
        {
            // API S and later get PixelFormat.UNKNOWN. Earlier levels report TRANSLUCENT.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PixelFormat.UNKNOWN : PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha)
        {
            // This maps Drawable alpha (0 to 255) onto View alpha (0 to 1). For example, 128
            // becomes about 0.502.
            view.setAlpha((float)alpha / 0xFF);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter)
        {
            // ignore.
        }

        /**
         * スピーカーの状態を一括指定します。
         *
         * @param states 新しい状態。配列のサイズは {@link BandSettings.SpeakerPosition#values()} に等しい必要があります。
         */
        public void applySpeakerStates(@NonNull boolean[] states)
        {
            SpCarView spCarView = getCarView();
            if (spCarView != null) {
                spCarView.setSpeakerStates(states);
            }
        }

        /**
         * ハンドルの位置を変更します。
         *
         * @param side ハンドルの位置
         */
        public void applyHandlePosition(CarProfile.SteeringSide side)
        {
            SpCarView spCarView = getCarView();
            if (spCarView != null) {
                spCarView.setHandlePosition(side);
            }
        }

        /**
         * 車ビューを取得。
         *
         * @return 車ビュー。
         */
        @Nullable
        private SpCarView getCarView()
        {
            // This assumes the inflated root is a ViewGroup. It returns null unless its first
            // child is an SpCarView, and in that case the apply methods do nothing.
            View content = ((ViewGroup)view).getChildAt(0);
            return (content instanceof SpCarView) ? (SpCarView)content : null;
        }
    }

    // -------------------------------------------------------------------------
    // config (static)
    // -------------------------------------------------------------------------

    /** 座席の配置。 **/
    private final static Map<BandSettings.SeatPosition, LayoutSpec> seatSpecs =
            new HashMap<BandSettings.SeatPosition, LayoutSpec>() {{
                // The first argument is an attribute index, as with SpeakerGrade. The front seats
                // mirror each other at x 0.21 and 0.79.
                put(BandSettings.SeatPosition.FrontLeft, new LayoutSpec(2, 0.21f, 0.44f, 0.58f));
                put(BandSettings.SeatPosition.FrontRight, new LayoutSpec(2, 0.79f, 0.44f, 0.58f));
                put(BandSettings.SeatPosition.Rear, new LayoutSpec(0, 0.5f, 0.76f, 0.6f));
            }};

    /**
     * The two handle specs differ only in x, mirrored around 0.5. readAttributes starts with
     * handleRight.
     */
    private final static LayoutSpec handleLeft = new LayoutSpec(3, 0.22f, 0.25f, 0.8f);
    private final static LayoutSpec handleRight = new LayoutSpec(3, 0.78f, 0.25f, 0.8f);

    /** NETWORK_HL_HR_ML_MR の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutNetwork =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                // Left and right entries mirror each other: x is reflected around 0.5 and the
                // rotations add up to 360 degrees.
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.High.resId, -0.05f, 0.2f, 0.1f, 140f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.High.resId, 1.05f, 0.2f, 0.1f, 220f));

                put(BandSettings.SpeakerPosition.RearLeft, new LayoutSpec(SpeakerGrade.Mid.resId, -0.3f, 0.3f, 0.15f, 110f));
                put(BandSettings.SpeakerPosition.RearRight, new LayoutSpec(SpeakerGrade.Mid.resId, 1.3f, 0.3f, 0.15f, 250f));
            }};

    /** NETWORK_HL_HR_ML_MR_SW の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutNetworkSw =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.High.resId, -0.05f, 0.2f, 0.1f, 140f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.High.resId, 1.05f, 0.2f, 0.1f, 220f));

                put(BandSettings.SpeakerPosition.RearLeft, new LayoutSpec(SpeakerGrade.Mid.resId, -0.3f, 0.3f, 0.15f, 110f));
                put(BandSettings.SpeakerPosition.RearRight, new LayoutSpec(SpeakerGrade.Mid.resId, 1.3f, 0.3f, 0.15f, 250f));

                // The subwoofer sits centred near the bottom and is not rotated.
                put(BandSettings.SpeakerPosition.SubWoofer, new LayoutSpec(SpeakerGrade.Low.resId, 0.5f, 0.93f, 0.15f));
            }};

    /** STANDARD_FL_FR_RL_RR_SW の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutFlFrRlRrSw =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                // In the standard layouts, left speakers are rotated 90 degrees and right speakers
                // -90 degrees, placed outside the background at x -0.27 and 1.27.
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.45f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.45f, 0.125f, -90f));

                put(BandSettings.SpeakerPosition.RearLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.7f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.RearRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.7f, 0.125f, -90f));

                put(BandSettings.SpeakerPosition.SubWoofer, new LayoutSpec(SpeakerGrade.Low.resId, 0.5f, 0.93f, 0.15f));
            }};

    /** STANDARD_FL_FR_RL_RR の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutFlFrRlRr =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.45f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.45f, 0.125f, -90f));

                put(BandSettings.SpeakerPosition.RearLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.7f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.RearRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.7f, 0.125f, -90f));
            }};

    /** STANDARD_FL_FR_RLSW_RRSW の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutFlFrRlswRrsw =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.45f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.45f, 0.125f, -90f));

                // This layout has no rear entries. Only front left, front right and the subwoofer
                // appear.
                put(BandSettings.SpeakerPosition.SubWoofer, new LayoutSpec(SpeakerGrade.Low.resId, 0.5f, 0.93f, 0.15f));
            }};

    /** STANDARD_FL_FR_SW の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutFlFrSw =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.45f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.45f, 0.125f, -90f));

                put(BandSettings.SpeakerPosition.SubWoofer, new LayoutSpec(SpeakerGrade.Low.resId, 0.5f, 0.93f, 0.15f));
            }};

    /** STANDARD_FL_FR の配置。 */
    private final static Map<BandSettings.SpeakerPosition, LayoutSpec> layoutFlFr =
            new HashMap<BandSettings.SpeakerPosition, LayoutSpec>() {{
                put(BandSettings.SpeakerPosition.FrontLeft, new LayoutSpec(SpeakerGrade.Normal.resId, -0.27f, 0.45f, 0.125f, 90f));
                put(BandSettings.SpeakerPosition.FrontRight, new LayoutSpec(SpeakerGrade.Normal.resId, 1.27f, 0.45f, 0.125f, -90f));
            }};

    /** スピーカーの構成定義 **/
    private static final Map<SpeakerLayout, Map<BandSettings.SpeakerPosition, LayoutSpec>> speakerLayouts =
            new HashMap<SpeakerLayout, Map<BandSettings.SpeakerPosition, LayoutSpec>>() {{
                // setSpeakerLayout and readAttributes look layouts up here. A layout without an
                // entry cannot be passed to createStates.
                put(SpeakerLayout.STANDARD_FL_FR, layoutFlFr);
                put(SpeakerLayout.STANDARD_FL_FR_RL_RR, layoutFlFrRlRr);
                put(SpeakerLayout.STANDARD_FL_FR_RL_RR_SW, layoutFlFrRlRrSw);
                put(SpeakerLayout.STANDARD_FL_FR_RLSW_RRSW, layoutFlFrRlswRrsw);
                put(SpeakerLayout.STANDARD_FL_FR_SW, layoutFlFrSw);
                put(SpeakerLayout.NETWORK_HL_HR_ML_MR, layoutNetwork);
                put(SpeakerLayout.NETWORK_HL_HR_ML_MR_SW, layoutNetworkSw);
            }};

    // -------------------------------------------------------------------------
    // field
    // -------------------------------------------------------------------------

    /** スピーカーのリソース ID リスト。**/
    private int[] speakerResIds;

    /**
     * Tint for selected icons. inactiveColor tints the rest, and backgroundTint is applied to the
     * background once, in readAttributes.
     */
    private int activeColor = 0xFF00FFFF;

    private int backgroundTint = 0xFF0000FF;

    private int inactiveColor = 0xFF888888;

    // アプリ側でタッチ操作を許可するか否か。
    private boolean touchable = false;

    /** 選択スピーカー */
    private BandSettings.SpeakerPosition pressedSpeaker = null;

    /** 選択座席 */
    private BandSettings.SeatPosition pressedSeat = null;

    /**
     * At most one listener is kept. It is called only from touch handling, not from the public
     * setters.
     */
    private OnStateChangeListener stateListener;

    /** ビュー構成 */
    private Drawable background;
    /**
     * seats and speakers map each position to its SpeakerView. speakers is replaced whenever the
     * speaker layout changes.
     */
    private SpeakerView handle;
    private Map<BandSettings.SeatPosition, SpeakerView> seats;
    private Map<BandSettings.SpeakerPosition, SpeakerView> speakers;

    /** スピーカー構成。 */
    private SpeakerLayout speakerLayout = SpeakerLayout.NETWORK_HL_HR_ML_MR;

}
