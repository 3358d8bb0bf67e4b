package us.belberen.ukrainemaps;

final class ResourceTable {

	static final class Styleable {

		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
