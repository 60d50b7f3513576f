/*
 * Shows one page of a share or import flow: a title, an optional body, a file name, a list of
 * tuning data, up to three buttons and alert or check status icons. Its appearance comes from int
 * resource ids and two flags passed as arguments, where an id of 0 hides a view or leaves the
 * layout default. Data comes from the host activity through SharePageListener, which is picked up
 * in onAttach and dropped in onDetach. setupViews runs after the views are bound: it reports
 * whether confirming is allowed, attaches the click listeners and calls updateViews. updateViews
 * fills each view, and populateList builds the list rows.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.ImportDataActivity;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * 共有画面フラグメント。
 */
@EFragment(R.layout.fragment_share_page)
public class SharePageFragment extends Fragment {
    private static final String TAG = "ASP[" + SharePageFragment.class.getSimpleName() + "]";
    /**
     * Locale.ENGLISH keeps the digits and separators of this fixed pattern (four-digit year,
     * 24-hour clock) independent of the device locale.
     */
    private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * 共有画面へのリスナ。
     */
    public interface SharePageListener {
        /*
         * Positive ボタンが押された時の動作。
         */
        void handleDrivingState();
        /**
         * Negative ボタンが押された時の動作。
         */
        void unregisterStateReceiver();
        /**
         * 追加ボトンが押された時の動作。
         */
        void onExtraClick();
        /**
         * 確定ボトンの有効・無効の設定。
         */
        void setConfirmEnabled(boolean enabled);

        /**
         * 表示するファイル名の取得。
         * @return 対象外の場合はnullを返す。
         */
        @Nullable String getFileName();
        /**
         * 表示するチューニングデータの取得。
         * @return 対象外の場合はnullを返す。
         */
        @Nullable DeviceInfoModel getTuningData();

        /**
         * Current step of the import flow. Null means there is no step: setupViews then leaves the
         * confirm state alone and updateViews hides both status icons.
         */
        @Nullable ImportDataActivity.ImportStep getImportState();
    }

    /**
     * アイテム表示用のインナークラス。
     */
    private static class InfoItem {
        /**
         * みだし。
         */
        private String label;
        /**
         * 値。
         */
        private String value;

        public InfoItem(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
    /**
     * Turns each InfoItem into a label/value row of fragment_share_item.
     */
    private static class InfoItemAdapter extends ArrayAdapter<InfoItem> {
        private LayoutInflater inflater;

        public InfoItemAdapter(@NonNull Context context, int resource, @NonNull InfoItem[] objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as it is; inflating only when none is supplied avoids
            // creating a view per scroll, and attachToRoot false leaves attaching to the ListView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_share_item, parent, false);
            }
            InfoItem item = getItem(position);
            // A null item leaves the row's texts unchanged, which for a recycled row means the
            // contents it showed before.
            if (item != null) {
                TextView label = convertView.findViewById(R.id.tag);
                TextView value = convertView.findViewById(R.id.value);
                label.setText(item.label);
                value.setText(item.value);
            }
            return convertView;
        }
    }

    /**
     * タイトルテキスト。
     */
    @ViewById(R.id.titleText)
    TextView titleText;
    /**
     * ボディーテキスト。
     */
    @ViewById(R.id.bodyText)
    TextView bodyText;
    /**
     * Negative ボトン。
     */
    @ViewById(R.id.negativText)
    TextView negativeText;
    /**
     * Positive ボトン。
     */
    @ViewById(R.id.positivText)
    TextView positiveText;
    /**
     * 追加情報：ファイル名。
     */
    @ViewById(R.id.fileText)
    TextView fileText;
    /**
     * 追加情報：リスト。
     */
    @ViewById(R.id.listView)
    ListView listView;
    /**
     * 追加ボタン。
     */
    @ViewById(R.id.extraButton)
    Button extraButton;

    /**
     * Alertボタン。
     */
    @ViewById(R.id.alert)
    SymbolButton alertButton;
    /**
     * Checkボタン。
     */
    @ViewById(R.id.check)
    SymbolButton checkButton;
    /**
     * インポート専用画像。
     */
    @ViewById(R.id.importImageView)
    ImageView importImageView;

