/*
 * Adds view binding and argument reading to AudioSettingsEqFragment through AndroidAnnotations'
 * view-change notifier. The Builder puts the id, eqType and transitionName values into the
 * fragment's arguments Bundle. In onCreate, readArguments copies those values into startIndex,
 * eqType and transitionName before the parent's onCreate runs. onCreateView keeps the root view so
 * that internalFindViewById can search it. onViewCreated fires the notifier, which calls
 * onViewChanged; that method fills in the widget fields and then calls setupViews. onDestroyView
 * clears every view reference again.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioEqFragment
    extends AudioSettingsEqFragment
    implements BeanHolder,
            HasViews,
            OnViewChangedListener {

    /**
     * Each fragment owns its own notifier, and it is the current one only for the length of
     * onCreate, so the listener registered in init_ attaches to this instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private android.view.View contentView_;
    /**
     * Beans are keyed by class; getBean returns null for a class that was never put, and its cast
     * is unchecked.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public static AudioEqFragment.Builder builder() {
        return new AudioEqFragment.Builder();
    }

    @Override
    public <T>T getBean( Class<T> name ){
        return (T) beans_.get(name);
    }

    @Override
    public <T>void putBean( Class<T> name, T bean ){
        beans_.put(name, bean);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups in those
        // periods return null instead of throwing.
        android.view.View view = contentView_;
        return (T) (view==null?null:view.findViewById(id));
    }

    /**
     * The Builder class helps to instantiate a fragment without using reflection.
     */
    public static class Builder extends FragmentBuilder<AudioEqFragment.Builder, AudioSettingsEqFragment> {

        @Override
        public AudioSettingsEqFragment build() {
            // args is the builder's Bundle, so every key set through the with methods becomes this
            // fragment's getArguments() and is read back in readArguments.
            AudioEqFragment baseFragment_ = new AudioEqFragment();
            baseFragment_.setArguments(args);
            return baseFragment_;
        }

        public AudioEqFragment.Builder withId(int id){
            // The key strings here must match the ones readArguments checks; for example "id" ends
            // up in startIndex.
            args.putInt("id", id);
            return this;
        }

        public AudioEqFragment.Builder withEqType(TuningPreset.PresetType eqType){
            args.putSerializable("eqType", eqType);
            return this;
        }

        public AudioEqFragment.Builder withTransitionName(String transitionName){
            args.putString("transitionName", transitionName);
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, and the last line restores
        // it, so the registration made in init_ only goes to this fragment's notifier.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so startIndex, eqType and transitionName are already
        // set when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view; the layout is inflated only if it returns null, and
        // either result is kept for internalFindViewById.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_audio_settings_eq, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Views are cleared after super.onDestroyView so that the parent's teardown can still use
        // them.
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        toolbarText = null;
        headerBackImage = null;
        headerImage = null;
        headerText = null;
        editButton = null;
        recyclerView = null;
    }

    private void readArguments() {
        Bundle args_ = getArguments();
        // Each key is checked on its own, so a missing key leaves its field unchanged; a builder
        // that only called withId sets startIndex and nothing else.
        if (args_!=null) {
            if (args_.containsKey("id")) {
                startIndex = args_.getInt("id");
            }
            if (args_.containsKey("eqType")) {
                eqType = (TuningPreset.PresetType) args_.getSerializable("eqType");
            }
            if (args_.containsKey("transitionName")) {
                transitionName = args_.getString("transitionName");
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id gives a null field, and a widget of a different class causes a
        // ClassCastException at this cast.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        toolbarText = ((TextView) hasViews.internalFindViewById(R.id.toolbarText));
        headerBackImage = ((ImageView) hasViews.internalFindViewById(R.id.headerBackImage));
        headerImage = ((ImageView) hasViews.internalFindViewById(R.id.headerImage));
        headerText = ((TextView) hasViews.internalFindViewById(R.id.headerText));
        editButton = ((Button) hasViews.internalFindViewById(R.id.editButton));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        // setupViews runs only after all seven fields have been assigned.
        setupViews();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState);
        // This runs after super.onViewCreated, by which point contentView_ is set, and it triggers
        // onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }


}
