package entry;

/**
 * The kind of view a BillShownItem is shown with. Each is a single bit of Flag's long that
 * neither ShowType nor ClickType uses, so one Flag carries the view kind, the show type and the
 * click type together, e.g. Text + NORMAL_TEXT + STOCK.
 */
public enum ViewType {
    Text(1L),
    InputText(2L),
    Spinner(4L),
    Custom(16777216L),
    CheckedBox(33554432L);

    private final long flag;

    ViewType(long flag) {
        this.flag = flag;
    }

    public final long getFlag() {
        return flag;
    }

    public final Flag toFlag() {
        return new Flag(flag);
    }

    public final Flag plus(ShowType type) {
        return new Flag(flag | type.getFlag());
    }

    public final Flag plus(ClickType type) {
        return new Flag(flag | type.getFlag());
    }
}
