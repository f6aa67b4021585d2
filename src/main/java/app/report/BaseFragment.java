package app.report;

/**
 * Base of the plain report pages and dialogs (home grid, charts, bill header, bill lines,
 * printer dialogs). Everything they share comes from ActionFragment and DataCaptureFragment: the
 * toolbar state, the loader in dataCapture, the loading animation and startActivityForCode with
 * its handleActivityResult.
 */
public class BaseFragment extends ActionFragment {
}
