/*
 * Holds one bank entry of a tuning record: a map of localized names and a bank text that
 * SoundTuneParser reads. TuningDataLoader.parseBankList fills it from each element of a document's
 * bank array, and TuningData.buildDisplayItems turns it into a displayable Bank.
 */
package jp.selvedex.mle.soundtune.tuning;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Bankのエクステンション
 */
public class ExtensionBank implements Serializable
{
    private final String title;                      // タイトル
    private final Map<String,String> defaultBankName;// 名前のデフォルト値
    private Map<String,String> bankName;             // 名前
    private String bankData;                         // SoundTuneParserでロードできる形式のバンクデータ
    public ExtensionBank()
    {
        title = "";
        defaultBankName = new HashMap<>();
        bankName = defaultBankName;
        bankData = "";
    }

    /**
     * A non-null map is stored by reference. Null clears the current map in place instead, so an
     * instance left untouched ends with the empty default map.
     */
    public void setBankName(Map<String, String> bankName) {
        if(bankName != null)
        {
            this.bankName = bankName;
        }
        else
        {
            this.bankName.clear();
        }
    }

    public Map<String,String> getBankName()
    {
        return bankName;
    }

    public String getBankData()
    {
        return bankData;
    }

    /**
     * Null becomes the empty string, so getBankData never returns null.
     */
    public void setBankData(String bankData) {
        if(bankData != null)
        {
            this.bankData = bankData;
        }
        else
        {
            this.bankData = "";
        }
    }
}
