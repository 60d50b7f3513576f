/*
 * Carries the fader and balance pair as two ints that can travel in a Parcel or through Java
 * serialization; no range is enforced, so any int is stored and passed on as given.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * <p>
 * FaderBalance holds the fader and balance setting.
 * </p>
 * 
 */
public class FaderBalance implements Parcelable, Serializable
{
    private static final long serialVersionUID = -5658139046042261118L;

    /* configuration */
    private int fader = 0;
    private int balance = 0;

    public FaderBalance()
    {
    }

    public int getFader()
    {
        return this.fader;
    }

    public int getBalance()
    {
        return this.balance;
    }

    public void setFader(int fader)
    {
        this.fader = fader;
    }

    public void setBalance(int balance)
    {
        this.balance = balance;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        // Yields text such as "Fader: 3 Balance: -2".
        StringBuilder sb = new StringBuilder();
        sb.append("Fader: ").append(fader).append(" ");
        sb.append("Balance: ").append(balance);
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fader is written before balance, and the parcel constructor reads them in that same
        // order; swapping either side would exchange the two values.
        dest.writeInt(this.fader);
        dest.writeInt(this.balance);
    }

    protected FaderBalance(Parcel in)
    {
        this.fader = in.readInt();
        this.balance = in.readInt();
    }

    public static final Creator<FaderBalance> CREATOR = new Creator<FaderBalance>()
    {
        @Override
        public FaderBalance createFromParcel(Parcel in)
        {
            return new FaderBalance(in);
        }

        @Override
        public FaderBalance[] newArray(int size)
        {
            return new FaderBalance[size];
        }
    };
}