    /**
     * タイトル。
     */
    @InstanceState
    @FragmentArg
    protected int titleRes;
    /**
     * 本文。
     */
    @InstanceState
    @FragmentArg
    protected int bodyRes;
    /**
     * 追加ボタンの文字列。
     */
    @InstanceState
    @FragmentArg
    protected int extraRes;
    /**
     * Negative ボタンの文字列。
     */
    @InstanceState
    @FragmentArg
    protected int negativeRes;
    /**
     * Positive ボタンの文字列。
     */
    @InstanceState
    @FragmentArg
    protected int positiveRes;
    /**
     * ファイル名を表示する。
     */
    @InstanceState
    @FragmentArg
    protected boolean showFile;
    /**
     * チューニング情報一覧を表示する。
     */
    @InstanceState
    @FragmentArg
    protected boolean showList;
    /**
     * インポート専用画像。
     */
    @InstanceState
    @FragmentArg
    protected int imageRes;
    /**
     * 共有画面リスナ。
     */
    private SharePageListener listener;

    /**
     * Positive ボトン。
     */
    private ClickGuard.DebouncedClickListener positiveClickListener =
            new ClickGuard.DebouncedClickListener() {
                @Override
                public void onViewClicked(View v) {
                    // listener is null when the host does not implement SharePageListener or after
                    // onDetach; a click then does nothing.
                    if (listener != null) {
                        listener.handleDrivingState();
                    }
                }
            };

    /**
     * Negative ボトン。
     */
    private ClickGuard.DebouncedClickListener negativeClickListener =
            new ClickGuard.DebouncedClickListener() {
                @Override
                public void onViewClicked(View v) {
                    // Same null guard as the positive button; the negative button forwards to
                    // unregisterStateReceiver.
                    if (listener != null) {
                        listener.unregisterStateReceiver();
                    }
                }
            };

