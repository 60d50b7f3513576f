/*
 * Concrete subclass used at run time. It reads the "viewType" argument into documentType, saves
 * and restores savedOrientation under "orientation", and wires the close, agree and disagree
 * buttons to the base handlers once the view exists. onCreate installs this instance's notifier
 * while init_ runs so the listener registers on it, and onViewCreated later fires that notifier,
 * which reaches onViewChanged. The nested builder puts the document type into the arguments
 * bundle.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LegalDocumentDialogFragmentImpl extends LegalDocumentDialogFragment
        implements BeanHolder, HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final java.util.Map<Class<?>, Object> beans_ = new java.util.HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier for the duration of init_ and super.onCreate, then
        // restores the previous one, so registration lands on this instance only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Arguments and saved state are applied before super.onCreate, so documentType and
        // savedOrientation are set before any base code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView_ must be kept here because internalFindViewById searches it; the fallback
        // inflate runs only when the base returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_web_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so lookups after the view is destroyed return null rather than views from the
        // old hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
        restoreSavedState_(savedInstanceState);
    }

    private void restoreSavedState_(Bundle savedInstanceState) {
        // On first creation, savedOrientation keeps its default 0 until onActivityCreated captures
        // the real value.
        if (savedInstanceState == null) {
            return;
        }
        savedOrientation = savedInstanceState.getInt("orientation");
    }

    public static LegalDocumentDialogFragmentBuilder newBuilder() {
        return new LegalDocumentDialogFragmentBuilder();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The base has already written WebView state and "url"; the orientation joins the same
        // bundle.
        outState.putInt("orientation", savedOrientation);
    }

    private void readArguments_() {
        Bundle args = getArguments();
        // A missing bundle or key leaves the EULA default in place.
        if (args != null) {
            if (args.containsKey("viewType")) {
                documentType = (DocumentType) args.getSerializable("viewType");
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only this fragment's own view, so it returns null before onCreateView and after
        // onDestroyView.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on each listener registered with this notifier, here this fragment,
        // once the hierarchy exists.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        {
            // Each button is wired only if found, so a layout without one of these ids is
            // tolerated.
            View view = hasViews.internalFindViewById(R.id.closeButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LegalDocumentDialogFragmentImpl.this.onCloseClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.agreeButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LegalDocumentDialogFragmentImpl.this.onAgreeClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.disagreeButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LegalDocumentDialogFragmentImpl.this.onDisagreeClicked();
                    }
                });
            }
        }
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class LegalDocumentDialogFragmentBuilder extends FragmentBuilder<LegalDocumentDialogFragmentBuilder, LegalDocumentDialogFragment> {

        @Override
        public LegalDocumentDialogFragment build() {
            // Always builds the subclass with the collected arguments, so the argument and state
            // handling above applies.
            LegalDocumentDialogFragmentImpl fragment_ = new LegalDocumentDialogFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

        public LegalDocumentDialogFragmentBuilder setDocumentType(DocumentType documentType) {
            // Stored as Serializable under "viewType", the key readArguments_ reads back.
            args.putSerializable("viewType", documentType);
            return this;
        }
    }
}
