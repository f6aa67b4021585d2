package app.order;

/**
 * One choice of the submit menu: what to do with the bill and the label shown for it. Choices are
 * equal when they do the same thing, whatever their labels.
 */
public final class BillUploadMessage {
    public final BillSubmitter.SubmitType submitType;
    private final String label;

    public BillUploadMessage(BillSubmitter.SubmitType submitType, String label) {
        this.submitType = submitType;
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BillUploadMessage && ((BillUploadMessage) other).submitType == submitType;
    }

    @Override
    public int hashCode() {
        return submitType.hashCode();
    }

    /**
     * The menu shows this text.
     */
    @Override
    public String toString() {
        return label;
    }
}
