// Stand-in for Tapsell's TapsellShowOptions (the Tapsell SDK is not served here): it keeps the
// options it is given.
package ir.tapsell.sdk;

public class TapsellShowOptions {

    private boolean backDisabled;
    private boolean immersiveMode;
    private int rotationMode;
    private boolean showDialog;

    public void setBackDisabled(boolean backDisabled) {
        this.backDisabled = backDisabled;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void setRotationMode(int rotationMode) {
        this.rotationMode = rotationMode;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
