/*
 * Converts a device tuning model to and from a shareable binary container, and merges imported
 * presets into an existing list. On export the model is turned into JSON by SettingsJsonCodec,
 * encoded as UTF-8, gzipped, scrambled by ByteScrambler and wrapped in a 26-byte big-endian
 * header. The result is either Base64 text placed on the clipboard or a cache file shared through
 * a chooser on a background thread. Import runs the same steps in reverse on a background thread,
 * reading from a content Uri. Both threads report to the registered TransferListeners. Static
 * helpers find the Uri in an ACTION_SEND intent, resolve its file name and load the developer
 * settings.
 */
package jp.selvedex.mle.soundtune.format;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.storage.StorageFiles;
import jp.selvedex.mle.soundtune.crypto.ByteScrambler;

public class SttdFileManager {

  private static final String TAG = "ASP[" + SttdFileManager.class.getSimpleName() + "]";

  // テキストデータのエンコード
  // ※エクスポートで使用
  @Nullable
  private static byte[] encodeUtf8(@NonNull String src) {
    // UTF-8 is a charset every Java platform must support, so the null return is only a fallback;
    // gzip treats null as nothing to compress.
    try {
      return src.getBytes("UTF-8");
    } catch (UnsupportedEncodingException exception) {
      Logger2.debug(TAG, exception.toString(), exception);
      return null;
    }
  }

  // バイナリデータのフォーマット
  // ※エクスポートで使用
  private byte[] wrapContainer(byte[] data) {
    // The header is 4+4+4+4+2+4+4 = 26 (0x1a) bytes, so a 100-byte body gives a 126-byte array.
    // The file size field stores 100 + 0x12 = 118, which is the total minus the first 8 bytes.
    // ByteBuffer defaults to big-endian, which matches the order unwrapContainer sets explicitly.
    Logger2.debug(TAG, "_format()");

    // フォーマット
    // 0x00 ファイルID
    // 0x04 ファイルサイズ (ファイルIDとファイルサイズを除く)
    // 0x08 メタチャンク ID
    // 0x0c バージョン
    // 0x10 難読化ID
    // 0x12 データチャンク ID
    // 0x16 データサイズ
    // 0x1a 以下本体

    // データの長さ
    int length = data.length;

    // バッファ
    ByteBuffer buffer = ByteBuffer.allocate(0x1a + length);

    // ファイルID
    int fileId = 0x61737044;
    buffer.putInt(fileId);

    // ファイルサイズ
    int fileSize = length + 0x12;
    buffer.putInt(fileSize);

    // メタチャンク ID
    int metaId = 0x6d657464;
    buffer.putInt(metaId);

    // バージョン
    int version = 0x02;
    buffer.putInt(version);

    // 難読化ID
    int scrambleId = 0x01;
    // The scramble ID is written as 2 bytes, not 4, which is why the header totals 0x1a rather
    // than 0x1c. unwrapContainer reads it back with getShort.
    short scId = (short) (scrambleId);
    buffer.putShort(scId);

    // データチャンク ID
    int dataId = 0x626e6b73;
    buffer.putInt(dataId);

    // データサイズ
    buffer.putInt(length);

    // 以下本体
    buffer.put(data);

    // 返却
    return buffer.array();
  }

