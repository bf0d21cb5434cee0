package app.navigation;

/**
 * One asset's bytes and the screen size, in pixels of the short side, it was drawn for. data is
 * null when the asset is missing.
 */
public class AssetFile {
    public byte[] data;
    public int scale;

    public AssetFile(byte[] data, int scale) {
        this.data = data;
        this.scale = scale;
    }
}
