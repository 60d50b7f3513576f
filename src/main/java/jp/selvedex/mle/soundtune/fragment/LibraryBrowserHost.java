package jp.selvedex.mle.soundtune.fragment;

import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

/**
 * ライブラリブラウザのホスト.
 */
public interface LibraryBrowserHost extends LibraryBrowserListener, LibraryStateProvider {

    /**
     * ライブラリの状態を取得する.
     * @return ライブラリの状態
     */
    public SourceType getLibraryState();

}