  // バイナリデータのアンフォーマット
  // ※インポートで使用
  @NonNull
  private byte[] unwrapContainer(byte[] bytes) throws FormatException {
    // Checks every header field in the order wrapContainer wrote it and returns only the body. For
    // a 126-byte input, the size field must equal 126 - 8 = 118 and the data size field must equal
    // 126 - 26 = 100. A truncated or padded input therefore fails with DATA_BROKEN before any body
    // byte is read.
    Logger2.debug(TAG, "_unformat()");

    // ファイルチェック
    // 最小サイズ
    int length = bytes.length;
    // Anything shorter than the 26-byte header cannot hold every field, so it is rejected before
    // any read, which would otherwise underflow the buffer.
    if (length < 0x1a) {
      throw new FormatException(SttdFileManager.ErrorCode.TOO_SHORT_CONTENT);
    }

    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    buffer.order(ByteOrder.BIG_ENDIAN);

    // ファイルチェック
    // ファイルID
    int fileId = 0x61737044;
    if (buffer.getInt() != fileId) {
      throw new FormatException(SttdFileManager.ErrorCode.INVALID_FILE_SIGNATURE);
    }

    // ファイルチェック
    // ファイルサイズ
    int fileSize = length - 0x08;
    if (buffer.getInt() != fileSize) {
      throw new FormatException(SttdFileManager.ErrorCode.DATA_BROKEN);
    }

    // ファイルチェック
    // メタチャンク ID
    int metaId = 0x6d657464;
    if (buffer.getInt() != metaId) {
      throw new FormatException(SttdFileManager.ErrorCode.UNEXPECTED_CHUNK_ID);
    }

    // ファイルチェック
    // バージョン
    int baseVersion = 0x02;
    if (buffer.getInt() != baseVersion) {
      throw new FormatException(SttdFileManager.ErrorCode.DATA_BROKEN);
    }

    // ファイルチェック
    // 難読化ID
    int scrambleId = 0x01;
    if (buffer.getShort() != scrambleId) {
      throw new FormatException(SttdFileManager.ErrorCode.UNKNOWN_SCRAMBLE_ID);
    }

    // ファイルチェック
    // データチャンク ID
    int dataId = 0x626e6b73;
    if (buffer.getInt() != dataId) {
      throw new FormatException(SttdFileManager.ErrorCode.UNEXPECTED_CHUNK_ID);
    }

    // ファイルチェック
    // 続くバイナリ部分のデータチェック
    // データサイズ
    int dataSize = length - 0x1a;
    // Because the body length is derived from the input length, any trailing bytes after the body
    // make this check fail instead of being silently ignored.
    if (buffer.getInt() != dataSize) {
      throw new FormatException(SttdFileManager.ErrorCode.DATA_BROKEN);
    }

    // 続くバイナリデータの取得
    byte[] data = new byte[dataSize];

    // データコピー
    buffer.get(data, 0, data.length);

    // 返却
    return data;
  }

  // バイナリデータのデコード
  // ※インポートで使用
  @Nullable
  private static String decodeUtf8(@NonNull byte[] value) {
    // Mirrors encodeUtf8. A null result makes decodeFromUri return null instead of parsing.
    try {
      return new String(value, "UTF-8");
    } catch (UnsupportedEncodingException exception) {
      Logger2.debug(TAG, exception.toString(), exception);
      return null;
    }
  }

  /**
   * The match is case-sensitive and uses only the text after the last dot. "a.b.sttd" passes,
   * while "a.STTD", "sttd" with no dot, and a null name all return false.
   */
  private static boolean hasSttdExtension(@Nullable String fileName) {
    if (fileName == null) {
      return false;
    }

    // 拡張子を取得
    int lastDot = fileName.lastIndexOf(".");
    if (lastDot == -1) {
      // 無い時
      Logger2.warn(TAG, "file name extension error.");
      return false;
    }

    String extension = fileName.substring(lastDot + 1);
    if (!extension.equals("sttd")) {
      // sttd以外
      Logger2.warn(TAG, "file name extension error.");
      return false;
    }

    // ここに来たら、'sttd'拡張子ファイル
    return true;
  }

  /**
   * Returns a Uri only for ACTION_SEND intents whose ClipData holds exactly one item. Any other
   * action, a missing ClipData, or several shared items yields null.
   */
  @Nullable
  public static Uri getUriFromIntent(@NonNull Intent intent) {
    Logger2.debug(TAG, "_prepareUri()");
    Logger2.debug(TAG, intent.toString());

    // アクションやデータの確認
    String action = intent.getAction();
    if (action == null) {
      Logger2.warn(TAG, "action == null");
      return null;
    }
    if (action.equals(Intent.ACTION_SEND)) {
      ClipData clipData = intent.getClipData();
      if (clipData == null) {
        Logger2.warn(TAG, "clipData == null");
        return null;
      } else {
        Logger2.debug(TAG, clipData.toString());
        // "アイテムの個数が1個である時のみ"処理に進む
        if (clipData.getItemCount() == 1) {
          ClipData.Item item = clipData.getItemAt(0);
          return item.getUri();
        }
      }
    }
    return null;
  }

  /**
   * Delegates entirely to SettingsJsonCodec, so export readiness follows the same rules that build
   * uses for the given sharing mode.
   */
  public static boolean canEncode(DeviceInfoModel model, SharingMode sharingMode) {
    return SettingsJsonCodec.isSharingReady(model, sharingMode);
  }

  // Export/Importリスナー
  public interface TransferListener {
    /**
     * Called from the worker threads started by exportByShare and importByShare, not from the
     * thread that registered the listener.
     */
    public void onExported(boolean success);
    /**
     * On failure, success is false and the model is null.
     */
    public void onImported(boolean success, DeviceInfoModel model);
  }

