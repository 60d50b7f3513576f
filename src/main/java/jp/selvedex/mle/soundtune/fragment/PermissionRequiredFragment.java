/*
 * Shows one consent page for a runtime permission or a legal document, chosen by permissionType.
 * Instances come from newInstance, which builds the PermissionRequiredFragmentImpl subclass with
 * the type in its arguments; that subclass binds the views and then calls updateContent, which
 * picks the image, texts and button layout for the type. Accepting requests the matching
 * permission through PermissionManager or opens the matching legal document dialog; declining
 * sends a broadcast limited to this app's package.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.sys.PermissionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_permission_required)
public class PermissionRequiredFragment extends Fragment {
    /**
     * Returns the subclass that binds the annotated views and click handlers; the type travels as
     * a fragment argument rather than a plain field.
     */
    public static PermissionRequiredFragment newInstance(PermissionManager.PermissionType permissionType) {
        return PermissionRequiredFragmentImpl.builder().setPermissionType(permissionType).build();
    }

    //region UIパーツ
    @ViewById(R.id.titleText)
    TextView titleText;

    @ViewById(R.id.bodyText)
    TextView bodyText;

    @ViewById(R.id.acceptPermissionButton)
    Button acceptButton;

    @ViewById(R.id.acceptPermissionButton2)
    Button acceptButton2;

    @ViewById(R.id.notAcceptPermissionButton)
    Button declineButton;

    @ViewById(R.id.imageViewPermission)
    ImageView permissionImage;
    //endregion

    @FragmentArg
    protected PermissionManager.PermissionType permissionType;

    //region Controller

    @Click({R.id.acceptPermissionButton, R.id.acceptPermissionButton2})
    void onAcceptClick() {
        // Both accept buttons lead here, and permissionType must be set first, since switching on
        // a null enum throws NullPointerException. Permission types hand the request to
        // PermissionManager with the host activity; the three legal-document types instead show a
        // LegalDocumentDialogFragment on the parent fragment manager, tagged with the dialog's
        // class name.
        switch (permissionType) {
            case mic:
                PermissionManager.getInstance().requestMicPermission(getActivity());
                break;
            case externalStorage:
                PermissionManager.getInstance().requestStoragePermission(getActivity());
                break;
            case phone:
                PermissionManager.getInstance().requestPhonePermission(getActivity());
                break;
            case location:
                PermissionManager.getInstance().requestLocationPermission(getActivity());
                break;
            case usageNote:
                LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.usageNote).show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
                break;
            case privacyPolicy:
                LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.privacyPolicy).show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
                break;
            case EULA:
                LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.EULA).show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
        }
    }

    @Click(R.id.notAcceptPermissionButton)
    void onDeclineClick() {
        //Inform parent
        Intent intent = new Intent();
        // The action string is what a listening receiver must match to learn of the refusal;
        // setPackage limits delivery to receivers in this app's own package.
        intent.setAction("ACTION_PERMISSION_OPTION_NOT_ACCEPTED");
        intent.setPackage(getContext().getPackageName());

        getContext().sendBroadcast(intent);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @AfterViews
    void updateContent() {
        // Both ids start at 0, but every branch of the switch below, the default included, assigns
        // them before setText uses them.
        int titleResourceId = 0, bodyResourceId = 0;
        // Any type without a case of its own falls to the default together with usageNote and gets
        // the usage-note page.
        switch (permissionType) {
            case mic:
                permissionImage.setImageResource(R.drawable.request_permission_mic);
                titleResourceId = R.string.title_request_permission_android_access_mic;
                bodyResourceId = R.string.body_request_permission_android_access_mic;
                break;
            case externalStorage:
                permissionImage.setImageResource(R.drawable.request_permission_media_library);
                titleResourceId = R.string.title_request_permission_android_read_external_storage;
                bodyResourceId = R.string.body_request_permission_android_read_external_storage;
                break;
            case phone:
                permissionImage.setImageResource(R.drawable.request_permission_phonecall);
                titleResourceId = R.string.title_request_permission_android_access_phone;
                bodyResourceId = R.string.body_request_permission_android_access_phone;
                break;
            case location:
                // Location shows no image; INVISIBLE keeps the image's space in the layout instead
                // of collapsing it.
                permissionImage.setVisibility(View.INVISIBLE);
                titleResourceId = R.string.title_request_permission_android_access_location;
                bodyResourceId = R.string.body_request_permission_android_access_location;

                break;
            case EULA:
                permissionImage.setImageResource(R.drawable.startup_legal_eula);
                titleResourceId = R.string.title_please_agree_with_license_agreement;
                bodyResourceId = R.string.body_please_agree_with_license_agreement;
                break;
            case privacyPolicy:
                // The privacy-policy page reuses the EULA image.
                permissionImage.setImageResource(R.drawable.startup_legal_eula);
                titleResourceId = R.string.title_please_agree_with_privacy_policy;
                bodyResourceId = R.string.body_please_agree_with_privacy_policy;
                break;
            case usageNote:
            default:
                permissionImage.setImageResource(R.drawable.startup_legal_usagenote);
                titleResourceId = R.string.title_please_agree_with_usage_note;
                bodyResourceId = R.string.body_please_agree_with_usage_note;
                break;
        }
        titleText.setText(titleResourceId);
        bodyText.setText(bodyResourceId);
        // Both accept buttons carry the same label; which one the user sees is settled below.
        acceptButton.setText(R.string.ok_understand);
        acceptButton2.setText(R.string.ok_understand);
        declineButton.setText(R.string.no_thanks);


        // The optional runtime permissions show accept and decline buttons, the other pages a single
        // accept button: the storage permission, which the music library needs, can be refused in
        // the system's own request
        boolean singleButton = true;
        switch (permissionType) {
            case mic:
            case phone:
            case location:
                singleButton = false;
                break;
            case externalStorage:
            case EULA:
            case privacyPolicy:
            case usageNote:
            default:
                singleButton = true;
                break;
        }

        // Exactly one accept button ends up visible: the single layout shows acceptButton alone,
        // the two-button layout shows acceptButton2 with declineButton. INVISIBLE rather than GONE
        // keeps each button's place, so the visible ones do not shift. For example mic gives
        // acceptButton2 plus decline, while externalStorage gives acceptButton alone.
        if (singleButton) {
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton2.setVisibility(View.INVISIBLE);
            declineButton.setVisibility(View.INVISIBLE);
        } else {
            acceptButton.setVisibility(View.INVISIBLE);
            acceptButton2.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.VISIBLE);
        }
    }
    //endregion
}
