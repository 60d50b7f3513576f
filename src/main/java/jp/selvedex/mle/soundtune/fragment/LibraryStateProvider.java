package jp.selvedex.mle.soundtune.fragment;

import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

/**
 * ライブラリの状態を提供する (the hosting activity).
 */
public interface LibraryStateProvider {

    /**
     * ライブラリの状態を取得する.
     * @return ライブラリの状態
     */
    public SourceType getLibraryState();

}
