/*
 * Concrete dialog returned by SpeakerLayoutDialog.newInstance, adding argument reading,
 * instance-state saving and view binding. onCreate makes its own notifier current and registers
 * itself. It then copies the four arguments into fields and overwrites speakerMode, speakerLayout,
 * savedOrientation and pagerPosition from saved state, all before SpeakerLayoutDialog.onCreate
 * runs. Once the view exists, onViewChanged looks up the views, attaches the three click handlers
 * and calls initViews. The nested builder stores the arguments and creates instances.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerLayoutDialogWithViews
    extends SpeakerLayoutDialog
    implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * The only root internalFindViewById searches; it is null outside the view's lifetime.
   */
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    // Saved state is applied after the arguments, so a re-created dialog keeps the user's latest
    // speakerMode and speakerLayout rather than the initial ones.
    restoreSavedInstanceState_(savedInstanceState);
  }

  public static SpeakerLayoutDialogBuilder builder() {
    return new SpeakerLayoutDialogBuilder();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    if (args_!= null) {
      if (args_.containsKey("dialogType")) {
        dialogType = (DialogType) args_.getSerializable("dialogType");
      }
      // newInstance always writes this key, possibly with null, so a null override is read back as
      // null.
      if (args_.containsKey("layoutsOverride")) {
        layoutsOverride = (SpeakerLayout[]) args_.getSerializable("layoutsOverride");
      }
      if (args_.containsKey("speakerMode")) {
        speakerMode = (SpeakerGroup) args_.getSerializable("speakerMode");
      }
      if (args_.containsKey("speakerLayout")) {
        speakerLayout = (SpeakerLayout) args_.getSerializable("speakerLayout");
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> clazz) {
    Object o = this.beans.get(clazz);
    return (T) o;
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    View view = contentView_;
    if (view!= null) {
      return ((T) view.findViewById(id));
    } else {
      return null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This dialog's notifier is current only while init_ and the parent's onCreate run; the
    // previous one is then put back.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // Runs after init_, so on re-creation savedOrientation already holds the saved value when the
    // parent checks for first creation.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // Inflated only when the parent supplies no view, with attachToRoot false because the fragment
    // manager attaches it.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_speaker_layout_dialog, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // super first: SpeakerLayoutDialog.onDestroyView still needs viewPager to unregister its
    // callback before it is nulled here.
    super.onDestroyView();
    contentView_ = null;
    infoLinkText = null;
    headerText = null;
    guideText = null;
    tabLayout = null;
    viewPager = null;
    detailModeText = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the four instance-state fields; restoreSavedInstanceState_ reads the same keys back.
    outState.putSerializable("speakerMode", speakerMode);
    outState.putSerializable("speakerLayout", speakerLayout);
    outState.putInt("savedOrientation", savedOrientation);
    outState.putInt("pagerPosition", pagerPosition);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Every field must be assigned before initViews below, because setupPager and updateLabel use
    // headerText, guideText, tabLayout, viewPager and detailModeText.
    infoLinkText = hasViews.internalFindViewById(R.id.infoLinkText);
    headerText = hasViews.internalFindViewById(R.id.headerText);
    guideText = hasViews.internalFindViewById(R.id.guideText);
    tabLayout = hasViews.internalFindViewById(R.id.tabLayout);
    viewPager = hasViews.internalFindViewById(R.id.viewPager);
    detailModeText = hasViews.internalFindViewById(R.id.detilModeText);
    // Cancel and done are needed only for their listeners, so they stay local; the info text is
    // both a field and a click target.
    View cancel_Button = hasViews.internalFindViewById(R.id.cancelButton);
    View done_Button = hasViews.internalFindViewById(R.id.doneButton);
    if (cancel_Button!= null) {
      cancel_Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SpeakerLayoutDialogWithViews.this.onCancelClick();
        }
      }
      );
    }
    if (infoLinkText!= null) {
      infoLinkText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SpeakerLayoutDialogWithViews.this.onFaqClick();
        }
      }
      );
    }
    if (done_Button!= null) {
      done_Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SpeakerLayoutDialogWithViews.this.onNextClick();
        }
      }
      );
    }
    initViews();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // After super, so contentView_ is set; this triggers onViewChanged with this dialog as the
    // source of views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public <T> void putBean(Class<T> clazz,
      T bean) {
    this.beans.put(clazz,bean);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // A first creation keeps the values just read from the arguments plus the field defaults.
    if (savedInstanceState == null) {
      return;
    }
    speakerMode = ((SpeakerGroup) savedInstanceState.getSerializable("speakerMode"));
    speakerLayout = ((SpeakerLayout) savedInstanceState.getSerializable("speakerLayout"));
    savedOrientation = savedInstanceState.getInt("savedOrientation");
    pagerPosition = savedInstanceState.getInt("pagerPosition");
  }

  /**
   * args is the Bundle held by FragmentBuilder; each setter adds one key and returns the builder
   * so calls can be chained.
   */
  public static class SpeakerLayoutDialogBuilder
      extends FragmentBuilder<SpeakerLayoutDialogBuilder, SpeakerLayoutDialog> {


    @Override
    public SpeakerLayoutDialog build() {
      // Always builds this subclass, so the keys written by the setters are the ones
      // injectFragmentArguments_ reads.
      SpeakerLayoutDialogWithViews fragment_ = new SpeakerLayoutDialogWithViews();
      fragment_.setArguments(args);
      return fragment_;
    }

    public SpeakerLayoutDialogBuilder setDialogType(DialogType dialogType) {
      args.putSerializable("dialogType", dialogType);
      return this;
    }

    public SpeakerLayoutDialogBuilder setLayoutsOverride(SpeakerLayout[] layoutsOverride) {
      args.putSerializable("layoutsOverride", layoutsOverride);
      return this;
    }

    public SpeakerLayoutDialogBuilder setSpeakerMode(SpeakerGroup speakerMode) {
      args.putSerializable("speakerMode", speakerMode);
      return this;
    }

    public SpeakerLayoutDialogBuilder setSpeakerLayout(SpeakerLayout speakerLayout) {
      args.putSerializable("speakerLayout", speakerLayout);
      return this;
    }
  }
}
