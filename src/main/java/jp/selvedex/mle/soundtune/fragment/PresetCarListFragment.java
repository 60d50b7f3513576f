/*
 * Extends GeneralPresetCarListFragment with lifecycle wiring. onCreate registers the fragment on
 * its own notifier and copies the "settingProcessorId" argument into listType. onCreateView falls
 * back to the general preset car list layout. onViewCreated triggers onViewChanged, which binds
 * the list, the close button and the loading bar and then starts loadPresetsFromServer. The
 * builder writes that same argument key.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PresetCarListFragment extends GeneralPresetCarListFragment implements BeanHolder, HasViews, OnViewChangedListener {
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   private View contentView_;
   private final Map<Class<?>, Object> beans_ = new HashMap();

   public PresetCarListFragment() {
   }

   @Override
   public <T> void putBean(Class<T> key, T value) {
      this.beans_.put(key, value);
   }

   @Override
   public <T> T getBean(Class<T> key) {
      return (T) this.beans_.get(key);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      return (T) (this.contentView_ == null ? null : this.contentView_.findViewById(id));
   }

   @Override
   public void onCreate(Bundle bundle) {
      // init_ runs before super.onCreate and under this fragment's notifier, so listType is set
      // before the superclass's onCreate and the registration does not go to an enclosing
      // fragment's notifier.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
      this.init_(bundle);
      super.onCreate(bundle);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      if (this.contentView_ == null) {
         this.contentView_ = inflater.inflate(R.layout.fragment_general_preset_car_list, container, false);
      }

      return this.contentView_;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.onViewChangedNotifier_.notifyViewChanged(this);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.contentView_ = null;
      // Clearing the three view fields lets the old view be collected; onViewChanged assigns them
      // again for the next view.
      this.recyclerView = null;
      this.closeButton = null;
      this.loadingBar = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      this.injectFragmentArguments_();
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      this.recyclerView = (RecyclerView)hasViews.internalFindViewById(R.id.recyclerView);
      this.closeButton = (Button)hasViews.internalFindViewById(R.id.closeButton);
      this.loadingBar = (ProgressBar)hasViews.internalFindViewById(R.id.firestore_database_loading);
      // Loading starts only after the three fields are bound, and it runs again for every new
      // view, so a recreated view reloads the presets.
      this.loadPresetsFromServer();
   }

   public static PresetCarListFragment.PresetCarListFragmentBuilder builder() {
      return new PresetCarListFragment.PresetCarListFragmentBuilder();
   }

   private void injectFragmentArguments_() {
      Bundle arguments = this.getArguments();
      // Without arguments or without the key, listType keeps its default; the argument key and the
      // field name differ.
      if (arguments != null && arguments.containsKey("settingProcessorId")) {
         this.listType = arguments.getInt("settingProcessorId");
      }

   }

   public static class PresetCarListFragmentBuilder extends FragmentBuilder<PresetCarListFragment.PresetCarListFragmentBuilder, GeneralPresetCarListFragment> {
      public PresetCarListFragmentBuilder() {
      }

      public PresetCarListFragment.PresetCarListFragmentBuilder setSettingProcessorId(int settingProcessorId) {
         this.args.putInt("settingProcessorId", settingProcessorId);
         return this;
      }

      @Override
      public GeneralPresetCarListFragment build() {
         PresetCarListFragment presetCarListFragment = new PresetCarListFragment();
         presetCarListFragment.setArguments(this.args);
         return presetCarListFragment;
      }
   }
}