    /**
     * 追加ボタンのクリック動作。
     */
    private ClickGuard.DebouncedClickListener extraClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            // The extra button forwards to onExtraClick under the same null guard.
            if (listener != null) {
                listener.onExtraClick();
            }
        }
    };

    /**
     * 更新する。
     */
    private void updateViews() {
        // A resource id of 0 removes the button with GONE. Any other value is passed to
        // setText(int), so it must be a valid string resource id.
        if (positiveRes != 0) {
            positiveText.setVisibility(View.VISIBLE);
            positiveText.setText(positiveRes);
        } else {
            positiveText.setVisibility(View.GONE);
        }
        if (negativeRes != 0) {
            negativeText.setVisibility(View.VISIBLE);
            negativeText.setText(negativeRes);
        } else {
            negativeText.setVisibility(View.GONE);
        }

        // Title の処理。
        if (titleRes != 0) {
            titleText.setText(titleRes);
        }

        // body の処理。
        if (bodyRes != 0) {
            bodyText.setVisibility(View.VISIBLE);
            bodyText.setText(bodyRes);
        } else {
            bodyText.setVisibility(View.GONE);
        }

        // ファイル名表示。
        if (showFile && listener != null) {
            String name = listener.getFileName();
            if (name != null) {
                fileText.setVisibility(View.VISIBLE);
                fileText.setText(name);
            }
        } else {
            fileText.setVisibility(View.GONE);
        }

        // リスト表示。
        DeviceInfoModel data;
        // Short-circuiting means getTuningData is only called when showList is true and a listener
        // exists. The assignment inside the condition keeps the returned model for populateList,
        // and a null model hides the list.
        if (showList && listener != null && (data = listener.getTuningData()) != null) {
            listView.setVisibility(View.VISIBLE);
            populateList(data);
        } else {
            listView.setVisibility(View.GONE);
        }

        if (extraRes != 0) {
            extraButton.setVisibility(View.VISIBLE);
            extraButton.setText(extraRes);
        } else {
            extraButton.setVisibility(View.GONE);
        }

        // Status icons follow the step: ImportTuningDataError shows alert and hides check,
        // ImportTuningResult shows check and hides alert, and ConfirmImport hides both. A step not
        // listed keeps both icons as they were, and without a listener or step both are hidden.
        if (listener != null) {
            ImportDataActivity.ImportStep state = listener.getImportState();
            if (state != null) {
                switch (state) {
                    case ImportTuningResultError:
                    case ImportTuningDataError:
                        checkButton.setVisibility(View.GONE);
                        alertButton.setVisibility(View.VISIBLE);
                        break;
                    case ImportTuningResult:
                        checkButton.setVisibility(View.VISIBLE);
                        alertButton.setVisibility(View.GONE);
                        break;
                    case ConfirmImport:
                    case ImportTuningData:
                        checkButton.setVisibility(View.GONE);
                        alertButton.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            } else {
                checkButton.setVisibility(View.GONE);
                alertButton.setVisibility(View.GONE);
            }
        } else {
            checkButton.setVisibility(View.GONE);
            alertButton.setVisibility(View.GONE);
        }

        // An imageRes of 0 leaves the layout's image as it is; the ImageView is never hidden here.
        if (imageRes != 0) {
            importImageView.setImageResource(imageRes);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener is set only when the host context implements SharePageListener. Otherwise it
        // stays null, and every listener-based part is skipped or hidden.
        if (context instanceof SharePageListener) {
            listener = (SharePageListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing on detach stops clicks and later updates from calling into a host the fragment
        // has left.
        listener = null;
    }

    public static SharePageFragment newInstance(
            int imageId, int titleId, int bodyId, int extraId, int negativeId, int positiveId,
            boolean fileEnabled, boolean listEnabled) {
        // Builds a SharePageFragmentState, which reads these values back from its arguments.
        // Passing 0 for an id hides that view or keeps its layout default.
        return SharePageFragmentState.builder()
                .setImage(imageId).setTitle(titleId).setBody(bodyId).setExtra(extraId)
                .setNegative(negativeId).setPositive(positiveId)
                .setFile(fileEnabled).setList(listEnabled)
                .build();
    }

    /**
     * View の作成後用。
     */
    @AfterViews
    void setupViews() {
        // Runs once the views are bound. ConfirmImport enables confirmation; every other non-null
        // step, including the default case, disables it; a null step or missing listener makes no
        // setConfirmEnabled call.
        if (listener != null) {
            ImportDataActivity.ImportStep state = listener.getImportState();
            if (state != null) {
                switch (state) {
                    case ConfirmImport:
                        listener.setConfirmEnabled(true);
                        break;
                    case ImportTuningResultError:
                    case ImportTuningResult:
                    case ImportTuningDataError:
                    case ImportTuningData:
                    default:
                        listener.setConfirmEnabled(false);
                        break;
                }
            }
        }

        // Listeners are attached before updateViews, so hidden buttons keep their listener and
        // work again if later made visible.
        positiveText.setOnClickListener(positiveClickListener);
        negativeText.setOnClickListener(negativeClickListener);
        extraButton.setOnClickListener(extraClickListener);
        updateViews();
    }

    private void populateList(DeviceInfoModel data) {
        // DATE_FORMAT is shared by every call.
        String date = DATE_FORMAT.format(data.getTimestamp());

        // The four rows are always device name, platform, format version and timestamp, in that
        // order. The version gets a "v" prefix, so a version of 2 shows as "v2".
        InfoItem[] items = {
                new InfoItem(getString(R.string.caption_device_name), data.getDeviceName()),
                new InfoItem(getString(R.string.caption_platform), data.getPlatform()),
                new InfoItem(getString(R.string.caption_format_version), "v" + data.getFormatVersion()),
                new InfoItem(getString(R.string.caption_timestamp), date),
        };

        // A new adapter is created on each call and replaces the previous list contents.
        InfoItemAdapter adapter = new InfoItemAdapter(getContext(), R.layout.fragment_share_item, items);
        listView.setAdapter(adapter);
    }
}
