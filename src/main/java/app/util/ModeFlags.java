package app.util;

public final class ModeFlags {

	public static final ModeFlags INSTANCE = new ModeFlags();
	private static int mode = 16;

	private ModeFlags() {
	}

	public static final boolean isModeTwo() {
		return mode == 2;
	}

	public static final boolean isModeOne() {
		return mode == 1;
	}

	/**
	 * True for any value outside 1..2, including the default 16.
	 */
	public static final boolean isModeOther() {
		if (1 <= mode && mode < 3) {
			return false;
		}
		return true;
	}

	/**
	 * These two return fixed values whatever the mode is.
	 */
	public static final boolean isEnabled() {
		return true;
	}

	public static final boolean isStrictMode() {
		return mode == 2;
	}

	public static final boolean isDisabled() {
		return false;
	}

	/**
	 * Although this is an instance method, it writes the static mode, so the change is seen
	 * everywhere.
	 */
	public final void setMode(int i) {
		mode = i;
	}
}
