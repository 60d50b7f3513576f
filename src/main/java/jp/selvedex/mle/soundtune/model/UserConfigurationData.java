/*
 * Holds one saved user configuration: a settings Bank, its source type, the set of models it fits,
 * a vehicle manufacturer, a title, a format version and a timestamp. As a Parcelable it writes
 * these fields to a Parcel in a fixed order and rebuilds them in that same order. Enum fields
 * travel as ordinals with -1 for null, and the model set travels as a serialized HashSet.
 */
package jp.selvedex.mle.soundtune.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;

/**
 * ユーザ設定保存時のデータフォーマット
 */
public class UserConfigurationData implements Parcelable {

  /**
   * ユーザ設定データのフォーマットバージョン
   */
  private int _formatVersion = -1;

  /**
   * タイムスタンプ
   */
  private long _timestamp = -1L;

  /**
   * ユーザの設定ブロック
   */
  private Bank _bank = new Bank();

  /**
   * _bank に含まれる設定のソース種別
   */
  private Bank.BankType _bankSourceType = Bank.BankType.UNKNOWN;

  /**
   * _bank の設定データに対応する機種
   */
  private HashSet<DeqModelCatalog.DeqModel> _supportedProcessors = new HashSet<>();

  /**
   * 車両メーカー
   */
  private Manufacturer _vendorSignature = Manufacturer.NONE;

  /**
   * タイトル文字列
   */
  private String _title = "";

  /**
   * Leaves the defaults: version -1, timestamp -1, a new Bank, source type UNKNOWN, an empty model
   * set, manufacturer NONE and an empty title.
   */
  public UserConfigurationData() {
  }

  public int getFormatVersion() {
    return _formatVersion;
  }

  public Bank getBank() {
    return _bank;
  }

  public Bank.BankType getBankSourceType() { return _bankSourceType; }

  /**
   * Returns the held set itself, so a caller's changes alter this object.
   */
  public HashSet<DeqModelCatalog.DeqModel> getSupportedProcessors() {
    return _supportedProcessors;
  }

  public Manufacturer getCarManufacturer() { return _vendorSignature; }

  public String getTitle() {
    return _title;
  }

  @Override
  public String toString() {
    return "UserConfigurationData{" +
        "_formatVersion=" + _formatVersion +
        ", _timestamp=" + _timestamp +
        ", _bank=" + _bank +
        ", _bankSourceType=" + _bankSourceType +
        ", _supportedProcessorsForBankData=" + _supportedProcessors +
        ", _carManufacture=" + _vendorSignature +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is int, long, Parcelable, int, Serializable, int, String. The Parcel
    // constructor must read in exactly this order, or every later field is misread.
    dest.writeInt(_formatVersion);
    dest.writeLong(_timestamp);
    dest.writeParcelable(_bank, flags);
    // Stores the enum's ordinal, so the writer and the reader must share the same constant order
    // in Bank.BankType.
    dest.writeInt(_bankSourceType == null ? -1 : _bankSourceType.ordinal());
    dest.writeSerializable(_supportedProcessors);
    dest.writeInt(_vendorSignature == null ? -1 : _vendorSignature.ordinal());
    dest.writeString(_title);
  }

  /**
   * Reads fields in the order writeToParcel wrote them.
   */
  protected UserConfigurationData(Parcel in) {
    _formatVersion = in.readInt();
    _timestamp = in.readLong();

    // API Level 33 変更される readParcelable(), readSerializable() に対処
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
      // From API 33, the overload that takes a class gives a typed result.
      _bank = in.readParcelable(Bank.class.getClassLoader(), Bank.class);
    } else {
      //noinspection deprecation
      _bank = in.readParcelable(Bank.class.getClassLoader());
    }

    int bankSourceType = in.readInt();
    // -1 restores null, not UNKNOWN. Any other value indexes values(), so for example 0 gives the
    // first declared BankType.
    _bankSourceType = bankSourceType == -1 ? null : Bank.BankType.values()[bankSourceType];

    // API Level 33 変更される readParcelable(), readSerializable() に対処
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
      // The typed overload is used from API 33. Below that, the unchecked cast relies on the
      // writer having stored a HashSet of DeqModel.
      _supportedProcessors = in.readSerializable(HashSet.class.getClassLoader(), HashSet.class);
    } else {
      //noinspection deprecation
      _supportedProcessors = (HashSet<DeqModelCatalog.DeqModel>) in.readSerializable();
    }

    int carManufacutreType = in.readInt();
    // Decodes the same way as the bank source type: -1 becomes null, and any other value is an
    // index into Manufacturer.values().
    _vendorSignature = carManufacutreType == -1 ? null : Manufacturer.values()[carManufacutreType];

    _title = in.readString();
  }

  /**
   * Android uses this creator to rebuild instances and arrays from a Parcel.
   */
  public static final Creator<UserConfigurationData> CREATOR = new Creator<UserConfigurationData>() {
    @Override
    public UserConfigurationData createFromParcel(Parcel in) {
      return new UserConfigurationData(in);
    }

    @Override
    public UserConfigurationData[] newArray(int size) {
      return new UserConfigurationData[size];
    }
  };

  public void setFormatVersion(int _formatVersion) {
    this._formatVersion = _formatVersion;
  }

  public void setBank(Bank bank) {
    this._bank = bank;
  }

  public void setBankSourceType(Bank.BankType bankSourceType) { this._bankSourceType = bankSourceType; }

  /**
   * Keeps the caller's set itself rather than a copy. A null set is stored as given.
   */
  public void setSupportedProcessors(HashSet<DeqModelCatalog.DeqModel> processors) {
    this._supportedProcessors = processors;
  }

  public void setCarManufacturer(Manufacturer vendor) {
    this._vendorSignature = vendor;
  }

  public void setTitle(String title) {
    this._title = title;
  }
}
