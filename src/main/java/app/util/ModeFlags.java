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
	 * The invoice and business-type rows of a sales bill exist in mode two only.
	 */
	public static final boolean isInvoiceEnabled() {
		return mode == 2;
	}

	/**
	 * Bill auditing (the audit tab and the audit-state filter) belongs to mode two only.
	 */
	public static final boolean isAuditEnabled() {
		return mode == 2;
	}

	/**
	 * True outside modes 1 and 2, the default 16 included: the edition whose accounts are demo
	 * ones, where ConnectSet hides the link to the app list.
	 */
	public static final boolean isDemoAccountVisible() {
		return isModeOther();
	}

	/**
	 * Writes the static mode, so the change is seen everywhere.
	 */
	public static final void setMode(int i) {
		mode = i;
	}

	/**
	 * Same as setMode, for callers holding INSTANCE.
	 */
	public final void setFlag(int i) {
		setMode(i);
	}
}
