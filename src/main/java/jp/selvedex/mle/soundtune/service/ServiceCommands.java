/*
 * A package-private interface with connection mode and status queries, a per-model support check,
 * and two notifications: one for a connection reset and one for when a source must be chosen.
 */
package jp.selvedex.mle.soundtune.service;

import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

interface ServiceCommands {
    ConnectionType getConnectionMode();

    ActivationState getConnectionStatus();

    boolean isModelSupported(DeqModelCatalog.DeqModel model);

    void onConnectionReset();

    void onSourceSelectionNeeded();
}
