/*
 * Extends LibraryFragment with lifecycle wiring: onCreate registers the fragment on its own
 * notifier, onCreateView falls back to the library layout when the superclass returns no view, and
 * onViewCreated triggers onViewChanged, which shows the default tab.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryTabFragment extends LibraryFragment implements BeanHolder, HasViews, OnViewChangedListener {
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   private View contentView_;
   private final Map<Class<?>, Object> beans_ = new HashMap();

   public LibraryTabFragment() {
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
      // This fragment's notifier is installed only for init_ and super.onCreate, then the previous
      // one is restored, so the registration made in init_ goes to this fragment.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
      this.init_(bundle);
      super.onCreate(bundle);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      if (this.contentView_ == null) {
         this.contentView_ = inflater.inflate(R.layout.fragment_library, container, false);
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
      // Cleared so internalFindViewById returns null until the next view is created.
      this.contentView_ = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Runs after every onViewCreated, so each new view, including one rebuilt for the same
      // fragment, starts on the default tab.
      this.showDefaultTab();
   }
}
