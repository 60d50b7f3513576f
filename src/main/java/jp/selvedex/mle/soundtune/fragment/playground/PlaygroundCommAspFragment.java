/*
 * Test console for the sound processor link. It shows a filtered logcat view and, on demand, a
 * list of commands that each build a request and pass it to SoundTuneServiceClient. Replies arrive
 * as broadcasts that statusReceiver turns into dialogs, mostly by reading values the client holds
 * rather than the reply itself. commandItems is the shared row state: setupViews builds it in
 * CommandType code order, CommandAdapter draws each row from it, and the CommandListener in
 * createCommandView writes the user's choice back before sending. onAttach registers the receiver,
 * onResume starts the logcat poller while the list is hidden, and onPause and onDetach stop
 * whatever is running.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SettingsParser;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.response.BasicStatusResponse;
import jp.selvedex.mle.soundtune.response.ChannelMuteResponse;
import jp.selvedex.mle.soundtune.response.ClashReportResponse;
import jp.selvedex.mle.soundtune.response.ConfigResponse;
import jp.selvedex.mle.soundtune.response.ConfigurationTableMessage;
import jp.selvedex.mle.soundtune.response.DeviceIdResponse;
import jp.selvedex.mle.soundtune.response.DrivingStateResponse;
import jp.selvedex.mle.soundtune.response.FwVersionResponse;
import jp.selvedex.mle.soundtune.response.ModeResponse;
import jp.selvedex.mle.soundtune.response.MuteStateResponse;
import jp.selvedex.mle.soundtune.response.PlainResponse;
import jp.selvedex.mle.soundtune.response.SimpleAckResponse;
import jp.selvedex.mle.soundtune.response.SimpleStatusResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteResponse;
import jp.selvedex.mle.soundtune.response.StatusMessage;
import jp.selvedex.mle.soundtune.response.StatusOnlyResponse;
import jp.selvedex.mle.soundtune.response.SystemErrorResponse;
import jp.selvedex.mle.soundtune.response.UserConfigurationResponse;
import jp.selvedex.mle.soundtune.response.UserLogResponse;
import jp.selvedex.mle.soundtune.response.VolumeResponse;
import jp.selvedex.mle.soundtune.transaction.AlertRequest;
import jp.selvedex.mle.soundtune.transaction.BasicRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ConfigIdRequest;
import jp.selvedex.mle.soundtune.transaction.ConfigurationTablePacket;
import jp.selvedex.mle.soundtune.transaction.EnableFlagTransaction;
import jp.selvedex.mle.soundtune.transaction.GetBytesDataTransaction;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest04;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest12;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest16;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest20;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest23;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest28;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest10;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest03;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest14;
import jp.selvedex.mle.soundtune.transaction.GetVolumeTransaction;
import jp.selvedex.mle.soundtune.transaction.MuteStateReplyPacket;
import jp.selvedex.mle.soundtune.transaction.RawPayloadTransaction;
import jp.selvedex.mle.soundtune.transaction.ReadRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ReadStatusTransaction;
import jp.selvedex.mle.soundtune.transaction.ResetRequestPacket;
import jp.selvedex.mle.soundtune.transaction.SetMuteTransaction;
import jp.selvedex.mle.soundtune.transaction.SetPresetTransaction;
import jp.selvedex.mle.soundtune.transaction.SetStringTransaction;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket2;
import jp.selvedex.mle.soundtune.transaction.SyncWordPacket;
import jp.selvedex.mle.soundtune.transaction.TimeoutRequestPacket;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;
import jp.selvedex.mle.soundtune.format.SttdFileManager;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandType;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorErrorFlags;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.UserLog;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;
import jp.selvedex.mle.soundtune.storage.StorageFiles;
import jp.selvedex.mle.soundtune.convert.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_commasp)
public class PlaygroundCommAspFragment extends Fragment {
    /**
     * The tag is built from the simple class name when the class loads. Its ASP prefix falls
     * inside logFilterRegex, so a line such as the onReceive log of a broadcast, tagged
     * ASP[PlaygroundCommAspFragment], shows up in this screen's own log pane.
     */
    public final static String LOG_TAG = "ASP[" + PlaygroundCommAspFragment.class.getSimpleName() + "]";
    /**
     * Keeps only logcat lines that contain any of these tags anywhere in the line.
     */
    private static String logFilterRegex = "^.*(ASP|System.err|AndroidRuntime|MidiRecordCallback|Pm_Message|midiInfoCallback|usbInputMidiInfoCB|getMidiMessageSize|onReceiveMidiMessage).*$";
    /**
     * Final with a constant initializer, so it is a constant variable that
     * onRequestPermissionsResult can use as a case label. Both requestPermissions calls pass this
     * same value, so both answers reach that case.
     */
    private final int permissionRequestCode = 666;
    private final int initialStatus = 1;
    /**
     * Sent unchanged as the user configuration when radio option 1 of Write User Configuration is
     * chosen. Nothing in this class writes to the array.
     */
    private final byte[] userConfigPayload = {
            (byte) 0x74, (byte) 0xd4, (byte) 0x95, (byte) 0x9f, (byte) 0xc6, (byte) 0xf7, 0x2d, 0x2e,
            0x75, 0x50, 0x55, 0x2c, (byte) 0xcd, (byte) 0xaa, (byte) 0x9e, (byte) 0xc4,
            (byte) 0x9f, (byte) 0xb4, 0x20, 0x1d, 0x71, (byte) 0xde, (byte) 0xa1, (byte) 0xcc,
            (byte) 0xb6, (byte) 0xf1, (byte) 0xae, 0x57, 0x57, 0x0d, 0x18, 0x30,
            0x49, (byte) 0x8c, 0x73, (byte) 0x8b, 0x7f, (byte) 0x80, 0x59, (byte) 0xa9,
            0x55, 0x3e, 0x2c, (byte) 0xf5, 0x06, (byte) 0xfd, 0x76, 0x66,
            0x1e, 0x4f, (byte) 0xf4, (byte) 0xc8, 0x5e, 0x0b, (byte) 0xc7, (byte) 0x92,
            0x61, 0x5f, 0x2e, 0x00, 0x3d, (byte) 0xf1, 0x3b, 0x0c,
            0x14, (byte) 0xeb, (byte) 0xce, 0x3b, 0x08, (byte) 0xda, 0x66, 0x44,
            0x46, 0x17, 0x49, (byte) 0xa5, (byte) 0x93, 0x75, (byte) 0xb3, (byte) 0xad,
            (byte) 0xe2, (byte) 0xd9, (byte) 0xe5, (byte) 0x85, 0x64, (byte) 0x9b, (byte) 0xcb, (byte) 0xd5,
            0x62, (byte) 0xf2, 0x1c, (byte) 0x91, (byte) 0xd9, (byte) 0xd0, (byte) 0xf1, 0x79,
            (byte) 0xb2, (byte) 0xd5, (byte) 0xb5, (byte) 0xa9, (byte) 0xeb, (byte) 0xfa, (byte) 0xdb, (byte) 0xb1,
            (byte) 0xd7, 0x6c, 0x4b, 0x4a, 0x5c, (byte) 0x98, 0x33, (byte) 0xa1,
            0x14, (byte) 0xa5, 0x73, (byte) 0xb8, (byte) 0x8e, (byte) 0xaf, (byte) 0xaf, 0x1b,
            (byte) 0xa2, 0x21, 0x27, (byte) 0xd1, 0x67, (byte) 0xb3, (byte) 0x9d, 0x5b,
            0x36, 0x32, (byte) 0xa6, (byte) 0xea, (byte) 0xd7, 0x14, (byte) 0xf4, (byte) 0x94,
            (byte) 0xec, 0x56, 0x4f, (byte) 0xff, 0x0b, (byte) 0x93, (byte) 0xfb, (byte) 0x93,
            0x52, 0x61, (byte) 0xee, (byte) 0x99, 0x4e, (byte) 0xb2, (byte) 0x9e, 0x0d,
            (byte) 0xa0, 0x7b, (byte) 0x87, (byte) 0xc4, 0x21, (byte) 0xa2, (byte) 0xc2, (byte) 0x86,
            0x67, 0x5a, (byte) 0xd1, (byte) 0xc7, 0x1d, 0x55, 0x36, 0x10,
            0x3d, 0x6a, 0x10, (byte) 0x8a, (byte) 0x8f, 0x31, (byte) 0x8e, (byte) 0xb4,
            0x2b, 0x3a, 0x71, 0x79, (byte) 0xf6, (byte) 0x9f, 0x61, 0x77,
            (byte) 0xec, (byte) 0x84, (byte) 0xd2, (byte) 0xf3, (byte) 0xcb, 0x64, (byte) 0xb7, 0x30,
            0x3f, 0x5e, 0x6b, 0x2e, 0x34, 0x35, (byte) 0xf4, 0x1a,
            (byte) 0xd4, (byte) 0xfe, 0x04, 0x74, (byte) 0x9d, (byte) 0xe2, (byte) 0xe0, 0x3c,
            (byte) 0xa4, (byte) 0xc0, (byte) 0xd2, (byte) 0x88, 0x40, (byte) 0xdf, (byte) 0xa1, 0x2a,
            (byte) 0xad, (byte) 0xe6, (byte) 0xef, (byte) 0xd3, 0x28, 0x4e, (byte) 0x86, (byte) 0xf1,
            0x6d, 0x16, (byte) 0xb0, 0x00, 0x36, 0x5b, 0x11, 0x1d,
            (byte) 0x93, (byte) 0xc6, 0x2b, (byte) 0xe8, 0x2a, (byte) 0xcc, 0x1b, 0x56,
            (byte) 0xb6, (byte) 0xa5, (byte) 0xd8, 0x4d, (byte) 0xc7, (byte) 0xa9, 0x7e, (byte) 0x99,
            0x1c, (byte) 0xed, (byte) 0x9a, 0x29, (byte) 0x82, 0x18, 0x4a, 0x31,
            (byte) 0xd4, 0x06, (byte) 0x88, 0x5a, 0x60, 0x0a, (byte) 0xb7, 0x1a,
            (byte) 0xac, (byte) 0xb3, (byte) 0x85, 0x3b, (byte) 0xf2, (byte) 0xef, (byte) 0x97, 0x37,
            (byte) 0xcd, 0x44, 0x38, (byte) 0xcf, (byte) 0x8c, 0x04, 0x37, 0x2a,
            0x07, 0x56, 0x04, 0x74, 0x26, (byte) 0xd2, (byte) 0x99, 0x4c,
            0x0a, 0x11, (byte) 0xf7, 0x0f, (byte) 0x96, 0x23, (byte) 0xd5, (byte) 0x8b,
            0x27, 0x2f, 0x76, 0x0b, (byte) 0xf5, 0x5f, (byte) 0xcd, (byte) 0xc4,
            0x4a, (byte) 0xfe, 0x2d, 0x3c, 0x72, 0x48, (byte) 0xea, (byte) 0xfb,
            0x4f, 0x6f, 0x6f, (byte) 0x83, (byte) 0xe5, (byte) 0xd9, (byte) 0xd5, (byte) 0xfc,
            (byte) 0xda, (byte) 0xf6, (byte) 0xbe, 0x06, (byte) 0xdc, (byte) 0xb5, (byte) 0x92, (byte) 0xd5,
            0x5f, (byte) 0x9f, (byte) 0x83, 0x4a, (byte) 0xf4, (byte) 0x82, 0x23, (byte) 0xf2,
            0x02, 0x62, (byte) 0xb5, 0x1c, (byte) 0xc1, 0x3a, (byte) 0xb1, 0x12,
            0x6a, (byte) 0x85, (byte) 0xe4, 0x61, (byte) 0x95, (byte) 0xeb, 0x67, (byte) 0x99,
            (byte) 0xc2, (byte) 0xac, (byte) 0xdf, 0x0f, (byte) 0xde, 0x1e, 0x10, 0x3e,
            (byte) 0x85, 0x3e, 0x32, 0x69, (byte) 0xf8, 0x68, (byte) 0xd5, (byte) 0x84,
            (byte) 0xbe, 0x29, (byte) 0xac, 0x0f, (byte) 0xa7, (byte) 0xb5, (byte) 0x91, (byte) 0xa7,
            (byte) 0xe1, (byte) 0xa1, 0x52, (byte) 0x9d, (byte) 0x8e, 0x3c, 0x48, (byte) 0x97,
            0x76, 0x7c, (byte) 0xdf, 0x10, 0x69, (byte) 0xbb, 0x1c, 0x1d,
            0x1c, 0x41, (byte) 0xf3, 0x05, (byte) 0xcc, 0x2f, 0x5c, 0x56,
            (byte) 0xb9, 0x03, 0x6a, (byte) 0xbb, (byte) 0xb2, (byte) 0xe0, 0x0e, (byte) 0xa7,
            (byte) 0xd3, (byte) 0x99, (byte) 0xba, (byte) 0xd3, 0x2e, (byte) 0xa8, 0x59, 0x44,
            0x5b, (byte) 0xf7, 0x04, (byte) 0xa0, (byte) 0xf0, 0x27, (byte) 0xc2, (byte) 0xfe,
            0x7b, 0x4c, 0x62, 0x34, 0x7e, 0x77, 0x11, 0x20,
            0x25, 0x2d, (byte) 0x97, (byte) 0xdc, 0x57, (byte) 0xf9, 0x57, 0x3f,
            0x71, 0x6c, 0x3d, 0x1b, 0x55, (byte) 0xec, 0x6e, 0x1c,
            0x0d, (byte) 0xb9, (byte) 0xec, (byte) 0xb1, 0x08, 0x11, (byte) 0xc7, 0x66,
            0x4e, 0x3d, 0x4b, 0x79, (byte) 0xe2, (byte) 0xe6, (byte) 0xfb, (byte) 0xf7,
            (byte) 0xa6, (byte) 0xdc, 0x4b, 0x4e, 0x6f, (byte) 0xab, 0x57, (byte) 0xbd,
            (byte) 0x80, (byte) 0xf1, 0x27, (byte) 0x81, (byte) 0xea, (byte) 0xf5, 0x0a, 0x3e,
            (byte) 0xd9, (byte) 0xf9, 0x24, (byte) 0x9a, (byte) 0xec, (byte) 0x93, (byte) 0x8b, (byte) 0xe6,
            0x15, 0x3e, 0x32, 0x0e, 0x0f, (byte) 0xc0, (byte) 0xf7, 0x13,
            (byte) 0xd5, 0x7c, (byte) 0xc2, 0x7d, (byte) 0xb4, (byte) 0xf9, 0x25, (byte) 0xde,
            (byte) 0xda, (byte) 0xd7, 0x55, 0x64, 0x54, 0x3d, 0x2e, 0x75,
            0x43, (byte) 0xf1, (byte) 0xb8, 0x6b, (byte) 0xf9, 0x2e, (byte) 0xe1, 0x40,
            (byte) 0xa4, 0x2d, 0x58, (byte) 0xdc, (byte) 0xe0, (byte) 0x84, (byte) 0xad, 0x1c,
            (byte) 0xbe, (byte) 0xb6, 0x26, (byte) 0xfb, 0x49, (byte) 0xb6, (byte) 0x9e, 0x28,
            (byte) 0xed, (byte) 0xf3, (byte) 0x85, (byte) 0xe0, 0x01, 0x33, (byte) 0xc3, 0x0a,
            (byte) 0x82, 0x08, (byte) 0xd6, (byte) 0xb9, 0x33, 0x42, (byte) 0xc0, 0x69,
            (byte) 0xa2, 0x55, 0x75, (byte) 0xe4, 0x73, (byte) 0xab, 0x08, 0x56,
            0x62, 0x4c, 0x4b, (byte) 0xc0, 0x2f, (byte) 0x8b, 0x1e, (byte) 0xd9,
            0x3a, (byte) 0xde, 0x79, (byte) 0xd9, (byte) 0xe2, (byte) 0xbb, 0x7b, 0x07,
            (byte) 0xff, (byte) 0xdc, (byte) 0xf4, (byte) 0xd3, (byte) 0xbf, 0x1f, (byte) 0xfd, 0x49,
            0x0a, 0x71, (byte) 0xa4, 0x75, (byte) 0xae, 0x62, 0x20, 0x27,
            0x36, (byte) 0xc3, 0x50, 0x55, (byte) 0xd1, (byte) 0x92, (byte) 0xa8, 0x67,
            (byte) 0xd7, (byte) 0xe1, (byte) 0xfa, 0x75, (byte) 0xed, (byte) 0xbd, 0x31, (byte) 0xe1,
            (byte) 0xda, 0x12, 0x30, (byte) 0xdc, 0x67, (byte) 0xac, 0x5e, 0x51,
            (byte) 0xac, 0x02, 0x38, (byte) 0xab, (byte) 0xb5, 0x66, (byte) 0xc4, 0x17,
            (byte) 0xa3, (byte) 0xde, (byte) 0x86, 0x32, 0x79, (byte) 0x80, (byte) 0xf6, (byte) 0xb6,
            (byte) 0xee, 0x3a, 0x1e, 0x04, (byte) 0x9a, (byte) 0xbc, 0x1c, (byte) 0x9a,
            0x65, (byte) 0xf7, (byte) 0xb2, (byte) 0x81, 0x19, (byte) 0x90, (byte) 0xb8, 0x0b,
            (byte) 0xad, (byte) 0xfb, 0x73, 0x26, 0x75, (byte) 0xe5, 0x1f, 0x2e,
            (byte) 0x84, (byte) 0xea, 0x12, (byte) 0x9e, (byte) 0xd8, 0x58, 0x35, (byte) 0x89,
            0x3c, (byte) 0xa5, 0x62, 0x51, 0x67, (byte) 0x85, 0x6e, 0x31,
            (byte) 0xa6, (byte) 0xf3, 0x69, (byte) 0xbc, 0x68, (byte) 0xf6, (byte) 0xea, 0x1f,
            0x02, (byte) 0xb2, 0x65, (byte) 0xde, 0x1d, 0x73, 0x24, (byte) 0xb3,
            (byte) 0xab, (byte) 0xd5, 0x24, (byte) 0xcb, (byte) 0x82, (byte) 0xba, 0x70, (byte) 0xed,
            (byte) 0x92, 0x3a, (byte) 0x81, 0x7a, 0x54, (byte) 0xec, 0x28, (byte) 0xe5,
            (byte) 0xd9, (byte) 0xce, 0x5e, (byte) 0xa2, 0x09, (byte) 0xdf, (byte) 0xe9, 0x59,
            (byte) 0xfa, 0x26, 0x54, 0x2d, (byte) 0x9f, 0x0e, (byte) 0xaf, (byte) 0xc8,
            0x5b, 0x1c, (byte) 0xc5, 0x2f, 0x6f, (byte) 0xb6, (byte) 0xee, (byte) 0xf6,
            0x58, (byte) 0xa1, 0x0b, 0x18, 0x68, (byte) 0x98, 0x3e, 0x2d,
            (byte) 0xec, (byte) 0xc0, 0x6a, 0x52, 0x58, (byte) 0xfe, 0x2d, (byte) 0xa3,
            (byte) 0xb1, (byte) 0x9d, (byte) 0x82, (byte) 0xf8, 0x34, 0x36, (byte) 0x99, (byte) 0xe8,
            (byte) 0xcf, (byte) 0x82, (byte) 0x85, (byte) 0xdd, 0x7c, 0x38, (byte) 0xfe, 0x35,
            0x05, (byte) 0x8b, 0x31, 0x76, (byte) 0xd5, 0x0b, 0x28, 0x58,
            0x2a, (byte) 0xe0, 0x50, (byte) 0x88, 0x02, 0x55, 0x28, (byte) 0xfb,
            (byte) 0xd1, 0x2d, 0x31, 0x17, (byte) 0x9e, (byte) 0x81, 0x3f, (byte) 0xec,
            (byte) 0xb2, (byte) 0x9f, (byte) 0x9e, 0x28, (byte) 0xe8, (byte) 0xff, (byte) 0xf9, 0x17,
            (byte) 0xa8, (byte) 0x82, 0x47, 0x37, 0x28, (byte) 0xb6, (byte) 0x9c, 0x2a,
            (byte) 0xf1, 0x1b, 0x4f, 0x38, (byte) 0x97, 0x6c, (byte) 0xd8, (byte) 0xb3,
            0x06, (byte) 0x9d, 0x79, 0x4b, (byte) 0xc2, (byte) 0x89, (byte) 0x8b, (byte) 0xd7,
            (byte) 0xa5, 0x36, 0x44, 0x10, (byte) 0xd7, 0x27, (byte) 0x82, (byte) 0x8a,
            0x62, 0x0b, (byte) 0xe9, 0x59, 0x74, (byte) 0xa5, (byte) 0xe8, 0x5f,
            (byte) 0xc4, 0x2e, (byte) 0xe3, 0x5b, (byte) 0xf0, 0x6f, (byte) 0xed, 0x7f,
            (byte) 0x86, (byte) 0x9f, 0x55, (byte) 0xbf, (byte) 0xff, (byte) 0xc6, 0x5f, 0x59,
            (byte) 0xbd, 0x62, 0x3a, (byte) 0xaa, (byte) 0xd3, 0x3f, 0x2e, (byte) 0xfc,
            (byte) 0xea, 0x0e, (byte) 0xd0, 0x1c, 0x21, (byte) 0xde, (byte) 0x85, (byte) 0xf9,
            0x39, (byte) 0x81, (byte) 0xe2, (byte) 0xbb, (byte) 0xc6, (byte) 0xc3, 0x09, 0x64,
            (byte) 0x8d, (byte) 0xf4, 0x7d, (byte) 0xe8, (byte) 0xd2, 0x4b, 0x62, 0x5a,
            0x03, (byte) 0x91, (byte) 0xf5, 0x4a, 0x46, (byte) 0xf4, 0x39, 0x1b,
            0x07, (byte) 0x9c, (byte) 0xbb, (byte) 0xa3, (byte) 0xcb, 0x51, (byte) 0xb6, 0x71,
            0x43, 0x04, 0x5a, (byte) 0xc8, 0x28, 0x7b, (byte) 0x95, 0x5c,
            (byte) 0xdf, (byte) 0xe9, 0x26, 0x31, 0x47, 0x76, (byte) 0xcd, (byte) 0x85,
            (byte) 0xf2, 0x4a, (byte) 0xcf, 0x42, 0x00, 0x47, (byte) 0xee, (byte) 0x80,
            0x19, (byte) 0xf5, (byte) 0xff, (byte) 0x91, 0x0c, (byte) 0xe0, 0x09, (byte) 0x86,
            (byte) 0x89, (byte) 0x98, 0x0c, (byte) 0x81, (byte) 0xc7, 0x70, (byte) 0xbb, 0x1d,
            0x13, 0x26, 0x01, (byte) 0x84, (byte) 0xac, (byte) 0xee, 0x0b, (byte) 0xaf,
            (byte) 0xfb, (byte) 0xd0, 0x19, (byte) 0xd0, (byte) 0xb7, 0x57, (byte) 0xc9, (byte) 0xce,
            (byte) 0x91, (byte) 0xee, (byte) 0x99, 0x08, 0x08, (byte) 0x93, (byte) 0x84, (byte) 0xea,
            (byte) 0xe5, (byte) 0xd0, 0x15, (byte) 0xdd, 0x79, 0x17, 0x75, (byte) 0xbc,
            0x16, 0x6f, (byte) 0x94, 0x19, 0x15, 0x2c, (byte) 0xb6, (byte) 0xcd,
            0x04, (byte) 0x85, 0x1c, 0x55, (byte) 0x82, (byte) 0xbc, (byte) 0xa6, (byte) 0xa0,
            0x75, (byte) 0x9d, (byte) 0xdf, (byte) 0x96, (byte) 0xe2, (byte) 0xeb, (byte) 0x9f, 0x5f,
            (byte) 0xe7, (byte) 0x84, 0x32, (byte) 0xda, (byte) 0xba, (byte) 0xda, 0x0f, 0x72,
            (byte) 0xa6, (byte) 0xc0, (byte) 0xbc, (byte) 0x82, (byte) 0xd9, 0x08, 0x0c, (byte) 0x95,
            (byte) 0xe5, 0x24, 0x43, (byte) 0xf8, 0x5e, 0x6a, 0x6a, 0x1d,
            (byte) 0xdd, 0x55, 0x28, (byte) 0xb6, 0x44, 0x3f, 0x79, (byte) 0xe5,
            0x50, 0x33, (byte) 0x99, 0x34, 0x26, 0x0f, (byte) 0xce, 0x19,
            (byte) 0xd8, (byte) 0xb2, 0x43, 0x74, 0x13, 0x67, 0x5c, 0x74,
            (byte) 0xea, (byte) 0xd4, 0x09, (byte) 0x94, (byte) 0xa9, 0x2d, (byte) 0xf0, (byte) 0xdd,
            0x78, (byte) 0xf9, 0x05, 0x5a, (byte) 0xdc, 0x21, (byte) 0xbf, (byte) 0xfe,
            (byte) 0x97, 0x34, (byte) 0x8c, 0x3b, 0x00, 0x73, (byte) 0x85, (byte) 0x9a,
            (byte) 0x93, 0x30, (byte) 0xd0, (byte) 0x9c, 0x22, (byte) 0xe5, 0x0c, 0x4a,
            0x54, (byte) 0xfa, 0x6f, 0x43, (byte) 0xaa, (byte) 0xb2, 0x41, 0x58,
            0x08, (byte) 0x96, (byte) 0xe9, (byte) 0xf7, (byte) 0xd9, (byte) 0xe4, 0x2f, (byte) 0xf6,
            0x67, (byte) 0xbd, 0x0f, (byte) 0xd2, (byte) 0xaf, 0x3e, 0x5d, 0x08,
            0x13, 0x7e, (byte) 0xa6, (byte) 0xfb, 0x29, (byte) 0xa2, 0x33, (byte) 0xd7,
            (byte) 0xd8, (byte) 0xe5, (byte) 0xfb, (byte) 0xe6, 0x07, 0x1e, 0x55, (byte) 0xfb,
            (byte) 0xe1, 0x53, 0x4d, 0x2a, 0x72, 0x22, (byte) 0xbb, (byte) 0xe1,
            0x1f, (byte) 0xb1, 0x6d, 0x6e, 0x3b, (byte) 0xc5, 0x0d, (byte) 0xed,
            0x67, (byte) 0x8f, (byte) 0xf2, (byte) 0xc3, (byte) 0x90, 0x12, (byte) 0xf5, 0x0d,
            0x1e, 0x4e, (byte) 0x99, (byte) 0xb5, 0x4c, 0x35, (byte) 0xd6, (byte) 0xad,
            0x6e, (byte) 0xb4, (byte) 0xbd, (byte) 0xbc, 0x5f, 0x5a, (byte) 0x98, (byte) 0xae,
            0x51, 0x44, 0x71, (byte) 0xd6, (byte) 0xd4, (byte) 0xa4, 0x43, (byte) 0xcf,
            (byte) 0xf2, (byte) 0xae, (byte) 0x96, (byte) 0xd5, (byte) 0x81, (byte) 0xe4, 0x17, (byte) 0xa9,
            0x43, (byte) 0x9a, (byte) 0xdc, 0x4b, 0x6b, 0x17, (byte) 0xbc, 0x70,
            (byte) 0xad, 0x20, 0x5c, 0x7f, 0x5e, (byte) 0x9e, (byte) 0xe4, (byte) 0xd9,
            0x43, 0x6f, (byte) 0x84, 0x69, 0x4c, (byte) 0x87, 0x08, (byte) 0xc4,
            (byte) 0xed, 0x73, (byte) 0xb8, 0x39, 0x6b, (byte) 0xf4, (byte) 0x80, 0x17,
            0x57, (byte) 0xfc, 0x74, (byte) 0xb3, 0x37, (byte) 0x85, (byte) 0xad, 0x7c,
            (byte) 0xae, (byte) 0xc7, (byte) 0xb4, (byte) 0xb9, (byte) 0xaf, 0x4e, (byte) 0x99, (byte) 0x99,
            0x71, 0x30, 0x19, 0x05};
    /**
     * These view fields are filled when the layout is bound, before setupViews runs. The click
     * handlers, updateStatusSummary and the log reader's UI runnable read them, so none of them
     * can be used before the views exist.
     */
    @ViewById(R.id.loggerTextView)
    TextView loggerTextView;
    @ViewById(R.id.connection)
    TextView connectionStatusView;
    @ViewById(R.id.clear)
    Button clearButton;
    @ViewById(R.id.save)
    Button saveButton;
    @ViewById(R.id.command_button)
    Button commandButton;
    @ViewById(R.id.containerFrameLayout)
    FrameLayout containerFrameLayout;
    /**
     * Set in onAttach and cleared in onDetach; only setupViews uses it, to set the toolbar title.
     */
    LibraryBrowserListener listener;
    /**
     * Non-null while a poller thread exists. startLogSubscriber and stopLogSubscriber are both
     * synchronized on the fragment, and start always stops first, so two readers are never left
     * running at once.
     */
    private HandlerThread logThread = null;
    private android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Handler on logThread's looper. It is used only to post the single LogcatReader, which then
     * keeps looping inside that one message.
     */
    private android.os.Handler logHandler = null;
    /**
     * True means not registered. It starts true, registerStatusReceiver sets it false and
     * unregisterStatusReceiver sets it back. Trace: attach registers and clears the flag; detach
     * unregisters and sets it; a further unregister sees true and skips unregisterReceiver, which
     * would throw for a receiver that is not registered.
     */
    private boolean receiverReleased = true;
    /**
     * Null until setupViews calls initCommandItems, which replaces the list each time the views
     * are created and so resets every stored selection. The index of each item equals its
     * CommandType code, which the listener and the spinner adapter both rely on.
     */
    private List<CommandItem> commandItems;
    /**
     * Gives a 14-character local timestamp: a four-digit year, then two digits each for month,
     * day, 24-hour hour, minute and second. The English locale keeps the digits Western whatever
     * the device language. SimpleDateFormat keeps internal state, and this one is used only from
     * the save click on the main thread.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    /**
     * Handles connection updates, command results and raw MIDI send requests. The app posts these
     * as broadcasts, and this handler displays the results.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared only while the receiver is registered. A broadcast arriving
            // after unregister is logged and otherwise ignored.
            if (!receiverReleased) {
                // The action decides the branch by plain string comparison; only actions added to
                // the filter in registerStatusReceiver can arrive here.
                String action = intent.getAction();
                String TAG = LOG_TAG;
                Logger2.info(TAG, "onReceive:" + action);
                // Only three of the registered actions have a branch. The master mute, master
                // volume and driving state updates are logged above and then dropped.
                if (action.equals("ACTION_ASP_CONNECTION_STATUS_UPDATED")) {
                    updateStatusSummary();
                } else if (action.equals("TEST_ASP_ACTION_COMMAND")) {
                    // The reply is one Parcelable whose runtime class the sender chose; the
                    // instanceof chain below picks the dialog from that class.
                    AspMessage resp;
                    // From API 33 the typed overload is used; older releases only have the untyped
                    // one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        resp = intent.getParcelableExtra("TEST_EXTRA_ASP_RESPONSE", AspMessage.class);
                    } else {
                        resp = intent.getParcelableExtra("TEST_EXTRA_ASP_RESPONSE");
                    }
                    // This assumes the command broadcast always carries a response extra.
                    int status = resp.getStatus();
                    // status 0 means the command succeeded
                    if (status == 0) {
                        // Only the first instanceof that matches is shown. If any of these
                        // response classes extend one another, the more specific one must be
                        // tested before its parent.
                        if (resp instanceof VolumeResponse) {
                            // The value shown is read from the client, not from resp, so it is
                            // whatever the client holds at the moment the broadcast is handled.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("volume:" + SoundTuneServiceClient.getInstance().getMasterVolume())
                                    .show();
                        } else if (resp instanceof DeviceIdResponse) {
                            // The speaker mode comes from the client's processor model and the
                            // device id from the reply itself; the id bytes are shown through
                            // HexDumper.
                            DeviceIdResponse deviceIdResp = (DeviceIdResponse) resp;
                            StringBuilder sb = new StringBuilder();

                            SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
                            SpeakerGroup speakerGroup = soundProcessor.getSpeakerMode();
                            byte[] devideId = deviceIdResp.getDeviceId();
                            sb.append("SpeakerMode:").append(speakerGroup).append("\n");
                            sb.append("DeviceID:").append(HexDumper.toHexDump(devideId));
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(sb.toString())
                                    .show();

                            // The builder is emptied after the dialog text was taken from it, so
                            // the log line below holds only the model name and serial number.
                            sb.setLength(0);
                            String modelName = soundProcessor.getModelName();
                            String serialNumber = soundProcessor.getSerialNumber();

                            Logger2.info(TAG,
                                    "connected device:" + sb.append("ModelName")
                                            .append(modelName).append("\n")
                                            .append("SerialNumber")
                                            .append(serialNumber).toString());
                        } else if (resp instanceof SimpleStatusResponse) {
                            // Like most branches below, the dialog is fixed text; nothing is read
                            // from the reply beyond its class.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Save OPAL Configuration Command is success.")
                                    .show();
                        } else if (resp instanceof UserConfigurationResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("read user Configuration success.")
                                    .show();
                        } else if (resp instanceof UserLogResponse) {
                            // The log is taken from the client's processor model, and its toString
                            // becomes the whole dialog text.
                            SoundProcessor connProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
                            UserLog userLog = connProcessor.getUserLog();
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(userLog.toString())
                                    .show();
                        } else if (resp instanceof SpeakerMuteResponse) {
                            // A null flag means no speaker in the current bank had that position.
                            // The dialog is shown only when all six were found.
                            Boolean flEnabled = null, frEnabled = null, rlEnabled = null, rrEnabled = null, swEnabled = null, rswEnabled = null;
                            // Uses the client's current bank. When two positions feed one flag,
                            // the later speaker in the list wins: FRONT_L off followed by HIGH_L
                            // on leaves flEnabled true. Positions without a case, such as
                            // REAR_L_SW, change no flag.
                            Bank currentBank = SoundTuneServiceClient.getInstance().getCurrentBank();
                            for (Speaker speaker : currentBank.getSpeakers()) {
                                switch (speaker.getPosition()) {
                                    case FRONT_L:
                                    case HIGH_L:
                                        flEnabled = speaker.isOn();
                                        break;
                                    case FRONT_R:
                                    case HIGH_R:
                                        frEnabled = speaker.isOn();
                                        break;
                                    case REAR_L:
                                    case MID_L:
                                        rlEnabled = speaker.isOn();
                                        break;
                                    case REAR_R:
                                    case MID_R:
                                        rrEnabled = speaker.isOn();
                                        break;
                                    case SW:
                                        swEnabled = speaker.isOn();
                                        break;
                                    case REAR_R_SW:
                                        rswEnabled = speaker.isOn();
                                        break;
                                }
                            }

                            if (flEnabled != null && frEnabled != null && rlEnabled != null && rrEnabled != null &&
                                    swEnabled != null && rswEnabled != null) {
                                // A muted channel is shown for a speaker that is off, so the
                                // enabled flag is inverted before mapping.
                                String flState = String.valueOf(SoundStateMapper.toSoundState(!flEnabled));
                                String frState = String.valueOf(SoundStateMapper.toSoundState(!frEnabled));
                                String rlState = String.valueOf(SoundStateMapper.toSoundState(!rlEnabled));
                                String rrState = String.valueOf(SoundStateMapper.toSoundState(!rrEnabled));
                                String swState = String.valueOf(SoundStateMapper.toSoundState(!swEnabled));
                                String rswState = String.valueOf(SoundStateMapper.toSoundState(!rswEnabled));
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setMessage("FL: " + flState
                                                + "\nFR: " + frState
                                                + "\nRL: " + rlState
                                                + "\nRR: " + rrState
                                                + "\nSW: " + swState
                                                + "\nRSW: " + rswState)
                                        .show();
                            } else {
                                // Reached when any of the six flags stayed null, for example for a
                                // bank with no SW speaker; no dialog is shown then.
                                Logger2.warn(LOG_TAG, "invalid parameter");
                            }
                        } else if (resp instanceof DrivingStateResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("driving state:" + SoundTuneServiceClient.getInstance().getDrivingState())
                                    .show();
                        } else if (resp instanceof ConfigResponse) {
                            ConfigResponse configResponse = (ConfigResponse) resp;
                            long configId = configResponse.getConfigId();

                            // Config id 0 is also parsed into new throwaway model objects. The
                            // parsed values are not kept here.
                            if (configId == 0) {
                                SettingsParser.parseSettings(new SourceLevelAdjuster(), new FaderBalance(), configResponse.getConfigBytes());
                            }

                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Get OPAL Configuration Command is success.\n"
                                            + "ConfigId:" + configId)
                                    .show();
                        } else if (resp instanceof FwVersionResponse) {
                            SoundProcessor connProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("version:" + connProcessor.getFirmwareVersion())
                                    .show();
                        } else if (resp instanceof ChannelMuteResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("mute state:" + SoundTuneServiceClient.getInstance().getMasterMuteState())
                                    .show();
                        } else if (resp instanceof ModeResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("mode:" + SoundTuneServiceClient.getInstance().getSourceMode())
                                    .show();
                        } else if (resp instanceof ClashReportResponse) {
                            // The report object is turned back into bytes with toByteArray and
                            // dumped as hex, so the dialog shows raw bytes rather than parsed
                            // fields.
                            ClashReportResponse clashReportResponse = (ClashReportResponse) resp;
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("ClashReport:" + HexDumper.toHexDump(clashReportResponse.getClashReport().toByteArray()))
                                    .show();
                        } else if (resp instanceof StatusOnlyResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Erase Crash Report Command is success.")
                                    .show();
                        } else if (resp instanceof MuteStateResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Get System MuteState Command is success.")
                                    .show();
                        } else if (resp instanceof SimpleAckResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Issue Request App Launch Command is success.")
                                    .show();
                        } else if (resp instanceof BasicStatusResponse) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Reset EEPROM Command is success.")
                                    .show();
                        } else if (resp instanceof ConfigurationTableMessage) {
                            // ConfigurationTableMessage, StatusMessage and PlainResponse are shown
                            // through their own toString, so the dialog text depends entirely on
                            // those classes.
                            ConfigurationTableMessage configurationTableMessage = (ConfigurationTableMessage) resp;
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(configurationTableMessage.toString())
                                    .show();
                        } else if (resp instanceof StatusMessage) {
                            StatusMessage statusMessage = (StatusMessage) resp;
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(statusMessage.toString())
                                    .show();
                        } else if (resp instanceof PlainResponse) {
                            PlainResponse plainResponse = (PlainResponse) resp;
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(plainResponse.toString())
                                    .show();
                        }
                    } else {
                        // Any non-zero status lands here whatever the reply class; status 2, for
                        // example, shows the title command error and the text error code:2.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("command error")
                                .setMessage("error code:" + status)
                                .show();
                    }
                    // This check runs whatever the status was, so a system error response also
                    // shows its flags after a failed status.
                    if (resp instanceof SystemErrorResponse) {
                        SystemErrorResponse systemErrorResponse = (SystemErrorResponse) resp;
                        ProcessorErrorFlags errors = systemErrorResponse.getSystemErrorFlags();
                        StringBuilder sb = new StringBuilder();
                        // appendFlagNames writes the flag names into sb, and that text becomes the
                        // whole dialog message.
                        errors.appendFlagNames(sb);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(sb.toString())
                                .show();
                    }
                } else if (action.equals("ACTION_ASP_MIDI_SYS_EX_REQUEST")) {
                    RawPayloadTransaction transaction = new RawPayloadTransaction();
                    // The sender passes bytes as an int array. Each value is cut to its low 8
                    // bits, so 240 becomes (byte) -16, which is 0xF0 on the wire.
                    int[] bytes = intent.getIntArrayExtra("EXTRA_BYTE_ARRAY_DATA");
                    if (bytes != null) {
                        byte[] payload = new byte[bytes.length];
                        // Values outside 0..255 wrap as well, because only the low byte is kept:
                        // 256 becomes 0 and -1 becomes 0xFF. The loop bound is the payload length,
                        // which equals the extra's length.
                        for (int i = 0, needsSize = payload.length; i < needsSize; i++) {
                            payload[i] = (byte) bytes[i];
                        }
                        transaction.setPayload(payload);
                        Logger2.info(LOG_TAG, "message : " + HexDumper.toHexDump(payload));
                    }
                    // The transaction is sent even when the extra is missing, with no payload set.
                    SoundTuneServiceClient.getInstance().sendPacket(transaction);
                }
            } else {
                Logger2.info(LOG_TAG, "onReceive: receiver already released");
            }
        }
    };

    /**
     * Builds the command list. Every callback maps the widget event to a request, or to a client
     * call, for the command it came from.
     */
    private RecyclerView createCommandView() {
        // A new adapter and RecyclerView are made every time the list is shown. Row selections
        // survive that because they live in commandItems, which the adapter keeps by reference
        // rather than copying.
        CommandAdapter adapter = new CommandAdapter(getContext(), new CommandListener() {
            @Override
            public void onCommandClicked(CommandType command) {
                // Only SIMPLE rows call this method, with the command decoded from the row's
                // position at click time.
                Logger2.info(LOG_TAG, "onItemClicked command:" + command.name());
                // Every SIMPLE row has a case, and each builds a fresh transaction for sendPacket.
                // The switch alone ties a row to a packet class: Save Opal Configuration sends a
                // SetMuteTransaction and Get Driving State a ResetRequestPacket, for example, so
                // the class names do not predict the row.
                switch (command) {
                    case CONNECT: {
                        SyncWordPacket transaction = new SyncWordPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case SEND: {
                        SetStringTransaction transaction = new SetStringTransaction();
                        // The Send row always sends this same fixed text; there is no field or
                        // option that changes it.
                        transaction.setString("abcdef");
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case PING: {
                        ReadStatusTransaction transaction = new ReadStatusTransaction();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_VERSION: {
                        SoundTuneRequest03 transaction = new SoundTuneRequest03();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_HW_INFORMATION: {
                        SoundTuneRequest04 transaction = new SoundTuneRequest04();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case SAVE_OPAL_CONFIGURATION: {
                        SetMuteTransaction transaction = new SetMuteTransaction();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case READ_USER_CONFIGURATION: {
                        GetVolumeTransaction transaction = new GetVolumeTransaction();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_USER_LOG: {
                        SoundTuneRequest10 transaction = new SoundTuneRequest10();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_MODE: {
                        SoundTuneRequest12 transaction = new SoundTuneRequest12();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_VOLUME: {
                        SoundTuneRequest14 transaction = new SoundTuneRequest14();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_MUTE_STATE: {
                        SoundTuneRequest16 transaction = new SoundTuneRequest16();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_DRIVING_STATE: {
                        ResetRequestPacket transaction = new ResetRequestPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    // Reset goes through the client method rather than a packet sent from here.
                    case RESET: {
                        SoundTuneServiceClient.getInstance().reset();
                    }
                    break;
                    case GET_SPEAKER_MUTE_STATE: {
                        Bank bank = new Bank();
                        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
                        for (Speaker.SpeakerPosition position : Speaker.SpeakerPosition.values()) {
                            Speaker speaker = new Speaker();
                            speaker.setPosition(position);
                            speakers.add(speaker);
                        }
                        bank.setSpeakers(speakers);
                        SoundTuneRequest20 transaction = new SoundTuneRequest20();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_CRASH_REPORT: {
                        ReadRequestPacket transaction = new ReadRequestPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case ERASE_CRASH_REPORT: {
                        BasicRequestPacket transaction = new BasicRequestPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_SYSTEM_ERROR_FLAGS: {
                        SoundTuneRequest23 transaction = new SoundTuneRequest23();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case TOGGLE_USB_MODE: {
                        StatusRequestPacket transaction = new StatusRequestPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case PLAY_READY_NOTIFICATION: {
                        SetPresetTransaction transaction = new SetPresetTransaction();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_SYSTEM_MUTE_STATE: {
                        SoundTuneRequest28 transaction = new SoundTuneRequest28();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case RESET_EEPROM: {
                        GetBytesDataTransaction transaction = new GetBytesDataTransaction();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case SET_USB_CONDITIONER_CONFIGURATION_TABLE: {
                        ConfigurationTablePacket transaction = new ConfigurationTablePacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case GET_USB_CONDITIONER_CONFIGURATION_TABLE: {
                        StatusRequestPacket2 transaction = new StatusRequestPacket2();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case SET_TIMEOUT_INTERVAL: {
                        TimeoutRequestPacket transaction = new TimeoutRequestPacket();
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                }
            }

            // Called only for spinner rows, and only when the chosen index differs from the stored
            // one, because the adapter checks that before calling.
            @Override
            public void onSpinnerSelected(CommandType command, int position) {
                // The chosen position is stored before the command runs, so a rebind shows it and
                // does not fire again.
                commandItems.get(command.code).setSelectedIndex(position);
                // Only SET_MODE, SET_OPAL_CONFIGURATION and GET_OPAL_CONFIGURATION are spinner
                // rows, so these three cases cover every call.
                switch (command) {
                    case SET_MODE: {
                        // position is the index in the option list, which left out UNKNOWN.
                        // fromValue turns that number into the mode, so the option order and
                        // fromValue's numbering must line up for the label to match the mode sent.
                        SourceType mode = SourceType.fromValue(position);
                        Logger2.info(LOG_TAG, "command:" + command.name() + ", mode:" + mode);
                        SoundTuneServiceClient.getInstance().setSourceMode(mode);
                    }
                    break;
                    case SET_OPAL_CONFIGURATION: {
                        Logger2.info(LOG_TAG, "command:" + command.name() + ", configID:" + position);
                        // Copying the asset and loading the tune file run on a new thread to keep
                        // file work off the main thread. Nothing is sent if loading returns null.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                StorageFiles.copyAssetToStorage(getContext());
                                DeviceInfoModel deviceInfoModel = SttdFileManager.loadDevTune(getContext());
                                if (deviceInfoModel != null) {
                                    // sendOpalCommand runs on the worker thread, so every packet
                                    // for this row is sent from there. position is a parameter
                                    // that is never reassigned, so the runnable can read it.
                                    sendOpalCommand(position, deviceInfoModel);
                                }
                            }
                        }).start();
                    }
                    break;
                    case GET_OPAL_CONFIGURATION: {
                        int configId = 0;
                        // Positions 0..13 map to the same config id. Any other position leaves the
                        // id at 0.
                        switch (position) {
                            case 0:
                                configId = 0;
                                break;
                            case 1:
                                configId = 1;
                                break;
                            case 2:
                                configId = 2;
                                break;
                            case 3:
                                configId = 3;
                                break;
                            case 4:
                                configId = 4;
                                break;
                            case 5:
                                configId = 5;
                                break;
                            case 6:
                                configId = 6;
                                break;
                            case 7:
                                configId = 7;
                                break;
                            case 8:
                                configId = 8;
                                break;
                            case 9:
                                configId = 9;
                                break;
                            case 10:
                                configId = 10;
                                break;
                            case 11:
                                configId = 11;
                                break;
                            case 12:
                                configId = 12;
                                break;
                            case 13:
                                configId = 13;
                                break;
                        }
                        // The Get spinner has 14 options, so every position it can report falls in
                        // 0..13 and the default of 0 is never left in place from this row.
                        ConfigIdRequest transaction = new ConfigIdRequest();
                        transaction.setConfigId(configId);
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                }
            }

            // Called for radio rows whenever a button becomes checked, with that button's option
            // index. The index is stored first, so a later rebind checks the same button.
            @Override
            public void onRadioSelected(CommandType command, int index) {
                commandItems.get(command.code).setSelectedIndex(index);
                // Five commands use radio rows; in each case index is that row's option position.
                switch (command) {
                    case SET_MUTE_STATE: {
                        // index is the radio option chosen: 0 gives SOUND_ON and 1 gives
                        // SOUND_OFF. Any other value throws inside fromCode.
                        SoundState state = SoundState.fromCode(index);
                        Logger2.info(LOG_TAG, "command:" + command.name() + ", state:" + state);
                        switch (state) {
                            case SOUND_ON:
                                // The master mute goes through a client setter, while Set System
                                // Mute State below builds and sends its own packet.
                                SoundTuneServiceClient.getInstance().setMasterMuteState(SoundSwitch.SOUND_ON);
                                break;
                            case SOUND_OFF:
                                SoundTuneServiceClient.getInstance().setMasterMuteState(SoundSwitch.SOUND_OFF);
                                break;
                        }
                    }
                    break;
                    case WRITE_USER_CONFIGURATION: {
                        UserConfigurationPacket transaction = new UserConfigurationPacket();
                        // Option 0 sends an empty configuration. Option 1 sends the fixed payload
                        // held in userConfigPayload.
                        if (index == 0) {
                            transaction.setUserConfiguration2(new byte[0]);
                        } else {
                            transaction.setUserConfiguration2(userConfigPayload);
                        }
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case SELF_SAVE_OPAL_CONFIGURATION_ENABLE: {
                        EnableFlagTransaction transaction = new EnableFlagTransaction();
                        // Option 0 is "false" and option 1 is "true".
                        transaction.setEnableFlag(index != 0);
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    // Same mapping as Set Mute State, 0 for SOUND_ON and 1 for SOUND_OFF, but the
                    // state goes into a MuteStateReplyPacket that is sent directly.
                    case SET_SYSTEM_MUTE_STATE: {
                        MuteStateReplyPacket transaction = new MuteStateReplyPacket();
                        SoundState state = SoundState.fromCode(index);
                        Logger2.info(LOG_TAG, "command:" + command.name() + ", state:" + state);
                        switch (state) {
                            case SOUND_ON:
                                transaction.setMuteState(SoundSwitch.SOUND_ON);
                                break;
                            case SOUND_OFF:
                                transaction.setMuteState(SoundSwitch.SOUND_OFF);
                                break;
                        }
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                    break;
                    case ISSUE_REQUEST_APP_LAUNCH: {
                        // Option 0, labelled false, sends false and option 1, labelled true, sends
                        // true.
                        AlertRequest transaction = new AlertRequest();
                        transaction.setAlert(index != 0);
                        SoundTuneServiceClient.getInstance().sendPacket(transaction);
                    }
                }
            }

            @Override
            public void onSliderChanged(CommandType command, int value) {
                Logger2.info(LOG_TAG, "command:" + command.name() + "," + "value:" + value);
                // Storing the value keeps the bar where the user left it when the row is rebound.
                commandItems.get(command.code).setSelectedIndex(value);
                // SET_VOLUME is the only slider row.
                switch (command) {
                    case SET_VOLUME: {
                        // The value is absolute, bar progress plus the row minimum, so for Set
                        // Volume it lies in 0..62 and reaches setMasterVolumeIndex unchanged.
                        SoundTuneServiceClient.getInstance().setMasterVolumeIndex(value);
                    }
                    break;
                }
            }

            // Receives the whole switch row at once. Nothing is written back to commandItems here,
            // so a rebuilt list starts its switches from the stored all-off array.
            @Override
            public void onToggleChanged(CommandType command, boolean[] statuses) {
                Logger2.info(LOG_TAG, "command:" + command.name());
                // SET_SPEAKER_MUTE_STATE is the only toggle row.
                switch (command) {
                    case SET_SPEAKER_MUTE_STATE: {
                        // Each channel's switch state is logged before anything is sent, so the
                        // log pane shows the full set for each change.
                        for (SpeakerChannel channel : SpeakerChannel.values()) {
                            Logger2.info(LOG_TAG, "state:" + channel + ", value:" + statuses[channel.index]);
                        }
                        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
                        // A switch that is on means the channel is muted, so the speaker's enabled
                        // flag is the inverse.
                        boolean flEnabled = !statuses[SpeakerChannel.FL.index];
                        boolean frEnabled = !statuses[SpeakerChannel.FR.index];
                        boolean rlEnabled = !statuses[SpeakerChannel.RL.index];
                        boolean rrEnabled = !statuses[SpeakerChannel.RR.index];
                        boolean swEnabled = !statuses[SpeakerChannel.SW.index];
                        boolean rswEnabled = !statuses[SpeakerChannel.RSW.index];
                        // The HIGH and MID positions reuse the front and rear flags. REAR_L_SW is
                        // left out entirely, so the list holds every position except that one.
                        for (Speaker.SpeakerPosition position : Speaker.SpeakerPosition.values()) {
                            if (position == Speaker.SpeakerPosition.REAR_L_SW) {
                                continue;
                            }
                            Speaker speaker = new Speaker();
                            // A position with no case below stays off.
                            boolean on = false;
                            switch (position) {
                                case FRONT_L:
                                case HIGH_L:
                                    on = flEnabled;
                                    break;
                                case FRONT_R:
                                case HIGH_R:
                                    on = frEnabled;
                                    break;
                                case REAR_L:
                                case MID_L:
                                    on = rlEnabled;
                                    break;
                                case REAR_R:
                                case MID_R:
                                    on = rrEnabled;
                                    break;
                                case SW:
                                    on = swEnabled;
                                    break;
                                case REAR_R_SW:
                                    on = rswEnabled;
                                    break;
                            }
                            speaker.setPosition(position);
                            speaker.setOn(on);
                            speakers.add(speaker);
                        }
                        Bank bank = new Bank();
                        bank.setSpeakers(speakers);
                        SoundTuneServiceClient.getInstance().replaceSpeakers(speakers);
                    }
                    break;
                }
            }
        }, commandItems);
        // The list is built in code rather than inflated, with a vertical LinearLayoutManager and
        // a black background; the caller adds it to containerFrameLayout.
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setBackgroundColor(Color.BLACK);
        return recyclerView;
    }

    /**
     * Calls after the first do nothing, because the flag is already true.
     */
    private void unregisterStatusReceiver() {
        String TAG = LOG_TAG;
        Logger2.info(TAG, "_unregisterReceiver " + TAG);
        if (!receiverReleased) {
            // Unregisters from the activity, the same object registerStatusReceiver registered
            // with.
            getActivity().unregisterReceiver(statusReceiver);
            receiverReleased = true;
        }
    }

    /**
     * Builds the command rows in exactly CommandType code order, from CONNECT (0) to
     * SET_TIMEOUT_INTERVAL (33). The position of each add() is that command's code, so new rows
     * must be added in the matching place, not appended at the end.
     */
    private void initCommandItems() {
        commandItems = new ArrayList<>();
        commandItems.add(new CommandItem(CommandType.CONNECT, "Connect", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.SEND, "Send", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.PING, "Ping", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_VERSION, "Get Version", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_HW_INFORMATION, "Get HW Information", ViewType.SIMPLE));
        // Ten options, indexes 0..9, each matching a case in sendOpalCommand. The FILTER entry is
        // a single option, index 3, whose label spans two lines.
        List<String> options = new ArrayList<>();
        options.add("VOLUME");
        options.add("DELAY_WITH_FACTORY_CANCEL");
        options.add("DELAY");
        options.add("FILTER" + "\n" + "HPF|PRE_LPF|FRONT_REAR_LPF");
        options.add("EQ_WITH_FACTORY_CANCEL");
        options.add("EQ");
        options.add("REAR_IIR");
        options.add("REAR_ROUTE");
        options.add("DELAY_CANCEL_DELAY");
        options.add("EQ_CANCEL_EQ");
        commandItems.add(new CommandItem(CommandType.SET_OPAL_CONFIGURATION, "Set Opal Configuration(STAuPrefs.json)", ViewType.SPINNER).setOptions(options));
        // Fourteen options, indexes 0..13, which onSpinnerSelected passes on as the config id.
        // Here the three filters appear as separate options and as two combined ones.
        options = new ArrayList<>();
        options.add("VOLUME");
        options.add("DELAY_WITH_FACTORY_CANCEL");
        options.add("DELAY");
        options.add("HPF");
        options.add("PRE_LPF");
        options.add("FRONT_REAR_LPF");
        options.add("EQ_WITH_FACTORY_CANCEL");
        options.add("EQ");
        options.add("REAR_IIR");
        options.add("REAR_ROUTE");
        options.add("DELAY_CANCEL_DELAY");
        options.add("HPF_PRE_LPF");
        options.add("HPF_PRE_LPF_FRONT_REAR_LPF");
        options.add("EQ_CANCEL_EQ");
        commandItems.add(new CommandItem(CommandType.GET_OPAL_CONFIGURATION, "Get Opal Configuration", ViewType.SPINNER).setOptions(options));
        commandItems.add(new CommandItem(CommandType.SAVE_OPAL_CONFIGURATION, "Save Opal Configuration", ViewType.SIMPLE));
        options = new ArrayList<>();
        options.add("write all zero");
        options.add("write user Configuration");
        commandItems.add(new CommandItem(CommandType.WRITE_USER_CONFIGURATION, "Write User Configuration", ViewType.RADIO).setOptions(options));
        commandItems.add(new CommandItem(CommandType.READ_USER_CONFIGURATION, "Read User Configuration", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_USER_LOG, "Get User Log", ViewType.SIMPLE));
        options = new ArrayList<>();
        // UNKNOWN is left out, so for every constant declared after UNKNOWN the option index is
        // one less than its position in SourceType.values().
        for (SourceType type : SourceType.values()) {
            if (type != SourceType.UNKNOWN) {
                options.add(type.name());
            }
        }
        commandItems.add(new CommandItem(CommandType.SET_MODE, "Set Mode", ViewType.SPINNER).setOptions(options));
        commandItems.add(new CommandItem(CommandType.GET_MODE, "Get Mode", ViewType.SIMPLE));
        // The stored value starts at 0 because radioIndex defaults to 0, so the bar first shows 0
        // until the user moves it.
        commandItems.add(new CommandItem(CommandType.SET_VOLUME, "Set Volume", ViewType.SLIDER).setSliderMin(0).setSliderMax(62));
        commandItems.add(new CommandItem(CommandType.GET_VOLUME, "Get Volume", ViewType.SIMPLE));
        options = new ArrayList<>();
        // Options follow SoundState declaration order, so radio index 0 is SOUND_ON and 1 is
        // SOUND_OFF, matching each constant's code.
        for (SoundState state : SoundState.values()) {
            options.add(state.name());
        }
        commandItems.add(new CommandItem(CommandType.SET_MUTE_STATE, "Set Mute State", ViewType.RADIO).setOptions(options));
        commandItems.add(new CommandItem(CommandType.GET_MUTE_STATE, "Get Mute State", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_DRIVING_STATE, "Get Driving State", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.RESET, "Reset", ViewType.SIMPLE));
        options = new ArrayList<>();
        for (SpeakerChannel channel : SpeakerChannel.values()) {
            options.add(channel.name());
        }
        // Six switch states, all false at first. The adapter reads this array only when it creates
        // the switches, and onToggleChanged never writes to it, so each newly built list shows
        // every switch off.
        commandItems.add(new CommandItem(CommandType.SET_SPEAKER_MUTE_STATE, "Set Speaker Mute State", ViewType.TOGGLE).setOptions(options).setToggleStates(new boolean[options.size()]));
        commandItems.add(new CommandItem(CommandType.GET_SPEAKER_MUTE_STATE, "Get Speaker Mute State", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_CRASH_REPORT, "Get Crash Report", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.ERASE_CRASH_REPORT, "Erase Crash Report", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_SYSTEM_ERROR_FLAGS, "Get System Error Flags", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.TOGGLE_USB_MODE, "Toggle Usb Mode", ViewType.SIMPLE));
        options = new ArrayList<>();
        options.add("false");
        options.add("true");
        commandItems.add(new CommandItem(CommandType.SELF_SAVE_OPAL_CONFIGURATION_ENABLE, " Self Save OPAL Configuration Enable", ViewType.RADIO).setOptions(options));
        commandItems.add(new CommandItem(CommandType.PLAY_READY_NOTIFICATION, "Play Ready Notification", ViewType.SIMPLE));

        options = new ArrayList<>();
        for (SoundState state : SoundState.values()) {
            options.add(state.name());
        }
        commandItems.add(new CommandItem(CommandType.SET_SYSTEM_MUTE_STATE, "Set System Mute State", ViewType.RADIO).setOptions(options));
        commandItems.add(new CommandItem(CommandType.GET_SYSTEM_MUTE_STATE, "Get System Mute State", ViewType.SIMPLE));
        options = new ArrayList<>();
        options.add("false");
        options.add("true");
        commandItems.add(new CommandItem(CommandType.ISSUE_REQUEST_APP_LAUNCH, "Issue Request App Launch", ViewType.RADIO).setOptions(options));
        commandItems.add(new CommandItem(CommandType.RESET_EEPROM, "Reset EEPROM", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.SET_USB_CONDITIONER_CONFIGURATION_TABLE, "Set USB Conditioner Configuration Table", ViewType.SIMPLE));
        commandItems.add(new CommandItem(CommandType.GET_USB_CONDITIONER_CONFIGURATION_TABLE, "Get USB Conditioner Configuration Table", ViewType.SIMPLE));
        // Last row, code 33. getItemCount returns the list size, so a row added without a matching
        // CommandType code would throw in fromCode when used.
        commandItems.add(new CommandItem(CommandType.SET_TIMEOUT_INTERVAL, "Set Timeout Interval", ViewType.SIMPLE));
    }

    private void clearLogcat() {
        try {
            // Asks logcat to clear its buffer. The next poll then returns a shorter dump, so the
            // length check in LogcatReader posts the emptied text.
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The status line is refreshed after clearing so the screen shows the current connection
        // state.
        updateStatusSummary();
    }

    /**
     * Any running reader is stopped first, so at most one logcat poller exists.
     */
    private synchronized void startLogSubscriber() {
        stopLogSubscriber();
        logThread = new HandlerThread("LogSubscriber");
        logThread.start();
        // The handler is bound to the new thread's looper, so the posted LogcatReader runs off the
        // main thread.
        logHandler = new android.os.Handler(logThread.getLooper());
        logHandler.post(new LogcatReader());
    }

    /**
     * The reader is one long runnable holding the looper, so quitSafely alone would not end it.
     * The interrupt wakes its sleep and ends the loop, and join waits for it to finish. If the
     * join is interrupted, logHandler stays set.
     */
    private synchronized void stopLogSubscriber() {
        HandlerThread thread = logThread;
        if (thread != null) {
            // Cleared first, so even if the join is interrupted the next start does not try to
            // stop this thread again.
            logThread = null;
            thread.interrupt();
            thread.quitSafely();
            try {
                thread.join();
                logHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the connection state from the client and shows its enum name. It writes to
     * connectionStatusView, so that view must already be bound whenever this runs.
     */
    private void updateStatusSummary() {
        String TAG = LOG_TAG;
        Logger2.info(TAG, "_updateStatusSummary()");

        ActivationState state = SoundTuneServiceClient.getInstance().getConnectionStatus();
        Logger2.info(TAG, "connection:" + state.name());
        connectionStatusView.setText(state.name());
    }

    /**
     * When the permission is already granted this only logs; otherwise it goes on to request it.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Logger2.info(LOG_TAG, "WRITE_EXTERNAL_STORAGE" + " PERMISSION_GRANTED");
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        // Both branches request the permission. When no rationale is due, a toast explaining why
        // is shown first.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both branches pass permissionRequestCode, so either answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        } else {
            showMessage(getContext(), "For save your log");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

        }
    }

    /**
     * True only for MEDIA_MOUNTED; the read-only state counts as not mounted here, so
     * saveLogToFile refuses it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Used with isExternalStorageWritable by onSaveClick; it is true only for the
     * MEDIA_MOUNTED_READ_ONLY state.
     */
    private static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Same MEDIA_MOUNTED test as isExternalStorageMounted.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LibraryBrowserListener. The receiver is registered
        // here, so it is live for the whole attachment and not just while resumed.
        if (context instanceof LibraryBrowserListener) {
            listener = (LibraryBrowserListener) context;
            registerStatusReceiver();
        } else {
            throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The receiver and the log thread are both released on detach. The flag keeps a second
        // unregister from reaching the activity.
        unregisterStatusReceiver();
        stopLogSubscriber();
    }

    /**
     * Polling stops whenever the fragment leaves the foreground; onResume starts it again only if
     * the command list is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopLogSubscriber();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // Only the first result is checked, because only one permission is ever requested
                // with this code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.info(LOG_TAG, "PERMISSION_GRANTED");
                } else {
                    // Also shown when the results array is empty, which the first check treats the
                    // same as a denial.
                    ToastUtils.showToast(getContext(), "Can not save your log.", Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so while the permission is not granted it is requested again each
        // time the screen returns.
        checkPermissions();
        // Logs are polled only while the command list is hidden, which matches the toggle button.
        if (containerFrameLayout.getChildCount() <= 0) {
            startLogSubscriber();
        }
    }

    private void registerStatusReceiver() {
        String TAG = LOG_TAG;
        Logger2.info(TAG, "_registerReceiver " + TAG);
        // The flag prevents registering twice. NOT_EXPORTED limits delivery to broadcasts from
        // this app.
        if (receiverReleased) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_ASP_CONNECTION_STATUS_UPDATED");
            filter.addAction("ACTION_ASP_MASTER_MUTE_STATE_UPDATED");
            filter.addAction("ACTION_ASP_MASTER_VOLUME_UPDATED");
            filter.addAction("ACTION_ASP_DRIVING_STATE_UPDATED");
            filter.addAction("TEST_ASP_ACTION_COMMAND");
            filter.addAction("TEST_ASP_ACTION_COMMAND");
            filter.addAction("ACTION_ASP_MIDI_SYS_EX_REQUEST");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // No NOT_EXPORTED flag before API 33: a signature permission keeps other apps out.
                getActivity().registerReceiver(statusReceiver, filter,
                        getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            // Set only after registerReceiver returned, so if registering throws the flag stays
            // true and a later call tries again.
            receiverReleased = false;
        }
    }

    /**
     * The saved text is what the pane shows now: the last filtered logcat dump, or the placeholder
     * text before the first poll.
     */
    @Click(R.id.save)
    public void onSaveClick(View v) {
        if (isExternalStorageWritable() && !isExternalStorageReadOnly()) {
            String text = loggerTextView.getText().toString();
            // The file name is the 14-digit local timestamp followed by ".log".
            String name = timestampFormat.format(new Date()) + ".log";
            saveLogToFile(name, text);
        } else {
            showMessage(getContext(), "Save Log Failed, Check a permission");
        }
    }

    /**
     * Runs once the views are bound and before the user can press COMMAND, so commandItems exists
     * when createCommandView first needs it.
     */
    @AfterViews
    void setupViews() {
        if (listener != null) {
            listener.configureToolbar(null, "ASP Comm Test", true);
        }

        // Fills the status line at once instead of waiting for a connection broadcast.
        updateStatusSummary();
        // Placeholder until the first poll; the reader's first dump is always posted, because its
        // length check starts from -1.
        loggerTextView.setText("ASP Comm Test");
        initCommandItems();
    }

    public void checkPermissions() {
        checkStoragePermission();
    }

    @Click(R.id.command_button)
    @SuppressLint("SetTextI18n")
    public void onCommandToggleClick(Button button) {
        // Showing the command list stops log polling, and hiding it restarts polling.
        if (containerFrameLayout.getChildCount() <= 0) {
            button.setText("HIDE");
            // A new list is built on each show; hiding removes it with removeAllViews, so an old
            // list and its adapter are not reused.
            RecyclerView recyclerView = createCommandView();
            containerFrameLayout.addView(recyclerView);
            stopLogSubscriber();
        } else {
            button.setText("COMMAND");
            containerFrameLayout.removeAllViews();
            startLogSubscriber();
        }
    }

    @Click(R.id.clear)
    public void onClearClick(View v) {
        // Only the log buffer is cleared here; the pane changes on the next poll, or when the list
        // is hidden and polling restarts.
        clearLogcat();
    }

    /**
     * Sends one part of the loaded tune as an OPAL configuration. i is the Set Opal Configuration
     * spinner position and chooses the part: 0 volume, 1/2 delay, 3 filters, 4/5/9 EQ, 6 rear IIR,
     * 7 rear route, 8 delay with cancel.
     */
    private void sendOpalCommand(int i, DeviceInfoModel model) {
        // Only the bank index is range-checked below; getCars().get throws if the selected car
        // index is outside the car list.
        CarProfile carModel = model.getCars().get(model.getSelectedCarIndex());
        // The selected bank index is offset by 2 against the bank list, so a selected index of 3
        // uses banks.get(1). Indexes 0 and 1, or anything past the end, only log a warning.
        int index = carModel.getSelectedBankIndex()-2;
        List<Bank> banks = carModel.getBanks();
        if (banks.size() > 0 && index >= 0 && index < banks.size()) {
            Bank bank = banks.get(index);
            SourceCalibration cancel = bank.getCancel();
            // Shared request for options 3 to 7 and 9; options 0, 1, 2 and 8 build their own
            // request instead.
            SoundTuneTransaction transaction = new SoundTuneTransaction();
            Logger2.info(LOG_TAG, bank.toString());
            switch (i) {
                case 0: {
                    SoundTuneTransaction request = new SoundTuneTransaction();
                    request.setSpeakerSettings(
                            model.getSourceLevelAdjuster(), bank.getFaderBalance(), bank.getSpeakers(), SourceType.THROUGH);
                    SoundTuneServiceClient.getInstance().sendPacket(request);
                }
                break;
                case 1:
                case 2: {
                    SoundTuneTransaction request = new SoundTuneTransaction();

                    ArrayList<Speaker> speakerList = bank.getSpeakers();
                    // Five per-channel delay values are filled from the bank's speakers and
                    // layout, then clamped before sending.
                    int[] rawValues = new int[5];
                    SoundTuneTransaction.fillChannelArray(rawValues, speakerList, bank.getSpeakerLayout());

                    // Option 1 adds the cancel calibration's target adjustments before clamping.
                    // Option 2 sends the plain speaker delays through the other setter.
                    if (i == 1) {
                        SpeakerFilterHelper.addTargetAdjustments(rawValues, cancel, bank.getSpeakerLayout());
                        SpeakerFilterHelper.clampAll(rawValues);
                        request.setTimeAlignment(rawValues);
                    } else {
                        SpeakerFilterHelper.clampAll(rawValues);
                        request.setTimeAlignmentSp(rawValues);
                    }
                    SoundTuneServiceClient.getInstance().sendPacket(request);
                }
                break;
                case 3: {
                    // The speaker layout, filters and speakers of the chosen bank go into one
                    // channel configuration.
                    transaction.setChannelConfig(
                            bank.getSpeakerLayout(), bank.getFilters(), bank.getSpeakers());
                    SoundTuneServiceClient.getInstance().sendPacket(transaction);
                }
                break;
                case 4:
                case 5:
                case 9:
                {
                    // The makeup EQ comes from the device model and the foundation EQ from the
                    // bank; each gives the gain list stored under its own current bank key.
                    MultiBandEq equalizer = model.getMakeupEq();
                    List<BandGain> bankGainList = equalizer.getBankMap().get(equalizer.getBank());

                    BandType band31 = BandType.BAND_31;
                    // A 31-band curve is first converted through toBandGains. The loop below reads
                    // only the first BAND_13 count of entries from each list, so both lists need
                    // at least that many.
                    if (equalizer.getBandType() == band31) {
                        List<BandGain> outputList = new ArrayList<>();

                        // The 31-band list is converted into a fresh list by the engine's player,
                        // and the converted list then replaces the original reference.
                        SoundTuneServiceClient.getEngine().player.convertBands31To13(bankGainList, outputList);

                        bankGainList = outputList;
                    }

                    equalizer = bank.getFoundationEq();
                    List<BandGain> foundationGainList = equalizer.getBankMap().get(equalizer.getBank());
                    if (equalizer.getBandType() == band31) {
                        List<BandGain> outputList = new ArrayList<BandGain>();

                        SoundTuneServiceClient.getEngine().player.convertBands31To13(foundationGainList, outputList);

                        foundationGainList = outputList;
                    }

                    int bandCount = BandType.BAND_13.getBandCount();
                    float[] primaryGains = new float[bandCount];
                    float[] foundationGains = new float[bandCount];
                    // Copies each band's gain into float arrays, the shape the mixing helpers
                    // take; bi runs over the same BAND_13 count for both curves.
                    for (int bi = 0; bi < bandCount; bi++) {
                        primaryGains[bi] = bankGainList.get(bi).getGain();
                        foundationGains[bi] = foundationGainList.get(bi).getGain();
                    }

                    // The cancel curve is present only when the bank's cancel calibration has a
                    // cancelling EQ. Without one, options 4 and 9 send the transaction with no EQ
                    // set.
                    float[] cancelCurve = null;
                    CancellingEq cancellingEq = cancel.getCancellingEq();
                    if (cancellingEq != null) {
                        cancelCurve = SpeakerFilterHelper.cancellingEqToArray(cancellingEq.getValues());
                        cancelCurve = SpeakerFilterHelper.mixEqCurves3(BandType.BAND_13, primaryGains, foundationGains, cancelCurve);
                    }
                    // The plain mix of makeup and foundation curves is computed for every option:
                    // option 5 sends it alone and option 9 sends it beside the cancel curve.
                    float[] mixed = SpeakerFilterHelper.mixEqCurves(BandType.BAND_13, primaryGains, foundationGains);

                    if (i == 4) {
                        if (cancelCurve != null) {
                            transaction.setEqBands(cancelCurve);
                        }
                    } else if (i == 9) {
                        if (cancelCurve != null) {
                            transaction.setEqBandsWithCancel(cancelCurve, mixed);
                        }
                    } else {
                        // Option 5 always ends here, so it sends the mixed curve with or without a
                        // cancelling EQ.
                        transaction.setEqGains(mixed);
                    }

                    SoundTuneServiceClient.getInstance().sendPacket(transaction);
                }
                break;
                case 6: {
                    // Option 6 does not use the bank at all; the transaction fills in its own
                    // defaults.
                    transaction.applyDefaultConfig();
                    SoundTuneServiceClient.getInstance().sendPacket(transaction);
                }
                break;
                case 7: {
                    // Option 7 sends a single switch taken from the layout's hasRearSwSplit.
                    transaction.setRearSwitch(bank.getSpeakerLayout().hasRearSwSplit());
                    SoundTuneServiceClient.getInstance().sendPacket(transaction);
                }
                break;
                case 8: {
                    SoundTuneTransaction request = new SoundTuneTransaction();

                    ArrayList<Speaker> speakerList = bank.getSpeakers();
                    SpeakerLayout speakerLayout = bank.getSpeakerLayout();

                    int[] rawValues = new int[5];
                    SoundTuneTransaction.fillChannelArray(rawValues, speakerList, speakerLayout);
                    SpeakerFilterHelper.addTargetAdjustments(rawValues, cancel, bank.getSpeakerLayout());
                    SpeakerFilterHelper.clampAll(rawValues);

                    // The second array repeats the fill without the target adjustments, so the
                    // device gets the adjusted delays and the plain delays side by side.
                    int[] cancelledPad = new int[5];
                    SoundTuneTransaction.fillChannelArray(cancelledPad, speakerList, speakerLayout);
                    SpeakerFilterHelper.clampAll(cancelledPad);

                    request.setTimeAlignmentWithCancel(rawValues, cancelledPad);
                    SoundTuneServiceClient.getInstance().sendPacket(request);
                }
                break;
            }
        } else {
            Logger2.warn(LOG_TAG, "setOpal() index error");
        }
    }

    /**
     * Each message is both logged under LOG_TAG and shown as a short toast.
     */
    private void showMessage(Context context, String message) {
        Logger2.info(LOG_TAG, message);
        ToastUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    private void saveLogToFile(String filename, String message) {

        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // Logs go to an "ASP" folder at the root of external storage, created on first use.
            File folder = new File(externalStorageDirectory.getAbsolutePath() + "/ASP");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, filename);
            try {
                // getBytes uses the platform default charset, and FileOutputStream overwrites a
                // file that already has the same timestamp name.
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(message.getBytes());
                fos.close();
                showMessage(getContext(), "Save Succeeded!");
            } catch (IOException e) {
                e.printStackTrace();
                showMessage(getContext(), "Save Log Failed");
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(getContext(), "Save Log Failed");
            }
        } else {
            showMessage(getContext(), "Not Writeble!");
        }
    }

    /**
     * Re-runs "logcat -d" about every 500 ms. It keeps only the lines that match logFilterRegex,
     * and posts the text to the UI only when its length changed.
     */
    private class LogcatReader implements Runnable {
        @Override
        public void run() {
            // Created on the worker thread but bound to the main looper, so the posted updates run
            // on the UI thread.
            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            Process process = null;
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder(); // 워커 스레드에서만 사용되므로 여기서 생성
            try {
                // -d makes logcat print the current buffer and exit, so readLine reaches end of
                // stream and each poll finishes; -v time puts a timestamp at the start of each
                // line.
                List<String> args = new ArrayList<>();
                args.add("logcat");
                args.add("-d");
                args.add("-v");
                args.add("time");
                Pattern pattern = Pattern.compile(logFilterRegex);
                // Starts at -1, so the first dump is always posted, even when no line matched and
                // its length is 0.
                int len = -1;
                while (!Thread.currentThread().isInterrupted()) {
                    // A new logcat process is started for every poll and destroyed at the end of
                    // it.
                    process = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // 로그캣을 분석하여 필요한 부분만 저장할 버퍼를 비운다.
                    sb.setLength(0);
                    // 로그캣의 한라인씩을 읽으면서 분석하고, 필요한 부분만 저장한다.
                    String logLine = null;
                    while ((logLine = reader.readLine()) != null) {
                        Matcher m = pattern.matcher(logLine);
                        // matches() must match the whole line. The leading and trailing .* in the
                        // pattern let the tag names appear anywhere in it.
                        if (m.matches()) {
                            sb.append(logLine).append("\n");
                        }
                    }
                    // The length is a cheap change check. A new dump with the same length is not
                    // posted, even if its content differs.
                    if (len != sb.length()) {
                        len = sb.length();
                        // The text is copied out of the builder, because the next poll clears and
                        // refills the builder while this runnable may still be waiting.
                        final String text = sb.toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view can be gone by the time this runs on the main thread; a
                                // null field skips the update.
                                if (loggerTextView != null) {
                                    // Identical text is not set again, so the scroll to the bottom
                                    // happens only when the text changed.
                                    if (!text.equals(loggerTextView.getText().toString())) {
                                        loggerTextView.setText(text);
                                        // The cast requires the text view's direct parent in the
                                        // layout to be a ScrollView.
                                        final ScrollView parent = (ScrollView) loggerTextView.getParent();
                                        if (parent != null) {
                                            // The scroll is posted so it runs after the new text
                                            // has been laid out. Otherwise the scroll would stop
                                            // short of the bottom.
                                            parent.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    parent.fullScroll(View.FOCUS_DOWN);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                    }
                    try {
                        // The reader is closed and the process destroyed on every poll, before the
                        // wait, so no logcat process outlives its poll.
                        reader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    process.destroy();
                    // sleep throws InterruptedException when the thread is interrupted, which is
                    // how stopLogSubscriber ends the loop during the wait.
                    Thread.sleep(500);
                    // Clears and re-checks the interrupt flag so an interrupt arriving between
                    // polls still ends the loop through the InterruptedException path.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            } catch (InterruptedException ie) {
                Logger2.info(LOG_TAG, "InterruptedException");
                // The interrupt flag is restored so the HandlerThread can see it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // ignore
            } finally {
                // Any other exception, such as exec failing, ends polling with no message until
                // startLogSubscriber runs again. This block then releases the last reader and
                // process; closing a BufferedReader that is already closed has no effect.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
        }
    }

    /**
     * Row model for one command. Items live in commandItems, which outlives any adapter, so a
     * row's stored choice survives hiding and showing the list while the views exist.
     */
    private static class CommandItem {
        private final CommandType commandType;
        final String label;
        private final ViewType viewType;
        /**
         * Holds the slider minimum for SLIDER rows and stays 0 for all others.
         */
        private int sliderValue;
        /**
         * Holds the slider maximum for SLIDER rows; spinner rows keep their choice in radioIndex,
         * not here.
         */
        private int spinnerIndex;
        /**
         * Current choice for every row type; it is 0 until setSelectedIndex is first called.
         */
        private int radioIndex;
        /**
         * Labels for spinner, radio and toggle rows; null for SIMPLE and SLIDER rows, whose binds
         * never read it.
         */
        private List<String> options;
        /**
         * Initial switch states for the toggle row, one per option; they are read only when the
         * switches are created.
         */
        private boolean[] toggleStates;

        public CommandItem(CommandType commandType, String label, ViewType viewType) {
            this.commandType = commandType;
            this.label = label;
            this.viewType = viewType;
        }

        public CommandType getCommandType() {
            return commandType;
        }

        public String getLabel() {
            return label;
        }

        public ViewType getViewType() {
            return viewType;
        }

        public int getSliderValue() {
            return sliderValue;
        }

        public int getSpinnerIndex() {
            return spinnerIndex;
        }

        public int getRadioIndex() {
            return radioIndex;
        }

        public List<String> getOptions() {
            return options;
        }

        public boolean[] getToggleStates() {
            return toggleStates;
        }

        /**
         * The slider minimum is kept in sliderValue. The adapter adds it back to the seek bar
         * progress, so the bar always starts at 0.
         */
        public CommandItem setSliderMin(int value) {
            this.sliderValue = value;
            return this;
        }

        /**
         * The slider maximum is kept in spinnerIndex. The adapter sets the bar's max to
         * spinnerIndex - sliderValue, so Set Volume (0..62) gives a bar max of 62.
         */
        public CommandItem setSliderMax(int value) {
            this.spinnerIndex = value;
            return this;
        }

        /**
         * One field holds whatever is currently selected, whichever widget the row uses: the
         * spinner position, the radio index, or the absolute slider value. Every bind reads it
         * back from here, so it must be written before the row is rebound.
         */
        public CommandItem setSelectedIndex(int position) {
            this.radioIndex = position;
            return this;
        }

        public CommandItem setOptions(List<String> options) {
            this.options = options;
            return this;
        }

        public CommandItem setToggleStates(boolean[] states) {
            this.toggleStates = states;
            return this;
        }
    }

    /**
     * The index values must match the order of values(). The toggle row's options and the statuses
     * array are built from that order, so statuses[FL.index] is the FL switch.
     */
    private enum SpeakerChannel {
        FL(0),
        FR(1),
        RL(2),
        RR(3),
        SW(4),
        RSW(5);

        final int index;
        SpeakerChannel(int index) {
            this.index = index;
        }
    }

    /**
     * The code must equal the enum's position. The radio options come from values(), and the
     * chosen index is passed straight to fromCode. fromCode throws on any other value.
     */
    private enum SoundState {
        SOUND_ON(0),
        SOUND_OFF(1);

        final int code;

        SoundState(int code) {
            this.code = code;
        }

        public static SoundState fromCode(int code) {
            SoundState state = null;
            for (SoundState s : SoundState.values()) {
                if (s.code == code) {
                    state = s;
                    break;
                }
            }
            if (state != null) {
                return state;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each code is used as the RecyclerView item view type and is decoded again in
     * onCreateViewHolder. Unknown codes fall back to SIMPLE.
     */
    private enum ViewType {
        SIMPLE(1),
        SLIDER(2),
        SPINNER(3),
        RADIO(4),
        TOGGLE(5);

        final int code;
        ViewType(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants; a code with no constant, such as 0, gives SIMPLE
         * rather than an exception.
         */
        public static ViewType fromCode(int code) {
            ViewType viewType = null;
            for (ViewType t : ViewType.values()) {
                if (t.code == code) {
                    viewType = t;
                    break;
                }
            }
            if (viewType != null) {
                return viewType;
            }
            return SIMPLE;
        }
    }

    /**
     * The codes run from 0 up without gaps, and each must equal the item's position in the list
     * built by initCommandItems. The adapter turns a row position back into a command with
     * fromCode(position), and the listener reads commandItems.get(code). Inserting, removing or
     * reordering a constant without doing the same to the list sends a different command than the
     * row shows.
     */
    private enum CommandType {
        CONNECT(0),
        SEND(1),
        PING(2),
        GET_VERSION(3),
        GET_HW_INFORMATION(4),
        SET_OPAL_CONFIGURATION(5),
        GET_OPAL_CONFIGURATION(6),
        SAVE_OPAL_CONFIGURATION(7),
        WRITE_USER_CONFIGURATION(8),
        READ_USER_CONFIGURATION(9),
        GET_USER_LOG(10),
        SET_MODE(11),
        GET_MODE(12),
        SET_VOLUME(13),
        GET_VOLUME(14),
        SET_MUTE_STATE(15),
        GET_MUTE_STATE(16),
        GET_DRIVING_STATE(17),
        RESET(18),
        SET_SPEAKER_MUTE_STATE(19),
        GET_SPEAKER_MUTE_STATE(20),
        GET_CRASH_REPORT(21),
        ERASE_CRASH_REPORT(22),
        GET_SYSTEM_ERROR_FLAGS(23),
        TOGGLE_USB_MODE(24),
        SELF_SAVE_OPAL_CONFIGURATION_ENABLE(25),
        PLAY_READY_NOTIFICATION(26),
        SET_SYSTEM_MUTE_STATE(27),
        GET_SYSTEM_MUTE_STATE(28),
        ISSUE_REQUEST_APP_LAUNCH(29),
        RESET_EEPROM(30),
        SET_USB_CONDITIONER_CONFIGURATION_TABLE(31),
        GET_USB_CONDITIONER_CONFIGURATION_TABLE(32),
        SET_TIMEOUT_INTERVAL(33);

        final int code;

        CommandType(int code) {
            this.code = code;
        }

        /**
         * Throws for any code outside 0..33. This is reached if a row position has no matching
         * command.
         */
        public static CommandType fromCode(int code) {
            CommandType commandType = null;
            for (CommandType type : CommandType.values()) {
                if (type.code == code) {
                    commandType = type;
                    break;
                }
            }
            if (commandType != null) {
                return commandType;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * One callback per widget kind. The adapter calls them from widget listeners on the main
     * thread, and the only implementation is the anonymous class in createCommandView.
     */
    private interface CommandListener {
        public void onCommandClicked(CommandType commandType);
        public void onSpinnerSelected(CommandType commandType, int position);
        public void onRadioSelected(CommandType commandType, int index);
        public void onSliderChanged(CommandType commandType, int value);
        public void onToggleChanged(CommandType commandType, boolean[] statuses);
    }

    /**
     * Drop-down rows are inflated from a custom layout that shows the option text next to a radio
     * mark for the current choice.
     */
    private static class CommandSpinnerAdapter extends ArrayAdapter<String> {
        private final List<String> options;
        private final LayoutInflater inflater;
        private final CommandType commandType;
        private final List<CommandItem> commandItems;
        public CommandSpinnerAdapter(@NonNull Context context, List<String> options, CommandType commandType, List<CommandItem> commandItems) {
            // The closed spinner uses the platform simple_spinner_item layout with the same
            // options; only the drop-down rows use the custom layout.
            super(context, android.R.layout.simple_spinner_item, options);
            this.options = options;
            inflater = LayoutInflater.from(context);
            this.commandType = commandType;
            this.commandItems = commandItems;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled drop-down row is reused as it is, so its text and check mark are both set
            // again below.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.playground_commasp_spinner_dropdown, parent, false);
            }
            TextView textView = view.findViewById(R.id.playground_commasp_text);

            textView.setText(options.get(position));

            RadioButton button = view.findViewById(R.id.playground_commasp_radio);

            switch (commandType) {
                case SET_MODE:
                case SET_OPAL_CONFIGURATION:
                case GET_OPAL_CONFIGURATION:
                    // Marks the option that matches the stored selection for the three spinner
                    // commands. The lookup uses the command code as a list position.
                    if (position == commandItems.get(commandType.code).getRadioIndex()) {
                        button.setChecked(true);
                    } else {
                        button.setChecked(false);
                    }
                    break;
            }

            return view;
        }
    }

    private static class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {
        /**
         * Used to create the radio buttons, switches and spinner adapters built during binding.
         */
        private final Context context;
        private final CommandListener listener;
        /**
         * The same list as the fragment's commandItems, so selections written by the listener are
         * seen by later binds.
         */
        private final List<CommandItem> items;

        public CommandAdapter(Context context, CommandListener listener, List<CommandItem> items) {
            this.context = context;
            this.listener = listener;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // One row per command: 34 rows with the list that initCommandItems builds.
            return items.size();
        }

        /**
         * The view type is the ViewType code, so holders are only reused between rows that use the
         * same widget.
         */
        @Override
        public int getItemViewType(int position) {
            CommandItem item = items.get(position);
            ViewType viewType = item.getViewType();
            return viewType.code;
        }

        @NonNull
        @Override
        public CommandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each of the five types maps to its own layout; fromCode falls back to SIMPLE, so
            // every value reaches one of these cases.
            View view = null;
            ViewType itemViewType = ViewType.fromCode(viewType);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (itemViewType) {
                case SIMPLE:
                    view = inflater.inflate(R.layout.playground_commasp_simple_item, parent, false);
                    break;
                case SLIDER:
                    view = inflater.inflate(R.layout.playground_commasp_slider_item, parent, false);
                    break;
                case SPINNER:
                    view = inflater.inflate(R.layout.playground_commasp_spinner_item, parent, false);
                    break;
                case RADIO:
                    view = inflater.inflate(R.layout.playground_commasp_radio_item, parent, false);
                    break;
                case TOGGLE:
                    view = inflater.inflate(R.layout.playground_commasp_toggle_item, parent, false);
                    break;
                default:
            }
            // The raw view type goes to the holder, which decodes it again to find only the views
            // that this layout contains.
            return new CommandViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull CommandViewHolder holder, int position) {
            CommandAdapter.CommandViewHolder viewHolder = holder;
            CommandItem item = items.get(position);
            ViewType viewType = item.getViewType();
            // Every row layout has the label view, so the label is set before the type-specific
            // part.
            viewHolder.labelView.setText(item.getLabel());
            switch (viewType) {
                case SIMPLE: {
                    // A new click listener replaces the previous one on each bind. The row
                    // position is read when the click happens, not at bind time, and decoded into
                    // the command.
                    viewHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                int position = holder.getAdapterPosition();
                                CommandType type = CommandType.fromCode(position);
                                listener.onCommandClicked(type);
                            }
                        }
                    });
                }
                break;
                case SLIDER: {
                    // The listener is attached before setMax and setProgress below. Progress set
                    // from code calls it with fromUser false, so binding the row sends nothing.
                    viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                int position = holder.getAdapterPosition();
                                CommandType type = CommandType.fromCode(position);
                                // The value passed on is absolute: progress plus the minimum.
                                // onSliderChanged stores it through setSelectedIndex, and the bind
                                // subtracts the minimum again.
                                int current = holder.seekBar.getProgress() + item.getSliderValue();
                                listener.onSliderChanged(type, current);
                                // The label beside the bar changes at once; moving to the far end
                                // of Set Volume, for example, shows and sends 62.
                                holder.valueView.setText(String.valueOf(current));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // The bar counts from 0, so the minimum is subtracted here and added back when
                    // reading. With min 0 and max 62, a stored value of 40 gives progress 40 and
                    // the label shows 40.
                    viewHolder.seekBar.setMax(item.getSpinnerIndex() - item.getSliderValue());
                    viewHolder.seekBar.setProgress(item.getRadioIndex() - item.getSliderValue());
                    int current = holder.seekBar.getProgress() + item.getSliderValue();
                    viewHolder.valueView.setText(String.valueOf(current));
                }
                break;
                case SPINNER: {
                    List<String> options = item.getOptions();
                    if (options != null) {
                        // A fresh adapter is made on every bind; it gets the whole item list so
                        // its drop-down can mark the stored choice.
                        CommandSpinnerAdapter spinnerAdapter = new CommandSpinnerAdapter(context, options, item.getCommandType(), items);

                        // The selection is set both before and after the adapter is attached, so
                        // the stored index is applied whatever the spinner does on an adapter
                        // change.
                        viewHolder.spinner.setSelection(item.getRadioIndex());
                        viewHolder.spinner.setAdapter(spinnerAdapter);
                        viewHolder.spinner.setSelection(item.getRadioIndex());

                        // The row position is kept on the view so the shared listener can recover
                        // which command fired. For spinner rows that position equals the command
                        // code.
                        viewHolder.spinner.setTag(position);
                        viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                                // The spinner reports the already stored selection when it is
                                // bound. Acting only on a changed index stops a rebind from
                                // resending the command.
                                if (item.getRadioIndex() != index) {
                                    // The tag holds this row's position from bind time, so a
                                    // holder rebound to another spinner row reports that row's
                                    // command.
                                    int tagPosition = (int) adapterView.getTag();
                                    CommandType type = CommandType.fromCode(tagPosition);
                                    listener.onSpinnerSelected(type, index);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                }
                break;
                case RADIO: {
                    List<String> options = item.getOptions();
                    // Holders are reused, so the old buttons are cleared before the options are
                    // added again. Without this a reused radio row would keep earlier buttons.
                    viewHolder.radioGroup.removeAllViews();
                    if (options != null) {
                        List<RadioButton> buttons = new ArrayList<>();
                        RadioButton button;
                        // One button per option, tagged with its index so the checked listener can
                        // report the choice; the second button of Set Mute State, for example, has
                        // tag 1.
                        for (int i = 0; i < options.size(); i++) {
                            button = new RadioButton(context);
                            button.setTag(i);
                            button.setText(options.get(i));
                            buttons.add(button);
                            viewHolder.radioGroup.addView(button);
                        }
                        // This is checked before any listener is attached, so restoring the stored
                        // choice sends nothing. The stored index must be within the options, and
                        // it is 0 until first set.
                        buttons.get(item.getRadioIndex()).setChecked(true);

                        for (RadioButton b : buttons) {
                            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Only the newly checked button reports; the button the group
                                    // unchecks calls this with isChecked false and sends nothing.
                                    if (isChecked) {
                                        int position = holder.getAdapterPosition();
                                        CommandType type = CommandType.fromCode(position);
                                        // The button's tag is its option index. The receiving
                                        // listener takes that as the code, such as SoundState 0/1
                                        // or false/true.
                                        listener.onRadioSelected(type, (int) buttonView.getTag());
                                    }
                                }
                            });
                        }
                    }
                }
                break;
                case TOGGLE: {
                    List<String> options = item.getOptions();
                    // Switches are created only when the group is empty. A reused holder keeps its
                    // switches and their current states instead of reapplying the stored ones.
                    if (options != null && viewHolder.toggleGroup.getChildCount() <= 0) {
                        int count = options.size();
                        Switch[] switches = new Switch[count];
                        Switch toggle;
                        // setMargins takes pixels, so each switch gets 30 px above and below
                        // whatever the screen density.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 30, 0, 30);
                        boolean[] states = item.getToggleStates();
                        for (int i = 0; i < options.size(); i++) {
                            // Switches are tagged and labelled in option order, which is
                            // SpeakerChannel order.
                            toggle = new Switch(context);
                            toggle.setTag(i);
                            toggle.setText(options.get(i));
                            switches[i] = toggle;
                            viewHolder.toggleGroup.addView(toggle, params);
                        }
                        for (int i = 0; i < count; i++) {
                            // The checked state is applied before the listener is attached, so
                            // setting up the row does not send a speaker command.
                            switches[i].setChecked(states[i]);

                            switches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Every change sends all switch states, not only the one that
                                    // flipped. The array index matches SpeakerChannel.index
                                    // because the options were built from SpeakerChannel.values().
                                    boolean[] currentStatuses = new boolean[switches.length];
                                    // Reads every switch at the moment of the change, including
                                    // the one just flipped.
                                    for (int i = 0; i < switches.length; i++) {
                                        currentStatuses[i] = switches[i].isChecked();
                                    }
                                    int position = holder.getAdapterPosition();
                                    CommandType type = CommandType.fromCode(position);
                                    listener.onToggleChanged(type, currentStatuses);
                                }
                            });
                        }
                    }
                }
                break;
            }
        }

        /**
         * Only the field for this row's view type is set; the others stay null. The bind must use
         * only the field that matches the item's ViewType.
         */
        public class CommandViewHolder extends RecyclerView.ViewHolder {
            final TextView labelView;
            Button button;
            SeekBar seekBar;
            TextView valueView;
            Spinner spinner;
            RadioGroup radioGroup;
            LinearLayout toggleGroup;

            public CommandViewHolder(View view, int viewType) {
                super(view);
                // All five row layouts use the same label id, so the label is found whatever the
                // row type.
                labelView = view.findViewById(R.id.playground_commasp_text);
                ViewType itemViewType = ViewType.fromCode(viewType);

                switch (itemViewType) {
                    case SIMPLE:
                        button = view.findViewById(R.id.playground_commasp_exec_button);
                        break;
                    case SLIDER:
                        seekBar = view.findViewById(R.id.playground_commasp_seekBar);
                        valueView = view.findViewById(R.id.playground_commasp_value_text);
                        break;
                    case SPINNER:
                        spinner = view.findViewById(R.id.playground_commasp_spinner);
                        break;
                    case RADIO:
                        radioGroup = view.findViewById(R.id.playground_commasp_radioGroup);
                        break;
                    case TOGGLE:
                        toggleGroup = view.findViewById(R.id.playground_commasp_toggleGroup);
                        break;
                }
            }
        }
    }
}
