package us.belberen.ukrainemaps;

import java.util.Arrays;

final class ActivityIndexHelper {

	private ActivityIndexHelper() {
	}

	/**
	 * @return the index of the activity's class in its parent's children array, -1 when it is not listed
	 */
	static int findActivityIndex(AndromoActivity activity) {
		return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getSimpleName());
	}
}
