/*
 * Source of setting groups, looked up by one string key.
 */
package jp.selvedex.mle.soundtune.settings;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.settings.model.SettingGroup;

/**
 * Keeps for application settings.
 */
public interface SettingsRepository {

    ArrayList<SettingGroup> findGroups(String splitType);

}
