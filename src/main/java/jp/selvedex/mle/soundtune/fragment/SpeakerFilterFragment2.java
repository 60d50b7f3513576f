/*
 * Adds view binding, click wiring, argument reading and state saving around SpeakerFilterFragment.
 * In onCreate it makes its own notifier current and registers itself with it. It then reads the
 * "id" argument into position and restores speaker from saved state, all before the parent's
 * onCreate runs. onCreateView keeps the root view, and onViewCreated fires the notifier, which
 * calls onViewChanged to look up each view inside that root, attach the click handlers and finally
 * call initViews. onDestroyView drops every view reference again.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerFilterFragment2
    extends SpeakerFilterFragment
    implements BeanHolder,
        HasViews,
        OnViewChangedListener
{
    /**
     * Root returned by onCreateView and the only view internalFindViewById searches; it is null
     * before the view exists and again after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment. onCreate makes it the current one while init_ runs, so the
     * registration in init_ lands here and notifyViewChanged in onViewCreated reaches this
     * fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by their class; calling putBean again for a class already present replaces the
     * old value.
     */
    private final Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    /**
     * Must run while onViewChangedNotifier_ is the current notifier, which onCreate arranges
     * before calling it.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments bundle, or a bundle without "id", position keeps whatever value it
        // already had.
        if (args_!= null) {
            if (args_.containsKey("id")) {
                position = args_.getInt("id");
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // An unregistered class yields null; because the cast is unchecked, a bean of the wrong
        // type fails only where the caller uses the result.
        Object o = this.beans.get(clazz);
        return (T) o;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Before onCreateView and after onDestroyView this returns null, so onViewChanged's null
        // checks then skip every listener.
        if (view!= null) {
            return ((T) view.findViewById(id));
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was current, so it can be put back once
        // this fragment's setup is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so position and speaker are already set when the parent's onCreate
        // runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may supply its own view. Only when it returns null is fragment_speaker_filter
        // inflated, with attachToRoot false because the fragment manager adds the view to
        // container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_speaker_filter, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fragment instance can outlive its view, so each bound view is cleared after the
        // parent's own cleanup so the old hierarchy is not held.
        super.onDestroyView();
        contentView_ = null;
        rangeLeftButton = null;
        rangeRightButton = null;
        rangeText = null;
        hpfLayout = null;
        lpfLayout = null;
        hpfFreqText = null;
        hpfSlopeText = null;
        lpfFreqText = null;
        lpfSlopeText = null;
        moreButton = null;
        filterView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after the parent's state; restoreSavedInstanceState_ reads the same
        // "_filterGroup" key back.
        outState.putSerializable("_filterGroup", speaker);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up in contentView_ through internalFindViewById; an id missing from
        // the layout leaves its field null.
        rangeLeftButton = hasViews.internalFindViewById(R.id.filterRangeLeftButton);
        rangeRightButton = hasViews.internalFindViewById(R.id.filterRangeRightButton);
        rangeText = hasViews.internalFindViewById(R.id.filterRangeText);
        hpfLayout = hasViews.internalFindViewById(R.id.hpfLayout);
        lpfLayout = hasViews.internalFindViewById(R.id.lpfLayout);
        hpfFreqText = hasViews.internalFindViewById(R.id.hpfFreqText);
        hpfSlopeText = hasViews.internalFindViewById(R.id.hpfSlopeText);
        lpfFreqText = hasViews.internalFindViewById(R.id.lpfFreqText);
        lpfSlopeText = hasViews.internalFindViewById(R.id.lpfSlopeText);
        moreButton = hasViews.internalFindViewById(R.id.moreButton);
        filterView = hasViews.internalFindViewById(R.id.filterView);
        // The eight step buttons are needed only to attach listeners, so they stay local instead
        // of becoming fields.
        View hpfFreqLeftButton = hasViews.internalFindViewById(R.id.hpfFreqLeftButton);
        View hpfFreqRightButton = hasViews.internalFindViewById(R.id.hpfFreqRightButton);
        View lpfFreqLeftButton = hasViews.internalFindViewById(R.id.lpfFreqLeftButton);
        View lpfFreqRightButton = hasViews.internalFindViewById(R.id.lpfFreqRightButton);
        View hpfSlopeLeftButton = hasViews.internalFindViewById(R.id.hpfSlopeLeftButton);
        View hpfSlopeRightButton = hasViews.internalFindViewById(R.id.hpfSlopeRightButton);
        View lpfSlopeLeftButton = hasViews.internalFindViewById(R.id.lpfSlopeLeftButton);
        View lpfSlopeRightButton = hasViews.internalFindViewById(R.id.lpfSlopeRightButton);
        // Each left and right pair shares one handler, which receives the clicked Button so it can
        // tell the two apart. The cast fails at click time if the view is not a Button.
        if (rangeLeftButton!= null) {
            rangeLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onRangeClick(((Button) view));
                }
            }
            );
        }
        if (rangeRightButton!= null) {
            rangeRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onRangeClick(((Button) view));
                }
            }
            );
        }
        // Both frequency pairs, high-pass and low-pass, go to the same onFreqClick. The slope
        // pairs further down go to onSlopeClick in the same way.
        if (hpfFreqLeftButton!= null) {
            hpfFreqLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onFreqClick(((Button) view));
                }
            }
            );
        }
        if (hpfFreqRightButton!= null) {
            hpfFreqRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onFreqClick(((Button) view));
                }
            }
            );
        }
        if (lpfFreqLeftButton!= null) {
            lpfFreqLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onFreqClick(((Button) view));
                }
            }
            );
        }
        if (lpfFreqRightButton!= null) {
            lpfFreqRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onFreqClick(((Button) view));
                }
            }
            );
        }
        if (hpfSlopeLeftButton!= null) {
            hpfSlopeLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onSlopeClick(((Button) view));
                }
            }
            );
        }
        if (hpfSlopeRightButton!= null) {
            hpfSlopeRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onSlopeClick(((Button) view));
                }
            }
            );
        }
        if (lpfSlopeLeftButton!= null) {
            lpfSlopeLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onSlopeClick(((Button) view));
                }
            }
            );
        }
        if (lpfSlopeRightButton!= null) {
            lpfSlopeRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerFilterFragment2.this.onSlopeClick(((Button) view));
                }
            }
            );
        }
        // Called last, after every field and listener is in place, so initViews can use all of
        // them.
        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so contentView_ is already set; it triggers onViewChanged with this
        // fragment as the source of views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> clazz,
            T bean) {
        this.beans.put(clazz,bean);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first creation has no saved bundle and leaves speaker unchanged.
        if (savedInstanceState == null) {
            return;
        }
        // A bundle without the key sets speaker to null rather than keeping its previous
        // value.
        speaker = ((SpeakerChannel) savedInstanceState.getSerializable("_filterGroup"));
    }
}
