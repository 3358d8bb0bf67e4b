package us.belberen.ukrainemaps;

/**
 * The maximum texture size, as recorded by MaxTextureSizeLinearLayout on its first hardware-accelerated draw.
 */
public final class TextureSizeLimits {

	public static int maxWidth;
	public static int maxHeight;

	private TextureSizeLimits() {
	}
}
