/*
 * Singleton SettingsRepository that answers group lookups by handing the name to PlistParser.parse
 * and returning that result unchanged.
 */
package jp.selvedex.mle.soundtune.settings;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.settings.model.SettingGroup;
import jp.selvedex.mle.soundtune.plist.PlistParser;

/**
 * Provides setting groups.
 */
public final class DefaultSettingsProvider implements SettingsRepository {

    private static final String TAG = "ASP[" + DefaultSettingsProvider.class.getSimpleName() + "]";

    /**
     * Private, so the static instance below is the only one.
     */
    private DefaultSettingsProvider() {
    }

    /**
     * Returns the interface type, so callers depend only on findGroups.
     */
    public static SettingsRepository getInstance() {
        return instance;
    }

    @Override
    public ArrayList<SettingGroup> findGroups(String groupName) {
        // No caching here; each call goes to the parser.
        return PlistParser.parse(groupName);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance
    ////////////////////////////////////////////////////////////////////////////////////////////////

    final private static DefaultSettingsProvider instance = new DefaultSettingsProvider();

}
