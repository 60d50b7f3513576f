/*
 * Subclasses PermissionRequiredFragment to supply its argument, views and click wiring. The
 * builder stores permissionType as a Serializable argument, and onCreate reads it back before the
 * superclass's onCreate runs. After the view is created, onViewCreated fires this instance's
 * notifier, whose onViewChanged looks up the six views, points both accept buttons at
 * onAcceptClick and the decline button at onDeclineClick, then calls updateContent. onDestroyView
 * clears the root and all six view fields.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.sys.PermissionManager;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionRequiredFragmentImpl extends PermissionRequiredFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance; it is made current during onCreate so init registers this
     * fragment on it, and it is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Root searched by internalFindViewById; while it is null, every lookup returns null.
     */
    private View contentView_;
    /**
     * Per-class object store behind putBean and getBean; a repeated put for a class overwrites,
     * and an unknown class yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static PermissionRequiredFragmentBuilder builder() {
        return new PermissionRequiredFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made in
        // between land on this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating fragment_permission_required, unattached, when the superclass
        // provides no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_permission_required, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Nulled so the fragment keeps no destroyed view; onViewChanged binds them again for the
        // next view.
        titleText = null;
        bodyText = null;
        acceptButton = null;
        acceptButton2 = null;
        declineButton = null;
        permissionImage = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadArguments();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleText = hasViews.internalFindViewById(R.id.titleText);
        bodyText = hasViews.internalFindViewById(R.id.bodyText);
        acceptButton = hasViews.internalFindViewById(R.id.acceptPermissionButton);
        acceptButton2 = hasViews.internalFindViewById(R.id.acceptPermissionButton2);
        declineButton = hasViews.internalFindViewById(R.id.notAcceptPermissionButton);
        permissionImage = hasViews.internalFindViewById(R.id.imageViewPermission);
        // Each listener is attached only when its button was found in the root view.
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionRequiredFragmentImpl.this.onAcceptClick();
                }
            });
        }
        if (acceptButton2 != null) {
            acceptButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionRequiredFragmentImpl.this.onAcceptClick();
                }
            });
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionRequiredFragmentImpl.this.onDeclineClick();
                }
            });
        }
        // Must follow the lookups above, since updateContent writes to every one of these view
        // fields.
        updateContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> cls, T t) {
        beans_.put(cls, t);
    }

    @Override
    public <T> T getBean(Class<T> cls) {
        return (T) beans_.get(cls);
    }

    private void loadArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("permissionType")) {
                // The cast holds because setPermissionType stores the enum under this same key.
                permissionType = (PermissionManager.PermissionType) args_.getSerializable("permissionType");
            }
        }
    }

    public static class PermissionRequiredFragmentBuilder extends FragmentBuilder<PermissionRequiredFragmentBuilder, PermissionRequiredFragment> {

        @Override
        public PermissionRequiredFragment build() {
            // The arguments come from the builder's Bundle; without setPermissionType,
            // permissionType stays null.
            PermissionRequiredFragmentImpl fragment_ = new PermissionRequiredFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

        public PermissionRequiredFragmentBuilder setPermissionType(PermissionManager.PermissionType permissionType) {
            // This key must match the one loadArguments reads.
            args.putSerializable("permissionType", permissionType);
            return this;
        }
    }
}
