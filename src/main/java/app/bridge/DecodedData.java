/*
 * Pairs decoded bytes with their MIME type, as returned by data-URL parsing and by remote fetches.
 */
package app.bridge;

public final class DecodedData {
    public final String mimeType;
    public final byte[] bytes;

    public DecodedData(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        this.bytes = bytes;
    }
}