  /**
   * Prefers the provider's display name. When that name is null or lacks a ".sttd" extension, the
   * Uri's last path segment is used instead, and that fallback is returned without being checked
   * again.
   */
  @Nullable
  public static String getFileName(@NonNull Context context, @Nullable Uri uri) {
    if (uri == null) {
      Logger2.warn(TAG, "_checkExtension() uri == null");
      return null;
    }
    String fileName = queryDisplayName(context, uri);
    if (!hasSttdExtension(fileName)) {
      fileName = uri.getLastPathSegment();
    }
    return fileName;
  }

  /**
   * Any exception while reading the name column, for example from an empty cursor or a missing
   * column, is logged and the method returns null. The cursor is closed in the finally block in
   * every case.
   */
  @Nullable
  private static String queryDisplayName(@NonNull final Context context, @NonNull final Uri uri) {
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor != null) {
      final int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      cursor.moveToFirst();
      try {
        return cursor.getString(columnIndex);
      } catch (Exception e) {
        Logger2.debug(TAG, e.toString(), e);
      } finally {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Shared by all instance methods. Background threads iterate this list, so adding or removing
   * listeners while an export or import is running touches the same list.
   */
  private List<TransferListener> listeners = new ArrayList<>();

  // リスナー追加
  public void addListener(TransferListener listener) {
    listeners.add(listener);
  }

  // リスナー削除
  public void removeListener(TransferListener listener) {
    listeners.remove(listener);
  }

  // clipboardにデータを保存
  public boolean exportToClipboard(@NonNull Context context,
      @NonNull SharingMode sharingMode,
      @NonNull DeviceInfoModel model) {
    // The timestamp is stamped before building, so the exported JSON carries the export time. The
    // method returns true only when the payload was built and a clipboard service was available. A
    // build failure is logged and yields false.
    Logger2.debug(TAG, "exportDataByClip()");

    boolean success = false;

    stampExportTime(model);
    try {
      byte[] formattedContainer = buildPayload(sharingMode, model);

      // コンテナのバイト列を文字列に変換 (Base64: the container is binary, which UTF-8 would alter)
      String value = Base64.encodeToString(formattedContainer, Base64.NO_WRAP);
      if (value != null) {
        ClipData clip = ClipData.newPlainText("",
            value);
        ClipboardManager clipboardManager =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
          clipboardManager.setPrimaryClip(clip);
          success = true;
        }
      }
    } catch (FormatException e) {
      Logger2.warn(TAG, e.toString());
    }

    return success;
  }

  // 他アプリと共有して保存
  public void exportByShare(@NonNull final Context context,
      @NonNull final SharingMode sharingMode,
      @NonNull final DeviceInfoModel model) {
    // Stamping first matters because createExportUri names the file from model.getTimestamp().
    // Building and writing the payload happen off the calling thread, and every listener then
    // receives onExported with the outcome.
    Logger2.debug(TAG, "exportDataByShare()");

    stampExportTime(model);

    // URI生成
    // キャッシュフォルダ内のファイルのUriを準備
    final Uri uri = createExportUri(context, model.getTimestamp());

    // 非同期処理
    // ファイルに書き込み
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean success = false;

        // A null Uri, for example when the cache folder could not be created, skips the write and
        // reports false to the listeners.
        if (uri != null) {
          try {
            byte[] formattedContainer = buildPayload(sharingMode, model);
            writeBytesToUri(context, formattedContainer, uri);
            success = true;
          } catch (FormatException exception) {
            Logger2.debug(TAG, exception.toString(), exception);
          }
        }

        // リスナーに終了通知
        if (listeners != null) {
          for (TransferListener listener : listeners) {
            listener.onExported(success);
          }
        }
      }
    }).start();
  }

  // Export日時記録
  private void stampExportTime(DeviceInfoModel model) {
    // Mutates the caller's model, so the new timestamp remains on it after export.
    Date date = Calendar.getInstance().getTime();
    model.setTimestamp(date);
  }

  // 他アプリから共有されたファイルを取り込む
  public void importByShare(@NonNull final Context context,
      @NonNull final Uri uri,
      String fileName) {
    // 非同期処理
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The file name gates decoding: a name without ".sttd" is reported as a failure without
        // opening the Uri. Decoding always uses MULTI_SHARING, regardless of which mode exported
        // the data.
        boolean success = false;

        DeviceInfoModel model = null;
        if (hasSttdExtension(fileName)) {
          DeviceInfoModel decoded;
          try {
            decoded = decodeFromUri(context, uri, SharingMode.MULTI_SHARING);
          } catch (FormatException exception) {
            Logger2.debug(TAG, exception.toString(), exception);
            decoded = null;
          }
          if (decoded == null) {
            Logger2.debug(TAG, "import file finished. failed");
          } else {
            Logger2.debug(TAG, "import file finished. success");
            success = true;
            model = decoded;
          }
        }

        // リスナーに終了通知
        if (listeners != null) {
          for (TransferListener listener : listeners) {
            listener.onImported(success, model); // import完了
          }
        }
      }
    }).start();
  }

  @Nullable
  private DeviceInfoModel decodeFromUri(@NonNull Context context,
      @Nullable Uri uri,
      @NonNull SharingMode sharingMode) throws FormatException {
    // Reads the whole stream into memory in 1 KB chunks, then strips the container, unscrambles,
    // gunzips, decodes UTF-8 and parses the JSON. A null Uri, a null stream or a failed parse
    // returns null, while container and gzip errors throw FormatException.
    Logger2.debug(TAG, "_decode");

    if (uri == null) {
      return null;
    }

    // uriからコンテナ形式のバイナリデータを取得
    byte[] unformattedContainer = null;
    ContentResolver resolver = context.getContentResolver();
    if (resolver != null) {
      InputStream inputStream;
      inputStream = null;

      // Uriデータの取り込みループ
      ByteArrayOutputStream outputStream;
      outputStream = null;
      try {
        inputStream = resolver.openInputStream(uri);
        if (inputStream == null) {
          return null;
        }

        // Uriデータをテンポラリ(Stream)に格納
        outputStream = new ByteArrayOutputStream();
        try {
          byte[] buf = new byte[1024];
          int readSize = 0;

          while ((readSize = inputStream.read(buf, 0, buf.length)) != -1) {
            outputStream.write(buf, 0, readSize);
          }
        } catch (IOException exception) {
          Logger2.debug(TAG, exception.toString(), exception);
        }
      } catch (IOException exception) {
        Logger2.debug(TAG, exception.toString(), exception);
      } finally {
        closeQuietly(inputStream);
      }

      // その後、コンテナを解除するために配列に反映
      if (outputStream != null) {
        unformattedContainer = outputStream.toByteArray();
        closeQuietly(outputStream);
      }
    }

    if (unformattedContainer != null) {
      // コンテナからデータ本体を分離
      byte[] zippedData = unwrapContainer(unformattedContainer);

      // 非難読化
      byte[] unScrambleData = ByteScrambler.decode(zippedData, -1171745932);

      // zip解除
      byte[] unZipedData = gunzip(unScrambleData);

      String value =  decodeUtf8(unZipedData);

      // json to object (デバイスモデル)
      if (value != null) {
        SettingsJsonCodec t = new SettingsJsonCodec();
        if (t.parse(value, sharingMode)) {
          return t.getModel();
        }
      }
    }

    return null;
  }

  /**
   * An IOException while opening or writing is rethrown as FormatException, and the stream is
   * closed in either case. The share chooser opens only after the bytes were written, so the
   * receiving app never sees a half-written file.
   */
  private void writeBytesToUri(final @NonNull Context context, final @NonNull byte[] data,
      final @Nullable Uri uri) throws FormatException {
    if (uri == null) {
      // 何もしないまま終了
      return;
    }

    // ファイルに書き込み
    boolean success = false;
    OutputStream stream = null;
    try {
      stream = context.getContentResolver().openOutputStream(uri);
      if (stream != null) {
        stream.write(data);
        success = true;
      }
    } catch (IOException exception) {
      throw new FormatException(exception);
    } finally {
      closeQuietly(stream);
    }

    if (success) {
      // 書き込みに成功した場合は他アプリへの共有を通知
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType("plain/text");
      context.startActivity(
          Intent.createChooser(intent, context.getString(R.string.td_exporter_menu_share)));
    }
  }

  /**
   * Export steps run in the exact reverse of decodeFromUri: JSON, UTF-8 gzip, scramble, container.
   * Changing the order on one side without the other breaks round-tripping.
   */
  @NonNull
  private byte[] buildPayload(@NonNull SharingMode sharingMode, @NonNull DeviceInfoModel model)
      throws FormatException {
    SettingsJsonCodec jsonCodec;
    jsonCodec = new SettingsJsonCodec();
    jsonCodec.setModel(model);
    JsonElement jsonElement = jsonCodec.build(sharingMode);
    if (jsonElement == null) {
      // エラーをスロー
      throw new FormatException("compose error.");
    }

    // zip圧縮
    byte[] zippedData = gzip(jsonElement.toString());

    // 難読化
    byte[] scrambleData = ByteScrambler.encode(zippedData, -1171745932);

    // データ本体をコンテナに格納
    return wrapContainer(scrambleData);
  }

  // 共有用Uri準備
  @Nullable
  private Uri createExportUri(@NonNull final Context context, @NonNull final Date date) {
    // Places the export in a "user" folder under the app cache. File.delete removes only an empty
    // directory, so a folder that still holds files is kept and reused. Returns null when the
    // folder can neither be reused nor created.
    Logger2.debug(TAG, "_prepareUri()");

    // キャッシュフォルダ取得
    File rootFolder = context.getCacheDir();

    // ユーザー用フォルダ("user" folder)
    File userFolder = new File(rootFolder, "user");
    boolean existsUserFolder = userFolder.exists();
    if (existsUserFolder) {
      // 削除できなかった場合は既存フォルダをそのまま使う
      existsUserFolder = !userFolder.delete();
    }
    if (!existsUserFolder) {
      existsUserFolder = userFolder.mkdir();
    }

    // 設定ファイル(.sttd)のUri生成
    String fileName;
    Uri result = null;
    if (existsUserFolder) {
      SimpleDateFormat dateFormat;
      // Locale.ENGLISH keeps the digits and separators ASCII whatever the device locale, so names
      // follow "prefix_yyyy-MM-dd-HH-mm-ss.sttd". Two exports within the same second produce the
      // same name.
      dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
      fileName =
          String.format(Locale.ENGLISH, "%s_%s.%s", "SoundTune",
              dateFormat.format(date), "sttd");

      // ファイル
      result = FileProvider.getUriForFile(context, "jp.selvedex.mle.soundtune.fileprovider",
          new File(userFolder, fileName));
    }

    if (result == null) {
      Logger2.warn(TAG, "_prepareUri return null");
    }

    return result;
  }

  // zip圧縮
  @Nullable
  private byte[] gzip(@NonNull String in) throws FormatException {
    // Returns null only when UTF-8 encoding fails. An IOException from the gzip stream becomes a
    // FormatException.
    Logger2.debug(TAG, "zip");

    byte[] source;
    ByteArrayOutputStream out = null;
    GZIPOutputStream gzip = null;

    source = encodeUtf8(in);
    if (source == null) {
      return null;
    }

    try {
      out = new ByteArrayOutputStream(source.length);
      gzip = new GZIPOutputStream(out);
      gzip.write(source, 0, source.length);
    } catch (IOException exception) {
      throw new FormatException(exception);
    } finally {
      // The result is read after this block. Closing the gzip stream writes the gzip trailer into
      // out, and closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
      // complete compressed data.
      closeQuietly(out);
      closeQuietly(gzip);
    }

    return out.toByteArray();
  }

  // zip展開
  private byte[] gunzip(byte[] zipdata) throws FormatException {
    // Data that is not valid gzip, for example from a wrong scramble key, makes GZIPInputStream
    // throw an IOException, which surfaces as FormatException.
    Logger2.debug(TAG, "unzip");

    // データ展開
    ByteArrayInputStream in = null;
    InputStream gzip = null;
    ByteArrayOutputStream out = null;
    try {
      in = new ByteArrayInputStream(zipdata);
      gzip = new GZIPInputStream(in);
      out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int readSize;
      while ((readSize = gzip.read(buf)) != -1) {
        out.write(buf, 0, readSize);
      }
      return out.toByteArray(); // 戻り値
    } catch (IOException exception) {
      throw new FormatException(exception);
    } finally {
      closeQuietly(in);
      closeQuietly(gzip);
      closeQuietly(out);
    }
  }
  /**
   * Close failures are only logged. This lets the finally blocks close several streams without one
   * failure skipping the rest or hiding the original exception.
   */
  private static void closeQuietly(@Nullable Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException exception) {
      Logger2.debug(TAG, "_close()", exception);
    }
  }

  /**
   * プリセットデータマージ
   *
   * @param newModel   取り込むモデル
   * @param allPresets 既存のカープロファイルリスト
   * @return true:成功 false:失敗
   */
  public static boolean mergePresets(@Nullable DeviceInfoModel newModel,
      @Nullable List<CarProfile> allPresets) {
    // Returns false only when either argument is null; otherwise it mutates allPresets and the
    // imported banks in place. If an existing profile already holds a tuning preset, each incoming
    // tuning preset is re-typed as shared-duplicated before all imported banks are appended. For
    // example, existing car A has one tuning preset and imported A brings preset X plus bank Y: X
    // is marked duplicated and A ends with three banks.
    Logger2.debug(TAG, "_merge");
    if (newModel == null || allPresets == null) {
      return false;
    }
    List<CarProfile> importedCarProfileList = newModel.getCars();
    for (int i = 0; i < importedCarProfileList.size(); i++) {
      CarProfile importedCarProfile = importedCarProfileList.get(i);
      List<Bank> importedBankList = importedCarProfile.getBanks();
      // The search also covers profiles added earlier in this loop. When the import holds two
      // equal profiles that are new, the first is added and the second's banks are merged into it.
      int existListIdx = indexOfPreset(importedCarProfile, allPresets);
      if (existListIdx != -1) {    // 存在している
        // 既存側にチューニングプリセットがある場合、追加するチューニングプリセットを重複扱いにする
        CarProfile existCarProfile = allPresets.get(existListIdx);
        List<Bank> existBankList = existCarProfile.getBanks();
        if (hasSharedDuplicate(existBankList)) {
          for (Bank importedBank : importedBankList) {
            if (importedBank.getBankType().isTuningPreset()) {
              importedBank.setBankType(Bank.BankType.TUNING_PRESET_SHARED_DUPLICATED);
            }
          }
        }
        existBankList.addAll(importedBankList);
      } else {    // 新規追加
        allPresets.add(importedCarProfile);
      }
    }
    return true;
  }

  /**
   * True as soon as any bank is a tuning preset; an empty list returns false.
   */
  private static boolean hasSharedDuplicate(List<Bank> bankList) {
    for (Bank bank : bankList) {
      Bank.BankType type = bank.getBankType();
      if (type.isTuningPreset()) {
        return true;
      }
    }
    return false;
  }

  /**
   * カーインデックス取得
   *
   * @param targetCarProfile 検索するカープロファイル
   * @param allPresets       全カープロファイルリスト
   * @return インデックス (無い時は-1)
   */
  private static int indexOfPreset(CarProfile targetCarProfile,
      List<CarProfile> allPresets) {
    // Returns the first position where CarProfile.equals matches, or -1 when nothing matches, so
    // the result depends on how that equals is defined.
    int carNum = allPresets.size();
    for (int i = 0; i < carNum; i++) {
      if (targetCarProfile.equals(allPresets.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Parses in DEV mode and returns null when no reader is available or parsing fails. The reader
   * is closed only after a parse attempt, so a null reader needs no cleanup.
   */
  @Nullable
  public static DeviceInfoModel loadDevTune(@NonNull Context context) {
    DeviceInfoModel result = null;

    Reader reader = StorageFiles.getReader2(context);
    if (reader != null) {
      SettingsJsonCodec t = new SettingsJsonCodec();
      if (t.parse(reader, SharingMode.DEV)) {
        result = t.getModel();
      }
      closeQuietly(reader);
    }

    return result;
  }

  // コンテナ独自のエラーコード
  public enum ErrorCode {
    /**
     * Only the codes from TOO_SHORT_CONTENT to UNKNOWN_SCRAMBLE_ID are raised in the code shown,
     * each by a specific header check in unwrapContainer.
     */
    NO_ERROR, // エラー無し
    TOO_SHORT_CONTENT,        // 短すぎるファイル
    INVALID_FILE_SIGNATURE,    // ファイルIDエラー
    DATA_BROKEN,              // データ破損
    UNEXPECTED_CHUNK_ID,      // チャンクIDエラー
    UNKNOWN_SCRAMBLE_ID,      // 未知の難読化ID
    UNDEFINE,      // 該当しないエラー
  }

  // コンテナ独自のエラーを表すクラス
  public class FormatException extends Exception {
    /**
     * Set only by the ErrorCode constructor; the message and cause constructors leave it null. As
     * a non-static inner class, each instance needs an enclosing SttdFileManager, so the static
     * methods cannot create one.
     */
    private ErrorCode errorCode;
    public FormatException(ErrorCode errorCode) {
      this.errorCode = errorCode;
    }
    public FormatException(String message) {
      super(message);
    }
    public FormatException(Throwable throwable) {
      super(throwable);
    }
  }
}
