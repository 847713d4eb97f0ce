// Stand-in for the Egret Native engine's player interface (the engine is not served by any
// registry): only the callback type that the app registers.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
