package jp.selvedex.mle.soundtune.fragment;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

/**
 * ライブラリブラウザ上でのユーザー操作を受け取るインターフェース.
 */
public interface LibraryBrowserListener {

  /**
   * アイテム選択を受け取る.
   * @param position 選択したアイテムの位置
   * @param itemId 選択したアイテムのID
   * @param sharedElements 画面遷移アニメーションで共有するビュー
   */
  public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements);

  /**
   * 戻る操作を受け取る.
   */
  public void onNavigationRequested();

  /**
   * ツールバーを設定します
   */
  public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp);

}
