package dk.alnolin.devicesdk.services;

/**
 * On the first value, didReadInitialColor comes before the value callback; each update fires at
 * most one of the two value callbacks.
 */
public interface RGBLightCallbackListener extends ServiceCallbackListener {

    /**
     * Called once, for the first value read from the light, which gives its default color.
     */
    public void didReadInitialColor(RGBLight rgbLight);

    /**
     * Called in absolute mode; the old color is null for the first value.
     */
    public void didUpdateRGBValue(RGBLight rgbLight, Integer oldColor, Integer newColor);

    /**
     * Called in discrete mode.
     */
    public void didUpdateRGBColorIndex(RGBLight rgbLight, int oldColorIndex, int newColorIndex);
}
